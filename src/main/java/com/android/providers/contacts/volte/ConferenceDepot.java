/*
 * Keeps an in-memory cache of conference groups read from view_conference_groups, left-joined with
 * t9_lookup to attach contact names to member numbers. load empties the cache and rebuilds it from
 * every row, while insertConferenceItem(long) re-reads a single conference by _id. Each row is
 * folded into one ConferenceItem per conference id, which gathers number-to-name pairs, and the
 * item is indexed by id and by its members string. Writes to the maps happen under the object
 * lock, while the getItem lookups read without it. Queries run on T9Utils.sDatabase.
 */
package com.android.providers.contacts.volte;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.SparseLongArray;

import com.android.providers.contacts.t9.T9Utils;

import java.util.HashMap;

public class ConferenceDepot {
    /**
     * Exposes the last 11 characters of normalized_number as conference_min_match, a cheap
     * equality key for the join.
     */
    private static final String CONFERENCE_COLUMNS = "(SELECT _id,display_name,members,normalized_number, substr(normalized_number, -11, 11) AS conference_min_match  FROM view_conference_groups)";
    private static final HashMap<String, String> CONFERENCE_PROJECTION_MAP = new HashMap();
    /**
     * Renames contact_id to cid and display_name to name so that they do not collide with the
     * conference's own display_name column.
     */
    private static final String T9_COLUMNS_FROM_T9_LOOKUP = "(SELECT contact_id AS cid, photo_id, display_name AS name, normalized_data, substr(normalized_data, -11, 11) AS t9_min_match  FROM t9_lookup)";
    /**
     * The outer join keeps conference numbers that have no matching contact, and those rows carry
     * null name, cid and photo_id. A match needs equal 11-character suffixes and
     * PHONE_NUMBERS_EQUAL with its third argument at 0.
     */
    private static final String CONFERENE_JOIN_T9_LOOKUP = (CONFERENCE_COLUMNS + " LEFT OUTER JOIN " + T9_COLUMNS_FROM_T9_LOOKUP + " ON t9_min_match=conference_min_match AND PHONE_NUMBERS_EQUAL(normalized_number, normalized_data, 0) ");
    /**
     * One item per conference id, reused across that conference's rows so each row adds a number.
     */
    private HashMap<Long, ConferenceItem> mConferenceId2Item = new HashMap();
    /**
     * Used as an append-only list: each key is the size at insertion time (0, 1, 2…). A conference
     * with three numbers is therefore added three times.
     */
    private SparseLongArray mConferencesIds = new SparseLongArray();
    /**
     * A later conference with the identical members string replaces the earlier entry.
     */
    private HashMap<String, ConferenceItem> mMembers2Item = new HashMap();
    /**
     * Spans all conferences and stores the raw contact name, which is null when the join found no
     * contact.
     */
    private HashMap<String, String> mNumberToName = new HashMap();

    /**
     * Indexes must follow the CONFERENCE_INFO_COLUMNS order, because insertConferenceItemByCursor
     * reads positions 0 to 4 through them.
     */
    private static class ConferenceQuery {
        public static final int CONTACT_ID = 5;
        public static final int CONTACT_NAME = 4;
        public static final int CONTACT_PHOTO_ID = 6;
        public static final String[] CONFERENCE_INFO_COLUMNS = new String[]{"_id", "display_name", "members", "normalized_number", "name", "contact_id", "photo_id"};
        public static final int DISPLAY_NAME = 1;
        public static final int MEMBERS = 2;
        public static final int NORMALIZED_NUMBER = 3;
        public static final int _ID = 0;
    }

    static {
        CONFERENCE_PROJECTION_MAP.put("_id", "_id");
        CONFERENCE_PROJECTION_MAP.put("display_name", "display_name");
        CONFERENCE_PROJECTION_MAP.put("members", "members");
        CONFERENCE_PROJECTION_MAP.put("normalized_number", "normalized_number");
        CONFERENCE_PROJECTION_MAP.put("contact_id", "cid");
        CONFERENCE_PROJECTION_MAP.put("photo_id", "photo_id");
        CONFERENCE_PROJECTION_MAP.put("name", "name");
    }

