/*
 * Holds one structured-name data row of a contact. buildFromCursor copies the name columns out of
 * a cursor through a RawQuery, and both getInsertContentValues and getUpdateContentValues write
 * the same fields back under the same column keys, so a row read here can be inserted or updated
 * unchanged. The nickname is kept apart from those columns and only moves through its getter and
 * setter. Comparison works at two levels: isDifferentWith checks every stored part except the
 * display name, and isTotallyDifferentWith also checks the display name. buildCompareKey returns
 * null, so no compare key is produced for this kind.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

/**
 * @see ContactsContract.CommonDataKinds.StructuredName
 */
public final class StructuredName extends AbsDataItem {

    private String mFamilyName;
    private String mPrefix;
    private String mMiddleName;
    private String mSuffix;
    private String mPhoneticGivenName;
    private String mPhoneticFamilyName;
    private String mDisplayName;
    /**
     * Not read from the cursor and not put into the content values; only setNickName changes it.
     */
    private String mNickName;
    private String mGivenName;

    public StructuredName() {
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    @Override
    public StructuredName buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        // Runs the base implementation before the name columns are filled in.
        super.buildFromCursor(cursor, rawQuery);
        // The column order mirrors getContentValues: data1 display name through data7 phonetic
        // given name, then data9 phonetic family name, with data8 neither read nor written. The
        // two methods must stay in step, or a reinsert would move values into other columns.
        mDisplayName = rawQuery.getData1(cursor, String.class);
        mGivenName = rawQuery.getData2(cursor, String.class);
        mFamilyName = rawQuery.getData3(cursor, String.class);
        mPrefix = rawQuery.getData4(cursor, String.class);
        mMiddleName = rawQuery.getData5(cursor, String.class);
        mSuffix = rawQuery.getData6(cursor, String.class);
        mPhoneticGivenName = rawQuery.getData7(cursor, String.class);
        mPhoneticFamilyName = rawQuery.getData9(cursor, String.class);
        return this;
    }

    @Override
    public String getMimeType() {
        return "vnd.android.cursor.item/name";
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
        values.put("data1", mDisplayName);
        values.put("data2", mGivenName);
        values.put("data3", mFamilyName);
        values.put("data4", mPrefix);
        values.put("data5", mMiddleName);
        values.put("data6", mSuffix);
        values.put("data7", mPhoneticGivenName);
        values.put("data9", mPhoneticFamilyName);
        return values;
    }

    /**
     * Returns null instead of a key, so callers get nothing to match name rows on.
     */
    @Override
    public String buildCompareKey() {
        // do not add compare key
        return null;
    }

    /**
     * check is all fields of StructuredName are empty
     * @param name StructuredName to check
     * @return check result
     */
    public static boolean isAllFieldsEmpty(StructuredName name) {
        // Both halves must hold for the result to be true. TextUtils.isEmpty treats null and ""
        // alike, so a name whose fields are all null or empty counts as empty. The nickname is not
        // checked.
        boolean isEmpty = TextUtils.isEmpty(name.mDisplayName) &&
                TextUtils.isEmpty(name.mGivenName) &&
                TextUtils.isEmpty(name.mFamilyName) &&
                TextUtils.isEmpty(name.mMiddleName);
        // Despite its name, this group covers prefix and suffix as well as the two phonetic
        // fields.
        boolean isPhoneticEmpty = TextUtils.isEmpty(name.mPrefix) &&
                TextUtils.isEmpty(name.mSuffix) &&
                TextUtils.isEmpty(name.mPhoneticGivenName) &&
                TextUtils.isEmpty(name.mPhoneticFamilyName);
        return isEmpty && isPhoneticEmpty;
    }

    @Override
    public boolean isDifferentWith(Object object) {
        // Any argument that is not a StructuredName, null included, is logged and reported as
        // different rather than throwing.
        if (!(object instanceof StructuredName)) {
            Log.e("AbsDataItem", "Illegal param for StructuredName compare: " + object);
            return true;
        }
        StructuredName name = (StructuredName) object;
        // TextUtils.equals counts two nulls as equal but null and "" as unequal. Display name and
        // nickname are left out of this check.
        boolean nameDifferent = !(TextUtils.equals(mGivenName, name.mGivenName) &&
                TextUtils.equals(mFamilyName, name.mFamilyName) &&
                TextUtils.equals(mMiddleName, name.mMiddleName));
        boolean otherDifferent = !(TextUtils.equals(mPrefix, name.mPrefix) &&
                TextUtils.equals(mSuffix, name.mSuffix) &&
                TextUtils.equals(mPhoneticGivenName, name.mPhoneticGivenName) &&
                TextUtils.equals(mPhoneticFamilyName, name.mPhoneticFamilyName));
        return nameDifferent || otherDifferent;
    }

    /**
     * check two StructuredName object is different, includes display names
     * @param name another StructuredName
     * @return result
     */
    public boolean isTotallyDifferentWith(StructuredName name) {
        // The display name is checked first, then the same fields as isDifferentWith. Example: two
        // names with equal parts but display names "A" and "B" are not different under
        // isDifferentWith, but they are different here.
        return !TextUtils.equals(mDisplayName, name.mDisplayName) || isDifferentWith(name);
    }

    @Override
    public String toString() {
        // Only the given name and the display name go through logGarbleMiddle; the other fields
        // print as stored.
        return "StructuredName{" +
                "mGivenName='" + ContactLogUtil.logGarbleMiddle(mGivenName) + '\'' +
                ", mDisplayName='" + ContactLogUtil.logGarbleMiddle(mDisplayName) + '\'' +
                ", mFamilyName='" + mFamilyName + '\'' +
                ", mPrefix='" + mPrefix + '\'' +
                ", mMiddleName='" + mMiddleName + '\'' +
                ", mSuffix='" + mSuffix + '\'' +
                ", mPhoneticGivenName='" + mPhoneticGivenName + '\'' +
                ", mPhoneticFamilyName='" + mPhoneticFamilyName + '\'' +
                ", mNickName='" + mNickName + '\'' +
                '}';
    }
}
