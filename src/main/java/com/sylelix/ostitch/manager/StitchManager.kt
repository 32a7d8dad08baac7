/*
 * Dispatches string-named calls to registered component classes by reflection. ComponentCollect
 * resolves the component name to a class, InterceptorManager may veto the request,
 * getMethodByAction finds the annotated method, ComponentInstants supplies a receiver for
 * non-static methods, and getResult spreads the arguments. execute runs these steps on the
 * caller's thread and returns the response, executeAsync runs the same steps in a GlobalScope
 * coroutine and reports through the callback, and getComponent returns the component instance
 * itself. Setup goes through init, initIncludeAutoModule and addPluginRouter, which reflectively
 * call a static init on generated or given classes; the first two share one guard.
 */
package com.sylelix.ostitch.manager

import android.content.Context
import android.util.Log

import com.sylelix.ostitch.annotation.Action
import com.sylelix.ostitch.annotation.KAction
import com.sylelix.ostitch.component.ComponentCollect
import com.sylelix.ostitch.component.ComponentInstants
import com.sylelix.ostitch.interceptor.InterceptorManager
import com.sylelix.ostitch.model.ApiRequest
import com.sylelix.ostitch.model.ComponentRequest
import com.sylelix.ostitch.model.StitchCallback
import com.sylelix.ostitch.model.StitchResponse
import com.sylelix.ostitch.pagerouter.RouterCenter
import com.sylelix.ostitch.util.LogUtil

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 *@Description：StitchManager 提供全局初始化，获取参数，返回结果都返回在该类中
 */
object StitchManager {
    /**
     * It is public because the public inline execute functions reference it, and a public inline
     * body may only use public members.
     */
    const val TAG = "StitchManager"
    /**
     * These generated classes are loaded by name at runtime, so this code compiles without them; a
     * missing class is only logged.
     */
    private const val ROUTER_LOADER_INIT = "com.sylelix.ostitch.generated.RouterAgentInit"
    private const val MODULE_LOADER_INIT = "com.sylelix.ostitch.generated.ModuleAgentInit"
    /**
     * Every loader's init is invoked with a null receiver, so it must be static; an instance
     * method would make invoke throw, and that exception is only logged.
     */
    private const val INIT_METHOD = "init"
    /**
     * init and initIncludeAutoModule share this flag, so after either one has run the other
     * returns without loading anything.
     */
    private var hasInit = false

    /**
     * 初始化,页面路由初始化
     */
    @JvmStatic
    fun init() {
        Log.d(TAG, "init --start")
        if (isInitialized()) {
            Log.d(TAG, "init already")
            return
        }
        // The flag is set before the reflective load, so even when the generated class is missing
        // and the failure is only logged, later calls still return early.
        hasInit = true
        try {
            val clazzInit = Class.forName(ROUTER_LOADER_INIT)
            val method = clazzInit.getMethod(INIT_METHOD)
            method.invoke(null)
        } catch (e: Exception) {
            LogUtil.logThrowable(TAG, "init", e)
        }
        Log.d(TAG, "-init -end")
    }

    /**
     * 初始化（页面路由）以及仓库初始化,参数为Application
     */
    @JvmStatic
    fun initIncludeAutoModule(app: Context) {
        Log.d(TAG, "init --start")
        if (isInitialized()) {
            Log.d(TAG, "init already")
            return
        }
        hasInit = true
        try {
            val clazzInit = Class.forName(MODULE_LOADER_INIT)
            val method = clazzInit.getMethod(INIT_METHOD, Context::class.java)
            // The Context is the single argument, which matches the one Context parameter that
            // getMethod looked up.
            method.invoke(null, app)
        } catch (e: Exception) {
            LogUtil.logThrowable(TAG, "initIncludeAutoModule", e)
        }
        Log.d(TAG, "-init -end")
    }

