package com.sylelix.ostitch.module

import android.content.Context
import android.content.res.Configuration

/**
 * 模块初始化基类，生命周期回调默认为空实现
 */
abstract class BaseAppInit(protected var applicationContext: Context) : IModule {

    /**
     * Set by AppInitCenter.add from its sort argument. Changing it later does not reorder the
     * list.
     */
    var sort: Int = 0

    override fun attachBaseContext() {
        // do nothing
    }

    override fun onCreate() {
        // do nothing
    }

    override fun onCreateWhenUserAgreed() {
        // do nothing
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // do nothing
    }

    override fun onLowMemory() {
       // do nothing
    }

    override fun onTrimMemory(level: Int) {
        // do nothing
    }
}
