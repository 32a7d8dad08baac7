/*
 * Runs named component actions by reflection and forwards setup, routing and component lookups to
 * the manager, router and init singletons. Each execute and async path takes the same steps in the
 * same order: look up the registered component class by name, let the interceptors answer first,
 * resolve the action method, get an instance only for non-static methods, then invoke the method.
 * Any outcome or exception becomes an error code on a fresh StitchResponse. The async variants run
 * these steps in a GlobalScope coroutine and report through a callback, while the Java variants
 * skip the reified return-type check.
 */
package com.sylelix.ostitch

import android.content.Context
import android.util.Log

import com.sylelix.ostitch.component.ComponentCollect
import com.sylelix.ostitch.component.ComponentInstants
import com.sylelix.ostitch.interceptor.InterceptorManager
import com.sylelix.ostitch.manager.StitchManager
import com.sylelix.ostitch.model.ApiRequest
import com.sylelix.ostitch.model.ComponentRequest
import com.sylelix.ostitch.model.StitchCallback
import com.sylelix.ostitch.model.StitchResponse
import com.sylelix.ostitch.module.AppInitCenter
import com.sylelix.ostitch.pagerouter.RouterCenter
import com.sylelix.ostitch.pagerouter.UriManager
import com.sylelix.ostitch.pagerouter.UriRequest
import com.sylelix.ostitch.pagerouter.model.PostCard
import com.sylelix.ostitch.util.LogUtil

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 门面类
 */
object OStitch {

    /**
     * Sets the shared LogUtil threshold; called with no argument it falls back to Log.WARN.
     */
    @JvmStatic
    fun logLevel(logLevel: Int = Log.WARN) {
        LogUtil.logLevel = logLevel
    }

    @JvmStatic
    @Deprecated(
        "only init api and page router",
        replaceWith = ReplaceWith("init include autoModule", "com.sylelix.ostitch.OStitch.init(app Context)")
    )
    /**
     * Takes no Context and so only calls StitchManager.init; the Context overload below is the one
     * that also brings in auto modules.
     */
    fun init() {
        StitchManager.init()
    }

    @JvmStatic
    /**
     * init include autoModule!
     */
    fun init(app: Context) {
        StitchManager.initIncludeAutoModule(app)
    }

    @JvmStatic
    fun addPluginRouter(app: Context, pluginInitClassName: String) {
        // Passes the plugin init class name and the Context to StitchManager unchanged.
        StitchManager.addPluginRouter(app, pluginInitClassName)
    }

    /**
     * Wraps the raw string in a PostCard and asks RouterCenter for a router; the result is true
     * only when a router is found and it reports a non-null router class, so a router without a
     * class counts as absent.
     */
    @JvmStatic
    fun hasUri(uri: String): Boolean = RouterCenter.getRouter(PostCard(uri))?.let {
        it.getRouterClass() != null
    } ?: false

    /**
     * Only checks that ComponentCollect knows the name; no instance is created here.
     */
    @JvmStatic
    /**
     * 判断是否存该名称对应的组件
     */
    fun hasComponent(component: String): Boolean = ComponentCollect.get(component) != null

    @JvmStatic
    fun startUri(request: UriRequest) {
        // Both uri entry points hand the request straight to UriManager; this class adds no checks
        // of its own.
        UriManager.startUri(request)
    }

    @JvmStatic
    fun startService(request: UriRequest) {
        UriManager.startService(request)
    }

