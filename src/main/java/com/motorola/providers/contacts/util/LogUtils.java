/*
 * Computes logging flags once at class load, and both require ro.debuggable to equal 1.
 */
package com.motorola.providers.contacts.util;

import android.os.SystemProperties;

public class LogUtils {
    /**
     * At 2 both flags can be true, and at 1 only DBG can.
     */
    private static int DBG_LEVEL = 2;
    public static final boolean DBG = (DBG_LEVEL >= 1) && SystemProperties.getInt("ro.debuggable", 0) == 1;
    // Verbose logs
    public static final boolean VDBG = (DBG_LEVEL >= 2) && SystemProperties.getInt("ro.debuggable", 0) == 1;
}
