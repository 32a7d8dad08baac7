/*
 * Keeps a SQLite cache of people and groups, grouped by package, along with records of the query
 * values each package has looked up and the person rows those queries returned. Writes go through
 * compiled statements that are built lazily on first use and shared under this instance's lock,
 * and runInTransaction lets a caller group several writes into one commit. Deletes split long key
 * lists into batches so each statement has a bounded number of bound arguments. Reads build OR'ed
 * selections per chunk of query parameters, merge the chunk cursors, and return a result only when
 * the rows cover every requested value.
 */
package com.android.providers.contacts.people.core;

import android.annotation.NonNull;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provide accessor (read & write) APIs to the people cache tables.
 *
 * <p>Access is synchronized on this instance.
 */
public class PeopleCacheAccessor {
    private static final String TAG = "PeopleCacheAccessor";

    /**
     * Batch size for key lists: the delete methods put at most this many keys in one IN list, and
     * the same value is passed to the chunking helper for reads. A delete batch binds one or two
     * more arguments (package, and type for query entries) on top of this.
     */
    private static final int SQLITE_MAX_PARAMS = 500;

    /**
     * Columns of the empty MatrixCursor returned when there is nothing to query, so callers see
     * the same column names as a real result.
     */
    private static final String[] PERSON_PROJECTION = {
        "lookup_key",
        "photo_uri",
        "display_name",
        "capability",
        "android:query-arg-selection-value",
        "android:query-arg-selection-type"
    };

    /**
     * Columns of the empty group cursor, used the same way as PERSON_PROJECTION.
     */
    private static final String[] GROUP_PROJECTION = {
        "lookup_key",
        "display_name",
        "android:query-arg-selection-value",
        "android:query-arg-selection-type"
    };

    private final PeopleCacheDbHelper mDbHelper;

    /**
     * The five statements below are compiled together by ensureStatementsCompiled and reused, so
     * every use clears old bindings first and runs while holding this instance's lock.
     */
    private SQLiteStatement mInsertPersonStatement;
    private SQLiteStatement mInsertGroupStatement;
    private SQLiteStatement mInsertQueryMetadataStatement;
    private SQLiteStatement mInsertQueryResultStatement;
    private SQLiteStatement mQueryPersonIdStatement;