    /**
     * Inline with a reified P so the `is P` check below tests the real type at runtime; it runs on
     * the caller's thread and reports every failure through errorCode instead of throwing.
     */
    @JvmStatic
    inline fun < reified  P> execute(requestValues: ApiRequest): StitchResponse<P> {
        // c is null when the name is not registered; it is passed to getMethodByAction as it is.
        val c = ComponentCollect.get(requestValues.componentName)
        val response = StitchResponse<P>()
        // Interceptors run before method lookup; when handleInterceptor returns true, the response
        // they filled is returned and the action never runs.
        if (InterceptorManager.handleInterceptor(requestValues, response)) {
            return response
        }

        val actionMethod: Method? = StitchManager.getMethodByAction(c, requestValues.actionName)
        actionMethod ?: let {
            LogUtil.logD("StitchManager", "actionMethod is null ${requestValues.componentName},action = ${requestValues.actionName}")
            response.errorCode = StitchResponse.CODE_NO_METHOD
            return response
        }

        var instance: Any? = null
        // A static method is invoked with a null receiver, so an instance is fetched only for
        // instance methods, and a failed fetch ends with CODE_ERROR_NEW_INSTANCE.
        if (!Modifier.isStatic(actionMethod.modifiers)) {
            instance = ComponentInstants.get(requestValues.componentName, c!!)
            if (instance == null) {
                response.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                LogUtil.logI("StitchManager","instance is null execptoin, return")
                return response
            }
        }

        try {
            // With a param, StitchManager.getResult performs the call with a null callback;
            // without one the method is invoked with no arguments, so the action must take none.
            val obj : Any? = if (requestValues.param != null) {
                StitchManager.getResult<P>(actionMethod, instance, requestValues.param!!, null)
            } else {
                actionMethod.invoke(instance)
            }

            // For example, with P as String and an action returning 42, the else branch sets
            // CODE_NO_MATCH_RETURN_TYPE and leaves result unset; a null return also lands there
            // unless P is a nullable type.
            when (obj) {
                is P -> {
                    response.result = obj
                    response.errorCode = StitchResponse.CODE_SUCCESS
                }
                else -> {
                    response.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                }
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
        return response
    }

    /**
     * Launches on GlobalScope, which uses the default dispatcher, so the work is tied to no
     * lifecycle; the returned Job is the only handle for cancelling it, and the callback runs on
     * the coroutine's thread.
     */
    @JvmStatic
    inline fun < reified P > async (
        requestValues: ApiRequest,
        useCaseCallback: StitchCallback<StitchResponse<P>>
    ) : Job {
        return GlobalScope.launch {
            val c = ComponentCollect.get(requestValues.componentName)
            val response = StitchResponse<P>()
            if (InterceptorManager.handleInterceptor(requestValues, response)) {
                // The callback is skipped only when the interceptors left CODE_METHOD_ERROR_INIT;
                // any other interception is reported.
                if (response.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                    useCaseCallback.onResult(response)
                }
                return@launch
            }

            val actionMethod: Method? = StitchManager.getMethodByAction(c, requestValues.actionName)
            actionMethod ?: let {
                LogUtil.logD("StitchManager", "actionMethod is null ${requestValues.componentName},action = ${requestValues.actionName}")
                response.errorCode = StitchResponse.CODE_NO_METHOD
                // A missing method is always reported, with no check of the code.
                useCaseCallback.onResult(response)
                return@launch
            }

            var instance: Any? = null
            if (!Modifier.isStatic(actionMethod.modifiers)) {
               instance = ComponentInstants.get(requestValues.componentName, c!!)
                if (instance == null) {
                    response.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                    LogUtil.logI("StitchManager","instance is null execptoin, return")
                    if (response.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                        useCaseCallback.onResult(response)
                    }

                    return@launch
                }
            }

            try {
                StitchManager.run {
                    // useCaseCallback is declared non-null, so this check holds and the action
                    // receives the callback: after the param through getResult, or as its only
                    // argument when there is no param, so such actions must accept it.
                    if (useCaseCallback != null) {
                        if (requestValues.param != null) {
                            getResult(actionMethod, instance, requestValues.param!!, useCaseCallback)
                        } else {
                            actionMethod.invoke(instance, useCaseCallback)
                        }
                    } else {
                        val obj : Any? = if (requestValues.param != null) {
                            getResult<P>(actionMethod, instance, requestValues.param!!, null)
                        } else {
                            actionMethod.invoke(instance)
                        }

                        when (obj) {
                            is P -> {
                                response.result = obj
                                response.errorCode = StitchResponse.CODE_SUCCESS
                            }
                            else -> {
                                response.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                            }
                        }
                    }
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

            // In the callback branch nothing above sets a code on response, so what is reported
            // here is its initial code unless one of the catch blocks replaced it.
            if (response.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                useCaseCallback.onResult(response)
            }
        }
    }


    /**
     * Delegates to StitchManager; the result is null when the manager returns nothing for the
     * request.
     */
    @JvmStatic
    fun < T >getComponent(requestValues: ComponentRequest<T>): T? = StitchManager.getComponent(requestValues)

    @JvmStatic
    fun onUserAgreed() {
        // Forwards to AppInitCenter so the work it holds back can run through
        // onCreateWhenUserAgreed.
        AppInitCenter.onCreateWhenUserAgreed()
    }

    @JvmStatic
    @Deprecated(
        "in kotlin",
        replaceWith = ReplaceWith("", "com.sylelix.ostitch.OStitch.execute()")
    )
    /**
     * Not inline, so Java can call it; P is erased, so any non-null return counts as success and
     * is cast unchecked, and a wrong type shows up only as a ClassCastException where the caller
     * uses the result.
     */
    fun <P> executeJava(requestValues: ApiRequest): StitchResponse<P> {
        val c = ComponentCollect.get(requestValues.componentName)
        val response = StitchResponse<P>()
        if (InterceptorManager.handleInterceptor(requestValues, response)) {
            return response
        }

        val actionMethod: Method? = StitchManager.getMethodByAction(c, requestValues.actionName)
        actionMethod ?: let {
            LogUtil.logD("StitchManager", "actionMethod is null ${requestValues.componentName},action = ${requestValues.actionName}")
            response.errorCode = StitchResponse.CODE_NO_METHOD
            return response
        }

        var instance: Any? = null
        if (!Modifier.isStatic(actionMethod.modifiers)) {
            instance = ComponentInstants.get(requestValues.componentName, c!!)
            if (instance == null) {
                response.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                LogUtil.logI("StitchManager","instance is null execptoin, return")
                return response
            }
        }

        try {
            val obj : Any? = if (requestValues.param != null) {
                StitchManager.getResult<P>(actionMethod, instance, requestValues.param!!, null)
            } else {
                actionMethod.invoke(instance)
            }

            // For example, with P as String and an action returning 42, this sets CODE_SUCCESS
            // with an Integer stored in result; only a null return gives
            // CODE_NO_MATCH_RETURN_TYPE.
            when (obj) {
                is Any -> {
                    response.result = obj as P
                    response.errorCode = StitchResponse.CODE_SUCCESS
                }
                else -> {
                    response.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                }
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
        return response
    }

    @JvmStatic
    @Deprecated(
        "in kotlin",
        replaceWith = ReplaceWith("", "com.sylelix.ostitch.OStitch.async()")
    )
    /**
     * Same flow as async, but P is erased, so the callback branch is still the one taken and the
     * type check below only tests for null.
     */
    fun <P> asyncJava(
        requestValues: ApiRequest,
        useCaseCallback: StitchCallback<StitchResponse<P>>
    ) : Job {
        return GlobalScope.launch {
            val c = ComponentCollect.get(requestValues.componentName)
            val response = StitchResponse<P>()
            if (InterceptorManager.handleInterceptor(requestValues, response)) {
                if (response.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                    useCaseCallback.onResult(response)
                }
                return@launch
            }

            val actionMethod: Method? = StitchManager.getMethodByAction(c, requestValues.actionName)
            actionMethod ?: let {
                LogUtil.logD("StitchManager", "actionMethod is null ${requestValues.componentName},action = ${requestValues.actionName}")
                response.errorCode = StitchResponse.CODE_NO_METHOD
                useCaseCallback.onResult(response)
                return@launch
            }

            var instance: Any? = null
            if (!Modifier.isStatic(actionMethod.modifiers)) {
                instance = ComponentInstants.get(requestValues.componentName, c!!)
                if (instance == null) {
                    response.errorCode = StitchResponse.CODE_ERROR_NEW_INSTANCE
                    LogUtil.logI("StitchManager","instance is null execptoin, return")
                    if (response.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                        useCaseCallback.onResult(response)
                    }

                    return@launch
                }
            }

            try {
                StitchManager.run {
                    if (useCaseCallback != null) {
                        if (requestValues.param != null) {
                            getResult(actionMethod, instance, requestValues.param!!, useCaseCallback)
                        } else {
                            actionMethod.invoke(instance, useCaseCallback)
                        }
                    } else {
                        val obj : Any? = if (requestValues.param != null) {
                            getResult<P>(actionMethod, instance, requestValues.param!!, null)
                        } else {
                            actionMethod.invoke(instance)
                        }

                        // As in executeJava, any non-null value passes this check.
                        when (obj) {
                            is Any -> {
                                response.result = obj as P
                                response.errorCode = StitchResponse.CODE_SUCCESS
                            }
                            else -> {
                                response.errorCode = StitchResponse.CODE_NO_MATCH_RETURN_TYPE
                            }
                        }
                    }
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

            // Same rule as async: every outcome is reported unless the code is
            // CODE_METHOD_ERROR_INIT.
            if (response.errorCode != StitchResponse.CODE_METHOD_ERROR_INIT) {
                useCaseCallback.onResult(response)
            }
        }
    }
}
