/*
 * Holds one generic contact data row, its ids, mimetype, primary flags and every DATA and SYNC
 * column, read from a cursor as text and written back as a Data table insert. buildFromCursor must
 * run before buildInsertOperation, since the insert copies every field as read. The insert is
 * bound to a raw contact either by id or by a back reference to an earlier operation in the same
 * batch.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.galdavik.recovery.IDataItem;
import com.galdavik.recovery.IRawQuery;

/**
 * Common data row of a raw contact
 */
public class DataItem implements IDataItem {
    private static final String TAG = "DataItem";
    protected long mRawId;
    protected long mDataId;
    protected String mMimeType;

    protected int mIsPrimary;
    protected int mIsSuperPrimary;

    protected String mData1;
    protected String mData2;
    protected String mData3;
    protected String mData4;
    protected String mData5;
    protected String mData6;
    protected String mData7;
    protected String mData8;
    protected String mData9;
    protected String mData10;
    protected String mData11;
    protected String mData12;
    protected String mData13;
    protected String mData14;
    protected String mDataSync1;
    protected String mDataSync2;
    protected String mDataSync3;
    protected String mDataSync4;

    /**
     * Inserts run as a sync adapter and carry the SkipWaitAccess parameter, like the raw contact
     * URI.
     */
    protected static final Uri DATA_URI = Data.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter("SkipWaitAccess", "true")
            .build();

    @Override
    public long getRawId() {
        return mRawId;
    }

    @Override
    public long getDataId() {
        return mDataId;
    }

    /**
     * Fills every column from the current cursor row; the ids come first and the mimetype and
     * primary flags last.
     */
    public void buildFromCursor(Cursor c, IRawQuery rawQuery) {
        mRawId = rawQuery.getRawId(c);
        mDataId = rawQuery.getDataId(c);

        // Every DATA and SYNC column is read as a String, so typed columns are carried through as
        // their text form.
        mData1 = rawQuery.getData1(c, String.class);
        mData2 = rawQuery.getData2(c, String.class);
        mData3 = rawQuery.getData3(c, String.class);
        mData4 = rawQuery.getData4(c, String.class);
        mData5 = rawQuery.getData5(c, String.class);
        mData6 = rawQuery.getData6(c, String.class);
        mData7 = rawQuery.getData7(c, String.class);
        mData8 = rawQuery.getData8(c, String.class);
        mData9 = rawQuery.getData9(c, String.class);
        mData10 = rawQuery.getData10(c, String.class);
        mData11 = rawQuery.getData11(c, String.class);
        mData12 = rawQuery.getData12(c, String.class);
        mData13 = rawQuery.getData13(c, String.class);
        mData14 = rawQuery.getData14(c, String.class);
        mDataSync1 = rawQuery.getDataSync1(c, String.class);
        mDataSync2 = rawQuery.getDataSync2(c, String.class);
        mDataSync3 = rawQuery.getDataSync3(c, String.class);
        mDataSync4 = rawQuery.getDataSync4(c, String.class);

        // The mimetype read here is used as is for the insert, including a null value if the query
        // returns one.
        mMimeType = rawQuery.getMimetype(c);
        mIsPrimary = rawQuery.getPrimary(c);
        mIsSuperPrimary = rawQuery.getSuperPrimary(c);
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * All twenty-one columns are put, null ones included, so the insert copies the row column by
     * column.
     */
    protected ContentValues getInsertContentValues() {
        final ContentValues dataValues = new ContentValues();
        // Sets the same MIMETYPE value that createBuilder already set, so withValues leaves it
        // unchanged.
        dataValues.put(Data.MIMETYPE, mMimeType);
        dataValues.put(Data.IS_PRIMARY, mIsPrimary);
        dataValues.put(Data.IS_SUPER_PRIMARY, mIsSuperPrimary);

        dataValues.put(Data.DATA1, mData1);
        dataValues.put(Data.DATA2, mData2);
        dataValues.put(Data.DATA3, mData3);
        dataValues.put(Data.DATA4, mData4);
        dataValues.put(Data.DATA5, mData5);
        dataValues.put(Data.DATA6, mData6);
        dataValues.put(Data.DATA7, mData7);
        dataValues.put(Data.DATA8, mData8);
        dataValues.put(Data.DATA9, mData9);
        dataValues.put(Data.DATA10, mData10);
        dataValues.put(Data.DATA11, mData11);
        dataValues.put(Data.DATA12, mData12);
        dataValues.put(Data.DATA13, mData13);
        dataValues.put(Data.DATA14, mData14);
        dataValues.put(Data.SYNC1, mDataSync1);
        dataValues.put(Data.SYNC2, mDataSync2);
        dataValues.put(Data.SYNC3, mDataSync3);
        dataValues.put(Data.SYNC4, mDataSync4);
        return dataValues;
    }

    /**
     * With isBackRef true, id is the batch index of the raw contact insert; otherwise it is an
     * existing raw contact id.
     */
    @Override
    public ContentProviderOperation buildInsertOperation(boolean isBackRef, long id) {
        final ContentValues dataValues = getInsertContentValues();
        // Returns null with a warning when no values are built, and callers skip null operations.
        if (dataValues == null || dataValues.isEmpty()) {
            Log.w(TAG, "buildInsertOperation: No insert value!");
            return null;
        }
        final Builder builder = createBuilder(getMimeType(), isBackRef, id);
        builder.withValues(dataValues);
        return builder.build();
    }

    /**
     * The back-reference index is cast to int, as ContentProviderOperation expects a batch
     * position.
     */
    private Builder createBuilder(String mimeType, boolean isBackRef, long backRefOrRawId) {
        final Builder builder = ContentProviderOperation.newInsert(DATA_URI)
                .withValue(Data.MIMETYPE, mimeType);
        if (isBackRef) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, (int) backRefOrRawId);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, backRefOrRawId);
        }
        return builder;
    }
}
