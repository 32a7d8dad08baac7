/*
 * True when the running SDK level is above Lollipop MR1 (API 22).
 */
package com.android.providers.contacts.util;

import android.os.Build;

public class VersionUtil {

    public static boolean upgradedMarshmallow() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? true : false;
    }
}
