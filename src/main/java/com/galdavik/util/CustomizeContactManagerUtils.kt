/*
 * Reads contact policy flags from the customize contact manager singleton and fetches the instance
 * on every call. Each getter catches any Throwable, logs it and returns false, so callers cannot
 * tell a disabled policy from an unavailable manager.
 */
package com.galdavik.util

import android.content.Context
import android.os.customize.OplusCustomizeContactManager
import android.util.Log

object CustomizeContactManagerUtils {

    private const val TAG = "CustomizeContactManagerUtils"
    /**
     * These are the values of the mask setting. The enable check accepts both, and the switch
     * check accepts only the hidden value.
     */
    private const val NUMBER_HIDDEN_DISPLAY = 1
    private const val NUMBER_NORMAL_DISPLAY = 2

    fun getContactNumberMaskEnable(context: Context): Boolean {
        return try {
            val oplusCustomizeContactManager = OplusCustomizeContactManager.getInstance(context)
            val enable = oplusCustomizeContactManager.contactNumberMaskEnable
            // True when the setting holds either known value. For example, 2 gives true here while
            // getContactNumberMaskSwitch gives false, and 0 or 3 give false in both.
            enable == NUMBER_NORMAL_DISPLAY || enable == NUMBER_HIDDEN_DISPLAY
        } catch (t: Throwable) {
            Log.e(TAG, "getContactNumberMaskEnable() t: $t")
            false
        }
    }

    fun getContactNumberMaskSwitch(context: Context): Boolean {
        return try {
            val oplusCustomizeContactManager = OplusCustomizeContactManager.getInstance(context)
            val enable = oplusCustomizeContactManager.contactNumberMaskEnable
            enable == NUMBER_HIDDEN_DISPLAY
        } catch (t: Throwable) {
            Log.e(TAG, "getContactNumberMaskSwitch() t: $t")
            false
        }
    }

    fun isForbidCallLogEnable(context: Context): Boolean {
        return try {
            val oplusCustomizeContactManager = OplusCustomizeContactManager.getInstance(context)
            val isForbidCallLogEnable = oplusCustomizeContactManager.isForbidCallLogEnable
            isForbidCallLogEnable
        } catch (t: Throwable) {
            Log.e(TAG, "isForbidCallLogEnable() t: $t")
            false
        }
    }

    /**
     * Reads the same property as isForbidCallLogEnable, so both give the same result for the same
     * device state.
     */
    fun isForbidCallLogSwitch(context: Context): Boolean {
        return try {
            val oplusCustomizeContactManager = OplusCustomizeContactManager.getInstance(context)
            val isForbidCallLogEnable = oplusCustomizeContactManager.isForbidCallLogEnable
            isForbidCallLogEnable
        } catch (t: Throwable) {
            Log.e(TAG, "isForbidCallLogSwitch() t: $t")
            false
        }
    }
}
