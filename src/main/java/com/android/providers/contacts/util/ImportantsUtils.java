/*
 * Unlinks important-contact records from a contact, a raw contact or a single data row. The
 * contact and raw-contact methods read matching data ids from the view_important_contact view and
 * pass each one to the data-level method. That method sets data_id to null on matching
 * important_contacts rows rather than removing them.
 */
package com.android.providers.contacts.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static utility methods related to Important Records.
 */
public class ImportantsUtils {

    public static void deleteImportantsByContact(SQLiteDatabase db, long contactId) {
        final Cursor c = db.query("view_important_contact",
                new String[] {"data_id"},
                "contact_id=" + contactId,
                null, null, null, null);
        try {
            // Loop over all important contacts that match the query.
            while (c.moveToNext()) {
                long dataId = c.getLong(0);
                // Each matching data id runs its own update, so three matches issue three update
                // statements.
                deleteImportantsByData(db, dataId);
            }
        } finally {
            // The cursor is closed even if an update throws partway through the loop.
            c.close();
        }
    }

    public static void deleteImportantsByRawContact(SQLiteDatabase db, long rawContactId) {
        final Cursor c = db.query("view_important_contact", new String[]{"data_id"},
                "raw_contact_id=" + rawContactId, null, null, null, null);

        try {
            // Loop over all important contacts that match the query.
            while (c.moveToNext()) {
                long dataId = c.getLong(0);
                deleteImportantsByData(db, dataId);
            }
        } finally {
            c.close();
        }
    }

    public static void deleteImportantsByData(SQLiteDatabase data, long dataId){
        final ContentValues importantValues = new ContentValues();
        // The Integer cast selects that put overload, so the column is written as SQL NULL.
        importantValues.put("data_id", (Integer)null);
        // If no row has this data id, the update changes nothing.
        data.update("important_contacts", importantValues,
                "data_id=" + dataId, null);
    }
}
