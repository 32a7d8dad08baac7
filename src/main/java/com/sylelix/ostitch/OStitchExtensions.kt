/*
 * Decides whether a component query or action call runs in this process or goes to the target
 * package's ContentProvider, by comparing the package name with the current process name. Local
 * calls take the class from ComponentCollect, let InterceptorManager stop the request, find the
 * method through StitchManager, take the instance from ComponentInstants and invoke it by
 * reflection. Remote calls put the component and action names into the request's params Bundle and
 * call the provider. Both paths fill a StitchResponse<Bundle>, hand it to the optional callback
 * and return it, and async runs execute on GlobalScope.
 */
package com.sylelix.ostitch

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.sylelix.ostitch.component.ComponentCollect
import com.sylelix.ostitch.component.ComponentInstants
import com.sylelix.ostitch.interceptor.InterceptorManager
import com.sylelix.ostitch.manager.StitchManager
import com.sylelix.ostitch.model.StitchResponse
import com.sylelix.ostitch.model.extensions.ParcelableRequest
import com.sylelix.ostitch.util.LogUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * 通过各库的 ExtensionsProvider 进行跨进程的组件查询与调用
 */
object OStitchExtensions {

    private const val TAG = "StitchExtensions"
    private const val URI = ".ostitch.extensions.ExtensionsProvider"
    /**
     * Method names passed to ContentResolver.call; the receiving provider has to use the same
     * strings.
     */
    const val METHOD_ROUTER_PREDICT = "method_router_predict"
    const val METHOD_ROUTER_EXECUTE = "method_router_execute"
    /**
     * Bundle keys; EXTRAS_PREDICT_RESULT and RESPONSE_ERROR_CODE are read from the Bundle the
     * provider returns.
     */
    const val EXTRAS_PREDICT_RESULT = "extras_predict_result"
    const val EXTRAS_COMPONENT_NAME = "extras_component_name"
    const val EXTRAS_ACTION_NAME = "extras_action_name"
    const val RESPONSE_ERROR_CODE = "response_error_code"

    /**
     * Reports whether the component exists in packageName; any exception, a null reply or a
     * missing result key gives false.
     */
    @JvmStatic
    fun hasComponent(context: Context, packageName: String, component: String): Boolean {
        // Only a process whose name equals the package name counts as local, so a secondary
        // process such as "pkg:remote" takes the provider path.
        if (TextUtils.equals(packageName, getCurProcessName(context))) {
            return OStitch.hasComponent(component)
        }

        val bundle = Bundle()
        bundle.putString(EXTRAS_COMPONENT_NAME, component)
        try {

            // If the authority can't be resolved or the provider fails, the exception is logged
            // and false is returned below.
            val result = context.contentResolver.call(Uri.parse("content://$packageName$URI"),
                    METHOD_ROUTER_PREDICT, null, bundle)
            return result?.getBoolean(EXTRAS_PREDICT_RESULT, false) ?: false
        } catch (e: Exception) {
            LogUtil.logThrowable(TAG, "hasComponent", e)
        }
        return false
    }


    /**
     * 跨进程执行
     */
    @JvmStatic
    fun execute(request: ParcelableRequest): StitchResponse<Bundle> {
        // Same-process requests skip the provider and call the action method by reflection.
        if (TextUtils.equals(request.packageName, getCurProcessName(request.context))) {
            LogUtil.logD(TAG, "execute in the same process")
            // Null when nothing was put under componentName in ComponentCollect.
            val componentClass = ComponentCollect.get(request.componentName)
            val response = StitchResponse<Bundle>()
            // The labelled block lets every early return@execute skip the remaining steps yet
            // still reach the callback after it.
            run execute@{
                // When an interceptor handles the request, the response keeps whatever the
                // interceptor set.
                if (InterceptorManager.handleInterceptor(request, response)) {
                    return@execute
                }
                val actionMethod = StitchManager.getMethodByAction(componentClass, request.actionName)
                if (actionMethod == null) {
                    LogUtil.logD("StitchManager",
                            "actionMethod is null ${request.componentName},action = ${request.actionName}")
                    response.errorCode = StitchResponse.CODE_NO_METHOD
                    return@execute
                }
                // 静态方法无需实例
                val instance: Any? = if (Modifier.isStatic(actionMethod.modifiers)) {
                    null
                } else {
                    // ComponentInstants caches one instance per component name; if none can be
                    // made, the error code is set and the call stops.
                    ComponentInstants.get(request.componentName, componentClass!!) ?: run {
                        response.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                        LogUtil.logI("StitchManager", "instance is null execptoin, return")
                        return@execute
                    }
                }
                try {
                    val param = request.param
                    // With a param the call goes through StitchManager.getResult; without one the
                    // method is invoked with no arguments.
                    val result = if (param != null) {
                        StitchManager.getResult<Bundle>(actionMethod, instance, param, null)
                    } else {
                        actionMethod.invoke(instance)
                    }
                    // Only a Bundle counts as success; e.g. a method returning a String leaves
                    // result unset with CODE_NO_MATCH_RETURN_TYPE.
                    if (result is Bundle) {
                        response.result = result
                        response.errorCode = StitchResponse.CODE_SUCCESS
                    } else {
                        response.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                    }
                } catch (e: IllegalAccessException) {
                    response.errorCode = StitchResponse.CODE_NO_METHOD_ACCESS
                    LogUtil.logThrowable("StitchManager", "execute", e)
                } catch (e: InvocationTargetException) {
                    response.errorCode = StitchResponse.CODE_METHOD_EXECUTE_ERROR
                    LogUtil.logThrowable("StitchManager", "execute", e)
                } catch (e: Exception) {
                    response.errorCode = StitchResponse.CODE_METHOD_ERROR_UNKNOWN
                    LogUtil.logThrowable("StitchManager", "execute", e)
                }
            }
            request.parcelableCallback?.onResult(response)
            return response
        }
        // These writes change the caller's params Bundle, which the provider receives to route the
        // call.
        request.params.putString(EXTRAS_COMPONENT_NAME, request.componentName)
        request.params.putString(EXTRAS_ACTION_NAME, request.actionName)
        var result: Bundle? = null
        try {
            result = request.context.contentResolver.call(Uri.parse("content://${request.packageName}${URI}"),
                    METHOD_ROUTER_EXECUTE, null, request.params)
        } catch (e: Exception) {
            LogUtil.logThrowable(TAG, "execute", e)
        }

        val stitchResponse = StitchResponse<Bundle>()
        // A null here covers both a thrown call and a provider returning null; the callback still
        // receives the error.
        if (result == null) {
            stitchResponse.errorCode = StitchResponse.CODE_METHOD_ERROR_UNKNOWN
            request.parcelableCallback?.onResult(stitchResponse)
            return stitchResponse
        }
        // getInt gives 0 when the provider set no code; the whole returned Bundle, code key
        // included, becomes the result.
        stitchResponse.errorCode = result.getInt(RESPONSE_ERROR_CODE)
        stitchResponse.result = result
        request.parcelableCallback?.onResult(stitchResponse)
        return stitchResponse
    }

    /**
     * 跨进程异步执行
     */
    @JvmStatic
    fun async(request: ParcelableRequest): Job = GlobalScope.launch { execute(request) }

    /**
     * From API 28 uses Application.getProcessName; earlier it scans running app processes for this
     * pid and returns null when none matches.
     */
    @JvmStatic
    private fun getCurProcessName(context: Context): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val pid = android.os.Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appProcess in activityManager.runningAppProcesses) {
                if (appProcess.pid == pid) {
                    return appProcess.processName
                }
            }
            null
        }
    }

}
