/*
 * Holds a process-wide map from component name to class; putting an existing key replaces the old
 * class.
 */
package com.sylelix.ostitch.component

/**
 *  存储每个Module 类 和对应的Repository
 */
object ComponentCollect {

    val REPOSITORIES: MutableMap<String, Class<*>> = HashMap()

    @JvmStatic fun put(key: String, classzz: Class<*>) {
        REPOSITORIES[key] = classzz
    }

    @JvmStatic fun get(key: String): Class<*>? = REPOSITORIES[key]
}
