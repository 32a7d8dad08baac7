/*
 * Reads rows of the view_raw_entities view, which carry both raw-contact columns and data columns,
 * and hands their values to recovery callers through the IRawQuery interface. getRawCursor opens
 * the cursor with the fixed PROJECTIONS list. Callers then move it onto a row and call the
 * accessors, which read by the index constants the static initializer fills in once. getRawEntity
 * copies the raw-contact columns and an optional ringtone into an AllAccountsRawEntity, while the
 * getData and getDataSync accessors each read one data column, converted by getContent to the type
 * the caller asks for.
 */
package com.galdavik.recovery.query;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdavik.recovery.IRawQuery;
import com.galdavik.recovery.data.AllAccountsRawEntity;

public class AllAccountsRawQuery implements IRawQuery {
    private static final String TAG = "RecoverRawQuery";
    /**
     * The index constants are assigned by position, so this order must match the static block
     * exactly; a new column has to go in at the same position in both places, or every later index
     * reads the wrong column.
     */
    public static String[] PROJECTIONS = { "_id", "sourceid",
            "backup_id", "dirty", "deleted", "starred",
            "sync1", "sync2", "sync3", "sync4",
            "account_name", "account_type", "data_set",
            "data_id", "mimetype", "is_primary", "is_super_primary",
            "data_version", "data1", "data2", "data3", "data4", "data5",
            "data6", "data7", "data8", "data9", "data10", "data11",
            "data12", "data13", "data14", "data15", "data_sync1", "data_sync2",
            "data_sync3", "data_sync4" };
    public static final String SKIP_WAIT_ACCESS = "SkipWaitAccess";

    /**
     * These are blank finals, each assigned exactly once by the static initializer, and each one
     * holds a column position within PROJECTIONS.
     */
    public static final int RAW_CONTACT_ID_INDEX;
    public static final int RAW_CONTACT_SOURCE_ID_INDEX;
    public static final int RAW_CONTACT_BACKUP_ID_INDEX;
    public static final int RAW_CONTACT_DIRTY_INDEX;
    public static final int RAW_CONTACT_DELETED_INDEX;
    public static final int RAW_CONTACT_STARRED_INDEX;
    public static final int RAW_CONTACT_SYNC1_INDEX;
    public static final int RAW_CONTACT_SYNC2_INDEX;
    public static final int RAW_CONTACT_SYNC3_INDEX;
    public static final int RAW_CONTACT_SYNC4_INDEX;
    public static final int RAW_CONTACT_ACCOUNT_NAME_INDEX;
    public static final int RAW_CONTACT_ACCOUNT_TYPE_INDEX;
    public static final int RAW_CONTACT_DATA_SET_INDEX;
    public static final int DATA_ID_INDEX;
    public static final int DATA_MIMETYPE_INDEX;
    public static final int DATA_IS_PRIMARY_INDEX;
    public static final int DATA_IS_SUPER_PRIMARY_INDEX;
    public static final int DATA_DATA_VERSION_INDEX;
    public static final int DATA_DATA1_INDEX;
    public static final int DATA_DATA2_INDEX;
    public static final int DATA_DATA3_INDEX;
    public static final int DATA_DATA4_INDEX;
    public static final int DATA_DATA5_INDEX;
    public static final int DATA_DATA6_INDEX;
    public static final int DATA_DATA7_INDEX;
    public static final int DATA_DATA8_INDEX;
    public static final int DATA_DATA9_INDEX;
    public static final int DATA_DATA10_INDEX;
    public static final int DATA_DATA11_INDEX;
    public static final int DATA_DATA12_INDEX;
    public static final int DATA_DATA13_INDEX;
    public static final int DATA_DATA14_INDEX;
    public static final int DATA_DATA15_INDEX;
    public static final int DATA_SYNC1_INDEX;
    public static final int DATA_SYNC2_INDEX;
    public static final int DATA_SYNC3_INDEX;
    public static final int DATA_SYNC4_INDEX;

