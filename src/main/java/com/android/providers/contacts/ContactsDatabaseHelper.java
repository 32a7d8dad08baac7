// Schema of contacts2.db: tables contacts, raw_contacts, data, mimetypes, packages, groups,
// settings, accounts, name_lookup, phone_lookup, agg_exceptions and properties; views view_data,
// view_raw_contacts, view_contacts and view_groups. Column names are ContactsContract's.
// HtcCustomOpenHelper adds its own columns and tables on top (see COpenHelper).
package com.android.providers.contacts;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.android.common.content.SyncStateContentProviderHelper;
import com.galdavik.recovery.ContactsDatabaseErrorHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts database. The app shares one instance, the COpenHelper singleton that
 * {@link #getInstance} hands back.
 */
public class ContactsDatabaseHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "contacts2.db";
    // HtcCustomOpenHelper rebuilds its part of the schema for versions below 99. From 99 up the
    // versions are the vendor line's: 30220 is the one OppoContactDatabaseUpdater brings it to.
    static final int DATABASE_VERSION = 30220;

    /** The number of trailing digits that phone_lookup.min_match holds. */
    private static final int MIN_MATCH = 7;

    public static Context sApplicationContext;

    public interface Tables {
        String CONTACTS = "contacts";
        String RAW_CONTACTS = "raw_contacts";
        String DATA = "data";
        String MIMETYPES = "mimetypes";
        String PACKAGES = "packages";
        String GROUPS = "groups";
        String SETTINGS = "settings";
        String ACCOUNTS = "accounts";
        String NAME_LOOKUP = "name_lookup";
        String PHONE_LOOKUP = "phone_lookup";
        String AGGREGATION_EXCEPTIONS = "agg_exceptions";
        String PROPERTIES = "properties";
        String VIEW_DATA = "view_data";
        String VIEW_RAW_CONTACTS = "view_raw_contacts";
        String VIEW_CONTACTS = "view_contacts";
        String VIEW_GROUPS = "view_groups";
        String VIEW_RAW_ENTITIES = "view_raw_entities";
        String SYNC_STATE = SyncStateContentProviderHelper.SYNC_STATE_TABLE;
    }

    /** The contacts tables of the base schema: wipeData empties them, an old schema drops them. */
    private static final String[] CONTACTS_TABLES = {Tables.CONTACTS, Tables.RAW_CONTACTS,
            Tables.DATA, Tables.MIMETYPES, Tables.PACKAGES, Tables.GROUPS, Tables.SETTINGS,
            Tables.ACCOUNTS, Tables.NAME_LOOKUP, Tables.PHONE_LOOKUP,
            Tables.AGGREGATION_EXCEPTIONS, Tables.PROPERTIES, "ringtones", "search_index"};

    public interface PhoneLookupColumns {
        String MIN_MATCH = "min_match";
    }

    private final SyncStateContentProviderHelper mSyncState = new SyncStateContentProviderHelper();

    private final ConcurrentHashMap<String, Long> mMimetypeCache =
            new ConcurrentHashMap<String, Long>();

    public static synchronized ContactsDatabaseHelper getInstance(Context context) {
        return COpenHelper.getInstance(context);
    }

    ContactsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION,
                new ContactsDatabaseErrorHandler(context.getApplicationContext()));
        sApplicationContext = context.getApplicationContext();
        setWriteAheadLoggingEnabled(isEnableWal(context));
    }

    /** A helper over another file of this schema: the profile's (ProfileDatabaseHelper). */
    protected ContactsDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        sApplicationContext = context.getApplicationContext();
        setWriteAheadLoggingEnabled(isEnableWal(context));
    }

    /** Write-ahead logging, except on a low-RAM device. */
    public static boolean isEnableWal(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null || !am.isLowRamDevice();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    /**
     * The special numbers (special_contacts, filled from the quick-search zip) and the search rows
     * SpecialContactsOrdexIndexHelper writes for them: special_number_order_index (full-text, the
     * dialpad matches its name), special_pinyin_search and customize_search.
     */
    private static void createSpecialContactsTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS special_contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT,"
                + "cn_name TEXT,"
                + "en_name TEXT,"
                + "tw_name TEXT,"
                + "photo_data BLOB,"
                + "searchable TEXT"
                + ");");
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS special_number_order_index"
                + " USING FTS4 (special_id, name, type);");
        db.execSQL("CREATE TABLE IF NOT EXISTS special_pinyin_search ("
                + "_id INTEGER PRIMARY KEY,"
                + "pinyin TEXT,"
                + "spell_index TEXT,"
                + "hanzi_index TEXT,"
                + "digitals TEXT,"
                + "phonebook_bucket INTEGER,"
                + "nt_nine TEXT"
                + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS customize_search ("
                + "_id INTEGER,"
                + "contact_id INTEGER,"
                + "display_name TEXT,"
                + "sort_key TEXT,"
                + "times_contacted INTEGER,"
                + "photo_id INTEGER,"
                + "phone_number TEXT,"
                + "pinyin TEXT,"
                + "spell_index TEXT,"
                + "hanzi_index TEXT,"
                + "digitals TEXT,"
                + "the_order INTEGER,"
                + "data9 INTEGER,"
                + "phonebook_bucket INTEGER,"
                + "nt_nine TEXT"
                + ");");
    }

    private static void createSchema(SQLiteDatabase db) {
        createSpecialContactsTables(db);
        db.execSQL("CREATE TABLE contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name_raw_contact_id INTEGER REFERENCES raw_contacts(_id),"
                + "display_name TEXT,"
                + "photo_id INTEGER REFERENCES data(_id),"
                + "custom_ringtone TEXT,"
                + "send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                + "times_contacted INTEGER NOT NULL DEFAULT 0,"
                + "last_time_contacted INTEGER,"
                + "starred INTEGER NOT NULL DEFAULT 0,"
                + "has_phone_number INTEGER NOT NULL DEFAULT 0,"
                + "lookup TEXT,"
                + "status_update_id INTEGER REFERENCES data(_id),"
                + "single_is_restricted INTEGER NOT NULL DEFAULT 0,"
                + "in_visible_group INTEGER NOT NULL DEFAULT 1"
                + ");");

        db.execSQL("CREATE TABLE raw_contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "is_restricted INTEGER DEFAULT 0,"
                + "account_name TEXT DEFAULT NULL,"
                + "account_type TEXT DEFAULT NULL,"
                + "data_set TEXT DEFAULT NULL,"
                + "account_id INTEGER REFERENCES accounts(_id),"
                + "sourceid TEXT,"
                + "version INTEGER NOT NULL DEFAULT 1,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "contact_id INTEGER REFERENCES contacts(_id),"
                + "aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                + "aggregation_needed INTEGER NOT NULL DEFAULT 1,"
                + "custom_ringtone TEXT,"
                + "send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                + "times_contacted INTEGER NOT NULL DEFAULT 0,"
                + "last_time_contacted INTEGER,"
                + "starred INTEGER NOT NULL DEFAULT 0,"
                + "display_name TEXT,"
                + "display_name_alt TEXT,"
                + "display_name_source INTEGER NOT NULL DEFAULT 0,"
                + "phonetic_name TEXT,"
                + "phonetic_name_style TEXT,"
                + "sort_key TEXT,"
                + "sort_key_alt TEXT,"
                + "contact_in_visible_group INTEGER NOT NULL DEFAULT 0,"
                + "sp INTEGER,"
                + "sns_id TEXT,"
                + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + "backup_id TEXT"
                + ");");
        db.execSQL("CREATE INDEX raw_contacts_contact_id_index ON raw_contacts (contact_id);");
        db.execSQL("CREATE INDEX raw_contacts_source_id_index"
                + " ON raw_contacts (sourceid, account_type, account_name);");

        db.execSQL("CREATE TABLE packages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "package TEXT NOT NULL"
                + ");");

        db.execSQL("CREATE TABLE mimetypes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mimetype TEXT NOT NULL UNIQUE"
                + ");");

        db.execSQL("CREATE TABLE data ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "package_id INTEGER REFERENCES packages(_id),"
                + "mimetype_id INTEGER REFERENCES mimetypes(_id) NOT NULL,"
                + "raw_contact_id INTEGER REFERENCES raw_contacts(_id) NOT NULL,"
                + "is_primary INTEGER NOT NULL DEFAULT 0,"
                + "is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + "data_version INTEGER NOT NULL DEFAULT 0,"
                + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                + "data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                + "data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT,"
                + "data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT"
                + ");");
        db.execSQL("CREATE INDEX data_raw_contact_id ON data (raw_contact_id);");
        db.execSQL("CREATE INDEX data_mimetype_data1_index ON data (mimetype_id, data1);");

        db.execSQL("CREATE TABLE phone_lookup ("
                + "data_id INTEGER REFERENCES data(_id) NOT NULL,"
                + "raw_contact_id INTEGER REFERENCES raw_contacts(_id) NOT NULL,"
                + "normalized_number TEXT NOT NULL,"
                + "min_match TEXT NOT NULL"
                + ");");
        db.execSQL("CREATE INDEX phone_lookup_index"
                + " ON phone_lookup (normalized_number, raw_contact_id, data_id);");
        db.execSQL("CREATE INDEX phone_lookup_min_match_index"
                + " ON phone_lookup (min_match, raw_contact_id, data_id);");

        db.execSQL("CREATE TABLE name_lookup ("
                + "data_id INTEGER REFERENCES data(_id) NOT NULL,"
                + "raw_contact_id INTEGER REFERENCES raw_contacts(_id) NOT NULL,"
                + "normalized_name TEXT NOT NULL,"
                + "name_type INTEGER NOT NULL,"
                + "PRIMARY KEY (data_id, normalized_name, name_type)"
                + ");");
        db.execSQL("CREATE INDEX name_lookup_index"
                + " ON name_lookup (normalized_name, name_type, raw_contact_id, data_id);");
        db.execSQL("CREATE INDEX name_lookup_raw_contact_id_index ON name_lookup (raw_contact_id);");

        db.execSQL("CREATE TABLE agg_exceptions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "type INTEGER NOT NULL,"
                + "raw_contact_id1 INTEGER REFERENCES raw_contacts(_id),"
                + "raw_contact_id2 INTEGER REFERENCES raw_contacts(_id)"
                + ");");
        db.execSQL("CREATE UNIQUE INDEX aggregation_exception_index1"
                + " ON agg_exceptions (raw_contact_id1, raw_contact_id2);");

        db.execSQL("CREATE TABLE groups ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "package_id INTEGER REFERENCES packages(_id),"
                + "account_name TEXT DEFAULT NULL,"
                + "account_type TEXT DEFAULT NULL,"
                + "data_set TEXT DEFAULT NULL,"
                + "account_id INTEGER REFERENCES accounts(_id),"
                + "sourceid TEXT,"
                + "version INTEGER NOT NULL DEFAULT 1,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "title TEXT,"
                + "title_res INTEGER,"
                + "notes TEXT,"
                + "system_id TEXT,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "group_visible INTEGER NOT NULL DEFAULT 0,"
                + "should_sync INTEGER NOT NULL DEFAULT 1,"
                + "auto_add INTEGER NOT NULL DEFAULT 0,"
                + "favorites INTEGER NOT NULL DEFAULT 0,"
                + "group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + "group_ring TEXT"
                + ");");

        db.execSQL("CREATE TABLE settings ("
                + "account_name TEXT NOT NULL,"
                + "account_type TEXT NOT NULL,"
                + "ungrouped_visible INTEGER NOT NULL DEFAULT 0,"
                + "should_sync INTEGER NOT NULL DEFAULT 1,"
                + "PRIMARY KEY (account_name, account_type) ON CONFLICT REPLACE"
                + ");");

        db.execSQL("CREATE TABLE accounts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_name TEXT,"
                + "account_type TEXT"
                + ");");
        // SIM contacts: a SIM account's slot as its data set (SimCommUtils), a SIM raw contact's
        // is_sim mark (MakeSimDBService) and an SDN account's slot (settings, accounts).
        db.execSQL("ALTER TABLE accounts ADD COLUMN data_set TEXT");
        db.execSQL("ALTER TABLE raw_contacts ADD COLUMN is_sim INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE settings ADD COLUMN sim_slot_index INTEGER");
        db.execSQL("ALTER TABLE accounts ADD COLUMN sim_slot_index INTEGER");

        db.execSQL("CREATE TABLE properties ("
                + "property_key TEXT PRIMARY KEY,"
                + "property_value TEXT"
                + ");");

        // The search finder's name index and phone book labels (SFinderSearchHelper's queries).
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS search_index USING FTS4 ("
                + "contact_id INTEGER REFERENCES contacts(_id) NOT NULL,"
                + "content TEXT, name TEXT, tokens TEXT)");
        db.execSQL("ALTER TABLE raw_contacts ADD COLUMN phonebook_label TEXT");
        db.execSQL("ALTER TABLE raw_contacts ADD COLUMN phonebook_label_alt TEXT");

        SyncStateContentProviderHelper.createDatabase(db);
        createViews(db);
        createAsusTables(db);
        createRingtonesTable(db);
        createAccountTriggers(db);
    }

    /** The contacts' ringtones, one a raw contact and type (RingtoneContract, RingtoneManager). */
    private static void createRingtonesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ringtones ("
                + "ringtone_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_id INTEGER REFERENCES contacts(_id),"
                + "raw_contact_id INTEGER REFERENCES raw_contacts(_id),"
                + "is_primary_ringtone INTEGER NOT NULL DEFAULT 0,"
                + "ringtone_type INTEGER NOT NULL DEFAULT 0,"
                + "ringtone TEXT"
                + ");");
    }

    /** The first accounts row of the account that the row %1$s names (none: null name and type). */
    private static final String ACCOUNT_ID_OF = "SELECT _id FROM accounts"
            + " WHERE account_name IS %1$s.account_name AND account_type IS %1$s.account_type"
            + " AND data_set IS %1$s.data_set ORDER BY _id LIMIT 1";

    /**
     * A raw contact or group written without account_id gets the id of its account's accounts row,
     * made when there is none (rows without an account share the row of null name and type), and
     * the same when it moves to another account. The account columns of raw contacts and groups
     * follow their accounts row when it changes.
     */
    private static void createAccountTriggers(SQLiteDatabase db) {
        for (String table : new String[] {Tables.RAW_CONTACTS, Tables.GROUPS}) {
            String pointAtAccount = " BEGIN"
                    + " INSERT INTO accounts (account_name, account_type, data_set)"
                    + " SELECT NEW.account_name, NEW.account_type, NEW.data_set"
                    + " WHERE NOT EXISTS (" + String.format(ACCOUNT_ID_OF, "NEW") + ");"
                    + " UPDATE " + table + " SET account_id=(" + String.format(ACCOUNT_ID_OF, "NEW")
                    + ") WHERE _id=NEW._id; END";
            db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_account_id AFTER INSERT ON "
                    + table + " WHEN NEW.account_id IS NULL" + pointAtAccount);
            db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_account_moved AFTER UPDATE OF"
                    + " account_name, account_type, data_set ON " + table + " WHEN NOT EXISTS"
                    + " (SELECT 1 FROM accounts WHERE _id=NEW.account_id"
                    + " AND account_name IS NEW.account_name AND account_type IS NEW.account_type"
                    + " AND data_set IS NEW.data_set)" + pointAtAccount);
        }
        String follow = " SET account_name=NEW.account_name, account_type=NEW.account_type,"
                + " data_set=NEW.data_set WHERE account_id=NEW._id;";
        db.execSQL("CREATE TRIGGER IF NOT EXISTS accounts_updated AFTER UPDATE OF account_name,"
                + " account_type, data_set ON accounts BEGIN UPDATE raw_contacts" + follow
                + " UPDATE groups" + follow + " END");
    }

    /**
     * The block list, speed-dial list and caller-ID user tags (BlockListProvider,
     * SpeedDialListProvider, AsusCallerIDProvider), the global groups with their link from groups,
     * and the covers (AsusGlobalGroupManager, CoverManager). They outlive an upgrade.
     */
    private static void createAsusTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS blocklist ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "displayname TEXT,"
                + "numbertype INTEGER NOT NULL DEFAULT 0,"
                + "incontacts INTEGER NOT NULL DEFAULT 0,"
                + "contactid INTEGER,"
                + "contactlookup TEXT,"
                + "phoneminmatch TEXT"
                + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS tag_blocklist ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "tag_name TEXT"
                + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS speeddiallist ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "displayname TEXT,"
                + "contactid INTEGER,"
                + "phonenumber TEXT,"
                + "phonetype INTEGER,"
                + "phonetypenumber TEXT,"
                + "dataid INTEGER,"
                + "isSim INTEGER NOT NULL DEFAULT 0"
                + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS usertag_list ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT,"
                + "tag TEXT"
                + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS asus_global_groups ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                + "system_id TEXT,"
                + "cover_uri TEXT"
                + ");");
        db.execSQL("ALTER TABLE groups ADD COLUMN global_id INTEGER;");
        db.execSQL("ALTER TABLE groups ADD COLUMN cover_uri TEXT;");
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts_cover_setting ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_id INTEGER,"
                + "raw_contact_id INTEGER,"
                + "cover_uri TEXT,"
                + "cover_type INTEGER"
                + ");");
    }

    private static void createViews(SQLiteDatabase db) {
        String contactColumns = "contacts.photo_id AS photo_id,"
                + "contacts.lookup AS lookup,"
                + "contacts.has_phone_number AS has_phone_number,"
                + "contacts.in_visible_group AS in_visible_group,"
                + "contacts.starred AS starred,"
                + "contacts.times_contacted AS times_contacted,"
                + "contacts.last_time_contacted AS last_time_contacted,"
                + "contacts.custom_ringtone AS custom_ringtone,"
                + "contacts.send_to_voicemail AS send_to_voicemail,"
                + "name_raw_contact.display_name AS display_name,"
                + "name_raw_contact.display_name_alt AS display_name_alt,"
                + "name_raw_contact.display_name_source AS display_name_source,"
                + "name_raw_contact.phonetic_name AS phonetic_name,"
                + "name_raw_contact.phonetic_name_style AS phonetic_name_style,"
                + "name_raw_contact.sort_key AS sort_key,"
                + "name_raw_contact.sort_key_alt AS sort_key_alt";
        String syncColumns = "account_name, account_type, data_set, account_id, sourceid, version,"
                + " dirty, sync1, sync2, sync3, sync4";
        String dataColumns = "data.is_primary AS is_primary,"
                + "data.is_super_primary AS is_super_primary,"
                + "data.data_version AS data_version,"
                + "data.data1 AS data1, data.data2 AS data2, data.data3 AS data3,"
                + "data.data4 AS data4, data.data5 AS data5, data.data6 AS data6,"
                + "data.data7 AS data7, data.data8 AS data8, data.data9 AS data9,"
                + "data.data10 AS data10, data.data11 AS data11, data.data12 AS data12,"
                + "data.data13 AS data13, data.data14 AS data14, data.data15 AS data15,"
                + "data.data_sync1 AS data_sync1, data.data_sync2 AS data_sync2,"
                + "data.data_sync3 AS data_sync3, data.data_sync4 AS data_sync4";

        db.execSQL("CREATE VIEW view_data AS SELECT "
                + "data._id AS _id,"
                + "data.raw_contact_id AS raw_contact_id,"
                + "raw_contacts.contact_id AS contact_id,"
                + "data.package_id AS package_id,"
                + "packages.package AS res_package,"
                + "data.mimetype_id AS mimetype_id,"
                + "mimetypes.mimetype AS mimetype,"
                + dataColumns + ","
                + "raw_contacts.account_name AS account_name,"
                + "raw_contacts.account_type AS account_type,"
                + "raw_contacts.data_set AS data_set,"
                + "raw_contacts.sourceid AS sourceid,"
                + "raw_contacts.version AS version,"
                + "raw_contacts.dirty AS dirty,"
                + "raw_contacts.deleted AS deleted,"
                + "raw_contacts.sync1 AS sync1, raw_contacts.sync2 AS sync2,"
                + "raw_contacts.sync3 AS sync3, raw_contacts.sync4 AS sync4,"
                + "groups.sourceid AS group_sourceid,"
                + contactColumns
                + " FROM data"
                + " JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
                + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
                + " LEFT OUTER JOIN contacts ON (raw_contacts.contact_id = contacts._id)"
                + " LEFT OUTER JOIN raw_contacts AS name_raw_contact"
                + " ON (contacts.name_raw_contact_id = name_raw_contact._id)"
                + " LEFT OUTER JOIN packages ON (data.package_id = packages._id)"
                + " LEFT OUTER JOIN groups ON (mimetypes.mimetype = '"
                + GroupMembership.CONTENT_ITEM_TYPE + "' AND groups._id = data.data1)");

        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT "
                + "_id, contact_id, deleted, aggregation_mode,"
                + " display_name, display_name_alt, display_name_source,"
                + " phonetic_name, phonetic_name_style, sort_key, sort_key_alt,"
                + " times_contacted, last_time_contacted, starred, custom_ringtone,"
                + " send_to_voicemail, " + syncColumns
                + " FROM raw_contacts");

        db.execSQL("CREATE VIEW view_contacts AS SELECT "
                + "contacts._id AS _id,"
                + "contacts.name_raw_contact_id AS name_raw_contact_id,"
                + contactColumns
                + " FROM contacts JOIN raw_contacts AS name_raw_contact"
                + " ON (contacts.name_raw_contact_id = name_raw_contact._id)");

        db.execSQL("CREATE VIEW view_groups AS SELECT "
                + "groups._id AS _id, " + syncColumns + ","
                + " title, title_res, packages.package AS res_package, notes, system_id,"
                + " deleted, group_visible, should_sync, auto_add, favorites, group_is_read_only,"
                + " group_ring"
                + " FROM groups LEFT OUTER JOIN packages ON (groups.package_id = packages._id)");

        // Every raw contact with each of its data rows (or one row of nulls when it has none),
        // as the recovery (AllAccountsRawQuery) reads them.
        db.execSQL("CREATE VIEW view_raw_entities AS SELECT "
                + "raw_contacts._id AS _id, raw_contacts.sourceid AS sourceid,"
                + " raw_contacts.backup_id AS backup_id, raw_contacts.dirty AS dirty,"
                + " raw_contacts.deleted AS deleted, raw_contacts.starred AS starred,"
                + " raw_contacts.sync1 AS sync1, raw_contacts.sync2 AS sync2,"
                + " raw_contacts.sync3 AS sync3, raw_contacts.sync4 AS sync4,"
                + " raw_contacts.account_name AS account_name,"
                + " raw_contacts.account_type AS account_type,"
                + " raw_contacts.data_set AS data_set,"
                + " data._id AS data_id, mimetypes.mimetype AS mimetype,"
                + dataColumns
                + " FROM raw_contacts"
                + " LEFT OUTER JOIN data ON (data.raw_contact_id = raw_contacts._id)"
                + " LEFT OUTER JOIN mimetypes ON (data.mimetype_id = mimetypes._id)");
    }

    /**
     * No earlier schema of this helper exists; an older database (below 99) gets the base schema
     * anew, on which HtcCustomOpenHelper then bootstraps its own part. A database of the vendor
     * line (99 and up) keeps its rows: its accounts take this schema's shape (upgradeAccounts), the
     * upgrade is handed to the customize updaters of the contacts, the call log and the call
     * recordings, whose tables this file holds, and the views are made anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= 99) {
            upgradeAccounts(db);
            for (ICustomizeDatabaseUpdater updater : new ICustomizeDatabaseUpdater[] {
                    CustomizeDatabaseUpdaterFactory.createContactType(db, oldVersion, newVersion),
                    CustomizeDatabaseUpdaterFactory.createCallLogType(db, oldVersion, newVersion),
                    CustomizeDatabaseUpdaterFactory.createCallRecordingType()}) {
                updater.bindData(sApplicationContext, db);
                updater.onUpgrade(sApplicationContext, this, db, oldVersion, newVersion);
            }
            createRingtonesTable(db);
        }
        for (String view : new String[] {Tables.VIEW_DATA, Tables.VIEW_RAW_CONTACTS,
                Tables.VIEW_CONTACTS, Tables.VIEW_GROUPS, Tables.VIEW_RAW_ENTITIES}) {
            db.execSQL("DROP VIEW IF EXISTS " + view);
        }
        if (oldVersion >= 99) {
            createViews(db);
            return;
        }
        for (String table : CONTACTS_TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SYNC_STATE);
        mMimetypeCache.clear();
        createSchema(db);
    }

    /**
     * A vendor-line database made before accounts._id became the key gets the accounts shape of
     * createSchema, ahead of the updaters, so that their changes to accounts carry the contacts:
     * accounts made anew with its rows, account_id in raw_contacts and groups pointing at the row
     * of their account (made when missing), and the triggers.
     */
    private static void upgradeAccounts(SQLiteDatabase db) {
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM pragma_table_info(?)"
                + " WHERE name='_id' AND pk=1", new String[] {Tables.ACCOUNTS}) == 0) {
            String columns = "account_name, account_type, data_set, sim_slot_index";
            db.execSQL("CREATE TEMP TABLE accounts_old AS SELECT " + columns + " FROM accounts");
            db.execSQL("DROP TABLE accounts");
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sim_slot_index INTEGER)");
            db.execSQL("INSERT INTO accounts (" + columns + ") SELECT * FROM accounts_old");
            db.execSQL("DROP TABLE accounts_old");
        }
        for (String table : new String[] {Tables.RAW_CONTACTS, Tables.GROUPS}) {
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM pragma_table_info(?)"
                    + " WHERE name='account_id'", new String[] {table}) == 0) {
                db.execSQL("ALTER TABLE " + table
                        + " ADD COLUMN account_id INTEGER REFERENCES accounts(_id)");
            }
            db.execSQL("INSERT INTO accounts (account_name, account_type, data_set)"
                    + " SELECT DISTINCT account_name, account_type, data_set FROM " + table
                    + " AS t WHERE NOT EXISTS (" + String.format(ACCOUNT_ID_OF, "t") + ")");
            db.execSQL("UPDATE " + table + " SET account_id=(" + String.format(ACCOUNT_ID_OF, table)
                    + ") WHERE account_id IS NULL OR account_id NOT IN (SELECT _id FROM accounts)");
        }
        createAccountTriggers(db);
    }

    /** Deletes every row of the contacts tables. */
    public void wipeData() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : CONTACTS_TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        mMimetypeCache.clear();
    }

    /** Only this app's own process sees restricted raw contacts. */
    public boolean hasAccessToRestrictedData() {
        return Binder.getCallingUid() == Process.myUid();
    }

    /** The accounts' sync states (ContactsContract.SyncState), in the _sync_state table. */
    public SyncStateContentProviderHelper getSyncState() {
        return mSyncState;
    }

    public String getDataView() {
        return Tables.VIEW_DATA;
    }

    public String getGroupView() {
        return Tables.VIEW_GROUPS;
    }

    public String getRawContactView() {
        return Tables.VIEW_RAW_CONTACTS;
    }

    public String getContactView() {
        return Tables.VIEW_CONTACTS;
    }

    /** The id of the mimetype, added to the mimetypes table when it is new. */
    public long getMimeTypeId(String mimetype) {
        return getMimeTypeId(getWritableDatabase(), mimetype);
    }

    public long lookupMimeTypeId(String mimetype, SQLiteDatabase db) {
        return getMimeTypeId(db, mimetype);
    }

    /**
     * Ids are cached only outside a transaction: a row added inside one goes again if the
     * transaction rolls back, and its id may then come to name another mimetype.
     */
    public long getMimeTypeId(SQLiteDatabase db, String mimetype) {
        Long id = mMimetypeCache.get(mimetype);
        if (id == null) {
            ContentValues values = new ContentValues();
            values.put("mimetype", mimetype);
            db.insertWithOnConflict(Tables.MIMETYPES, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            id = DatabaseUtils.longForQuery(db, "SELECT _id FROM mimetypes WHERE mimetype=?",
                    new String[] {mimetype});
            if (!db.inTransaction()) {
                mMimetypeCache.put(mimetype, id);
            }
        }
        return id;
    }

    public long getMimeTypeIdForEmail() {
        return getMimeTypeId(Email.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForWebSite() {
        return getMimeTypeId(Website.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForStructuredPostal() {
        return getMimeTypeId(StructuredPostal.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForIm() {
        return getMimeTypeId(Im.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForNote() {
        return getMimeTypeId(Note.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForEvent() {
        return getMimeTypeId(Event.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForStructuredName() {
        return getMimeTypeId(StructuredName.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForPhone() {
        return getMimeTypeId(Phone.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForNickname() {
        return getMimeTypeId(Nickname.CONTENT_ITEM_TYPE);
    }

    public long getMimeTypeIdForOrganization() {
        return getMimeTypeId(Organization.CONTENT_ITEM_TYPE);
    }

    /** The contact of the raw contact, or 0 when it has none. */
    public long getContactId(long rawContactId) {
        Cursor c = getReadableDatabase().query(Tables.RAW_CONTACTS, new String[] {"contact_id"},
                "_id=?", new String[] {String.valueOf(rawContactId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public String getCurrentCountryIso() {
        return new CountryMonitor(sApplicationContext).getCountryIso();
    }

    /** The length of phone_lookup.min_match, as text. */
    public String getMinMatchParameter() {
        return String.valueOf(MIN_MATCH);
    }

    /** The stored value of the property, or defaultValue when it has none. */
    public String getProperty(String key, String defaultValue) {
        Cursor c = getReadableDatabase().query(Tables.PROPERTIES,
                new String[] {"property_value"}, "property_key=?", new String[] {key},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public static void copyStringValue(ContentValues toValues, String toKey,
            ContentValues fromValues, String fromKey) {
        if (fromValues.containsKey(fromKey)) {
            toValues.put(toKey, fromValues.getAsString(fromKey));
        }
    }

    public static void copyLongValue(ContentValues toValues, String toKey,
            ContentValues fromValues, String fromKey) {
        if (fromValues.containsKey(fromKey)) {
            toValues.put(toKey, fromValues.getAsLong(fromKey));
        }
    }
}
