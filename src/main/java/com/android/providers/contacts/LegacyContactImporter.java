package com.android.providers.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Imports the old contacts database (contacts.db of the people provider: people, phones,
 * contact_methods, groups, groupmembership, photos) into the provider's database. The steps are
 * overridable; a subclass maps accounts and adds its own data.
 */
public class LegacyContactImporter {
    private static final String TAG = "LegacyContactImporter";

    /** The old database's file name, beside the app's databases. */
    public static final String DATABASE_NAME = "contacts.db";

    protected final Context mContext;
    protected final ContactsProvider2 mContactsProvider;
    protected final NameSplitter mNameSplitter = new NameSplitter();
    protected SQLiteDatabase mSourceDb;
    protected SQLiteDatabase mTargetDb;
    protected boolean mPhoneticNameAvailable;
    protected int mContactCount;
    /** The ids of the people imported, which are their raw contacts' ids. */
    protected final HashSet<Long> mImportPeopleIdList = new HashSet<Long>();

    protected long mStructuredNameMimetypeId;
    protected long mNoteMimetypeId;
    protected long mOrganizationMimetypeId;
    protected long mPhoneMimetypeId;
    protected long mEmailMimetypeId;
    protected long mImMimetypeId;
    protected long mPostalMimetypeId;
    protected long mPhotoMimetypeId;
    protected long mGroupMembershipMimetypeId;
    protected long mEventMimetypeId;

    /** Columns of the old people table; the arrays differ in index 1 and the phonetic name. */
    protected interface PeopleQuery {
        String[] COLUMNS_WITH_DISPLAY_NAME_WITH_PHONETIC_NAME = peopleColumns("display_name", true);
        String[] COLUMNS_WITH_DISPLAY_NAME_WITHOUT_PHONETIC_NAME =
                peopleColumns("display_name", false);
        String[] COLUMNS_WITH_PHONETIC_NAME = peopleColumns("name", true);
        String[] COLUMNS_WITHOUT_PHONETIC_NAME = peopleColumns("name", false);

        int ID = 0;
        int NAME = 1;
        int NOTES = 2;
        int TIMES_CONTACTED = 3;
        int LAST_TIME_CONTACTED = 4;
        int STARRED = 5;
        int CUSTOM_RINGTONE = 9;
        int SEND_TO_VOICEMAIL = 10;
        int _SYNC_ACCOUNT = 11;
        int _SYNC_ID = 12;
        int _SYNC_TIME = 13;
        int _SYNC_DIRTY = 14;
        int EXTRA_GROUP = 15;
        int PHONETIC_NAME = 16;
    }

    /** The people columns with the name column at index 1, and phonetic_name last if asked. */
    private static String[] peopleColumns(String nameColumn, boolean withPhoneticName) {
        String[] columns = {"_id", nameColumn, "notes", "times_contacted",
                "last_time_contacted", "starred", "primary_phone", "primary_organization",
                "primary_email", "custom_ringtone", "send_to_voicemail", "_sync_account",
                "_sync_id", "_sync_time", "_sync_dirty", "extra_group"};
        if (!withPhoneticName) {
            return columns;
        }
        String[] withPhonetic = Arrays.copyOf(columns, columns.length + 1);
        withPhonetic[columns.length] = "phonetic_name";
        return withPhonetic;
    }

    public LegacyContactImporter(Context context, ContactsProvider2 contactsProvider) {
        mContext = context;
        mContactsProvider = contactsProvider;
    }

    /** The old database's file. */
    public File getSourceFile() {
        return mContext.getDatabasePath(DATABASE_NAME);
    }