    /**
     * Takes the same lock as the map writes in insertConferenceItem.
     */
    private void clear() {
        synchronized (this) {
            this.mConferencesIds.clear();
            this.mConferenceId2Item.clear();
            this.mMembers2Item.clear();
            this.mNumberToName.clear();
        }
    }

    /**
     * Does nothing when VoLTE is disabled by the platform, so any earlier contents remain.
     * Clearing first drops conferences deleted since the last load and resets the appended id
     * list.
     */
    public void load() {
        if (VoLTEUtil.isVolteEnabledByPlatform()) {
            long timeStart = System.currentTimeMillis();
            clear();
            builder(null, null);
            T9Utils.plog(timeStart, "conference depot load end.");
        }
    }

    /**
     * Runtime exceptions are logged and swallowed, leaving whatever rows were inserted before the
     * failure. Any other throwable is rethrown after the cursor is closed.
     */
    private void builder(String selection, String[] selectionArgs) {
        long timeStart = System.currentTimeMillis();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(CONFERENE_JOIN_T9_LOOKUP);
        qb.setProjectionMap(CONFERENCE_PROJECTION_MAP);
        qb.setDistinct(true);
        Cursor cursor = null;
        try {
            // The fifth argument is GROUP BY _id,normalized_number, so each conference-number pair
            // yields one row. When several t9_lookup rows match, SQLite takes name from one of
            // them without a defined choice.
            cursor = qb.query(T9Utils.sDatabase, ConferenceQuery.CONFERENCE_INFO_COLUMNS, selection, selectionArgs, "_id,normalized_number", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    insertConferenceItemByCursor(cursor);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (RuntimeException e) {
            T9Utils.loge("failed to load conferences items from database", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        T9Utils.plog(timeStart, "conference depot builder end.");
    }

    /**
     * The name comes from the joined t9_lookup row and may be null.
     */
    private void insertConferenceItemByCursor(Cursor cursor) {
        long conferenceId = cursor.getLong(ConferenceQuery._ID);
        String conferenceName = cursor.getString(ConferenceQuery.DISPLAY_NAME);
        String conferenceMembers = cursor.getString(ConferenceQuery.MEMBERS);
        String normalized_number = cursor.getString(ConferenceQuery.NORMALIZED_NUMBER);
        String contactName = cursor.getString(ConferenceQuery.CONTACT_NAME);
        insertConferenceItem(conferenceId, conferenceName, conferenceMembers, normalized_number, contactName);
    }

    /**
     * Reuses the cached item so numbers accumulate, while the display name and members are
     * overwritten by the latest row.
     */
    private void insertConferenceItem(long conferenceId, String conferenceName, String conferenceMembers, String normalized_number, String contactName) {
        ConferenceItem item = this.mConferenceId2Item.get(conferenceId);
        if (item == null) {
            item = new ConferenceItem();
        }
        item.mId = conferenceId;
        item.mDisplayName = conferenceName;
        item.mMembers = conferenceMembers;
        // Empty numbers are skipped, and an empty name falls back to the number itself.
        item.addNumberName(normalized_number, contactName);
        synchronized (this) {
            this.mConferencesIds.put(this.mConferencesIds.size(), conferenceId);
            this.mConferenceId2Item.put(conferenceId, item);
            this.mMembers2Item.put(conferenceMembers, item);
            this.mNumberToName.put(normalized_number, contactName);
        }
    }

    /**
     * The rows merge into any item already cached for that id, and the id is appended to
     * mConferencesIds again.
     */
    public void insertConferenceItem(long conferenceId) {
        String selection = "_id=?";
        builder(selection, new String[]{String.valueOf(conferenceId)});
    }

    /**
     * Returns null for ids that have not been loaded.
     */
    public ConferenceItem getItem(long id) {
        return this.mConferenceId2Item.get(id);
    }

    /**
     * Matches only a members string identical to the stored one.
     */
    public ConferenceItem getItem(String members) {
        return this.mMembers2Item.get(members);
    }
}
