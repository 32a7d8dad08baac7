/*
 * Provides one lazily created instance that answers slot queries with fixed values: the slot and
 * first slot are 0, the second slot and none are -1.
 */
package com.android.contacts.msim;

public class MSimCardUtils implements IMSimCardUtils {
    private static MSimCardUtils mInstance = null;
    private MSimCardUtils() {}
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized IMSimCardUtils getInstance() {
        if (null == mInstance)
            mInstance = new MSimCardUtils();
        return mInstance;
    }
    @Override
    public String getSimSlotKey() {
        return "key";
    }

    @Override
    public int getSimSlotIdNone() {
        return -1;
    }

    @Override
    public int getSimSlotId() {
        return 0;
    }

    @Override
    public int getSimSlotId1() {
        return 0;
    }

    @Override
    public int getSimSlotId2() {
        return -1;
    }
}
