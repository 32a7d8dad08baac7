package com.android.miuicontacts.log;

import android.util.Log;

/** The SIM-contact classes' log, under the platform log with the caller's tag. */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
