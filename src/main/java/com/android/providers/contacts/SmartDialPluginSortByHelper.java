/*
 * Tracks whether contacts are sorted by primary or alternative display name, and turns that choice
 * into a numeric sort string ("0" or "1") or the matching Contacts column name. Both getters read
 * the same mode, so one setter call changes both results.
 */
package com.android.providers.contacts;

import android.provider.ContactsContract.Contacts;

/**
 * To provide sort string along with the query uri.
 */
class SmartDialPluginSortByHelper {
    private static final int SORT_BY_DISPLAY_NAME = 0;
    private static final int SORT_BY_DISPLAY_NAME_ALT = 1;

    /**
     * Only SORT_BY_DISPLAY_NAME_ALT selects the alternative name; any other value is treated as
     * the default display name.
     */
    protected int mSortBy;

    SmartDialPluginSortByHelper() {
        mSortBy = SORT_BY_DISPLAY_NAME;
        setSortByNameDefault();
    }

    public void setSortByDisplayName() {
        mSortBy = SORT_BY_DISPLAY_NAME;
    }

    public void setSortByDisplayNameAlt() {
        mSortBy = SORT_BY_DISPLAY_NAME_ALT;
    }

    public void setSortByNameDefault() {
        setSortByDisplayName();
    }

    /**
     * For example, after setSortByDisplayNameAlt() this returns "1"; otherwise it returns "0".
     */
    public String getSortByString() {
        String sortString;
        if (SORT_BY_DISPLAY_NAME_ALT == mSortBy) {
            sortString = Integer.toString(SORT_BY_DISPLAY_NAME_ALT);
        } else {
            sortString = Integer.toString(SORT_BY_DISPLAY_NAME);
        }
        return sortString;
    }

    public String getDiaplayNameString() {
        String displayNameString = null;
        if (SORT_BY_DISPLAY_NAME_ALT == mSortBy) {
            displayNameString = new String(Contacts.DISPLAY_NAME_ALTERNATIVE);
        } else {
            displayNameString = new String(Contacts.DISPLAY_NAME);
        }
        return displayNameString;
    }
}
