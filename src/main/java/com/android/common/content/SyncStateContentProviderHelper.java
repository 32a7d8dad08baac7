package com.android.common.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The accounts' sync states (ContactsContract.SyncState): one row of opaque data per account, in
 * the _sync_state table of the provider's database.
 */
public class SyncStateContentProviderHelper {
    public static final String SYNC_STATE_TABLE = "_sync_state";

    public static void createDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SYNC_STATE_TABLE + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "account_name TEXT NOT NULL,"
                + "account_type TEXT NOT NULL,"
                + "data TEXT,"
                + "UNIQUE(account_name, account_type)"
                + ");");
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return db.query(SYNC_STATE_TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    /** An account's sync state replaces the one it had. */
    public long insert(SQLiteDatabase db, ContentValues values) {
        return db.replace(SYNC_STATE_TABLE, null, values);
    }
}
