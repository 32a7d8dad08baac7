package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.htc.util.contacts.SNLinkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * HtcContactsProvider2's social-network jobs: login rows and small avatars made photos. The
 * platform's own bitmap decoding runs, which gives null for the overlay icons this host lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class HtcSocialNetworkTest {
    private static final String FLICKR_LOGIN = "com.htc.socialnetwork.flickr/login";
    private static final String FLICKR_AVATAR = "com.htc.socialnetwork.flickr/smallavatar";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    private long insertRawContact() {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "pcsc");
        values.put(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc");
        return ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
    }

    private void insertData(long rawContactId, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        mResolver.insert(Data.CONTENT_URI, values);
    }

    private int photos(long rawContactId) {
        try (Cursor c = mResolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {"" + rawContactId, Photo.CONTENT_ITEM_TYPE},
                null)) {
            return c.getCount();
        }
    }

    private void syncEnds(boolean result) {
        mApp.sendBroadcast(new Intent("com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS")
                .putExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", result)
                .putExtra("com.htc.opensense.provider.intent.EXTRA_ACCOUNT_TYPE",
                        "com.htc.socialnetwork.flickr"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the provider's handler thread to give the raw contact a photo. */
    private boolean photoArrives(long rawContactId, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (photos(rawContactId) > 0) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void loginRowSetsTheServiceLoginAndItsDeleteClearsIt() {
        long raw = insertRawContact();
        insertData(raw, FLICKR_LOGIN, "flickr-user-7");
        assertTrue(SNLinkUtils.isSNFlickrLogin());
        assertEquals(1, mResolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {"" + raw, FLICKR_LOGIN}));
        assertFalse(SNLinkUtils.isSNFlickrLogin());
    }

    @Test
    public void flickrSyncMakesTheSmallAvatarThePhotoOnlyWhileLoggedIn() throws Exception {
        File picture = new File(mApp.getFilesDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(
                    Bitmap.CompressFormat.PNG, 100, out);
        }
        long raw = insertRawContact();
        insertData(raw, FLICKR_AVATAR, picture.toURI().toString());

        syncEnds(true);  // no one is logged in to Flickr
        assertFalse(photoArrives(raw, 1000));

        long account = insertRawContact();
        insertData(account, FLICKR_LOGIN, "flickr-user-8");
        syncEnds(false);  // the sync failed
        assertFalse(photoArrives(raw, 1000));

        syncEnds(true);
        assertTrue(photoArrives(raw, 5000));
    }
}
