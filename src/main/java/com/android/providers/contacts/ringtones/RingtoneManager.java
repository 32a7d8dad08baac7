/*
 * Stores per-raw-contact ringtones in the ringtones table and keeps each row's contact id and
 * primary flag in step with its aggregate contact. Inserts and per-contact updates fan out to one
 * row per raw contact. updateAggregateRingtones then re-reads the contact's rows, groups them by
 * type, and rewrites contact_id and is_primary through a single precompiled statement. Every
 * public instance method first calls initialize, which compiles that statement on the database
 * from the first call and keeps it in the shared singleton. Deletes put an id match in front of
 * the caller's selection.
 */
package com.android.providers.contacts.ringtones;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@hide}
 */
public class RingtoneManager {

    /**
     * Ids are queried in chunks of this size, so one IN list never binds more than 1000 arguments;
     * for example, 2500 ids run as 1000, 1000 and 500.
     */
    private static final int MAX_SQL_VAR_SIZE = 1000;

    /**
     * Created lazily on the first getInstance call, then shared by all callers.
     */
    private static RingtoneManager sInstance;
    /**
     * Compiled against the database passed to the first initialize call and reused after that.
     */
    private SQLiteStatement mRingtoneContactIdUpdate;

    public static RingtoneManager getInstance() {
        if (sInstance == null) {
            sInstance = new RingtoneManager();
        }
        return sInstance;
    }

    private void initialize(SQLiteDatabase db) {
        if (mRingtoneContactIdUpdate == null) {
            final String updateAggregateRingtone =
                    "UPDATE " + "ringtones" + " SET " +
                        RingtoneContract.Columns.CONTACT_ID + "=?" + "," +
                        RingtoneContract.Columns.IS_PRIMARY_RINGTONE + "=?" + " WHERE " +
                        RingtoneContract.Columns._ID + "=?";
            mRingtoneContactIdUpdate = db.compileStatement(updateAggregateRingtone);
        }
    }

    /**
     * RINGTONE_TYPE must be present, because unboxing a missing value throws NullPointerException.
     * Returns the row id of the last insert, or -1 when no insert ran, as happens for a contact
     * with no raw contacts.
     */
    public long insertRingtone(SQLiteDatabase db, Uri uri, ContentValues values,
            boolean callerIsSyncAdapter) {
        initialize(db);
        Long rawContactId;
        Long contactId;
        long id = -1;
        final long ringtoneType = values.getAsLong(RingtoneContract.Columns.RINGTONE_TYPE);
        // Types of 3 or more are rejected.
        if (RingtoneContract.RINGTONE_TYPE_COUNT <= ringtoneType)
            throw new IllegalArgumentException("Cannot add ringtone with invalid type");
        rawContactId = values.getAsLong(RingtoneContract.Columns.RAW_CONTACT_ID);
        contactId = values.getAsLong(RingtoneContract.Columns.CONTACT_ID);
        ArrayList<ContentValues> inserts = new ArrayList<>();

        // if raw contact id available, get contact id for raw contact
        // else use the contact id passed in.
        if(rawContactId != null && 0 < rawContactId) {
            ContentValues newInsert = new ContentValues(values);
            contactId = getContactIdForRawContact(db, rawContactId);
            newInsert.put(RingtoneContract.Columns.CONTACT_ID, contactId);;
            inserts.add(newInsert);
        } else if (contactId != null && 0 < contactId) {
            List<Long> rawContactIds = getRawContactIdsforContact(db, contactId);
            for (long rawId : rawContactIds) {
                ContentValues newInsert = new ContentValues(values);
                newInsert.put(RingtoneContract.Columns.RAW_CONTACT_ID, rawId);
                inserts.add(newInsert);
            }
         } else {
            throw new IllegalArgumentException("Cannot add ringtone with null or invalid raw contact id / contact id.");
        }
        // Only the last insert's id is kept; db.insert returns -1 when a row fails.
        for (ContentValues insertValues : inserts) {
            id = db.insert("ringtones", null, insertValues);
        }
        // If the raw contact lookup gave -1, aggregation skips it, because it only runs for ids of
        // 0 or more.
        updateAggregateRingtones(db, contactId);
        return id;
    }

