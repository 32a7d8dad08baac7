/*
 * Decides whether contact-number masking applies and keeps the set of calling packages exempt from
 * it. The exempt set is a fixed default list plus a configured list held in memory and mirrored as
 * a string set in a private SharedPreferences file. initWhiteList loads the stored set into memory
 * once. After that, addWhiteList and removeWhiteList change the memory list and the stored set
 * together, getWhiteList hands out a copy, and isInWhiteList tests a provider's caller against
 * both lists. Every whitelist method is synchronized on the class, and callers of add, get and
 * remove read the outcome from the returned Bundle under GOV_METHOD_RESULT_KEY.
 */
package com.galdavik.util;

import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsNumberMaskUtil {
    public static final String TAG = "ContactsNumberMaskUtil";
    // contacts package name
    public static final String CONTACTS_PACKAGE_NAME = "com.android.contacts";
    private static final String MMS_PACKAGE_NAME = "com.android.mms";
    private static final String ASSISTANT_SCREEN_PACKAGE_NAME = "com.coloros.assistantscreen";

    private static final String TELECOM_PACKAGE_NAME = "com.android.server.telecom";
    private static final String IN_CALL_UI_PACKAGE_NAME = "com.android.incallui";

    private static final String LAUNCHER_PACKAGE_NAME = "com.android.launcher";
    private static final String NEW_LAUNCHER_PACKAGE_NAME = "com.android.launcher";

    private static final String BLACK_LIST_APP_PACKAGE_NAME = "com.oplus.blacklistapp";
    private static final String BLACK_LIST_PACKAGE_NAME = "com.oplus.blacklist";

    private static final String GOV_MDM_PACKAGE_NAME = "com.oplus.customize.coreapp";

    /**
     * Fixed exemptions, checked before the configured list; add and remove never change it, and
     * getWhiteList does not report it.
     */
    private static final List<String> DEFAULT_WHITE_LIST_PACKAGE_NAME =
            new ArrayList<String>(Arrays.asList(new String[]{
                    CONTACTS_PACKAGE_NAME,
                    MMS_PACKAGE_NAME,
                    ASSISTANT_SCREEN_PACKAGE_NAME,
                    LAUNCHER_PACKAGE_NAME,
                    IN_CALL_UI_PACKAGE_NAME,
                    TELECOM_PACKAGE_NAME,
                    BLACK_LIST_APP_PACKAGE_NAME,
                    BLACK_LIST_PACKAGE_NAME,
                    GOV_MDM_PACKAGE_NAME,
                    NEW_LAUNCHER_PACKAGE_NAME
            }));

    /**
     * File name and key under which the configured whitelist is stored as a string set.
     */
    private static final String WHITE_LIST_KEY = "white_list";
    private static final String GOV_MDM_CONFIG = "gov_mdm_config";

    /**
     * The reference is never replaced; its contents change only inside the synchronized methods,
     * which keeps the ArrayList consistent across threads.
     */
    private static volatile List<String> sConfigedPackageNameWhiteList = new ArrayList<>();
    /**
     * Holds the last switch value read by supportContactsNumberMask.
     */
    private static boolean sIsContactNumberMask = false;
    /**
     * Set once the stored set has been loaded; nothing shown resets it, so initWhiteList reads
     * storage at most once per process.
     */
    private static boolean sIsInitWhiteList = false;

    public static final String GOV_METHOD_RESULT_KEY = "result";

    /**
     * Returns true only when the context is non-null, the feature is enabled and the mask switch
     * is on; both settings are queried afresh on every call.
     */
    public static boolean supportContactsNumberMask(Context context) {
        if (context == null) {
            return false;
        }

        // If this feature is not supported, return false directly
        if (!CustomizeContactManagerUtils.INSTANCE.getContactNumberMaskEnable(context)) {
            return false;
        }

        // Return contact number mask switch
        sIsContactNumberMask = CustomizeContactManagerUtils.INSTANCE
                .getContactNumberMaskSwitch(context);
        return sIsContactNumberMask;
    }

    /**
     * True when the provider's calling package is in either list; before initWhiteList has run,
     * the configured list holds only packages added in this process.
     */
    public static synchronized boolean isInWhiteList(ContentProvider provider) {
        return DEFAULT_WHITE_LIST_PACKAGE_NAME.contains(provider.getCallingPackage())
                || sConfigedPackageNameWhiteList.contains(provider.getCallingPackage());
    }

    public static synchronized void initWhiteList(Context context) {
        if (sIsInitWhiteList) {
            return;
        }

        // Clearing first makes memory match the stored set exactly; packages added earlier in this
        // process were already committed, so they are reloaded rather than lost.
        sConfigedPackageNameWhiteList.clear();
        SharedPreferences preferences = context.getSharedPreferences(GOV_MDM_CONFIG,
                Context.MODE_PRIVATE);
        // A missing key yields the empty default, which leaves the configured list empty.
        Set<String> packageNameSet = preferences.getStringSet(WHITE_LIST_KEY, new HashSet<String>());
        sConfigedPackageNameWhiteList.addAll(packageNameSet);
        sIsInitWhiteList = true;
    }

    /**
     * The result is false when the context is null, the name is null or empty, or the feature is
     * disabled; otherwise it is true, even when the package was already listed. Example: adding
     * pkg.a twice stores it once, and both calls report true.
     */
    public static synchronized Bundle addWhiteList(Context context, String packageName) {
        Bundle bundle = new Bundle();
        if (context == null || TextUtils.isEmpty(packageName) || !CustomizeContactManagerUtils.INSTANCE
                .getContactNumberMaskEnable(context)) {
            bundle.putBoolean(GOV_METHOD_RESULT_KEY, false);
            return bundle;
        }

        // Skipping duplicates keeps each name once in memory and avoids a needless write.
        if (!sConfigedPackageNameWhiteList.contains(packageName)) {
            sConfigedPackageNameWhiteList.add(packageName);
            SharedPreferences preferences = context.getSharedPreferences(GOV_MDM_CONFIG,
                    Context.MODE_PRIVATE);
            // Copy the stored set, the returned instance must not be modified
            Set<String> packageNameSet = new HashSet<String>(
                    preferences.getStringSet(WHITE_LIST_KEY, new HashSet<String>()));
            packageNameSet.add(packageName);
            // commit writes synchronously, so storage is updated before the lock is released; its
            // return value is ignored.
            preferences.edit().putStringSet(WHITE_LIST_KEY, packageNameSet).commit();
        }

        bundle.putBoolean(GOV_METHOD_RESULT_KEY, true);
        return bundle;
    }

    public static synchronized Bundle getWhiteList(Context context) {
        Bundle bundle = new Bundle();
        if (context == null || !CustomizeContactManagerUtils.INSTANCE
                .getContactNumberMaskEnable(context)) {
            // When the feature is disabled the key still maps to an empty list, so callers never
            // find it absent.
            bundle.putStringArrayList(GOV_METHOD_RESULT_KEY, new ArrayList<>());
        } else {
            // Keep complete independence of values
            ArrayList array = new ArrayList<>(sConfigedPackageNameWhiteList);
            bundle.putStringArrayList(GOV_METHOD_RESULT_KEY, array);
        }
        return bundle;
    }

    /**
     * Same result rules as addWhiteList: true also when the package was not listed, in which case
     * nothing is written.
     */
    public static synchronized Bundle removeWhiteList(Context context, String packageName) {
        Bundle bundle = new Bundle();
        if (context == null || TextUtils.isEmpty(packageName) || !CustomizeContactManagerUtils.INSTANCE
                .getContactNumberMaskEnable(context)) {
            bundle.putBoolean(GOV_METHOD_RESULT_KEY, false);
            return bundle;
        }

        if (sConfigedPackageNameWhiteList.contains(packageName)) {
            sConfigedPackageNameWhiteList.remove(packageName);
            SharedPreferences preferences = context.getSharedPreferences(GOV_MDM_CONFIG,
                    Context.MODE_PRIVATE);
            // Copy the stored set, the returned instance must not be modified
            Set<String> packageNameSet = new HashSet<String>(
                    preferences.getStringSet(WHITE_LIST_KEY, new HashSet<String>()));
            // Removing from a copy of the stored set leaves every other stored entry in place.
            packageNameSet.remove(packageName);
            preferences.edit().putStringSet(WHITE_LIST_KEY, packageNameSet).commit();
        }

        bundle.putBoolean(GOV_METHOD_RESULT_KEY, true);
        return bundle;
    }
}
