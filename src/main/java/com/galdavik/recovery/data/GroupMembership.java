/*
 * Maps a group-membership row from a source group id to a local group row id. buildFromCursor
 * reads the source id from data1 and asks RawQuery for the matching local id. The values written
 * on insert or update carry only that local id, while matching and change detection use the source
 * id.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.galdavik.recovery.RawQuery;

public final class GroupMembership extends AbsDataItem {
    private long mGroupId;
    private String mGroupName; // Only used for logging
    /**
     * -1L means no local group was found. Instances built by create keep this value because create
     * never sets it.
     */
    private long mLocalGroupId = -1L;

    public long getGroupId() {
        return mGroupId;
    }

    public static GroupMembership create(long groupId, String groupName) {
        GroupMembership instance = new GroupMembership();

        instance.mGroupId = groupId;
        instance.mGroupName = groupName;

        return instance;
    }

    public boolean findLocalGroupId() {
        return mLocalGroupId != -1L;
    }

    @Override
    public GroupMembership buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        super.buildFromCursor(cursor, rawQuery);

        mGroupId = rawQuery.getData1(cursor, Long.class);
        // The lookup runs right after data1 is read, because it needs the source id as its input.
        mLocalGroupId = rawQuery.getLocalGroupId(mGroupId);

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
        // When no local group was found, this writes -1L as the group row id.
        values.put(CommonDataKinds.GroupMembership.GROUP_ROW_ID, mLocalGroupId);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Non-positive ids give no key: for example, 42 gives "42" and 0 gives null.
        return mGroupId > 0 ? String.valueOf(mGroupId) : null;
    }

    @Override
    public boolean isDifferentWith(Object obj) {
        if (obj instanceof GroupMembership) {
            GroupMembership groupItem = (GroupMembership) obj;
            // Only source ids are compared; the local id and the group name are ignored.
            return mGroupId != groupItem.mGroupId;
        }

        Log.e("AbsDataItem", "Illegal param for GroupMembership compare: " + obj);
        return true;
    }

    @Override
    public String toString() {
        return "GroupMembership{" +
                "mGroupId=" + mGroupId +
                ", mGroupName='" + mGroupName + '\'' +
                '}';
    }

    @Override
    protected String getMimeType() {
        return CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
    }
}
