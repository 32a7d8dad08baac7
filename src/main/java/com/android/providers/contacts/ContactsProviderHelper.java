package com.android.providers.contacts;

import android.content.Context;
import android.content.pm.PackageManager;

import miui.os.Build;

/**
 * What the T9 search reads about the yellow-page app: whether it is installed, whether its items
 * are offered, and whether its T9 rows wait for the next boot.
 */
public class ContactsProviderHelper {
    static final String YELLOW_PAGE_PACKAGE = "com.miui.yellowpage";
    static final String PREFS_NAME = "contacts_provider_helper";
    static final String KEY_UPDATE_T9_YELLOW_PAGE_ON_BOOTED = "update_t9_yellowpage_on_booted";

    /** Whether the yellow-page rows of the T9 index are left to be built after the next boot. */
    public static boolean getUpdateT9YellowPageOnBooted(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_UPDATE_T9_YELLOW_PAGE_ON_BOOTED, false);
    }

    public static boolean isYellowPageInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YELLOW_PAGE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The yellow pages are a service of the builds for China only. */
    public static boolean isYellowPageSearchAvailable() {
        return !Build.IS_INTERNATIONAL_BUILD;
    }

    public static boolean isYellowPageSpItemAvailable() {
        return !Build.IS_INTERNATIONAL_BUILD;
    }
}
