/*
 * Reads every sync state row (id, account name, account type and data) through the
 * ContactsDatabaseHelper's sync state helper against the given database. Rows are ordered by _id,
 * and each one is converted to a SyncStateEntity.
 */
package com.galdavik.recovery.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.galdavik.recovery.data.SyncStateEntity;

import java.util.ArrayList;

public class SyncStateQuery {

    public static final String[] PROJECTIONS = {
            "_id", // 0
            "account_name", // 1
            "account_type", // 2
            "data", // 3
    };

    /**
     * The same counter pattern as in RecoverRawQuery assigns 0 to 3 in declaration order, matching
     * PROJECTIONS.
     */
    public static int BASE_INDEX = 0;
    public static final int SYNC_STATE_ID_INDEX = BASE_INDEX++;
    public static final int SYNC_STATE_ACCOUNT_NAME_INDEX = BASE_INDEX++;
    public static final int SYNC_STATE_ACCOUNT_TYPE_INDEX = BASE_INDEX++;
    public static final int SYNC_STATE_DATA_INDEX = BASE_INDEX++;

    public static ArrayList<SyncStateEntity> getSyncStateEntities(final ContactsDatabaseHelper dbHelper,
            final SQLiteDatabase db) {
        // The cursor is closed by try-with-resources, but exceptions are not caught here and reach
        // the caller. A null cursor yields an empty list.
        try (Cursor cursor = dbHelper.getSyncState().query(db, PROJECTIONS, null, null,
                "_id")) {
            ArrayList<SyncStateEntity> result = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                result.add(SyncStateEntity.buildFromCursor(cursor));
            }
            return result;
        }
    }
}