    /**
     * Running counter used only while the class initializes; after the static block it holds 37,
     * the number of columns. Changing it later does not move the constants already assigned.
     */
    public static int BASE_INDEX = 0;
    static {
        // Numbers the columns consecutively from 0 in the same order as PROJECTIONS, for example
        // _id is 0, data_id is 13, mimetype is 14, data1 is 18, data15 is 32 and data_sync4 is 36.
        RAW_CONTACT_ID_INDEX = BASE_INDEX++;
        RAW_CONTACT_SOURCE_ID_INDEX = BASE_INDEX++;
        RAW_CONTACT_BACKUP_ID_INDEX = BASE_INDEX++;
        RAW_CONTACT_DIRTY_INDEX = BASE_INDEX++;
        RAW_CONTACT_DELETED_INDEX = BASE_INDEX++;
        RAW_CONTACT_STARRED_INDEX = BASE_INDEX++;
        RAW_CONTACT_SYNC1_INDEX = BASE_INDEX++;
        RAW_CONTACT_SYNC2_INDEX = BASE_INDEX++;
        RAW_CONTACT_SYNC3_INDEX = BASE_INDEX++;
        RAW_CONTACT_SYNC4_INDEX = BASE_INDEX++;
        RAW_CONTACT_ACCOUNT_NAME_INDEX = BASE_INDEX++;
        RAW_CONTACT_ACCOUNT_TYPE_INDEX = BASE_INDEX++;
        RAW_CONTACT_DATA_SET_INDEX = BASE_INDEX++;
        DATA_ID_INDEX = BASE_INDEX++;
        DATA_MIMETYPE_INDEX = BASE_INDEX++;
        DATA_IS_PRIMARY_INDEX = BASE_INDEX++;
        DATA_IS_SUPER_PRIMARY_INDEX = BASE_INDEX++;
        DATA_DATA_VERSION_INDEX = BASE_INDEX++;
        DATA_DATA1_INDEX = BASE_INDEX++;
        DATA_DATA2_INDEX = BASE_INDEX++;
        DATA_DATA3_INDEX = BASE_INDEX++;
        DATA_DATA4_INDEX = BASE_INDEX++;
        DATA_DATA5_INDEX = BASE_INDEX++;
        DATA_DATA6_INDEX = BASE_INDEX++;
        DATA_DATA7_INDEX = BASE_INDEX++;
        DATA_DATA8_INDEX = BASE_INDEX++;
        DATA_DATA9_INDEX = BASE_INDEX++;
        DATA_DATA10_INDEX = BASE_INDEX++;
        DATA_DATA11_INDEX = BASE_INDEX++;
        DATA_DATA12_INDEX = BASE_INDEX++;
        DATA_DATA13_INDEX = BASE_INDEX++;
        DATA_DATA14_INDEX = BASE_INDEX++;
        DATA_DATA15_INDEX = BASE_INDEX++;
        DATA_SYNC1_INDEX = BASE_INDEX++;
        DATA_SYNC2_INDEX = BASE_INDEX++;
        DATA_SYNC3_INDEX = BASE_INDEX++;
        DATA_SYNC4_INDEX = BASE_INDEX++;
    }

    @Override
    public Cursor getRawCursor(Context context, SQLiteDatabase db) {
        // There is no selection, grouping or limit, so every row of the view is returned, sorted
        // by _id, which places rows with the same raw contact id next to each other. The caller
        // owns the returned cursor and must close it.
        Cursor c = db.query("view_raw_entities", PROJECTIONS, null, null, null,
                null, "_id");
        return c;
    }

    @Override
    public AllAccountsRawEntity getRawEntity(Cursor c, RingtoneQuery.RingtoneEntity customRingtone) {
        // Only the raw-contact columns, positions 0 to 12, are copied here; mimetype, ids and data
        // values are read separately through the other accessors. The cursor must already be on a
        // row.
        AllAccountsRawEntity rawEntity = new AllAccountsRawEntity();
        rawEntity.mId = c.getLong(RAW_CONTACT_ID_INDEX);
        rawEntity.mSourceId = c.getString(RAW_CONTACT_SOURCE_ID_INDEX);
        rawEntity.mBackupId = c.getString(RAW_CONTACT_BACKUP_ID_INDEX);
        rawEntity.mStarred = c.getInt(RAW_CONTACT_STARRED_INDEX);
        rawEntity.mDirty = c.getInt(RAW_CONTACT_DIRTY_INDEX);
        rawEntity.mDeleted = c.getInt(RAW_CONTACT_DELETED_INDEX);
        rawEntity.mSync1 = c.getString(RAW_CONTACT_SYNC1_INDEX);
        rawEntity.mSync2 = c.getString(RAW_CONTACT_SYNC2_INDEX);
        rawEntity.mSync3 = c.getString(RAW_CONTACT_SYNC3_INDEX);
        rawEntity.mSync4 = c.getString(RAW_CONTACT_SYNC4_INDEX);
        rawEntity.mAccountName = c.getString(RAW_CONTACT_ACCOUNT_NAME_INDEX);
        rawEntity.mAccountType = c.getString(RAW_CONTACT_ACCOUNT_TYPE_INDEX);
        rawEntity.mDataSet = c.getString(RAW_CONTACT_DATA_SET_INDEX);
        // When no ringtone entry is passed, both ringtone fields are set to null explicitly, so
        // the entity never carries a partial ringtone/vibration pair.
        if (customRingtone == null) {
            rawEntity.mCustomRingtone = null;
            rawEntity.mCustomVibration = null;
        } else {
            rawEntity.mCustomRingtone = customRingtone.mRingtone;
            rawEntity.mCustomVibration = customRingtone.mVibration;
        }
        return rawEntity;
    }

