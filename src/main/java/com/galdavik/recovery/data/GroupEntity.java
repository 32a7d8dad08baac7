/*
 * Copies one row of the contacts Groups table so it can be inserted again. buildFromCursor reads
 * each column, by the GroupQuery indices, into the public fields. getInsertProviderOperations
 * turns those fields back into a single insert against GROUP_URI. The fields are plain public
 * state with no checks, so any caller may change them between the two calls. getOperationSize
 * reports how many operations that insert list holds.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.query.GroupQuery;

import java.util.ArrayList;

public class GroupEntity {
    private static final String TAG = "GroupEntity";

    /**
     * Marks the caller as a sync adapter, which the contacts provider requires before it honours
     * the sync-owned columns written below, such as source id, dirty and sync1 to sync4. The
     * SkipWaitAccess parameter is passed through unchanged.
     */
    private static final Uri GROUP_URI = Groups.CONTENT_URI.buildUpon().
            appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").
            appendQueryParameter("SkipWaitAccess", "true").build();

    /**
     * Row id of the group as read. It is not written on insert, so the new row gets its id from
     * the provider and this field keeps the old one.
     */
    public long mId;
    public int mVersion;
    public int mDirty;
    public int mDeleted;
    public int mGroupVisible;
    public int mShouldSync;
    public int mAutoAdd;
    public int mFavorites;
    public int mGroupIsReadOnly;
    public String mAccountName;
    public String mAccountType;
    public String mDataSet;
    public String mSourceId;
    public String mTitle;
    public String mTitleRes;
    public String mNotes;
    public String mSystemId;
    public String mSync1;
    public String mSync2;
    public String mSync3;
    public String mSync4;
    public String mGroupRing;

    /**
     * Every index comes from GroupQuery, so the cursor must come from a query that uses that
     * projection, or columns end up in the wrong fields.
     */
    public static GroupEntity buildFromCursor(Cursor cursor) {
        GroupEntity entity = new GroupEntity();

        entity.mId = cursor.getLong(GroupQuery.GROUP_ID_INDEX);
        entity.mAccountName = cursor.getString(GroupQuery.GROUP_ACCOUNT_NAME_INDEX);
        entity.mAccountType = cursor.getString(GroupQuery.GROUP_ACCOUNT_TYPE_INDEX);
        entity.mDataSet = cursor.getString(GroupQuery.GROUP_DATA_SET_INDEX);
        entity.mSourceId = cursor.getString(GroupQuery.GROUP_SOURCE_ID_INDEX);
        entity.mVersion = cursor.getInt(GroupQuery.GROUP_VERSION_INDEX);
        entity.mDirty = cursor.getInt(GroupQuery.GROUP_DIRTY_INDEX);
        entity.mTitle = cursor.getString(GroupQuery.GROUP_TITLE_INDEX);
        entity.mTitleRes = cursor.getString(GroupQuery.GROUP_TITLE_RES_INDEX);
        entity.mNotes = cursor.getString(GroupQuery.GROUP_NOTES_INDEX);
        entity.mSystemId = cursor.getString(GroupQuery.GROUP_SYSTEM_ID_INDEX);
        entity.mDeleted = cursor.getInt(GroupQuery.GROUP_DELETED_INDEX);
        entity.mGroupVisible = cursor.getInt(GroupQuery.GROUP_GROUP_VISIBLE_INDEX);
        entity.mShouldSync = cursor.getInt(GroupQuery.GROUP_SHOULD_SYNC_INDEX);
        entity.mAutoAdd = cursor.getInt(GroupQuery.GROUP_AUTO_ADD_INDEX);
        entity.mFavorites = cursor.getInt(GroupQuery.GROUP_FAVORITES_INDEX);
        entity.mGroupIsReadOnly = cursor.getInt(GroupQuery.GROUP_GROUP_IS_READ_ONLY_INDEX);
        entity.mSync1 = cursor.getString(GroupQuery.GROUP_SYNC1_INDEX);
        entity.mSync2 = cursor.getString(GroupQuery.GROUP_SYNC2_INDEX);
        entity.mSync3 = cursor.getString(GroupQuery.GROUP_SYNC3_INDEX);
        entity.mSync4 = cursor.getString(GroupQuery.GROUP_SYNC4_INDEX);
        entity.mGroupRing = cursor.getString(GroupQuery.GROUP_RING_INDEX);

        return entity;
    }

    public ArrayList<ContentProviderOperation> getInsertProviderOperations() {
        ArrayList<ContentProviderOperation> insertGroups = new ArrayList<>();

        // Each column read in buildFromCursor, except the row id, is copied into this insert.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GROUP_URI);

        builder.withValue(Groups.ACCOUNT_NAME, mAccountName);
        builder.withValue(Groups.ACCOUNT_TYPE, mAccountType);
        builder.withValue(Groups.DATA_SET, mDataSet);
        builder.withValue(Groups.SOURCE_ID, mSourceId);
        builder.withValue(Groups.VERSION, mVersion);
        builder.withValue(Groups.DIRTY, mDirty);
        builder.withValue(Groups.TITLE, mTitle);
        builder.withValue(Groups.TITLE_RES, mTitleRes);
        builder.withValue(Groups.NOTES, mNotes);
        builder.withValue(Groups.SYSTEM_ID, mSystemId);
        builder.withValue(Groups.DELETED, mDeleted);
        builder.withValue(Groups.GROUP_VISIBLE, mGroupVisible);
        builder.withValue(Groups.SHOULD_SYNC, mShouldSync);
        builder.withValue(Groups.AUTO_ADD, mAutoAdd);
        builder.withValue(Groups.FAVORITES, mFavorites);
        builder.withValue(Groups.GROUP_IS_READ_ONLY, mGroupIsReadOnly);
        builder.withValue(Groups.SYNC1, mSync1);
        builder.withValue(Groups.SYNC2, mSync2);
        builder.withValue(Groups.SYNC3, mSync3);
        builder.withValue(Groups.SYNC4, mSync4);
        // This column is addressed by the raw name group_ring rather than a Groups constant, so
        // the name must match the column exactly.
        builder.withValue("group_ring", mGroupRing);

        final ContentProviderOperation operation = builder.build();
        // The full operation, with titles and account names, is logged only when
        // ContactLogUtil.DEBUG is set.
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "insertGroup " + operation);
        }
        insertGroups.add(operation);

        return insertGroups;
    }

    public int getOperationSize() {
        // Fixed at 1 because getInsertProviderOperations adds exactly one operation, so the two
        // must change together.
        return 1;
    }
}
