package com.android.providers.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.SNLinkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * Adds social-network avatar handling to the provider. It downloads avatar URIs stored in data
 * rows and writes them back as photo rows, with the batch work queued on a background
 * HandlerThread.
 */
public class HtcContactsProvider2 extends CContactsProvider2 {

    private Handler mMessageHandler;

    /**
     * Compiled count query shared by the methods below; parameter 1 is a mimetype and parameter 2
     * a raw contact id.
     */
    private SQLiteStatement mQueryMimetypeCountByTypeByRawContactId;


    private ContactsDatabaseHelper mOpenHelper;

    /**
     * Lazily built JPEG bytes of the facebook icon, stored as overlay_icon on facebook photo rows.
     * Stays null until ensureFacebookIconForThumbnailData succeeds.
     */
    private byte[] facebookIconForThumbnailData;

    private Bitmap mbmFiconForLarge;

    private HandlerThread mHandlerThread;

    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter;

    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk;

    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook;

    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr;

    private void doCheckFacebookWithPhoneLargeContactPhoto() {
        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto");

        // Selects the large facebook avatar URI of every raw contact that also has a phone number
        // row. Each row triggers a blocking download.
        Cursor cursor = this.mDbHelper.getReadableDatabase().rawQuery("SELECT raw_contact_id, data1 FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) WHERE mimetype = ? AND raw_contact_id IN ( SELECT raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) WHERE mimetype = ? )", new String[]{"com.htc.socialnetwork.facebook/largeavatar", "vnd.android.cursor.item/phone_v2"});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto cursor.getCount(): " + cursor.getCount());
                while (cursor.moveToNext()) {
                    long lRawContactId = cursor.getLong(0);
                    String sFacebookLargeAvatarUri = cursor.getString(1);
                    if (0 < lRawContactId && !TextUtils.isEmpty(sFacebookLargeAvatarUri)) {
                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto lRawContactId: " + lRawContactId);
                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto sFacebookLargeAvatarUri: " + sFacebookLargeAvatarUri);
                        Bitmap bmPhoto = ContactsUtility.getFromRemote(sFacebookLargeAvatarUri);
                        if (bmPhoto == null) {
                            Log.w("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto getFromRemote NULL! sFacebookLargeAvatarUri: " + sFacebookLargeAvatarUri);
                        } else {
                            // A null result from getFacebookSquareBitmap skips this row without
                            // writing anything.
                            bmPhoto = HtcUnionContact.getFacebookSquareBitmap(bmPhoto, 300, this.mbmFiconForLarge);
                            if (bmPhoto != null) {
                                Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto adjusted large bmPhoto W H:  " + bmPhoto.getWidth() + " " + bmPhoto.getHeight());
                            }
                            if (bmPhoto != null) {
                                byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
                                if (byteArrayPhoto != null) {
                                    Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto null != byteArrayPhoto lRawContactId: " + lRawContactId);
                                    ContentValues valuesDataPhoto = new ContentValues();
                                    valuesDataPhoto.put("raw_contact_id", Long.valueOf(lRawContactId));
                                    valuesDataPhoto.put("mimetype", "vnd.android.cursor.item/photo");
                                    valuesDataPhoto.put("data15", byteArrayPhoto);
                                    // Unlike the small-avatar paths, overlay_icon is set here only
                                    // when the icon bytes exist.
                                    if (this.facebookIconForThumbnailData != null) {
                                        valuesDataPhoto.put("overlay_icon", this.facebookIconForThumbnailData);
                                    }
                                    valuesDataPhoto.put("data7", Long.valueOf(1));
                                    valuesDataPhoto.put("data8", Boolean.valueOf(true));
                                    Bundle bundleData = new Bundle();
                                    // If the raw contact already has a photo, the helper writes
                                    // that row's data_id into the bundle and the row is
                                    // overwritten in place; otherwise a new photo row is inserted.
                                    if (ContactsUtility.isRawContactHasPhoto(getContext(), lRawContactId, bundleData)) {
                                        long lDataId = bundleData.getLong("data_id", -1);
                                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto update lDataId: " + lDataId);
                                        getContext().getContentResolver().update(ContactsContract.Data.CONTENT_URI, valuesDataPhoto, "_id = " + lDataId, null);
                                    } else {
                                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto insert");
                                        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesDataPhoto);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    private void insertSocialNetworkSmallContactPhoto(String sService) {
        Log.d("HtcContactsProvider2", "insertSocialNetworkSmallContactPhoto sService: " + sService);
        // The handler and the icon bytes are created here, so both exist before any message is
        // posted.
        startHandler();
        ensureFacebookIconForThumbnailData();
        // Any pending 37 is removed before it is posted again with a 5000 ms delay. A burst of
        // calls therefore leaves a single 37, which fires 5 seconds after the last call.
        this.mMessageHandler.removeMessages(37);
        Message msg = Message.obtain();
        msg.what = 39;
        msg.obj = sService;
        this.mMessageHandler.sendMessage(msg);
        Message msgEnd = null;
        if ("facebook".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook);
        } else if ("flickr".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr);
        } else if ("twitter".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter);
        } else if ("plurk".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk);
        }
        // The end runnable is queued right after message 39 on the same single-threaded handler,
        // so it runs only after 39 has been handled. An unknown service gets no end message, but
        // 39 and 37 are still sent.
        if (msgEnd != null) {
            msgEnd.what = 45;
            this.mMessageHandler.sendMessage(msgEnd);
        }
        this.mMessageHandler.sendEmptyMessageDelayed(37, 5000);
    }

    /**
     * Runs only for facebook while logged in. It calls insertMyContacFacebookInfo when the raw
     * contact returned by getMyContactIds has at least one facebook login row.
     */
    private void doInsertFacebookMyContactInfo(String sService) {
        if ("facebook".equals(sService) && SNLinkUtils.isSNFacebookLogin()) {
            Log.d("HtcContactsProvider2", "doInsertFacebookMyContactInfo");
            Bundle bundleMyContactIds = HtcCustomOpenHelper.getMyContactIds(this.mOpenHelper.getReadableDatabase());
            if (bundleMyContactIds != null && bundleMyContactIds.containsKey("_id")) {
                long lMyContactRawId = bundleMyContactIds.getLong("_id");
                // Both parameters are rebound because the statement is shared. If it yields no
                // row, SQLiteDoneException leaves lCount at 0 and nothing is inserted.
                this.mQueryMimetypeCountByTypeByRawContactId.bindString(1, "com.htc.socialnetwork.facebook/login");
                this.mQueryMimetypeCountByTypeByRawContactId.bindLong(2, lMyContactRawId);
                long lCount = 0;
                try {
                    lCount = this.mQueryMimetypeCountByTypeByRawContactId.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                    Log.w("HtcContactsProvider2", "doInsertFacebookMyContactInfo SQLiteDoneException lMyContactRawId: " + lMyContactRawId);
                }
                if (0 < lCount) {
                    insertMyContacFacebookInfo(lMyContactRawId);
                }
            }
        }
    }

    /**
     * An unknown sService leaves sMimetype null, so the method does nothing, not even the timing
     * log.
     */
    private void doInsertSocialNetworkSmallContactPhoto(String sService) {
        Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto sService: " + sService);
        long lt1 = System.currentTimeMillis();
        String sMimetype = null;
        if ("facebook".equals(sService)) {
            sMimetype = "com.htc.socialnetwork.facebook/smallavatar";
        } else if ("flickr".equals(sService)) {
            sMimetype = "com.htc.socialnetwork.flickr/smallavatar";
        } else if ("twitter".equals(sService)) {
            sMimetype = "com.htc.htctwitter/smallavatar";
        } else if ("plurk".equals(sService)) {
            sMimetype = "com.htc.socialnetwork.plurk/smallavatar";
        }
        if (!TextUtils.isEmpty(sMimetype)) {
            // Each data row scores 1 for a photo, 2 for this service's small avatar and 0
            // otherwise. Only raw contacts whose scores sum to exactly 2 are kept. One avatar with
            // no photo gives 2 and is kept; an avatar plus a photo gives 3, and two avatars give
            // 4, so both are dropped. Two photos with no avatar also sum to 2, but the outer
            // mimetype filter returns no row for them. sMimetype is bound twice: once for the CASE
            // and once for that filter.
            Cursor cursor = this.mDbHelper.getReadableDatabase().rawQuery("SELECT raw_contact_id, data1 FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) WHERE raw_contact_id IN ( SELECT raw_contact_id__special_type.raw_contact_id FROM ( SELECT raw_contact_id, CASE mimetypes.mimetype WHEN 'vnd.android.cursor.item/photo' THEN 1 WHEN ? THEN 2 ELSE 0 END AS special_type FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) ) raw_contact_id__special_type GROUP BY raw_contact_id__special_type.raw_contact_id HAVING SUM (raw_contact_id__special_type.special_type) = 2 ) AND mimetypes.mimetype = ?", new String[]{sMimetype, sMimetype});
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto cursor.getCount(): " + cursor.getCount());
                        while (cursor.moveToNext()) {
                            // Login is checked again on every row because each download blocks on
                            // the network and the user may log out meanwhile. A logged-out service
                            // ends the whole run, not just this row.
                            if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                                Log.d("HtcContactsProvider2", "" +
                                        "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                                return;
                            } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                                Log.d("HtcContactsProvider2", "" +
                                        "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                                return;
                            } else if ("twitter".equals(sService) && !SNLinkUtils.isSNTwitterLogin()) {
                                Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNTwitterLogin() return");
                                return;
                            } else if ("plurk".equals(sService) && !SNLinkUtils.isSNPlurkLogin()) {
                                Log.d("HtcContactsProvider2", "" +
                                        "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNPlurkLogin() return");
                                return;
                            } else {
                                long lRawContactId = cursor.getLong(0);
                                String sSmallAvatarUri = cursor.getString(1);
                                if (!TextUtils.isEmpty(sSmallAvatarUri)) {
                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto sSmallAvatarUri: " + sSmallAvatarUri + ", lRawContactId: " + lRawContactId);
                                    Bitmap bmPhoto = ContactsUtility.getFromRemote(sSmallAvatarUri);
                                    if (bmPhoto == null) {
                                        Log.w("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto getFromRemote NULL! sSmallAvatarUri: " + sSmallAvatarUri);
                                    } else {
                                        byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
                                        if (byteArrayPhoto != null) {
                                            Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto null != byteArrayPhoto lRawContactId: " + lRawContactId);
                                            // The cursor was filled before the downloads started,
                                            // so the photo count is read again right before
                                            // inserting, and a photo added meanwhile makes this
                                            // row be skipped. If the statement yields no row,
                                            // SQLiteDoneException leaves lCount at 0 and the
                                            // insert goes ahead.
                                            this.mQueryMimetypeCountByTypeByRawContactId.bindString(1, "vnd.android.cursor.item/photo");
                                            this.mQueryMimetypeCountByTypeByRawContactId.bindLong(2, lRawContactId);
                                            long lCount = 0;
                                            try {
                                                lCount = this.mQueryMimetypeCountByTypeByRawContactId.simpleQueryForLong();
                                            } catch (SQLiteDoneException e) {
                                                Log.w("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto SQLiteDoneException lRawContactId: " + lRawContactId);
                                            }
                                            if (0 < lCount) {
                                                Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto already has photo. Skip it: " + lRawContactId);
                                            } else if (0 == lCount) {
                                                // Login is checked once more just before writing,
                                                // since the download and the count both took time.
                                                if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                                                    return;
                                                } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                                                    return;
                                                } else if ("twitter".equals(sService) && !SNLinkUtils.isSNTwitterLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNTwitterLogin() return");
                                                    return;
                                                } else if ("plurk".equals(sService) && !SNLinkUtils.isSNPlurkLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNPlurkLogin() return");
                                                    return;
                                                } else {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto insert photo to lRawContactId: " + lRawContactId);
                                                    ContentValues valuesDataPhoto = new ContentValues();
                                                    valuesDataPhoto.put("raw_contact_id", Long.valueOf(lRawContactId));
                                                    valuesDataPhoto.put("mimetype", "vnd.android.cursor.item/photo");
                                                    valuesDataPhoto.put("data15", byteArrayPhoto);
                                                    // data7 holds the service code used by every writer
                                                    // here: 1 facebook, 2 flickr, 3 twitter, 4 plurk.
                                                    // Only facebook rows carry overlay_icon. data8 is
                                                    // false for small avatars and true for the large
                                                    // photo written by
                                                    // doCheckFacebookWithPhoneLargeContactPhoto.
                                                    if ("facebook".equals(sService)) {
                                                        valuesDataPhoto.put("overlay_icon", this.facebookIconForThumbnailData);
                                                        valuesDataPhoto.put("data7", Long.valueOf(1));
                                                    }
                                                    if ("flickr".equals(sService)) {
                                                        valuesDataPhoto.put("data7", Long.valueOf(2));
                                                    }
                                                    if ("twitter".equals(sService)) {
                                                        valuesDataPhoto.put("data7", Long.valueOf(3));
                                                    }
                                                    if ("plurk".equals(sService)) {
                                                        valuesDataPhoto.put("data7", Long.valueOf(4));
                                                    }
                                                    valuesDataPhoto.put("data8", Boolean.valueOf(false));
                                                    getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesDataPhoto);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // Reached only when the loop finishes. An early return for a logged-out service skips
            // this log, though the finally block still closes the cursor.
            long lt2 = System.currentTimeMillis();
            Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto method 2 time: " + (lt2 - lt1));
        }
    }

    /**
     * Expects columns 0 raw_contact_id, 1 mimetype and 2 avatar URI, with the cursor positioned
     * before its first row, because the first pass starts with moveToNext. The cursor is read
     * twice and left open for the caller to close.
     */
    private void checkDownloadInsertSocialNetworkSmallContactPhoto(String sService, Cursor cursor) {
        Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto sService: " + sService);
        HashSet<Long> alreadyHasPhotoRawContactId = new HashSet<>();
        // The first pass collects raw contacts that already have a photo row, so the second pass
        // never downloads for them.
        while (cursor.moveToNext()) {
            if ("vnd.android.cursor.item/photo".equals(cursor.getString(1))) {
                alreadyHasPhotoRawContactId.add(Long.valueOf(cursor.getLong(0)));
            }
        }
        Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto alreadyHasPhotoRawContactId.size(): " + alreadyHasPhotoRawContactId.size());
        if (cursor.moveToFirst()) {
            do {
                // Only facebook and flickr logins are checked; any other sService never ends the
                // loop early.
                if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                    Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                    return;
                } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                    Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                    return;
                } else {
                    long lRawContactId = cursor.getLong(0);
                    if (!alreadyHasPhotoRawContactId.contains(Long.valueOf(lRawContactId))) {
                        String sMimetype = cursor.getString(1);
                        // A row of either avatar mimetype is taken whatever sService is. data7 and
                        // overlay_icon below follow sService, not the row's mimetype.
                        if (!TextUtils.isEmpty(sMimetype) && ("com.htc.socialnetwork.facebook/smallavatar".equals(sMimetype) || "com.htc.socialnetwork.flickr/smallavatar".equals(sMimetype))) {
                            String sSmallAvatarUri = cursor.getString(2);
                            if (!TextUtils.isEmpty(sSmallAvatarUri)) {
                                Bitmap bmPhoto = ContactsUtility.getFromRemote(sSmallAvatarUri);
                                if (bmPhoto == null) {
                                    Log.w("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto getFromRemote NULL! sSmallAvatarUri: " + sSmallAvatarUri);
                                } else {
                                    byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
                                    if (byteArrayPhoto != null) {
                                        Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto null != byteArrayPhoto");
                                        // The set was built before any insert, so the count is
                                        // read again. If a raw contact has both a facebook and a
                                        // flickr avatar row, the first inserts a photo and the
                                        // second then finds a count of 1 and is skipped.
                                        this.mQueryMimetypeCountByTypeByRawContactId.bindString(1, "vnd.android.cursor.item/photo");
                                        this.mQueryMimetypeCountByTypeByRawContactId.bindLong(2, lRawContactId);
                                        long lCount = 0;
                                        try {
                                            lCount = this.mQueryMimetypeCountByTypeByRawContactId.simpleQueryForLong();
                                        } catch (SQLiteDoneException e) {
                                            Log.w("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto SQLiteDoneException lRawContactId: " + lRawContactId);
                                        }
                                        if (0 < lCount) {
                                            Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto already has photo. Skip it: " + lRawContactId);
                                        } else if (0 == lCount) {
                                            Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto insert photo to lRawContactId: " + lRawContactId);
                                            if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                                                Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                                                return;
                                            } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                                                Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                                                return;
                                            } else {
                                                ContentValues valuesDataPhoto = new ContentValues();
                                                valuesDataPhoto.put("raw_contact_id", Long.valueOf(lRawContactId));
                                                valuesDataPhoto.put("mimetype", "vnd.android.cursor.item/photo");
                                                valuesDataPhoto.put("data15", byteArrayPhoto);
                                                if ("facebook".equals(sService)) {
                                                    valuesDataPhoto.put("overlay_icon", this.facebookIconForThumbnailData);
                                                    valuesDataPhoto.put("data7", Long.valueOf(1));
                                                }
                                                if ("flickr".equals(sService)) {
                                                    valuesDataPhoto.put("data7", Long.valueOf(2));
                                                }
                                                valuesDataPhoto.put("data8", Boolean.valueOf(false));
                                                getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesDataPhoto);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Creates the thread and handler once; later calls reuse them. Priority 10 is
     * Process.THREAD_PRIORITY_BACKGROUND.
     */
    private void startHandler() {
        if (this.mHandlerThread == null && this.mMessageHandler == null) {
            this.mHandlerThread = new HandlerThread("mHandlerThread", 10);
            this.mHandlerThread.start();
            this.mMessageHandler = newMessageHandler();
            Log.d("HtcContactsProvider2", "startHandler done!!");
        }
    }

    private void ensureFacebookIconForThumbnailData() {
        // A failed decode or an IOException leaves the field null, so the next call tries again.
        if (this.facebookIconForThumbnailData == null) {
            // Facebook overlay icon drawable
            Bitmap bmFicon = BitmapFactory.decodeResource(getContext().getResources(), 33685994);
            if (bmFicon != null) {
                // Sized to the uncompressed 4-bytes-per-pixel size, for example 48 x 48 gives 9216
                // bytes, so the buffer rarely needs to grow.
                int size = (bmFicon.getWidth() * bmFicon.getHeight()) * 4;
                ByteArrayOutputStream os = new ByteArrayOutputStream(size);
                try {
                    bmFicon.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();
                    Log.d("HtcContactsProvider2", "ensureFacebookIconForThumbnailData facebookIconForThumbnailData get value");
                    this.facebookIconForThumbnailData = os.toByteArray();
                } catch (IOException e) {
                    Log.w("HtcContactsProvider2", "ensureFacebookIconForThumbnailData Unable to serialize photo: " + e.toString());
                } finally {
                    // Recycled in finally so the decoded pixels are freed on success and failure
                    // alike; only the JPEG bytes are kept.
                    bmFicon.recycle();
                }
            }
        }
    }

}
