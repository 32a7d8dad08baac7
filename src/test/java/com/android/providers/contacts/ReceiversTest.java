package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The app's small receivers, reached by broadcasts as a device sends them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void atCommandReceiverAnswersTheSizeCommandOnly() throws Exception {
        String request = "com.samsung.intent.action.BCS_REQUEST";
        String response = "com.samsung.intent.action.BCS_RESPONSE";
        File databases = mApp.getDatabasePath("at-size").getParentFile();
        databases.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(databases, "at-size"))) {
            out.write(new byte[8 * 1024]);
        }
        send(new Intent(request).putExtra("command", "AT+CTACT=XX"));
        assertEquals(0, sent(response).size());

        send(new Intent(request).putExtra("command", "AT+CTACT=SZ"));
        assertEquals(1, sent(response).size());
        // The size of the app's databases folder in KB, this test's 8 KB file among them.
        assertTrue(Long.parseLong(sent(response).get(0).getStringExtra("response")) >= 8);
    }

    @Test
    public void backupManagerRestoresTheBackupIntoTheDatabasesFolder() throws Exception {
        File backup = new File(mApp.getFilesDir(), "bcdb/contacts2.db");
        backup.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null)) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, custom_ringtone TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, custom_ringtone TEXT)");
            db.execSQL("INSERT INTO raw_contacts VALUES (1, 'bell')");
        }
        String action = "android.sky.intent.action.CONTACTS_BACKUP";
        send(new Intent(action, Uri.parse("restore:start")).setClass(mApp,
                ContactsBackupManager.class));
        for (long end = System.currentTimeMillis() + 5000; !restored(action)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(restored(action));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mApp.getDatabasePath("contacts2.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT custom_ringtone FROM raw_contacts WHERE _id=1",
                        null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));  // the backup's ringtones are cleared first
        }
    }

    private boolean restored(String action) {
        for (Intent intent : sent(action)) {
            if ("restore:success".equals(intent.getDataString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void knoxReceiverStoresTheTwoWayFlagOfItsContainer() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        Intent intent = new Intent().setClass(mApp, KnoxReceiver.class)
                .putExtra("TwoWayFlag", true).putExtra("name", "KNOX");
        send(intent);
        assertFalse(sp.contains("2wayflag"));

        ShadowSystemProperties.override("persona.knox.version", "2.0");
        send(intent);
        send(new Intent(intent).putExtra("name", "KNOX II"));
        assertTrue(sp.getBoolean("2wayflag", false));
        assertTrue(sp.getBoolean("2wayflag2", false));
    }

    @Test
    public void migrationReceiverMovesLegacyAccountRows() {
        SQLiteDatabase db = ContactsDatabaseHelper.getInstance(mApp).getWritableDatabase();
        ContentValues legacy = new ContentValues();
        legacy.put("account_name", "old");
        legacy.put("account_type", Constants.LEGACY_AMAZON_ACCOUNT_TYPE);
        db.insert("accounts", null, legacy);
        Intent migrate = new Intent("com.amazon.dp.contacts.action.MIGRATE_LEGACY_CONTACTS");

        send(migrate);  // no contacts account yet: nothing moves
        assertEquals(1, count(db, Constants.LEGACY_AMAZON_ACCOUNT_TYPE));

        shadowOf(AccountManager.get(mApp)).addAccount(
                new Account("me@example.com", Constants.AMAZON_CONTACTS_ACCOUNT_TYPE));
        shadowOf(Looper.getMainLooper()).idle();
        Uri first = insert(RawContacts.CONTENT_URI, "legacy@example.com",
                Constants.LEGACY_AMAZON_ACCOUNT_TYPE);
        Uri second = insert(RawContacts.CONTENT_URI, "legacy@example.com",
                Constants.LEGACY_AMAZON_ACCOUNT_TYPE);
        Uri group = insert(Groups.CONTENT_URI, "legacy@example.com",
                Constants.LEGACY_AMAZON_ACCOUNT_TYPE);
        Uri other = insert(RawContacts.CONTENT_URI, "legacy@example.com", "com.example");
        send(migrate);
        assertEquals(0, count(db, Constants.LEGACY_AMAZON_ACCOUNT_TYPE));
        try (Cursor c = db.rawQuery("SELECT account_name FROM accounts WHERE account_type=?",
                new String[] {Constants.AMAZON_CONTACTS_ACCOUNT_TYPE})) {
            assertTrue(c.moveToFirst());
            assertEquals("me@example.com", c.getString(0));
        }
        for (Uri moved : new Uri[] {first, second, group}) {
            assertEquals("me@example.com/" + Constants.AMAZON_CONTACTS_ACCOUNT_TYPE,
                    accountOf(moved));
        }
        assertEquals("legacy@example.com/com.example", accountOf(other));
    }

    private Uri insert(Uri uri, String accountName, String accountType) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        return mApp.getContentResolver().insert(uri, values);
    }

    /** The row's account as the provider reads it: "name/type". */
    private String accountOf(Uri row) {
        try (Cursor c = mApp.getContentResolver().query(row,
                new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}, null, null,
                null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0) + "/" + c.getString(1);
        }
    }

    private static int count(SQLiteDatabase db, String accountType) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM accounts WHERE account_type=?",
                new String[] {accountType})) {
            return c.getCount();
        }
    }
}
