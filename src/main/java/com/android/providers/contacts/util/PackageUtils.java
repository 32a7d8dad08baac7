/*
 * Static helper that tells whether a package is installed by looking up its application info.
 */
package com.android.providers.contacts.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            // If the package is unknown, getApplicationInfo throws NameNotFoundException, and the
            // method returns false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 794624);
            // A package that is found still counts only when FLAG_INSTALLED is set.
            if (info != null && (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                isInstalled = true;
            }
            return isInstalled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