    /**
     * Updates Ringtones in response to update calls to the database
     */
    public int updateRingtone(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs) {
        initialize(db);
        // Here the type is optional and is checked only when present.
        final Integer ringtoneType = values.getAsInteger(RingtoneContract.Columns.RINGTONE_TYPE);
        if (ringtoneType != null && RingtoneContract.RINGTONE_TYPE_COUNT <= ringtoneType)
            throw new IllegalArgumentException("Cannot update ringtone with invalid type");
        // Applies the caller's selection directly, without recomputing contact ids or primary
        // flags.
        int count = db.update("ringtones", values, selection, selectionArgs);
        return count;
    }
    /**
     * Updates ringtone for a contact. This does - update,insert and updateAggregate
     */
    public int updateRingtoneForContact(SQLiteDatabase db, ContentValues values,
            Long contactId) {
        // Upsert keyed by raw contact and type. Each raw contact of the contact gets its row for
        // this type updated, or a new row if it has none. The type is required, and a missing one
        // throws on unboxing.
        initialize(db);
    
        final long ringtoneType = values.getAsInteger(RingtoneContract.Columns.RINGTONE_TYPE);
        if (RingtoneContract.RINGTONE_TYPE_COUNT <= ringtoneType)
            throw new IllegalArgumentException("Cannot update ringtone with invalid type");
        int count = 0;
        if (contactId != null && 0 < contactId) {
            List<Long> rawContactIds = getRawContactIdsforContact(db, contactId);
            // Key example: raw contact 42 with type 1 gives "42-t-1". If two rows share a key, the
            // later one in query order replaces the earlier.
            HashMap<String, Ringtone> ringtonesForRawContactsMap = new HashMap<>();
            List<Ringtone> ringtonesForRawContacts = getRingtonesForRawContacts(db, rawContactIds);
            for (Ringtone ringtone : ringtonesForRawContacts) {
                ringtonesForRawContactsMap.put(buildKeyForRingtoneMap(ringtone.type,
                        ringtone.mRawContactId), ringtone);
            }
            // count adds 1 per insert plus the rows changed per update, so a contact with three
            // raw contacts usually returns 3.
            for (Long rawId : rawContactIds) {
                Ringtone ringtone = ringtonesForRawContactsMap.get(buildKeyForRingtoneMap(ringtoneType, rawId));
                if (ringtone == null) {
                    ContentValues insertValues = new ContentValues(values);
                    insertValues.put(RingtoneContract.Columns.RAW_CONTACT_ID, rawId);
                    insertValues.put(RingtoneContract.Columns.CONTACT_ID, contactId);
                    db.insert("ringtones", null, insertValues);
                    count++;
                } else {
                    String selection = RingtoneContract.Columns._ID + "=? ";
                    String[] selectionargs = new String[]{String.valueOf(ringtone.id)};
                    // Existing rows get the caller's values as they are; their raw and contact ids
                    // are left unchanged.
                    count += db.update("ringtones", values, selection, selectionargs);
                }
            }
        } else {
            throw new IllegalArgumentException("Cannot add ringtone with null or invalid raw contact id / contact id.");
        }
        // The primary flags are recomputed after every row for this type exists.
        updateAggregateRingtones(db, contactId);
       return count;
    }

    /**
     * Deletes ringtone for a contact.
     */
    public int deleteRingtonesForContact(SQLiteDatabase db, long contactId, String selection,
            String[] selectionArgs) {
        initialize(db);
        // Builds "contact_id=? AND (selection)"; the parentheses keep an OR in the caller's
        // selection from widening the match. For example, contact 7 with "ringtone_type=?" and
        // ["1"] becomes "contact_id=? AND (ringtone_type=?)" with ["7","1"].
        StringBuilder whereClause = new StringBuilder(RingtoneContract.Columns.CONTACT_ID);
        whereClause.append('=').append('?');
        if (!TextUtils.isEmpty(selection)) {
            whereClause.append(" AND (").append(selection).append(')');
        }

        String[] tmpSelectionArgs = insertSelectionArg(selectionArgs,
                String.valueOf(contactId));
        return db.delete("ringtones", whereClause.toString(),
                tmpSelectionArgs);
    }

    /**
     * Deletes ringtone for a raw contact.
     */
    public int deleteRingtonesForRawContact(SQLiteDatabase db, long rawContactId,
            String selection, String[] selectionArgs) {
        initialize(db);
        // Same pattern as deleteRingtonesForContact, keyed on raw_contact_id.
        StringBuilder whereClause = new StringBuilder(RingtoneContract.Columns.RAW_CONTACT_ID);
        whereClause.append('=').append('?');
        if (!TextUtils.isEmpty(selection)) {
            whereClause.append(" AND (").append(selection).append(')');
        }

        String[] tmpSelectionArgs = insertSelectionArg(selectionArgs,
                String.valueOf(rawContactId));
        return db.delete("ringtones", whereClause.toString(),
                tmpSelectionArgs);
    }

