/*
 * Holds one sync-state row of an account and turns it into an insert batch. buildFromCursor reads
 * the id, account name, account type and data blob at the column indexes that SyncStateQuery
 * defines. getInsertProviderOperations then builds a single insert of the name, type and data into
 * SYNC_STATE_URI.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.galdavik.recovery.query.SyncStateQuery;

import java.util.ArrayList;

/**
 * Sync state row of an account; recovery only inserts it again.
 */

public class SyncStateEntity {

    /**
     * The sync-state content URI with SkipWaitAccess set to true, built once and shared by every
     * insert.
     */
    private static final Uri SYNC_STATE_URI =
            ContactsContract.SyncState.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter("SkipWaitAccess", "true")
                    .build();
    public long mId;
    public String mAccountName;
    public String mAccountType;
    public byte[] mData;

    public static SyncStateEntity buildFromCursor(Cursor cursor) {
        SyncStateEntity entity = new SyncStateEntity();
        entity.mId = cursor.getLong(SyncStateQuery.SYNC_STATE_ID_INDEX);
        entity.mAccountName = cursor.getString(SyncStateQuery.SYNC_STATE_ACCOUNT_NAME_INDEX);
        entity.mAccountType = cursor.getString(SyncStateQuery.SYNC_STATE_ACCOUNT_TYPE_INDEX);
        entity.mData = cursor.getBlob(SyncStateQuery.SYNC_STATE_DATA_INDEX);
        return entity;
    }

    public ArrayList<ContentProviderOperation> getInsertProviderOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The insert carries the account name, the account type and the data blob.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SYNC_STATE_URI);
        builder.withValue("account_name", mAccountName);
        builder.withValue("account_type", mAccountType);
        builder.withValue("data", mData);
        operations.add(builder.build());
        return operations;
    }

    /**
     * Matches the one operation that getInsertProviderOperations always adds to its list.
     */
    public int getOperationSize() {
        return 1;
    }
}