    /**
     * 动态注入插件路由表
     */
    @JvmStatic
    fun addPluginRouter(app: Context, initClassName: String) {
        // There is no initialized guard here, so several plugin tables can be added, and the same
        // class runs again if passed twice; any reflection failure is logged and swallowed.
        Log.d(TAG, "addPluginRouter $initClassName --start ")
        try {
            val clazzInit = Class.forName(initClassName)
            val method = clazzInit.getMethod(INIT_METHOD, Context::class.java)
            method.invoke(null, app)
        } catch (e: Exception) {
            LogUtil.logThrowable(TAG, "initIncludeAutoModule", e)
        }
        Log.d(TAG, "-addPluginRouter  $initClassName -end")
    }


    @JvmStatic
    private fun isInitialized(): Boolean {
        // Non-empty repositories or router entries also count as initialized, so tables filled
        // through another path make both init methods return without loading.
        return if (hasInit || ComponentCollect.REPOSITORIES.isNotEmpty() || RouterCenter.isNotEmpty()) {
            true
        } else false
    }



    /**
     * P is reified so the result can be checked against it at runtime. The returned Job lets a
     * caller cancel or join, and the response reaches the caller only through the callback.
     */
    inline fun <reified P> executeAsync(
        requestValues: ApiRequest,
        useCaseCallback: StitchCallback<StitchResponse<P>>?
    ): Job {
        // launch without a dispatcher runs on Dispatchers.Default, so both the action and the
        // callback run off the main thread.
        return GlobalScope.launch {
            // The class is looked up before the interceptors run; ClassInterceptor, first in the
            // chain, stops the request when it is null.
            val c = ComponentCollect.get(requestValues.componentName)
            val responseValues = StitchResponse<P>()
            // the callback is still notified when handling stops early
            run handle@{
                if (InterceptorManager.handleInterceptor(
                        requestValues,
                        responseValues
                    )
                ) {
                    return@handle
                }
                val actionMethod = getMethodByAction(c, requestValues.actionName) ?: run {
                    LogUtil.logD(
                        TAG,
                        "actionMethod is null " + requestValues.componentName + ",action = " + requestValues.actionName
                    )
                    responseValues.errorCode = StitchResponse.CODE_NO_METHOD
                    return@handle
                }
                // The receiver stays null for static actions, which is accepted because
                // Method.invoke ignores the receiver of a static method.
                var componentObject: Any? = null
                if (!Modifier.isStatic(actionMethod.modifiers)) {
                    componentObject =
                        ComponentInstants.get(requestValues.componentName, c!!)
                    if (componentObject == null) {
                        responseValues.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                        LogUtil.logI(
                            TAG,
                            "instance is null execptoin, return"
                        )
                        return@handle
                    }
                }
                try {
                    // Without a callback, the return value becomes the result; with one, the
                    // callback is passed as the last argument and the action reports through it.
                    if (useCaseCallback == null) {
                        val result: Any? = if (requestValues.param != null) {
                            getResult<P>(
                                actionMethod,
                                componentObject,
                                requestValues.param!!,
                                null
                            )
                        } else {
                            actionMethod.invoke(componentObject)
                        }
                        // This is a reified check: for P = String, a null or Integer return gives
                        // CODE_NO_MATCH_RETURN_TYPE, while P = String? accepts null.
                        if (result is P) {
                            responseValues.result = result
                            responseValues.errorCode = StitchResponse.CODE_SUCCESS
                        } else {
                            responseValues.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                        }
                    } else {
                        if (requestValues.param != null) {
                            getResult(
                                actionMethod,
                                componentObject,
                                requestValues.param!!,
                                useCaseCallback
                            )
                        } else {
                            // With no params, the callback is the only argument, so the action
                            // must take exactly one parameter.
                            actionMethod.invoke(componentObject, useCaseCallback)
                        }
                    }
                } catch (e: IllegalAccessException) {
                    responseValues.errorCode = StitchResponse.CODE_NO_METHOD_ACCESS
                    LogUtil.logThrowable(TAG, "execute", e)
                } catch (e: InvocationTargetException) {
                    responseValues.errorCode = StitchResponse.CODE_METHOD_EXECUTE_ERROR
                    LogUtil.logThrowable(TAG, "execute", e)
                } catch (e: Exception) {
                    responseValues.errorCode = StitchResponse.CODE_METHOD_ERROR_UNKNOWN
                    LogUtil.logThrowable(TAG, "execute", e)
                }
            }

            // On the callback path a normal return sets no code here, so the response keeps the
            // code it was created with. This notification is skipped only when that code is
            // CODE_METHOD_ERROR_INIT; the not-found, instance and exception branches above each
            // set a different code.
            if (useCaseCallback != null && responseValues.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                useCaseCallback.onResult(responseValues)
            }
        }
    }
    /**
     * 根据ApiRequest 然后进行参数拼接，调用相关方法
     *
     */
    inline fun <reified P> execute(
        requestValues: ApiRequest,
        useCaseCallback: StitchCallback<StitchResponse<P>>?
    ): StitchResponse<P> {
        // These are the same steps as executeAsync but on the calling thread: the response is
        // returned directly, and a supplied callback is only handed to the action, never invoked
        // here.
        val c = ComponentCollect.get(requestValues.componentName)
        val responseValues = StitchResponse<P>()
        if (InterceptorManager.handleInterceptor(
                requestValues,
                responseValues
            )
        ) {
            return responseValues
        }
        val actionMethod = getMethodByAction(c, requestValues.actionName) ?: run {
            LogUtil.logD(
                TAG,
                "actionMethod is null " + requestValues.componentName + ",action = " + requestValues.actionName
            )
            responseValues.errorCode = StitchResponse.CODE_NO_METHOD
            return responseValues
        }
        var componentObject: Any? = null
        if (!Modifier.isStatic(actionMethod.modifiers)) {
            componentObject =
                ComponentInstants.get(requestValues.componentName, c!!)
            if (componentObject == null) {
                responseValues.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                LogUtil.logI(TAG, "instance is null execptoin, return")
                return responseValues
            }
        }
        try {
            if (useCaseCallback == null) {
                val result: Any? = if (requestValues.param != null) {
                    getResult<P>(
                        actionMethod,
                        componentObject,
                        requestValues.param!!,
                        null
                    )
                } else {
                    actionMethod.invoke(componentObject)
                }
                if (result is P) {
                    responseValues.result = result
                    responseValues.errorCode = StitchResponse.CODE_SUCCESS
                } else {
                    responseValues.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                }
            } else {
                if (requestValues.param != null) {
                    getResult(
                        actionMethod,
                        componentObject,
                        requestValues.param!!,
                        useCaseCallback
                    )
                } else {
                    actionMethod.invoke(componentObject, useCaseCallback)
                }

            }
        } catch (e: IllegalAccessException) {
            responseValues.errorCode = StitchResponse.CODE_NO_METHOD_ACCESS
            LogUtil.logThrowable(TAG, "execute", e)
        } catch (e: InvocationTargetException) {
            responseValues.errorCode = StitchResponse.CODE_METHOD_EXECUTE_ERROR
            LogUtil.logThrowable(TAG, "execute", e)
        } catch (e: Exception) {
            responseValues.errorCode = StitchResponse.CODE_METHOD_ERROR_UNKNOWN
            LogUtil.logThrowable(TAG, "execute", e)
        }
        // On the callback path with no exception, this method sets no code, so the outcome is
        // whatever the action sends to the callback.
        return responseValues
    }