    /**
     * Deletes ringtone for a ringtone.
     */
    public int deleteRingtone(SQLiteDatabase db, long ringtoneId,
            String selection, String[] selectionArgs) {
        initialize(db);
        // Same pattern, keyed on the ringtone row id.
        StringBuilder whereClause = new StringBuilder(RingtoneContract.Columns._ID);
        whereClause.append('=').append('?');
        if (!TextUtils.isEmpty(selection)) {
            whereClause.append(" AND (").append(selection).append(')');
        }

        String[] tmpSelectionArgs = insertSelectionArg(selectionArgs,
                String.valueOf(ringtoneId));
        return db.delete("ringtones", whereClause.toString(),
                tmpSelectionArgs);
    }

    /**
     * For each type, marks as primary the row of the contact's name raw contact and sets
     * contact_id on every row. If that id is not positive, the last row in the group is primary
     * instead, which is the highest raw contact id because rows come back sorted. Example: type 0
     * rows for raw contacts 5 and 9 with a name raw id of 5 mark 5 as primary; with -1, 9 is
     * primary. If the name raw contact has no row of a type, no row of that type is primary.
     */
    public void updateAggregateRingtones(SQLiteDatabase db, long contactId) {
        initialize(db);
        // compute ringtones relations to contact
        if (contactId >= 0) {
            List<Ringtone> ringtonesForContact = getRingtonesForContact(db, contactId);
            HashMap<Long, List<Ringtone>> typeRingtones = new HashMap<Long, List<Ringtone>>();
            for (Ringtone ringtone : ringtonesForContact) {
                List<Ringtone> ringtones = typeRingtones.get(ringtone.type);
                if (ringtones == null) {
                    ringtones = new ArrayList<>();
                }
                ringtones.add(ringtone);
                typeRingtones.put(ringtone.type, ringtones);
            }
            long displayNameRawContactId = getPrimaryRawContactIdForContact(db, contactId);
            for (Map.Entry<Long,List<Ringtone>> entry :typeRingtones.entrySet()) {
                for (int i=0; i<entry.getValue().size(); i++) {
                    Ringtone ringtone = entry.getValue().get(i);
                    //Make last child ringtone primary, if name_raw_contact_id is not present.
                    boolean isPrimary = displayNameRawContactId > 0 ? ringtone.mRawContactId == displayNameRawContactId : 
                        (i == (entry.getValue().size() -1 ));
                    setRingtoneContactId(ringtone.id, contactId, isPrimary);
                }
            }
        }
    }

    /**
     * Falls back to the default when the parameter is missing, is not a number, or is 3 or more.
     * For example, "2" gives 2, while "5" and "abc" give the default. Negative numbers are
     * returned as they are.
     */
    public static int parseRingtoneType(Uri uri, int defaultRingtoneType) {
        int ringtoneType;
        String ringtoneString = uri.getQueryParameter(RingtoneContract.QUERY_RINGTONE_TYPE);
        if (TextUtils.isEmpty(ringtoneString)) {
            ringtoneType = defaultRingtoneType;
        } else {
            try {
                ringtoneType = Integer.parseInt(ringtoneString);
            } catch (NumberFormatException e) {
                ringtoneType = defaultRingtoneType;
            }
        }
        if (ringtoneType >= RingtoneContract.RINGTONE_TYPE_COUNT) {
            ringtoneType = defaultRingtoneType;
        }
        return ringtoneType;
    }

    /**
     * Joins the raw contact id and type, so raw contact 42 with type 1 gives "42-t-1".
     */
    private String buildKeyForRingtoneMap(long ringtoneType, long rawContactId) {
        StringBuilder sb = new StringBuilder(String.valueOf(rawContactId));
        sb.append("-t-");
        sb.append(ringtoneType);
        return sb.toString();
    }
    /**
     * Binding order follows the placeholders: contact_id, is_primary, then the row id. Relies on
     * initialize having compiled the shared statement.
     */
    private void setRingtoneContactId(long ringtoneId, long contactId, boolean isPrimary) {
        int index = 1;
        mRingtoneContactIdUpdate.bindLong(index++, contactId);
        mRingtoneContactIdUpdate.bindLong(index++, isPrimary?1:0);
        mRingtoneContactIdUpdate.bindLong(index++, ringtoneId);
        mRingtoneContactIdUpdate.execute();
    }

