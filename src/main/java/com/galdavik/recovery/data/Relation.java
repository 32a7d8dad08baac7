/*
 * Maps a relation data row: data1 holds the name, data2 the type and data3 the label.
 * buildFromCursor reads the row, getContentValues writes the same three columns back for both
 * insert and update, and buildCompareKey and isDifferentWith compare relations on these three
 * values.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.recovery.RawQuery;

public final class Relation extends AbsDataItem {
    private String mName; // NAME column
    private int mType; // TYPE column
    private String mLabel; // LABEL column

    @Override
    public Relation buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        super.buildFromCursor(cursor, rawQuery);
        mName = rawQuery.getData1(cursor, String.class);
        mType = rawQuery.getData2(cursor, Integer.class);
        mLabel = rawQuery.getData3(cursor, String.class);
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
        final ContentValues values = new ContentValues();
        values.put("data1", mName);
        values.put("data2", mType);
        values.put("data3", mLabel);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Example: type 1, name "Ann", label null gives "1,Ann,"; a null field and an empty one
        // give the same key.
        return mType + ","
                + (mName == null ? "" : mName) + ","
                + (mLabel == null ? "" : mLabel);
    }

    @Override
    public boolean isDifferentWith(Object object) {
        if (object instanceof Relation) {
            final Relation other = (Relation) object;
            // TextUtils.equals counts two nulls as equal, so relations that both lack a label
            // match.
            return !(mType == other.mType
                    && TextUtils.equals(mName, other.mName)
                    && TextUtils.equals(mLabel, other.mLabel));
        } else {
            // Any non-Relation argument is logged and reported as different.
            Log.e(AbsDataItem.class.getSimpleName(), "Illegal param for Relation compare: " + object);
        }
        return true;
    }

    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/relation";
    }

    @Override
    public String toString(){
        return "Relation{"+
                "mName='" + mName + '\'' +
                ", mType=" +mType +
                ", mLabel='" + mLabel + '\'' +
        '}';
    }
}
