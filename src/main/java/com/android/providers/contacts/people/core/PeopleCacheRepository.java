package com.android.providers.contacts.people.core;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages all interactions with the persistent people cache database. This class acts as a facade,
 * hiding the underlying database helper and providing a simple, domain-oriented API for the rest
 * of the application.
 */
public class PeopleCacheRepository {
    // --- Constants ---
    private static final String TAG = "PeopleCacheRepository";

    // --- Singleton Implementation ---
    private static PeopleCacheRepository sInstance;

    // --- Dependencies ---
    private final PeopleCacheAccessor mAccessor;

    /**
     * Creates the shared instance lazily under the class lock. Once it exists, the context passed
     * on later calls is ignored.
     */
    public static synchronized PeopleCacheRepository getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new PeopleCacheRepository(context);
        }
        return sInstance;
    }

    /** Clears the singleton instance. */
    public static synchronized void resetInstance() {
        // This only drops the reference. The next getInstance call builds a new instance with its
        // own database helper.
        sInstance = null;
    }

    /**
     * Package-private, so code in this package can build an instance outside the singleton.
     */
    PeopleCacheRepository(Context context) {
        mAccessor = new PeopleCacheAccessor(new PeopleCacheDbHelper(context));
    }

    @Nullable
    private String getStringOrNull(@NonNull Cursor cursor, int columnIndex) {
        // getColumnIndex returns -1 for a missing column. A missing column is treated like a SQL
        // NULL, so the cursor is never asked for index -1.
        return (columnIndex != -1 && !cursor.isNull(columnIndex)) ? cursor.getString(columnIndex)
                : null;
    }

    /**
     * Follows the same rule as getStringOrNull: a missing column or a NULL value yields
     * defaultValue.
     */
    private int getIntOrDefault(@NonNull Cursor cursor, int columnIndex, int defaultValue) {
        return (columnIndex != -1 && !cursor.isNull(columnIndex)) ? cursor.getInt(columnIndex)
                : defaultValue;
    }

    /**
     * Processes a cursor from a Persons query and populates the cache.
     *
     * <p>This method iterates through the cursor, reads each row, and performs two main operations
     * within a single database transaction:</p>
     * <ol>
     * <li>It "upserts" (updates or inserts) the details of every person found in the cursor.
     * A temporary map is used to associate each query term with the LOOKUP_KEYs of the persons
     * that matched it.</li>
     * <li>It "upserts" a corresponding query entry and its results for each unique query item
     * present in the cursor's metadata.</li>
     * </ol>
     * This ensures the cache is populated with both person details and the query results that
     * led to them. The cursor position is restored afterwards.
     *
     * @param packageName The package name of the directory provider, used for scoping.
     * @param cursor The cursor from a directory query, containing both person data and metadata.
     */
    public void cachePersonsQueryResult(@NonNull String packageName, @Nullable Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        // Saved so the caller's cursor ends where it started, even after the early return or a
        // failed write.
        final int originalPosition = cursor.getPosition();
        try {
            // 1. Get column indices from the cursor.
            final int indexLookupKey = cursor.getColumnIndex("lookup_key");
            final int indexPhotoUri = cursor.getColumnIndex("photo_uri");
            final int indexDisplayName = cursor.getColumnIndex("display_name");
            final int indexCapabilities = cursor.getColumnIndex("capability");
            final int indexSelectionType =
                    cursor.getColumnIndex("android:query-arg-selection-type");
            final int indexSelectionValue =
                    cursor.getColumnIndex("android:query-arg-selection-value");

            // Both passes key every row by its lookup key. Without this column nothing can be
            // cached.
            if (indexLookupKey == -1) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Cursor must contain LOOKUP_KEY column");
                }
                return;
            }

            // Group LOOKUP_KEYs by their query to associate persons with the query that found them.
            final Map<QueryKey, List<String>> queryToLookupKeysMap = new HashMap<>();
            // Rewinds to before the first row so every row is read, wherever the caller left the
            // cursor.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Rows without a lookup key are skipped here and again in the write pass, so both
                // passes see the same set of keys.
                final String lookupKey = getStringOrNull(cursor, indexLookupKey);
                if (lookupKey == null) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Lookup key is null in cursor");
                    }
                    continue;
                }

                final String selectionType = getStringOrNull(cursor, indexSelectionType);
                final String selectionValue = getStringOrNull(cursor, indexSelectionValue);

                // Only phone, email and group lookup-key selections become query entries. A row of
                // another type, or one missing either metadata value, still has its person
                // upserted but records no query. For example, two rows with the same phone type
                // and value collect both lookup keys under one QueryKey.
                if (selectionType != null && selectionValue != null
                        && ("selection-type-phone".equals(selectionType)
                        || "selection-type-email".equals(selectionType)
                        || "selection-type-group-lookup-key".equals(selectionType))) {
                    // QueryKey is a record, so equal type and value pairs share one map entry. The
                    // same lookup key may be added more than once; duplicates are collapsed later.
                    queryToLookupKeysMap.computeIfAbsent(
                            new QueryKey(selectionType, selectionValue),
                            k -> new ArrayList<>()).add(lookupKey);
                }
            }

            // Person and query writes run inside one runInTransaction call, so they are committed
            // together.
            mAccessor.runInTransaction(() -> {
                // Upsert persons into the cache.
                cursor.moveToPosition(-1);
                // If a lookup key repeats in the cursor, the id from its last row is kept.
                final Map<String, Long> lookupKeyToPersonIdMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    final String lookupKey = getStringOrNull(cursor, indexLookupKey);
                    if (lookupKey == null) {
                        continue;
                    }

                    final String photoUri = getStringOrNull(cursor, indexPhotoUri);
                    final String displayName = getStringOrNull(cursor, indexDisplayName);
                    // A missing or NULL capability column is stored as 0.
                    final int capabilities = getIntOrDefault(cursor, indexCapabilities, 0);

                    long personId = mAccessor.upsertPerson(packageName, lookupKey, photoUri,
                            displayName, capabilities);
                    lookupKeyToPersonIdMap.put(lookupKey, personId);
                }

                // Upsert an entry for each unique query found in the cursor.
                for (Map.Entry<QueryKey, List<String>> entry : queryToLookupKeysMap.entrySet()) {
                    // The set collapses repeated lookup keys and keys that resolve to the same
                    // person id.
                    final Set<Long> personIds = new HashSet<>();
                    for (String lookupKey : entry.getValue()) {
                        Long personId = lookupKeyToPersonIdMap.get(lookupKey);
                        // A lookup key with no id from this pass is left out rather than linked
                        // with a null id.
                        if (personId != null) {
                            personIds.add(personId);
                        }
                    }

                    // Create query entry and link it to the persons found.
                    mAccessor.upsertQueryEntryAndResult(packageName, entry.getKey().type,
                            entry.getKey().value, new ArrayList<>(personIds));
                }
            });
        } finally {
            // Runs on every exit path, including the missing-column return and exceptions from the
            // transaction.
            cursor.moveToPosition(originalPosition);
        }
    }

    /**
     * Processes a cursor from a Groups query and populates the cache.
     *
     * <p>This method iterates through the rows in the cursor and "upserts" each group found,
     * within a single database transaction. Rows without a lookup key are skipped.</p>
     *
     * @param packageName The package name of the directory provider, used for scoping.
     * @param cursor The cursor containing group data to be cached.
     */
    public void cacheGroupsQueryResult(@NonNull String packageName, @Nullable Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        final int originalPosition = cursor.getPosition();
        try {
            final int indexLookupKey = cursor.getColumnIndex("lookup_key");
            final int indexDisplayName = cursor.getColumnIndex("display_name");

            // The group key is read from the same "lookup_key" column. Without it no group row can
            // be keyed.
            if (indexLookupKey == -1) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Cursor must contain GROUP_LOOKUP_KEY column");
                }
                return;
            }

            mAccessor.runInTransaction(() -> {
                // Rewinds so all rows are written, wherever the caller left the cursor.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    final String lookupKey = getStringOrNull(cursor, indexLookupKey);
                    if (lookupKey == null) {
                        if (Log.isLoggable(TAG, Log.WARN)) {
                            Log.w(TAG, "Group lookup key is null in cursor");
                        }
                        continue;
                    }

                    final String displayName = getStringOrNull(cursor, indexDisplayName);

                    // displayName is null when the column is missing or NULL.
                    mAccessor.upsertGroup(packageName, lookupKey, displayName);
                }
            });
        } finally {
            // Restores the caller's position on every exit path.
            cursor.moveToPosition(originalPosition);
        }
    }

    /**
     * Queries the cache for persons based on a list of lookup keys.
     *
     * @param packageName The package name of the directory provider.
     * @param lookupKeys A list of specific LOOKUP_KEYs to resolve.
     * @return A {@link Cursor} containing the matching person records, or null if no keys are
     * provided or nothing was found. The caller is responsible for closing this cursor.
     */
    @Nullable
    public Cursor getPersonsFromCache(@NonNull String packageName,
            @NonNull List<String> lookupKeys) {
        // An empty key list returns null without a database query, the same result as no match.
        if (lookupKeys.isEmpty()) {
            return null;
        }

        // An empty Optional from the accessor becomes null for the caller.
        return mAccessor.queryPersons(packageName,
                List.of(QueryParam.of("selection-type-lookup-key", lookupKeys))).orElse(null);
    }

    /**
     * Queries the cache for groups based on a list of lookup keys.
     *
     * @param packageName The package name of the directory provider.
     * @param lookupKeys A list of {@code LOOKUP_KEY}s to resolve.
     * @return A {@link Cursor} containing the matching group records, or null if no keys are
     * provided or nothing was found. The caller is responsible for closing this cursor.
     */
    @Nullable
    public Cursor getGroupsFromCache(@NonNull String packageName,
            @NonNull List<String> lookupKeys) {
        if (lookupKeys.isEmpty()) {
            return null;
        }

        // An empty Optional from the accessor becomes null for the caller.
        return mAccessor.queryGroups(packageName,
                List.of(QueryParam.of("selection-type-lookup-key", lookupKeys))).orElse(null);
    }

    /**
     * Evicts cache entries for persons based on a query type and values.
     *
     * <p>The behavior of the eviction depends on the selectionType specified.
     * <ul>
     *   <li>For email, phone and group lookup key queries, this method deletes the
     *       corresponding query entries and their results. The cached person data is not
     *       removed.</li>
     *   <li>For lookup key queries, this method deletes the actual cached person records.</li>
     * </ul>
     *
     * @param packageName The package name of the directory provider.
     * @param selectionType The type of query to evict ('LOOKUP_KEY', 'EMAIL', 'PHONE' or
     *     'GROUP_LOOKUP_KEY').
     * @param queryValues A list of values to evict (e.g., a list of all email addresses).
     */
    public void evictPersons(@NonNull String packageName, String selectionType,
            @NonNull List<String> queryValues) {
        // A null selectionType throws NullPointerException from this switch. Unknown types are
        // only logged.
        switch (selectionType) {
            // Only lookup-key eviction removes person rows. The other three types remove query
            // entries and their results, leaving persons cached.
            case "selection-type-lookup-key" -> mAccessor.deletePersons(packageName, queryValues);
            case "selection-type-email" -> mAccessor.deleteQueryEntriesAndResults(packageName,
                    "selection-type-email", queryValues);
            case "selection-type-phone" -> mAccessor.deleteQueryEntriesAndResults(packageName,
                    "selection-type-phone", queryValues);
            case "selection-type-group-lookup-key" -> mAccessor.deleteQueryEntriesAndResults(
                    packageName, "selection-type-group-lookup-key", queryValues);
            default -> {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Unsupported query type: " + selectionType);
                }
            }
        }
    }

    /**
     * Evicts cached group entries from the database based on their lookup keys.
     *
     * @param packageName The package name of the directory provider.
     * @param selectionType The type of query to evict. Only
     *     {@code "selection-type-lookup-key"} is supported.
     * @param values A list of values to evict (in this case, group lookup keys).
     */
    public void evictGroups(@NonNull String packageName, String selectionType,
            @NonNull List<String> values) {
        // equals is called on the constant, so a null selectionType takes the logged branch
        // instead of throwing.
        if ("selection-type-lookup-key".equals(selectionType)) {
            mAccessor.deleteGroups(packageName, values);
        } else if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Unsupported query type: " + selectionType);
        }
    }

    /** Closes the underlying database connection. */
    public void close() {
        mAccessor.close();
    }

    /**
     * A helper to store and compare composite keys.
     *
     * @param type The type of the query.
     * @param value The value of the query.
     */
    record QueryKey(String type, String value) {}
}