    private List<Ringtone> getRingtonesForContact(SQLiteDatabase db, long contactId) {
        List<Long> rawContacts = getRawContactIdsforContact(db, contactId);
        return getRingtonesForRawContacts(db, rawContacts);
    }

    /**
     * Wraps one id in a list so it can reuse the chunked query.
     */
    private List<Ringtone> getRingtonesForRawContact(SQLiteDatabase db, long rawContactId) {
        List<Long> rawContactIds = new ArrayList<>(1);
        rawContactIds.add(rawContactId);
        return getRingtonesForRawContacts(db, rawContactIds);
    }

    /**
     * Returns a list of Ringtones for a list of RawContact Ids
     */
    private List<Ringtone> getRingtonesForRawContacts(SQLiteDatabase db,
            List<Long> rawContactIds) {
        List<Ringtone> ringtones = new ArrayList<>();
        // Sorts a copy so the caller's list keeps its order. Since the chunks are successive
        // ranges of sorted ids and each is queried in ascending order, rows come back ordered by
        // raw contact id overall.
        List<Long> sortedIds = new ArrayList<>(rawContactIds);
        Collections.sort(sortedIds);
        for (int start = 0; start < sortedIds.size(); start += MAX_SQL_VAR_SIZE) {
            int end = Math.min(start + MAX_SQL_VAR_SIZE, sortedIds.size());
            String[] selectionArgs = new String[end - start];
            StringBuilder sb = new StringBuilder(RingtoneContract.Columns.RAW_CONTACT_ID);
            sb.append(" IN (");
            Cursor c = null;
            // At most MAX_SQL_VAR_SIZE placeholders are appended to each IN list.
            for (int i = start; i < end; i++) {
                // The first placeholder has no leading comma, so 3 ids give "IN (?,?,?)".
                if (i == start) {
                    sb.append("?");
                } else {
                    sb.append(",?");
                }
                selectionArgs[i - start] = String.valueOf(sortedIds.get(i));
            }
            sb.append(")");
            String selection = sb.toString();
            try {
                // A null column list returns all columns, which Ringtone needs for its
                // column-count check and lookups.
                c = db.query("ringtones", null, selection, selectionArgs,
                        null, null, RingtoneContract.Columns.RAW_CONTACT_ID + " ASC");
                while (c != null && c.moveToNext()) {
                    Ringtone ringtone = new Ringtone(c);
                    ringtones.add(ringtone);
                }
            } finally {
                // Closed in finally, so the cursor is released even when a Ringtone constructor
                // throws.
                if (c != null) {
                    c.close();
                }
            }
        }
        return ringtones;
    }

    /**
     * Returns a list of raw contact ids for given contact id.
     */
    private List<Long> getRawContactIdsforContact(SQLiteDatabase db, long contactId) {
        // Empty when the contact has no raw contacts; callers then insert, update and aggregate
        // nothing.
        List<Long> rawContactIds = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("raw_contacts", new String[] { "_id" },
                    "contact_id" + "=?",
                    new String[] { String.valueOf(contactId) }, null, null, null);
            while (c != null && c.moveToNext()) {
                long rawContactId = c.getLong(0);
                rawContactIds.add(rawContactId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactIds;
    }

    /**
     * Returns the primary raw contact Id for given contact id. Returns -1 if not found.
     */
    private long getPrimaryRawContactIdForContact(SQLiteDatabase db, long contactId) {
        Cursor c = null;
        long rawContactId = -1;
        try {
            c = db.query("contacts", new String[] { "name_raw_contact_id" },
                    "_id" + "=?",
                    new String[] { String.valueOf(contactId) }, null, null, null);
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(c.getColumnIndex(
                        "name_raw_contact_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactId;
    }

    /**
     * Returns contact id for a given raw contact id.
     */
    private long getContactIdForRawContact(SQLiteDatabase db, long rawContactId) {
        Cursor c = null;
        long contactId = -1;
        try {
            c = db.query("raw_contacts",
                    new String[] { "contact_id" },
                    "_id" + "=?",
                    new String[] { String.valueOf(rawContactId) }, null, null, null);
            if (c != null && c.moveToFirst()) {
                contactId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contactId;
    }

    /**
     * Puts the new argument first so it binds to the leading id placeholder; for example, "7" with
     * ["a","b"] gives ["7","a","b"].
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        if (selectionArgs == null) {
            return new String[] {arg};
        } else {
            int newLength = selectionArgs.length + 1;
            String[] newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
            return newSelectionArgs;
        }
    }
}
