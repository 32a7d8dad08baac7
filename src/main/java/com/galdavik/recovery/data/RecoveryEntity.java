/*
 * Groups three public lists as one unit: raw contact entries, sync state entries and group
 * entries.
 */
package com.galdavik.recovery.data;

import java.util.ArrayList;

public class RecoveryEntity {
    public ArrayList<AllAccountsRawEntity> mRaws;
    public ArrayList<SyncStateEntity> mSyncStates;
    public ArrayList<GroupEntity> mGroups;
}
