/*
 * Treats permission denial as possible whenever VersionUtil reports an SDK above Lollipop MR1.
 */
package com.android.providers.contacts.util;

public class PermissionsUtils {
    public static boolean isPermissionDenial() {
        return VersionUtil.upgradedMarshmallow();
    }
}
