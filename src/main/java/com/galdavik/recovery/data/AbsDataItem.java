/*
 * Base for typed contact data rows that turn their fields into ContentProviderOperation inserts,
 * updates and deletes on the Data table. A subclass supplies the mimetype and the values for
 * insert and update, while this class keeps the raw contact id and data id read from a cursor.
 * Inserts attach to a raw contact either by id or by a back reference to an earlier operation in
 * the same batch. Every builder returns null, after logging, when it has no id or no values, so
 * callers must skip null operations.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.galdavik.recovery.IComparable;
import com.galdavik.recovery.IData;
import com.galdavik.recovery.RawQuery;

/**
 * Abstract supper class for data items.
 */
public abstract class AbsDataItem implements IData, IComparable {
    static final String TAG = "AbsDataItem";
    /**
     * Marks inserts as coming from a sync adapter through the caller_is_syncadapter query
     * parameter.
     */
    protected static final Uri DATA_URI = Data.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();

    /**
     * Starts at 0 and is only stored and returned here; setState and getState let callers attach
     * their own marker.
     */
    private int mState = 0;
    private long mRawId;
    private long mDataId;

    @Override
    public long getRawId() {
        return mRawId;
    }

    @Override
    public long getDataId() {
        return mDataId;
    }

    /**
     * Replaces the data id read from the cursor, so a later buildDeleteOperation targets the given
     * row.
     */
    public void reuseDataId(long dataId) {
        this.mDataId = dataId;
    }

    public int getState() {
        return mState;
    }

    @Override
    public void setState(int state) {
        mState = state;
    }

    /**
     * Subclasses call this first and then read their own columns, so both ids are always set from
     * the same cursor row.
     */
    @Override
    public IData buildFromCursor(Cursor c, RawQuery query) {
        mRawId = query.getRawId(c);
        mDataId = query.getDataId(c);
        return this;
    }

    /**
     * 构建插入操作对应的ContentProviderOperation
     *
     * @param isBackRef backRefOrRawId是否为回引用下标
     * @param backRefOrRawId 回引用下标或raw contact id
     * @return 对应的ContentProviderOperation；若{@link #getInsertContentValues()}为空，构造失败，返回null
     */
    @Override
    public ContentProviderOperation buildInsertOperation(boolean isBackRef, long backRefOrRawId) {
        final ContentValues dataValues = getInsertContentValues();
        if (dataValues == null || dataValues.isEmpty()) {
            Log.w(TAG, "buildInsertOperation: No insert value!");
            return null;
        }
        // The mimetype comes from the subclass, so every insert of one type carries the same fixed
        // value.
        final Builder builder = createBuilder(getMimeType(), isBackRef, backRefOrRawId);
        builder.withValues(dataValues);
        return builder.build();
    }

    /**
     * Uses the dataId argument rather than the stored mDataId, so the update can target another
     * existing row; 0 means no row and yields null.
     */
    @Override
    public ContentProviderOperation buildUpdateOperation(long dataId) {
        if (dataId == 0L) {
            Log.e(TAG, "buildDataUpdateOperation: No available data id!");
            return null;
        }
        final ContentValues dataValues = getUpdateContentValues();
        if (dataValues == null || dataValues.isEmpty()) {
            Log.w(TAG, "buildDataUpdateOperation: No update value!");
            return null;
        }
        // The update URI also carries the sync-adapter flag, matching inserts.
        final Uri dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, dataId).buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        final Builder builder = ContentProviderOperation.newUpdate(dataUri);
        builder.withValues(dataValues);
        return builder.build();
    }

    /**
     * Deletes the row whose id was read or set by reuseDataId; before either, mDataId is 0 and
     * null is returned.
     */
    @Override
    public ContentProviderOperation buildDeleteOperation() {
        if (mDataId == 0L) {
            Log.e(TAG, "buildDeleteOperation: No available data id!");
            return null;
        }
        // The delete URI has no sync-adapter flag, unlike insert and update.
        final Uri dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, mDataId);
        return ContentProviderOperation.newDelete(dataUri).build();
    }

    /**
     * When isBackRef is true, the value is the index of an earlier operation in the same batch
     * whose result id fills RAW_CONTACT_ID. Otherwise it is a real raw contact id. The index is
     * cast to int.
     */
    private static Builder createBuilder(String mimeType, boolean isBackRef, long backRefOrRawId) {
        final Builder builder = ContentProviderOperation.newInsert(DATA_URI)
                .withValue(Data.MIMETYPE, mimeType);
        if (isBackRef) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, (int) backRefOrRawId);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, backRefOrRawId);
        }
        return builder;
    }

    /**
     * Subclass hooks; an empty or null values object makes the matching build method return null.
     */
    protected abstract String getMimeType();

    protected abstract ContentValues getInsertContentValues();

    protected abstract ContentValues getUpdateContentValues();
}
