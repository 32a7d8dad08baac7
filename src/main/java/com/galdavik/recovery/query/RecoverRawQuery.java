/*
 * Reads raw contacts joined with their data rows from a source SQLite database through the
 * view_raw_entities view, and exposes column accessors over that cursor for a restore process.
 * getRawCursor selects rows after a given raw contact id that are not deleted and that belong to
 * the account chosen by FeatureOption. When migrating, it first copies the source's groups into
 * the contacts provider. Group copying matches source groups to existing provider groups by title
 * and inserts the rest in batches, filling mGroupIdMaps from source group id to provider group id,
 * which getLocalGroupId then reads. So getRawCursor with isMigrate true must run before
 * getLocalGroupId can return anything but -1.
 */
package com.galdavik.recovery.query;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.galdavik.providers.FeatureOption;
import com.galdavik.recovery.RawQuery;
import com.galdavik.recovery.data.RawEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class RecoverRawQuery implements RawQuery {

    /**
     * The order here must match the *_INDEX constants below. Reordering or inserting a column in
     * only one place makes every accessor read the wrong column.
     */
    public static String[] PROJECTIONS = {
        "_id", // 0
        "sourceid", // 1
        "backup_id", // 2
        "dirty", // 3
        "deleted", // 4
        "starred", // 5
        "sync1", // 6
        "sync2", // 7
        "sync3", // 8
        "sync4", // 9
        "data_id", // 10
        "mimetype", // 11
        "is_primary", // 12
        "is_super_primary", // 13
        "data_version", // 14
        "data1", // 15
        "data2", // 16
        "data3", // 17
        "data4", // 18
        "data5", // 19
        "data6", // 20
        "data7", // 21
        "data8", // 22
        "data9", // 23
        "data10", // 24
        "data11", // 25
        "data12", // 26
        "data13", // 27
        "data14", // 28
        "data15", // 29
        "data_sync1", // 30
        "data_sync2", // 31
        "data_sync3", // 32
        "data_sync4", // 33
    };

    private static final String TAG = "RecoverRawQuery";

    /**
     * Upper bound on operations passed to a single applyBatch call. initExtras flushes its pending
     * inserts as soon as the list reaches this size.
     */
    private static final int MAX_BATCH_OPERATIONS_SIZE = 498;

    /**
     * Each constant takes the current counter value and then increments it, so the constants get 0
     * to 33 in declaration order, matching PROJECTIONS. After static initialization this counter
     * holds 34.
     */
    public static int BASE_INDEX = 0;
    public static final int RAW_CONTACT_ID_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_SOURCE_ID_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_BACKUP_ID_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_DIRTY_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_DELETED_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_STARRED_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_SYNC1_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_SYNC2_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_SYNC3_INDEX = BASE_INDEX++;
    public static final int RAW_CONTACT_SYNC4_INDEX = BASE_INDEX++;

    /**
     * Data columns continue the same sequence, so DATA_ID_INDEX is 10, DATA_DATA1_INDEX is 15 and
     * DATA_SYNC4_INDEX is 33.
     */
    public static final int DATA_ID_INDEX = BASE_INDEX++;
    public static final int DATA_MIMETYPE_INDEX = BASE_INDEX++;
    public static final int DATA_IS_PRIMARY_INDEX = BASE_INDEX++;
    public static final int DATA_IS_SUPER_PRIMARY_INDEX = BASE_INDEX++;
    public static final int DATA_DATA_VERSION_INDEX = BASE_INDEX++;
    public static final int DATA_DATA1_INDEX = BASE_INDEX++;
    public static final int DATA_DATA2_INDEX = BASE_INDEX++;
    public static final int DATA_DATA3_INDEX = BASE_INDEX++;
    public static final int DATA_DATA4_INDEX = BASE_INDEX++;
    public static final int DATA_DATA5_INDEX = BASE_INDEX++;
    public static final int DATA_DATA6_INDEX = BASE_INDEX++;
    public static final int DATA_DATA7_INDEX = BASE_INDEX++;
    public static final int DATA_DATA8_INDEX = BASE_INDEX++;
    public static final int DATA_DATA9_INDEX = BASE_INDEX++;
    public static final int DATA_DATA10_INDEX = BASE_INDEX++;
    public static final int DATA_DATA11_INDEX = BASE_INDEX++;
    public static final int DATA_DATA12_INDEX = BASE_INDEX++;
    public static final int DATA_DATA13_INDEX = BASE_INDEX++;
    public static final int DATA_DATA14_INDEX = BASE_INDEX++;
    public static final int DATA_DATA15_INDEX = BASE_INDEX++;
    public static final int DATA_SYNC1_INDEX = BASE_INDEX++;
    public static final int DATA_SYNC2_INDEX = BASE_INDEX++;
    public static final int DATA_SYNC3_INDEX = BASE_INDEX++;
    public static final int DATA_SYNC4_INDEX = BASE_INDEX++;

    /**
     * Maps a source group _id to the provider group _id it was matched to or inserted as. It is
     * filled by initExtras and insertGroups, read by getLocalGroupId, and never cleared, so
     * entries accumulate if the same instance migrates more than once.
     */
    private HashMap<Long, Long> mGroupIdMaps = new HashMap<>();

    @Override
    public Cursor getRawCursor(final Context context, final SQLiteDatabase db,
            final long currentRawId, final boolean isMigrate) {
        // The strict greater-than excludes currentRawId itself, so a caller can resume after the
        // last raw contact it handled. With currentRawId 0, every non-deleted raw contact from id
        // 1 upward is returned.
        String selection =
                ContactsContract.RawContacts._ID + ">" + currentRawId + " AND "
                        + ContactsContract.RawContacts.DELETED + " = 0";
        String[] selectionArgs = null;
        // When the flag is set, rows must match the fixed local account name and type bound
        // through selectionArgs. Otherwise both account columns must be NULL.
        if (FeatureOption.CUSTOMIZE_CONTACTS_INSTALLED) {
            selection += " AND " + "account_name" + "=? AND "
                    + "account_type" + "=?";
            selectionArgs = new String[] {
                    "local", "com.android.local"
            };
        } else {
            selection += " AND " + "account_name" + " IS NULL AND "
                    + "account_type" + " IS NULL";
        }
        // Groups are copied before the cursor is returned, so getLocalGroupId can translate group
        // ids while the caller walks the rows.
        if (isMigrate) {
            initExtras(context, db);
        }
        // Ordering by raw contact _id keeps all rows that share a raw contact id adjacent in the
        // cursor.
        return db.query("view_raw_entities", PROJECTIONS, selection, selectionArgs, null, null,
                ContactsContract.RawContacts._ID);
    }

    /**
     * Holds one group row read from the source database.
     */
    private class GroupValues {
        public long id;
        public String title;
        public int groupVisible;
    }

    /**
     * Applies the same account filter used for raw contacts to both the source view_groups and the
     * provider's Groups table. It then maps source groups to provider groups by title, inserting
     * only those without a match.
     */
    private void initExtras(final Context context, final SQLiteDatabase db) {
        final String[] projection = {
                Groups._ID, /* 0 */
                Groups.TITLE /* 1 */,
                Groups.GROUP_VISIBLE /* 2 */
        };
        String selection = null;
        String[] selectionArgs = null;
        if (FeatureOption.CUSTOMIZE_CONTACTS_INSTALLED) {
            selection = "deleted" + "=0" + " AND " + "account_name" + "=? AND " + "account_type" + "=?";
            selectionArgs = new String[] {
                    "local", "com.android.local"
            };
        } else {
            selection = "deleted" + "=0" + " AND " + "account_name" + " IS NULL AND " + "account_type" + " IS NULL";
        }
        // Keyed by title, so when two source groups share a title only the last one read survives.
        // The earlier one never gets an entry in mGroupIdMaps, and getLocalGroupId returns -1 for
        // it.
        final HashMap<String, GroupValues> groupValuesMap = new HashMap<>();
        // A failure here is logged and swallowed. The map then keeps whatever rows were read
        // before the error, and the rest of the method works on that partial set.
        try (Cursor sourceCursor = db.query("view_groups", projection,
                selection, selectionArgs, null, null, null)) {
            while (sourceCursor.moveToNext()) {
                final GroupValues groupValues = new GroupValues();
                groupValues.id = sourceCursor.getLong(0);
                groupValues.title = sourceCursor.getString(1);
                groupValues.groupVisible = sourceCursor.getInt(2);
                groupValuesMap.put(groupValues.title, groupValues);
            }
        } catch (Throwable e) {
            Log.e(TAG, "query group", e);
        }
        if (groupValuesMap.size() > 0) {
            // Map groups that already exist locally by title
            try (Cursor targetCursor = context.getContentResolver().query(
                    Groups.CONTENT_URI, new String[] {
                            Groups._ID, /* 0 */
                            Groups.TITLE /* 1 */
                    }, selection, selectionArgs, null)) {
                // Positions the cursor before the first row, so the first moveToNext lands on row
                // 0.
                targetCursor.moveToPosition(-1);
                while (targetCursor.moveToNext()) {
                    String title = targetCursor.getString(1);
                    GroupValues groupValues = groupValuesMap.get(title);
                    if (groupValues != null) {
                        // The entry is removed once matched, so if the provider holds two groups
                        // with the same title, the first one returned wins and the source group is
                        // not inserted again.
                        mGroupIdMaps.put(groupValues.id, targetCursor.getLong(0));
                        groupValuesMap.remove(title);
                    }
                }
            } catch (Exception e) {
                // If this query fails, every group not yet matched stays in the map and falls
                // through to the insertion step below.
                Log.e(TAG, "query local group", e);
            }
            // Insert the remaining groups in batches
            if (groupValuesMap.size() > 0) {
                // groupValueList and insertGroupOperations grow in step, so operation i always
                // comes from group i. insertGroups relies on this to pair each result with its
                // source id.
                ArrayList<ContentProviderOperation> insertGroupOperations = new ArrayList<>(
                        MAX_BATCH_OPERATIONS_SIZE);
                ArrayList<GroupValues> groupValueList = new ArrayList<>(
                        MAX_BATCH_OPERATIONS_SIZE);
                Collection<GroupValues> groups = groupValuesMap.values();
                for (GroupValues groupValues : groups) {
                    groupValueList.add(groupValues);
                    // Only title and visibility are written. The account columns are not set on
                    // the inserted group.
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Groups.CONTENT_URI)
                            .withValue(Groups.TITLE, groupValues.title)
                            .withValue(Groups.GROUP_VISIBLE, groupValues.groupVisible);
                    insertGroupOperations.add(builder.build());
                    // For example, with 1000 groups left to insert, batches of 498 and 498 are
                    // flushed here, and the last 4 are flushed after the loop.
                    if (insertGroupOperations.size() >= MAX_BATCH_OPERATIONS_SIZE) {
                        insertGroups(context, groupValueList, insertGroupOperations);
                        // Both lists are cleared together after each flush, which keeps them
                        // index-aligned for the next batch.
                        groupValueList.clear();
                        insertGroupOperations.clear();
                    }
                }
                if (insertGroupOperations.size() > 0) {
                    insertGroups(context, groupValueList, insertGroupOperations);
                }
            }
        }
    }

    /**
     * Applies one batch to the contacts authority and reads each new group id from the last path
     * segment of result i's URI. A result URI ending in 57 maps the source group to 57. If the
     * result count differs from the group count, or applyBatch throws, none of this batch's groups
     * are mapped.
     */
    private void insertGroups(final Context context, final ArrayList<GroupValues> groupValueList,
            final ArrayList<ContentProviderOperation> insertOperations) {
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, insertOperations);
            if (results.length == groupValueList.size()) {
                for (int i = 0; i < groupValueList.size(); i++) {
                    try {
                        long newId = Long.parseLong(results[i].uri.getLastPathSegment());
                        mGroupIdMaps.put(groupValueList.get(i).id, newId);
                    } catch (NumberFormatException exception) {
                        Log.e(TAG, "insertGroups NumberFormatException", exception);
                    }
                }
            } else {
                Log.e(TAG, "insertGroups results.length is not same as groupValueList.size");
            }
        } catch (Throwable e) {
            Log.e(TAG, "insertGroups group", e);
        }
    }

    @Override
    public RawEntity getDeletedRawEntity(final Cursor cursor) {
        // The deleted flag is forced to 1 whatever the cursor holds. Only id, source id and the
        // four sync columns are copied, and every other field keeps the RawEntity default.
        final RawEntity rawEntity = new RawEntity();
        rawEntity.mDeleted = 1;
        rawEntity.mId = cursor.getLong(RAW_CONTACT_ID_INDEX);
        rawEntity.mSourceId = cursor.getString(RAW_CONTACT_SOURCE_ID_INDEX);
        rawEntity.mSync1 = cursor.getString(RAW_CONTACT_SYNC1_INDEX);
        rawEntity.mSync2 = cursor.getString(RAW_CONTACT_SYNC2_INDEX);
        rawEntity.mSync3 = cursor.getString(RAW_CONTACT_SYNC3_INDEX);
        rawEntity.mSync4 = cursor.getString(RAW_CONTACT_SYNC4_INDEX);
        return rawEntity;
    }

    @Override
    public String getSourceId(Cursor cursor) {
        return cursor.getString(RAW_CONTACT_SOURCE_ID_INDEX);
    }

    @Override
    public int getDeleted(Cursor cursor) {
        return cursor.getInt(RAW_CONTACT_DELETED_INDEX);
    }

    @Override
    public RawEntity getRawContactRecord(Cursor cursor) {
        // Copies every raw-contact column in the projection except the data columns, taking
        // deleted from the cursor rather than forcing it.
        RawEntity rawEntity = new RawEntity();
        rawEntity.mId = cursor.getLong(RAW_CONTACT_ID_INDEX);
        rawEntity.mSourceId = cursor.getString(RAW_CONTACT_SOURCE_ID_INDEX);
        rawEntity.mDeleted = cursor.getInt(RAW_CONTACT_DELETED_INDEX);
        rawEntity.mBackupId = cursor.getString(RAW_CONTACT_BACKUP_ID_INDEX);
        rawEntity.mDirty = cursor.getInt(RAW_CONTACT_DIRTY_INDEX);
        rawEntity.mStarred = cursor.getInt(RAW_CONTACT_STARRED_INDEX);
        rawEntity.mSync1 = cursor.getString(RAW_CONTACT_SYNC1_INDEX);
        rawEntity.mSync2 = cursor.getString(RAW_CONTACT_SYNC2_INDEX);
        rawEntity.mSync3 = cursor.getString(RAW_CONTACT_SYNC3_INDEX);
        rawEntity.mSync4 = cursor.getString(RAW_CONTACT_SYNC4_INDEX);
        return rawEntity;
    }

    @Override
    public String getMimetype(Cursor cursor) {
        return cursor.getString(DATA_MIMETYPE_INDEX);
    }

    @Override
    public File getPhotosDir(Context context) {
        // Only builds the path under the app's internal files directory; nothing here creates the
        // directory.
        File file = new File(context.getFilesDir(), "recover_photos");
        return file;
    }

    @Override
    public long getLocalGroupId(long sourceGroupId) {
        // Returns -1 when the source group has no mapping. That happens when no migration ran, its
        // title was a duplicate, or its insert batch failed.
        Long localGroupId = mGroupIdMaps.get(sourceGroupId);
        return localGroupId == null ? -1 : localGroupId;
    }

    @Override
    public long getRawId(Cursor cursor) {
        return cursor.getLong(RAW_CONTACT_ID_INDEX);
    }

    @Override
    public long getDataId(Cursor cursor) {
        return cursor.getLong(DATA_ID_INDEX);
    }

    /**
     * Each typed data accessor delegates to getContent with the column index matching its name.
     */
    @Override
    public <T> T getData1(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA1_INDEX, clazz);
    }

    @Override
    public <T> T getData2(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA2_INDEX, clazz);
    }

    @Override
    public <T> T getData3(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA3_INDEX, clazz);
    }

    @Override
    public <T> T getData4(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA4_INDEX, clazz);
    }

    @Override
    public <T> T getData5(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA5_INDEX, clazz);
    }

    @Override
    public <T> T getData6(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA6_INDEX, clazz);
    }

    @Override
    public <T> T getData7(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA7_INDEX, clazz);
    }

    @Override
    public <T> T getData8(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA8_INDEX, clazz);
    }

    @Override
    public <T> T getData9(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA9_INDEX, clazz);
    }

    @Override
    public <T> T getData10(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA10_INDEX, clazz);
    }

    @Override
    public <T> T getData14(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_DATA14_INDEX, clazz);
    }

    /**
     * data15 is read as raw bytes with getBlob instead of through getContent.
     */
    @Override
    public byte[] getData15(Cursor cursor) {
        return cursor.getBlob(DATA_DATA15_INDEX);
    }

    @Override
    public <T> T getDataSync1(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_SYNC1_INDEX, clazz);
    }

    @Override
    public <T> T getDataSync2(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_SYNC2_INDEX, clazz);
    }

    @Override
    public <T> T getDataSync3(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_SYNC3_INDEX, clazz);
    }

    @Override
    public <T> T getDataSync4(Cursor cursor, Class<T> clazz) {
        return getContent(cursor, DATA_SYNC4_INDEX, clazz);
    }

    /**
     * The class is compared by identity, so only String, Integer and Long are supported, and any
     * other class, including a primitive class such as int.class, returns null. For example,
     * getData2(cursor, Integer.class) reads column 16 with getInt and boxes the result.
     */
    private <T> T getContent(Cursor cursor, int columnIndex, Class<T> clazz) {
        if (clazz == String.class) {
            return (T) cursor.getString(columnIndex);
        } else if (clazz == Integer.class) {
            return (T) Integer.valueOf(cursor.getInt(columnIndex));
        } else if (clazz == Long.class) {
            return (T) Long.valueOf(cursor.getLong(columnIndex));
        }
        return null;
    }
}
