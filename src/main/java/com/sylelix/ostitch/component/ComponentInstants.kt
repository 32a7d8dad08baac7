/*
 * Creates and caches one component instance per name. get returns a cached instance, else tries a
 * static @Singleton method of the class, else calls its no-argument constructor through
 * newInstance, and caches any non-null result. remove drops an entry so the next get builds a new
 * one.
 */
package com.sylelix.ostitch.component

import com.sylelix.ostitch.annotation.Singleton
import com.sylelix.ostitch.util.LogUtil
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * Repository 范例对象
 */
object ComponentInstants {

    private const val TAG = "ComponentInstants"
    /**
     * Keyed by component name, so two names sharing a class hold separate instances.
     */
    private val COMPONET_INSTANTS: MutableMap<String, Any> = HashMap()

    @JvmStatic fun get(key: String,  classzz: Class<*>): Any? {
        if (COMPONET_INSTANTS.containsKey(key)) {
            return COMPONET_INSTANTS[key]
        }

        var result: Any? = getSingleton(classzz)
        // newInstance needs an accessible no-argument constructor; a failure is logged and leaves
        // null, which is not cached, so a later get tries again.
        if (result == null) {
            LogUtil.logW(TAG, "The router $key is not contain static Singleton method, and will use Class.newInstance create instance!!!")
            try {
                result = classzz.newInstance()
            } catch (e: InstantiationException) {
                LogUtil.logThrowable(TAG, "get", e)
            } catch (e: IllegalAccessException) {
                LogUtil.logThrowable(TAG, "get", e)
            }
        }
        if (result != null) {
            COMPONET_INSTANTS[key] = result
        }
        return result
    }

    private fun getSingleton(classzz: Class<*>): Any? {
        // declaredMethods omits inherited methods and has no fixed order; only the first static
        // @Singleton match is tried, and if it throws the loop stops and null is returned.
        val methods = classzz.declaredMethods
        for (method in methods) {
            if (method.isAnnotationPresent(Singleton::class.java) && Modifier.isStatic(method.modifiers)) {
                LogUtil.logD(TAG, "success for get singleton method")
                try {
                    return method.invoke(null)
                } catch (e: IllegalAccessException) {
                    LogUtil.logThrowable(TAG, "getSingleton", e)
                } catch (e: InvocationTargetException) {
                    LogUtil.logThrowable(TAG, "getSingleton", e)
                }

                break
            }
        }
        return null
    }

    fun remove(componentName: String) {
        COMPONET_INSTANTS.remove(componentName)
    }
}
