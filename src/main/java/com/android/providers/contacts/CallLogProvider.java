package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.EventLogUtil;
import com.android.providers.contacts.util.LogsColumn;
import com.galdavik.util.CallApiSupport;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The call log at authority call_log (the platform's CallLog.Calls paths, and the paths the
 * blacklist app reads) and, through its delegate LogsProvider, at authority logs. Both write the
 * one calls table of CallLogDatabaseHelper.
 */
public class CallLogProvider extends ContentProvider {
    private static final String TAG = "CallLogProvider";
    public static boolean DEBUG = false;

    /** The delegate that answers the logs authority; made by onCreate. */
    public static LogsProvider mLogsProvider;

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;
    private static final int CUSTOMIZE_CALLS = 4;
    private static final int CUSTOMIZE_DUAL_CALLS = 5;

    public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
        sURIMatcher.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
        sURIMatcher.addURI(CallLog.AUTHORITY, "customize_calls", CUSTOMIZE_CALLS);
        sURIMatcher.addURI(CallLog.AUTHORITY, "customize_dual_calls", CUSTOMIZE_DUAL_CALLS);
        sURIMatcher.addURI(CallLog.AUTHORITY, "oppo_calls", CUSTOMIZE_CALLS);
        sURIMatcher.addURI(CallLog.AUTHORITY, "color_calls", CUSTOMIZE_DUAL_CALLS);
    }

    /**
     * The platform's call columns over the calls table, with the log type, SIM and block mark, and
     * the count of the call's transcripts.
     */
    public static final ProjectionMap sCallsProjectionMap = ProjectionMap.builder()
            .add(Calls._ID)
            .add(Calls.NUMBER)
            .add(Calls.NUMBER_PRESENTATION)
            .add(Calls.DATE)
            .add(Calls.DURATION)
            .add(Calls.DATA_USAGE)
            .add(Calls.TYPE)
            .add(Calls.FEATURES)
            .add(Calls.PHONE_ACCOUNT_COMPONENT_NAME)
            .add(Calls.PHONE_ACCOUNT_ID)
            .add(Calls.PHONE_ACCOUNT_ADDRESS)
            .add(Calls.NEW)
            .add(Calls.CACHED_NAME)
            .add(Calls.CACHED_NUMBER_TYPE)
            .add(Calls.CACHED_NUMBER_LABEL)
            .add(Calls.COUNTRY_ISO)
            .add(Calls.VOICEMAIL_URI)
            .add(Calls.IS_READ)
            .add(Calls.GEOCODED_LOCATION)
            .add(Calls.CACHED_LOOKUP_URI)
            .add(Calls.CACHED_MATCHED_NUMBER)
            .add(Calls.CACHED_NORMALIZED_NUMBER)
            .add(Calls.CACHED_PHOTO_ID)
            .add(Calls.CACHED_FORMATTED_NUMBER)
            .add(Calls.TRANSCRIPTION)
            .add(Calls.LAST_MODIFIED)
            .add(Calls.POST_DIAL_DIGITS)
            .add(Calls.VIA_NUMBER)
            .add(Calls.ADD_FOR_ALL_USERS)
            .add("logtype")
            .add("sim_id")
            .add("reject_flag")
            .addAll(Collections.singletonMap(CallApiSupport.TRANSCRIPT_COUNT,
                    CallApiSupport.getTranscriptProjection()))
            .build();

    /** The inserter of the calls table; LogsProvider makes it when it is missing. */
    DatabaseUtils.InsertHelper mCallsInserter;

    private CallLogDatabaseHelper mDbHelper;
    /** Serves call_log/transcript and transcript/# over transcript_table. */
    private CallApiSupport mCallApiSupport;

    @Override
    public boolean onCreate() {
        mDbHelper = CallLogDatabaseHelper.getInstance(getContext());
        // Makes the call-log tables, which LogsProvider writes through ContactsDatabaseHelper.
        mDbHelper.getWritableDatabase();
        mLogsProvider = new LogsProvider(getContext(), this);
        mCallApiSupport = new CallApiSupport(getContext(),
                ContactsDatabaseHelper.getInstance(getContext()), this);
        mCallApiSupport.initialize();
        return true;
    }

    /**
     * LogsProvider names a logged number's contact, and the event log the caller, through the
     * running contacts provider of this process; a host that starts providers on first use
     * starts it here.
     */
    private void ensureContactsProvider() {
        if (ContactsProvider2.mProvider == null) {
            ContentProviderClient client = getContext().getContentResolver()
                    .acquireContentProviderClient(ContactsContract.AUTHORITY);
            if (client != null) {
                client.close();
            }
        }
    }

    private static boolean isLogsUri(Uri uri) {
        return "logs".equals(uri.getAuthority());
    }

    /** The platform's call-log paths show the call rows, not the message or email logs. */
    private static String callsOnly() {
        return "logtype IN (" + LogsColumn.Logs.LogTypeCall.getIds() + ")";
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case CALLS:
            case CUSTOMIZE_CALLS:
            case CUSTOMIZE_DUAL_CALLS:
                return Calls.CONTENT_TYPE;
            case CALLS_ID:
                return Calls.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ensureContactsProvider();
        return EventLogUtil.logRequest(4, uri, projection, selection, selectionArgs, sortOrder,
                null, () -> queryLogged(uri, projection, selection, selectionArgs, sortOrder));
    }

    private Cursor queryLogged(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (isLogsUri(uri)) {
            return mLogsProvider.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        if (mCallApiSupport.getMatch(uri) != UriMatcher.NO_MATCH) {
            return mCallApiSupport.query(uri, projection, selection, selectionArgs, sortOrder,
                    uri.getQueryParameter(Calls.LIMIT_PARAM_KEY));
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("calls");
        qb.setProjectionMap(sCallsProjectionMap);
        qb.setStrict(true);
        switch (sURIMatcher.match(uri)) {
            case CALLS:
            case CUSTOMIZE_CALLS:
            case CUSTOMIZE_DUAL_CALLS:
                qb.appendWhere(callsOnly());
                break;
            case CALLS_ID:
                qb.appendWhere(callsOnly() + " AND _id=");
                qb.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Calls.DEFAULT_SORT_ORDER;
        }
        Cursor c = qb.query(mDbHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter(Calls.LIMIT_PARAM_KEY));
        c.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
        return c;
    }

    /**
     * A call logged at call_log/calls goes in as LogsProvider logs a call (a plain voice call when
     * it names no log type), so it gets the contact's name, the normalized number and the
     * duration totals the same way.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return EventLogUtil.logRequest(1, uri, null, null, null, null, values,
                () -> insertLogged(uri, values));
    }

    private Uri insertLogged(Uri uri, ContentValues values) {
        ensureContactsProvider();
        if (isLogsUri(uri)) {
            return mLogsProvider.insert(uri, values);
        }
        if (mCallApiSupport.getMatch(uri) != UriMatcher.NO_MATCH) {
            return mCallApiSupport.insert(uri, values);
        }
        if (sURIMatcher.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        ContentValues callValues = new ContentValues(values);
        if (!callValues.containsKey("logtype")) {
            callValues.put("logtype", 100);
        }
        Uri logUri = mLogsProvider.insert(Uri.parse("content://logs/call"), callValues);
        return logUri == null ? null : ContentUris.withAppendedId(Calls.CONTENT_URI,
                ContentUris.parseId(logUri));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureContactsProvider();
        return EventLogUtil.logRequest(2, uri, null, selection, selectionArgs, null, values,
                () -> updateLogged(uri, values, selection, selectionArgs));
    }

    private int updateLogged(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (isLogsUri(uri)) {
            return mLogsProvider.update(uri, values, selection, selectionArgs);
        }
        if (mCallApiSupport.getMatch(uri) != UriMatcher.NO_MATCH) {
            return mCallApiSupport.update(uri, values, selection, selectionArgs);
        }
        String where = whereForCalls(uri, selection);
        int count = getDatabaseModifier(mDbHelper.getWritableDatabase()).update("calls", values,
                where, selectionArgs);
        if (count > 0) {
            notifyCallLogChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureContactsProvider();
        return EventLogUtil.logRequest(3, uri, null, selection, selectionArgs, null, null,
                () -> deleteLogged(uri, selection, selectionArgs));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        ensureContactsProvider();
        return EventLogUtil.logRequest(5, uri, null, null, null, null, null,
                () -> super.openAssetFile(uri, mode));
    }

    private int deleteLogged(Uri uri, String selection, String[] selectionArgs) {
        if (isLogsUri(uri)) {
            return mLogsProvider.delete(uri, selection, selectionArgs);
        }
        if (mCallApiSupport.getMatch(uri) != UriMatcher.NO_MATCH) {
            return mCallApiSupport.delete(uri, selection, selectionArgs);
        }
        String where = whereForCalls(uri, selection);
        int count = getDatabaseModifier(mDbHelper.getWritableDatabase()).delete("calls", where,
                selectionArgs);
        if (count > 0) {
            notifyCallLogChange();
        }
        return count;
    }

    /** The call rows the uri names, narrowed by the caller's selection. */
    private String whereForCalls(Uri uri, String selection) {
        String where;
        switch (sURIMatcher.match(uri)) {
            case CALLS:
                where = callsOnly();
                break;
            case CALLS_ID:
                where = callsOnly() + " AND _id=" + ContentUris.parseId(uri);
                break;
            default:
                throw new UnsupportedOperationException("Cannot modify URL: " + uri);
        }
        return DatabaseUtils.concatenateWhere(selection, where);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return mLogsProvider.call(method, arg, extras);
    }

    private void notifyCallLogChange() {
        mLogsProvider.notifyCallChange();
        mLogsProvider.notifyChange();
    }

    /**
     * Applies a change of the blacklist to the calls of the given numbers: the numbers put on
     * the blacklist (or restored onto it) get reject_flag 1 on their calls, numbers taken off it
     * get 0; with needRestoreInterceptRecord, their blocked calls come back as missed calls.
     */
    public void updateCallLogDB(boolean isInsertBlacklist, boolean needRestoreInterceptRecord,
            boolean restoreBlacklistNumberRecord, ArrayList<String> numberList) {
        if (numberList == null || numberList.isEmpty()) {
            return;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        DatabaseModifier modifier = getDatabaseModifier(db);
        int count = 0;
        db.beginTransaction();
        try {
            for (String number : numberList) {
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String normalized = PhoneNumberUtils.normalizeNumber(number);
                String where = "(number=? OR normalized_number=?)";
                String[] args = {number, normalized};
                ContentValues values = new ContentValues();
                values.put("reject_flag", isInsertBlacklist || restoreBlacklistNumberRecord ? 1 : 0);
                count += modifier.update("calls", values, where, args);
                if (needRestoreInterceptRecord) {
                    ContentValues restored = new ContentValues();
                    restored.put(Calls.TYPE, Calls.MISSED_TYPE);
                    count += modifier.update("calls", restored,
                            where + " AND " + Calls.TYPE + "=?",
                            new String[] {number, normalized,
                                    String.valueOf(Calls.BLOCKED_TYPE)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (DEBUG) {
            Log.d(TAG, "updateCallLogDB: " + numberList.size() + " numbers, " + count + " rows");
        }
        if (count > 0) {
            notifyCallLogChange();
        }
    }

    public DatabaseModifier getDatabaseModifier(DatabaseUtils.InsertHelper insertHelper) {
        return new DatabaseModifier(insertHelper, null);
    }

    public DatabaseModifier getDatabaseModifier(SQLiteDatabase db) {
        return new DatabaseModifier(null, db);
    }

    /**
     * Writes the call rows, stamping each inserted or changed row with the time of the change
     * (last_modified).
     */
    public static class DatabaseModifier {
        private final DatabaseUtils.InsertHelper mInsertHelper;
        private final SQLiteDatabase mDb;

        DatabaseModifier(DatabaseUtils.InsertHelper insertHelper, SQLiteDatabase db) {
            mInsertHelper = insertHelper;
            mDb = db;
        }

        public long insert(ContentValues values) {
            if (!values.containsKey(Calls.LAST_MODIFIED)) {
                values.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
            }
            return mInsertHelper.insert(values);
        }

        public int update(String table, ContentValues values, String selection,
                String[] selectionArgs) {
            ContentValues stamped = new ContentValues(values);
            if ("calls".equals(table)) {
                stamped.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
            }
            return mDb.update(table, stamped, selection, selectionArgs);
        }

        public int delete(String table, String selection, String[] selectionArgs) {
            return mDb.delete(table, selection, selectionArgs);
        }
    }

    /**
     * Visual voicemail of the video voicemail app: a voicemail row of the call log is mirrored to
     * its provider, when the device has one.
     */
    public static class VZWFeature_VideoVoiceMail {
        public static final Uri VVM_URI = Uri.parse("content://vvm_logs/call");

        /** Whether a provider serves VVM_URI on this device. */
        static boolean isSupported() {
            Context context = mLogsProvider == null ? null : mLogsProvider.getContext();
            return context != null && context.getPackageManager()
                    .resolveContentProvider(VVM_URI.getAuthority(), 0) != null;
        }

        /**
         * The where-clause for the voicemail rows among those the request names. updateVVM is 3
         * when nothing is to be mirrored, 1 when the clause takes the request's arguments, 2 when
         * it takes none.
         */
        public static WhereClause VVM_WhereClause(Uri uri, String selection,
                String[] selectionArgs, String addedSelection) {
            if (!isSupported()) {
                return new WhereClause(3, null);
            }
            StringBuilder clause = new StringBuilder("type=" + Calls.VOICEMAIL_TYPE);
            if (!TextUtils.isEmpty(addedSelection)) {
                clause.append(" AND (").append(addedSelection).append(")");
            }
            if (!TextUtils.isEmpty(selection)) {
                clause.append(" AND (").append(selection).append(")");
            }
            int updateVVM = selectionArgs != null && selectionArgs.length > 0 ? 1 : 2;
            return new WhereClause(updateVVM, clause.toString());
        }

        public static class WhereClause {
            private final int mUpdateVVM;
            private final String mClause;

            WhereClause(int updateVVM, String clause) {
                mUpdateVVM = updateVVM;
                mClause = clause;
            }

            public int getUpdateVVM() {
                return mUpdateVVM;
            }

            public String getClause() {
                return mClause;
            }
        }
    }
}
