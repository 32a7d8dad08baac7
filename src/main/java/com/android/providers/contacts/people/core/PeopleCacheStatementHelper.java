package com.android.providers.contacts.people.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A seperate data access layer helper for the people cache database.
 *
 * This handles all pre-compiled SQL statements, bindings, and low-level non-transactional
 * database write operations (upserts/deletions).
 */
class PeopleCacheStatementHelper {
    /**
     * Every method that touches the compiled statements synchronizes on this object. Each
     * statement is shared, and concurrent callers would otherwise mix their bindings. None of the
     * writes here open a transaction themselves.
     */
    private static final String TAG = "PeopleCacheStmtHelper";

    /** SQLite limits query arguments to 999 (SQLITE_MAX_VARIABLE_NUMBER). We use 450 per block. */
    private static final int SQLITE_MAX_BATCH_SIZE = 450;

    private final PeopleCacheDbHelper mDbHelper;

    /* SQL Statements to use for insert operations. */
    private SQLiteStatement mInsertPersonStatement;
    private SQLiteStatement mInsertGroupStatement;
    private SQLiteStatement mInsertPersonQueryMetadataStatement;
    private SQLiteStatement mInsertGroupQueryMetadataStatement;
    private SQLiteStatement mInsertQueryResultStatement;

    /** Sql statement to get a person row id. */
    private SQLiteStatement mQueryPersonIdStatement;

