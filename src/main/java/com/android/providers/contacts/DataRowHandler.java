package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.Data;

import com.android.providers.contacts.ContactsDatabaseHelper.Tables;

/**
 * Writes the data rows of one mimetype inside a provider transaction; a subclass adds what goes
 * with its mimetype (see DataRowHandlerForRingtone).
 */
public class DataRowHandler {
    protected final ContactsDatabaseHelper mDbHelper;
    protected final ContactAggregator mContactAggregator;
    protected final String mMimetype;

    public DataRowHandler(Context context, ContactsDatabaseHelper dbHelper,
            ContactAggregator aggregator, String mimetype) {
        mDbHelper = dbHelper;
        mContactAggregator = aggregator;
        mMimetype = mimetype;
    }

    /** Inserts the row for the raw contact; returns its id. */
    public long insert(SQLiteDatabase db, TransactionContext txContext, long rawContactId,
            ContentValues values) {
        ContentValues rowValues = new ContentValues(values);
        rowValues.remove(Data.MIMETYPE);
        rowValues.put("mimetype_id", mDbHelper.getMimeTypeId(db, mMimetype));
        rowValues.put(Data.RAW_CONTACT_ID, rawContactId);
        return db.insertOrThrow(Tables.DATA, null, rowValues);
    }

    /** c holds the row: column 0 its id, column 1 its raw contact. */
    public boolean update(SQLiteDatabase db, TransactionContext txContext, ContentValues values,
            Cursor c, boolean callerIsSyncAdapter) {
        if (values.size() > 0) {
            db.update(Tables.DATA, values, Data._ID + "=?",
                    new String[] {String.valueOf(c.getLong(0))});
        }
        return true;
    }

    /** c holds the row: column 0 its id, column 2 its raw contact. */
    public int delete(SQLiteDatabase db, TransactionContext txContext, Cursor c) {
        return db.delete(Tables.DATA, Data._ID + "=?", new String[] {String.valueOf(c.getLong(0))});
    }
}
