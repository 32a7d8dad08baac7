/*
 * Holds one website data row, with the URL from data1, the type from data2 and the label from
 * data3, and writes the same three fields back under the same keys for both insert and update.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

/**
 * @see ContactsContract.CommonDataKinds.Website
 */
public final class Website extends AbsDataItem {
    private String mUrl;
    private int mType;
    private String mLabel;

    public Website() {
    }

    @Override
    public Website buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        // Runs the base implementation before the website columns are filled in.
        super.buildFromCursor(cursor, rawQuery);
        mUrl = rawQuery.getData1(cursor, String.class);
        mType = rawQuery.getData2(cursor, Integer.class);
        mLabel = rawQuery.getData3(cursor, String.class);
        return this;
    }

    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/website";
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
        values.put("data1", mUrl);
        values.put("data2", mType);
        values.put("data3", mLabel);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Example: type 2, URL "x" and a null label give "2,x,". A null field and an empty one
        // give the same key.
        return mType + "," +
                (mUrl == null ? "" : mUrl) + "," +
                (mLabel == null ? "" : mLabel);
    }

    @Override
    public boolean isDifferentWith(Object object) {
        // Any argument that is not a Website, null included, is logged and treated as different.
        if (!(object instanceof Website)) {
            Log.e("AbsDataItem", "Illegal param for email compare: " + object);
            return true;
        }
        Website website = (Website) object;
        // True when the type, URL or label differ. TextUtils.equals counts two nulls as equal but
        // null and "" as unequal, unlike the compare key.
        return !(mType == website.mType &&
                TextUtils.equals(mUrl, website.mUrl) &&
                TextUtils.equals(mLabel, website.mLabel));
    }

    @Override
    public String toString() {
        // Only the URL goes through logGarbleMiddle; the type and the label print as stored.
        return "Website{" +
                "mUrl='" + ContactLogUtil.logGarbleMiddle(mUrl) + '\'' +
                ", mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                '}';
    }
}