    @Override
    public String getMimetype(Cursor c) {
        return c.getString(DATA_MIMETYPE_INDEX);
    }

    @Override
    public long getRawId(Cursor c) {
        // Reads the same _id column that getRawEntity stores as mId, so a caller can compare rows
        // for a change of raw contact without building an entity.
        return c.getLong(RAW_CONTACT_ID_INDEX);
    }

    @Override
    public long getDataId(Cursor c) {
        return c.getLong(DATA_ID_INDEX);
    }

    @Override
    public <T> T getData1(Cursor c, Class<T> classtype) {
        // Every getDataN and getDataSyncN accessor is a thin wrapper that passes its fixed column
        // index to getContent, so they all share its type rules.
        return getContent(c, DATA_DATA1_INDEX, classtype);
    }


    @Override
    public <T> T getData2(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA2_INDEX, classtype);
    }

    @Override
    public <T> T getData3(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA3_INDEX, classtype);
    }

    @Override
    public <T> T getData4(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA4_INDEX, classtype);
    }


    @Override
    public <T> T getData5(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA5_INDEX, classtype);
    }

    @Override
    public <T> T getData6(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA6_INDEX, classtype);
    }


    @Override
    public <T> T getData7(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA7_INDEX, classtype);
    }


    @Override
    public <T> T getData8(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA8_INDEX, classtype);
    }

    @Override
    public <T> T getData9(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA9_INDEX, classtype);
    }

    @Override
    public <T> T getData10(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA10_INDEX, classtype);
    }


    @Override
    public <T> T getData11(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA11_INDEX, classtype);
    }

    @Override
    public <T> T getData12(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA12_INDEX, classtype);
    }

    @Override
    public <T> T getData13(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA13_INDEX, classtype);
    }

    @Override
    public <T> T getData14(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_DATA14_INDEX, classtype);
    }

    @Override
    public byte[] getData15(Cursor c) {
        // data15 is read directly as a blob because getContent only handles String, Integer and
        // Long.
        return c.getBlob(DATA_DATA15_INDEX);
    }

    @Override
    public <T> T getDataSync1(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_SYNC1_INDEX, classtype);
    }

    @Override
    public <T> T getDataSync2(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_SYNC2_INDEX, classtype);
    }

    @Override
    public <T> T getDataSync3(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_SYNC3_INDEX, classtype);
    }

    @Override
    public <T> T getDataSync4(Cursor c, Class<T> classtype) {
        return getContent(c, DATA_SYNC4_INDEX, classtype);
    }

    /**
     * The requested type is matched by class identity, so the unchecked cast always returns the
     * class the caller named. For example, getData2(c, Integer.class) reads position 19 with
     * getInt and boxes the result.
     */
    @SuppressWarnings("unchecked")
    private <T> T getContent(Cursor c, int index, Class<T> classtype) {
        if (classtype == String.class) {
            return (T) c.getString(index);
        } else if (classtype == Integer.class) {
            return (T) Integer.valueOf(c.getInt(index));
        } else if (classtype == Long.class) {
            return (T) Long.valueOf(c.getLong(index));
        }
        // Any other class, including primitive int.class or long.class, byte[] or Double, falls
        // through to null without touching the cursor.
        return null;
    }

    @Override
    public int getPrimary(Cursor c) {
        // Reads is_primary at position 15 as an int; getSuperPrimary reads is_super_primary the
        // same way at position 16.
        return c.getInt(DATA_IS_PRIMARY_INDEX);
    }

    @Override
    public int getSuperPrimary(Cursor c) {
        return c.getInt(DATA_IS_SUPER_PRIMARY_INDEX);
    }
}
