/*
 * Forwards Android application lifecycle calls one-to-one to AppInitCenter without intercepting or
 * changing them. The @JvmStatic entries let an Application, Java included, call them without going
 * through the object instance.
 */
package com.sylelix.ostitch.manager

import android.content.res.Configuration

import com.sylelix.ostitch.module.AppInitCenter

/**
 *@Description：插件管理,提供android的生命周期，暂不做生命周期的拦截
 */

object PluginHelper {



    @JvmStatic
    fun attachBaseContext() {
        AppInitCenter.attachBaseContext()
    }

    @JvmStatic
    fun onCreate() {
        AppInitCenter.onCreate()
    }


    @JvmStatic
    fun onConfigurationChanged(newConfig: Configuration) {
        AppInitCenter.onConfigurationChanged(newConfig)
    }

    @JvmStatic
    fun onLowMemory() {
        AppInitCenter.onLowMemory()
    }

    @JvmStatic
    fun onTrimMemory(level: Int) {
        AppInitCenter.onTrimMemory(level)
    }



}
