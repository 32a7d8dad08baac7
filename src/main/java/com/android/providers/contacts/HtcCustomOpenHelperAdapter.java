/*
 * Wraps an IOpenHelper so that its create, upgrade, open and wipe steps are forwarded with
 * exceptions logged instead of thrown, and records the helper's schema version in a
 * custom_database_version table keyed by the helper's name. onCreate makes that table and inserts
 * a row at DEFAULT_START_VERSION when none exists. It then calls the helper and writes the
 * helper's version. onUpgrade reads the stored version, passes it with the old and new Google
 * versions to the helper, and writes the new version once the helper succeeds.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for a custom openhelper implementation.
 *
 * Wraps the calls into the custom helper, logs their failures and keeps the helper's
 * version in the custom_database_version table.
 */
public class HtcCustomOpenHelperAdapter {
    protected final static String TABLE_DATABASE_VERSION = "custom_database_version";
    protected static final int DEFAULT_START_VERSION = 1;

    private static final int NO_VERSION = -1;

    /**
     * While this holds NO_VERSION, getCustomDatabaseVersion queries the table instead of returning
     * it.
     */
    private int mCustomDatabaseVersion = NO_VERSION;
    private IOpenHelper mOpenHelper;

    /**
     * onUpgrade receives two version pairs: oldGoogleVersion/newGoogleVersion from the caller and
     * the helper's own stored and target versions.
     */
    interface IOpenHelper{
        public void onOpen(SQLiteDatabase db);
        public void onCreate(SQLiteDatabase db, int version, int newVersion);
        public void onUpgrade(
                SQLiteDatabase db, int oldGoogleVersion, int newGoogleVersion,
                int oldDatabaseVersion, int newDatabaseVersion);
        void onWipeData(SQLiteDatabase db);
        String getName();
        int getDatabaseVersion();
        String toString();
        Set<Account> getValidAccounts();
    }

    public HtcCustomOpenHelperAdapter(IOpenHelper openHelper){
        mOpenHelper = openHelper;
    }

    public void onOpen(SQLiteDatabase db){
        try{
            mOpenHelper.onOpen(db);
        } catch (Exception e){
            Log.e(TAG, "Failed to execute onOpen() of '" + getName() + "' for "
                    + db.getPath(), e);
        }
    }

    public void onCreate(SQLiteDatabase db){
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_DATABASE_VERSION + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    DatabaseVersionColumns.NAME + " TEXT," +
                    DatabaseVersionColumns.VERSION + " INTEGER," +
                    "UNIQUE(" + DatabaseVersionColumns.NAME + ")" +
                ");"
        );

        // On a first create no row exists, so version stays -1, and that -1 (not
        // DEFAULT_START_VERSION) is what the helper's onCreate receives as its old version.
        int version = getCustomDatabaseVersion(db, getName());
        if (NO_VERSION == version) {
            // The NO_VERSION check keeps this from inserting a second row for the same name, which
            // UNIQUE(name) would reject.
            db.execSQL("INSERT INTO " + "'" + TABLE_DATABASE_VERSION + "'" + "("
                    + DatabaseVersionColumns.NAME
                    + "," + DatabaseVersionColumns.VERSION + ")" + " VALUES("
                    + "'" + getName() + "'" + "," + DEFAULT_START_VERSION + ")");
        }

        try {
            mOpenHelper.onCreate(db, version, getDatabaseVersion());
            // This runs only if the helper's onCreate returned normally; after an exception the
            // row keeps its earlier value.
            db.execSQL("UPDATE " + "'" + TABLE_DATABASE_VERSION + "'" + " SET "
                    + DatabaseVersionColumns.VERSION + "="
                    + mOpenHelper.getDatabaseVersion()
                    + " WHERE " + DatabaseVersionColumns.NAME + "="
                    + "'" + getName() + "'");
        } catch (Exception e) {
            Log.e(TAG, "Failed to execute onCreate() of '" + getName() + "' for "
                    + db.getPath(), e);
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldGoogleVersion, int newGoogleVersion){
        // A missing row or a failed query yields -1 here, which the helper gets as
        // oldDatabaseVersion.
        int version = getCustomDatabaseVersion(db, getName());

        try {
            mOpenHelper.onUpgrade(db, oldGoogleVersion, newGoogleVersion,
                    version, getDatabaseVersion());
            // This is written only after the helper's upgrade succeeds, so a failed upgrade leaves
            // the stored version unchanged.
            db.execSQL("UPDATE " + "'" + TABLE_DATABASE_VERSION + "'" + " SET "
                    + DatabaseVersionColumns.VERSION + "="
                    + getDatabaseVersion()
                    + " WHERE " + DatabaseVersionColumns.NAME + "="
                    + "'" + getName() + "'");
        } catch(Exception e){
            Log.e(TAG, "Failed to execute onUpgrade() of '" + getName() + "'(ver."
                    + version + " to ver." + getDatabaseVersion() + ") for "
                    + db.getPath(), e);
        }
    }

    public void onWipeData(SQLiteDatabase db) {
        try{
            mOpenHelper.onWipeData(db);
        } catch (Exception e){
            Log.e(TAG, "Failed to execute onWipeData() of '" + getName() + "' for "
                    + db.getPath(), e);
        }
    }

    public String getName() {
        String name = mOpenHelper.getName();
        // A null or empty name becomes "UnknownDatabase", which then also serves as the row key in
        // the version table.
        return TextUtils.isEmpty(name) ? "UnknownDatabase" : name;
    }

    public int getDatabaseVersion() {
        // any incorrect version number will be treated as 0;
        int version = mOpenHelper.getDatabaseVersion();
        // For example, -3 and 0 both give 0, and 7 gives 7.
        return (version <= 0) ? 0 : version;
    }

    @Override
    public String toString(){
        return mOpenHelper.toString();
    }

    public Set<Account> getValidAccounts(){
        Set<Account> accounts = mOpenHelper.getValidAccounts();
        // A null set from the helper becomes a new empty HashSet, so callers never receive null.
        return (accounts != null) ? accounts : new HashSet<Account>();
    }

    public IOpenHelper getDatabaseHelper(){
        return mOpenHelper;
    }

    /**
     * Returns the stored version for the given name, or -1 when there is no row or the query
     * throws SQLiteException, for instance when the table does not exist yet.
     */
    public int getCustomDatabaseVersion(SQLiteDatabase db, String database) {
        Cursor c = null;
        String sql = null;
        int result = NO_VERSION;

        if (NO_VERSION == mCustomDatabaseVersion) {
            try {
                sql = "SELECT " + DatabaseVersionColumns.VERSION + " FROM "
                        + TABLE_DATABASE_VERSION + " WHERE "
                        + DatabaseVersionColumns.NAME + "=" + "'" + database + "'";

                c = db.rawQuery(sql, null);
                if (c != null && c.moveToFirst()) {
                    // Only the first row is read, and UNIQUE(name) allows at most one row per
                    // name.
                    result = c.getInt(c.getColumnIndex(DatabaseVersionColumns.VERSION));
                }
            } catch (SQLiteException e) {
                Log.w(TAG, "SQLiteException @ custom database version query:\n" + sql);
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (c != null) {
                    c.close();
                }
            }
        } else {
            result = mCustomDatabaseVersion;
        }
        return result;
    }

    /**
     * These column names are shared by the CREATE, INSERT, UPDATE and SELECT statements above.
     */
    protected interface DatabaseVersionColumns{
        public String NAME = "name";
        public String VERSION = "version";
    }

    private static final String TAG = "HtcCustomOpenHelperAdapter";
}
