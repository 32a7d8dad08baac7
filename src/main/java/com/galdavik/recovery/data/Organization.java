/*
 * Holds one organization row of six values, read from data1 to data6 and written back under the
 * Organization columns for both insert and update. buildCompareKey and isDifferentWith both use
 * company, label, title, department and job description, but not type. Two rows that differ only
 * in type therefore match and count as unchanged. toString masks the free-text fields with
 * ContactLogUtil.logGarbleMiddle but logs type and label as they are.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

public final class Organization extends AbsDataItem {
    private String mCompany;
    private int mType;
    private String mLabel;
    private String mTitle;
    private String mDepartment;
    private String mJobDescription;

    @Override
    public Organization buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        // The base call runs first so that shared row state is set before the six data columns are
        // read.
        super.buildFromCursor(cursor, rawQuery);

        mCompany = rawQuery.getData1(cursor, String.class);
        // The Integer from getData2 is unboxed into the int field, so a null result would throw
        // NullPointerException.
        mType = rawQuery.getData2(cursor, Integer.class);
        mLabel = rawQuery.getData3(cursor, String.class);
        mTitle = rawQuery.getData4(cursor, String.class);
        mDepartment = rawQuery.getData5(cursor, String.class);
        mJobDescription = rawQuery.getData6(cursor, String.class);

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

        values.put(CommonDataKinds.Organization.COMPANY, mCompany);
        // Type is written here even though neither the key nor the comparison looks at it.
        values.put(CommonDataKinds.Organization.TYPE, mType);
        values.put(CommonDataKinds.Organization.LABEL, mLabel);
        values.put(CommonDataKinds.Organization.TITLE, mTitle);
        values.put(CommonDataKinds.Organization.DEPARTMENT, mDepartment);
        values.put(CommonDataKinds.Organization.JOB_DESCRIPTION, mJobDescription);

        return values;
    }

    @Override
    public String buildCompareKey() {
        // Joins the five fields with commas and turns null fields into empty ones. For example,
        // company "A", title "B" and the rest null give "A,,B,,", so a null field and an empty
        // field give the same key.
        return new StringBuilder().append(mCompany == null ? "" : mCompany).append(",")
                .append(mLabel == null ? "" : mLabel).append(",")
                .append(mTitle == null ? "" : mTitle).append(",")
                .append(mDepartment == null ? "" : mDepartment).append(",")
                .append(mJobDescription == null ? "" : mJobDescription).toString();
    }

    @Override
    public boolean isDifferentWith(Object obj) {
        if (obj instanceof Organization) {
            Organization orgItem = (Organization) obj;
            // TextUtils.equals matches two nulls but not null against "", so a match on the key
            // does not ensure this returns false.
            return !(TextUtils.equals(mCompany, orgItem.mCompany) &&
                    TextUtils.equals(mLabel, orgItem.mLabel) &&
                    TextUtils.equals(mTitle, orgItem.mTitle) &&
                    TextUtils.equals(mDepartment, orgItem.mDepartment) &&
                    TextUtils.equals(mJobDescription, orgItem.mJobDescription));
        }

        // Any other argument type, null included, is logged and reported as different.
        Log.e("AbsDataItem", "Illegal param for Organization compare: " + obj);
        return true;
    }

    @Override
    public String toString() {
        return "Organization{" +
                "mCompany='" + ContactLogUtil.logGarbleMiddle(mCompany) + '\'' +
                ", mType=" + mType +
                ", mLabel='" + mLabel + '\'' +
                ", mTitle='" + ContactLogUtil.logGarbleMiddle(mTitle) + '\'' +
                ", mDepartment='" + ContactLogUtil.logGarbleMiddle(mDepartment) + '\'' +
                ", mJobDescription='" + ContactLogUtil.logGarbleMiddle(mJobDescription) + '\'' +
                '}';
    }

    @Override
    protected String getMimeType() {
        return CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
    }
}
