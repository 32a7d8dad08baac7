/*
 * Repairs rows of the emergency table whose number is missing but which still point at a phone
 * data row. getEmergencyContactsNeedRefresh collects those rows, resolving each phone data row to
 * its raw contact and then to a contact id, and it deletes rows whose contact id comes back 0.
 * refreshEmergencyContactNumber then looks up the contact's phone rows and either stores a chosen
 * number and data id or deletes the emergency row when none exist. One SQLiteQueryBuilder is
 * shared across these steps, so each query sets its table first.
 */
package com.android.providers.contacts.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.android.providers.contacts.ContactsDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class EmergencyContactsUtils {

    /**
     * Re-write phone numbers for emergency contacts whose number is missing.
     */
    public static void refreshEmergencyContactNumberIfNeeded(SQLiteDatabase db,
            ContactsDatabaseHelper dbHelper) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The map is keyed by emergency row id with the contact id as value, and it is fully built
        // before any number is written.
        HashMap<Long, Long> emergencyContactsList = getEmergencyContactsNeedRefresh(db,
                qb, dbHelper);
        // update phone number for emergency contacts.
        for (Map.Entry<Long, Long> emergencyContact : emergencyContactsList.entrySet()) {
            refreshEmergencyContactNumber(db, qb, emergencyContact.getKey(),
                    emergencyContact.getValue());
        }

    }

    // get emergency contacts need refresh phone number.
    private static HashMap<Long,Long> getEmergencyContactsNeedRefresh(SQLiteDatabase db,
            SQLiteQueryBuilder qb, ContactsDatabaseHelper dbHelper) {
        String[] emergencyContactsProjection = new String[] {
            "_id",
            "phone_data_id"
        };
        // Rows with phone_data_id 0 are excluded and left untouched.
        String emergencyContactSelection = "number IS NULL AND phone_data_id!=0";
        qb.setTables("emergency");
        Cursor contactNeedChanged = qb.query(db, emergencyContactsProjection,
                emergencyContactSelection, null, null, null, null);
        HashMap<Long,Long> emergencyContactsList = new HashMap<Long, Long>();
        if (contactNeedChanged != null) {
            long emergencyContactId;
            long rawContactId;
            long contactId;
            while (contactNeedChanged.moveToNext()) {
                emergencyContactId = contactNeedChanged.getLong(0);
                // If the data row is gone, raw contact id 0 is passed to getContactId.
                rawContactId = getRawContactIdForData(db, contactNeedChanged.getLong(1));
                contactId = dbHelper.getContactId(rawContactId);
                // A contact id of 0 drops the emergency row instead of refreshing it.
                if (contactId == 0) {
                    db.delete("emergency", "_id=" + emergencyContactId, null);
                } else {
                    emergencyContactsList.put(emergencyContactId,contactId);
                }
            }
            contactNeedChanged.close();
        }
        return emergencyContactsList;
    }

    // Returns the raw contact id owning the given data row, or 0 if the row is gone.
    private static long getRawContactIdForData(SQLiteDatabase db, long dataId) {
        long rawContactId = 0;
        Cursor c = db.query("data", new String[] {"raw_contact_id"}, "_id=?",
                new String[] {String.valueOf(dataId)}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
            c.close();
        }
        return rawContactId;
    }

    private static void refreshEmergencyContactNumber(SQLiteDatabase db, SQLiteQueryBuilder qb,
            long emergencyContactId, long contactId) {
        final String[] phoneDataProjection = new String[] {
                "_id",
                "data1",
                "is_super_primary"
        };
        final String phoneDataSelection = "contact_id=" + contactId
                + " AND mimetype='vnd.android.cursor.item/phone_v2'";
        long phoneDataId = -1;
        String phoneNumber = null;
        qb.setTables("view_data");
        Cursor phoneNumberCursor = qb.query(db, phoneDataProjection, phoneDataSelection,
                null, null, null, null);
        if (phoneNumberCursor != null) {
            while (phoneNumberCursor.moveToNext()) {
                int isSuperPrimary = phoneNumberCursor.getInt(2);
                // The first phone row is taken, and any super-primary row replaces it, so the last
                // super-primary row wins; for example, rows 5 (plain), 8 (super-primary) and 9
                // (plain) pick row 8.
                if (phoneDataId == -1 || isSuperPrimary != 0) {
                    phoneDataId = phoneNumberCursor.getLong(0);
                    phoneNumber = phoneNumberCursor.getString(1);
                }
            }
            phoneNumberCursor.close();
        }
        // contact phone number deleted or there is no phone numbers.
        if (phoneDataId == -1) {
            db.delete("emergency", "_id=" + emergencyContactId, null);
        } else {
            ContentValues values = new ContentValues();
            values.put("number", phoneNumber);
            values.put("phone_data_id", phoneDataId);
            // Both the number and the data id are rewritten, since the chosen phone row may differ
            // from the stored one.
            db.update("emergency", values, "_id=" + emergencyContactId, null);
        }
    }
}
