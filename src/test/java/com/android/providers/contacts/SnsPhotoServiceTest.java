package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sec.android.app.sns.ISnsDataUpdate;
import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.sns.ISnsServiceCallback;
import com.sec.android.app.sns.db.SnsDB;
import com.sec.android.app.sns.db.SnsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SnsPhotoService brings a social network's friend list into the contacts. */
@RunWith(RobolectricTestRunner.class)
public class SnsPhotoServiceTest {
    private static final String FACEBOOK = "com.sec.android.app.snsaccountfacebook.account_type";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final Uri mFriends = Uri.withAppendedPath(SnsDB.Friend.CONTENT_URI, "0");
    private final Uri mSync = Uri.parse(
            "content://com.sec.android.app.provider.snsaccount/sync_all_contacts_list/0");

    /** The network's side: links a friend to the raw contact made of it. */
    private final ISnsDataUpdate.Stub mDataUpdate = new ISnsDataUpdate.Stub() {
        @Override
        public void updateActivityReadFlag(long activityId, boolean bRead) {
        }

        @Override
        public void updateFriendLinkPhonebook(int sp, String friendId, long value) {
            ContentValues link = new ContentValues();
            link.put("use_contact", value);
            link.put("used", 1);
            mResolver.update(mFriends, link, "friend_id=?", new String[] {friendId});
        }

        @Override
        public void updateFriendLinkPhonebookLong(long oldContactId, long newContactId) {
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    };

    private void bind(Class<?> type, android.os.IBinder binder) {
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(type.getName()).setPackage("com.sec.android.app.sns"),
                new ComponentName("com.sec.android.app.sns",
                        type.getSimpleName()), binder);
    }

    private void run(ServiceController<SnsPhotoService> service, int startId) {
        service.startCommand(0, startId);
        idle();
    }

    /** Runs what waits on the service's handler thread. */
    private void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("SnsPhotoService".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    private String dataOf(long rawContactId, String mimetype) {
        try (Cursor c = mResolver.query(Data.CONTENT_URI, new String[] {Data.DATA1},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {"" + rawContactId, mimetype}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void insertsTheFriendsWithTheirPhotoThenUpdatesTheLinkedOne() throws Exception {
        Robolectric.setupContentProvider(SnsProvider.class, SnsDB.AUTHORITY);
        Robolectric.setupContentProvider(SnsProvider.class,
                "com.sec.android.app.provider.snsaccount");
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("me", FACEBOOK));
        ContentValues settings = new ContentValues();
        settings.put("account_name", "me");
        settings.put("account_type", FACEBOOK);
        ContactsDatabaseHelper.getInstance(mApp).getWritableDatabase()
                .insert("settings", null, settings);
        ContentValues friend = new ContentValues();
        friend.put("service_provider", 0);
        friend.put("friend_id", "f1");
        friend.put("first_name", "Ann");
        friend.put("last_name", "Lee");
        friend.put("phone_type", "mobile");
        friend.put("phone_number", "2025550131");
        friend.put("phone_count", 1);
        String photoUrl = "https://photos.example.com/f1.jpg";
        friend.put("medium_photo_url", photoUrl);  // the photo that network (sp 0) gives
        mResolver.insert(mFriends, friend);
        ContentValues sync = new ContentValues();
        sync.put("sp", "0");
        sync.put("sync", 3);
        mResolver.insert(mSync, sync);

        bind(ISnsDataUpdate.class, mDataUpdate);
        ISnsServiceCallback[] callbacks = new ISnsServiceCallback[1];
        BlockingQueue<String> downloads = new LinkedBlockingQueue<>();
        bind(ISnsService.class, new ISnsService.Stub() {
            @Override
            public int registerCallback(ISnsServiceCallback callback) {
                callbacks[0] = callback;
                return 7;
            }

            @Override
            public void unregisterCallback(ISnsServiceCallback callback) {
            }
        });
        bind(ISnsRequester.class, new ISnsRequester.Stub() {
            @Override
            public int photoGetBody(int appId, String url) {
                downloads.add(url);
                return url.hashCode();
            }
        });
        ServiceController<SnsPhotoService> service = Robolectric.buildService(
                SnsPhotoService.class, new Intent().putExtra("SNS_CONTENT_URI", mFriends))
                .create();
        shadowOf(Looper.getMainLooper()).idle();

        run(service, 1);  // sync mode 3: insert
        long rawContactId;
        try (Cursor c = mResolver.query(mFriends, new String[] {"use_contact"}, null, null,
                null)) {
            c.moveToFirst();
            rawContactId = c.getLong(0);
        }
        assertEquals("Ann Lee", dataOf(rawContactId, StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("2025550131", dataOf(rawContactId, Phone.CONTENT_ITEM_TYPE));
        // The photo thread asks the network for the friend's photo; the downloaded file becomes it.
        String url;
        do {
            url = downloads.poll(10, TimeUnit.SECONDS);
        } while (url != null && !url.equals(photoUrl));
        assertEquals(photoUrl, url);
        File picture = new File(mApp.getFilesDir(), "f1.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(
                    Bitmap.CompressFormat.PNG, 100, out);
        }
        callbacks[0].onResponse(photoUrl.hashCode(), 21, true, false, Uri.fromFile(picture), 0, 0,
                null);
        idle();
        try (Cursor c = mResolver.query(Data.CONTENT_URI, new String[] {Photo.PHOTO, "data13"},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {"" + rawContactId, Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            assertNotNull(c.getBlob(0));
            assertEquals(photoUrl, c.getString(1));
        }

        ContentValues changed = new ContentValues();
        changed.put("phone_number", "2025550132");
        mResolver.update(mFriends, changed, null, null);
        ContentValues second = new ContentValues();  // a second number of the linked contact
        second.put(Data.RAW_CONTACT_ID, rawContactId);
        second.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        second.put(Phone.NUMBER, "2025550199");
        mResolver.insert(Data.CONTENT_URI, second);
        ContentValues unlinked = new ContentValues();
        unlinked.put(RawContacts.ACCOUNT_NAME, "me");
        unlinked.put(RawContacts.ACCOUNT_TYPE, FACEBOOK);
        Uri gone = mResolver.insert(RawContacts.CONTENT_URI, unlinked);
        ContentValues unlinkedFriend = new ContentValues();  // used, but linked to no contact
        unlinkedFriend.put("service_provider", 0);
        unlinkedFriend.put("friend_id", "f2");
        unlinkedFriend.put("first_name", "Bo");
        unlinkedFriend.put("used", 1);
        mResolver.insert(mFriends, unlinkedFriend);
        run(service, 2);  // sync mode back to 0: update
        try (Cursor c = mResolver.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
                Data.RAW_CONTACT_ID + "=" + rawContactId, null, Data._ID)) {
            assertTrue(c.moveToFirst());
            assertEquals("2025550132", c.getString(0));
            assertTrue(c.moveToNext());
            assertEquals("2025550199", c.getString(0));  // the other number stays
        }
        // A raw contact of the account that no friend links to goes.
        try (Cursor c = mResolver.query(gone, new String[] {RawContacts.DELETED}, null, null,
                null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        service.destroy();
    }
}
