package com.zenralia.ambient.common.api.internal;

import com.zenralia.ambient.common.api.Status;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for results holding a status.
 */
public class BaseResult {
    private final AtomicReference<Status> mStatus;
    public BaseResult() {
        // Starts empty, so the status reads as null.
        mStatus = new AtomicReference<>();
    }
}
