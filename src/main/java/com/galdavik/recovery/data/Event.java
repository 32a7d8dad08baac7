/*
 * Holds one contact event row. buildFromCursor fills start date, type and label from data1 to
 * data3 through RawQuery. The same three values are written back under the Event column names for
 * both insert and update. buildCompareKey lets callers match a row, and isDifferentWith then
 * decides whether it changed.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

public final class Event extends AbsDataItem {
    private String mStartDate;
    private int mType;
    private String mLabel;

    public String getStartDate() {
        return mStartDate;
    }

    public int getType() {
        return mType;
    }

    /**
     * Sets only the three event fields from the arguments, so no cursor is needed.
     */
    public static Event create(String startDate, int type, String label) {
        Event instance = new Event();

        instance.mStartDate = startDate;
        instance.mType = type;
        instance.mLabel = label;

        return instance;
    }

    @Override
    public Event buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        // The base call runs first so that shared row state is filled before the event columns are
        // read.
        super.buildFromCursor(cursor, rawQuery);

        mStartDate = rawQuery.getData1(cursor, String.class);
        // The Integer result is unboxed into an int field, so a null returned by getData2 would
        // throw NullPointerException.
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
        ContentValues values = new ContentValues();

        values.put(CommonDataKinds.Event.START_DATE, mStartDate);
        values.put(CommonDataKinds.Event.TYPE, mType);
        values.put(CommonDataKinds.Event.LABEL, mLabel);

        return values;
    }

    @Override
    public String buildCompareKey() {
        // Joins type, start date and label with commas and turns null fields into empty ones. For
        // example, type 1, a null date and label "x" give "1,,x". A null field and an empty one
        // therefore give the same key.
        return new StringBuilder().append(mType).append(",")
                .append(mStartDate == null ? "" : mStartDate).append(",")
                .append(mLabel == null ? "" : mLabel).toString();
    }

    @Override
    public boolean isDifferentWith(Object obj) {
        if (obj instanceof Event) {
            Event eventItem = (Event) obj;
            // TextUtils.equals treats two nulls as equal but treats null and "" as unequal. Two
            // items with the same compare key can still be reported as different here.
            return !((mType == eventItem.mType)
                    && TextUtils.equals(mStartDate, eventItem.mStartDate)
                    && TextUtils.equals(mLabel, eventItem.mLabel));
        }

        // Any other argument type, null included, is logged and counted as different.
        Log.e("AbsDataItem", "Illegal param for Event compare: " + obj);
        return true;
    }

    @Override
    public String toString() {
        // The start date goes through ContactLogUtil.logGarbleMiddle, while type and label are
        // logged as they are.
        return "Event{" +
                "mStartDate='" + ContactLogUtil.logGarbleMiddle(mStartDate) + '\'' +
                ", mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                '}';
    }

    @Override
    protected String getMimeType() {
        return CommonDataKinds.Event.CONTENT_ITEM_TYPE;
    }
}
