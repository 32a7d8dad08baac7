/*
 * Holds route metadata in two tables, one for exact names and one for regular expressions, each
 * keyed by the annotation class that registers into it. Writes go through add under a write lock
 * and lookups through getRouter under a read lock, so reads can run together but not during a
 * registration. getRouter picks the table from the URI scheme of the card's router name.
 */
package com.sylelix.ostitch.pagerouter

import android.net.Uri
import com.sylelix.ostitch.annotation.pagerouter.Router
import com.sylelix.ostitch.annotation.pagerouter.RouterRegex
import com.sylelix.ostitch.pagerouter.model.PostCard
import com.sylelix.ostitch.pagerouter.model.RouterMeta
import com.sylelix.ostitch.util.LogUtil
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.regex.Pattern
import kotlin.concurrent.read
import kotlin.concurrent.write

internal object RouterCenter {

    private const val TAG = "RouterCenter"

    private val lock = ReentrantReadWriteLock()

    private val routerMap: Map<Class<*>, RouterMap> = mapOf(
        RouterRegex::class.java to RegexRouterMap(),
        Router::class.java to NormalRouterMap()
    )

    /**
     * Looks only at the exact-name table, so regex routes do not count.
     */
    fun isNotEmpty(): Boolean {
        return routerMap.getValue(Router::class.java).map.isNotEmpty()
    }

    @JvmStatic
    fun getRouter(postCard: PostCard): RouterMeta? {
        lock.read {
            return when (Uri.parse(postCard.routerName).scheme) {
                "router" -> {
                    routerMap[Router::class.java]?.findRouter(postCard)
                }
                "routerRegex" -> {
                    routerMap[RouterRegex::class.java]?.findRouter(postCard)
                }
                else -> {
                    LogUtil.logE(
                        TAG, "getPage: router name <${postCard.routerName}> " +
                                "mast start router or routerRegex"
                    )
                    return null
                }
            }
        }
    }

    /**
     * An annotation class with no table here is silently ignored.
     */
    fun <T : Annotation> add(clazz: Class<T>, routerMeta: RouterMeta) {
        lock.write {
            routerMap[clazz]?.putRouter(routerMeta.key, routerMeta)
        }
    }

    internal abstract class RouterMap {
        val map = HashMap<String, RouterMeta>()
        abstract fun findRouter(postCard: PostCard): RouterMeta?
        abstract fun putRouter(key: String, routerMeta: RouterMeta)
    }

    internal class RegexRouterMap : RouterMap() {
        private val patternMap = HashMap<String, Pattern>()

        override fun findRouter(postCard: PostCard): RouterMeta? {
            patternMap.forEach {
                if (it.value.matcher(postCard.routerName).matches()) {
                    return map[it.key]
                }
            }
            return null
        }

        /**
         * The key doubles as the regex and is compiled once here rather than on each lookup.
         */
        override fun putRouter(key: String, routerMeta: RouterMeta) {
            map[key] = routerMeta
            patternMap[key] = Pattern.compile(key)
        }
    }

    internal class NormalRouterMap : RouterMap() {
        override fun findRouter(postCard: PostCard): RouterMeta? {
            return map[postCard.routerName]
        }

        override fun putRouter(key: String, routerMeta: RouterMeta) {
            map[key] = routerMeta
        }
    }
}
