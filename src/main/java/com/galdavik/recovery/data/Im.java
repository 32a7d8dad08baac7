package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

/**
 * Instant-messaging row: DATA1 is the handle, DATA2 the type, DATA3 the label, DATA5 the protocol
 * and DATA6 the custom protocol.
 */
public final class Im extends AbsDataItem {

    private String mData;
    private int mType;
    private String mLabel;
    private int mProtocol;
    private String mCustomProtocol;

    @Override
    public Im buildFromCursor(Cursor c, RawQuery query) {
        super.buildFromCursor(c, query);
        mData = query.getData1(c, String.class);
        mType = query.getData2(c, Integer.class);
        mLabel = query.getData3(c, String.class);
        mProtocol = query.getData5(c, Integer.class);
        mCustomProtocol = query.getData6(c, String.class);
        return this;
    }

    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/im";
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
        final ContentValues dataValues = new ContentValues();
        dataValues.put(Data.DATA1, mData);
        dataValues.put(Data.DATA2, mType);
        dataValues.put(Data.DATA3, mLabel);
        dataValues.put(Data.DATA5, mProtocol);
        dataValues.put(Data.DATA6, mCustomProtocol);
        return dataValues;
    }

    @Override
    public String buildCompareKey() {
        return mData;
    }

    @Override
    public boolean isDifferentWith(Object o) {
        if (o instanceof Im) {
            final Im im = (Im) o;
            return !(mType == im.mType && mProtocol == im.mProtocol
                    && TextUtils.equals(mData, im.mData)
                    && TextUtils.equals(mLabel, im.mLabel)
                    && TextUtils.equals(mCustomProtocol, im.mCustomProtocol));
        }
        Log.e(TAG, "Illegal param for Im compare: " + o);
        return true;
    }

    @Override
    public String toString() {
        return "Im{" +
                "mData='" + ContactLogUtil.logGarbleMiddle(mData) + '\'' +
                ", mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                ", mProtocol=" + mProtocol +
                ", mCustomProtocol='" + mCustomProtocol + '\'' +
                '}';
    }
}
