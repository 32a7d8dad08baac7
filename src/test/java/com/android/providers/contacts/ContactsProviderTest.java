package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ringtones.RingtoneContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;

/** The contacts provider's jobs, through the manifest's provider at com.android.contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /** One batch as apps insert a contact: raw contact, name, two phones, an email. */
    private long insertRawContact(String name, String phone1, String phone2) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, "ann@example.com")
                .withValue(RawContacts.ACCOUNT_TYPE, "com.example").build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name));
        ops.add(data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone1));
        ops.add(data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone2));
        ops.add(data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.com"));
        return ContentUris.parseId(mResolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }

    private static ContentProviderOperation data(String mimetype, String key, String value) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimetype).withValue(key, value);
        // A phone row comes with its type, which the provider links the call log by.
        return Phone.CONTENT_ITEM_TYPE.equals(mimetype)
                ? b.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build() : b.build();
    }

    /** The first row's first column, or null when there is no row. */
    private String first(Uri uri, String column, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    private String contactOf(long rawContactId) {
        return first(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                RawContacts.CONTACT_ID, null);
    }

    @Test
    public void batchInsertIsQueriedThroughContactsDataPhoneLookupAndRawContacts()
            throws Exception {
        long rawContactId = insertRawContact("Ann Lee", "650-555-0101", "650-555-0102");
        String contactId = contactOf(rawContactId);
        Uri contact = Uri.withAppendedPath(Contacts.CONTENT_URI, contactId);

        assertEquals("Ann Lee", first(contact, Contacts.DISPLAY_NAME, null));
        assertEquals("1", first(contact, Contacts.HAS_PHONE_NUMBER, null));
        assertEquals(4, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?", "" + rawContactId));
        Uri lookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "(650) 555-0102");
        assertEquals("Ann Lee", first(lookup, PhoneLookup.DISPLAY_NAME, null));
        assertEquals("650-555-0102", first(lookup, PhoneLookup.NUMBER, null));
        assertEquals("ann@example.com", first(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME,
                RawContacts._ID + "=?", "" + rawContactId));
    }

    @Test
    public void contactFollowsItsDataAndGoesWithItsLastRawContact() throws Exception {
        long rawContactId = insertRawContact("Bo Chan", "650-555-0201", "650-555-0202");
        Uri contact = Uri.withAppendedPath(Contacts.CONTENT_URI, contactOf(rawContactId));
        Uri rawContact = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        String nameRow = Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " + Data.MIMETYPE + "=?";

        ContentValues values = new ContentValues();
        values.put(RawContacts.STARRED, 1);
        assertEquals(1, mResolver.update(rawContact, values, null, null));
        assertEquals("1", first(contact, Contacts.STARRED, null));
        values.clear();
        values.put(StructuredName.DISPLAY_NAME, "Bo Wong");
        assertEquals(1, mResolver.update(Data.CONTENT_URI, values, nameRow,
                new String[] {StructuredName.CONTENT_ITEM_TYPE}));
        assertEquals("Bo Wong", first(contact, Contacts.DISPLAY_NAME, null));
        // Without a name the contact is called by its first phone number.
        mResolver.delete(Data.CONTENT_URI, nameRow, new String[] {StructuredName.CONTENT_ITEM_TYPE});
        assertEquals("650-555-0201", first(contact, Contacts.DISPLAY_NAME, null));

        assertEquals(1, mResolver.delete(rawContact, null, null));
        assertEquals(0, count(contact, null));
        assertEquals("1", first(rawContact, RawContacts.DELETED, null));
        // The sync adapter's delete removes the row and its data at once.
        mResolver.delete(rawContact.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                null, null);
        assertEquals(0, count(rawContact, null));
        assertEquals(0, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?", "" + rawContactId));
    }

    @Test
    public void groupTakesAMemberAndItsDeleteEndsTheMembership() throws Exception {
        long rawContactId = insertRawContact("Cy Dale", "650-555-0301", "650-555-0302");
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, "Climbers");
        values.put(Groups.ACCOUNT_NAME, "ann@example.com");
        values.put(Groups.ACCOUNT_TYPE, "com.example");
        Uri group = mResolver.insert(Groups.CONTENT_URI, values);
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, ContentUris.parseId(group));
        mResolver.insert(Data.CONTENT_URI, values);
        String members = Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?";
        String[] args = {GroupMembership.CONTENT_ITEM_TYPE, group.getLastPathSegment()};

        assertEquals("Climbers", first(group, Groups.TITLE, null));
        assertEquals("" + rawContactId, first(Data.CONTENT_URI, Data.RAW_CONTACT_ID, members, args));
        assertEquals(1, mResolver.delete(group, null, null));
        assertEquals(0, count(Data.CONTENT_URI, members, args));
        assertEquals("1", first(group, Groups.DELETED, null));
    }

    @Test
    public void rawContactsAndGroupsPointAtTheAccountsRowOfTheirAccount() {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "dee@example.org");
        values.put(RawContacts.ACCOUNT_TYPE, "org.example");
        long rawContactId = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
        values.put(Groups.TITLE, "Runners");
        Uri group = mResolver.insert(Groups.CONTENT_URI, values);
        long localId = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI,
                new ContentValues()));

        String accountId = first(RawContacts.CONTENT_URI, "account_id", RawContacts._ID + "=?",
                "" + rawContactId);
        assertEquals(accountId, first(group, "account_id", null));
        // Joined as CheckSyncFieldHelper and SIMOperationHelper join them; a raw contact without
        // an account is found too.
        SQLiteDatabase db = ContactsDatabaseHelper.getInstance(
                RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.query("raw_contacts JOIN accounts ON (accounts._id=raw_contacts.account_id)",
                new String[] {"accounts._id", "accounts.account_name"}, "raw_contacts._id IN (?, ?)",
                new String[] {"" + rawContactId, "" + localId}, null, null, "raw_contacts._id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(accountId, c.getString(0));
            assertEquals("dee@example.org", c.getString(1));
        }

        // Moved to another account, the raw contact points at that account's row; the row
        // outlives the delete of the account's settings.
        Uri rawContact = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        values.clear();
        values.put(RawContacts.ACCOUNT_NAME, "cara@example.org");
        values.put(RawContacts.ACCOUNT_TYPE, "org.example");
        mResolver.update(rawContact, values, null, null);
        String caraRow = "SELECT _id FROM accounts WHERE account_name='cara@example.org'";
        assertEquals(DatabaseUtils.stringForQuery(db, caraRow, null),
                first(rawContact, "account_id", null));
        values.put("sim_slot_index", 0);
        mResolver.insert(ContactsContract.Settings.CONTENT_URI, values);
        mResolver.delete(ContactsContract.Settings.CONTENT_URI, "account_name=?",
                new String[] {"cara@example.org"});
        assertEquals(DatabaseUtils.stringForQuery(db, caraRow, null),
                first(rawContact, "account_id", null));
    }

    @Test
    public void dataRowWithoutMimetypeIsRefusedAndNothingStored() throws Exception {
        ContentValues values = new ContentValues();
        long rawContactId = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.DATA1, "orphan");
        try {
            mResolver.insert(Data.CONTENT_URI, values);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, count(Data.CONTENT_URI, Data.DATA1 + "=?", "orphan"));
    }

    @Test
    public void ringtoneRowSetsTheContactsRingtoneAndTheRingtonesPathKeepsARow() throws Exception {
        long rawContactId = insertRawContact("Di Fox", "650-555-0401", "650-555-0402");
        String contactId = contactOf(rawContactId);
        Uri contact = Uri.withAppendedPath(Contacts.CONTENT_URI, contactId);
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, "vnd.android.huawei.cursor.item/ringtone");
        values.put(Data.DATA1, "content://media/internal/audio/media/7");
        Uri row = mResolver.insert(Data.CONTENT_URI, values);

        assertEquals("content://media/internal/audio/media/7",
                first(contact, Contacts.CUSTOM_RINGTONE, null));
        assertEquals(1, mResolver.delete(row, null, null));
        assertNull(first(contact, Contacts.CUSTOM_RINGTONE, null));

        values.clear();
        values.put(RingtoneContract.Columns.RAW_CONTACT_ID, rawContactId);
        values.put(RingtoneContract.Columns.RINGTONE_TYPE, RingtoneContract.RINGTONE_TYPE_SMS);
        values.put(RingtoneContract.Columns.RINGTONE, "content://media/internal/audio/media/8");
        String id = mResolver.insert(RingtoneContract.CONTENT_URI, values).getLastPathSegment();
        String where = RingtoneContract.Columns._ID + "=?";
        assertEquals("content://media/internal/audio/media/8",
                first(RingtoneContract.CONTENT_URI, RingtoneContract.Columns.RINGTONE, where, id));
        assertEquals(contactId,
                first(RingtoneContract.CONTENT_URI, RingtoneContract.Columns.CONTACT_ID, where, id));
        assertEquals("1", first(RingtoneContract.CONTENT_URI,
                RingtoneContract.Columns.IS_PRIMARY_RINGTONE, where, id));
        values.clear();
        values.put(RingtoneContract.Columns.RINGTONE, "content://media/internal/audio/media/9");
        assertEquals(1, mResolver.update(RingtoneContract.CONTENT_URI, values, where,
                new String[] {id}));
        assertEquals("content://media/internal/audio/media/9",
                first(RingtoneContract.CONTENT_URI, RingtoneContract.Columns.RINGTONE, where, id));
        assertEquals(RingtoneContract.CONTENT_TYPE, mResolver.getType(RingtoneContract.CONTENT_URI));

        // The sync adapter's delete takes the raw contact's ringtones, and its contact's
        // search_index row with the contact.
        SQLiteDatabase db = ContactsDatabaseHelper.getInstance(
                RuntimeEnvironment.getApplication()).getReadableDatabase();
        String searchRows = "SELECT COUNT(*) FROM search_index WHERE contact_id=" + contactId;
        assertEquals(1, DatabaseUtils.longForQuery(db, searchRows, null));
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)
                .buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build(), null, null);
        assertEquals(0, count(RingtoneContract.CONTENT_URI, where, id));
        assertEquals(0, DatabaseUtils.longForQuery(db, searchRows, null));
    }

    @Test
    public void simAccountContactIsWrittenToTheCardAndFollowedThere() throws Exception {
        Uri adn = Uri.parse("content://icc/adn");
        Uri rawContact = ContentUris.withAppendedId(RawContacts.CONTENT_URI, TestContacts.insert(
                "sim1@ztespecial_sim.com", "ztespecial_sim.com", "Dee Simms", "650-555-0401"));
        assertEquals("6505550401", first(adn, "number", "name=?", "Dee Simms"));

        ContentValues values = new ContentValues();
        values.put(StructuredName.DISPLAY_NAME, "Dee Park");
        mResolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {rawContact.getLastPathSegment(),
                StructuredName.CONTENT_ITEM_TYPE});
        assertEquals("Dee Park", first(adn, "name", "number=?", "6505550401"));
        assertEquals(1, mResolver.delete(rawContact, null, null));
        assertEquals(0, count(adn, "number=?", "6505550401"));
        // The sync adapter purges a SIM contact deleted before, and a live one, off the card.
        Uri live = ContentUris.withAppendedId(RawContacts.CONTENT_URI, TestContacts.insert(
                "sim1@ztespecial_sim.com", "ztespecial_sim.com", "Eli Simms", "650-555-0402"));
        for (Uri row : new Uri[] {rawContact, live}) {
            assertEquals(1, mResolver.delete(row.buildUpon().appendQueryParameter(
                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null));
            assertEquals(0, count(row, null));
        }

        // An entry with neither name nor number is refused, and not kept.
        values.clear();
        values.put(RawContacts.ACCOUNT_NAME, "sim1@ztespecial_sim.com");
        values.put(RawContacts.ACCOUNT_TYPE, "ztespecial_sim.com");
        int before = count(RawContacts.CONTENT_URI, null);
        assertEquals(ProviderSimUtils.INSERT_ILLEG_URI,
                mResolver.insert(RawContacts.CONTENT_URI, values));
        assertEquals(before, count(RawContacts.CONTENT_URI, null));
        // Refused in a batch, it takes the batch's other entries off the card again.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(values)
                .build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Fay Fine"));
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(values)
                .build());
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            fail();
        } catch (Exception expected) {
        }
        assertEquals(0, count(adn, "name=?", "Fay Fine"));
    }

    @Test
    public void sourceIdOfAXiaomiRawContactIsKeptOnlyFromTrustedPackages() throws Exception {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "eve@xiaomi");
        values.put(RawContacts.ACCOUNT_TYPE, "com.xiaomi");
        Uri rawContact = mResolver.insert(RawContacts.CONTENT_URI, values);
        int uid = 10987;
        ShadowBinder.setCallingUid(uid);
        values.clear();
        values.put(RawContacts.SOURCE_ID, "cloud-77");

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(uid, "com.example.notes");
        assertEquals(1, mResolver.update(rawContact, values, null, null));
        assertNull(first(rawContact, RawContacts.SOURCE_ID, null));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(uid, "com.miui.cloudservice");
        mResolver.update(rawContact, values, null, null);
        assertEquals("cloud-77", first(rawContact, RawContacts.SOURCE_ID, null));
    }
}
