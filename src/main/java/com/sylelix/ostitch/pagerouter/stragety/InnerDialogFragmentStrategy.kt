/*
 * Shows a routed DialogFragment. Once interceptors pass, the request's componentName resolves to a
 * class. That class is instantiated reflectively and shown with the request's fm and dialogTag.
 * Outcomes go to the request's callback.
 */
package com.sylelix.ostitch.pagerouter.stragety

import androidx.fragment.app.DialogFragment
import com.sylelix.ostitch.pagerouter.DialogFragmentRequest
import com.sylelix.ostitch.pagerouter.RouterCenter
import com.sylelix.ostitch.pagerouter.UriRequest
import com.sylelix.ostitch.pagerouter.base.JumpStrategy
import com.sylelix.ostitch.pagerouter.model.PostCard
import com.sylelix.ostitch.util.LogUtil

class InnerDialogFragmentStrategy : JumpStrategy() {
    companion object {
        private const val TAG = "InnerCommonStrategy"
    }

    override fun handler(request: UriRequest): Boolean {
        val uriCallBack = request.uriCallBack
        val isInterceptor = handleInterceptor(request)
        if (isInterceptor) {
            LogUtil.logD(TAG, "startUri interceptor")
            return true
        }
        val router = RouterCenter.getRouter(
            PostCard(routerName = request.componentName)
        )
        val complete = router?.getRouterClass()

        // no RouterMeta or its class could not be loaded
        if (complete == null) {
            uriCallBack?.onError(request, -1002)
            return false
        }

        try {
            // newInstance needs an accessible no-argument constructor; without one it throws, and
            // the catch below reports -1003.
            val instance = complete.newInstance()
            // If the instance is not a DialogFragment or the request is not a
            // DialogFragmentRequest, -2 is reported but true is still returned.
            if (instance is DialogFragment && request is DialogFragmentRequest) {
                instance.show(request.fm, request.dialogTag)
                uriCallBack?.onResult(request)
            } else {
                uriCallBack?.onError(request, -2)
            }

            return true

        } catch (e: Exception) {
            uriCallBack?.onError(request, -1003)
            LogUtil.logThrowable(TAG, "handler", e)
            return false
        }

    }
}
