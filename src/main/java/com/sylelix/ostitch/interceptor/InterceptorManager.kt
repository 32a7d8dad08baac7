/*
 * Runs an ordered chain of interceptors over a request and its response, stopping at the first one
 * that returns true. handleInterceptor builds a fresh chain for every call, with the
 * class-existence check first and the request's own interceptors after it, so a missing component
 * is caught before any custom check runs.
 */
package com.sylelix.ostitch.interceptor

import com.sylelix.ostitch.model.StitchRequest
import com.sylelix.ostitch.model.StitchResponse

class InterceptorManager {
    private val mInterceptorList: MutableList<Interceptor> =
        ArrayList<Interceptor>()

    companion object {
        @JvmStatic
        fun <P> handleInterceptor(
            values: StitchRequest,
            responseValue: StitchResponse<P>
        ): Boolean {
            val interceptorManager = InterceptorManager()
            interceptorManager.addInterceptor(ClassInterceptor())
            interceptorManager.addInterceptor(values.interceptors)
            return interceptorManager.execute(values, responseValue)
        }
    }

    fun <P> execute(request: StitchRequest, responseValue: StitchResponse<P>): Boolean {
        // Interceptors run in the order they were added, and one that returns true may already
        // have written its error code into the response.
        for (interceptor in mInterceptorList) {
            if (interceptor.execute(request, responseValue)) {
                return true
            }
        }
        return false
    }

    fun addInterceptor(interceptor: Interceptor) {
        mInterceptorList.add(interceptor)
    }


    fun addInterceptor(interceptorList: List<Interceptor>?) {
         // The list must be non-null, because the !! throws on a null list instead of treating it
         // as empty.
         mInterceptorList.addAll(interceptorList!!)
    }


}