    public PeopleCacheAccessor(PeopleCacheDbHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /**
     * Uses the first statement as the "already compiled" marker, since all five are assigned in
     * the same call. Callers must run this before touching any statement field.
     */
    private synchronized void ensureStatementsCompiled() {
        if (mInsertPersonStatement != null) {
            return;
        }
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // This is an upsert keyed on (package_name, lookup_key). An existing row keeps its _id and
        // has its photo, name, capability and timestamp overwritten.
        mInsertPersonStatement =
                db.compileStatement(
                        "INSERT INTO persons"
                                + " (package_name, "
                                + "lookup_key, "
                                + "photo_uri, "
                                + "display_name, "
                                + "capability, "
                                + "last_updated) VALUES (?, ?, ?, ?, ?, ?) "
                                + "ON CONFLICT(package_name, "
                                + "lookup_key) DO UPDATE SET "
                                + "photo_uri = excluded.photo_uri, "
                                + "display_name = excluded.display_name, "
                                + "capability = excluded.capability, "
                                + "last_updated = excluded.last_updated");
        // On a uniqueness conflict, INSERT OR REPLACE removes the old row and inserts the new one
        // instead of updating it in place.
        mInsertGroupStatement =
                db.compileStatement(
                        "INSERT OR REPLACE INTO groups"
                                + " (package_name, "
                                + "group_lookup_key, "
                                + "title, "
                                + "last_updated) VALUES (?, ?, ?, ?)");
        mInsertQueryMetadataStatement =
                db.compileStatement(
                        "INSERT OR REPLACE INTO person_queries"
                                + " (package_name, "
                                + "query_type, "
                                + "query_value, "
                                + "last_updated) VALUES (?, ?, ?, ?)");
        mInsertQueryResultStatement =
                db.compileStatement(
                        "INSERT INTO person_query_results"
                                + " (query_id, "
                                + "person_id) VALUES (?, ?)");
        mQueryPersonIdStatement =
                db.compileStatement(
                        "SELECT _id FROM persons"
                                + " WHERE package_name = ? AND "
                                + "lookup_key = ?");
    }

    /**
     * Holds the instance lock for the whole task, so the task can call the other synchronized
     * methods here (Java monitors are reentrant) and no other thread's writes mix into the
     * transaction. If task throws, setTransactionSuccessful is never reached, so endTransaction
     * rolls the transaction back and the exception propagates.
     */
    public synchronized void runInTransaction(Runnable task) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            task.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the _id of the row for (packageName, lookupKey), whether it was just inserted or
     * already existed and was updated. This id is what upsertQueryEntryAndResult takes as
     * personIds. packageName and lookupKey are bound with bindString, so they must not be null.
     */
    public long upsertPerson(String packageName,
            String lookupKey,
            String photoUri,
            String displayName,
            int capability) {
        synchronized(this) {
            ensureStatementsCompiled();
            mInsertPersonStatement.clearBindings();

            mInsertPersonStatement.bindString(1, packageName);
            mInsertPersonStatement.bindString(2, lookupKey);
            // Nullable columns are bound explicitly as NULL. Because bindings were cleared above,
            // nothing from the previous call is carried over either way.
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
            mInsertPersonStatement.bindLong(6, System.currentTimeMillis());

            // The value returned here is ignored. The id is read back by the unique key below
            // instead, so it is correct even when the upsert took the update path.
            mInsertPersonStatement.executeInsert();

            // Query the person_id
            mQueryPersonIdStatement.clearBindings();
            mQueryPersonIdStatement.bindString(1, packageName);
            mQueryPersonIdStatement.bindString(2, lookupKey);
            return mQueryPersonIdStatement.simpleQueryForLong();
        }
    }

    /**
     * Stores or replaces one group row stamped with the current time. A null title is stored as
     * NULL.
     */
    public void upsertGroup(String packageName, String groupLookupKey, String groupTitle) {
        synchronized (this) {
            ensureStatementsCompiled();
            mInsertGroupStatement.clearBindings();
            mInsertGroupStatement.bindString(1, packageName);
            mInsertGroupStatement.bindString(2, groupLookupKey);
            if (groupTitle == null) {
                mInsertGroupStatement.bindNull(3);
            } else {
                mInsertGroupStatement.bindString(3, groupTitle);
            }

            mInsertGroupStatement.bindLong(4, System.currentTimeMillis());
            mInsertGroupStatement.executeInsert();
        }
    }

    /**
     * Deletes the package's persons whose lookup_key is in the list. Null and empty lists, and
     * lists that are all nulls, do nothing. Nulls are removed from a copy, so the caller's list is
     * not changed.
     */
    public synchronized void deletePersons(String packageName,
            List<String> personLookupKeys) {

        if (personLookupKeys == null || personLookupKeys.isEmpty()) {
            return;
        }
        List<String> finalLookupKeys = new ArrayList<>(personLookupKeys);
        finalLookupKeys.removeIf(Objects::isNull);
        if (finalLookupKeys.isEmpty()) {
            return;
        }
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // For example, 1,200 keys give three statements over keys 0–499, 500–999 and 1000–1199.
        // Each statement binds the package name plus up to 500 keys.
        for (int i = 0; i < finalLookupKeys.size(); i += SQLITE_MAX_PARAMS) {
            List<String> batch = finalLookupKeys.subList(
                    i, Math.min(i + SQLITE_MAX_PARAMS, finalLookupKeys.size()));

            String questionMarks = String.join(",",
                    Collections.nCopies(batch.size(), "?"));

            String selection = "package_name = ? AND "
                    + "lookup_key IN (" + questionMarks + ")";

            // Argument order must match the placeholders: the package first, then one key per "?"
            // in the IN list.
            int argIndex = 0;
            String[] selectionArgs = new String[batch.size() + 1];
            selectionArgs[argIndex++] = packageName;
            for (String k : batch) {
                selectionArgs[argIndex++] = k;
            }

            db.delete("persons", selection, selectionArgs);
        }
    }

    /**
     * Same batching as deletePersons, applied to the groups table and its group_lookup_key column.
     */
    public synchronized void deleteGroups(String packageName,
            List<String> groupLookupKeys) {
        if (groupLookupKeys == null || groupLookupKeys.isEmpty()) {
            return;
        }

        List<String> finalGroupLookupKeys = new ArrayList<>(groupLookupKeys);
        finalGroupLookupKeys.removeIf(Objects::isNull);
        if (finalGroupLookupKeys.isEmpty()) {
            return;
        }

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        for (int i = 0; i < finalGroupLookupKeys.size(); i += SQLITE_MAX_PARAMS) {
            List<String> batch = finalGroupLookupKeys.subList(
                    i, Math.min(i + SQLITE_MAX_PARAMS, finalGroupLookupKeys.size()));

            String questionMarks = String.join(",", Collections.nCopies(batch.size(), "?"));

            String selection = "package_name = ? AND "
                    + "group_lookup_key IN (" + questionMarks + ")";

            int argIndex = 0;
            String[] selectionArgs = new String[batch.size() + 1];
            selectionArgs[argIndex++] = packageName;
            for (String k : batch) {
                selectionArgs[argIndex++] = k;
            }

            db.delete("groups", selection, selectionArgs);
        }
    }

    /**
     * Removes person_queries rows of one package and query type whose value is in the list, in
     * batches of up to 500 values. This method deletes nothing directly from person_query_results.
     */
    public synchronized void deleteQueryEntriesAndResults(
            String packageName, String queryArgType, List<String> queryArgValues) {

        if (queryArgValues == null || queryArgValues.isEmpty()) {
            return;
        }
        List<String> finalQueryArgValues = new ArrayList<>(queryArgValues);
        finalQueryArgValues.removeIf(Objects::isNull);
        if (finalQueryArgValues.isEmpty()) {
            return;
        }
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        for (int i = 0; i < finalQueryArgValues.size(); i += SQLITE_MAX_PARAMS) {
            List<String> batch = finalQueryArgValues.subList(
                    i, Math.min(i + SQLITE_MAX_PARAMS, finalQueryArgValues.size()));

            String questionMarks = String.join(",", Collections.nCopies(batch.size(), "?"));

            String selection = "package_name = ? AND "
                    + "query_type = ? AND "
                    + "query_value IN (" + questionMarks + ")";

            // Two leading arguments, package and type, come before the batch values. With a batch
            // of 3 values the array has 5 slots.
            String[] selectionArgs = new String[batch.size() + 2];

            int argIndex = 0;
            selectionArgs[argIndex++] = packageName;
            selectionArgs[argIndex++] = queryArgType;
            for (String argValue : batch) {
                selectionArgs[argIndex++] = argValue;
            }

            db.delete("person_queries", selection, selectionArgs);
        }
    }

    /**
     * The cutoff is now minus the TTL. With now = 1,000,000 and ttl = 60,000, the cutoff is
     * 940,000, and rows in the three tables with last_updated below that are deleted. A TTL of
     * zero deletes every row stamped before this call.
     */
    public synchronized void deleteOutdatedCache(long ttlInMillis) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final String[] selectionArgs = {
                String.valueOf(System.currentTimeMillis() - ttlInMillis)
        };

        db.delete(
                "person_queries",
                "last_updated < ?",
                selectionArgs
        );

        db.delete(
                "persons",
                "last_updated < ?",
                selectionArgs
        );

        db.delete(
                "groups",
                "last_updated < ?",
                selectionArgs
        );
    }

