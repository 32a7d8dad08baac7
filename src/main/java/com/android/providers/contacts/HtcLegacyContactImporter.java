/*
 * Moves contact data from a legacy source database (mSourceDb) into the newer contacts schema
 * (mTargetDb) by overriding the base importer's steps for groups, people, contact rows, photos,
 * account mapping, wiping and predefined data, and by adding events, own-contact card and
 * tracking-table copies. Source rows are read through cursors and written with compiled
 * SQLiteStatements or ContentValues, using mimetype ids and helper methods inherited from
 * LegacyContactImporter. addPredefinedData must create the own contact before importMyContactCard
 * runs, and importOtherData runs importEvent and then importPCSCTrackingTable. Group and people
 * imports tag rows with account types derived from the source extra_group value.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.providers.contacts.HtcUtils.ThumbnailUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Subclass of LegacyContactImporter that keeps the base import flow but swaps in its own SQL,
 * column positions and account mapping for each overridden step.
 */
public class HtcLegacyContactImporter extends LegacyContactImporter {
    /**
     * Account types returned by getAccountType for extra_group 0, 1 and any other value
     * respectively; the OUTLOOK pair is also the fixed account given to every imported group and
     * to the settings row.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String EXCHANGE_ACCOUNT_TYPE = "com.htc.android.mail.eas";
    public static final String OUTLOOK_ACCOUNT_NAME = "pcsc";
    public static final String OUTLOOK_ACCOUNT_TYPE = "com.htc.android.pcsc";
    /**
     * Same provider object handed to super, kept with its subclass type so the aggregator and
     * getDataRowHandler can be reached.
     */
    private HtcContactsProvider2 mHtcContactProvider;
    /**
     * Passed with every photo to ThumbnailUtils.updatePeopleThumbnail; nothing in this class
     * assigns it, so it is null unless set elsewhere in the package.
     */
    byte[] mOverlayIcon;

    public HtcLegacyContactImporter(Context context, HtcContactsProvider2 contactsProvider) {
        super(context, contactsProvider);
        mHtcContactProvider = contactsProvider;
    }

    /**
     * Groups insert SQL plus 1-based bind indexes; SQLiteStatement parameters start at 1, and each
     * index must match its column's position in INSERT_SQL.
     */
    protected interface HtcGroupsInsert {
        public static final String INSERT_SQL = "INSERT INTO groups(_id,title,notes,system_id,dirty,"
                + "group_visible,account_name,account_type,sourceid ,  display_title  , photo)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";

        int ID = 1;
        int TITLE = 2;
        int NOTES = 3;
        int SYSTEM_ID = 4;
        int DIRTY = 5;
        int GROUP_VISIBLE = 6;
        int ACCOUNT_NAME = 7;
        int ACCOUNT_TYPE = 8;
        int SOURCE_ID = 9;
        int DISPLAY_TITLE = 10;
        int PHOTO = 11;
    }

    /**
     * Projection of the source groups table with 0-based cursor indexes that must follow the
     * COLUMNS order.
     */
    protected interface HtcGroupsQuery {
        String TABLE = "groups";

        String[] COLUMNS = { "_id", "name",
                "notes", "should_sync",
                "system_id", "_sync_account",
                "_sync_id", "_sync_dirty",
                "photo" };

        int ID = 0;
        int NAME = 1;
        int NOTES = 2;
        int SHOULD_SYNC = 3;
        int SYSTEM_ID = 4;
        int _SYNC_ACCOUNT = 5;
        int _SYNC_ID = 6;
        int _SYNC_DIRTY = 7;
        int PHOTO = 8;
    }

