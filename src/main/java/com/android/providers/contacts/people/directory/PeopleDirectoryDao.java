/*
 * Stores and reads the directories table through the helper's database. replaceAllDirectories
 * swaps the whole table for a new provider list in one transaction, and queryDirectoriesTable
 * returns a raw cursor ordered by _id. Both getDirectoryInfos overloads turn rows into
 * PeopleDirectoryInfo values through toPeopleDirectoryInfo. Nothing is kept between calls except
 * the helper, so each call opens its own readable or writable database.
 */
package com.android.providers.contacts.people.directory;

import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Dao class for PeopleDirectory db operations. */
class PeopleDirectoryDao {

    private static final String TAG = "PeopleDirectoryDao";
    private final PeopleDirectoryDbHelper mDbHelper;

    PeopleDirectoryDao(PeopleDirectoryDbHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    void replaceAllDirectories(List<ProviderInfo> directories) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "replaceAllDirectories with " + directories.size() + " providers.");
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // The delete and the inserts share one transaction. If any step throws,
        // setTransactionSuccessful is never reached and endTransaction rolls back, so the old rows
        // remain. An empty list leaves the table empty.
        db.beginTransaction();
        try {
            db.delete(PeopleDirectoryDbHelper.TABLE_NAME, null, null);

            for (ProviderInfo info : directories) {
                ContentValues values = new ContentValues();
                values.put(PeopleDirectoryDbHelper.COLUMN_AUTHORITY, info.authority);
                values.put(PeopleDirectoryDbHelper.COLUMN_PACKAGE_NAME, info.packageName);
                // Because package_name is UNIQUE, a second provider from the same package makes
                // insert return -1 rather than throw, and that row is dropped. With AUTOINCREMENT,
                // _id values keep growing and are not reused, so each replace gives every
                // directory a new id.
                db.insert(PeopleDirectoryDbHelper.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The caller owns the returned cursor and must close it. Rows come back in _id order, which is
     * the insertion order of the last replace.
     */
    Cursor queryDirectoriesTable(String[] projection) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(
                PeopleDirectoryDbHelper.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                PeopleDirectoryDbHelper.COLUMN_ID + " ASC");
    }

    List<PeopleDirectoryInfo> getDirectoryInfos(Collection<String> packageNames) {
        List<PeopleDirectoryInfo> directories = new ArrayList<>();
        // Null or empty input returns an empty list without opening the database.
        if (packageNames == null || packageNames.isEmpty()) {
            return directories;
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        StringBuilder selection =
                new StringBuilder(PeopleDirectoryDbHelper.COLUMN_PACKAGE_NAME + " IN (");
        // The clause gets one placeholder per name, separated by commas. Three names give
        // package_name IN (?,?,?), bound in the collection's iteration order.
        for (int i = 0; i < packageNames.size(); i++) {
            selection.append("?");
            if (i < packageNames.size() - 1) {
                selection.append(",");
            }
        }
        selection.append(")");

        String[] selectionArgs = packageNames.toArray(new String[0]);

        try (Cursor cursor =
                db.query(
                        PeopleDirectoryDbHelper.TABLE_NAME,
                        null, // Get all columns
                        selection.toString(),
                        selectionArgs,
                        null,
                        null,
                        null)) {
            while (cursor.moveToNext()) {
                directories.add(toPeopleDirectoryInfo(cursor));
            }
        }
        return directories;
    }

    List<PeopleDirectoryInfo> getDirectoryInfos() {
        List<PeopleDirectoryInfo> directories = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try (Cursor cursor =
                db.query(PeopleDirectoryDbHelper.TABLE_NAME, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                directories.add(toPeopleDirectoryInfo(cursor));
            }
        }
        return directories;
    }

    private PeopleDirectoryInfo toPeopleDirectoryInfo(Cursor cursor) {
        long id =
                cursor.getLong(cursor.getColumnIndexOrThrow(PeopleDirectoryDbHelper.COLUMN_ID));
        String authority =
                cursor.getString(
                        cursor.getColumnIndexOrThrow(PeopleDirectoryDbHelper.COLUMN_AUTHORITY));
        String packageName =
                cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                PeopleDirectoryDbHelper.COLUMN_PACKAGE_NAME));
        return new PeopleDirectoryInfo(id, authority, packageName);
    }
}
