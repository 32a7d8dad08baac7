/*
 * Exposes the affiliated database to other apps as a read-only content provider with two URIs. A
 * query on calls returns date, times_contacted and raw_contact_id for every row, and a query on
 * date returns the stored last update value. Projection, selection, arguments and sort order are
 * ignored, and unknown URIs yield null. Insert, delete, update and getType do nothing and report
 * no result.
 */
package com.galdavik.ext.affiliatedprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AffiliatedProvider extends ContentProvider {
    public static final String TAG = "AffiliatedProvider";
    public static final String AUTHORITY = "com.android.contacts.affiliatedprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CALLS_URI = Uri.withAppendedPath(AUTHORITY_URI, "calls");
    public static final Uri DATE_URI = Uri.withAppendedPath(AUTHORITY_URI, "date");
    private static final int URI_CALLS_QUERY = 0;
    private static final int URI_DATE_UPDATE_QUERY = 1;
    /**
     * Maps the calls and date paths under AUTHORITY to the two query codes; any other path matches
     * NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "calls", URI_CALLS_QUERY);
        sUriMatcher.addURI(AUTHORITY, "date", URI_DATE_UPDATE_QUERY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The database is opened before matching, so even an unknown URI creates or upgrades the
        // file.
        final SQLiteDatabase db = AffiliatedDatabaseHelper.getInstance(getContext())
                .getReadableDatabase();
        final int matchValue = sUriMatcher.match(uri);
        Cursor cursor;
        switch (matchValue) {
            case URI_CALLS_QUERY:
                // Fixed SQL returns all rows in table order, whatever columns or filter the caller
                // asked for.
                cursor = db.rawQuery("SELECT date,times_contacted,raw_contact_id FROM aff_calls",
                        null);
                break;
            case URI_DATE_UPDATE_QUERY:
                cursor = db.rawQuery("SELECT last_update_date FROM update_date", null);
                break;
            default:
                // Unmatched URIs return null rather than throwing.
                return null;
        }
        return cursor;
    }

    /**
     * Writes are not supported: no row is added and null is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
