package com.sylelix.ostitch.model

/**
 * Receives the outcome of an asynchronous request.
 */
interface StitchCallback<T> {
    fun onResult(response: T)
}
