/*
 * Keeps a SQLite database of per-contact call records and a single last-update value, and hands
 * one shared helper to every caller. The database is created lazily: opening it runs onCreate on a
 * fresh file, which builds both tables, or onUpgrade on an older one, which renames the version 1
 * table. Callers use getInstance, and getDbPath also forces the file to exist before returning its
 * path.
 */
package com.galdavik.ext.affiliatedprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AffiliatedDatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "AffiliatedDatabaseHelper";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; each new step needs
     * its own isUpgradeRequired check there.
     */
    static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "affiliated.db";
    public static final String DATABASE_ALIAS_NAME = "affiliated";

    private final Context mContext;
    private static AffiliatedDatabaseHelper sSingleton;

    public interface Tables {
        String CALLS_TABLE = "aff_calls";
        String UPDATE_DATE = "update_date";
    }

    public interface CallsColumns {
        String CALLS_ID = "_id";
        String CALLS_TIMES_CONTACTED = "times_contacted";
        String CALLS_DATE = "date";
        String CALLS_RAW_CONTACT_ID = "raw_contact_id";
    }

    public interface UpdataDateColumns {
        String LAST_UPDATE_DATE = "last_update_date";
    }

    private AffiliatedDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls still build one helper; the context from the first
     * call is kept and later contexts are ignored.
     */
    public static synchronized AffiliatedDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new AffiliatedDatabaseHelper(context, DATABASE_NAME);
        }
        return sSingleton;
    }

    /**
     * Opening the writable database makes the file exist and be created or upgraded before its
     * path is returned; the opened database itself is not used here.
     */
    public static String getDbPath(Context context) {
        final AffiliatedDatabaseHelper helper = getInstance(context);
        helper.getWritableDatabase();
        return context.getDatabasePath(DATABASE_NAME).toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initCallsTable(db);
        initUpdateDateTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving from version 1 to 2 runs the rename once; a file already at version 2 skips it.
        if (isUpgradeRequired(oldVersion, newVersion, 2)) {
            upgradeToVersion2(db);
        }
    }

    /**
     * Any failure, such as no table named calls, is only logged, so the version still advances
     * without the rename.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE calls RENAME TO "
                        + Tables.CALLS_TABLE + ";");
        } catch (Exception e) {
            Log.d(TAG, "upgradeToVersion2 error" + e);
        }
    }

    private void initCallsTable(SQLiteDatabase db) {
        // The UNIQUE pair means a second row with the same date and raw_contact_id is rejected
        // under SQLite's default conflict handling.
        db.execSQL("CREATE TABLE " + Tables.CALLS_TABLE + " ("
                        + CallsColumns.CALLS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                        + CallsColumns.CALLS_DATE + " INTEGER NOT NULL DEFAULT 0,"
                        + CallsColumns.CALLS_TIMES_CONTACTED + " INTEGER NOT NULL DEFAULT 0,"
                        + CallsColumns.CALLS_RAW_CONTACT_ID + " INTEGER NOT NULL DEFAULT 0,"
                        + "UNIQUE(" + CallsColumns.CALLS_DATE + "," + CallsColumns.CALLS_RAW_CONTACT_ID
                        + " )"
                        + ");"
                );

    }

    private void initUpdateDateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.UPDATE_DATE + " ("
                        + UpdataDateColumns.LAST_UPDATE_DATE + " INTEGER NOT NULL DEFAULT 0"
                        + ");"
                );
        // Seeds one row with 0 so a query for last_update_date returns a row even before any
        // update is stored.
        db.execSQL("INSERT INTO " + Tables.UPDATE_DATE + " VALUES (" + "0)");
    }

    /**
     * Example: old 1, new 2, step 2 gives 1 < 2 and 2 >= 2, so true; old 2 gives false.
     */
    private static boolean isUpgradeRequired(int oldVersion, int newVersion, int version) {
        return oldVersion < version && newVersion >= version;
    }
}
