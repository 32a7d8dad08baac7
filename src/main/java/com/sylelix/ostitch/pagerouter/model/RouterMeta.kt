/*
 * Holds a route's key and optional class name, and loads that class by name on demand.
 */
package com.sylelix.ostitch.pagerouter.model

import com.sylelix.ostitch.util.LogUtil

data class RouterMeta(val key: String, val clazz: String? = null) {
    companion object {
        private const val TAG = "RouterMeta"
    }

    /**
     * Returns null when clazz is null or Class.forName fails; a failure is logged, not thrown.
     */
    fun getRouterClass(): Class<*>? {
        return runCatching {
            if (null != clazz) Class.forName(clazz)
            else null
        }.onFailure {
            LogUtil.logE(TAG, "getClass: $it")
        }.getOrNull()
    }

    override fun toString(): String = "RouterMeta(clazz=$clazz)"
}
