package com.galdavik.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.SyncState;

import com.android.internal.telephony.IccPhonebookProvider;
import com.android.providers.contacts.CContactsProvider2;
import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.HtcContactsProvider2;
import com.android.providers.contacts.TestContacts;
import com.galdavik.recovery.service.KillSelfJobService;
import com.galdavik.recovery.service.PullUpSelfJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** contacts2.db's safety: a corrupt file is set aside for the last good copy, then recovered. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRecoveryTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final SharedPreferences mPrefs =
            mApp.getSharedPreferences("corruption", Context.MODE_PRIVATE);
    private final TimeZone mTimeZone = TimeZone.getDefault();

    private Field mSingleton;
    /** The helper the app had before: other parts keep it, so it is given back (it reopens). */
    private Object mSharedHelper;
    /** The provider's process-wide account listener (and its one instance), given back too. */
    private Field[] mListener;
    private Object[] mSharedListener;

    @Before
    public void setUp() throws Exception {
        // A copy made within the day: no provider start takes another.
        mPrefs.edit().putLong("cache_time", System.currentTimeMillis()).commit();
        // Noon here, out of the 1-6 o'clock window in which the process is killed at once.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
        mSingleton = Class.forName("com.android.providers.contacts.COpenHelper")
                .getDeclaredField("sSingleton");
        mSingleton.setAccessible(true);
        mSharedHelper = mSingleton.get(null);
        mListener = new Field[] {
                CContactsProvider2.class.getDeclaredField("mValidAccountManager"),
                Class.forName(CContactsProvider2.class.getName() + "$ValidAccountManager")
                        .getDeclaredField("mInstance")};
        mSharedListener = new Object[mListener.length];
        for (int i = 0; i < mListener.length; i++) {
            mListener[i].setAccessible(true);
            mSharedListener[i] = mListener[i].get(null);
        }
        restartProcess();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(mTimeZone);
        ((ContactsDatabaseHelper) mSingleton.get(null)).close();
        mSingleton.set(null, mSharedHelper);
        for (int i = 0; i < mListener.length; i++) {
            mListener[i].set(null, mSharedListener[i]);
        }
    }

    /**
     * As a new process: a new database helper, and a new provider that opens the file; then its
     * start-up tasks run on the main looper and its background thread (an earlier provider's
     * threads would die with their process: they end their work here).
     */
    private void restartProcess() throws Exception {
        startProvider();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "mHandlerThread".equals(thread.getName())
                    && ((HandlerThread) thread).getLooper() != null) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    /** The start alone (the manifest's providers in order), of a process killed while it starts. */
    private void startProvider() throws Exception {
        Object helper = mSingleton.get(null);
        if (helper != null) {
            ((ContactsDatabaseHelper) helper).close();
        }
        mSingleton.set(null, null);
        for (Field field : mListener) {
            field.set(null, null);
        }
        // The call log's helper keeps the first test's context: the new helper is made here.
        ContactsDatabaseHelper.getInstance(mApp);
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(HtcContactsProvider2.class).create(ContactsContract.AUTHORITY);
    }

    private long insertContact(String name, String number) throws Exception {
        return TestContacts.insert(null, null, name, number);
    }

    /** "raw id:name" of each live raw contact, by id. */
    private String rawContacts() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI,
                new String[] {RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY},
                RawContacts.DELETED + "=0 AND " + RawContacts.DISPLAY_NAME_PRIMARY
                        + " IS NOT NULL", null, RawContacts._ID)) {
            while (c.moveToNext()) {
                sb.append(c.getLong(0)).append(':').append(c.getString(1)).append(';');
            }
        }
        return sb.toString();
    }

    private static JobParameters jobParameters(int jobId) {
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null,
                null, null);
    }

    /**
     * A day later the provider's next start takes a good copy of the file it opens; then the
     * first pages of the file are overwritten on disk.
     */
    private File takeGoodCopyThenOverwrite() throws Exception {
        mPrefs.edit().putLong("cache_time", 0).commit();
        Field firstCache = ContactsDatabaseFileHelper.class.getDeclaredField("sFirstCache");
        firstCache.setAccessible(true);
        firstCache.set(null, true);
        restartProcess();
        for (int i = 0; i < 100 && !".old1".equals(mPrefs.getString("cache_file_name", "")); i++) {
            Thread.sleep(50);
        }
        assertEquals(".old1", mPrefs.getString("cache_file_name", ""));
        File db = mApp.getDatabasePath("contacts2.db");
        ContactsDatabaseHelper.getInstance(mApp).close();
        try (RandomAccessFile file = new RandomAccessFile(db, "rw")) {
            byte[] junk = new byte[8192];
            Arrays.fill(junk, (byte) 0x5a);
            file.write(junk);
        }
        return db;
    }

    @Test
    public void corruptDatabaseIsRestoredFromGoodCopyThenRecoveredAfterRestart() throws Exception {
        insertContact("Ann Lee", "650-555-0101");
        long bo = insertContact("Bo Chan", "650-555-0102");
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                insertContact("Gone Soon", "650-555-0103")), null, null);
        long cy = insertContact("Cy Moss", "650-555-0104");
        // The device's SIM account holds a contact imported from its card; its first account
        // takes new contacts.
        Robolectric.setupContentProvider(IccPhonebookProvider.class, "icc");
        ContentValues card = new ContentValues();
        card.put("tag", "Dee Simms");
        card.put("number", "6505550100");
        mResolver.insert(Uri.parse("content://icc/adn"), card);
        Account sim = new Account("sim1@ztespecial_sim.com", "ztespecial_sim.com");
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("eve@example.com", "com.ex"));
        shadowOf(AccountManager.get(mApp)).addAccount(sim);
        long dee = TestContacts.insert(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("insert_local_only", "true").build(), sim.name, sim.type,
                "Dee Simms", "650-555-0100");
        String before = rawContacts();
        assertTrue(before, before.contains(bo + ":Bo Chan;" + cy + ":Cy Moss;" + dee + ":Dee"));
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, "Recovery Crew");
        long crew = ContentUris.parseId(mResolver.insert(Groups.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, bo);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, crew);
        mResolver.insert(Data.CONTENT_URI, values);
        values.clear();
        values.put(SyncState.ACCOUNT_NAME, "crew@example.com");
        values.put(SyncState.ACCOUNT_TYPE, "com.example.crew");
        values.put(SyncState.DATA, new byte[] {7, 1});
        mResolver.insert(SyncState.CONTENT_URI, values);

        File db = takeGoodCopyThenOverwrite();

        restartProcess();
        assertTrue(new File(db.getPath() + ".bad").exists());
        assertEquals("need_repair", mPrefs.getString("repair_flag", null));
        assertEquals("no_recovery", mPrefs.getString("recovery_flag", null));
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(1000));
        assertEquals(before, rawContacts());

        // Job 1000 arranges the restart, after which the contacts are put back with their ids,
        // the group with its member and the sync state with them; the card keeps its one entry.
        KillSelfJobService job = Robolectric.buildService(KillSelfJobService.class).create().get();
        job.onStartJob(jobParameters(1000));
        job.onDestroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("prepare_recovery", mPrefs.getString("recovery_flag", null));
        restartProcess();
        assertEquals(before, rawContacts());
        assertEquals("650-555-0104", querySingle(cy));
        assertEquals("no_recovery", mPrefs.getString("recovery_flag", null));
        try (Cursor c = mResolver.query(Uri.parse("content://icc/adn"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals("Recovery Crew", single(Groups.CONTENT_URI, Groups.TITLE, Groups._ID + "=?",
                single(Data.CONTENT_URI, GroupMembership.GROUP_ROW_ID, Data.RAW_CONTACT_ID
                        + "=? AND " + Data.MIMETYPE + "=?", "" + bo,
                        GroupMembership.CONTENT_ITEM_TYPE)));
        try (Cursor c = mResolver.query(SyncState.CONTENT_URI, new String[] {SyncState.DATA},
                SyncState.ACCOUNT_TYPE + "=?", new String[] {"com.example.crew"}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(Arrays.equals(new byte[] {7, 1}, c.getBlob(0)));
        }
        // Later writes reach the new file too, the call log's among them.
        assertEquals("650-555-0105", querySingle(insertContact("Di Park", "650-555-0105")));
        values.clear();
        values.put(Calls.NUMBER, "650-555-0106");
        values.put(Calls.TYPE, Calls.INCOMING_TYPE);
        values.put(Calls.DATE, 1000);
        values.put(Calls.DURATION, 5);
        assertEquals("650-555-0106", single(mResolver.insert(Calls.CONTENT_URI, values),
                Calls.NUMBER, null));
    }

    /** From 00:01 to 06:00 the repair does not wait for job 1000: the process goes at once. */
    @Test
    public void corruptionAtNightKillsTheProcessAtOnceAndSchedulesPullUpJob() throws Exception {
        insertContact("Ann Lee", "650-555-0101");
        File db = takeGoodCopyThenOverwrite();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((3 - utcHour) * 3600000, "night"));

        startProvider();
        assertTrue(new File(db.getPath() + ".bad").exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        assertNull(scheduler.getPendingJob(1000));
        assertNotNull(scheduler.getPendingJob(1001));
        assertEquals("no_repair", mPrefs.getString("repair_flag", null));
        assertEquals("prepare_recovery", mPrefs.getString("recovery_flag", null));
    }

    @Test
    public void killSelfJobSchedulesPullUpJobAndMarksRecoveryDue() {
        mPrefs.edit().putString("repair_flag", "need_repair").commit();
        KillSelfJobService job = Robolectric.buildService(KillSelfJobService.class).create().get();

        assertFalse(job.onStartJob(jobParameters(1000)));
        JobInfo pullUp = mApp.getSystemService(JobScheduler.class).getPendingJob(1001);
        assertEquals(PullUpSelfJobService.class.getName(), pullUp.getService().getClassName());
        assertEquals(30000, pullUp.getMinLatencyMillis());
        assertEquals("no_repair", mPrefs.getString("repair_flag", null));
        assertEquals("prepare_recovery", mPrefs.getString("recovery_flag", null));
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    /** Without a good copy the bad files go aside, the provider starts empty, no job is due. */
    @Test
    public void corruptDatabaseWithoutGoodCopyStartsEmpty() throws Exception {
        long id = insertContact("Ann Lee", "650-555-0101");
        File db = mApp.getDatabasePath("contacts2.db");
        ContactsDatabaseHelper.getInstance(mApp).close();
        try (RandomAccessFile file = new RandomAccessFile(db, "rw")) {
            file.write(new byte[8192]);
        }

        restartProcess();
        assertTrue(new File(db.getPath() + ".bad").exists());
        assertFalse(rawContacts().contains(id + ":Ann Lee"));
        assertNull(mPrefs.getString("repair_flag", null));
        assertNull(mApp.getSystemService(JobScheduler.class).getPendingJob(1000));
    }

    private String single(Uri uri, String column, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String querySingle(long rawContactId) {
        try (Cursor c = mResolver.query(Data.CONTENT_URI, new String[] {Phone.NUMBER},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {"" + rawContactId, Phone.CONTENT_ITEM_TYPE}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