    /**
     * Spreads param into positional arguments and appends the callback last when one is given. For
     * example, two params with a callback call invoke(obj, p0, p1, cb), so the action needs three
     * parameters. Exceptions from invoke propagate to the caller, which maps them to error codes.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun <P> getResult(
        actionMethod: Method,
        componentObject: Any?,
        param: Array<out Any?>,
        useCaseCallback: StitchCallback<StitchResponse<P>>?
    ): Any? {
        if (useCaseCallback != null) {
            // Up to five params are supported; a longer array is never passed to the method, and
            // that branch only logs and returns the log call's value.
            return when (param.size) {
                0 -> actionMethod.invoke(componentObject, useCaseCallback)
                1 -> actionMethod.invoke(componentObject, param[0], useCaseCallback)
                2 -> actionMethod.invoke(componentObject, param[0], param[1], useCaseCallback)
                3 -> actionMethod.invoke(
                    componentObject,
                    param[0],
                    param[1],
                    param[2],
                    useCaseCallback
                )
                4 -> actionMethod.invoke(
                    componentObject,
                    param[0],
                    param[1],
                    param[2],
                    param[3],
                    useCaseCallback
                )
                5 -> actionMethod.invoke(
                    componentObject,
                    param[0],
                    param[1],
                    param[2],
                    param[3],
                    param[4],
                    useCaseCallback
                )
                else -> LogUtil.logE(TAG, "more than 5 param,please use hashMap instead")
            }
        } else {
            return when (param.size) {
                0 -> actionMethod.invoke(componentObject)
                1 -> actionMethod.invoke(componentObject, param[0])
                2 -> actionMethod.invoke(componentObject, param[0], param[1])
                3 -> actionMethod.invoke(componentObject, param[0], param[1], param[2])
                4 -> actionMethod.invoke(componentObject, param[0], param[1], param[2], param[3])
                5 -> actionMethod.invoke(
                    componentObject,
                    param[0],
                    param[1],
                    param[2],
                    param[3],
                    param[4]
                )
                else -> LogUtil.logE(TAG, "more than 5 param,please use hashMap instead")
            }
        }

    }

    /**
     * 根据componentRequest
     * 通过请求中包含componentName。进行获取对象的组件service。
     *
     * 如果请求的ModuleInterface和实际的ModuleInterface方法是有区别的话，会进行强转换，如果错误，则会返回null
     */
    fun <T> getComponent(values: ComponentRequest<T>): T? {
        // The interceptors run with a throwaway response, so a veto or a missing class shows up
        // only as a null return.
        val c = ComponentCollect.get(values.componentName)
        val responseValues = StitchResponse<T>()
        if (InterceptorManager.handleInterceptor(
                values,
                responseValues
            )
        ) {
            return null
        }
        val o = ComponentInstants.get(values.componentName, c ?: return null)
        // The isInstance check guards the unchecked cast: asking for an interface the component
        // does not implement returns null instead of failing later in the caller.
        return if (values.classzz.isInstance(o) && o != null) {
            o as T
        } else null
    }

    /**
     * 根据请求的类，查找action，通过反射进行查找
     */
    @JvmStatic
    fun getMethodByAction(classzz: Class<*>?, actionName: String?): Method? {
        // declaredMethods only, so actions on superclasses are never found; a null class yields
        // null.
        val methods = classzz?.declaredMethods ?: return null
        // Two passes give Action priority over KAction: if one method carries Action("x") and
        // another KAction("x"), the Action method is returned. Within a pass the first match in
        // declaredMethods wins, and that array has no guaranteed order.
        try {
            for (method in methods) {
                if (method.isAnnotationPresent(Action::class.java)) {
                    val mAction = method.getAnnotation(
                        Action::class.java
                    )
                    if (actionName == mAction?.value) {
                        return method
                    }
                }
            }
            for (method in methods) {
                if (method.isAnnotationPresent(KAction::class.java)) {
                    val mAction = method.getAnnotation(
                        KAction::class.java
                    )
                    if (actionName == mAction?.value) {
                        return method
                    }
                }
            }
        } catch (e: Exception) {
            // A failure during the scan is logged and treated as not found, which execute and
            // executeAsync turn into CODE_NO_METHOD.
            LogUtil.logThrowable(TAG, "getMethodByAction", e)
        }
        return null
    }
}
