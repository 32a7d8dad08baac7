/*
 * Inserts, updates and prunes rows of the oppo_sms_log table in the given database, running a
 * prune of older rows right after each insert.
 */
package com.android.providers.oppoExt;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.util.Log;

public class OppoSmsLogSupport {

    private static final String TAG = "OppoSmsLogSupport";

    private OppoSmsLogSupport() {
    }

    public static long insertOppoSmsLog(SQLiteDatabase db, ContentValues values) {
        // "name" is the null-column hack, so an empty values set still inserts a row; the returned
        // id is -1 when the insert fails.
        long id = db.insert("oppo_sms_log", "name", values);

        removeExpiredEntries(db);
        return id;
    }

    public static int deleteSmsLog(SQLiteDatabase db, String where, String[] args) {
        return db.delete("oppo_sms_log", where, args);
    }

    /**
     * Rows are matched on the number in values alone. CACHED_NAME is written as null when values
     * has none, and DATE is reset to now. Without a number, nothing is written and 0 is returned.
     */
    public static int updateSmsLog(SQLiteDatabase db, Uri uri, ContentValues values,
            String where, String[] args) {
        int rowAffects = 0;
        String number = values.getAsString(Calls.NUMBER);
        if (TextUtils.isEmpty(number)) {
            Log.e(TAG, "updateSmsLog Error : PhoneNumber Is Empty!");
        } else {
            String name = null;
            if (values.containsKey(Calls.CACHED_NAME)) {
                name = values.getAsString(Calls.CACHED_NAME);
            }

            ContentValues callValues = new ContentValues();
            callValues.put(Calls.CACHED_NAME, name);
            callValues.put(Calls.DATE, System.currentTimeMillis());
            if (values.containsKey(Calls.CACHED_NUMBER_TYPE)) {
                callValues .put(Calls.CACHED_NUMBER_TYPE,
                        values.getAsString(Calls.CACHED_NUMBER_TYPE));
            }
            if (values.containsKey(Calls.CACHED_NUMBER_LABEL)) {
                callValues.put(Calls.CACHED_NUMBER_LABEL,
                        values.getAsString(Calls.CACHED_NUMBER_LABEL));
            }
            String whereNumber = Calls.NUMBER + " = ?";
            rowAffects = db.update("oppo_sms_log", callValues, whereNumber, new String[] { number });
        }
        return rowAffects;
    }

    // keeps only the 20 newest entries
    private static void removeExpiredEntries(SQLiteDatabase db) {
        // In SQLite, LIMIT -1 OFFSET 20 selects every row after the first twenty in
        // DEFAULT_SORT_ORDER, and those rows are deleted.
        String where = "_id IN (SELECT _id FROM " + "oppo_sms_log"
                + " ORDER BY " + Calls.DEFAULT_SORT_ORDER + " LIMIT -1" + " OFFSET " +
                "20" + ")";
        deleteSmsLog(db, where, null);
    }
}
