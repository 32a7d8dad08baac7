/*
 * Base for strategies that carry out a UriRequest through handler. handleInterceptor runs the
 * strategy's own interceptors plus the request's, and reports any interception to the request's
 * callback. The three Inner strategies call it first and stop when it returns true.
 */
package com.sylelix.ostitch.pagerouter.base

import com.sylelix.ostitch.interceptor.Interceptor
import com.sylelix.ostitch.interceptor.InterceptorManager
import com.sylelix.ostitch.model.StitchResponse
import com.sylelix.ostitch.pagerouter.UriRequest
import java.util.Comparator

abstract class JumpStrategy : Comparator<JumpStrategy> {
    var priority: Int = 0
        private set

    /**
     * Orders ascending by priority: priorities 1 and 5 give -1, which places the first strategy
     * earlier.
     */
    override fun compare(jumpStrategy1: JumpStrategy, jumpStrategy2: JumpStrategy): Int {
        val priority1 = jumpStrategy1.priority
        val priority2 = jumpStrategy2.priority
        return when {
            priority1 > priority2 -> 1
            priority1 == priority2 -> 0
            else -> -1
        }
    }

    abstract fun handler(request: UriRequest): Boolean

    /**
     * Strategy interceptors are added before request ones. On true, onError has already been
     * called, so callers only need to return.
     */
    fun handleInterceptor(request: UriRequest): Boolean {
        val iManager = InterceptorManager()
        iManager.addInterceptor(strategyInterceptorList)
        iManager.addInterceptor(request.interceptors)
        val strategyResponse = StitchResponse<Any>()
        strategyResponse.result = request
        val intercept = iManager.execute(request, strategyResponse)
        if (intercept) {
            if (!strategyResponse.isInit) {
                request.uriCallBack?.onError(request, strategyResponse.errorCode)
            } else {
                // intercepted without an error code set by the interceptor
                request.uriCallBack?.onError(request, StitchResponse.CODE_URI_INTERCEPTOR)
            }
        }
        return intercept
    }

    internal val strategyInterceptorList: MutableList<Interceptor> = mutableListOf()


}
