package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.htc.service.dialer.IDialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** HtcContactsProvider2's own paths at com.android.contacts, and its helpers on the host. */
@RunWith(RobolectricTestRunner.class)
public class HtcContactsProviderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    private static Uri uri(String path) {
        return Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, path);
    }

    private static ContentValues values(Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Long) {
                values.put((String) keysAndValues[i], (Long) v);
            } else {
                values.put((String) keysAndValues[i], v == null ? null : v.toString());
            }
        }
        return values;
    }

    private String first(Uri uri, String column, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** A raw contact (in the pcsc account the provider keeps) with a name and a mobile number. */
    private long insertPerson(String name, String number) throws Exception {
        return TestContacts.insert("pcsc", "com.htc.android.pcsc", name, number);
    }

    private long contactOf(long rawContactId) {
        return Long.parseLong(first(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                rawContactId), RawContacts.CONTACT_ID, null));
    }

    @Test
    public void blockedNumbersAndBlacklistPasswordAreInsertedQueriedAndDeleted() {
        Uri numbers = uri("blacknumbers");
        Uri row = mResolver.insert(numbers, values("number", "0800111222"));
        assertEquals("0800111222", first(numbers, "number", "_id=?", row.getLastPathSegment()));
        assertEquals(1, mResolver.delete(numbers, "number=?", new String[] {"0800111222"}));
        assertEquals(0, count(numbers, "number=?", "0800111222"));

        Uri password = uri("blacklist_password");
        mResolver.insert(password, values("password", "1111"));
        mResolver.insert(password, values("password", "2468"));
        // One password at a time: a new one takes the old one's place.
        assertEquals(1, count(password, null));
        assertEquals("2468", first(password, "password", null));
        assertEquals(1, mResolver.delete(password, null, null));
        assertEquals(0, count(password, null));
    }

    @Test
    public void ipDialAndSuggestExceptionRowsAreInsertedQueriedAndDeleted() {
        Uri ipDial = uri("ip_dial");
        assertNotNull(mResolver.insert(ipDial, values("number", "17951")));
        assertEquals("17951", first(ipDial, "number", null));
        assertEquals(1, mResolver.delete(ipDial, "number=?", new String[] {"17951"}));
        assertEquals(0, count(ipDial, null));

        Uri exceptions = uri("suggest_exception");
        Uri row = mResolver.insert(exceptions, values("source_id", 7L, "target_id", 9L));
        assertEquals("9", first(exceptions, "target_id", "_id=?", row.getLastPathSegment()));
        assertEquals(1, mResolver.delete(exceptions, "_id=?",
                new String[] {row.getLastPathSegment()}));
        assertEquals(0, count(exceptions, "_id=?", row.getLastPathSegment()));
    }

    @Test
    public void speedDialKeyIsSetReadBackAndUpdated() throws Exception {
        long raw = insertPerson("Ada Speed", "650-555-0401");
        long other = insertPerson("Eve Speed", "650-555-0402");
        String phone = first(Data.CONTENT_URI, Data._ID, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", "" + raw, Phone.CONTENT_ITEM_TYPE);
        Uri speedDial = uri("speed_dial");
        assertEquals(1, mResolver.update(speedDial, values("data_id", Long.parseLong(phone),
                "raw_contact_id", raw), "location=2", null));
        assertEquals("650-555-0401", first(speedDial, "number", "location=2"));

        String slot = first(speedDial, "_id", "location=2");
        String otherPhone = first(Data.CONTENT_URI, Data._ID, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", "" + other, Phone.CONTENT_ITEM_TYPE);
        assertEquals(1, mResolver.update(uri("speed_dial/" + slot), values("data_id",
                Long.parseLong(otherPhone), "raw_contact_id", other), null, null));
        assertEquals("Eve Speed", first(speedDial, "name", "location=2"));
    }

    @Test
    public void anotherSimCardUnlinksTheSpeedDialKeyOfARecordOfTheOldCard() {
        ShadowTelephonyManager tm = shadowOf(mApp.getSystemService(TelephonyManager.class));
        Intent imsi = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "IMSI");
        assertEquals(1, mResolver.update(uri("speed_dial"), values("recordNumber", "7",
                "recordLocation", "1"), "location=3", null));
        tm.setSimSerialNumber("8901-A");
        mApp.sendBroadcast(imsi);
        shadowOf(Looper.getMainLooper()).idle();

        tm.setSimSerialNumber("8901-B");
        mApp.sendBroadcast(imsi);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DatabaseUtils.longForQuery(ContactsDatabaseHelper.getInstance(mApp)
                .getReadableDatabase(), "SELECT COUNT(recordNumber) FROM speed_dial"
                + " WHERE location=3", null));
    }

    @Test
    public void favoritesPathStarsAContactAndListsIt() throws Exception {
        long contact = contactOf(insertPerson("Fay Star", "650-555-0501"));
        assertEquals(1, mResolver.update(uri("contacts/favorite"),
                values(Contacts.STARRED, 1L), "_id=?", new String[] {"" + contact}));
        assertEquals("Fay Star", first(uri("contacts/favorite"), Contacts.DISPLAY_NAME,
                "_id=?", "" + contact));
        assertEquals("1", first(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact),
                Contacts.STARRED, null));
    }

    @Test
    public void groupIsCreatedFilledCountedRenamedAndDeletedWithItsMemberships() throws Exception {
        long raw = insertPerson("Gil Group", "650-555-0601");
        Uri group = mResolver.insert(Groups.CONTENT_URI, values(Groups.TITLE, "Hikers",
                Groups.ACCOUNT_NAME, "pcsc", Groups.ACCOUNT_TYPE, "com.htc.android.pcsc"));
        long groupId = ContentUris.parseId(group);
        mResolver.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw,
                Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE,
                GroupMembership.GROUP_ROW_ID, groupId));

        assertEquals("1", first(uri("groups_name_count/Hikers"), "summ_count", null));
        assertEquals("1", first(uri("groups_name_summary"), "summ_count", "title='Hikers'"));
        assertEquals("Hikers", first(uri("GGroupMemberList/phone"), "title", "title='Hikers'"));

        assertEquals(1, mResolver.update(group, values(Groups.TITLE, "Climbers"), null, null));
        assertEquals("1", first(uri("groups_name_count/Climbers"), "summ_count", null));

        assertEquals(1, mResolver.delete(uri("groups_device/" + groupId), null, null));
        assertEquals(0, count(Data.CONTENT_URI, Data.MIMETYPE + "=? AND "
                + GroupMembership.GROUP_ROW_ID + "=?", GroupMembership.CONTENT_ITEM_TYPE,
                "" + groupId));
        assertEquals(0, count(Groups.CONTENT_URI, Groups._ID + "=?", "" + groupId));
    }

    @Test
    public void myContactCardIsCreatedAndItsIdsRead() {
        Uri card = mResolver.insert(uri("raw_contacts/createMyContactIfNotExists"), new ContentValues());
        assertTrue(ContentUris.parseId(card) > 0);
        assertEquals(card.getLastPathSegment(), first(uri("contacts/mycontact_ids_cache"), "_id", null));
        assertEquals("DeviceOnly", first(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                ContentUris.parseId(card)), RawContacts.ACCOUNT_TYPE, null));
    }

    @Test
    public void birthdayGivesEventInstancesInTheRangeQuery() throws Exception {
        long raw = insertPerson("Ida Event", "650-555-0701");
        mResolver.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw,
                Data.MIMETYPE, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1990-05-04",
                Event.TYPE, (long) Event.TYPE_BIRTHDAY));
        long now = System.currentTimeMillis();
        Uri range = uri("event_instance/with_range").buildUpon()
                .appendQueryParameter("e_start", "" + now)
                .appendQueryParameter("e_end", "" + (now + 367L * 24 * 3600 * 1000)).build();
        assertEquals("Ida Event", first(range, "display_name", "raw_contact_id=" + raw));
    }

    @Test
    public void anUnreadBirthdayOfTodayIsNotifiedUntilItIsRead() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            count(uri("ip_dial"), null);
            mResolver.update(uri("event_instance"), values("is_read", 1L), null, null);
            long raw = insertPerson("Uma Today", "650-555-0711");
            String today = new SimpleDateFormat("1990-MM-dd", Locale.ROOT).format(new Date());
            mResolver.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw,
                    Data.MIMETYPE, Event.CONTENT_ITEM_TYPE, Event.START_DATE, today,
                    Event.TYPE, (long) Event.TYPE_BIRTHDAY));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowNotificationManager notifications =
                    shadowOf(mApp.getSystemService(NotificationManager.class));
            assertEquals(1, notifications.size());
            assertEquals(mApp.getString(R.string.htc_notification_one_new_event),
                    notifications.getAllNotifications().get(0).extras.getString(
                            Notification.EXTRA_TEXT));

            mResolver.update(uri("event_instance/contact/" + contactOf(raw)),
                    values("is_read", 1L), null, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, notifications.size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void likeNamedContactIsSuggestedForJoining() throws Exception {
        long contact = contactOf(insertPerson("Jon Twin", "650-555-0801"));
        long twin = contactOf(insertPerson("Jon Twin", "650-555-0802"));
        insertPerson("Kim Other", "650-555-0803");
        Uri suggestions = uri("contacts/" + contact + "/suggestions");
        assertEquals("" + twin, first(suggestions, Contacts._ID, Contacts._ID + "<>?", "0"));
    }

    @Test
    public void aStoredSuggestExceptionPairIsNotSuggestedEitherWay() throws Exception {
        long contact = contactOf(insertPerson("Lou Triple", "650-555-0811"));
        long twin = contactOf(insertPerson("Lou Triple", "650-555-0812"));
        long third = contactOf(insertPerson("Lou Triple", "650-555-0813"));
        mResolver.insert(uri("suggest_exception"), values("source_id", contact, "target_id", twin));
        for (long[] pair : new long[][] {{contact, twin}, {twin, contact}}) {
            try (Cursor c = mResolver.query(uri("contacts/" + pair[0] + "/suggestions"),
                    new String[] {Contacts._ID}, Contacts._ID + "<>?", new String[] {"0"}, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals(third, c.getLong(0));
            }
        }
    }

    @Test
    public void createSendsTheStickyDbReady() {
        count(uri("ip_dial"), null);
        assertNotNull(mApp.registerReceiver(null,
                new IntentFilter("android.intent.action.CONTACTS_DB_READY")));
    }

    @Test
    public void blockingASimContactWithoutSimRecordCreatesNothing() throws Exception {
        long contact = contactOf(insertPerson("Lea NoSim", "650-555-0901"));
        String cards = first(RawContacts.CONTENT_URI, "COUNT(*)", RawContacts.ACCOUNT_TYPE + "=?",
                "DeviceOnly");
        assertEquals(null, mResolver.insert(uri("blocked_sim_contacts/" + contact),
                new ContentValues()));
        assertEquals(cards, first(RawContacts.CONTENT_URI, "COUNT(*)",
                RawContacts.ACCOUNT_TYPE + "=?", "DeviceOnly"));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void contactChangesAndDeletesReachTheDialerServiceBoundAtDbReady() throws Exception {
        final List<Long> modified = new ArrayList<>();
        final List<Long> deleted = new ArrayList<>();
        IDialerService.Stub dialer = new IDialerService.Stub() {
            @Override public void notifyUpdateCallLog() {}
            @Override public void notifyInsertContact(long id) {}
            @Override public void notifyDeleteContact(long id) {
                deleted.add(id);
            }
            @Override public void notifyModifyContact(long id) {
                modified.add(id);
            }
        };
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.htcdialer.DialerService").setPackage("com.android.htcdialer"),
                new ComponentName("com.android.htcdialer", "DialerService"), dialer);
        // The scheduler is one per process; a provider created in this test starts a new one,
        // which binds when that provider's DB-ready broadcast comes.
        setStatic(HtcContactAggregatorManager.class, "mContactNotifyScheduler", null);
        Robolectric.setupContentProvider(HtcContactsProvider2.class, ContactsContract.AUTHORITY);
        shadowOf(Looper.getMainLooper()).idle();

        long raw = insertPerson("Max Dial", "650-555-1001");
        long contact = contactOf(raw);
        assertTrue(modified.contains(contact));
        modified.clear();
        mResolver.update(Data.CONTENT_URI, values(Phone.NUMBER, "650-555-1002"),
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {"" + raw, Phone.CONTENT_ITEM_TYPE});
        assertTrue(modified.contains(contact));

        // A contact that goes, or loses its last phone number, is a delete to the dialer.
        long other = insertPerson("Max Other", "650-555-1003");
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw), null, null);
        mResolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {"" + other, Phone.CONTENT_ITEM_TYPE});
        assertEquals(List.of(contact, contactOf(other)), deleted);
    }

    @Test
    public void htcSyncPausesAggregationUntilItEnds() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        count(uri("ip_dial"), null);
        long raw;
        try {
            mApp.sendBroadcast(new Intent("psclient.intent.action.sync_begin"));
            shadowOf(Looper.getMainLooper()).idle();
            raw = insertPerson("Ned Sync", "650-555-1101");
            assertEquals(null, first(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw),
                    RawContacts.CONTACT_ID, null));
        } finally {
            mApp.sendBroadcast(new Intent("psclient.intent.action.sync_end"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ned Sync", first(ContentUris.withAppendedId(Contacts.CONTENT_URI,
                contactOf(raw)), Contacts.DISPLAY_NAME, null));
    }

    @Test
    public void oldContactsDatabaseIsImportedOnce() throws Exception {
        File old = mApp.getDatabasePath("contacts.db");
        old.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT, display_name TEXT,"
                + " notes TEXT, times_contacted INTEGER, last_time_contacted INTEGER,"
                + " starred INTEGER, primary_phone INTEGER, primary_organization INTEGER,"
                + " primary_email INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER,"
                + " _sync_account TEXT, _sync_id TEXT, _sync_time TEXT, _sync_dirty INTEGER,"
                + " extra_group INTEGER)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, name TEXT, notes TEXT,"
                + " should_sync INTEGER, system_id TEXT, _sync_account TEXT, _sync_id TEXT,"
                + " _sync_dirty INTEGER, photo BLOB)");
        db.execSQL("CREATE TABLE phones (person INTEGER, type INTEGER, number TEXT, label TEXT,"
                + " isprimary INTEGER)");
        db.execSQL("CREATE TABLE contact_methods (person INTEGER, kind INTEGER, data TEXT,"
                + " type INTEGER, label TEXT, isprimary INTEGER)");
        db.execSQL("CREATE TABLE groupmembership (person INTEGER, group_id INTEGER)");
        db.execSQL("CREATE TABLE events_map (_id INTEGER PRIMARY KEY, type INTEGER, person INTEGER,"
                + " event_id INTEGER, start_time INTEGER, end_time INTEGER, checked INTEGER,"
                + " source INTEGER)");
        db.execSQL("CREATE TABLE pcscTracking (_id INTEGER, _add INTEGER, _modify INTEGER,"
                + " _delete INTEGER, _syncing INTEGER)");
        db.execSQL("CREATE TABLE myContactCard (_id INTEGER PRIMARY KEY, type INTEGER,"
                + " subtype INTEGER, data TEXT, data2 TEXT, blobdata BLOB)");
        db.execSQL("INSERT INTO people (_id, name, times_contacted, starred, extra_group)"
                + " VALUES (1, 'Olga Old', 3, 0, 2)");
        db.execSQL("INSERT INTO phones VALUES (1, 2, '650-555-1201', NULL, 1)");
        db.execSQL("INSERT INTO contact_methods VALUES (1, 1, 'olga@example.com', 1, NULL, 1)");
        db.execSQL("INSERT INTO groups (_id, name, _sync_dirty) VALUES (1, 'Choir', 0)");
        db.execSQL("INSERT INTO groupmembership VALUES (1, 1)");
        db.execSQL("INSERT INTO myContactCard (type, subtype, data2) VALUES (9, 0, '')");
        db.execSQL("INSERT INTO myContactCard (type, subtype, data2) VALUES (2, 2, '650-555-1299')");
        db.close();

        // The import fills a database of its own here: the provider's helper is one per process.
        Object helper = getStatic(COpenHelper.class, "sSingleton");
        Object rawId = getStatic(HtcCustomOpenHelper.class, "mMyContactCardRawId");
        Object contactId = getStatic(HtcCustomOpenHelper.class, "mMyContactCardId");
        setStatic(COpenHelper.class, "sSingleton", null);
        try {
            Robolectric.setupContentProvider(HtcContactsProvider2.class, ContactsContract.AUTHORITY);
            String contact = first(Contacts.CONTENT_URI, Contacts._ID,
                    Contacts.DISPLAY_NAME + "=?", "Olga Old");
            assertEquals("650-555-1299", first(Data.CONTENT_URI, Data.DATA1, Data.DATA1 + "=?",
                    "650-555-1299"));
            assertEquals("1", first(Uri.withAppendedPath(Contacts.CONTENT_URI, contact),
                    Contacts.HAS_PHONE_NUMBER, null));
            assertEquals("olga@example.com", first(Data.CONTENT_URI, Data.DATA1,
                    Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", contact,
                    "vnd.android.cursor.item/email_v2"));
            assertEquals("Choir", first(Groups.CONTENT_URI, Groups.TITLE, Groups._ID + "=?",
                    first(Data.CONTENT_URI, GroupMembership.GROUP_ROW_ID, Data.RAW_CONTACT_ID
                            + "=? AND " + Data.MIMETYPE + "=?", contact,
                            GroupMembership.CONTENT_ITEM_TYPE)));
            assertTrue(!old.exists());
        } finally {
            setStatic(COpenHelper.class, "sSingleton", helper);
            setStatic(HtcCustomOpenHelper.class, "mMyContactCardRawId", rawId);
            setStatic(HtcCustomOpenHelper.class, "mMyContactCardId", contactId);
        }
    }

    @Test
    public void ownPathsWaitWhileARecoveryHoldsTheLatch() throws Exception {
        int rows = count(uri("ip_dial"), null);
        ContactsProvider2 provider = (ContactsProvider2) mResolver
                .acquireContentProviderClient(ContactsContract.AUTHORITY).getLocalContentProvider();
        Field latch = ContactsProvider2.class.getDeclaredField("mAccessLatch");
        latch.setAccessible(true);
        latch.set(provider, new CountDownLatch(1));
        try {
            assertEquals(rows, count(uri("ip_dial").buildUpon()
                    .appendQueryParameter("SkipWaitAccess", "true").build(), null));
            FutureTask<Integer> held = new FutureTask<>(() -> count(uri("ip_dial"), null));
            new Thread(held).start();
            Thread.sleep(300);
            assertFalse(held.isDone());
            provider.releaseAccessLatch();
            assertEquals(rows, (int) held.get(5, TimeUnit.SECONDS));
        } finally {
            latch.set(provider, null);
        }
    }
}