    /**
     * Imports the old database in one transaction; a failure rolls it back. Returns whether the
     * import went through.
     */
    public boolean importContacts() {
        File source = getSourceFile();
        if (!source.exists()) {
            return false;
        }
        mSourceDb = SQLiteDatabase.openDatabase(source.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        ContactsDatabaseHelper helper = mContactsProvider.getDatabaseHelper();
        mTargetDb = helper.getWritableDatabase();
        try {
            mPhoneticNameAvailable = hasColumn("people", "phonetic_name");
            mStructuredNameMimetypeId = helper.getMimeTypeId(StructuredName.CONTENT_ITEM_TYPE);
            mNoteMimetypeId = helper.getMimeTypeId(Note.CONTENT_ITEM_TYPE);
            mOrganizationMimetypeId = helper.getMimeTypeId(Organization.CONTENT_ITEM_TYPE);
            mPhoneMimetypeId = helper.getMimeTypeId(Phone.CONTENT_ITEM_TYPE);
            mEmailMimetypeId = helper.getMimeTypeId(Email.CONTENT_ITEM_TYPE);
            mImMimetypeId = helper.getMimeTypeId(Im.CONTENT_ITEM_TYPE);
            mPostalMimetypeId = helper.getMimeTypeId(StructuredPostal.CONTENT_ITEM_TYPE);
            mPhotoMimetypeId = helper.getMimeTypeId(Photo.CONTENT_ITEM_TYPE);
            mGroupMembershipMimetypeId = helper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
            mEventMimetypeId = helper.getMimeTypeId(Event.CONTENT_ITEM_TYPE);

            mTargetDb.beginTransaction();
            try {
                try {
                    wipeUserData();
                } catch (SQLiteException e) {
                    // A table this database does not have; the others are empty now.
                    Log.w(TAG, "wipe: " + e.getMessage());
                }
                importGroups();
                importPeople();
                importPhones();
                importContactMethods();
                importGroupMemberships();
                importPhotos();
                importOtherData();
                addPredefinedData();
                // Each imported raw contact's contact takes its name, lookup key and flags.
                for (long rawContactId : mImportPeopleIdList) {
                    mContactsProvider.mContactAggregator.aggregateRawContact(mTargetDb, rawContactId);
                }
                mTargetDb.setTransactionSuccessful();
            } finally {
                mTargetDb.endTransaction();
            }
            Log.i(TAG, "imported " + mContactCount + " contacts");
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "legacy import failed", e);
            return false;
        } finally {
            mSourceDb.close();
        }
    }

    private boolean hasTable(String table) {
        return DatabaseUtils.longForQuery(mSourceDb,
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[] {table}) > 0;
    }

    private boolean hasColumn(String table, String column) {
        try (Cursor c = mSourceDb.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return c.getColumnIndex(column) >= 0;
        }
    }

    protected void bindString(SQLiteStatement insert, int index, String value) {
        if (value == null) {
            insert.bindNull(index);
        } else {
            insert.bindString(index, value);
        }
    }

    /** Runs the insert and clears its bindings; returns the new row id. */
    protected long insert(SQLiteStatement insert) {
        long id = insert.executeInsert();
        insert.clearBindings();
        return id;
    }

