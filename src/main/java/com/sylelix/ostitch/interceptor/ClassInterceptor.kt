/*
 * Ends a request early when ComponentCollect has no class for its component name. It logs, sets
 * CODE_NO_CLASS on the response and returns true so the interceptor chain stops; otherwise it
 * returns false and leaves the response untouched.
 */
package com.sylelix.ostitch.interceptor

import com.sylelix.ostitch.component.ComponentCollect
import com.sylelix.ostitch.model.StitchRequest
import com.sylelix.ostitch.model.StitchResponse
import com.sylelix.ostitch.util.LogUtil

/**
 *@Description：去寻找是否存在这个类
 */
class ClassInterceptor : Interceptor {
    companion object {
        private const val TAG = "ClassInterceptor"
    }

    override fun <P> execute(request: StitchRequest, responseValue: StitchResponse<P>): Boolean {
        if (ComponentCollect.get(request.componentName) == null) {
            LogUtil.logE(TAG, "execute " + request.componentName + " classzz == null")
            responseValue.errorCode = StitchResponse.CODE_NO_CLASS
            return true
        }
        return false
    }
}
