/*
 * Email data row: reads address, type, label and display name from DATA1 to DATA4 and writes the
 * same four columns on insert and update through AbsDataItem. The address is the compare key and
 * isDifferentWith checks all four fields, so two rows with equal keys can still need an update.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

public final class Email extends AbsDataItem {

    private String mEmailAddress;
    private int mType;
    private String mLabel;
    private String mDisplayName;

    /**
     * The base call sets both ids before the email columns are read.
     */
    @Override
    public Email buildFromCursor(Cursor c, RawQuery query) {
        super.buildFromCursor(c, query);
        mEmailAddress = query.getData1(c, String.class);
        // The type is read as an Integer and stored as a primitive int.
        mType = query.getData2(c, Integer.class);
        mLabel = query.getData3(c, String.class);
        mDisplayName = query.getData4(c, String.class);
        return this;
    }

    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/email_v2";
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
     * Insert and update share these values; the mimetype is added by the base class only for
     * inserts.
     */
    private ContentValues getContentValues() {
        final ContentValues dataValues = new ContentValues();
        dataValues.put(Data.DATA1, mEmailAddress);
        dataValues.put(Data.DATA2, mType);
        dataValues.put(Data.DATA3, mLabel);
        dataValues.put(Data.DATA4, mDisplayName);
        return dataValues;
    }

    /**
     * Rows are matched by address alone, and a null address gives a null key.
     */
    @Override
    public String buildCompareKey() {
        return mEmailAddress;
    }

    /**
     * Equal only when type, address, label and display name all match; any non-Email argument is
     * logged and counts as different.
     */
    @Override
    public boolean isDifferentWith(Object o) {
        if (o instanceof Email) {
            final Email e = (Email) o;
            return !(mType == e.mType
                    && TextUtils.equals(mEmailAddress, e.mEmailAddress)
                    && TextUtils.equals(mLabel, e.mLabel)
                    && TextUtils.equals(mDisplayName, e.mDisplayName));
        }
        Log.e(TAG, "Illegal param for Email compare: " + o);
        return true;
    }

    /**
     * The address is passed through logGarbleMiddle before it is logged, while label and display
     * name are printed as they are.
     */
    @Override
    public String toString() {
        return "Email{" +
                "mEmailAddress='" + ContactLogUtil.logGarbleMiddle(mEmailAddress) + '\'' +
                ", mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                '}';
    }
}
