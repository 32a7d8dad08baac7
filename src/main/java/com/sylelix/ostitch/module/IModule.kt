/*
 * Lifecycle callbacks shared by AppInitCenter and each BaseAppInit, so the center can forward
 * every call unchanged to each registered module.
 */
package com.sylelix.ostitch.module

import android.content.res.Configuration

/**
 * 作用于整个应用生命的注册
 */
interface IModule {

    fun attachBaseContext()

    fun onCreate()

    fun onCreateWhenUserAgreed()

    /**
     * App configuration 变化时会走这个方法
     */
    fun onConfigurationChanged(newConfig: Configuration)

    /**
     * App所在进程**内存不足**时会走这个方法
     */
    fun onLowMemory()

    /**
     * App所在进程需要释放内存时会走这个方法
     */
    fun onTrimMemory(level: Int)
}
