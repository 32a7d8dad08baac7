/*
 * Group data row that reads an old group id from data1 and produces no insert operation when data1
 * is null.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;

public class GroupDataItem extends DataItem {
    public long getOldGroupId() {
        // Long.parseLong throws NumberFormatException when mData1 is null or is not a decimal
        // long.
        return Long.parseLong(mData1);
    }

    @Override
    public ContentProviderOperation buildInsertOperation(boolean isBackRef, long rawContactId) {
        if (mData1 == null) {
            // Invalid group, can not be inserted.
            return null;
        }

        return super.buildInsertOperation(isBackRef, rawContactId);
    }
}
