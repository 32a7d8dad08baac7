/*
 * Builds and migrates the extra schema the contacts database carries beyond the base provider
 * schema. This covers added columns on contacts and groups, the speed-dial, event-instance,
 * suggestion-exception, IP-dial and blacklist tables, two contacts views and a favorites view,
 * optional sync-tracking tables and triggers, and one device-only "my contact" raw contact with
 * its contact row. onCreate and onUpgrade both funnel into bootstrapDatabase; onUpgrade first
 * decides whether to rebuild or to apply stepwise changes keyed on the stored custom version. The
 * my-contact ids are cached in static fields shared by every instance. These are filled by
 * createMyContactIfNotExists and getMyContactIds and read by the static getters.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.app.SyncConfig;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class HtcCustomOpenHelper implements HtcCustomOpenHelperAdapter.IOpenHelper {

    private static final String TAG = "HtcCustomOpenHelper";
    private static final boolean bIsEnableYomiganaPorting = false; // disable
                                                                   // Yomigana
                                                                   // function
    private final java.lang.StringBuilder mSb;

    /**
     * Table names used by the statements below, plus two parenthesized speed-dial subqueries that
     * callers can place in a FROM clause.
     */
    public interface Tables {
        public static final String SPEED_DIAL = "speed_dial";

        public static final String CONTACTS = "contacts";

        public static final String DEFAULT_ACTION = "default_action";

        public static final String EVENT_INSTANCE = "event_instance";

        public static final String NAME_PATTERN = "name_pattern";

        public static final String SUGGEST_EXCEPTION = "suggest_exception";

        /**
         * Each speed_dial row feeds both branches of the UNION ALL through LEFT JOINs. The first
         * branch resolves slots bound by data_id and raw_contact_id. The second resolves slots
         * whose recordNumber equals the sourceid of a raw contact in the SIM account, matched by
         * the account name and the type string written here. A slot with no joined raw contact has
         * NULL deleted, and NULL = 0 is not true, so WHERE deleted = 0 drops it. GROUP BY _id then
         * leaves one row per slot.
         */
        public static final String SPEED_DIAL_TABLE_UNION_SIM = "("
                +
                " SELECT * FROM (" +
                // id,location,data_id,raw_contact_id
                // number,name,recordnumber
                // this select clause is for speed dial entries bound to data rows
                "SELECT speed_dial._id AS _id"
                + ", speed_dial.location AS location"
                + ", speed_dial.data_id AS data_id"
                + ", speed_dial.raw_contact_id AS raw_contact_id"
                + ", data.data1 as number" + ", data.data2 as type"
                + ", raw_contacts.display_name AS name"
                + ", NULL as recordNumber"
                + ", raw_contacts.contact_id as contact_id"
                + ", NULL as number2" + ", raw_contacts.deleted as deleted"
                + " FROM speed_dial LEFT JOIN data"
                + " ON ( speed_dial.data_id = data._id ) LEFT JOIN"
                + " raw_contacts ON ( speed_dial.raw_contact_id ="
                + " raw_contacts._id)" +

                " UNION ALL " +
                // this select clause is for sim adn speed dial
                "SELECT speed_dial._id as _id"
                + ", speed_dial.location as location"
                + ", data._id as data_id"
                + ", raw_contacts._id as raw_contact_id"
                + ", data.data1 as number" + ", data.data2 as type"
                + ", raw_contacts.display_name as name"
                + ", raw_contacts.sourceid as recordNumber"
                + ", raw_contacts.contact_id as contact_id"
                + ", NULL as number2" + ", raw_contacts.deleted as deleted"
                + " FROM speed_dial" + " LEFT JOIN raw_contacts"
                + " ON (raw_contacts.account_name='SIM' "
                + " AND raw_contacts.account_type='com.anddroid.contacts.sim' "
                + " AND raw_contacts.sourceid=speed_dial.recordNumber)"
                + " LEFT JOIN data " + " ON (raw_contacts._id=data.raw_contact_id))" + "  WHERE deleted = 0 GROUP BY _id" + " )";

        /**
         * Same column list as the SIM union, but only the branch for slots bound by data_id and
         * raw_contact_id. Unbound slots drop out through the same deleted = 0 filter, and GROUP BY
         * _id keeps one row per slot.
         */
        public static final String SPEED_DIAL_TABLE_WITHOUT_SIM = "( " +
                // htc speed dial on phone
                "SELECT * FROM ( " +
                // id,location,data_id,raw_contact_id
                // number,name,recordnumber
                "SELECT speed_dial._id as _id, " +
                "speed_dial.location as location, " + "speed_dial.data_id as data_id, "
                + "speed_dial.raw_contact_id as raw_contact_id, " + "data.data1 as number, "
                + "data.data2 as type, " + "raw_contacts.display_name as name, "
                + "NULL as recordNumber, " + "raw_contacts.contact_id as contact_id, "
                + "NULL as number2, "
                + "raw_contacts.deleted as deleted "
                + "FROM speed_dial LEFT JOIN data " + "ON ( speed_dial.data_id = data._id ) "
                + "LEFT JOIN raw_contacts " + "ON ( speed_dial.raw_contact_id = raw_contacts._id ) " + ") " + "WHERE deleted = 0 GROUP BY _id )";

    }

    /**
     * View names that createHtcContactView and createHtcFavoriteView drop and recreate;
     * getContactView picks one of the first two per caller.
     */
    public interface Views {
        public static final String HTC_CONTACTS_ALL = "view_htc_contacts";

        public static final String HTC_CONTACTS_RESTRICTED = "view_htc_contacts_restricted";

        public static final String FAVORITE_ALL = "view_all_favorite";
    }

    /**
     * Column names of the name_pattern table, which onUpgrade's rebuild path drops together with
     * its three triggers.
     */
    public interface NamePatternColumns {
        public static final String CONTACT_ID = "contact_id";

        public static final String NAME_PATTERN = "name_pattern";

        public static final String PATTERN_TYPE = "pattern_type";
    }

    /**
     * Integer codes for the pattern_type column; TYPE_COUNT is 3 because the types before it are
     * numbered 0, 1 and 2, so it can size a per-type array.
     */
    public static final class NamePatternType {
        public static final int TYPE_NORMAL = 0;

        public static final int TYPE_PINYIN = 1;

        public static final int TYPE_BOPOMOFO = 2;

        public static final int TYPE_COUNT = 3;
    }

    /**
     * Database name reported by getName and embedded in toString.
     */
    private static final String NAME = "HtcContacts";

    /**
     * Custom schema version reported by getDatabaseVersion. onUpgrade's stepwise path has steps
     * for 1, for anything below 15, and for 15.
     */
    public static final int VERSION = 16;

    private static final boolean DEBUG = false;

    /**
     * Account type, account name and source id of the device-only account. Together they identify
     * the my-contact raw contact, the system groups inserted at bootstrap and the favorites view
     * row, and getValidAccounts reports this account.
     */
    public static final String ACCOUNT_TYPE_MY_CONTACT = "DeviceOnly";

    public static final String ACCOUNT_NAME_MY_CONTACT = "HTC";

    public static final String SOURCE_ID_MY_CONTACT = "HTC_01";

    /**
     * Cached raw contact id of the my contact, or -1 until known. createMyContactIfNotExists
     * overwrites it with whatever id it ends with, which is 0 when its lookup throws.
     */
    private static long mMyContactCardRawId = -1;

    /**
     * Cached contact id of the my contact, or -1 until getMyContactIds finds the row;
     * createMyContactIfNotExists does not set it.
     */
    private static long mMyContactCardId = -1;

    /**
     * Kept only so getContactView can reach the ContactsDatabaseHelper singleton.
     */
    private Context mContext;

    public HtcCustomOpenHelper(Context context) {
        mContext = context;

        mSb = new java.lang.StringBuilder();
    }

    /**
     * The helper keeps no per-open state, so there is nothing to do when the database opens.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

    }

    /**
     * A stored custom version of 0 or below makes bootstrapDatabase run the full setup; the new
     * version is passed through but not read there.
     */
    @Override
    public void onCreate(SQLiteDatabase db, int oldCustomVersion, int newCustomVersion) {
        bootstrapDatabase(db, oldCustomVersion, newCustomVersion);
    }

    /**
     * Applies schema steps by walking a local version counter. At 0 or below it runs the full
     * setup and ends at 1; at 1 it only advances to 2. The speed-dial, IP-dial and blacklist steps
     * then run on every call, whatever the version. The full block issues unguarded ADD COLUMN
     * statements, so it expects contacts and groups without those columns; SQLite rejects a
     * duplicate column and the exception leaves the method. The block also creates the my-contact
     * rows and caches their raw id.
     */
    private void bootstrapDatabase(SQLiteDatabase db, int oldCustomVersion, int newCustomVersion) {

        // Only oldCustomVersion drives the steps; newCustomVersion is never consulted here.
        int version = oldCustomVersion;
        if (version <= 0) {

            // contacts table
            // for sync
            db.execSQL("ALTER TABLE contacts "
                    + " ADD COLUMN  "
                    + " ext_account_Type" + " TEXT");

            // Indexes the column just added so lookups by account type on contacts avoid a full
            // scan.
            db.execSQL("CREATE INDEX contact_extaccount_index ON contacts ("
                    + "ext_account_Type" + ");");

            db.execSQL("ALTER TABLE contacts" + " ADD COLUMN" + " ext_photo_url" + " TEXT");

            // event table
            try {
                // A failure here is logged and swallowed so the remaining setup still runs; the
                // suggestion-exception table below is treated the same way.
                createEventInstanceTable(db);
            } catch (Exception e) {
                Log.e(TAG, "createEventInstanceTable", e);
            }

            // suggestion table
            try {
                createSuggetionExceptionTable(db);
            } catch (Exception e) {
                Log.e(TAG, "createSuggetionExceptionTable", e);
            }

            // groups table
            // photo
            db.execSQL("ALTER TABLE groups " + " ADD COLUMN   "
                    + "photo" + " BLOB");

            // sort
            db.execSQL("ALTER TABLE groups " + " ADD COLUMN    "
                    + "sortorder" + "   INTEGER NOT NULL DEFAULT 0 ");
            // Adds contacts.display_name, tolerating an existing column, and back-fills it from
            // each contact's name raw contact. The display-name index created next needs this
            // column, so the order matters.
            alterTableAddContactDisplayName(db);

            // sort
            db.execSQL("CREATE INDEX IF NOT EXISTS contact_display_index ON "
                    + "contacts" + " (" + "display_name"
                    + ");");

            // new title (display title)
            db.execSQL("ALTER TABLE groups " + " ADD COLUMN    "
                    + "display_title" + "   " + "TEXT");

            // is_hide has no default and allows NULL, unlike sortorder, which defaults to 0.
            db.execSQL("ALTER TABLE groups " + " ADD COLUMN   " + "is_hide" + "  INTEGER ");

            // index for order by
            db.execSQL("CREATE INDEX IF NOT EXISTS group_title_index ON "
                    + "groups" + " (" + "title"
                    + ");");

            // Indexes groups.sortorder; the sortorder values given to the system groups below rely
            // on ordering by this column.
            db.execSQL("CREATE INDEX IF NOT EXISTS group_sortorder_index ON "
                    + "groups" + " ( " + "sortorder"
                    + " );");

            // Indexes mimetypes.mimetype, which the group-membership filters in the views and
            // triggers compare against.
            db.execSQL("" + " CREATE INDEX IF NOT EXISTS "
                    + "mimetypes_mimetype_mimetype_index" + " ON " + "mimetypes" + " ("
                    + "mimetype)");

            // default action column, cleared when a contact is unstarred
            final String DEFAULT_ACTION = "default_action";

            // No type is given, so default_action is a column with no declared affinity and starts
            // NULL on every contact.
            db.execSQL("ALTER TABLE " + "contacts" + "  ADD COLUMN   " + DEFAULT_ACTION);

            // Before an update that lists starred in its SET clause, the matching row gets
            // default_action NULL when the new starred is 0. Example: UPDATE contacts SET starred
            // = 0 WHERE _id = 7 first runs UPDATE contacts SET default_action = NULL WHERE _id =
            // 7. The inner update does not set starred, so it does not fire this trigger again.
            db.execSQL("CREATE TRIGGER "
                    + " IF NOT EXISTS "
                    + " contacts_cleanup_default_action   " +

                    " BEFORE UPDATE  OF starred " + " ON " + "contacts" + " BEGIN   " +

                    " UPDATE " + "contacts" + " " +
                    "    SET " + DEFAULT_ACTION + "=  NULL   " +
                    "    WHERE _id=NEW._id " +
                    "    AND   NEW.starred = 0" + " ; " +
                    " END");

            // create-myContact table

            mMyContactCardRawId = createMyContactIfNotExists(db);

            final String SP_WHITESPACE = " ";
            String accountsColumns = ""
                    + "account_name" + SP_WHITESPACE + "AS" + SP_WHITESPACE + "account_name"
                    + ", "
                    + "account_type" + SP_WHITESPACE + "AS" + SP_WHITESPACE + "account_type"
                    + ", "
                    + "sourceid" + SP_WHITESPACE + "AS" + SP_WHITESPACE + "sourceid"
                    + ", "
                    + "contact_id" + SP_WHITESPACE + "AS" + SP_WHITESPACE + "contact_id"
                    + ", "
                    + "count(contact_id)" + SP_WHITESPACE + "AS" + SP_WHITESPACE + "account_count";


            String accountsQuery = "SELECT " + accountsColumns
                    + " FROM " + "raw_contacts";

            String starredCountQuery = " SELECT  COUNT (DISTINCT contact_id) FROM "
                    + " (     SELECT  contact_id   FROM   data  "
                    + " JOIN mimetypes ON ( mimetypes._id = data.mimetype_id) "
                    + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) "
                    + "JOIN groups ON (groups._id = data.data1) "
                    + "   WHERE  mimetype = 'vnd.android.cursor.item/group_membership'"
                    + "title = " + DatabaseUtils.sqlEscapeString("Starred in Android")
                    + "    UNION  ALL     SELECT  _id   AS  contact_id   FROM  contacts   WHERE starred  =1     )  ";

            String starredContactsQuery = "  SELECT "
                    + " contact_id as _id   "
                    + " FROM data join mimetypes on(mimetypes ._id = data.mimetype_id) join raw_contacts on (raw_contacts._id = data.raw_contact_id) join groups on ( groups._id = data.data1)   "
                    + " WHERE " + "mimetype" + " ="
                    + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/group_membership") + "  "
                    + " AND "
                    + "title" + " = "
                    + DatabaseUtils.sqlEscapeString("Starred in Android");


            String favoritePhotoQuery = "  SELECT photo"
                    + "   FROM " + "groups"
                    + "    WHERE "
                    + "title"
                    + " = " + DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
                    + " " +
                    " AND " + "account_name" + " = " + DatabaseUtils.sqlEscapeString(ACCOUNT_NAME_MY_CONTACT)
                    + " " +
                    " AND " + "account_type" + " = " + DatabaseUtils.sqlEscapeString(ACCOUNT_TYPE_MY_CONTACT)
                    + " " +
                    " LIMIT" + " " + "1";

            // The contacts view selects contacts.display_name and ext_account_Type, both added
            // earlier in this block.
            createHtcContactView(db);
            // The favorites view reads groups.photo and filters on the device-only account,
            // matching the Favorites group inserted further down.
            createHtcFavoriteView(db);
            // Which sync tables and triggers exist depends on the SyncConfig flags at this moment.
            // Each feature is checked separately.
            createHtcSyncTables(db);

            // Settings row for the pcsc account: contacts outside its groups are visible, and it
            // is not synced. As with the group rows below, SQLiteDatabase.insert reports a failure
            // by returning -1 instead of throwing.
            ContentValues values = new ContentValues();
            values.put("account_name", "pcsc");
            values.put("account_type", "com.htc.android.pcsc");
            values.put("ungrouped_visible", true);
            values.put("should_sync", false);
            db.insert("settings", "account_name", values);
            // ContentValues is reused, so it is cleared before each next row; otherwise a row
            // would inherit the previous row's keys.
            values.clear();

            // system groups of the device-only account
            String sourceId = SOURCE_ID_MY_CONTACT;
            values.put("account_name", ACCOUNT_NAME_MY_CONTACT);
            values.put("account_type", ACCOUNT_TYPE_MY_CONTACT);
            values.put("sourceid", sourceId);
            // ContentValues.put replaces an earlier value for the same key, so this system_id is
            // overwritten below and the row stores "Favorites".
            values.put("system_id", sourceId);

            values.put("group_visible", 1);
            // Sort orders of the five system groups, ascending: Favorites -5, Coworkers 20,
            // Friends 30, Family 40, VIP 50. Ordering by sortorder therefore lists Favorites first
            // and VIP last.
            values.put("sortorder", -5);
            values.put("title",
                    "Favorite_8656150684447252476_6727701920173350445");
            values.put("system_id",
                    "Favorites");

            // value for display title
            values.put("display_title", "Favorites");
            // sourceid is named as the column to insert as NULL if the values were empty; here
            // they never are.
            db.insert("groups", "sourceid", values);
            values.clear();

            // VIP group; like the three groups after it, its title, system_id and display_title
            // carry the group's name.
            values.put("account_name", ACCOUNT_NAME_MY_CONTACT);
            values.put("account_type", ACCOUNT_TYPE_MY_CONTACT);
            values.put("sourceid", sourceId);
            values.put("group_visible", 1);
            values.put("sortorder", 50);
            values.put("title", "VIP");
            values.put("system_id", "VIP");
            values.put("display_title", "VIP");
            db.insert("groups", "sourceid", values);
            values.clear();

            values.put("account_name", ACCOUNT_NAME_MY_CONTACT);
            values.put("account_type", ACCOUNT_TYPE_MY_CONTACT);
            values.put("sourceid", sourceId);
            values.put("group_visible", 1);
            values.put("sortorder", 40);
            values.put("title", "System Group: Family");
            values.put("system_id", "Family");
            values.put("display_title", "Family");
            db.insert("groups", "sourceid", values);
            values.clear();

            values.put("account_name", ACCOUNT_NAME_MY_CONTACT);
            values.put("account_type", ACCOUNT_TYPE_MY_CONTACT);
            values.put("sourceid", sourceId);
            values.put("group_visible", 1);
            values.put("sortorder", 30);
            values.put("title", "System Group: Friends");
            values.put("system_id", "Friends");
            values.put("display_title", "Friends");
            db.insert("groups", "sourceid", values);
            values.clear();

            values.put("account_name", ACCOUNT_NAME_MY_CONTACT);
            values.put("account_type", ACCOUNT_TYPE_MY_CONTACT);
            values.put("sourceid", sourceId);
            values.put("group_visible", 1);
            values.put("sortorder", 20);
            values.put("title", "System Group: Coworkers");
            values.put("system_id", "Coworkers");
            values.put("display_title", "Coworkers");
            db.insert("groups", "sourceid", values);

            // Moves to 1 so the next step sees the version this block produced.
            version++;
        }

        // Version 1 has no schema change of its own; the step only advances the counter.
        if (version == 1) {
            version++;
        }

        // A failure while creating speed dial is logged and swallowed, so the IP-dial and
        // blacklist tables that follow are still created.
        try {
            createSpeedDialTable(db);
        } catch (Exception e) {
            Log.e(TAG, "createSpeedDialTable", e);
        }

        // Create a table for Ip dial feature.
        createIpDialTable(db);
        createBlacklistTables(db);
    }

    /**
     * The blacklist's tables: numbers blocked without a contact, the single password row, and
     * SIM contacts blocked by SIM serial and record number. With them, the call log's tables
     * (CallLogDatabaseHelper's, the one calls table of the app) that the provider's statements are
     * compiled against, when the database has none yet.
     */
    private static void createBlacklistTables(SQLiteDatabase db) {
        // Each CREATE uses IF NOT EXISTS, so repeated bootstrap calls leave existing blacklist
        // tables and their rows in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_number ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS blacklist_password ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_sim_contact ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, serial_number TEXT,"
                + " record_number INTEGER);");
        CallLogDatabaseHelper.createTables(db);
    }


    /**
     * Creates the tracking and sync-info tables of each enabled feature, then the triggers that
     * fill them. The CREATE statements have no IF NOT EXISTS, so the tables must not exist yet;
     * onUpgrade calls removeHtcSyncTables before it can reach this again.
     */
    private void createHtcSyncTables(SQLiteDatabase db) {
        // For EAS sync
        if (SyncConfig.isEASEnabled()) {
            // One row per tracked raw contact id, with _add, _modify, _delete and _syncing flags
            // that default to 0. The triggers set the first three to 1.
            db.execSQL("CREATE TABLE easTracking(" +
                    "_id INTEGER REFERENCES raw_contacts(_id) PRIMARY KEY," +
                    "serverId STRING " +
                    ",_add INTEGER NOT NULL DEFAULT 0 " +
                    ",_modify INTEGER NOT NULL DEFAULT 0 " +
                    ",_delete INTEGER NOT NULL DEFAULT 0 " +
                    ",_syncing INTEGER NOT NULL DEFAULT 0 " +
                    ");");
            db.execSQL("CREATE INDEX easTrackingIndex ON easTracking(_id);");
            db.execSQL("CREATE INDEX easTrackingIndex2 ON easTracking(_syncing);");
            db.execSQL("CREATE INDEX easTrackingIndex3 ON easTracking(serverId);");

            // Holds the sync state of the feature; the next statement seeds the single row it
            // starts with.
            db.execSQL("CREATE TABLE easSyncInfo(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "synckey STRING" +
                    ", CollID STRING" +
                    ", LastSyncResult INTEGER" +
                    ", LastSyncTime INTEGER" +
                    ", LastSyncErrorCode INTEGER" +
                    ", Enabled INTEGER" +
                    ");");

            // The quoted '0' values land in INTEGER columns, where SQLite's type affinity stores
            // them as the integer 0. synckey and CollID are STRING columns and keep them as text.
            db.execSQL("INSERT INTO easSyncInfo (synckey, CollID, LastSyncResult, LastSyncTime, LastSyncErrorCode, Enabled) VALUES ('0', '0', '0', '0', '0', '0')");
        }
        // For PCSC sync
        if (SyncConfig.isPCSyncEnabled()) {
            // Same flag layout as easTracking, with a _guid column whose default is the
            // four-letter text 'null', not SQL NULL.
            db.execSQL("CREATE TABLE pcscTracking(" +
                    "_id INTEGER REFERENCES raw_contacts(_id) PRIMARY KEY," +
                    "_guid STRING NOT NULL DEFAULT 'null'" +
                    ",_add INTEGER NOT NULL DEFAULT 0 " +
                    ",_modify INTEGER NOT NULL DEFAULT 0 " +
                    ",_delete INTEGER NOT NULL DEFAULT 0 " +
                    ",_syncing INTEGER NOT NULL DEFAULT 0 " +
                    ");");
            db.execSQL("CREATE INDEX pcscTrackingIndex ON pcscTracking(_id);");
            db.execSQL("CREATE INDEX pcscTrackingIndex2 ON pcscTracking(_syncing);");

            db.execSQL("CREATE TABLE pcscSyncInfo(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "LastSyncTime INTEGER" +
                    ", NextSyncTime INTEGER" +
                    ");");
            // Seeds the single row, with LastSyncTime and NextSyncTime stored as integer 0 through
            // column affinity.
            db.execSQL("INSERT INTO pcscSyncInfo (LastSyncTime, NextSyncTime) VALUES ('0', '0')");
        }
        // For MyPhoneBook change detect
        if (SyncConfig.isMyPhoneBookEnabled()) {
            // Tracking table with the flag columns only; no sync-info table exists for this
            // feature.
            db.execSQL("CREATE TABLE myphonebookTracking(" +
                    "_id INTEGER REFERENCES raw_contacts(_id) PRIMARY KEY," +
                    "_add INTEGER NOT NULL DEFAULT 0 " +
                    ",_modify INTEGER NOT NULL DEFAULT 0 " +
                    ",_delete INTEGER NOT NULL DEFAULT 0 " +
                    ",_syncing INTEGER NOT NULL DEFAULT 0 " +
                    ");");
            db.execSQL("CREATE INDEX myphonebookTrackingIndex ON myphonebookTracking(_id);");
            db.execSQL("CREATE INDEX myphonebookTrackingIndex2 ON myphonebookTracking(_syncing);");
        }

        // Triggers come last and read the same SyncConfig flags, so they match the tables created
        // above.
        createHtcSyncTrigger(db);
    }

    /**
     * Builds a single AFTER INSERT trigger whose body holds one INSERT per enabled feature, then
     * adds each feature's update and delete triggers. Example: with only PC sync enabled, the body
     * is just the pcscTracking insert. A new raw contact of type com.htc.android.pcsc gets a row
     * with _add = 1, and raw contacts of other types match no statement.
     */
    private void createHtcSyncTrigger(SQLiteDatabase db) {
        // Create Trigger section for EAS/PCSync/MyPhoneBook tracking
        if (SyncConfig.isEASEnabled() || SyncConfig.isPCSyncEnabled() || SyncConfig.isMyPhoneBookEnabled()) {
            // With no feature enabled, the combined insert trigger is not created at all.
            String trackingStr = "CREATE TRIGGER IF NOT EXISTS tracking_insert AFTER INSERT ON raw_contacts FOR EACH ROW BEGIN ";
            if (SyncConfig.isEASEnabled()) {
                trackingStr += "INSERT INTO eastracking(_id,_add) select new._id,1 WHERE new.account_type = 'com.htc.android.mail.eas';";
            }
            if (SyncConfig.isPCSyncEnabled()) {
                trackingStr += "INSERT INTO pcscTracking(_id,_add) select new._id,1 WHERE new.account_type = 'com.htc.android.pcsc';";
            }
            if (SyncConfig.isMyPhoneBookEnabled()) {
                trackingStr += "INSERT INTO myphonebookTracking(_id,_add) select new._id,1 WHERE new.account_type = 'com.htc.android.myphonebook';";
            }
            trackingStr += "END";
            db.execSQL(trackingStr);
        }
        // EAS trigger
        if (SyncConfig.isEASEnabled()) {
            // Fires on every update of an eas raw contact, including the update that sets deleted
            // = 1. That update also fires easTracking_delete, so a soft delete leaves both _modify
            // and _delete at 1.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS easTracking_update AFTER UPDATE ON raw_contacts WHEN new.account_type = 'com.htc.android.mail.eas' BEGIN "
                    +
                    "UPDATE easTracking SET _modify=1 WHERE _id=new._id;"
                    +
                    "END");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS easTracking_delete AFTER UPDATE ON raw_contacts WHEN new.account_type = 'com.htc.android.mail.eas' AND new.deleted = 1 BEGIN "
                    +
                    "UPDATE easTracking SET _delete=1 WHERE _id=new._id;" +
                    "END");
            // A hard delete is caught through the old row; the easTracking row stays with _delete
            // = 1.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS easTracking_delete2 AFTER DELETE ON raw_contacts WHEN old.account_type = 'com.htc.android.mail.eas' BEGIN "
                    +
                    "UPDATE easTracking SET _delete=1 WHERE _id=old._id;" +
                    "END");
        }
        // PCSC trigger
        if (SyncConfig.isPCSyncEnabled()) {
            db.execSQL("CREATE TRIGGER IF NOT EXISTS pcscTracking_update AFTER UPDATE ON raw_contacts"
                    + " WHEN new.account_type = '"
                    + "com.htc.android.pcsc"
                    + "'  BEGIN "
                    +
                    "UPDATE pcscTracking SET _modify=1 WHERE _id=new._id;"
                    + "UPDATE "
                    + "raw_contacts"
                    + " SET sync4=current_timestamp WHERE _id=new._id;"
                    + "END");

            // After this delete trigger comes groups_update. Renaming any group stamps sync4 on
            // each pcsc raw contact that owns a group-membership data row whose data1 holds that
            // group's _id.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS pcscTracking_delete AFTER DELETE ON raw_contacts WHEN old.account_type = 'com.htc.android.pcsc' BEGIN " +
                    "UPDATE pcscTracking SET _delete=1 WHERE _id=old._id;" +
                    "END");
            // Adding trigger for PC Sync feature.
            db.execSQL("" +
                    "CREATE TRIGGER IF NOT EXISTS " +
                    "groups_update" +
                    " AFTER UPDATE OF title ON " +
                    "groups" +
                    " BEGIN " +
                    "UPDATE " +
                    "raw_contacts" +
                    " SET sync4=current_timestamp " +
                    "WHERE account_type=" +
                    "'com.htc.android.pcsc' " +
                    "AND _id IN (SELECT " +
                    "data" +
                    "." +
                    "raw_contact_id" +
                    " FROM " +
                    "data" +
                    " WHERE " +
                    "data" +
                    "." +
                    "data1" +
                    "=new._id AND " +
                    "'vnd.android.cursor.item/group_membership'=(SELECT " +
                    "mimetype" +
                    " FROM " +
                    "mimetypes" +
                    " WHERE " +
                    "mimetypes._id" +
                    "=" +
                    "data" +
                    ".mimetype_id)" +
                    ");" +
                    "END");
        }
        // MyPhoneBook trigger
        if (SyncConfig.isMyPhoneBookEnabled()) {
            // Fires only when one of the listed columns is in the SET clause. sync4 is not listed,
            // so the trigger's own sync4 update does not fire it again.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS myphonebookTracking_update AFTER UPDATE OF " +
                    "is_restricted,sourceid,version,dirty,contact_id,aggregation_mode,aggregation_needed,times_contacted,last_time_contacted,starred,display_name,display_name_source" +
                    " ON raw_contacts"
                    + " WHEN new.account_type = '"
                    + "com.htc.android.myphonebook"
                    + "'"
                    + " BEGIN "
                    +
                    "UPDATE myphonebookTracking SET _modify=1 WHERE _id=new._id;"
                    + "UPDATE "
                    + "raw_contacts"
                    + " SET sync4=current_timestamp"
                    + " WHERE _id=new._id;"
                    + "END");
            // A soft delete (deleted set to 1) of a myphonebook raw contact flags _delete on its
            // tracking row.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS myphonebookTracking_delete AFTER UPDATE ON raw_contacts WHEN new.account_type = 'com.htc.android.myphonebook' AND new.deleted = 1 BEGIN " +
                    "UPDATE myphonebookTracking SET _delete=1 WHERE _id=new._id;" +
                    "END");
        }
    }

    /**
     * Drops each of the nine triggers createHtcSyncTrigger can create, regardless of SyncConfig.
     * IF EXISTS turns an absent trigger into a no-op.
     */
    static void remvoeHtcSyncTrigger(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS tracking_insert");

        // EAS tracking change detect trigger
        db.execSQL("DROP TRIGGER IF EXISTS easTracking_update");
        db.execSQL("DROP TRIGGER IF EXISTS easTracking_delete");
        db.execSQL("DROP TRIGGER IF EXISTS easTracking_delete2");

        // PCSC tracking change detect trigger
        db.execSQL("DROP TRIGGER IF EXISTS pcscTracking_update");
        db.execSQL("DROP TRIGGER IF EXISTS pcscTracking_delete");
        db.execSQL("DROP TRIGGER IF EXISTS groups_update");

        // MyPhoneBook tracking change detect trigger
        db.execSQL("DROP TRIGGER IF EXISTS myphonebookTracking_update");
        db.execSQL("DROP TRIGGER IF EXISTS myphonebookTracking_delete");
    }

  /**
   * Triggers are dropped first, then the tables of the features enabled now. Tables of a feature
   * that is disabled at this point stay in the database.
   */
  static void removeHtcSyncTables(SQLiteDatabase db) {
    remvoeHtcSyncTrigger(db);

        // EAS sync
        if (SyncConfig.isEASEnabled()) {
            db.execSQL("DROP TABLE IF EXISTS easTracking");
            db.execSQL("DROP TABLE IF EXISTS easSyncInfo");
        }
        // PCSC sync
        if (SyncConfig.isPCSyncEnabled()) {
            db.execSQL("DROP TABLE IF EXISTS pcscTracking");
            db.execSQL("DROP TABLE IF EXISTS pcscSyncInfo");
        }
        // MyPhoneBook sync
        if (SyncConfig.isMyPhoneBookEnabled()) {
            db.execSQL("DROP TABLE IF EXISTS myphonebookTracking");
        }
    }

  /**
   * Empties the tracking and sync-info tables of enabled features but keeps the tables; the seeded
   * sync-info rows are removed too and are not reinserted here.
   */
  static void wipeHtcSyncTables(SQLiteDatabase db) {
    // EAS sync
    if (SyncConfig.isEASEnabled()) {
      db.execSQL("DELETE FROM easTracking;");
      db.execSQL("DELETE FROM easSyncInfo;");
    }
    // PCSC sync
    if (SyncConfig.isPCSyncEnabled()) {
      db.execSQL("DELETE FROM pcscTracking;");
      db.execSQL("DELETE FROM pcscSyncInfo;");
    }
    // MyPhoneBook sync
    if (SyncConfig.isMyPhoneBookEnabled()) {
      db.execSQL("DELETE FROM myphonebookTracking;");
    }
  }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldGoogleVersion, int currentGoogleVersion, int oldCustomVersion,
            int currentCustomVersion) {
        Log.i(TAG, "Upgrading from version " + oldCustomVersion + " to "
                + currentCustomVersion + ", data will be lost!");

        // Example: oldGoogleVersion 98 falls outside the range, so the custom tables are rebuilt
        // from scratch even if the custom version matched.
        if (99 <= oldGoogleVersion && oldGoogleVersion <= currentGoogleVersion) {
            // keep the custom version
        } else {
            // reset the custom version so the HTC tables are rebuilt
            oldCustomVersion = 0;
        }

        int version = oldCustomVersion;

        if (version != currentCustomVersion) {
            Log.i(TAG, "google db version from: " + oldGoogleVersion + " to " + currentGoogleVersion);

            if (version <= 0 || currentCustomVersion < version) {
                // Dropped so that the bootstrap below recreates the table with fresh location
                // slots 2 to 9.
                db.execSQL("DROP TABLE IF EXISTS "+ Tables.SPEED_DIAL + ";");
                db.execSQL("DROP TABLE IF EXISTS "+ Tables.SPEED_DIAL + ";");
                // The name_pattern triggers go before their table.
                db.execSQL("DROP TRIGGER IF EXISTS name_pattern_insert");
                db.execSQL("DROP TRIGGER IF EXISTS name_pattern_update");
                db.execSQL("DROP TRIGGER IF EXISTS name_pattern_delete");
                db.execSQL("DROP TABLE IF EXISTS name_pattern");

                // Clears the sync triggers and the enabled features' tables so createHtcSyncTables
                // can create them again without IF NOT EXISTS failures.
                removeHtcSyncTables(db);

                // oldCustomVersion equals version here, so a value of 0 or below runs the full
                // block, which itself creates the sync tables.
                bootstrapDatabase(db, oldCustomVersion, currentCustomVersion);
                // Only a downgrade reaches here with a positive version. The full block is skipped
                // in that case, so the sync tables dropped above are created here instead; at 0
                // the block has already done it.
                if (version > 0) {
                    createHtcSyncTables(db);
                }

            } else {

                if ((version == 1)) {
                    // MyPhoneBook tracking table and triggers
                    if (SyncConfig.isMyPhoneBookEnabled()) {

                        // The table uses IF NOT EXISTS. All triggers are then dropped and rebuilt
                        // so the combined insert trigger's body gains the myphonebook statement.
                        createMyPhoneBook(db);
                        remvoeHtcSyncTrigger(db);
                        createHtcSyncTrigger(db);
                    }
                    version = 2;

                }

                // Covers every stored version from 2 to 14 in one step, since this branch only
                // sees versions of 1 or more.
                if (version < 15) {
                    handleChangeForEclairToFroyAboutGoogleDBChange(db);
                    version = 15;
                }

                // Last step; it runs for 15 as well as for versions raised to 15 just above.
                if (version == 15) {
                    // Create a table for Ip dial feature.
                    createIpDialTable(db);
                    updatePhoneticName(db);
                }
            }

        }

    }

    /**
     * Deletes every speed_dial row, the location slots 2 to 9 included; nothing here inserts them
     * again.
     */
    @Override
    public void onWipeData(SQLiteDatabase db) {
        db.execSQL("DELETE FROM "
                + Tables.SPEED_DIAL + ";");
    }

    /**
     * Name passed to whatever opens this custom schema, from NAME.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Custom schema version from VERSION, which onUpgrade receives as currentCustomVersion.
     */
    @Override
    public int getDatabaseVersion() {
        return VERSION;
    }

    /**
     * Example: NAME "HtcContacts" and VERSION 16 give "HtcContacts(ver.16)".
     */
    @Override
    public String toString() {
        return NAME + "(ver." + VERSION + ")";
    }

    /**
     * Returns the unrestricted view only when the helper grants access to restricted data and the
     * caller does not demand the restricted view. Every other combination gets
     * view_htc_contacts_restricted, which hides rows whose single_is_restricted is not 0.
     */
    public String getContactView(boolean requireRestrictedView) {
        ContactsDatabaseHelper helper = ContactsDatabaseHelper.getInstance(mContext);
        String contactsTable;
        if (helper.hasAccessToRestrictedData() && !requireRestrictedView) {
            contactsTable = Views.HTC_CONTACTS_ALL;
        } else {
            contactsTable = Views.HTC_CONTACTS_RESTRICTED;
        }
        return contactsTable;
    }

    /**
     * Same as requiring no restricted view, so the result depends only on the helper's access
     * check.
     */
    public String getContactView() {
        return getContactView(false);
    }

    /**
     * The favorites view takes no access decision; it is the same name for every caller.
     */
    public String getFavoriteView() {
        return Views.FAVORITE_ALL;
    }

    /**
     * Returns a new set on each call holding two accounts: the device-only account and the pcsc
     * account whose settings row bootstrap inserts.
     */
    @Override
    public Set<Account> getValidAccounts() {
        Set<Account> accounts = new HashSet<Account>();
        // htc my contact account
        accounts.add(new Account(ACCOUNT_NAME_MY_CONTACT,
                ACCOUNT_TYPE_MY_CONTACT));
        accounts.add(new Account("pcsc",
                "com.htc.android.pcsc"));
        return accounts;
    }

    /**
     * Returns the cached value without querying; -1 until one of the my-contact methods has run in
     * this process.
     */
    public static long getMyContactCardRawId() {
        return mMyContactCardRawId;

    }

    /**
     * Stays -1 until getMyContactIds finds the row, because the creating method caches only the
     * raw id.
     */
    public static long getMyContactCardId() {
        return mMyContactCardId;
    }

    /**
     * Returns a Bundle with "_id" (raw contact id) and "contact_id". A null db yields an empty
     * bundle. Both caches at 0 or above are returned without a query; otherwise the raw contact is
     * looked up by name, type and source id, and the first row fills both caches. With no matching
     * row the bundle stays empty and the caches keep their values.
     */
    public static Bundle getMyContactIds(SQLiteDatabase db) {
        Bundle bundleIds = new Bundle();

        if (null != db) {
            if (mMyContactCardRawId >= 0 && mMyContactCardId >= 0) {
                // Already called
                bundleIds.putLong("_id", mMyContactCardRawId);

                bundleIds.putLong("contact_id", mMyContactCardId);

            } else {

                // build query
                StringBuilder sb = new StringBuilder();
                sb.append(" SELECT ")
                        .append("_id")
                        .append(", ")
                        .append("contact_id")
                        .append(" FROM ")
                        .append("raw_contacts")
                        .append(" ")
                        .append("WHERE")
                        .append(" ")
                        .append("account_name")
                        .append("=?")
                        .append(" ")
                        .append("AND")
                        .append(" ")
                        .append("account_type")
                        .append("=?")
                        .append(" ")
                        .append("AND")
                        .append(" ")
                        .append("sourceid")
                        .append("=?");

                String rawQueryStr = sb.toString();
                // Values are bound to the three ? placeholders in the order the WHERE clause lists
                // them: name, type, source id.
                String[] selectionArgs = {
                        ACCOUNT_NAME_MY_CONTACT,
                        ACCOUNT_TYPE_MY_CONTACT,
                        SOURCE_ID_MY_CONTACT
                };

                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(rawQueryStr, selectionArgs);
                    if (null != cursor) {
                        // Only the first matching row is read; later matches are ignored.
                        if (cursor.moveToFirst()) {
                            mMyContactCardRawId = cursor.getLong(0);
                            mMyContactCardId = cursor.getLong(1);
                            bundleIds.putLong("_id", mMyContactCardRawId);
                            bundleIds.putLong("contact_id", mMyContactCardId);
                        }
                    }

                } finally {
                    // Closed in finally so the cursor is released even if getLong throws.
                    if (null != cursor)
                        cursor.close();
                }
            }
        }

        return bundleIds;
    }

    /**
     * Finds the raw contact of the device-only account by name and type, or creates it. Creation
     * inserts the raw contact, inserts a contact whose name_raw_contact_id points at it, stores an
     * encoded lookup key on the contact, and writes the contact id back into
     * raw_contacts.contact_id. The resulting raw id is cached and returned. SQLiteException is
     * logged and swallowed, and the id stays 0 if it is thrown before one is read.
     */
    static long createMyContactIfNotExists(SQLiteDatabase db) {
        long insertedRawContactId = 0;
        long insertedContactId = 0;

        String rawQueryStr = "SELECT " + "_id" +
                " FROM " + "raw_contacts" +
                " WHERE " + "account_name" +
                "=" + "\'" + ACCOUNT_NAME_MY_CONTACT + "\'" +
                " AND " + "account_type" +
                "='" + ACCOUNT_TYPE_MY_CONTACT + "\'";
        Cursor queryCursor = null;
        try {
            queryCursor = db.rawQuery(rawQueryStr, null);
            ContentValues values = new ContentValues();

            if (null != queryCursor) {
                // The first row wins if several raw contacts of this account exist.
                if (queryCursor.moveToFirst()) {
                    final int indexOfRawContactId = queryCursor.getColumnIndexOrThrow("_id");
                    insertedRawContactId = queryCursor.getLong(indexOfRawContactId);
                }
            }
            // No rawContact >> createMyContact
            if (0 == insertedRawContactId) {
                // Create my contact

                values.put("account_name", ACCOUNT_NAME_MY_CONTACT);
                values.put("account_type", ACCOUNT_TYPE_MY_CONTACT);
                values.put("sourceid", SOURCE_ID_MY_CONTACT);
                values.put("version", 1);
                values.put("dirty", 0);
                values.put("deleted", 0);
                values.put("aggregation_mode", 3);
                values.putNull("sync1");
                values.putNull("sync2");
                values.putNull("sync3");
                values.putNull("sync4");
                // SQLiteDatabase.insert returns the new row id.
                insertedRawContactId = db.insert("raw_contacts", "raw_contacts._id", values);

                if (0 != insertedRawContactId) {
                    values.clear();
                    values.putNull("display_name");
                    values.put("in_visible_group", false);
                    values.put("ext_account_Type", ACCOUNT_TYPE_MY_CONTACT);
                    // name_raw_contact_id is the join key the contacts views use, so the new
                    // contact shows up in view_htc_contacts with this raw contact's name fields.
                    values.put("name_raw_contact_id", insertedRawContactId);

                    insertedContactId = db.insert("contacts", "display_name", values);

                    if (0 != insertedContactId) {
                        // create lookup-key

                        StringBuilder sb_lookup_key = new StringBuilder();
                        // The lookup key is built from the account type, account name, raw id and
                        // source id by ContactLookupKey, then passed through Uri.encode before it
                        // is stored.
                        ContactLookupKey.appendToLookupKey(sb_lookup_key, ACCOUNT_TYPE_MY_CONTACT,
                                ACCOUNT_NAME_MY_CONTACT, insertedRawContactId,
                                SOURCE_ID_MY_CONTACT, null);

                        values.clear();
                        values.put("lookup", Uri.encode(sb_lookup_key.toString()));
                        // update contact
                        StringBuilder undating = new StringBuilder();
                        undating.append("_id").append(" = ").append(insertedContactId);

                        // The contact is inserted first so its id exists for this update and for
                        // the link back below.
                        db.update("contacts", values, undating.toString(), null);
                        values.clear();
                        values.put(
                                "contact_id",
                                Long.valueOf(insertedContactId)
                                );

                        undating = new StringBuilder();
                        undating.append("_id").append("=").append(insertedRawContactId);
                        // Writing contact_id completes the two-way link between the raw contact
                        // and the contact.
                        db.update("raw_contacts", values, undating.toString(), null);
                    }
                }
            }

        } catch (SQLiteException sqliteEx) {
            Log.e(TAG, "SQLiteException @ CreateMyContactIfNotExists:\n" + rawQueryStr, sqliteEx);
        } finally {
            if (null != queryCursor) {
                queryCursor.close();
                queryCursor = null;
            }
        }

        // Updates the cache on every path, whether the id was found, inserted or left at 0.
        mMyContactCardRawId = insertedRawContactId;
        return insertedRawContactId;
    }

    /**
     * Inserts the "HTC Favorite" group if the query finds none.
     *
     * @param db -
     * @return id of the inserted group, or 0
     *
     * @deprecated - temporary
     */
    @SuppressWarnings("unused")
    @Deprecated
    private long createHTCFavoriteIfNotExist(SQLiteDatabase db) {
        long htcFavoriteRawContactId = 0;

        String rawQueryStr = " SELECT " + "title" +
                "  ,  " + "system_id" +
                "   FROM " + "groups" +
                "   WHERE " + "system_id" + " = HTC Favorite";

        Cursor queryCursor = null;
        try
        {
            queryCursor = db.rawQuery(rawQueryStr, null);
            ContentValues values = new ContentValues();
            if (null != queryCursor)
            {
                if (!queryCursor.moveToFirst())
                {
                    // Create HTC Favorite"

                    values.put("title", "HTC Favorite");
                    values.put("system_id", "Favorite_8656150684447252476_6727701920173350445");
                    values.put("deleted", 0);
                    values.put("group_visible", 0);

                    htcFavoriteRawContactId = db.insert("groups",
                            "account_name", values);
                }
            }

        } catch (SQLiteException sqliteEx) {

        } finally {
            if (null != queryCursor) {
                queryCursor.close();
                queryCursor = null;
            }
        }

        return htcFavoriteRawContactId;
    }

    /**
     * Creates the speed-dial table and eight slot rows for locations 2 to 9 with no binding, then
     * two triggers. These clear raw_contact_id and data_id of a slot when its raw contact or data
     * row is deleted, and the slot row itself remains. Example: slot at location 5 bound to data
     * row 42; deleting data row 42 leaves location 5 with both ids NULL. The unbound slot then
     * drops out of the speed-dial subqueries through their deleted = 0 filter.
     */
    private void createSpeedDialTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SPEED_DIAL + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "location INTEGER NOT NULL,"
                + "data_id INTEGER REFERENCES data(_id),"
                + "raw_contact_id INTEGER REFERENCES raw_contacts(_id),"
                + "recordNumber INTEGER," // for sim's sourceId
                + "recordLocation INTEGER" // the SIM record's data9, which the speed-dial queries match
                + ");");

        // init locations 2 to 9
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (2)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (3)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (4)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (5)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (6)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (7)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (8)");
        db.execSQL("INSERT INTO speed_dial ( location ) VALUES (9)");

        // create delete triggers
        db.execSQL(
                "CREATE TRIGGER "
                        + "deleteRawContactAndDropSpeedDial"
                        + " "
                        + "DELETE"
                        + " "
                        + "on "
                        + "raw_contacts"
                        + " "
                        + "BEGIN"
                        + " "
                        + "UPDATE "
                        + Tables.SPEED_DIAL
                        + " "
                        + "SET raw_contact_id = NULL, data_id = NULL"
                        + " "
                        + "WHERE old._id = speed_dial.raw_contact_id;"
                        + " "
                        + "END"
                );

        db.execSQL("CREATE TRIGGER "
                + "deleteDataAndDropSpeedDial"
                + " "
                + "DELETE" + " " + "on " + "data" + " "
                + "BEGIN" + " "
                + "UPDATE " + Tables.SPEED_DIAL
                + " " + "SET raw_contact_id = NULL, data_id = NULL"
                + " " + "WHERE old._id = speed_dial.data_id;"
                + " " + "END"
                );
    }

    /**
     * Pairs of ids in source_id and target_id, both 0 when not given.
     */
    private void createSuggetionExceptionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SUGGEST_EXCEPTION + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "source_id INTEGER NOT NULL DEFAULT 0,"
                + "target_id INTEGER NOT NULL DEFAULT 0"
                + ");");
    }

    /** event instance */
    private void createEventInstanceTable(SQLiteDatabase db) {
        // The UNIQUE constraint rejects a second row with the same data row, time and
        // notify_location, so the same event instance cannot be stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.EVENT_INSTANCE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "data_ref_id INTEGER REFERENCES data(_id),"
                + "time INTEGER NOT NULL DEFAULT 0,"
                + "is_read INTEGER NOT NULL DEFAULT 0,"
                + "notify_location INTEGER NOT NULL,"
                + "UNIQUE(data_ref_id,time,notify_location)"
                + ");");
    }

    /**
     * Drops the display-name index, re-adds and back-fills contacts.display_name, and indexes it
     * again. It then recreates both contacts views and the favorites view, since each creator
     * drops its view before creating it.
     */
    private void handleChangeForEclairToFroyAboutGoogleDBChange(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS contact_display_index;");
        alterTableAddContactDisplayName(db);
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_display_index ON "
                + "contacts" + " (" + "display_name"
                + ");");

        createHtcContactView(db);
        createHtcFavoriteView(db);
    }

    /**
     * Adds contacts.display_name; any exception from the ALTER is swallowed, the existing-column
     * case included. It then drops contact_display_name_updated if present and back-fills the
     * column.
     */
    private void alterTableAddContactDisplayName(SQLiteDatabase db) {
        try {
            db.execSQL("" +
                    "ALTER TABLE " +
                    "contacts" +
                    "  " +
                    "ADD COLUMN" +
                    "   " +
                    "display_name" + " " +
                    "TEXT" +
                    " ");
        } catch (Exception e) {
            // fails if column display_name already exists
        }

        db.execSQL("DROP TRIGGER IF EXISTS contact_display_name_updated");

        fillContactDisplyName(db);
    }

    /**
     * Fills only contacts whose display_name is NULL, copying display_name from the raw contact
     * named by name_raw_contact_id. Example: contact 3 with NULL display_name and
     * name_raw_contact_id 8 gets raw contact 8's display_name. A contact whose name raw contact is
     * missing gets NULL again from the subquery, and non-NULL names are not touched.
     */
    private void fillContactDisplyName(SQLiteDatabase db) {
        String fillingSqlstatement =
                " UPDATE " +
                        "contacts" + " " +
                        "SET" + " " +
                        "display_name" + " = " +
                        " ( " +
                        "SELECT" + " " +
                        "raw_contacts.display_name" +
                        " FROM " +
                        "raw_contacts" + "  " +
                        "WHERE" + " " +
                        "raw_contacts._id" + " " +
                        "= name_raw_contact_id" +
                        " " +
                        ") " +
                        "WHERE" + " " +
                        "contacts.display_name" + " " +
                        "IS NULL;";

        db.execSQL(fillingSqlstatement);
    }

    /**
     * Same layout as the myphonebook table in createHtcSyncTables but with IF NOT EXISTS on the
     * table and its indexes. That lets the version-1 upgrade step run when the table already
     * exists.
     */
    private void createMyPhoneBook(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS myphonebookTracking("
                + "_id INTEGER REFERENCES raw_contacts(_id) PRIMARY KEY,"
                + "_add INTEGER NOT NULL DEFAULT 0 "
                + ",_modify INTEGER NOT NULL DEFAULT 0 "
                + ",_delete INTEGER NOT NULL DEFAULT 0 "
                + ",_syncing INTEGER NOT NULL DEFAULT 0 "
                + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS myphonebookTrackingIndex ON myphonebookTracking(_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS myphonebookTrackingIndex2 ON myphonebookTracking(_syncing);");
    }

  /**
   * Recreates both contacts views from one SELECT that inner-joins contacts to raw_contacts,
   * aliased name_raw_contact, on name_raw_contact_id. A contact with no matching raw contact is
   * absent from both views. display_name comes from contacts, while the name, phonetic and
   * sort-key columns come from the name raw contact. The restricted view adds the
   * single_is_restricted = 0 filter.
   */
  private void createHtcContactView(SQLiteDatabase db) {
    db.execSQL("DROP VIEW IF EXISTS " + HtcCustomOpenHelper.Views.HTC_CONTACTS_ALL);
    db.execSQL("DROP VIEW IF EXISTS " + HtcCustomOpenHelper.Views.HTC_CONTACTS_RESTRICTED);
    String SP = " ";
    // Name-related columns read from the joined raw contact; display_name there is exposed as
    // display_name_pri so it does not clash with contacts.display_name.
    String contactNameColumns = "name_raw_contact"
        + "." + "display_name_source"
        + " AS " + "display_name_source"
        + ", " + "name_raw_contact" + "." + "display_name"
        + " AS " + "display_name_pri"
        + ", " +
        "name_raw_contact" + "." + "display_name_alt"
        + " AS " + "display_name_alt"
        + ", " + "name_raw_contact" + "." + "phonetic_name"
        + " AS " + "phonetic_name"
        + ", " + "name_raw_contact" + "." + "phonetic_name_style"
        + " AS " + "phonetic_name_style"
        + ", " + "name_raw_contact" + "."  + "sort_key"
        + " AS " + "sort_key"
        + ", " + "name_raw_contact" + "."  + "sort_key_alt"
        + " AS " + "sort_key_alt"
        + ", " + "name_raw_contact" + "."  + "contact_in_visible_group"
        + " AS " + "in_visible_group";

    String contactsColumns = ""
        + "contacts" + "." + "_id" + SP + "AS" + SP + "_id"
        + ", " + "contacts" + "." + "display_name" + SP + "AS" + SP
        + "display_name"
        + ", " + contactNameColumns
        + ", " + "photo_id"
        + ", " + "contacts" + "." + "custom_ringtone" + SP
        + "AS" + SP + "custom_ringtone"
        + ", " + "contacts" + "." + "send_to_voicemail" + SP
        + "AS" + SP + "send_to_voicemail"
        + ", " + "contacts" + "." + "times_contacted" + SP
        + "AS" + SP + "times_contacted"
        + ", " + "contacts" + "." + "last_time_contacted" + SP
        + "AS" + SP + "last_time_contacted"
        + ", " + "contacts" + "." + "starred" + SP + "AS" + SP
        + "starred"
        + ", " + "has_phone_number"
        + ", " + "lookup"
        + ", " + "status_update_id"
        + ", " + "ext_account_Type"
        + ", " + "status_update_id";

    String contactsSelect = "SELECT " + contactsColumns +
        " FROM " + "contacts" + " " +
        "JOIN" + " " +
        "raw_contacts" + " AS name_raw_contact" + " " +
        "ON(name_raw_contact_id=name_raw_contact" + "." + "_id" + ")";

    // IF NOT EXISTS has no effect after the DROP VIEW above; the views are always built from the
    // current SELECT.
    db.execSQL("CREATE VIEW IF NOT EXISTS " + Views.HTC_CONTACTS_ALL + " AS " + contactsSelect);
    db.execSQL("CREATE VIEW IF NOT EXISTS " + Views.HTC_CONTACTS_RESTRICTED + " AS " + contactsSelect +
        " WHERE single_is_restricted" + "=" + 0);

  }

  /**
   * Recreates the favorites view. It yields one row for each group with the Favorites title in the
   * device-only account: _id is the constant -1, deleted is 0, title is the literal title, and
   * photo comes from the group. summ_count counts contacts with starred above 0, so three starred
   * contacts give 3 no matter which group they belong to.
   */
  private void createHtcFavoriteView(SQLiteDatabase db) {

    db.execSQL("DROP VIEW IF EXISTS " + Views.FAVORITE_ALL);

    String all_favorite_select = " SELECT    " +
        "(-1)" + "   " +
        "AS  " +
        "_id" + "  " +
        ",   " +
        "'" + "Favorite_8656150684447252476_6727701920173350445" + "'    " +
        "AS  " +
        "title" + "  " +
        ", " + "system_id" + "    " +
        "AS  " +
        "system_id" + "  " +
        ",   " +
        "0  " +
        "AS deleted" + "  " +
        ",  " +
        "(  SELECT count" + "(" + "_id" + ")" +
        "  FROM " + Tables.CONTACTS + " " +
        "WHERE " + "starred" + " > 0 " +
        ")   " +
        "AS  " +
        "summ_count" + "   " +
        ",  " +
        "photo" +
        "      FROM  " +
        "groups" + "     " +
        "WHERE " +
        "title" +
        " = " +
        DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
        + "  AND " +
        "account_name" + " = "
        + DatabaseUtils.sqlEscapeString(HtcCustomOpenHelper.ACCOUNT_NAME_MY_CONTACT) +
        "  AND " +
        "account_type" + " = "
        + DatabaseUtils.sqlEscapeString(HtcCustomOpenHelper.ACCOUNT_TYPE_MY_CONTACT);
    db.execSQL("CREATE VIEW IF NOT EXISTS " + Views.FAVORITE_ALL + " AS " + all_favorite_select);

  }

    @SuppressWarnings("unused")
    private void upgradeFromIncredibleEclairVersion_1(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE groups "
                    + " ADD COLUMN    "
                    + "display_title" + "   "
                    + "TEXT");
        } catch (SQLiteException e) {
            // the display_title column may already exist, so
            // just ignore the error
        }

        String whereClause = "title" + "= ? ";
        String[] whereArgs = new String[1];

        ContentValues cv = new ContentValues();
        cv.put("system_id", "Favorites");
        {
            cv.put("display_title", "Favorites");
        }
        whereArgs[0] = "Favorite_8656150684447252476_6727701920173350445";
        db.update("groups", cv, whereClause, whereArgs);
        cv.clear();
        cv.put("display_title", "VIP");
        whereArgs[0] = "VIP";
        db.update("groups", cv, whereClause, whereArgs);
        cv.clear();
        cv.put("display_title", "Family");
        whereArgs[0] = "System Group: Family";
        db.update("groups", cv, whereClause, whereArgs);
        cv.clear();
        cv.put("display_title", "Friends");
        whereArgs[0] = "System Group: Friends";
        db.update("groups", cv, whereClause, whereArgs);
        cv.clear();
        cv.put("display_title", "Coworkers");
        whereArgs[0] = "System Group: Coworkers";
        db.update("groups", cv, whereClause, whereArgs);

        whereClause = "title" + " " +
                "NOT" + " " +
                "IN" + " " +
                "(" +
                DatabaseUtils.sqlEscapeString("System Group: Coworkers") + "," +
                DatabaseUtils.sqlEscapeString("System Group: Family") + "," +
                DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445") + "," +
                DatabaseUtils.sqlEscapeString("VIP") + "," +
                DatabaseUtils.sqlEscapeString("System Group: Friends") +
                ")" + " " +
                "AND" + " " +
                "account_type" + "<>" + "'" +
                ACCOUNT_TYPE_MY_CONTACT + "'" + " " +
                "AND" + " " +
                "display_title" + " " +
                "IS NULL";

        String updateDisplayTitile = " UPDATE " +
                "groups" + " " +
                "SET " +
                "display_title" + " = " +
                "title" + " " +
                "WHERE" + " " + whereClause;
        try {
            db.execSQL(updateDisplayTitile);
        } catch (SQLiteException e) {
            // just ignore the error
        }
    }

    /**
     * UNIQUE(number) makes a second insert of the same number a constraint conflict; IF NOT EXISTS
     * lets both bootstrap and upgrade call this.
     */
    private static void createIpDialTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "ip_dial" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT, UNIQUE(number)"
                + ");");
    }

    private void updatePhoneticName(SQLiteDatabase db) {
    }

    /**
     * Maps a string one code point at a time through ContactsProvider2.mJpPhoneticMap. A code
     * point found as a key is replaced by its mapped value, and any other code point is copied
     * unchanged. Example: with a map holding only A to B, "AXA" becomes "BXB". A null input or an
     * empty map returns the input itself after an error log.
     */
    public String convertPhoneticNameToHiragana(String strName) {
        if (ContactsProvider2.mJpPhoneticMap.size() == 0 || strName == null) {
            Log.e("Yomigana", "HtcCustomOpenHelper() - Mapping table is empty");
            return strName;
        }
        // Resets the shared buffer so output from an earlier call does not carry over.
        mSb.setLength(0);
        // Steps by Character.charCount, so a code point above U+FFFF, which takes two chars, is
        // looked up once as a whole rather than as two surrogate halves.
        for (int i = 0; i < strName.length(); i += Character.charCount(strName.codePointAt(i))) {
            Integer nCode = (Integer) strName.codePointAt(i);
            Integer nValue = ContactsProvider2.mJpPhoneticMap.get(nCode);
            if (nValue != null) {
                mSb.appendCodePoint(nValue);
            } else {
                // not in map
                mSb.appendCodePoint(nCode);
            }
        }
        return mSb.toString();
    }

}
