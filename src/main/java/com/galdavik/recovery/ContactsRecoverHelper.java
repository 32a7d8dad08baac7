/*
 * Restores raw contacts and their data from a separate contacts database file (contacts2.db plus a
 * suffix from the saved recovery state) into the contacts provider, on a dedicated handler thread.
 * startRecoverContacts posts a job that reads the recovery state, opens that database and walks a
 * cursor grouped by raw contact id, collecting entities into batches. Each batch is matched by
 * source id against existing provider rows to set each entity's state, which selects insert,
 * update, delete or nothing. The resulting operations are applied in chunks, and the last applied
 * raw id is saved after each chunk. A volatile stop flag, checked between steps, lets a new
 * request abandon a running one.
 */
package com.galdavik.recovery;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.galdavik.providers.FeatureOption;
import com.galdavik.recovery.data.RawEntity;
import com.galdavik.recovery.query.RawQueryFactory;
import com.galdavik.util.ContactsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsRecoverHelper {
    /**
     * Handler on the "contacts_recover" thread; every recovery job runs here one at a time, so
     * jobs never overlap.
     */
    public final Handler mHandler;
    private Context mContext;

    private static ContactsRecoverHelper sInstance;

    /**
     * Count of pending non-deleted raw contacts past which recoverFromCursor flushes a batch: the
     * check is diffCount > 200, so a flushed batch holds 201 entities.
     */
    private static final int RECOVER_COUNT = 200;
    /**
     * Limit that processRawEntity derives its flush thresholds from: 498 for inserts and deletes,
     * 499 for updates.
     */
    private final static int MAX_BATCH = 500;
    private static final String TAG = "ContactsRecoverHelper";
    /**
     * Set on the calling thread and read on the handler thread, hence volatile; true makes each
     * loop and batch step return early without applying pending operations.
     */
    private volatile boolean mStop = false;

    /**
     * Failure codes reported as strings to RecoveryTracker.onEnd; success reports 0 and "nothing
     * to recover" reports -1.
     */
    private static final int RECOVER_FAILED = 1;
    private static final int BAD_OPEN_FAILED = 2;
    private static final int OLD_OPEN_FAILED = 3;

    /**
     * Starts its own looper thread; the thread is never quit here, and the singleton keeps the
     * handler for later requests.
     */
    private ContactsRecoverHelper(Context context) {
        mContext = context;

        HandlerThread handlerThread = new HandlerThread("contacts_recover");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Lazily creates the single instance under the class lock; the context from the first call is
     * kept and contexts passed later are ignored.
     */
    public static ContactsRecoverHelper getInstance(Context context) {
        synchronized (ContactsRecoverHelper.class) {
            if (sInstance == null) {
                sInstance = new ContactsRecoverHelper(context);
            }
            return sInstance;
        }
    }

    private Runnable mCallback = null;
    /**
     * A request not coming from app start raises mStop so a job already running on the handler
     * bails out at its next check; the new job clears the flag only when it starts, which on the
     * single handler thread is after the old job returns.
     */
    public synchronized void startRecoverContacts(final boolean fromAppStart) {
        Log.d(TAG, "startRecoverContacts startRecoverContacts");
        if (!fromAppStart) {
            mStop = true;
        }

        // Drops any job still queued, so at most one pending recovery remains.
        mHandler.removeCallbacksAndMessages(null);

        RecoveryTracker.INSTANCE.onStart(fromAppStart ? "1": "0");
        mHandler.post(() -> {
            mStop = false;
            recoverContacts(fromAppStart);
        });
    }

    /**
     * Runs on the handler thread; it is also re-entered directly from
     * recoverFromOldDbWhenException after the recovery file is swapped.
     */
    private void recoverContacts(boolean fromAppStart) {
        RecoverState state = ContactsDatabaseFileHelper.getRecoverState(mContext);
        Log.d(TAG, "recoverContacts needRecover " + state.needRecover + ";dbName " + state.dbName
                + ";id " + state.id);
        RecoveryTracker.INSTANCE.onEvent(5, ""+state.needRecover);
        // Only needRecover == 1 triggers work; any other value ends tracking as successful with
        // code -1.
        if (state.needRecover == 1) {
            recoverFromDB(state, fromAppStart);
        } else {
            RecoveryTracker.INSTANCE.onEnd(mContext, true, String.valueOf(-1));
        }
        Log.d(TAG, "recoverContacts end mStop = " + mStop);
    }

    /**
     * Exceptions while opening the database, building the query or creating the cursor reach the
     * outer catch and try the fallback; exceptions during recoverFromCursor are caught inside and
     * report RECOVER_FAILED.
     */
    private void recoverFromDB(RecoverState state, boolean fromAppStart) {
        String name = state.dbName;
        // The saved dbName is a suffix, e.g. ".bad" gives the file contacts2.db.bad.
        File file = mContext.getDatabasePath("contacts2.db" + name);
        RecoveryTracker.INSTANCE.onEvent(10, "fromAppStart:" + fromAppStart + "-source:" + name);
        try (SQLiteDatabase targetDatabase = SQLiteDatabase.openDatabase(file, getOpenParams())) {
            Log.d(TAG, "recoverFromDB openDatabase end");
            RawQuery query = RawQueryFactory.createRawQuery(targetDatabase);
            try (Cursor cursor = query.getRawCursor(mContext, targetDatabase, state.id, true)) {
                Log.d(TAG, "recoverFromDB getRawCursor end size = " + cursor.getCount() +";mStop = "+mStop);
                // A manual request resets the saved progress to 0; this happens after the cursor
                // was already built from the old value.
                if (!fromAppStart) {
                    ContactsDatabaseFileHelper.markRecoverLastId(mContext, 0);
                }
                // Checked before any write, so a job stopped here leaves the provider untouched
                // and reports no end event.
                if (mStop) {
                    RecoveryTracker.INSTANCE.onEvent(10, "stop-unstart");
                    return;
                }
                try {
                    int count = recoverFromCursor(query, cursor);
                    RecoveryTracker.INSTANCE.setDatabaseVersion(targetDatabase.getVersion());
                    RecoveryTracker.INSTANCE.setRecoveryCount(count);
                    // Success is recorded only when the run was not stopped; a stopped run ends
                    // without onEnd and without marking success.
                    if (!mStop) {
                        ContactsDatabaseFileHelper.markRecoverSuccess(mContext);
                        ContactsUtils.setRecoverAllFromSync(mContext);
                        RecoveryTracker.INSTANCE.onEnd(mContext, true, String.valueOf(0));
                    }
                    Log.d(TAG, "recoverFromDB db version is " + targetDatabase.getVersion() + ";count is " + count);
                } catch (Exception e) {
                    Log.e(TAG, "recoverFroCursor Exception:", e);
                    RecoveryTracker.INSTANCE.onEvent(25, "1-" + e.getMessage());
                    // Only app-start runs update the retry counter.
                    if (fromAppStart) {
                        int retryTimes = ContactsDatabaseFileHelper.checkRecoverTimes(mContext);
                        RecoveryTracker.INSTANCE.setRetryTimes(retryTimes);
                    }
                    RecoveryTracker.INSTANCE.onEnd(mContext, false, String.valueOf(RECOVER_FAILED));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "recoverFromDB Couldn't open " + name + " Exception:", e);
            RecoveryTracker.INSTANCE.onEvent(25, "2-" + e.getMessage());
            recoverFromOldDbWhenException(state, name, fromAppStart);
        }
    }


    /**
     * Fallback after the database could not be opened or read. Only a fresh start (id -1) on the
     * ".bad" file may switch to state.oldName; if resetRecoverFile returns true, recovery reruns
     * synchronously as a non-app-start request, which also resets saved progress to 0.
     */
    private void recoverFromOldDbWhenException(RecoverState state, String dbName, boolean fromAppStart) {
        if (state.id == -1 && ".bad".equals(dbName)) {
            boolean hasOld = ContactsDatabaseFileHelper.resetRecoverFile(mContext, state.oldName);
            if (hasOld) {
                RecoveryTracker.INSTANCE.onEvent(10, "recoverFromOld");
                recoverContacts(false);
            } else {
                RecoveryTracker.INSTANCE.onEnd(mContext, false, String.valueOf(BAD_OPEN_FAILED));
            }
        } else {
            if (fromAppStart) {
                int retryTimes = ContactsDatabaseFileHelper.checkRecoverTimes(mContext);
                RecoveryTracker.INSTANCE.setRetryTimes(retryTimes);
            }
            RecoveryTracker.INSTANCE.onEnd(mContext, false, String.valueOf(OLD_OPEN_FAILED));
        }
    }

    /**
     * Opens the source database with the same write-ahead-logging setting the provider's database
     * helper reports, and always clears the legacy compatibility WAL open flag.
     */
    private SQLiteDatabase.OpenParams getOpenParams() {
        boolean walEnabled = ContactsDatabaseHelper.isEnableWal(mContext);
        SQLiteDatabase.OpenParams.Builder builder = new SQLiteDatabase.OpenParams.Builder();
        if (builder.isWriteAheadLoggingEnabled() != walEnabled) {
            builder.setWriteAheadLoggingEnabled(walEnabled);
        }
        builder.removeOpenFlags(SQLiteDatabase.ENABLE_LEGACY_COMPATIBILITY_WAL);
        return builder.build();
    }

    /**
     * Walks a cursor whose rows for one raw contact must be adjacent: a change of raw id starts a
     * new entity, and each row adds one data item to the current entity. count counts every raw id
     * seen, deleted ones included; diffCount counts non-deleted entities not yet flushed. On stop
     * it returns count - diffCount, e.g. 450 seen with 30 pending gives 420.
     */
    private int recoverFromCursor(RawQuery queryHelper, Cursor cursor) throws Exception{
        int count = 0;
        int diffCount = 0;
        // 准备batch的数据
        HashMap<String, RawEntity> recoveredRaw = new HashMap<>();
        // rawRecords keeps every pending entity in cursor order; recoveredRaw indexes only those
        // with a source id, and a repeated source id overwrites the earlier map entry.
        ArrayList<RawEntity> rawRecords = new ArrayList<>();

        // 准备数据
        long lastRawId = -1;
        RawEntity lastRaw = null;
        while (cursor.moveToNext()) {
            Log.d(TAG, "recoverFromCursor batchRecover mStop = " + mStop);
            if (mStop) {
                RecoveryTracker.INSTANCE.onEvent(10, "stop:count0:" + (count - diffCount));
                return count - diffCount;
            }

            // 如果到达一定数量，则执行一次恢复
            long rawContactId = queryHelper.getRawId(cursor);
            if (lastRawId != rawContactId) {
                // Flushes only at a raw id boundary, so an entity's data rows never split across
                // batches.
                if (diffCount > RECOVER_COUNT) {
                    batchRecover(recoveredRaw, rawRecords);
                    recoveredRaw.clear();
                    rawRecords.clear();
                    diffCount = 0;
                }

                lastRawId = rawContactId;
                count++;
                String sourceId = queryHelper.getSourceId(cursor);
                // 如果当前数据已删除，则跳过，直接寻找新的raw_id
                if (queryHelper.getDeleted(cursor) == 1) {
                    // Consumes the remaining rows of the deleted raw contact so the next
                    // moveToNext lands on a new raw id; lastRaw still points at the previous
                    // entity, but the continue keeps these rows out of it.
                    processDeletedRaw(rawContactId, cursor, queryHelper);
                    Log.e(TAG, "recoverFromCursor deleted = 1");
                    continue;
                } else {
                    diffCount++;
                    // 生成raw_contact
                    lastRaw = queryHelper.getRawContactRecord(cursor);
                    rawRecords.add(lastRaw);
                    if (!TextUtils.isEmpty(sourceId)) {
                        recoveredRaw.put(sourceId, lastRaw);
                    }
                }
            }

            // 添加Data到原始联系人
            String mimetype = queryHelper.getMimetype(cursor);
            if (lastRaw != null) {
                lastRaw.addData(mContext, mimetype, cursor, queryHelper);
            }
        }

        Log.d(TAG, "recoverFromCursor mStop = " + mStop);
        // A stop after the loop skips the final flush.
        if (mStop) {
            RecoveryTracker.INSTANCE.onEvent(10, "stop:count1:" + (count - diffCount));
            return count - diffCount;
        }

        // Flushes the last partial batch; the returned count includes deleted raw ids.
        if (diffCount > 0) {
            batchRecover(recoveredRaw, rawRecords);
        }
        return count;
    }

    /**
     * Advances past every row with the same raw id, then steps back one so the caller's moveToNext
     * reads the first row of the next raw id. If the cursor runs out, it stays after the last row
     * and the caller's loop ends.
     */
    private void processDeletedRaw(long rawId, Cursor cursor, RawQuery queryHelper) {
        while (cursor.moveToNext()) {
            if (rawId != queryHelper.getRawId(cursor)) {
                cursor.moveToPrevious();
                break;
            }
        }
    }

    /**
     * Looks up provider raw contacts sharing the batch's source ids to set each matched entity's
     * state, then writes the whole batch with recoverToDB. Source ids are quoted with
     * sqlEscapeString before being joined into the IN clause.
     */
    private void batchRecover(HashMap<String, RawEntity> recoveredRaw,
                             ArrayList<RawEntity> rawRecords) throws Exception {
        if (recoveredRaw.size() > 0) {
            List<String> recoveredRawIds = new ArrayList<>();
            for (String sourceId : recoveredRaw.keySet()) {
                recoveredRawIds.add(DatabaseUtils.sqlEscapeString(sourceId));
            }
            String selection = RawContacts.SOURCE_ID + " IN(" +
                    TextUtils.join(",", recoveredRawIds) + ")";
            Uri uri = RawContacts.CONTENT_URI;
            // With the customized contacts feature the account goes in as URI query parameters
            // "local" and "com.android.local"; otherwise the selection limits matches to rows with
            // no account.
            if (FeatureOption.CUSTOMIZE_CONTACTS_INSTALLED) {
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, "local");
                builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.android.local");
                uri = builder.build();
            } else {
                selection += " AND " + RawContacts.ACCOUNT_NAME + " IS NULL" + " AND " + RawContacts.ACCOUNT_TYPE + " IS NULL";
            }
            Log.d(TAG, "batchRecover start query sourceIds");
            try (Cursor c = mContext.getContentResolver().query(uri, BatchRecoverRawContactsQuery.PROJECTION,
                    selection, null, null)) {
                // Rewinds to before the first row so the loop visits every row.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    Log.d(TAG, "batchRecover start query sourceIds end mStop = " + mStop);
                    if (mStop) {
                        RecoveryTracker.INSTANCE.onEvent(10, "stop:inbatch");
                        return;
                    }
                    String sourceId = c.getString(BatchRecoverRawContactsQuery.SOURCE_ID_INDEX);
                    if (!TextUtils.isEmpty(sourceId)) {
                        // Removing the entry means each entity is compared once even if several
                        // provider rows share its source id; entities never matched keep the state
                        // they were created with.
                        RawEntity rawEntity = recoveredRaw.remove(sourceId);
                        if (rawEntity != null) {
                            processRawEntityState(rawEntity, c);
                        }
                    }
                }
            }
        }

        Log.d(TAG, "batchRecover recoverToDB start mStop = " + mStop);
        recoverToDB(rawRecords);
        Log.d(TAG, "batchRecover recoverToDB end mStop = " + mStop);
    }

    /**
     * Sets the entity's state from its backup flags and the matching provider row. LOCAL_ADDED,
     * which processRawEntity skips, wins when the backup entity is not dirty, the provider row is
     * deleted or dirty, or the provider sync1 is numerically newer, e.g. provider "12" against
     * backup "10"; unparsable values count as -1. Otherwise a deleted backup entity becomes
     * SERVER_DELETED and any other becomes SERVER_MODIFIED, both targeting the provider row id.
     */
    private void processRawEntityState(RawEntity rawEntity, Cursor c) {
        // 如果没有脏数据，则跳过
        if (rawEntity.mDirty == 0) {
            rawEntity.mStated = IComparable.LOCAL_ADDED;
            // 如果服务器已删除，则也跳过
        } else if (c.getInt(BatchRecoverRawContactsQuery.DELETED_INDEX) == 1) {
            rawEntity.mStated = IComparable.LOCAL_ADDED;
        } else if (c.getInt(BatchRecoverRawContactsQuery.DIRTY_INDEX) == 1) {
            rawEntity.mStated = IComparable.LOCAL_ADDED;
            // 如果当前版本低于现在版本
        } else if (parseLong(
                c.getString(BatchRecoverRawContactsQuery.SYNC1_INDEX), -1) >
                parseLong(rawEntity.mSync1, -1)) {
            rawEntity.mStated = IComparable.LOCAL_ADDED;
        } else {
            if (rawEntity.mDeleted == 1) {
                rawEntity.mStated = IComparable.SERVER_DELETED;
                RawEntity srcRE = new RawEntity();
                srcRE.mId = c.getLong(BatchRecoverRawContactsQuery.ID_INDEX);
                rawEntity.mTarget = srcRE;
            } else {
                rawEntity.mStated = IComparable.SERVER_MODIFIED;
                // 再用数据的去处理 data
                RawEntity srcRE = new RawEntity();
                srcRE.mId = c.getLong(BatchRecoverRawContactsQuery.ID_INDEX);
                rawEntity.mTarget = srcRE;
            }
        }
    }

    /**
     * Turns entities into operations applied in chunks. An entity with a big photo is isolated:
     * pending operations are flushed before it and its own right after. Each flush saves
     * lastRawId, the id of the last entity whose operations were included; at the end that id is
     * saved whenever at least one entity was seen, even if nothing was applied.
     */
    private void recoverToDB(ArrayList<RawEntity> rawRecords) throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(MAX_BATCH);
        long lastRawId = -1;
        for (RawEntity entityData : rawRecords) {
            boolean hasBigPhoto = entityData.hasBigPhoto();
            if (hasBigPhoto && operations.size() > 0){
                if (mStop) {
                    RecoveryTracker.INSTANCE.onEvent(10, "stop:recover:0");
                    return;
                }
                applyBatchToDB(operations);
                ContactsDatabaseFileHelper.markRecoverLastId(mContext, lastRawId);
                operations.clear();
            }

            processRawEntity(entityData, operations, lastRawId);
            lastRawId = entityData.mId;

            if (hasBigPhoto && operations.size() > 0){
                if (mStop) {
                    RecoveryTracker.INSTANCE.onEvent(10, "stop:recover:1");
                    return;
                }
                applyBatchToDB(operations);
                ContactsDatabaseFileHelper.markRecoverLastId(mContext, lastRawId);
                operations.clear();
            }
        }

        // A stop here discards the operations still pending.
        if (mStop) {
            RecoveryTracker.INSTANCE.onEvent(10, "stop:recover:3");
            return;
        }

        if (operations.size() > 0) {
            applyBatchToDB(operations);
        }

        if (lastRawId != -1) {
            ContactsDatabaseFileHelper.markRecoverLastId(mContext, lastRawId);
        }
        Log.d(TAG, "recoverToDB end lastId = " + lastRawId);
    }

    /**
     * Appends the entity's operations according to its state, flushing first when the batch would
     * grow too large. lastRawId is the previous entity's id, so a flush here records progress only
     * for entities fully applied.
     */
    private void processRawEntity(RawEntity rawEntity,
                                  ArrayList<ContentProviderOperation> operations,
                                  long lastRawId) throws Exception {
        switch (rawEntity.mStated) {
            // 当从服务器新增数据
            case IComparable.SERVER_ADDED:
                int insertSize = rawEntity.getDataSize();
                if (insertSize > 0) {
                    // Flushes when the total would exceed 498, e.g. 490 pending plus 10 inserts
                    // gives 500, so the 490 are applied first.
                    if (operations.size() + insertSize > MAX_BATCH - 2) {
                        if (mStop) {
                            RecoveryTracker.INSTANCE.onEvent(10, "stop:process:0");
                            return;
                        }
                        applyBatchToDB(operations);
                        ContactsDatabaseFileHelper.markRecoverLastId(mContext, lastRawId);
                        operations.clear();
                    }
                    // The size passed is taken after any flush, so it is 0 right after one.
                    operations.addAll(rawEntity.getInsertProviderOperations(operations.size()));
                }
                break;
            // 当本地数据与服务器冲突时，以本地为主
            case IComparable.SERVER_MODIFIED:
                ArrayList<ContentProviderOperation> updateOperations = rawEntity.getUpdateProviderOperations();
                if (updateOperations.size() > 0) {
                    if (mStop) {
                        RecoveryTracker.INSTANCE.onEvent(10, "stop:process:1");
                        return;
                    }
                    // Unlike the insert case, the stop check comes before the size check, and the
                    // limit is 499.
                    if (operations.size() + updateOperations.size() > MAX_BATCH  - 1) {
                        applyBatchToDB(operations);
                        ContactsDatabaseFileHelper.markRecoverLastId(mContext, lastRawId);
                        operations.clear();
                    }
                    operations.addAll(updateOperations);
                }
                break;
            case IComparable.SERVER_DELETED:
                // A delete adds one operation, so this flushes once more than 498 are pending.
                if (operations.size() > MAX_BATCH - 2) {
                    if (mStop) {
                        RecoveryTracker.INSTANCE.onEvent(10, "stop:process:2");
                        return;
                    }
                    applyBatchToDB(operations);
                    ContactsDatabaseFileHelper.markRecoverLastId(mContext, lastRawId);
                    operations.clear();
                }

                // The delete targets the provider row found by source id, not the backup row.
                if (rawEntity.mTarget != null) {
                    operations.add(ContentProviderOperation.newDelete(
                            Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
                                    String.valueOf(rawEntity.mTarget.mId))).build());
                }
                break;
            case IComparable.LOCAL_ADDED:
            case IComparable.NO_CHANGE:
                // 本地新增或者无变化，则什么都不做
                break;
        }
    }

    /**
     * Exceptions from applyBatch propagate up to recoverFromDB and end the run with
     * RECOVER_FAILED.
     */
    private void applyBatchToDB(ArrayList<ContentProviderOperation> operations) throws Exception {
        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * Projection for the source id lookup; each index constant must match its column's position in
     * PROJECTION.
     */
    private static final class BatchRecoverRawContactsQuery {
        private static final String[] PROJECTION = new String[]{
                // 0
                RawContacts._ID,
                // 1
                RawContacts.DIRTY,
                // 2
                RawContacts.SOURCE_ID,
                // 3
                RawContacts.DELETED,
                // 4
                RawContacts.SYNC1,
        };

        private static final int ID_INDEX = 0;

        private static final int DIRTY_INDEX = 1;

        private static final int SOURCE_ID_INDEX = 2;

        private static final int DELETED_INDEX = 3;

        private static final int SYNC1_INDEX = 4;
    }

    /**
     * Returns defaultValue for null, empty or non-numeric text, e.g. "abc" gives -1 when -1 is
     * passed; the result is boxed.
     */
    public static Long parseLong(String value, long defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "parseLong: Exception: " + e);
            }
        }
        return defaultValue;
    }

    /**
     * Recovery state read through ContactsDatabaseFileHelper: needRecover 1 requests recovery,
     * dbName is the suffix appended to contacts2.db, id is passed to getRawCursor as lastRawId,
     * and id -1 with ".bad" enables the oldName fallback.
     */
    public static class RecoverState {
        public int needRecover;
        public String dbName;
        public long id;
        public String oldName;
    }
}
