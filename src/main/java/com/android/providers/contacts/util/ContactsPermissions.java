package com.android.providers.contacts.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks on the app calling into the provider (or the provider itself).
 */
public class ContactsPermissions {

    public static boolean hasCallerOrSelfPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Throws a SecurityException when neither the caller nor this app holds the permission. */
    public static void enforceCallingOrSelfPermission(Context context, String permission) {
        context.enforceCallingOrSelfPermission(permission, null);
    }
}
