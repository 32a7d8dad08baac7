package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts database's upgrade, handed to CustomizeDatabaseUpdaterFactory's updater. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeDatabaseUpdaterTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContactsDatabaseHelper mHelper = ContactsDatabaseHelper.getInstance(mContext);

    /** Leaves contacts2.db at the given version, then starts the provider on it again. */
    private SQLiteDatabase reopenAt(int version) {
        mHelper.getWritableDatabase().setVersion(version);
        mHelper.close();
        Robolectric.setupContentProvider(HtcContactsProvider2.class, ContactsContract.AUTHORITY);
        return mHelper.getReadableDatabase();
    }

    private static long count(SQLiteDatabase db, String sql, String... args) {
        return DatabaseUtils.longForQuery(db, sql, args);
    }

    /** The account of the raw contact as RawContacts reads it: "name/type". */
    private String accountOf(long rawContactId) {
        try (Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                RawContacts._ID + "=" + rawContactId, null, null)) {
            return c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
        }
    }

    @Test
    public void vendorDatabaseBelow30220OpensWithItsRowsUnderTheNewNamesAndTheLocalAccount() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // accounts as it was before its _id became the key that raw contacts and groups point at
        db.execSQL("DROP TRIGGER raw_contacts_account_id");
        db.execSQL("DROP TABLE accounts");
        db.execSQL("CREATE TABLE accounts (account_name TEXT, account_type TEXT, _id INTEGER,"
                + " data_set TEXT, sim_slot_index INTEGER)");
        db.execSQL("UPDATE raw_contacts SET account_id=NULL");
        db.execSQL("UPDATE groups SET account_id=NULL");
        ContentValues device = new ContentValues();
        device.put(RawContacts.ACCOUNT_NAME, "oppo");
        device.put(RawContacts.ACCOUNT_TYPE, "com.oppo.contacts.device");
        long deviceContact = db.insert("raw_contacts", null, device);
        db.execSQL("ALTER TABLE raw_contacts ADD COLUMN oppo_spells TEXT");
        db.execSQL("ALTER TABLE contacts ADD COLUMN oppo_starred_position INTEGER");
        db.execSQL("CREATE TABLE oppo_favorites_contacts (_id INTEGER PRIMARY KEY, oppo_data_id INTEGER)");
        db.execSQL("CREATE TABLE oppo_sms_log (_id INTEGER PRIMARY KEY)");
        db.execSQL("INSERT INTO raw_contacts (_id, oppo_spells) VALUES (7, 'zhang san')");
        db.execSQL("INSERT INTO oppo_favorites_contacts (oppo_data_id) VALUES (42)");
        db.execSQL("INSERT INTO accounts (account_name, account_type) VALUES ('oppo', 'com.oppo.contacts.device')");

        db = reopenAt(30100);

        try (Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] {RawContacts._ID}, RawContacts._ID + "=7", null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(ContactsDatabaseHelper.DATABASE_VERSION, db.getVersion());
        assertEquals("zhang san", DatabaseUtils.stringForQuery(db,
                "SELECT spells FROM raw_contacts WHERE _id=7", null));
        assertEquals(0, count(db, "SELECT COUNT(starred_position) FROM contacts"));
        assertEquals(42, count(db, "SELECT data_id FROM favorites_contacts"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name LIKE 'oppo_%'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM accounts WHERE account_name=?"
                + " AND account_type=?", "local", "com.android.local"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM accounts WHERE account_name='oppo'"));
        assertEquals("local/com.android.local", accountOf(deviceContact));
        assertEquals("com.android.local", DatabaseUtils.stringForQuery(db, "SELECT accounts.account_type"
                + " FROM raw_contacts JOIN accounts ON (accounts._id=raw_contacts.account_id)"
                + " WHERE raw_contacts._id=?", new String[] {"" + deviceContact}));
        // The next start keeps the device's local account.
        Robolectric.setupContentProvider(HtcContactsProvider2.class, ContactsContract.AUTHORITY);
        assertEquals("local/com.android.local", accountOf(deviceContact));
        db.execSQL("DELETE FROM raw_contacts WHERE _id IN (7, ?)", new Object[] {deviceContact});
    }

    @Test
    public void databaseOlderThanTheVendorLineIsRebuilt() {
        mHelper.getWritableDatabase().execSQL(
                "INSERT INTO raw_contacts (display_name) VALUES ('left by version 98')");

        SQLiteDatabase db = reopenAt(98);

        assertEquals(0, count(db, "SELECT COUNT(*) FROM raw_contacts"
                + " WHERE display_name='left by version 98'"));
    }
}
