/*
 * Wraps android.util.Log so each message gets a shared tag prefix and passes a single mutable
 * level check, where a higher level lets more calls through.
 */
package com.sylelix.ostitch.util

import android.util.Log

object LogUtil {

    @JvmStatic
    var logLevel = VERBOSE

    const val ERROR = 2

    const val WARN = 3

    const val VERBOSE = 4

    const val DEBUG = 5

    private const val TAG = "OStitch."

    @JvmStatic
    fun logD(tag: String, message: String) {
        if (logLevel >= DEBUG) {
            Log.d(TAG + tag, message)
        }
    }

    @JvmStatic
    fun logI(tag: String, message: String) {
        if (logLevel >= VERBOSE) {
            Log.i(TAG + tag, message)
        }
    }

    @JvmStatic
    fun logW(tag: String, message: String) {
        if (logLevel >= WARN) {
            Log.w(TAG + tag, message)
        }
    }

    @JvmStatic
    fun logE(tag: String, message: String) {
        if (logLevel >= ERROR) {
            Log.e(TAG + tag, message)
        }
    }

    @JvmStatic
    fun logThrowable(tag: String, method: String, e: Throwable) {
        // Runs at every level, before any check.
        Log.e(TAG + tag, "$method e = $e ${e.message}, cause = ${e.cause}")
        if (logLevel >= DEBUG) {
            val list = e.stackTrace
            // Index 2 is the third frame of the throwable's own trace, not of this call.
            if (list.size > 2) {
                val element = list[2]
                Log.e(TAG + tag, "call by ${element.className} method = ${element.methodName}")
            }
        }
    }
}
