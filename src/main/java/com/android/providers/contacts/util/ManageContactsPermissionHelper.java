package com.android.providers.contacts.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** Checks a package's contacts permission, letting a contacts-managing package pass as well. */
public final class ManageContactsPermissionHelper {
    /** The permission of a package that manages contacts, taken in place of the one asked for. */
    private static final String MANAGE_CONTACTS = "android.permission.MANAGE_CONTACTS";

    private ManageContactsPermissionHelper() {}

    /**
     * True when {@code packageName} holds {@code permission}, or failing that the manage-contacts
     * permission.
     */
    public static boolean hasPackagePermissionWithManageContactsFallback(
            Context context, String permission, String packageName) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(MANAGE_CONTACTS, packageName)
                        == PackageManager.PERMISSION_GRANTED;
    }
}
