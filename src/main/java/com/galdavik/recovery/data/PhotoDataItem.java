/*
 * Builds the insert operation for a photo data row from the generic DataItem columns.
 * buildFromCursor reads the data15 blob and then the common columns. buildInsertOperation picks
 * the photo bytes: first a file in the app's files directory under "recover_photos", named by
 * data14, and otherwise the data15 blob. The remaining columns come from getInsertContentValues,
 * which lists the data and sync columns explicitly.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.recovery.IRawQuery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PhotoDataItem extends DataItem {

    private final static String TAG = "PhotoDataItem";
    // in raw query, data15 is photo blob
    private byte[] mData15;
    /**
     * Fixed at construction to "recover_photos" under the context's files directory.
     */
    private final File mPhotosDir;

    public PhotoDataItem(Context context) {
        mPhotosDir = new File(context.getFilesDir(), "recover_photos");
    }

    /**
     * Check if a DataItem has a backed photo file, as data14 records the photo file.
     * @return true if a DataItem has a backed photo file, which mean exists a photo.
     */
    public boolean hasBigPhoto() {
        // Empty or null data14 means no backed file; otherwise data14 is used as the file name as
        // is.
        if (!TextUtils.isEmpty(mData14)) {
            return new File(mPhotosDir, mData14).exists();
        } else {
            return false;
        }
    }

    /**
     * Reads the photo blob from data15, then the common data columns.
     * @param cursor data related cursor
     * @param rawQuery query of specific database
     */
    @Override
    public void buildFromCursor(Cursor cursor, IRawQuery rawQuery) {
        // The blob is kept here because getInsertContentValues does not carry data15; the common
        // columns, including mData14 used by hasBigPhoto, are filled by the super call.
        mData15 = rawQuery.getData15(cursor);
        super.buildFromCursor(cursor, rawQuery);
    }

    @Override
    public ContentProviderOperation buildInsertOperation(boolean hasBackRef, long rawContactId) {
        ContentValues values = getInsertContentValues();
        // Callers get null instead of an operation in this case and must skip it.
        if (values == null || values.isEmpty()) {
            Log.w(TAG, "buildInsertOperation: No insert value!");
            return null;
        }
        byte[] blobData = null;
        // Read the large photo from its backed file
        if (hasBigPhoto()) {
            final File bigPhotoFile = new File(mPhotosDir,
                    String.valueOf(mData14));
            try {
                blobData = Files.readAllBytes(bigPhotoFile.toPath());
            } catch (IOException e) {
                Log.e(TAG, "buildInsertOperation readAllBytes" + e);
            }
        }
        Uri dataUri = DATA_URI;
        // Without file bytes, the data15 blob is sent with skip_processing=1; with them, the URI
        // carries no_compression=true.
        if (blobData == null) {
            values.put("skip_processing", 1);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, mData15);
        } else {
            dataUri = dataUri.buildUpon().appendQueryParameter(
                    "no_compression",
                    "true")
                    .build();
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, blobData);
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(dataUri)
                .withValue(ContactsContract.Data.MIMETYPE, getMimeType());
        if (hasBackRef) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactId);
        } else {
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }
        // Applied last, so the MIMETYPE entry in values, taken from mMimeType, replaces the one
        // set from getMimeType() above.
        builder.withValues(values);
        return builder.build();
    }

    @Override
    protected ContentValues getInsertContentValues() {
        // DATA14 and DATA15 are left out on purpose of this list: the photo bytes are put in by
        // buildInsertOperation.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, mMimeType);
        values.put(ContactsContract.Data.IS_PRIMARY, mIsPrimary);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, mIsSuperPrimary);
        values.put(ContactsContract.Data.DATA1, mData1);
        values.put(ContactsContract.Data.DATA2, mData2);
        values.put(ContactsContract.Data.DATA3, mData3);
        values.put(ContactsContract.Data.DATA4, mData4);
        values.put(ContactsContract.Data.DATA5, mData5);
        values.put(ContactsContract.Data.DATA6, mData6);
        values.put(ContactsContract.Data.DATA7, mData7);
        values.put(ContactsContract.Data.DATA8, mData8);
        values.put(ContactsContract.Data.DATA9, mData9);
        values.put(ContactsContract.Data.DATA10, mData10);
        values.put(ContactsContract.Data.DATA11, mData11);
        values.put(ContactsContract.Data.DATA12, mData12);
        values.put(ContactsContract.Data.DATA13, mData13);

        values.put(ContactsContract.Data.SYNC1, mDataSync1);
        values.put(ContactsContract.Data.SYNC2, mDataSync2);
        values.put(ContactsContract.Data.SYNC3, mDataSync3);
        values.put(ContactsContract.Data.SYNC4, mDataSync4);
        return values;
    }
}
