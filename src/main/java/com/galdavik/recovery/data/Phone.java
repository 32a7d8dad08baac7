/*
 * Holds one phone row: number, type and label from data1 to data3, plus two more values from data5
 * and data6 that are written back under those raw column names. Both insert and update write all
 * five values. The compare key is the number alone, while isDifferentWith also checks type and
 * label, so a row found by number can still count as changed. The data5 and data6 values take part
 * in neither check.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

public final class Phone extends AbsDataItem {
    private String mNumber;
    private int mType;
    private String mLabel;
    private String mLastupdate;
    private String mIso;

    public String getNumber() {
        return mNumber;
    }

    @Override
    public Phone buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        super.buildFromCursor(cursor, rawQuery);

        mNumber = rawQuery.getData1(cursor, String.class);
        // The Integer result is unboxed into the int field, so a null from getData2 would throw
        // NullPointerException.
        mType = rawQuery.getData2(cursor, Integer.class);
        mLabel = rawQuery.getData3(cursor, String.class);
        // data4 is skipped, so this item never carries or writes back a data4 value.
        mLastupdate = rawQuery.getData5(cursor, String.class);
        mIso = rawQuery.getData6(cursor, String.class);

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

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.Phone.NUMBER, mNumber);
        values.put(CommonDataKinds.Phone.TYPE, mType);
        values.put(CommonDataKinds.Phone.LABEL, mLabel);
        // These two columns use raw names rather than CommonDataKinds.Phone constants, so they
        // must stay in line with the data5 and data6 reads in buildFromCursor.
        values.put("data5", mLastupdate);
        values.put("data6", mIso);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Only the number forms the key, so two entries with the same number but a different type
        // or label share one key.
        return mNumber;
    }

    @Override
    public boolean isDifferentWith(Object obj) {
        if (obj instanceof Phone) {
            Phone phoneItem = (Phone) obj;
            return !((mType == phoneItem.mType)
                    && TextUtils.equals(mLabel, phoneItem.mLabel)
                    && TextUtils.equals(mNumber, phoneItem.mNumber));
        }

        // Any non-Phone argument, null included, is logged and reported as different.
        Log.e("AbsDataItem", "Illegal param for email compare: " + obj);
        return true;
    }

    @Override
    public String toString() {
        // Only the number is masked; label and the data5 and data6 values are logged as they are.
        return "Phone{" +
                "mNumber='" + ContactLogUtil.logGarbleMiddle(mNumber) + '\'' +
                ", mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                ", mLastupdate='" + mLastupdate + '\'' +
                ", mIso='" + mIso + "}";
    }

    @Override
    protected String getMimeType() {
        return CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    }
}
