/*
 * Exposes a call_recording table in the shared call log database through one URI path under its
 * authority, passing selections straight to SQLiteDatabase. onCreate must run first because it
 * stores the database helper that every operation uses. Unmatched URIs are handled differently per
 * operation: delete throws, insert and query return null, and update returns 0.
 */
package com.galdavik.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.providers.contacts.CallLogDatabaseHelper;

public class CallRecordingProvider extends ContentProvider {

    private CallLogDatabaseHelper mDbHelper;
    public static final String TAG = "CallRecordingProvider";
    public static final String AUTHORITY = "com.oplus.contacts.CallRecordingProvider";
    public static final int RECORDING_LOOKUP = 1000;
    public static final Uri AUTHORITY_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
    private static final UriMatcher sUriMatcher;

    /**
     * A protected hook so that a subclass can supply a different helper; by default it returns the
     * shared CallLogDatabaseHelper instance.
     */
    protected CallLogDatabaseHelper getDatabaseHelper(Context context) {
        return CallLogDatabaseHelper.getInstance(context);
    }

    static {
        sUriMatcher = new UriMatcher(-1);
        sUriMatcher.addURI(AUTHORITY, "call_recording", RECORDING_LOOKUP);
    }

    @Override
    public boolean onCreate() {
        // Until this assignment runs, mDbHelper is null, and every CRUD method dereferences it.
        mDbHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDb = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        switch (match) {
            case RECORDING_LOOKUP:
                // Returns the number of rows removed; following SQLiteDatabase.delete, a null
                // selection removes every row.
                return sqLiteDb.delete("call_recording", selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqLiteDb = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        long rowId = 0;
        switch (match) {
            case RECORDING_LOOKUP:
                rowId = sqLiteDb.insert("call_recording", null, values);
                // SQLiteDatabase.insert returns -1 on failure, and break then leads to the null
                // return. On success with row id 7, the result is the request URI with "/7"
                // appended.
                if (rowId < 0) break;
                return ContentUris.withAppendedId(uri, rowId);
            default:
                break;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A writable database is opened even though this method only reads.
        SQLiteDatabase sqLiteDb = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        switch (match) {
            case RECORDING_LOOKUP:
                // No groupBy or having clause is used, so the result rows follow the caller's
                // selection and sort order directly.
                return sqLiteDb.query("call_recording", projection,
                        selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDb = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        switch (match) {
            case RECORDING_LOOKUP:
                // Returns the number of rows changed; on an unmatched URI, update returns 0
                // instead of throwing as delete does.
                return sqLiteDb.update("call_recording", values,
                        selection, selectionArgs);
            default:
                return 0;
        }
    }

}
