/*
 * Holds one row of the ringtones table in public fields, set either to sentinel defaults or from
 * the current row of a cursor. RingtoneManager builds these from query results to group, look up
 * and re-mark ringtones.
 */
package com.android.providers.contacts.ringtones;

import android.database.Cursor;

/**
 * {@hide}
 */
public class Ringtone {

    /**
     * Fewest columns a cursor must have; it matches the six ringtone columns read below.
     */
    private static final int COLUMN_COUNT = 6;
    public long id;
    public long contactId;
    public long mRawContactId;
    public boolean isPrimary;
    public long type;
    public String value;

    /**
     * Sentinels: -1 for the ids and type, false for primary, and an empty value.
     */
    public Ringtone() {
        id = -1;
        contactId = -1;
        mRawContactId = -1;
        isPrimary = false;;
        type = -1;
        value = "";
    }

    /**
     * Columns are found by name, so their order in the cursor does not matter, but the cursor must
     * already sit on a row.
     */
    public Ringtone(Cursor cursor) {
        id = -1;
        contactId = -1;
        mRawContactId = -1;
        isPrimary = false;;
        type = -1;
        value = "";
        if(cursor.getColumnCount() < COLUMN_COUNT) {
            throw new IllegalArgumentException("Cannot create ringtone object - Invalid cursor" + " : column count less than " + COLUMN_COUNT);
        }
        id = cursor.getLong(cursor.getColumnIndex(RingtoneContract.Columns._ID));
        contactId = cursor.getLong(cursor.getColumnIndex(RingtoneContract.Columns.CONTACT_ID));
        mRawContactId = cursor.getLong(cursor.getColumnIndex(RingtoneContract.Columns.RAW_CONTACT_ID));
        // Stored as an integer, and only exactly 1 counts as primary; 0 or any other number gives
        // false.
        isPrimary = (cursor.getInt(cursor.getColumnIndex(RingtoneContract.Columns.IS_PRIMARY_RINGTONE)) == 1);
        type = cursor.getLong(cursor.getColumnIndex(RingtoneContract.Columns.RINGTONE_TYPE));
        value = cursor.getString(cursor.getColumnIndex(RingtoneContract.Columns.RINGTONE));
    }
}