    public PeopleCacheStatementHelper(PeopleCacheDbHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /** Lazily compiles all SQL statements used in this class. */
    private synchronized void ensureStatementsCompiled() {
        // mInsertPersonStatement stands for all statements, since they are compiled together in
        // this one block. They stay tied to the database returned here.
        if (mInsertPersonStatement != null) return;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Instead of using the `INSERT OR REPLACE` construct, which
        // deletes existing conflicting rows before inserting a new one ultimately
        // changing the underlying row id, the ON CONFLICT(package_name, lookup_key) DO UPDATE SET
        // construct in following insert statement is used to augment people table with
        // more up to date column values while retaining the same underlying row id.
        mInsertPersonStatement = db.compileStatement(
                "INSERT INTO " + PeopleCacheDbHelper$PersonEntry.TABLE_NAME + " (" +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LAST_UPDATED + ") VALUES (?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT(" +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY +
                ") DO UPDATE SET " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI + " = excluded." +
                        PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME + " = excluded." +
                        PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY + " = excluded." +
                        PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN + " = excluded." +
                        PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN + ", " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LAST_UPDATED + " = excluded." +
                        PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LAST_UPDATED);
        // INSERT OR REPLACE is enough for groups, since no other table holds a group's row id.
        mInsertGroupStatement = db.compileStatement(
                "INSERT OR REPLACE INTO " + PeopleCacheDbHelper$GroupEntry.TABLE_NAME + " (" +
                PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_PACKAGE_NAME + ", " +
                PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY + ", " +
                PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_TITLE + ", " +
                PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_LAST_UPDATED + ") VALUES (?, ?, ?, ?)");
        // Replacing a conflicting query row gives it a fresh _ID, and the caller then attaches new
        // result rows to that id.
        mInsertPersonQueryMetadataStatement = db.compileStatement(
                "INSERT OR REPLACE INTO " + PeopleCacheDbHelper$PersonQueryEntry.TABLE_NAME + " (" +
                PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_PACKAGE_NAME + ", " +
                PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_TYPE + ", " +
                PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_VALUE + ", " +
                PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_LAST_UPDATED + ") VALUES (?, ?, ?, ?)");
        mInsertGroupQueryMetadataStatement = db.compileStatement(
                "INSERT OR REPLACE INTO " + PeopleCacheDbHelper$GroupQueryEntry.TABLE_NAME + " (" +
                PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_PACKAGE_NAME + ", " +
                PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_TYPE + ", " +
                PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_VALUE + ", " +
                PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_LAST_UPDATED + ") VALUES (?, ?, ?, ?)");
        // This is a plain INSERT, so a duplicate (query_id, person_id) pair throws rather than
        // being skipped.
        mInsertQueryResultStatement = db.compileStatement(
                "INSERT INTO " + PeopleCacheDbHelper$PersonQueryResultEntry.TABLE_NAME + " (" +
                PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_QUERY_ID + ", " +
                PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_PERSON_ID + ") VALUES (?, ?)");
        mQueryPersonIdStatement = db.compileStatement(
                "SELECT " + PeopleCacheDbHelper$PersonEntry._ID + " FROM "
                + PeopleCacheDbHelper$PersonEntry.TABLE_NAME + " WHERE " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME + " = ? AND " +
                PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY + " = ?");
    }

    /** Upserts the specified contact column values, and retrieves the row id.
     *
     * Important: This operation should be executed within a transaction to ensure consistency.
     *
     * @param packageName The final package name processing the request.
     * @param lookupKey The unique contact lookup key.
     * @param photoUri The URI of the image photo process in the photo column.
     * @param displayName The contacts display name.
     * @param capability The capability flags integer for this contact.
     * @param isKnown Bool indicating whether the contact is known.
     * @param lastUpdated Timestamp of last update.
     * @return The row ID of the inserted or existing person record.
     */
    public long upsertPersonRow(String packageName, String lookupKey, String photoUri,
            String displayName, int capability, boolean isKnown, long lastUpdated) {
        // packageName and lookupKey must not be null, since bindString rejects null; the nullable
        // columns go through bindNull instead. The update path keeps the row id, so existing
        // person_query_results rows stay valid.
        synchronized (this) {
            ensureStatementsCompiled();

            mInsertPersonStatement.clearBindings();
            mInsertPersonStatement.bindString(1, packageName);
            mInsertPersonStatement.bindString(2, lookupKey);

            if (photoUri == null) {
                mInsertPersonStatement.bindNull(3);
            } else {
                mInsertPersonStatement.bindString(3, photoUri);
            }

            if (displayName == null) {
                mInsertPersonStatement.bindNull(4);
            } else {
                mInsertPersonStatement.bindString(4, displayName);
            }

            mInsertPersonStatement.bindLong(5, capability);
            // is_known is stored as 1 or 0.
            mInsertPersonStatement.bindLong(6, isKnown ? 1 : 0);
            mInsertPersonStatement.bindLong(7, lastUpdated);
            mInsertPersonStatement.executeInsert();

            // When the upsert takes the update path, executeInsert() does not yield the
            // existing row id, so query the ID explicitly after the insert executed.
            mQueryPersonIdStatement.clearBindings();
            mQueryPersonIdStatement.bindString(1, packageName);
            mQueryPersonIdStatement.bindString(2, lookupKey);
            return mQueryPersonIdStatement.simpleQueryForLong();
        }
    }

    /** Inserts group.
     *
     * Important: This operation should be executed within a transaction to ensure consistency.
     */
    public void upsertGroupRow(String packageName, String groupLookupKey, String title,
            long lastUpdated) {
        // A second call with the same package name and group lookup key replaces that group's
        // title and last_updated.
        synchronized (this) {
            ensureStatementsCompiled();

            mInsertGroupStatement.clearBindings();
            mInsertGroupStatement.bindString(1, packageName);
            mInsertGroupStatement.bindString(2, groupLookupKey);

            if (title == null) {
                mInsertGroupStatement.bindNull(3);
            } else {
                mInsertGroupStatement.bindString(3, title);
            }

            mInsertGroupStatement.bindLong(4, lastUpdated);
            mInsertGroupStatement.executeInsert();
        }
    }

    /**
     * Inserts a new person query entry, followed by inserting rows in result tables.
     *
     * Important: This operation should be executed within a transaction to ensure consistency.
     * @param packageName The final package name processing the request.
     * @param queryType The query type/column.
     * @param queryValue The query value.
     * @param personIds The list of person ids that result table should be populated with.
     * @param lastUpdated The last updated time stamp.
     */
    public synchronized void upsertPersonQueryEntryAndResultRow(String packageName,
            String queryType, String queryValue, List<Long> personIds,
            long lastUpdated) {
        // If the query row cannot be written, the failure is only logged and no result rows are
        // added, so the caller sees no error.
        ensureStatementsCompiled();
        mInsertPersonQueryMetadataStatement.clearBindings();
        mInsertPersonQueryMetadataStatement.bindString(1, packageName);
        mInsertPersonQueryMetadataStatement.bindString(2, queryType);
        mInsertPersonQueryMetadataStatement.bindString(3, queryValue);
        mInsertPersonQueryMetadataStatement.bindLong(4, lastUpdated);
        long queryId;
        try {
            queryId = mInsertPersonQueryMetadataStatement.executeInsert();
        } catch (SQLiteException ex) {
            Log.e(TAG, "Failed to insert query entry: " + queryValue, ex);
            return;
        }

        // Reuse the compiled statement for every result row.
        for (Long personId : personIds) {
            // Each Long is unboxed for binding, so a null id throws. A repeated id, or one with no
            // persons row, also makes the insert throw, and that is not caught here.
            mInsertQueryResultStatement.clearBindings();
            mInsertQueryResultStatement.bindLong(1, queryId);
            mInsertQueryResultStatement.bindLong(2, personId);
            mInsertQueryResultStatement.executeInsert();
        }
    }

    /** Inserts a new group query entry. */
    public synchronized void upsertGroupQueryEntryRow(String packageName,
            String queryType, String queryValue, long lastUpdated) {
        // Group queries store no result rows. A failed insert is logged and otherwise ignored.
        ensureStatementsCompiled();
        mInsertGroupQueryMetadataStatement.clearBindings();
        mInsertGroupQueryMetadataStatement.bindString(1, packageName);
        mInsertGroupQueryMetadataStatement.bindString(2, queryType);
        mInsertGroupQueryMetadataStatement.bindString(3, queryValue);
        mInsertGroupQueryMetadataStatement.bindLong(4, lastUpdated);
        try {
            mInsertGroupQueryMetadataStatement.executeInsert();
        } catch (SQLiteException ex) {
            Log.e(TAG, "Failed to insert group query entry: " + queryValue, ex);
        }
    }

    /** Deletes all rows where col1 equals val1 and col2 matches any value in the provided list.
     *
     * Important: This operation should be executed within a transaction to ensure consistency.
     */
    public synchronized void deleteBatch(String tableName, String col1,
            String col2, String val1, List<String> batch) {
        // A null or empty list is a no-op. Null entries are dropped because IN (NULL) never
        // matches. Table and column names go into the SQL text unquoted, so they must be schema
        // names.
        if (batch == null || batch.isEmpty()) return;
        List<String> safeBatch = batch.stream().filter(Objects::nonNull).toList();
        if (safeBatch.isEmpty()) return;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Blocks of at most 450 values keep each statement at 451 bound arguments, under SQLite's
        // 999 limit. For example, 1000 values run as blocks of 450, 450 and 100.
        for (int i = 0; i < safeBatch.size(); i += SQLITE_MAX_BATCH_SIZE) {
            List<String> itemsInBlock = safeBatch.subList(i,
                    Math.min(i + SQLITE_MAX_BATCH_SIZE, safeBatch.size()));
            String placeholders = String.join(",", Collections.nCopies(itemsInBlock.size(), "?"));
            String selection = col1 + " = ? AND " + col2 + " IN (" + placeholders + ")";
            String[] selectionArgs = new String[itemsInBlock.size() + 1];
            // The col1 value is the first argument, ahead of the IN list.
            selectionArgs[0] = val1;
            for (int j = 0; j < itemsInBlock.size(); j++) {
                selectionArgs[j + 1] = itemsInBlock.get(j);
            }
            db.delete(tableName, selection, selectionArgs);
        }
    }

    /** Deletes rows where col1 equals val1, col2 equals val2 and col3 matches a list of values.
     *
     * Important: This operation should be executed within a transaction to ensure consistency.
     */
    public synchronized void deleteQueryEntries(String tableName, String col1,
            String col2, String col3,
            String val1, String val2, List<String> batch) {
        // Same null and empty handling as deleteBatch, with two fixed equality arguments ahead of
        // each block of up to 450 values.
        if (batch == null || batch.isEmpty()) return;
        List<String> safeBatch = batch.stream().filter(Objects::nonNull).toList();
        if (safeBatch.isEmpty()) return;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        for (int i = 0; i < safeBatch.size(); i += SQLITE_MAX_BATCH_SIZE) {
            List<String> inner = safeBatch.subList(i,
                    Math.min(i + SQLITE_MAX_BATCH_SIZE, safeBatch.size()));
            String inClause = String.join(",", Collections.nCopies(inner.size(), "?"));
            String sql = String.format("%s = ? AND %s = ? AND %s IN (%s)",
                    col1, col2, col3, inClause);
            // args holds val1, val2, then the block's values, in placeholder order.
            String[] args = new String[inner.size() + 2];
            args[0] = val1;
            args[1] = val2;
            for (int j = 0; j < inner.size(); j++) args[j + 2] = inner.get(j);
            db.delete(tableName, sql, args);
        }
    }

    /** Builds a query selection dynamically based on query params.
     */
    public String buildQuerySelection(String packageName, List<QueryParam> queryParams,
        List<String> selectionArgs) {
        // Returns null when there are no params; otherwise arguments are appended to selectionArgs
        // in placeholder order. For example, two params, the first with values a and b and the
        // second with c, give package_name = ? AND ((type = ? AND value IN (?,?)) OR (type = ? AND
        // value IN (?))) with args pkg, t1, a, b, t2, c. The quoted names are the view column
        // aliases, so this selection fits only the cache views. A param with no values yields IN
        // (), which SQLite accepts and which matches nothing.
        if (queryParams.isEmpty()) return null;
        selectionArgs.add(packageName);
        StringBuilder sb = new StringBuilder("\"package_name\" = ? AND (");
        for (int i = 0; i < queryParams.size(); i++) {
            QueryParam p = queryParams.get(i);
            if (i > 0) sb.append(" OR ");
            String placeholders = String.join(",",
                Collections.nCopies(p.values().size(), "?"));
            sb.append("(\"android:query-arg-selection-type\" = ? AND ");
            sb.append("\"android:query-arg-selection-value\" IN (")
                .append(placeholders).append("))");
            selectionArgs.add(p.type());
            selectionArgs.addAll(p.values());
        }
        sb.append(")");
        return sb.toString();
    }

    /** Closes all compiled statements. */
    public synchronized void close() {
        // Statements never compiled are skipped.
        if (mInsertPersonStatement != null) mInsertPersonStatement.close();
        if (mInsertGroupStatement != null) mInsertGroupStatement.close();
        if (mInsertPersonQueryMetadataStatement != null) mInsertPersonQueryMetadataStatement.close();
        if (mInsertQueryResultStatement != null) mInsertQueryResultStatement.close();
        if (mQueryPersonIdStatement != null) mQueryPersonIdStatement.close();
        if (mInsertGroupQueryMetadataStatement != null) {
            mInsertGroupQueryMetadataStatement.close();
        }
    }
}
