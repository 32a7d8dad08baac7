/*
 * Static helpers for contacts provider storage: one checks free space on the data partition and
 * throws SQLiteFullException when it is low, and one reports whether a matching account row
 * exists.
 */
package com.android.providers.contacts.hap.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.Environment;
import android.os.StatFs;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    private static final long LOWMEM_THRESHOLD = 6 * 1024 * 1024; // 6MB

    public static boolean isHasEnoughSpace() {
        String dir = Environment.getDataDirectory().toString();
        final StatFs stat = new StatFs(dir);
        // Both factors are cast to long before multiplying so large volumes do not overflow int:
        // 2,000,000 blocks × 4096 bytes is 8,192,000,000.
        final long freeBytes = ((long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize());
        // The threshold is 6,291,456 bytes, and exactly that much free space already counts as too
        // low. The method never returns false; callers get true or the exception.
        if (LOWMEM_THRESHOLD >= freeBytes) {
            throw new SQLiteFullException(
                    "Phone Memory is really low.Can't Insert or update on Contacts DB");
        }
        return true;
    }

    public static boolean checkIfAccountExists(SQLiteDatabase db, String accountName,
            String accountType) {
        // Null arguments are matched as the text "null", never as SQL NULL.
        final Cursor cursor = db.rawQuery("SELECT * FROM accounts WHERE "
                + "account_name=? AND account_type=?",
                new String[] {String.valueOf(accountName), String.valueOf(accountType)});
        boolean isExists = false;
        try {
            // Any matching row makes the result true, and the finally block closes the cursor even
            // if moveToFirst throws.
            if (cursor.moveToFirst()) {
                isExists = true;
            } else {
                isExists = false;
            }
        } finally {
            cursor.close();
        }
        return isExists;
    }

}
