/*
 * Gathers one raw contact and its data rows from cursor rows and turns them into a batch of
 * ContentProviderOperation inserts. addData sorts each row by mimetype into the photo, group
 * membership or generic data lists, updateGroupData rewrites membership group ids to their new
 * values, and getInsertProviderOperations emits the raw contact insert, an optional delete for
 * rows marked deleted, then every data insert. Data inserts reference the raw insert by its batch
 * index, so the caller must pass the index at which the raw insert lands. getOperationSize lets
 * the caller reserve that many slots.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.IRawQuery;
import com.galdavik.recovery.RecoveryTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Raw contacts of all account
 */
public class AllAccountsRawEntity {
    private static final String TAG = "RawEntity";

    /**
     * Group memberships and all other data rows, kept in cursor order; each becomes one insert
     * unless its builder returns null.
     */
    private List<GroupDataItem> mGroups = new ArrayList<>();
    private List<DataItem> mDatas = new ArrayList<>();

    public long mId;

    public String mBackupId;
    public String mSourceId;

    public int mStarred;
    public int mDirty;
    public int mVersion;

    public String mSync1;

    public String mSync2;

    public String mSync3;

    public String mSync4;

    public int mDeleted;

    public String mAccountType;
    public String mAccountName;

    public String mDataSet;

    public String mCustomRingtone;

    public String mCustomVibration;

    /**
     * Only one photo is kept: a later photo row replaces the earlier one.
     */
    private PhotoDataItem mPhoto;

    public long getId() {
        return mId;
    }

    public int getDeleted() {
        return mDeleted;
    }

    /**
     * Raw contact inserts run as a sync adapter and carry a SkipWaitAccess parameter.
     */
    public static final Uri RAW_URI = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter("SkipWaitAccess", "true")
            .build();

    /**
     * Same URI without the sync-adapter flag, used for the delete of raw contacts marked deleted.
     */
    public static final Uri RAW_URI_WITHOUT_SYNC_ADAPTER = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter("SkipWaitAccess", "true")
            .build();

    /**
     * Rows with a null mimetype are dropped and only flagged on RecoveryTracker, which then adds
     * an EXCP event at the end of the run.
     */
    public void addData(Context context, Cursor c, IRawQuery rawQuery) {
        String mimetype = rawQuery.getMimetype(c);
        if (mimetype == null) {
            RecoveryTracker.INSTANCE.setHasNullMimetype();
            return;
        }
        // Photo and group membership rows get dedicated item types; every other mimetype goes
        // through the generic DataItem.
        if ("vnd.android.cursor.item/photo".equals(mimetype)) {
            mPhoto = new PhotoDataItem(context);
            mPhoto.buildFromCursor(c, rawQuery);
        } else if ("vnd.android.cursor.item/group_membership".equals(mimetype)) {
            GroupDataItem group = new GroupDataItem();
            group.buildFromCursor(c, rawQuery);
            mGroups.add(group);
        } else {
            DataItem dataItem = new DataItem();
            dataItem.buildFromCursor(c, rawQuery);
            mDatas.add(dataItem);
        }
    }

    /**
     * False when no photo row was added.
     */
    public boolean hasBigPhoto() {
        return mPhoto != null ? mPhoto.hasBigPhoto() : false;
    }

    /**
     * Counts the raw insert, one slot for a possible delete, one for the photo if present, and one
     * per group and data item; for a photo, two groups and five data rows that is 3 + 2 + 5 = 10,
     * which equals the list length only when mDeleted is 1 and no item returns null.
     */
    public int getOperationSize() {
        int operationSize = mPhoto != null ? 3 : 2;
        operationSize += mGroups.size();
        operationSize += mDatas.size();

        return operationSize;
    }

    /**
     * backIndex must be the position of the first operation of this list in the final batch, since
     * both the delete and every data insert back-reference it for the new raw contact id.
     */
    public ArrayList<ContentProviderOperation> getInsertProviderOperations(int backIndex) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        Builder builder = ContentProviderOperation.newInsert(RAW_URI);
        builder.withValue(RawContacts.SOURCE_ID, mSourceId);
        builder.withValue("backup_id", mBackupId);

        builder.withValue(RawContacts.STARRED, mStarred);
        builder.withValue(RawContacts.DIRTY, mDirty);
        builder.withValue(RawContacts.VERSION, mVersion);
        builder.withValue(RawContacts.SYNC1, mSync1);
        builder.withValue(RawContacts.SYNC2, mSync2);
        builder.withValue(RawContacts.SYNC3, mSync3);
        builder.withValue(RawContacts.SYNC4, mSync4);

        // Account name and type are written only as a pair; if either is empty, neither is set.
        if (!TextUtils.isEmpty(mAccountName) && !TextUtils.isEmpty(mAccountType)) {
            builder.withValue(RawContacts.ACCOUNT_NAME, mAccountName);
            builder.withValue(RawContacts.ACCOUNT_TYPE, mAccountType);
        }
        if (!TextUtils.isEmpty(mDataSet)) {
            builder.withValue(RawContacts.DATA_SET, mDataSet);
        }
        // The ringtone is written even when null, while the vibration column is set only when
        // non-empty.
        builder.withValue(RawContacts.CUSTOM_RINGTONE, mCustomRingtone);
        if (!TextUtils.isEmpty(mCustomVibration)) {
            builder.withValue("custom_vibration", mCustomVibration);
        }

        ContentProviderOperation operation = builder.build();
        operationList.add(operation);
        // A deleted contact is inserted and then deleted in the same batch. The "_id=?" argument
        // is filled from the insert's result through the back reference into a one-slot
        // selection args array.
        if (mDeleted == 1) {
            Builder deleteBuilder = ContentProviderOperation.newDelete(RAW_URI_WITHOUT_SYNC_ADAPTER);
            deleteBuilder.withSelection(Data._ID + "=?", new String[1]);
            deleteBuilder.withSelectionBackReference(0, backIndex);
            operationList.add(deleteBuilder.build());
        }

        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "insertRaw " + operation);
        }
        // Data inserts follow the delete, so they still resolve RAW_CONTACT_ID from the raw insert
        // at backIndex.
        ArrayList<ContentProviderOperation> valuesList = getInsertValuesOperations(true, backIndex);
        operationList.addAll(valuesList);

        return operationList;
    }

    /**
     * Order is photo, then group memberships, then other data; items whose builder returns null
     * are left out without a gap.
     */
    private ArrayList<ContentProviderOperation> getInsertValuesOperations(boolean isBackRef, long id) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation operation = null;
        if (mPhoto != null) {
            operation = mPhoto.buildInsertOperation(isBackRef, id);
            if (operation != null) {
                operationList.add(operation);
            }
        }

        for (GroupDataItem group : mGroups) {
            operation = group.buildInsertOperation(isBackRef, id);
            if (operation != null) {
                operationList.add(operation);
            }
        }

        for (DataItem dataItem : mDatas) {
            operation = dataItem.buildInsertOperation(isBackRef, id);
            if (operation != null) {
                operationList.add(operation);
            }
        }

        return operationList;
    }

    /**
     * Call before building inserts: each membership's mData1 becomes the new group id as text, for
     * example old 5 mapped to 12 gives "12", and becomes null when the old id has no entry.
     */
    public void updateGroupData(HashMap<Long, Long> oldToNewMap) {
        for (GroupDataItem group : mGroups) {
            if (oldToNewMap.containsKey(group.getOldGroupId())) {
                group.mData1 = String.valueOf(oldToNewMap.get(group.getOldGroupId()));
            } else {
                group.mData1 = null;
            }
        }
    }
}