    /**
     * Records one query (package, type, value) with the current time, then links each given person
     * id to it in person_query_results. If personIds is empty, only the query row is written.
     */
    public synchronized void upsertQueryEntryAndResult(
            String packageName,
            String queryArgType,
            String queryArgValue,
            List<Long> personIds) {
        ensureStatementsCompiled();
        mInsertQueryMetadataStatement.clearBindings();
        mInsertQueryMetadataStatement.bindString(1, packageName);
        mInsertQueryMetadataStatement.bindString(2, queryArgType);
        mInsertQueryMetadataStatement.bindString(3, queryArgValue);
        mInsertQueryMetadataStatement.bindLong(4, System.currentTimeMillis());
        // -1 is only a placeholder. The early return below makes sure it is never written into a
        // result row.
        long queryId = -1;
        try {
            // If the metadata insert fails, the method returns before the loop, so no result rows
            // are inserted for this query. Exceptions thrown while inserting result rows are not
            // caught and propagate to the caller.
            queryId = mInsertQueryMetadataStatement.executeInsert();
        } catch (SQLiteException e) {
            // In case of a SQLiteException, return early and don't insert other rows.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to insert query metadata entry for query: "
                        + queryArgValue, e);
            }
            return;
        }
        for (long id : personIds) {
            mInsertQueryResultStatement.clearBindings();
            mInsertQueryResultStatement.bindLong(1, queryId);
            mInsertQueryResultStatement.bindLong(2, id);
            mInsertQueryResultStatement.executeInsert();
        }
    }

    /**
     * Queries person cache. Returns Optional.empty() if the cached results don't cover every
     * requested query value.
     */
    @NonNull
    public Optional<Cursor> queryPersons(String packageName,
            @NonNull List<QueryParam> queryParams) {

        // With no parameters there is nothing to check, so an empty cursor counts as a complete
        // answer.
        if (queryParams.isEmpty()) {
            return Optional.of(new MatrixCursor(PERSON_PROJECTION));
        }
        List<List<QueryParam>> chunks = PeopleCacheBatchHelper.chunkParams(queryParams,
                SQLITE_MAX_PARAMS);
        List<Cursor> cursors = new ArrayList<>();
        try {
            // Each chunk becomes its own query cursor. They are collected in order so that, on
            // failure, every cursor opened so far can be closed.
            chunks.forEach(chunk ->
                    cursors.add(queryPersonsBatch(packageName, chunk)));

            MergeCursor mergedCursor = new MergeCursor(cursors.toArray(new Cursor[0]));
            // Closing the MergeCursor closes all of the chunk cursors it wraps, so nothing is
            // leaked when the cache is incomplete and empty is returned.
            if (!validatePersonCacheResults(mergedCursor, queryParams)) {
                mergedCursor.close();
                return Optional.empty();
            }
            return Optional.of(mergedCursor);
        } catch (Exception e) {
            // If any exception occurs, close all opened cursors.
            for (Cursor cursor : cursors) {
                cursor.close();
            }
            // Rethrows the original exception after cleanup, so callers still see the failure.
            throw e;
        }
    }

    @NonNull
    private Cursor queryPersonsBatch(String packageName, @NonNull List<QueryParam> batch) {
        final List<String> selectionArgs = new ArrayList<>();
        final String selection = buildPersonQuerySelection(packageName, batch, selectionArgs);
        // An empty batch yields a null selection. Returning an empty cursor here avoids running an
        // unfiltered query over the whole view.
        if (selection == null || selection.isEmpty()) {
            return new MatrixCursor(PERSON_PROJECTION);
        }

        // Reads go to person_cache_view with every column (null projection), which is why
        // validation looks up the selection type and value columns by name.
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final String table = "person_cache_view";

        return db.query(
                table,
                /* columns */ null,
                selection,
                selectionArgs.toArray(new String[0]),
                /* groupBy */ null,
                /* having */ null,
                /* orderBy */ null);
    }

    // Build a WHERE clause for query contact.
    //
    // Returned selection
    //
    // PACKAGE_NAME = ? AND ((ACTION_QUERY_ARG_SELECTION_TYPE = ?
    //     AND ACTION_QUERY_ARG_SELECTION_VALUE IN (?, ?, …))
    //  OR (…))
    private String buildPersonQuerySelection(String packageName,
            @NonNull List<QueryParam> batch,
            List<String> selectionArgs) {
        // selectionArgs is filled in the same order as the placeholders are written. For [(phone,
        // [a, b]), (email, [c])] the args are [pkg, phone, a, b, email, c], and the clause has one
        // bracketed group per parameter joined by OR.
        if (batch.isEmpty()) {
            return null;
        }
        selectionArgs.add(packageName);

        StringBuilder selection = new StringBuilder();
        selection.append("\"package_name\"").append(" = ? AND (");

        for (int i = 0; i < batch.size(); i++) {
            QueryParam param = batch.get(i);
            // OR is inserted only between groups, so a single parameter produces "package = ? AND
            // ((type = ? AND value IN (...)))".
            if (i > 0) {
                selection.append(" OR ");
            }
            String placeholders = String.join(",",
                    Collections.nCopies(param.values().size(), "?"));

            selection.append("(")
                    .append("\"android:query-arg-selection-type\"")
                    .append(" = ? AND ")
                    .append("\"android:query-arg-selection-value\"")
                    .append(" IN (").append(placeholders).append("))");

            selectionArgs.add(param.type());
            selectionArgs.addAll(param.values());
        }
        selection.append(")");
        return selection.toString();
    }

    /**
     * Queries group cache. Returns Optional.empty() if the cached results don't cover every
     * requested query value.
     */
    public Optional<Cursor> queryGroups(String packageName, @NonNull List<QueryParam> queryParams) {
        if (queryParams.isEmpty()) {
            return Optional.of(new MatrixCursor(GROUP_PROJECTION));
        }

        List<List<QueryParam>> chunks = PeopleCacheBatchHelper.chunkParams(queryParams,
                SQLITE_MAX_PARAMS);
        List<Cursor> cursors = new ArrayList<>();
        try {
            chunks.forEach(chunk ->
                    cursors.add(queryGroupsBatch(packageName, chunk)));

            MergeCursor mergedCursor = new MergeCursor(cursors.toArray(new Cursor[0]));
            if (!validateGroupCacheResults(mergedCursor, queryParams)) {
                mergedCursor.close();
                return Optional.empty();
            }
            return Optional.of(mergedCursor);
        } catch (Exception e) {
            // If any exception occurs, close all opened cursors.
            for (Cursor cursor : cursors) {
                cursor.close();
            }
            throw e;
        }
    }

    @NonNull
    private Cursor queryGroupsBatch(String packageName, @NonNull List<QueryParam> batch) {
        // As with persons, a batch with no values at all gives an empty cursor instead of an
        // unfiltered query.
        final List<String> selectionArgs = new ArrayList<>();
        final String selection = buildGroupQuerySelection(packageName, batch, selectionArgs);
        if (selection == null || selection.isEmpty()) {
            return new MatrixCursor(GROUP_PROJECTION);
        }

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final String table = "group_cache_view";

        return db.query(
                table,
                /* columns */ null,
                selection,
                selectionArgs.toArray(new String[0]),
                /* groupBy */ null,
                /* having */ null,
                /* orderBy */ null);
    }

    private String buildGroupQuerySelection(String packageName,
            @NonNull List<QueryParam> batch,
            List<String> selectionArgs) {

        // All values from every parameter in the batch are flattened into one IN list, and the
        // parameter types are dropped. Three params with 2, 0 and 1 values give IN (?,?,?).
        List<String> queryArgValues = new ArrayList<>();
        for (QueryParam param : batch) {
            queryArgValues.addAll(param.values());
        }

        if (queryArgValues.isEmpty()) {
            return null;
        }

        String placeholders = String.join(",", Collections.nCopies(queryArgValues.size(), "?"));

        selectionArgs.add(packageName);
        selectionArgs.addAll(queryArgValues);

        StringBuilder selection = new StringBuilder();
        selection.append("\"package_name\"")
                .append(" = ? AND ")
                .append("\"android:query-arg-selection-value\"")
                .append(" IN (").append(placeholders).append(")");

        return selection.toString();
    }

    /**
     * Closes whichever statements were compiled. If ensureStatementsCompiled never ran, all five
     * fields are null and nothing happens.
     */
    public synchronized void close() {
        // closes all compiled statements
        if (mInsertPersonStatement != null) {
            mInsertPersonStatement.close();
        }
        if (mInsertGroupStatement != null) {
            mInsertGroupStatement.close();
        }
        if (mInsertQueryMetadataStatement != null) {
            mInsertQueryMetadataStatement.close();
        }
        if (mInsertQueryResultStatement != null) {
            mInsertQueryResultStatement.close();
        }
        if (mQueryPersonIdStatement != null) {
            mQueryPersonIdStatement.close();
        }
    }

    /**
     * Returns true only if every requested (type, value) pair appears in at least one row. For
     * example, asking for phone a and phone b when the rows only hold phone a gives false. If
     * either column is missing from the cursor, no pairs are collected, so any non-empty request
     * fails.
     */
    private boolean validatePersonCacheResults(Cursor cursor,
            @NonNull List<QueryParam> queryParams) {
        int valueColIndex = cursor.getColumnIndex(
                "android:query-arg-selection-value");
        int typeColIndex = cursor.getColumnIndex(
                "android:query-arg-selection-type");

        Set<Selection> selections = new HashSet<>();
        // This method scans the whole cursor, then restores the position it had before. For a
        // fresh MergeCursor that position is before-first, so the caller can still iterate from
        // the first row.
        int originalPosition = cursor.getPosition();

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (valueColIndex != -1 && typeColIndex != -1
                    && !cursor.isNull(valueColIndex) && !cursor.isNull(typeColIndex)) {
                selections.add(new Selection(cursor.getString(typeColIndex),
                        cursor.getString(valueColIndex)));
            }
        }

        cursor.moveToPosition(originalPosition);

        Set<Selection> wantedSelections = queryParams.stream()
                .flatMap(param -> param.values().stream()
                        .map(value -> new Selection(param.type(), value)))
                .collect(Collectors.toSet());

        return selections.containsAll(wantedSelections);
    }

    /**
     * Collects the lookup_key of every row and checks that each requested value, across all
     * parameters and regardless of type, is among them. Duplicate values count once because both
     * sides are sets.
     */
    private boolean validateGroupCacheResults(Cursor cursor, @NonNull List<QueryParam> queryParams) {
        int lookupKeyColIndex = cursor.getColumnIndex(
                "lookup_key");

        Set<String> foundLookupKeys = new HashSet<>();
        int originalPosition = cursor.getPosition();

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (lookupKeyColIndex != -1 && !cursor.isNull(lookupKeyColIndex)) {
                foundLookupKeys.add(cursor.getString(lookupKeyColIndex));
            }
        }
        cursor.moveToPosition(originalPosition);

        Set<String> wantedLookupKeys = new HashSet<>();
        for (QueryParam param : queryParams) {
            wantedLookupKeys.addAll(param.values());
        }

        return foundLookupKeys.containsAll(wantedLookupKeys);
    }

    /**
     * A record is used because its equals and hashCode compare both components, so identical
     * (type, value) pairs collapse in the HashSets used for validation.
     */
    private record Selection(String type, String value) { }
}
