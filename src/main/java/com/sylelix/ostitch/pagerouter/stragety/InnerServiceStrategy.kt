/*
 * Starts or binds a routed Service. Once interceptors pass, componentName resolves through
 * RouterCenter to a class, and an Intent carries the request's extras. A non-null
 * serviceConnection selects bindService, with the request's flag as the bind flags; otherwise
 * startService is used.
 */
package com.sylelix.ostitch.pagerouter.stragety

import android.content.Context
import android.content.Intent
import com.sylelix.ostitch.pagerouter.RouterCenter
import com.sylelix.ostitch.pagerouter.UriRequest
import com.sylelix.ostitch.pagerouter.base.JumpStrategy
import com.sylelix.ostitch.pagerouter.model.PostCard
import com.sylelix.ostitch.util.LogUtil

class InnerServiceStrategy : JumpStrategy() {
    companion object {
        private const val TAG = "InnerServiceStrategy"
    }

    override fun handler(request: UriRequest): Boolean {
        val uriCallBack = request.uriCallBack
        val isInterceptor = handleInterceptor(request)
        if (isInterceptor) {
            LogUtil.logD(TAG, "startUri interceptor")
            return true
        }
        val context: Context = request.context
        val bundle = request.param
        val router = RouterCenter.getRouter(PostCard(routerName = request.componentName))
        val clazz = router?.getRouterClass()
        if (null != clazz) {
            val intent = Intent(context, clazz).putExtras(bundle)
            try {
                val serviceConnection = request.serviceConnection
                // Here request.flag is used as bindService flags, not as Intent flags as in
                // InnerCommonStrategy.
                if (serviceConnection != null) {
                    val bound = context.bindService(
                        intent,
                        serviceConnection,
                        request.flag
                    )
                    if (!bound) {
                        uriCallBack?.onError(request, -1003)
                        return false
                    }
                } else if (context.startService(intent) == null) {
                    uriCallBack?.onError(request, -1003)
                    return false
                }
                // Reached once bindService returns true or startService returns a component,
                // without throwing. Exceptions from either, or a failed bind or start, report -1003.
                uriCallBack?.onResult(request)
                return true
            } catch (e: Exception) {
                uriCallBack?.onError(request, -1003)
                LogUtil.logThrowable(TAG, "handler", e)
                return false
            }
        } else {
            // No RouterMeta, or no loadable class, was found for componentName.
            uriCallBack?.onError(request, -1002)
            return false
        }
    }

}