    /**
     * Compiles the insert once and reuses it for every source group; the cursor is closed in
     * finally even if an insert throws.
     */
    @Override
    protected void importGroups() {

        final SQLiteStatement insert = mTargetDb
                .compileStatement(HtcGroupsInsert.INSERT_SQL);

        Cursor cursor = mSourceDb.query(HtcGroupsQuery.TABLE,
                HtcGroupsQuery.COLUMNS, null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                insertGroup(cursor, insert);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true only for the two exact titles below; a null title gives false, so untitled
     * groups are imported. The second argument does not change the result.
     */
    private boolean isUselessPredefinedGroup(String systemGroup,
            String pcscSystemId) {
        boolean result = false;
        if (systemGroup != null) {
            if (systemGroup.equals("System Group: PC")
                    || systemGroup.equals("System Group: Exchange")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Copies one source group, skipping the two titles matched above. Every imported group is
     * placed under OUTLOOK_ACCOUNT_NAME and OUTLOOK_ACCOUNT_TYPE and marked visible, whatever its
     * source account, and the source name fills both title and display_title.
     */
    @Override
    protected void insertGroup(Cursor cursor, SQLiteStatement insert) {
        final long groupId = cursor.getLong(HtcGroupsQuery.ID);
        // Read from the system_id column, not _sync_id; it only feeds the skip check.
        String sourceId = cursor.getString(HtcGroupsQuery.SYSTEM_ID);
        String title = cursor.getString(HtcGroupsQuery.NAME);

        if (isUselessPredefinedGroup(title, sourceId)) {
            return;
        }

        // The source _id is kept, so the group has the same id in the target.
        insert.bindLong(HtcGroupsInsert.ID, groupId);
        bindString(insert, HtcGroupsInsert.TITLE, title);
        bindString(insert, HtcGroupsInsert.NOTES, cursor
                .getString(HtcGroupsQuery.NOTES));
        bindString(insert, HtcGroupsInsert.SYSTEM_ID, cursor
                .getString(HtcGroupsQuery.SYSTEM_ID));
        // The dirty flag is carried over from the source _sync_dirty column.
        insert.bindLong(HtcGroupsInsert.DIRTY, cursor
                .getLong(HtcGroupsQuery._SYNC_DIRTY));
        insert
                .bindLong(HtcGroupsInsert.GROUP_VISIBLE, 1L);

        bindString(insert, HtcGroupsInsert.ACCOUNT_NAME, OUTLOOK_ACCOUNT_NAME);
        bindString(insert, HtcGroupsInsert.ACCOUNT_TYPE, OUTLOOK_ACCOUNT_TYPE);

        // duplicate title
        bindString(insert, HtcGroupsInsert.DISPLAY_TITLE, cursor
                .getString(HtcGroupsQuery.NAME));

        // A null or zero-length blob is treated alike and stores NULL in photo; a non-empty one is
        // stored and also written to a resized thumbnail file keyed by the group title.
        byte[] photo = cursor.getBlob(HtcGroupsQuery.PHOTO);
        if (photo != null && photo.length > 0) {
            insert.bindBlob(HtcGroupsInsert.PHOTO, photo);
            ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(
                    mContactsProvider.getContext(), title, photo);
        } else {
            insert.bindNull(HtcGroupsInsert.PHOTO);
        }

        insert(insert);
    }

    /**
     * Imports source people in two passes, both limited to extra_group = 2: first rows whose name
     * is NULL, which get raw contact, contact and note rows but no structured name, then named
     * rows, which also get a structured name. After each row the aggregator recomputes that raw
     * contact's lookup key and mContactCount grows by one.
     */
    @Override
    protected void importPeople() {

        final SQLiteStatement rawContactInsert = mTargetDb
                .compileStatement("INSERT INTO raw_contacts(_id,contact_id,custom_ringtone,dirty,"
                        + "last_time_contacted,send_to_voicemail,starred,times_contacted,sync1,sync2,"
                        + "account_name,account_type,sourceid,display_name,contact_in_visible_group)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Uses HtcContactsInsert so insertContact can bind its eight parameters, including the
        // extra account type column.
        final SQLiteStatement contactInsert = mTargetDb
                .compileStatement(HtcContactsInsert.INSERT_SQL);
        final SQLiteStatement structuredNameInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,data1,data4,data2,"
                        + "data5,data3,data6,data10,data9,data8,data7,data11)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");

        final SQLiteStatement noteInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,data1) VALUES (?,?,?)");

        final ContactAggregator aggregator = mHtcContactProvider.mContactAggregator;

        // First import contacts with no name
        String[] projection = mPhoneticNameAvailable ? PeopleQuery.COLUMNS_WITH_DISPLAY_NAME_WITH_PHONETIC_NAME
                : PeopleQuery.COLUMNS_WITH_DISPLAY_NAME_WITHOUT_PHONETIC_NAME;

        Cursor cursor = mSourceDb.query("people", projection,
                "name IS NULL AND extra_group = 2", null, null, null,
                null);
        // Looked up by name because its position depends on which projection was chosen.
        int extraGroupColumnIndex = cursor
                .getColumnIndex("extra_group");
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the source person _id, which becomes the raw contact id passed to
                // the aggregator.
                final long rawContactId = cursor.getLong(0);
                cursor.getInt(extraGroupColumnIndex);
                insertRawContact(cursor, rawContactInsert);
                insertContact(cursor, contactInsert);
                insertNote(cursor, noteInsert);
                // Runs only after all inserts for the row, so the raw contact already exists in
                // the target when its lookup key is computed.
                aggregator.updateLookupKeyForRawContact(mTargetDb,
                        rawContactId);
                mContactCount++;
            }
        } finally {
            cursor.close();
        }

        // The named pass uses the projections without the display-name columns.
        projection = mPhoneticNameAvailable ? PeopleQuery.COLUMNS_WITH_PHONETIC_NAME
                : PeopleQuery.COLUMNS_WITHOUT_PHONETIC_NAME;

        // Now do the real contacts
        cursor = mSourceDb.query("people", projection,
                "name IS NOT NULL AND extra_group = 2", null, null, null,
                null);
        // Looked up again because the projection changed between passes.
        extraGroupColumnIndex = cursor
                .getColumnIndex("extra_group");

        try {
            while (cursor.moveToNext()) {
                final long rawContactId = cursor.getLong(0);
                int extraGroup = cursor.getInt(extraGroupColumnIndex);
                // Logs every named row at verbose level, including its name.
                Log.v("HtcLegacyContactImporter", "extra_group?  " + extraGroup + "   name? "
                        + cursor.getString(1));
                insertRawContact(cursor, rawContactInsert);
                insertContact(cursor, contactInsert);
                // Only this pass inserts a structured name, since rows from the first pass have no
                // name to split.
                insertStructuredName(cursor, structuredNameInsert);
                insertNote(cursor, noteInsert);
                aggregator.updateLookupKeyForRawContact(mTargetDb,
                        rawContactId);
                mContactCount++;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills one contacts row from a people cursor using fixed positions (0 id, 1 name, 3 times
     * contacted, 4 last contacted, 5 starred, 9 ringtone, 10 send to voicemail), which assume the
     * PeopleQuery projection order; the contact _id equals the source person _id.
     */
    @Override
    protected void insertContact(Cursor cursor, SQLiteStatement insert) {
        long id = cursor.getLong(0);

        insert.bindLong(HtcContactsInsert.ID, id);
        
        bindString(insert, HtcContactsInsert.CUSTOM_RINGTONE, cursor
                .getString(9));
        insert.bindLong(HtcContactsInsert.LAST_TIME_CONTACTED, cursor
                .getLong(4));
        insert.bindLong(HtcContactsInsert.SEND_TO_VOICEMAIL, cursor
                .getLong(10));
        insert.bindLong(HtcContactsInsert.STARRED, cursor
                .getLong(5));
        insert.bindLong(HtcContactsInsert.TIMES_CONTACTED, cursor
                .getLong(3));

        // duplicate display_name
        bindString(insert, HtcContactsInsert.DISPLAY_NAME, cursor
                .getString(1));

        /* import ext_account_type */
        int extra_group_index = cursor.getColumnIndex("extra_group");
        int ext_account_type = cursor.getInt(extra_group_index);
        String htcAccountType = this.getAccountType(ext_account_type);
        bindString(insert, HtcContactsInsert.EXT_ACCOUNT_TYPE, htcAccountType);
        insert(insert);
    }

    /**
     * Adds a photo data row only when column 1 holds a blob and the person id is in
     * mImportPeopleIdList. Column 2 is stored as the fourth parameter only when both it and the
     * account type in column 3 are non-empty; otherwise NULL is bound.
     */
    @Override
    protected void insertPhoto(Cursor c, SQLiteStatement insert,
            SQLiteStatement update) {
        if (!c.isNull(1)) {
            final long personId = c.getLong(0);
            if (mImportPeopleIdList.contains(personId)) {
                final byte[] bytes = c.getBlob(1);
                insert.bindLong(1, personId);
                insert.bindLong(2, mPhotoMimetypeId);
                insert.bindBlob(3, bytes);
                String accountType = c.getString(3);
                if (!TextUtils.isEmpty(accountType)
                        && !TextUtils.isEmpty(c.getString(2))) {
                    insert.bindString(4, c.getString(2));
                } else {
                    insert.bindNull(4);
                }
                long dataId = insert(insert);
                // The new data id and the person id are bound into the caller's update statement,
                // so the photo row is linked back to the person.
                update.bindLong(1, dataId);
                update.bindLong(2, personId);
                update.execute();
                // A thumbnail is built only when the insert returned a positive row id.
                if (dataId > 0) {
                    ThumbnailUtils.updatePeopleThumbnail(dataId, bytes,
                            mOverlayIcon, mContactsProvider.getContext());
                }
            }
        }
    }

    /**
     * Returns an account name only when exactly one account of EXCHANGE_ACCOUNT_TYPE exists; zero
     * accounts, several, or a null entry give null.
     */
    private String getHtcExchangeAccountName() {
        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccountsByType(EXCHANGE_ACCOUNT_TYPE);
        if (accounts != null && accounts.length == 1 && accounts[0] != null) {
            return accounts[0].name;
        } else {
            return null;
        }

    }

    /**
     * Runs the events import first and then copies the tracking table.
     */
    @Override
    protected void importOtherData() {
        importEvent();
        importPCSCTrackingTable();
    }

    /**
     * Copies each row of the source myContactCard table into a data row of the target's own raw
     * contact, chosen by the type column: 0 photo, 1 name, 2 phone, 3 email, 4 dates, 6 postal, 7
     * IM, 8 organization, 9 note; any other type is skipped. For phone, email, postal, IM and
     * organization, data2 holds the value, data the label and subtype the type code.
     */
    protected void importMyContactCard() {
        String[] MyContactDataMode_COLUMNS = { "_id",
                "type", "subtype",
                "data", "data2",
                "blobdata", };
        Cursor c = null;
        // Every row below is attached to this id; addPredefinedData calls this method only after
        // the own contact has been created.
        long orgRawId = getMyContactRawContactId();

        final SQLiteStatement structuredNameInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,data1,data4,data2,"
                        + "data5,data3,data6,data10,data9,data8,data7,data11)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");

        final SQLiteStatement phoneInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,is_primary,"
                        + "is_super_primary,data1,data2,data3,data4) VALUES (?,?,?,?,?,?,?,?)");

        final SQLiteStatement phoneLookupInsert = mTargetDb
                .compileStatement("INSERT INTO phone_lookup(raw_contact_id,data_id,normalized_number,"
                        + "min_match) VALUES (?,?,?,?)");

        final SQLiteStatement phoneUpdate = mTargetDb
                .compileStatement("UPDATE contacts SET has_phone_number=1 WHERE _id=?");

        final SQLiteStatement emailInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,is_primary,"
                        + "is_super_primary,data1,data2,data3,data14) VALUES (?,?,?,?,?,?,?,?)");

        final SQLiteStatement imInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,is_primary,"
                        + "is_super_primary,data1,data2,data3,data14) VALUES (?,?,?,?,?,?,?,?)");

        final SQLiteStatement postalInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,is_primary,"
                        + "is_super_primary,data1,data2,data3,data14) VALUES (?,?,?,?,?,?,?,?)");

        final SQLiteStatement organizationInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,is_primary,"
                        + "is_super_primary,data1,data4,data2,data3) VALUES (?,?,?,?,?,?,?,?)");

