package com.sylelix.ostitch.interceptor

import com.sylelix.ostitch.model.StitchRequest
import com.sylelix.ostitch.model.StitchResponse

/**
 * One step of a request's check chain: returns true to stop the request, after setting the
 * response's error code.
 */
interface Interceptor {
    fun <P> execute(request: StitchRequest, responseValue: StitchResponse<P>): Boolean
}
