/*
 * Removes the sourceid key from a raw contact's update values when no package of the calling uid
 * is in a fixed set and the contact's account has one specific type. The caller is found through
 * Binder.getCallingUid, so check must run while the incoming call is being handled.
 */
package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;

import java.util.HashSet;

public class CheckSyncFieldHelper {
    /**
     * Filled once by the static block and only read afterwards.
     */
    private static final HashSet<String> sPackageList = new HashSet<String>();

    static {
        sPackageList.add("com.android.contacts");
        sPackageList.add("com.google.android.syncadapters.contacts");
        sPackageList.add("com.miui.cloudservice");
        sPackageList.add("com.android.exchange");
    }

    // Strips the sync source id from values written by callers outside the trusted packages
    // when the raw contact belongs to a com.xiaomi account.
    public static void check(Context context, ThreadLocal<SQLiteDatabase> threadLocal, long id, ContentValues values) {
        if (context != null && values != null && values.containsKey("sourceid")) {
            PackageManager pm = context.getPackageManager();
            int uid = Binder.getCallingUid();
            // A uid can map to several packages, and any one in the set keeps the value; a null
            // result leaves values unchanged.
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs != null) {
                for (String pkg : pkgs) {
                    if (sPackageList.contains(pkg)) {
                        return;
                    }
                }
                String accountType = null;
                SQLiteDatabase db = threadLocal.get();
                String[] selectionArgs = new String[]{Long.toString(id)};
                // Column index 2 of this query is read as the account type.
                Cursor cursor = db.query("raw_contacts JOIN accounts ON (accounts._id=raw_contacts.account_id)", ContactsProvider2.RawContactsQuery.COLUMNS, "raw_contacts._id = ?", selectionArgs, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        accountType = cursor.getString(2);
                    }
                } finally {
                    cursor.close();
                }
                // When no row matches, accountType stays null and nothing is removed.
                if ("com.xiaomi".equals(accountType)) {
                    values.remove("sourceid");
                }
            }
        }
    }
}
