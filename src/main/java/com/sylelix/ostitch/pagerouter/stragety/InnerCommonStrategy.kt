/*
 * Starts an Activity for a routed request once interceptors have let it through. The request's
 * componentName resolves through RouterCenter to a class. An Intent is then built from the
 * request's extras, flags, data and type. From an Activity context it starts for a result and may
 * override the transition; from other contexts it calls startActivity. The outcome goes to the
 * request's callback, with -1002 when no class resolves and -1003 when the start throws.
 */
package com.sylelix.ostitch.pagerouter.stragety

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.sylelix.ostitch.pagerouter.RouterCenter
import com.sylelix.ostitch.pagerouter.UriRequest
import com.sylelix.ostitch.pagerouter.base.JumpStrategy
import com.sylelix.ostitch.pagerouter.model.PostCard
import com.sylelix.ostitch.util.LogUtil

class InnerCommonStrategy : JumpStrategy() {


    companion object {
        private const val TAG = "InnerCommonStrategy"
    }

    override fun handler(request: UriRequest): Boolean {
        val uriCallBack = request.uriCallBack
        val isInterceptor = handleInterceptor(request)
        if (isInterceptor) {
            LogUtil.logD(TAG, "startUri interceptor")
            // Returns true for an intercepted request, because handleInterceptor has already
            // reported it.
            return true
        }
        val context: Context = request.context
        val bundle = request.param
        val router = RouterCenter.getRouter(PostCard(routerName = request.componentName))
        val routerClass = router?.getRouterClass()
        return if (null != routerClass) {
            val intent = Intent(context, routerClass).putExtras(bundle)
            if (context is Application) {
                // An Application context has no task of its own, so the new-task flag is OR-ed
                // into the request's flag before it is applied.
                request.flag = request.flag or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            intent.addFlags(request.flag)
            intent.setDataAndType(request.intentData, request.intentType)
            try {
                if (context is Activity) {
                    context.startActivityForResult(
                        intent,
                        request.requestCode,
                        request.options?.toBundle()
                    )
                    // An enterAnim of zero keeps the default transition. The platform takes the
                    // pending transition only right after the start.
                    if (request.enterAnim != 0)
                        context.overridePendingTransition(
                            request.enterAnim,
                            request.exitAnim
                        )
                } else {
                    context.startActivity(intent)
                }
                uriCallBack?.onResult(request)
                true
            } catch (e: Exception) {
                uriCallBack?.onError(request, -1003)
                LogUtil.logThrowable(TAG, "handler", e)
                false
            }
        } else {
            LogUtil.logE(TAG, "handler no router ${request.componentName},may not kapt module")
            uriCallBack?.onError(request, -1002)
            false
        }
    }

}
