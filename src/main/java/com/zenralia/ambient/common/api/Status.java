package com.zenralia.ambient.common.api;

/**
 * The status a result holds (see BaseResult).
 */
public final class Status {
}