        final SQLiteStatement photoInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,data15,data_sync1)"
                        + " VALUES (?,?,?,?)");

        final SQLiteStatement photoIdUpdate = mTargetDb
                .compileStatement("UPDATE contacts SET photo_id=? WHERE _id=?");

        final SQLiteStatement noteInsert = mTargetDb
                .compileStatement("INSERT INTO data(raw_contact_id,mimetype_id,data1) VALUES (?,?,?)");

        final SQLiteStatement eventInsert = mTargetDb
                .compileStatement(EventInsert.INSERT_SQL);

        c = mSourceDb.query("myContactCard", MyContactDataMode_COLUMNS,
                null, null, null, null, null);

        // The loop is guarded by a null check on the cursor, and the cursor is closed in finally.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int type = c.getInt(1);
                    int subtype = c.getInt(2);
                    String data = c.getString(3);
                    String data2 = c.getString(4);
                    switch (type) {
                    case 0:
                        // photo
                        final byte[] bytes = c.getBlob(5);
                        if (bytes != null && bytes.length > 0) {
                            photoInsert.bindLong(1, orgRawId);
                            photoInsert.bindLong(2, mPhotoMimetypeId);
                            photoInsert.bindBlob(3, bytes);
                            long dataId = insert(photoInsert);
                            // Points the contacts row whose _id equals orgRawId at the new photo
                            // data row.
                            photoIdUpdate.bindLong(1, dataId);
                            photoIdUpdate.bindLong(2, orgRawId);
                            photoIdUpdate.execute();
                            if (dataId > 0) {
                                ThumbnailUtils.updatePeopleThumbnail(dataId, bytes,
                                        mOverlayIcon, mContactsProvider.getContext());
                            }
                        }
                        break;
                    case 1:
                        // name

                        structuredNameInsert.bindLong(1, orgRawId);
                        structuredNameInsert.bindLong(2, mStructuredNameMimetypeId);
                        // data2 carries the full name, stored as data1 and then split by
                        // mNameSplitter into prefix, given, middle, family and suffix parts.
                        bindString(structuredNameInsert, 3, data2);
                        NameSplitter.Name name = new NameSplitter.Name();
                        mNameSplitter.split(name, data2);
                        bindString(structuredNameInsert, 4, name
                                .getPrefix());
                        bindString(structuredNameInsert, 5, name
                                .getGivenNames());
                        bindString(structuredNameInsert, 6, name
                                .getMiddleName());
                        bindString(structuredNameInsert, 7, name
                                .getFamilyName());
                        bindString(structuredNameInsert, 8, name.getSuffix());
                        long dataId = insert(structuredNameInsert);

                        // Name lookup rows are added for the new structured name, keyed by its
                        // data id.
                        mContactsProvider.insertNameLookupForStructuredName(orgRawId, dataId, data2, 0);

                        break;
                    case 2:
                        // phone
                        String normalizedNumber = null;
                        if (data2 != null) {
                            normalizedNumber = PhoneNumberUtils.getStrippedReversed(data2);
                        }
                        // With this fixed at -1, the has_phone_number update runs for every phone
                        // row that has a number unless orgRawId is itself -1.
                        final long lastUpdatedContact = -1L;
                        phoneInsert.bindLong(1, orgRawId);
                        phoneInsert.bindLong(2, mPhoneMimetypeId);
                        // is_primary is bound as the string "0" and is_super_primary as the number
                        // 0; subtype goes to data2 and the label to data3.
                        bindString(phoneInsert, 3, new Integer(0).toString());
                        phoneInsert.bindLong(4, 0);
                        bindString(phoneInsert, 5, data2);
                        bindString(phoneInsert, 6, new Integer(subtype).toString());
                        bindString(phoneInsert, 7, data);
                        bindString(phoneInsert, 8,
                                normalizedNumber);
                        dataId = insert(phoneInsert);
                        // phone_lookup rows need a normalized number; the min-match key comes from
                        // toCallerIDMinMatch on the raw number.
                        if (normalizedNumber != null) {
                            phoneLookupInsert.bindLong(1, orgRawId);
                            phoneLookupInsert.bindLong(2, dataId);
                            phoneLookupInsert.bindString(3,
                                    normalizedNumber);
                            phoneLookupInsert.bindString(4,
                                    PhoneNumberUtils.toCallerIDMinMatch(data2));
                            insert(phoneLookupInsert);
                            if (lastUpdatedContact != orgRawId) {
                                phoneUpdate.bindLong(1, orgRawId);
                                phoneUpdate.execute();
                            }

                        }
                        break;
                    case 3:
                        // email

                        String label = data;
                        String email = data2;

                        emailInsert.bindLong(1, orgRawId);
                        emailInsert.bindLong(2, mEmailMimetypeId);
                        bindString(emailInsert, 3, new Integer(0).toString()); // is primary
                        emailInsert.bindLong(4, 0);

                        bindString(emailInsert, 5, email);
                        emailInsert.bindNull(8);
                        bindString(emailInsert, 6, new Integer(subtype).toString());
                        bindString(emailInsert, 7, label);

                        dataId = insert(emailInsert);

                        // Email lookup rows let the own contact be found by address.
                        mContactsProvider.insertNameLookupForEmail(orgRawId, dataId, email);

                        break;
                    case 4:
                        // dates
                        DateObj date1 = new DateObj();
                        DateObj date2 = new DateObj();
                        parseStringIntoTwoDate(data2, date1, date2);
                        long insertPersonId = orgRawId;
                        long insertType = -1;
                        if (date1 != null) {
                            int intYear1 = date1.year;
                            int intMonth1 = date1.month;
                            int intDay1 = date1.day;
                            String format3339_1 = turnTimeToFormat3339(intYear1,
                                    intMonth1, intDay1);
                            String startDate1 = format3339_1;
                            insertType = 3;
                            eventInsert.bindLong(1, insertPersonId);
                            eventInsert.bindLong(2, mEventMimetypeId);
                            bindString(eventInsert, EventInsert.START_DATE,
                                    startDate1);
                            bindString(eventInsert, EventInsert.TYPE,
                                    new Integer((int) insertType).toString());
                            dataId = insert(eventInsert);
                        }
                        if (date2 != null) {
                            int intYear2 = date2.year;
                            int intMonth2 = date2.month;
                            int intDay2 = date2.day;
                            String format3339_2 = turnTimeToFormat3339(intYear2,
                                    intMonth2, intDay2);
                            String startDate2 = format3339_2;
                            insertType = 1;
                            eventInsert.bindLong(1, insertPersonId);
                            eventInsert.bindLong(2, mEventMimetypeId);
                            bindString(eventInsert, EventInsert.START_DATE,
                                    startDate2);
                            bindString(eventInsert, EventInsert.TYPE,
                                    new Integer((int) insertType).toString());
                            dataId = insert(eventInsert);
                        }
                        break;
                    case 6:
                        // postal address
                        String postal = data2;
                        label = data;

                        postalInsert.bindLong(1, orgRawId);
                        postalInsert.bindLong(2, mPostalMimetypeId);
                        bindString(postalInsert, 3, new Integer(0).toString()); // is primary
                        postalInsert.bindLong(4, 0);
                        bindString(postalInsert, 5,
                                postal);
                        postalInsert.bindNull(8);
                        bindString(postalInsert, 6,
                                new Integer(subtype).toString());
                        bindString(postalInsert, 7,
                                label);

                        dataId = insert(postalInsert);

                        break;
                    case 7:
                        // im
                        String imValue = data2;
                        label = data;

                        imInsert.bindLong(1, orgRawId);
                        imInsert.bindLong(2, mImMimetypeId);
                        bindString(imInsert, 3, new Integer(0).toString()); // is primary
                        imInsert.bindLong(4, 0);

                        bindString(imInsert, 5, imValue);
                        imInsert.bindNull(8);
                        bindString(imInsert, 6, new Integer(subtype).toString());
                        bindString(imInsert, 7, label);

                        dataId = insert(imInsert);

                        break;
                    case 8:
                        // organization

                        String orgStr = null;
                        String titleStr = null;
                        StringTokenizer sToken = new StringTokenizer(data2, ";");
                        while (sToken.hasMoreTokens()) {
                            String token = sToken.nextToken();
                            if (token.startsWith("ORG:")) {
                                orgStr = token.substring("ORG:".length());
                            } else if (token.startsWith("TITLE:")) {
                                titleStr = token.substring("TITLE:".length());
                            }
                        }
                        long insertRawContactId = orgRawId;

                        organizationInsert.bindLong(1, insertRawContactId);
                        organizationInsert.bindLong(2, mOrganizationMimetypeId);
                        bindString(organizationInsert,
                                3, new Integer(0).toString());
                        organizationInsert.bindLong(4, 0);
                        bindString(organizationInsert, 5,
                                orgStr);
                        bindString(organizationInsert, 6, titleStr);
                        bindString(organizationInsert, 7,
                                new Integer(subtype).toString());
                        bindString(organizationInsert, 8, data);
                        dataId = insert(organizationInsert);
                        break;
                    case 9:
                        // note
                        String noteStr = data2;

                        // Null or empty notes produce no row.
                        if (TextUtils.isEmpty(noteStr))
                            break;

                        long insertRawContraId = orgRawId;
                        noteInsert.bindLong(1, insertRawContraId);
                        noteInsert.bindLong(2, mNoteMimetypeId);
                        bindString(noteInsert, 3, noteStr);
                        dataId = insert(noteInsert);

                        break;
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Maps extra_group codes: 0 gives GOOGLE_ACCOUNT_TYPE, 1 gives EXCHANGE_ACCOUNT_TYPE, and
     * every other value, including the 2 selected by importPeople, gives OUTLOOK_ACCOUNT_TYPE.
     */
    @Override
    protected String getAccountType(int ext_account) {
        String htcAccountType = null;
        switch (ext_account) {
        case 0:
            htcAccountType = GOOGLE_ACCOUNT_TYPE;
            break;
        case 1:
            htcAccountType = EXCHANGE_ACCOUNT_TYPE;
            break;
        default:
            htcAccountType = OUTLOOK_ACCOUNT_TYPE;
        }
        return htcAccountType;
    }

    /**
     * Forces the fixed OUTLOOK_ACCOUNT_NAME for that account type; any other type, or a null type,
     * returns the given name unchanged.
     */
    @Override
    protected String getAccountName(String accountType, String accountName) {

        if (accountType != null && accountType.equals(OUTLOOK_ACCOUNT_TYPE)) {
            return OUTLOOK_ACCOUNT_NAME;
        }
        return accountName;
    }

    /**
     * Deletes every row from the listed tables, including call log and speed dial, but keeps the
     * tables themselves.
     */
    @Override
    protected void wipeUserData() {
        final SQLiteDatabase db = mTargetDb;
        // Just empty all user tables
        db.execSQL("DELETE FROM speed_dial;");
        db.execSQL("DELETE FROM contacts;");
        db.execSQL("DELETE FROM raw_contacts;");
        db.execSQL("DELETE FROM data;");
        db.execSQL("DELETE FROM phone_lookup;");
        db.execSQL("DELETE FROM name_lookup;");
        db.execSQL("DELETE FROM groups;");
        db.execSQL("DELETE FROM agg_exceptions;");
        db.execSQL("DELETE FROM activities;");
        db.execSQL("DELETE FROM calls;");
    }

    /**
     * Calls super first, then ensures the own contact exists, adds a settings row for the OUTLOOK
     * account (ungrouped contacts visible, sync off) and five device-only groups with sort orders
     * -5, 50, 40, 30 and 20. importMyContactCard runs last because it writes into the own contact
     * created here.
     */
    @Override
    protected void addPredefinedData() {
        final SQLiteDatabase db = mTargetDb;
        super.addPredefinedData();
        // Create "me" contact if necessary
        HtcCustomOpenHelper.createMyContactIfNotExists(db);
        ContentValues cv = new ContentValues();
        //settings
        cv.put("account_name", OUTLOOK_ACCOUNT_NAME);
        cv.put("account_type", OUTLOOK_ACCOUNT_TYPE);
        cv.put("ungrouped_visible",Boolean.valueOf(true));
        cv.put("should_sync",Boolean.valueOf(false));
        // The second argument is the null-column hack for SQLiteDatabase.insert; the row is
        // inserted with the values above.
        db.insert("settings", "account_name", cv);
        cv.clear();
        // Favorites
        cv.put("account_name", "HTC");
        cv.put("account_type", "DeviceOnly");
        cv.put("sourceid", "HTC_01");
        cv.put("system_id", "HTC_01");
        cv.put("group_visible", 1);
        cv.put("sortorder", -5);
        cv.put("title", "Favorite_8656150684447252476_6727701920173350445");
        // ContentValues.put replaces the earlier "HTC_01" value, so this group is stored with
        // system_id "Favorites".
        cv.put("system_id", "Favorites");
        cv.put("display_title", "Favorites");
        db.insert("groups", "sourceid",cv);
        cv.clear();
        // VIP
        cv.put("account_name", "HTC");
        cv.put("account_type", "DeviceOnly");
        cv.put("sourceid", "HTC_01");
        cv.put("group_visible", 1);
        cv.put("sortorder", 50);
        cv.put("title", "VIP");
        cv.put("system_id", "VIP");
        cv.put("display_title", "VIP");
        db.insert("groups", "sourceid",cv);
        cv.clear();
        // Family
        cv.put("account_name", "HTC");
        cv.put("account_type", "DeviceOnly");
        cv.put("sourceid", "HTC_01");
        cv.put("group_visible", 1);
        cv.put("sortorder", 40);
        cv.put("title", "System Group: Family");
        cv.put("system_id", "Family");
        cv.put("display_title", "Family");
        db.insert("groups", "sourceid",cv);
        cv.clear();
        // Friends
        cv.put("account_name", "HTC");
        cv.put("account_type", "DeviceOnly");
        cv.put("sourceid", "HTC_01");
        cv.put("group_visible", 1);
        cv.put("sortorder", 30);
        cv.put("title", "System Group: Friends");
        cv.put("system_id", "Friends");
        cv.put("display_title", "Friends");
        db.insert("groups", "sourceid",cv);
        cv.clear();
        // Coworkers
        cv.put("account_name", "HTC");
        cv.put("account_type", "DeviceOnly");
        cv.put("sourceid", "HTC_01");
        cv.put("group_visible", 1);
        cv.put("sortorder", 20);
        cv.put("title", "System Group: Coworkers");
        cv.put("system_id", "Coworkers");
        cv.put("display_title", "Coworkers");
        db.insert("groups", "sourceid",cv);

        importMyContactCard();
    }

    /**
     * Projection of the source events_map table with 0-based cursor indexes matching the COLUMNS
     * order.
     */
    protected interface EventMapQuery {
        public static final String TABLE = "events_map";

        public static final String[] COLUMNS = new String[] { "_id", "type", "person", "event_id",
                "start_time", "end_time", "checked", "source" };

        public static final int ID = 0;
        public static final int TYPE = 1;
        public static final int PERSON = 2;
        public static final int EVENT_ID = 3;
        public static final int START_TIME = 4;
        public static final int END_TIME = 5;
        public static final int CHECK = 6;
        public static final int SOURCE = 7;
    }

    /**
     * Data-row insert for events with 1-based bind indexes; importMyContactCard binds START_DATE
     * and TYPE by these names.
     */
    protected interface EventInsert {
        public static final String INSERT_SQL = "INSERT INTO data("
                + "raw_contact_id,"
                + "mimetype_id,"
                + "data1,"
                + "data2"
                + ") VALUES (?,?,?,?)";

        int RAW_CONTACT_ID = 1;
        int MIMETYPE_ID = 2;
        int START_DATE = 3;
        int TYPE = 4;
    }

    /**
     * Reads every events_map row and passes each to insertEvent; the cursor is closed in finally.
     */
    protected void importEvent() {
        final SQLiteStatement insert = mTargetDb.compileStatement(EventInsert.INSERT_SQL);
        Cursor cursor = mSourceDb.query(EventMapQuery.TABLE, EventMapQuery.COLUMNS, null, null,
                null, null, null);

        try {
            while (cursor.moveToNext()) {
                insertEvent(cursor, insert);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Turns epoch milliseconds into a date in the device's current time zone and formats it as an
     * all-day RFC 3339 date. Calendar.MONTH is 0-based, matching the month argument of Time.set,
     * so a March 15 2010 local time gives "2010-03-15".
     */
    private String turnMiliSeconodToFormat3339(long miliSecond) {
        TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
        Calendar cal = Calendar.getInstance(tz, Locale.getDefault());
        cal.setTimeInMillis(miliSecond);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        
        Time ttime = new Time(tz.getDisplayName());
        ttime.set(day, month, year);
        // gmtoff takes the zone's raw offset in seconds, e.g. 3600000 ms becomes 3600; daylight
        // time is not added.
        ttime.gmtoff = tz.getRawOffset() / 1000;
        return ttime.format3339(true);
    }
    /**
     * Formats explicit year, month and day as an all-day date; month is 0-based as Time.set
     * expects, so (1980, 4, 12) gives "1980-05-12". Missing fields parsed as -1 are passed through
     * unchanged.
     */
    private String turnTimeToFormat3339(int year, int month, int day) {
        TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
        Time ttime = new Time(tz.getDisplayName());
        ttime.set(day, month, year);
        ttime.gmtoff = tz.getRawOffset() / 1000;
        return ttime.format3339(true);
    }
    
    /**
     * Converts one events_map row into a contact event: source type 1 becomes event type 3, type 2
     * becomes type 1, and anything else becomes type 2. The row goes through the provider's data
     * row handler for the contact_event mimetype, attached to the source person id as raw contact
     * id.
     */
    protected void insertEvent(Cursor cursor, SQLiteStatement insert) {

        long type = cursor.getLong(EventMapQuery.TYPE);

        long startTime = cursor.getLong(EventMapQuery.START_TIME);
        cursor.getInt(EventMapQuery.SOURCE);
        long personId = cursor.getLong(EventMapQuery.PERSON);
        long insertPersonId = personId;
        String startDate = turnMiliSeconodToFormat3339(startTime);

        int insertType;
        if (type == 1) {
            insertType = 3;
        } else if (type == 2) {
            insertType = 1;
        } else {
            insertType = 2;
        }

        ContactsProvider2.DataRowHandler handler = mHtcContactProvider
                .getDataRowHandler("vnd.android.cursor.item/contact_event");
        final ContentValues contentValue = new ContentValues();
        contentValue.put("raw_contact_id", insertPersonId);
        contentValue.put("data1", startDate);
        contentValue.put("data2", insertType);
        contentValue.put("mimetype_id", mEventMimetypeId);

        handler.insert(mTargetDb, insertPersonId, contentValue, false);
    }
    /**
     * Holder for one parsed date; -1 in a field means its key was absent from the source string.
     */
    static final class DateObj{
        int  year = -1;
        int  month= -1;
        int day = -1;
    }
    
    /**
     * Fills date1 from the YEAR, MONTH and DAY keys and date2 from YEAR2, MONTH2 and DAY2; a null
     * argument returns without changes. "YEAR2:5" does not match "YEAR:" because the fifth
     * character differs, so the prefixes never collide. Unknown tokens are ignored, a repeated key
     * keeps the last value, and a non-numeric value throws NumberFormatException.
     */
    static void parseStringIntoTwoDate(String string,DateObj date1,DateObj date2){
        if(string == null || date1 == null || date2 == null){
            return;
        }        
        StringTokenizer sToken = new StringTokenizer(string, ";");
        while (sToken.hasMoreTokens()) {
            String token = sToken.nextToken();
            if (token.startsWith("YEAR:")) {
                date1.year = Integer.parseInt(token.substring("YEAR:".length()));
            } else if (token.startsWith("MONTH:")) {
                date1.month = Integer.parseInt(token.substring("MONTH:".length()));
            } else if (token.startsWith("DAY:")) {
                date1.day = Integer.parseInt(token.substring("DAY:".length()));
            } else if (token.startsWith("YEAR2:")) {
                date2.year = Integer.parseInt(token.substring("YEAR2:".length()));
            } else if (token.startsWith("MONTH2:")) {
                date2.month = Integer.parseInt(token.substring("MONTH2:".length()));
            } else if (token.startsWith("DAY2:")) {
                date2.day = Integer.parseInt(token.substring("DAY2:".length()));
            }
        }
        
    }

    /**
     * Contacts insert SQL with 1-based bind indexes used by insertContact; SQLite column names are
     * case-insensitive, so ext_account_Type writes the ext_account_type column.
     */
    protected interface HtcContactsInsert {

        public static final String INSERT_SQL = "INSERT INTO contacts"
                + "(_id,custom_ringtone,"
                + "last_time_contacted,"
                + "send_to_voicemail,starred,"
                + "times_contacted,"
                + "display_name,"
                + "ext_account_Type"
                + ") VALUES (?,?,?,?,?,?,?,?)";

        int ID = 1;
        int CUSTOM_RINGTONE = 2;
        int LAST_TIME_CONTACTED = 3;
        int SEND_TO_VOICEMAIL = 4;
        int STARRED = 5;
        int TIMES_CONTACTED = 6;

        int DISPLAY_NAME = 7;

        /* add htc ext_account_type in contact column */
        int EXT_ACCOUNT_TYPE = 8;
    }

    /**
     * Uses the own-contact raw id from HtcCustomOpenHelper; when that is zero or negative, it
     * takes the first raw contact of the device-only account (account_type 'DeviceOnly') from the
     * target. If none is found, the original non-positive value is returned.
     */
    public long getMyContactRawContactId() {
        long orgRawId = HtcCustomOpenHelper.getMyContactCardRawId();
        if (orgRawId <= 0) {
            String sQuery = "SELECT _id FROM raw_contacts WHERE account_name='HTC' AND "
                    + "account_type='DeviceOnly'";
            Cursor cursor = mTargetDb.rawQuery(sQuery, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        orgRawId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return orgRawId;
    }
    /**
     * Copies every pcscTracking row, keeping _id and the four flag columns, into the target table
     * of the same name; the ContentValues object is cleared and reused per row.
     * SQLiteDatabase.insert returns -1 rather than throwing when a row cannot be inserted, and
     * that result is not checked here.
     */
    protected void importPCSCTrackingTable() {
        final String[] PCSC_TRACKING_COLUMNS = { "_id", "_add", "_modify",
                "_delete", "_syncing" };
        final ContentValues contentValue = new ContentValues();
        Cursor cursor = mSourceDb.query("pcscTracking", PCSC_TRACKING_COLUMNS,
                null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int add = cursor.getInt(1);
                    int modify = cursor.getInt(2);
                    int delete = cursor.getInt(3);
                    int syncing = cursor.getInt(4);

                    contentValue.clear();
                    contentValue.put("_id", id);
                    contentValue.put("_add", add);
                    contentValue.put("_modify", modify);
                    contentValue.put("_delete", delete);
                    contentValue.put("_syncing", syncing);
                    mTargetDb.insert("pcscTracking", null, contentValue);
                }
            } finally {
                cursor.close();
            }
        }
    }

}
