/*
 * Keeps a registry of BaseAppInit modules, ordered by their sort value, and forwards each
 * application lifecycle callback to them in that order. Modules enter through add, which first
 * filters by the current process name and then inserts into the shared list. Each IModule override
 * walks that same list from front to back. A module must be added before the lifecycle calls it
 * should receive, since dispatch only sees what is in the list at that moment.
 */
package com.sylelix.ostitch.module

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import com.sylelix.ostitch.util.LogUtil
import java.util.LinkedList

object AppInitCenter : IModule {
    private const val TAG = "AppInitCenter"

    private val cacheInitImpls by lazy { LinkedList<BaseAppInit>() }

    fun getAllModule () = cacheInitImpls

    /**
     * 添加模块
     *  按sort从小到大排列；processes为空时在任意进程添加，
     *  否则仅当当前进程名在processes中时添加（Android P以下不支持指定进程）。
     */
    fun add(module: BaseAppInit, sort: Int, processes: Array<String> = emptyArray()) {
        if (!checkProcess(processes)) {
            LogUtil.logD(TAG, "no in module process")
            return
        }
        module.sort = sort
        var moduleInsertSuccess = false
        // Inserts before the first module with a larger sort, so equal sorts keep their add order:
        // with sorts [1, 3, 3], adding 2 lands at index 1 and adding 3 goes last. Leaving the loop
        // right after the insert stops iteration over the list it just changed.
        run breaking@ {
            cacheInitImpls.forEach {
                if (it.sort > sort) {
                    cacheInitImpls.add(cacheInitImpls.indexOf(it), module)
                    moduleInsertSuccess = true
                    return@breaking
                }
            }
        }
        if (!moduleInsertSuccess) {
            cacheInitImpls.add(module)
        }
    }

    private fun checkProcess(processes: Array<String> = emptyArray()): Boolean {
        // Below Android P, a module given any process list is never added.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processes.isEmpty() || processes.contains(Application.getProcessName())
        } else {
            processes.isEmpty()
        }
    }


    override fun attachBaseContext() {

        cacheInitImpls.forEach {
            it.attachBaseContext()
        }
    }

    override fun onCreate() {
        cacheInitImpls.forEach {
            it.onCreate()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        cacheInitImpls.forEach {
            it.onConfigurationChanged(newConfig)
        }
    }

    override fun onCreateWhenUserAgreed() {
        cacheInitImpls.forEach {
            it.onCreateWhenUserAgreed()
        }
    }

    override fun onLowMemory() {
        cacheInitImpls.forEach {
            it.onLowMemory()
        }
    }

    override fun onTrimMemory(level: Int) {
        cacheInitImpls.forEach {
            it.onTrimMemory(level)
        }
    }

}
