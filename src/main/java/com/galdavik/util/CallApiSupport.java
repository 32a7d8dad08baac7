/*
 * Serves the transcript table under the call log authority. The static matcher sorts URIs into the
 * whole table (transcript) or one row (transcript/#), and insert, delete, update and query run the
 * matching SQL on the supplied SQLiteOpenHelper's database, notifying content observers after
 * changes. createDatabase builds the table and its call_date index, initialize removes transcripts
 * whose date matches no call, and getTranscriptProjection yields a column counting each call's
 * transcripts. Transcripts are tied to calls by matching call_date with the call's date column.
 */
package com.galdavik.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.CallLog;
import android.util.Log;

public class CallApiSupport {
    public static final String TAG = "CallApiSupport";
    private static final int OPLUS_TRANSCRIPT = 1;
    private static final int OPLUS_TRANSCRIPT_ID = 2;
    private static final UriMatcher sRttUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final String DATABASE_CALLS = "calls";

    public static final String TRANSCRIPT_COUNT = "transcript_count";

    private final Context mContext;
    private final ContentProvider mContentProvider;
    private final SQLiteOpenHelper mDbHelper;

    static {
        // Rules are registered under the call log authority, so these URIs share it with call
        // URIs; # matches only numeric ids.
        sRttUriMatcher.addURI(CallLog.AUTHORITY, "transcript",
                OPLUS_TRANSCRIPT);
        sRttUriMatcher.addURI(CallLog.AUTHORITY, "transcript" + "/#",
                OPLUS_TRANSCRIPT_ID);
    }

    /**
     * rtt database columns.
     */
    public interface RTTTranscriptDbColumns {
        String _ID = "_id";
        String CALL_ID = "call_id";
        String CALL_DATE = "call_date";
        String TYPE = "type";
        String TEXT = "rtt_text";
        
    }

    public interface Tables {
        String TRANSCRIPT_TABLE = "transcript_table";
        
    }

    public CallApiSupport(Context context, SQLiteOpenHelper dbHelper, ContentProvider contentProvider) {
        mContext = context;
        mContentProvider = contentProvider;
        mDbHelper = dbHelper;
    }
    public int getMatch(Uri uri) {
        return sRttUriMatcher.match(uri);
    }
    /**
     * Only the whole-table URI inserts. db.insert returns -1 on failure, which yields null; a new
     * row id is appended to the given URI, so row 7 gives .../transcript/7. Observers of the calls
     * URI are notified because call lists can carry transcript_count.
     */
    public Uri insert(Uri uri, ContentValues values) {
        final int callMatch = sRttUriMatcher.match(uri);
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = 0;
        Uri resultUri = null;
        switch (callMatch) {

            case OPLUS_TRANSCRIPT: {
                rowId = db.insert(Tables.TRANSCRIPT_TABLE, null, values);
                final Uri callUri = CallLog.Calls.CONTENT_URI;
                onChange(callUri);
                break;
            }
            default: {
                break;
            }

        }
        if (rowId < 0) {
            resultUri = null;
        } else {
            resultUri = ContentUris.withAppendedId(uri, rowId);
        }
        return resultUri;
    }

    /**
     * Only the whole-table URI deletes; transcript/# and unmatched URIs return 0. The calls URI is
     * notified only when at least one row was removed.
     */
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int count = 0;
        int callMatch = sRttUriMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (callMatch) {

            case OPLUS_TRANSCRIPT:
                count = db.delete(Tables.TRANSCRIPT_TABLE, where, selectionArgs);
                if (count > 0) {
                    final Uri callUri = CallLog.Calls.CONTENT_URI;
                    onChange(callUri);
                }
                break;

        }
        return count;
    }

    /**
     * Unlike insert and delete, this notifies the URI it was given rather than the calls URI, and
     * only if rows changed.
     */
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        int callMatch = sRttUriMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (callMatch) {

            case OPLUS_TRANSCRIPT:
                count = db.update(Tables.TRANSCRIPT_TABLE, values, selection,
                        selectionArgs);
                break;
        }

        if (count > 0) {
            onChange(uri);
        }
        return count;
    }

    /**
     * Shorthand that passes a start time of 0 and no cancellation signal.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, String limit) {
        return  query(uri,  projection,  selection,
                 selectionArgs,  sortOrder,  limit, 0, null);
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, String limit,
                        long queryStartTime, CancellationSignal cancellationSignal) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c ;

        int callMatch = sRttUriMatcher.match(uri);
        switch (callMatch) {

            case OPLUS_TRANSCRIPT:

                c =db.query(Tables.TRANSCRIPT_TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder, limit);
                break;
            // Every URI other than the whole-table one lands here, unmatched ones included. The
            // last path segment is added as an escaped string literal, so transcript/5 adds
            // _id='5', and the builder ANDs this with the caller's selection.
            default: {
                // transcript/# reads the transcript row of that id.
                qb.setTables(Tables.TRANSCRIPT_TABLE);
                qb.appendWhere(RTTTranscriptDbColumns._ID + "=");
                qb.appendWhereEscapeString(uri.getLastPathSegment());
                c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, limit);
                break;
            }

        }
        return c;
    }

    /**
     * Passing no originating observer means no registered observer is skipped.
     */
    private void onChange(Uri uri) {
        mContext.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Both steps use IF NOT EXISTS, so running this on an existing database leaves it unchanged.
     */
    public static void createDatabase(SQLiteDatabase db) {
        Log.i(TAG, "Bootstrapping database oplus support");
        createTables(db);
        createIndexes(db);
    }

    /**
     * call_id references calls(_id), while the rest of this class links rows to calls through
     * call_date instead.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.TRANSCRIPT_TABLE + " ("
                + RTTTranscriptDbColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + RTTTranscriptDbColumns.CALL_ID + " INTEGER REFERENCES " + DATABASE_CALLS
                + "(" + CallLog.Calls._ID + "), "
                + RTTTranscriptDbColumns.CALL_DATE + " INTEGER,"
                + RTTTranscriptDbColumns.TYPE + " INTEGER,"
                + RTTTranscriptDbColumns.TEXT + " TEXT" + ");");
    }

    /**
     * The index serves lookups by call date, such as the subquery built by
     * getTranscriptProjection.
     */
    public static void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS rtt_call_date_index ON "
                + Tables.TRANSCRIPT_TABLE + " (" + RTTTranscriptDbColumns.CALL_DATE + ");");
        
    }
    /**
     * Rows are matched on call date, not call_id, so a transcript survives while any call shares
     * its date. Failures are logged and the caller carries on.
     */
    public void initialize() {
        try {
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // drop transcripts whose call date no longer matches any call
            db.delete(Tables.TRANSCRIPT_TABLE,RTTTranscriptDbColumns.CALL_DATE +" NOT IN (SELECT "+ CallLog.Calls.DATE + " FROM " + DATABASE_CALLS +")",null);

        } catch(Exception e) {
            Log.e(TAG, "rtt initialize error " + e);
        }
    }


    
    /**
     * Correlated subquery for a query over the calls table: the unqualified date column binds to
     * the outer call row, since transcript_table has no such column. A call dated 1000 with two
     * transcripts dated 1000 gets transcript_count 2, and one with none gets 0.
     */
    public static String getTranscriptProjection() {
        String projection = "(SELECT COUNT(_id) FROM transcript_table WHERE "
                + Tables.TRANSCRIPT_TABLE + "." + RTTTranscriptDbColumns.CALL_DATE
                + " = " + CallLog.Calls.DATE
                + " ) AS transcript_count";
        return projection;
        
    }

}
