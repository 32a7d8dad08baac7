/*
 * Models one contact photo data row: buildFromCursor reads the cloud id, MD5, synced flag, sync
 * state, photo file id and inline blob from a cursor, and buildInsertOperation turns them back
 * into a ContentProviderOperation. The photo bytes can come from two places: a file in mPhotosDir
 * named by the decimal photo file id, or the blob read from data15. hasBigPhoto decides which one
 * applies, and the file's bytes win when it exists and can be read. Any other failure falls back
 * to the inline blob, so one row always yields an operation.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galdavik.recovery.RawQuery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Photo extends AbsDataItem {
    /**
     * Directory given at construction; every photo file lookup resolves names inside it.
     */
    private File mPhotosDir;
    // The sync state of the photo, one of the following values:
    public static final class State {
        /**
         * Nothing has been changed locally, and nothing has been changed in cloud.
         */
        public static final int CLEAN = 0;
        /**
         * Only the sync state needs to be updated.
         */
        public static final int JUST_UPDATE_SYNC_STATE = 1;
        /**
         * The photo has been deleted locally and should be deleted in cloud.
         */
        public static final int SYNC_DELETE_LOCAL = 2;
        /**
         * A new photo was added locally and should be uploaded.
         */
        public static final int UPLOAD_LOCAL_ADDED = 3;
        /**
         * An existing photo was updated locally and should be uploaded.
         */
        public static final int UPLOAD_LOCAL_UPDATED = 4;
        /**
         * A new photo in cloud should be downloaded and inserted locally.
         */
        public static final int DOWNLOAD_TO_INSERT = 5;
        /**
         * An updated photo in cloud should be downloaded and updated locally.
         */
        public static final int DOWNLOAD_TO_UPDATE = 6;
        /**
         * Uploading the photo failed.
         */
        public static final int UPLOAD_FAILED = 7;
        /**
         * Downloading the photo failed.
         */
        public static final int DOWNLOAD_FAILED = 8;
    }

    /**
     * Column names of the data row that these fields map to; the synced flag is stored as a
     * SyncState int, 0 or 1, not as a boolean.
     */
    public static final String PHOTO_COL_CLOUD_ID = "data_sync1";
    public static final String PHOTO_COL_MD5 = "data_sync2";
    public static final String PHOTO_COL_SYNCED = "data_sync3";
    public static final String PHOTO_COL_SYNC_STATE = "data_sync4";
    public static final String PHOTO_COL_DATA = "data15";

    public static final class SyncState {
        public static final int UNSYNCED = 0;
        public static final int SYNCED = 1;
    }

    /**
     * Read from data14; a value of 0 or less means no photo file is backed.
     */
    private long mPhotoFileId; // record photo file id
    private boolean mSynced;
    private int mPhotoSyncState; // Photo Sync State, one of State#*
    private String mCloudId; // Cloud Photo Id
    private String mMD5;
    private byte[] mBlob;

    public Photo(File photosDir) {
        this.mPhotosDir = photosDir;
    }

    public void setPhotoFileId(long photoFileId) {
        this.mPhotoFileId = photoFileId;
    }

    public long getPhotoFileId() {
        return mPhotoFileId;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void setSynced(boolean synced) {
        this.mSynced = synced;
    }

    public int getPhotoSyncState() {
        return mPhotoSyncState;
    }

    public void setPhotoSyncState(int photoSyncState) {
        this.mPhotoSyncState = photoSyncState;
    }

    /**
     * A photo supplies no compare key.
     */
    @Override
    public String buildCompareKey() {
        return null;
    }

    /**
     * Reports a difference for every argument, including another Photo with equal fields.
     */
    @Override
    public boolean isDifferentWith(Object o) {
        return true;
    }

    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/photo";
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String mD5) {
        this.mMD5 = mD5;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public void setCloudId(String cloudId) {
        this.mCloudId = cloudId;
    }

    public byte[] getBlob() {
        return mBlob;
    }

    public void setBlob(byte[] mBlob) {
        this.mBlob = mBlob;
    }

    @Override
    public Photo buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        super.buildFromCursor(cursor, rawQuery);
        mCloudId = rawQuery.getDataSync1(cursor, String.class);
        mMD5 = rawQuery.getDataSync2(cursor, String.class);
        // Only the stored value 1 (SyncState.SYNCED) gives true; any other number gives false.
        mSynced = rawQuery.getDataSync3(cursor, Integer.class) == SyncState.SYNCED;
        mPhotoSyncState = rawQuery.getDataSync4(cursor, Integer.class);
        mPhotoFileId = rawQuery.getData14(cursor, Long.class);
        mBlob = rawQuery.getData15(cursor);
        return this;
    }

    @Override
    protected ContentValues getInsertContentValues() {
        return getContentValues();
    }

    @Override
    protected ContentValues getUpdateContentValues() {
        return getContentValues();
    }

    /**
     * Shared by insert and update, so both write the same four sync columns; data14 and data15 are
     * not included here, and the photo bytes are added by buildInsertOperation.
     */
    private ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put(PHOTO_COL_CLOUD_ID, mCloudId);
        values.put(PHOTO_COL_MD5, mMD5);
        values.put(PHOTO_COL_SYNCED, mSynced ? SyncState.SYNCED : SyncState.UNSYNCED);
        values.put(PHOTO_COL_SYNC_STATE, mPhotoSyncState);
        return values;
    }

    @Override
    public ContentProviderOperation buildInsertOperation(boolean hasBackReference, long rawContactId) {
        ContentValues values = getInsertContentValues();
        byte[] blobData = null;
        // If the backed file exists but reading it throws, blobData stays null and the inline blob
        // path below is taken.
        if (hasBigPhoto()) {
            final File bigPhotoFile = new File(mPhotosDir, String.valueOf(mPhotoFileId));
            try {
                blobData = Files.readAllBytes(bigPhotoFile.toPath());
            } catch (IOException e) {
                Log.e(Photo.class.getSimpleName(), "buildInsertOperation readAllBytes" + e);
            }
        }
        Uri dataUri = DATA_URI;
        // Inline path: mBlob goes into data15 with skip_processing set; the file path instead
        // sends the file bytes and adds no_compression=true to the URI.
        if (blobData == null) {
            values.put("skip_processing", 1);
            values.put(PHOTO_COL_DATA, mBlob);
        } else {
            dataUri = dataUri.buildUpon().appendQueryParameter(
                    "no_compression",
                            "true")
                    .build();
            values.put(PHOTO_COL_DATA, blobData);
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(dataUri)
                .withValue("mimetype", getMimeType());
        // With a back reference, rawContactId is the index of an earlier operation in the same
        // batch whose result supplies the id, hence the int cast; otherwise it is the real raw
        // contact id.
        if (hasBackReference) {
            builder.withValueBackReference("raw_contact_id", (int) rawContactId);
        } else {
            builder.withValue("raw_contact_id", rawContactId);
        }
        builder.withValues(values);
        return builder.build();
    }

    public boolean hasBigPhoto() {
        // Example: id 42 checks mPhotosDir/42; ids of 0 or below skip the file system entirely.
        if (mPhotoFileId > 0) {
            return new File(mPhotosDir, String.valueOf(mPhotoFileId)).exists();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Photo{" +
                ", mPhotoFileId=" + mPhotoFileId +
                ", mCloudId='" + mCloudId + '\'' +
                ", mMD5='" + mMD5 + '\'' +
                ", mSynced=" + mSynced +
                ", mPhotoSyncState=" + mPhotoSyncState +
                '}';
    }
}