    protected void importGroups() {
        if (!hasTable("groups")) {
            return;
        }
        SQLiteStatement insert = mTargetDb.compileStatement(
                "INSERT INTO groups(_id,title,notes,system_id,dirty,group_visible,account_name,"
                        + "account_type,sourceid) VALUES (?,?,?,?,?,?,?,?,?)");
        try (Cursor c = mSourceDb.query("groups", new String[] {"_id", "name", "notes",
                "should_sync", "system_id", "_sync_account", "_sync_id", "_sync_dirty"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                insertGroup(c, insert);
            }
        }
    }

    protected void insertGroup(Cursor c, SQLiteStatement insert) {
        insert.bindLong(1, c.getLong(0));
        bindString(insert, 2, c.getString(1));
        bindString(insert, 3, c.getString(2));
        bindString(insert, 4, c.getString(4));
        insert.bindLong(5, c.getLong(7));
        insert.bindLong(6, c.getLong(3));
        String accountType = getAccountType(0);
        bindString(insert, 7, getAccountName(accountType, c.getString(5)));
        bindString(insert, 8, accountType);
        bindString(insert, 9, c.getString(6));
        insert(insert);
    }

    protected void importPeople() {
        SQLiteStatement rawContactInsert = mTargetDb.compileStatement(
                "INSERT INTO raw_contacts(_id,contact_id,custom_ringtone,dirty,"
                        + "last_time_contacted,send_to_voicemail,starred,times_contacted,sync1,sync2,"
                        + "account_name,account_type,sourceid,display_name,contact_in_visible_group)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        SQLiteStatement contactInsert = mTargetDb.compileStatement(
                "INSERT INTO contacts(_id,custom_ringtone,last_time_contacted,send_to_voicemail,"
                        + "starred,times_contacted,display_name) VALUES (?,?,?,?,?,?,?)");
        SQLiteStatement nameInsert = mTargetDb.compileStatement(
                "INSERT INTO data(raw_contact_id,mimetype_id,data1,data4,data2,"
                        + "data5,data3,data6,data10,data9,data8,data7,data11)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        SQLiteStatement noteInsert = mTargetDb.compileStatement(
                "INSERT INTO data(raw_contact_id,mimetype_id,data1) VALUES (?,?,?)");
        String[] projection = mPhoneticNameAvailable ? PeopleQuery.COLUMNS_WITH_PHONETIC_NAME
                : PeopleQuery.COLUMNS_WITHOUT_PHONETIC_NAME;
        try (Cursor c = mSourceDb.query("people", projection, null, null, null, null, null)) {
            while (c.moveToNext()) {
                insertRawContact(c, rawContactInsert);
                insertContact(c, contactInsert);
                insertStructuredName(c, nameInsert);
                insertNote(c, noteInsert);
                mContactCount++;
            }
        }
    }

    /** The raw contact takes the person's id, and so does its contact. */
    protected void insertRawContact(Cursor c, SQLiteStatement insert) {
        long id = c.getLong(PeopleQuery.ID);
        mImportPeopleIdList.add(id);
        String accountType = getAccountType(c.getInt(PeopleQuery.EXTRA_GROUP));
        insert.bindLong(1, id);
        insert.bindLong(2, id);
        bindString(insert, 3, c.getString(PeopleQuery.CUSTOM_RINGTONE));
        insert.bindLong(4, c.getLong(PeopleQuery._SYNC_DIRTY));
        insert.bindLong(5, c.getLong(PeopleQuery.LAST_TIME_CONTACTED));
        insert.bindLong(6, c.getLong(PeopleQuery.SEND_TO_VOICEMAIL));
        insert.bindLong(7, c.getLong(PeopleQuery.STARRED));
        insert.bindLong(8, c.getLong(PeopleQuery.TIMES_CONTACTED));
        bindString(insert, 9, c.getString(PeopleQuery._SYNC_TIME));
        insert.bindNull(10);
        bindString(insert, 11, getAccountName(accountType, c.getString(PeopleQuery._SYNC_ACCOUNT)));
        bindString(insert, 12, accountType);
        bindString(insert, 13, c.getString(PeopleQuery._SYNC_ID));
        bindString(insert, 14, c.getString(PeopleQuery.NAME));
        insert.bindLong(15, 1);
        insert(insert);
    }

    protected void insertContact(Cursor c, SQLiteStatement insert) {
        insert.bindLong(1, c.getLong(PeopleQuery.ID));
        bindString(insert, 2, c.getString(PeopleQuery.CUSTOM_RINGTONE));
        insert.bindLong(3, c.getLong(PeopleQuery.LAST_TIME_CONTACTED));
        insert.bindLong(4, c.getLong(PeopleQuery.SEND_TO_VOICEMAIL));
        insert.bindLong(5, c.getLong(PeopleQuery.STARRED));
        insert.bindLong(6, c.getLong(PeopleQuery.TIMES_CONTACTED));
        bindString(insert, 7, c.getString(PeopleQuery.NAME));
        insert(insert);
    }

    protected void insertStructuredName(Cursor c, SQLiteStatement insert) {
        String name = c.getString(PeopleQuery.NAME);
        if (TextUtils.isEmpty(name)) {
            return;
        }
        long rawContactId = c.getLong(PeopleQuery.ID);
        NameSplitter.Name split = new NameSplitter.Name();
        mNameSplitter.split(split, name);
        insert.bindLong(1, rawContactId);
        insert.bindLong(2, mStructuredNameMimetypeId);
        bindString(insert, 3, name);
        bindString(insert, 4, split.getPrefix());
        bindString(insert, 5, split.getGivenNames());
        bindString(insert, 6, split.getMiddleName());
        bindString(insert, 7, split.getFamilyName());
        bindString(insert, 8, split.getSuffix());
        insert.bindLong(9, 0);
        bindString(insert, 10, mPhoneticNameAvailable ? c.getString(PeopleQuery.PHONETIC_NAME) : null);
        insert.bindNull(11);
        insert.bindNull(12);
        insert.bindLong(13, 0);
        long dataId = insert(insert);
        mContactsProvider.insertNameLookupForStructuredName(rawContactId, dataId, name, 0);
    }

    protected void insertNote(Cursor c, SQLiteStatement insert) {
        String notes = c.getString(PeopleQuery.NOTES);
        if (TextUtils.isEmpty(notes)) {
            return;
        }
        insert.bindLong(1, c.getLong(PeopleQuery.ID));
        insert.bindLong(2, mNoteMimetypeId);
        bindString(insert, 3, notes);
        insert(insert);
    }

    /** Phones of the people imported, with their phone lookups. */
    protected void importPhones() {
        if (!hasTable("phones")) {
            return;
        }
        SQLiteStatement insert = mTargetDb.compileStatement(
                "INSERT INTO data(raw_contact_id,mimetype_id,is_primary,data1,data2,data3,data4)"
                        + " VALUES (?,?,?,?,?,?,?)");
        SQLiteStatement lookupInsert = mTargetDb.compileStatement(
                "INSERT INTO phone_lookup(raw_contact_id,data_id,normalized_number,min_match)"
                        + " VALUES (?,?,?,?)");
        SQLiteStatement hasPhone = mTargetDb.compileStatement(
                "UPDATE contacts SET has_phone_number=1 WHERE _id=?");
        try (Cursor c = mSourceDb.query("phones",
                new String[] {"person", "type", "number", "label", "isprimary"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                long person = c.getLong(0);
                String number = c.getString(2);
                if (!mImportPeopleIdList.contains(person) || TextUtils.isEmpty(number)) {
                    continue;
                }
                String normalized = PhoneNumberUtils.getStrippedReversed(number);
                insert.bindLong(1, person);
                insert.bindLong(2, mPhoneMimetypeId);
                insert.bindLong(3, c.getLong(4));
                bindString(insert, 4, number);
                bindString(insert, 5, c.getString(1));
                bindString(insert, 6, c.getString(3));
                bindString(insert, 7, normalized);
                long dataId = insert(insert);
                lookupInsert.bindLong(1, person);
                lookupInsert.bindLong(2, dataId);
                bindString(lookupInsert, 3, normalized);
                bindString(lookupInsert, 4, PhoneNumberUtils.toCallerIDMinMatch(number));
                insert(lookupInsert);
                hasPhone.bindLong(1, person);
                hasPhone.execute();
            }
        }
    }

    /** Emails, postal addresses and IM handles (kinds 1, 2 and 3) of the people imported. */
    protected void importContactMethods() {
        if (!hasTable("contact_methods")) {
            return;
        }
        SQLiteStatement insert = mTargetDb.compileStatement(
                "INSERT INTO data(raw_contact_id,mimetype_id,is_primary,data1,data2,data3)"
                        + " VALUES (?,?,?,?,?,?)");
        try (Cursor c = mSourceDb.query("contact_methods",
                new String[] {"person", "kind", "data", "type", "label", "isprimary"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                long person = c.getLong(0);
                int kind = c.getInt(1);
                String data = c.getString(2);
                long mimetypeId = kind == 1 ? mEmailMimetypeId
                        : kind == 2 ? mPostalMimetypeId : kind == 3 ? mImMimetypeId : -1;
                if (!mImportPeopleIdList.contains(person) || mimetypeId < 0
                        || TextUtils.isEmpty(data)) {
                    continue;
                }
                insert.bindLong(1, person);
                insert.bindLong(2, mimetypeId);
                insert.bindLong(3, c.getLong(5));
                bindString(insert, 4, data);
                bindString(insert, 5, c.getString(3));
                bindString(insert, 6, c.getString(4));
                long dataId = insert(insert);
                if (kind == 1) {
                    mContactsProvider.insertNameLookupForEmail(person, dataId, data);
                }
            }
        }
    }

    protected void importGroupMemberships() {
        if (!hasTable("groupmembership")) {
            return;
        }
        SQLiteStatement insert = mTargetDb.compileStatement(
                "INSERT INTO data(raw_contact_id,mimetype_id,data1) VALUES (?,?,?)");
        try (Cursor c = mSourceDb.query("groupmembership", new String[] {"person", "group_id"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!mImportPeopleIdList.contains(c.getLong(0))) {
                    continue;
                }
                insert.bindLong(1, c.getLong(0));
                insert.bindLong(2, mGroupMembershipMimetypeId);
                insert.bindLong(3, c.getLong(1));
                insert(insert);
            }
        }
    }

    protected void importPhotos() {
        if (!hasTable("photos")) {
            return;
        }
        SQLiteStatement insert = mTargetDb.compileStatement(
                "INSERT INTO data(raw_contact_id,mimetype_id,data15,data_sync1) VALUES (?,?,?,?)");
        SQLiteStatement update = mTargetDb.compileStatement(
                "UPDATE contacts SET photo_id=? WHERE _id=?");
        try (Cursor c = mSourceDb.query("photos",
                new String[] {"person", "data", "_sync_id", "_sync_account"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                insertPhoto(c, insert, update);
            }
        }
    }

    protected void insertPhoto(Cursor c, SQLiteStatement insert, SQLiteStatement update) {
        if (c.isNull(1) || !mImportPeopleIdList.contains(c.getLong(0))) {
            return;
        }
        insert.bindLong(1, c.getLong(0));
        insert.bindLong(2, mPhotoMimetypeId);
        insert.bindBlob(3, c.getBlob(1));
        bindString(insert, 4, c.getString(2));
        long dataId = insert(insert);
        update.bindLong(1, dataId);
        update.bindLong(2, c.getLong(0));
        update.execute();
    }

    /** Data of the old database beyond the people provider's own tables; none here. */
    protected void importOtherData() {
    }

    /** The account type of a person's account kind; the base keeps people without an account. */
    protected String getAccountType(int extAccount) {
        return null;
    }

    protected String getAccountName(String accountType, String accountName) {
        return accountType == null ? null : accountName;
    }

    /** Empties the target's user data before the import. */
    protected void wipeUserData() {
        mTargetDb.execSQL("DELETE FROM contacts;");
        mTargetDb.execSQL("DELETE FROM raw_contacts;");
        mTargetDb.execSQL("DELETE FROM data;");
        mTargetDb.execSQL("DELETE FROM phone_lookup;");
        mTargetDb.execSQL("DELETE FROM name_lookup;");
        mTargetDb.execSQL("DELETE FROM groups;");
        mTargetDb.execSQL("DELETE FROM agg_exceptions;");
    }

    /** Data a new database starts with; the base adds none. */
    protected void addPredefinedData() {
    }
}
