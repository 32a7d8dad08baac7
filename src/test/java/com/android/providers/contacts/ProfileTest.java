package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** The user's profile at content://com.android.contacts/profile, its receiver and backup agent. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private long insertProfile() {
        mResolver.delete(Profile.CONTENT_RAW_CONTACTS_URI.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        return ContentUris.parseId(
                mResolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues()));
    }

    private int count(android.net.Uri uri) {
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void userDeregisteredReceiverDeletesTheProfileContactOnly() {
        mResolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        int contacts = count(ContactsContract.Contacts.CONTENT_URI);
        long rawContactId = insertProfile();
        assertTrue(ContactsContract.isProfileId(rawContactId));
        assertEquals(1, count(Profile.CONTENT_URI));

        mApp.sendBroadcast(new Intent().setClass(mApp, UserDeregisteredReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(Profile.CONTENT_URI));
        assertEquals(contacts, count(ContactsContract.Contacts.CONTENT_URI));
    }

    @Test
    public void lookupDeleteOfAContactLeavesTheProfile() {
        insertProfile();
        long rawContactId = ContentUris.parseId(
                mResolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        long contactId;
        String lookupKey;
        try (Cursor c = mResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts._ID + "=(SELECT contact_id FROM raw_contacts"
                        + " WHERE _id=?)", new String[] {"" + rawContactId}, null)) {
            c.moveToFirst();
            contactId = c.getLong(0);
            lookupKey = c.getString(1);
        }

        assertEquals(1, mResolver.delete(
                ContactsContract.Contacts.getLookupUri(contactId, lookupKey), null, null));
        assertEquals(0, count(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)));
        assertEquals(1, count(Profile.CONTENT_URI));
    }

    @Test
    public void backupAgentOfTheManifestBacksUpProfileDb() throws Exception {
        insertProfile();
        String agentName = mApp.getApplicationInfo().backupAgentName;
        BackupAgent agent = BackupAgentController.of(
                (BackupAgent) Class.forName(agentName).getDeclaredConstructor().newInstance())
                .create().get();
        // The agent's helper copies the file that ProfileDatabaseHelper writes.
        assertEquals(mApp.getDatabasePath("profile.db").getCanonicalFile(),
                new File(agent.getFilesDir(), "../databases/profile.db").getCanonicalFile());

        File state = new File(mApp.getCacheDir(), "state");
        state.createNewFile();
        // onBackup copies under ProfileProvider.PROFILE_LOCK and returns.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(),
                ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
    }
}
