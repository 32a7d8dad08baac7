/*
 * Keeps a raw contact's custom_ringtone column in step with ringtone data rows. Each insert,
 * update or delete first lets the base handler change the data row. It then copies data1 into
 * raw_contacts.custom_ringtone, or clears it to NULL, and asks the aggregator to refresh the
 * contact-level ringtone. On insert, that refresh is skipped for raw contacts created in the same
 * transaction.
 */
package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.contacts.ContactsProvider2.DataRowHandler;

public class DataRowHandlerForRingtone extends DataRowHandler {
    public DataRowHandlerForRingtone(Context context, ContactsDatabaseHelper dbHelper,
            ContactAggregator aggregator) {
        super(context, dbHelper, aggregator, "vnd.android.huawei.cursor.item/ringtone");
    }

    @Override
    public long insert(SQLiteDatabase db, TransactionContext txContext, long rawContactId,
            ContentValues values) {
        long dataId = super.insert(db, txContext, rawContactId, values);
        updateRawContactRingtone(db, values, rawContactId);
        // Raw contacts created in this transaction are not refreshed here; existing ones are
        // refreshed at once.
        if (!txContext.isNewRawContact(rawContactId)) {
            mContactAggregator.updateContactRingtone(db, rawContactId);
        }
        return dataId;
    }

    @Override
    public boolean update(SQLiteDatabase db, TransactionContext txContext, ContentValues values,
            Cursor c,
            boolean callerIsSyncAdapter) {
        // The raw contact id is taken from cursor column 1 before the base update runs; delete
        // reads it from column 2, so the two cursor layouts differ.
        final long rawContactId = c.getLong(1);
        final boolean ret = super.update(db, txContext, values, c, callerIsSyncAdapter);
        // When the base update reports failure, neither the raw contact nor the aggregate is
        // touched.
        if (!ret) {
            return false;
        }
        updateRawContactRingtone(db, values, rawContactId);
        // This runs even when values held no data1 and the raw contact column was left unchanged.
        mContactAggregator.updateContactRingtone(db, rawContactId);
        return ret;
    }

    @Override
    public int delete(SQLiteDatabase db, TransactionContext txContext, Cursor c) {
        final long rawContactId = c.getLong(2);
        int rows = super.delete(db, txContext, c);
        removeRingtoneFromRawContacts(db, rawContactId);
        mContactAggregator.updateContactRingtone(db, rawContactId);
        return rows;
    }

    private void updateRawContactRingtone(SQLiteDatabase db, ContentValues values,
            long rawContactId) {
        String ringsql = "";
        // Only a value set that carries data1 changes the column; a null data1 writes SQL NULL
        // through the bound argument.
        if (values.containsKey("data1")) {
            String ringtone = values.getAsString("data1");
            ringsql = "UPDATE raw_contacts SET custom_ringtone= ?"
                    + " WHERE _id = " + rawContactId;
            db.execSQL(ringsql, new Object[] {ringtone});
        }
    }

    private void removeRingtoneFromRawContacts(SQLiteDatabase db, long rawContactId) {
        db.execSQL("UPDATE raw_contacts SET custom_ringtone= NULL WHERE _id = " + rawContactId);
    }
}
