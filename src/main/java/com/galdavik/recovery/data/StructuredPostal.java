/*
 * Holds one postal-address data row. buildFromCursor fills the type from data2 and the address
 * parts from data3 to data10, and getContentValues writes them back under the same keys for both
 * insert and update. buildCompareKey joins all nine fields into one comma-separated string, and
 * isDifferentWith compares the same nine fields one by one. The key maps null to an empty string,
 * but isDifferentWith does not, so two addresses can share a key and still count as different.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

/**
 * @see ContactsContract.CommonDataKinds.StructuredPostal
 */
public final class StructuredPostal extends AbsDataItem {

    /**
     * Read from data2 as an Integer and stored as a primitive int.
     */
    private int mType;
    private String mLabel;
    private String mStreet;
    private String mPobox;
    private String mNeighborhood;
    private String mCity;
    private String mRegion;
    private String mPostcode;
    private String mCountry;

    public StructuredPostal() {
    }

    @Override
    public StructuredPostal buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        // Runs the base implementation before the address columns are filled in.
        super.buildFromCursor(cursor, rawQuery);
        // The keys data2 to data10 must match getContentValues, so that a row goes back to the
        // columns it came from. data1 is neither read nor written.
        mType = rawQuery.getData2(cursor, Integer.class);
        mLabel = rawQuery.getData3(cursor, String.class);
        mStreet = rawQuery.getData4(cursor, String.class);
        mPobox = rawQuery.getData5(cursor, String.class);
        mNeighborhood = rawQuery.getData6(cursor, String.class);
        mCity = rawQuery.getData7(cursor, String.class);
        mRegion = rawQuery.getData8(cursor, String.class);
        mPostcode = rawQuery.getData9(cursor, String.class);
        mCountry = rawQuery.getData10(cursor, String.class);
        return this;
    }

    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/postal-address_v2";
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
        values.put("data2", mType);
        values.put("data3", mLabel);
        values.put("data4", mStreet);
        values.put("data5", mPobox);
        values.put("data6", mNeighborhood);
        values.put("data7", mCity);
        values.put("data8", mRegion);
        values.put("data9", mPostcode);
        values.put("data10", mCountry);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Nulls become empty strings, so they add nothing between the commas. Example: type 1,
        // city "Oslo" and every other field null give "1,,,,,Oslo,,,".
        return mType + ","
                + (mLabel == null ? "" : mLabel) + ","
                + (mStreet == null ? "" : mStreet) + ","
                + (mPobox == null ? "" : mPobox) + ","
                + (mNeighborhood == null ? "" : mNeighborhood) + ","
                + (mCity == null ? "" : mCity) + ","
                + (mRegion == null ? "" : mRegion) + ","
                + (mPostcode == null ? "" : mPostcode) + ","
                + (mCountry == null ? "" : mCountry);
    }

    @Override
    public boolean isDifferentWith(Object object) {
        // Any argument that is not a StructuredPostal, null included, is logged and reported as
        // different.
        if (!(object instanceof StructuredPostal)) {
            Log.e("AbsDataItem", "Illegal param for StructuredPostal compare: " + object);
            return true;
        }
        StructuredPostal postal = (StructuredPostal) object;
        // The fields are checked in three groups whose results are ORed, so any single unequal
        // field makes the result true. TextUtils.equals counts two nulls as equal but null and ""
        // as unequal.
        boolean dIfferent1 = !(mType == postal.mType &&
                TextUtils.equals(mLabel, postal.mLabel));
        boolean dIfferent2 = !(TextUtils.equals(mStreet, postal.mStreet) &&
                TextUtils.equals(mPobox, postal.mPobox) &&
                TextUtils.equals(mNeighborhood, postal.mNeighborhood));
        boolean dIfferent3 = !(TextUtils.equals(mCity, postal.mCity) &&
                TextUtils.equals(mRegion, postal.mRegion) &&
                TextUtils.equals(mPostcode, postal.mPostcode) &&
                TextUtils.equals(mCountry, postal.mCountry));
        return dIfferent1 || dIfferent2 || dIfferent3;
    }

    @Override
    public String toString() {
        // Every address part goes through logGarbleMiddle; the type and the label print as stored.
        return "StructuredPostal{" +
                "mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                ", mStreet='" + ContactLogUtil.logGarbleMiddle(mStreet) + '\'' +
                ", mPobox='" + ContactLogUtil.logGarbleMiddle(mPobox) + '\'' +
                ", mNeighborhood='" + ContactLogUtil.logGarbleMiddle(mNeighborhood) + '\'' +
                ", mCity='" + ContactLogUtil.logGarbleMiddle(mCity) + '\'' +
                ", mRegion='" + ContactLogUtil.logGarbleMiddle(mRegion) + '\'' +
                ", mPostcode='" + ContactLogUtil.logGarbleMiddle(mPostcode) + '\'' +
                ", mCountry='" + ContactLogUtil.logGarbleMiddle(mCountry) + '\'' +
                '}';
    }
}
