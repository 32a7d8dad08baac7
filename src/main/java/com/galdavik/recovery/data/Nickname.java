/*
 * Wraps one nickname row as a single name read from data1, written back under the Nickname name
 * column for both insert and update. The name also serves as the compare key. toString passes it
 * through ContactLogUtil.logGarbleMiddle before logging.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

public final class Nickname extends AbsDataItem {
    private String mName;

    public String getName() {
        return mName;
    }

    /**
     * The only mutator. Changing the name also changes the compare key and the value written by
     * later inserts or updates.
     */
    public void setName(String name) {
        mName = name;
    }

    public static Nickname create(String name) {
        Nickname nickname = new Nickname();
        nickname.mName = name;
        return nickname;
    }

    @Override
    public Nickname buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        // The base call runs before data1 is read so that shared row state is filled first.
        super.buildFromCursor(cursor, rawQuery);
        mName = rawQuery.getData1(cursor, String.class);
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
        values.put(CommonDataKinds.Nickname.NAME, mName);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Returned as is, so a null name gives a null key.
        return mName;
    }

    @Override
    public boolean isDifferentWith(Object obj) {
        if (obj instanceof Nickname) {
            Nickname nnItem = (Nickname) obj;
            // TextUtils.equals treats two null names as equal, but a null name and an empty one
            // differ.
            return !TextUtils.equals(mName, nnItem.mName);
        }

        // Arguments of any other type, null included, are logged and reported as different.
        Log.e("AbsDataItem", "Illegal param for Nickname compare: " + obj);
        return true;
    }

    @Override
    public String toString() {
        return "Nickname{" +
                "mName='" + ContactLogUtil.logGarbleMiddle(mName) + '\'' +
                '}';
    }

    @Override
    protected String getMimeType() {
        return CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;
    }
}
