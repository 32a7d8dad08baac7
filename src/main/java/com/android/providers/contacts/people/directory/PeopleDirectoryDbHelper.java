/*
 * Opens and creates the SQLite database that holds the directories table, with write-ahead logging
 * on so that reads can proceed alongside a write. The schema keeps package_name unique and both
 * text columns non-null. onCreate runs the create statement the first time the file is opened.
 */
package com.android.providers.contacts.people.directory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** Database Helper class for People Directory. */
class PeopleDirectoryDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "PeopleDirectoryDbHelper";

    public static final String DATABASE_NAME = "people_directory.db";

    private static final int DATABASE_VERSION = 1;

    /** Directories table */
    public static final String TABLE_NAME = "directories";

    /**
     * _id is an AUTOINCREMENT key and becomes PeopleDirectoryInfo.id. Authority is not unique, so
     * the schema lets two packages share one.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AUTHORITY = "authority";
    public static final String COLUMN_PACKAGE_NAME = "package_name";

    private static final String SQL_CREATE_DIRECTORIES_TABLE =
            "CREATE TABLE "
                    + TABLE_NAME
                    + " ("
                    + COLUMN_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_AUTHORITY
                    + " TEXT NOT NULL,"
                    + COLUMN_PACKAGE_NAME
                    + " TEXT NOT NULL UNIQUE"
                    + ")";

    private static final String SQL_DELETE_DIRECTORIES_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    PeopleDirectoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating PeopleDirectory database tables.");
        db.execSQL(SQL_CREATE_DIRECTORIES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There's currently only 1 version, so onUpgrade should not be called
        Log.e(TAG, "onUpgrade called unexpectedly: " + oldVersion + " -> " + newVersion);
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. Here a
     * newer on-disk version is only logged, and the existing tables are kept.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "onDowngrade called unexpectedly: " + oldVersion + " -> " + newVersion);
    }
}
