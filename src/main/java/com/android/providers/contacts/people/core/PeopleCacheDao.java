/*
 * Keeps a per-package SQLite cache of person and group query results, so later identical queries
 * can be answered without asking the source again. The write path turns the supplied models and
 * query parameters into a map from each requested (type, value) pair to the lookup keys it
 * returned, then upserts rows and query entries inside one transaction. The read path splits the
 * parameters into chunks, queries the cache views, and counts it a hit only if every requested
 * pair appears in the rows. The filter methods report which values are missing or older than a
 * TTL, and the eviction and delete methods remove rows by query, by package or by age. One shared
 * instance is created lazily from the application context, and all write transactions are
 * serialized through one synchronized method.
 */
package com.android.providers.contacts.people.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.PeopleContractInternal;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes go through runInTransaction, which is synchronized on this instance. Reads open the
 * readable database directly and do not take that lock.
 */
public class PeopleCacheDao {

  private static final String TAG = "PeopleCacheDao";

  /**
   * Batch size derives from this as 500 - 50 = 450 parameters per lookup chunk.
   */
  private static final int SQLITE_MAX_PARAMS = 500;
  // Conservative limit on the number of query params per cache lookup batch.
  private static final int SQLITE_MAX_BATCH_SIZE = SQLITE_MAX_PARAMS - 50;

  private final PeopleCacheDbHelper mDbHelper;
  private final PeopleCacheStatementHelper mStmtHelper;
  /**
   * Gives epoch milliseconds both for the last_updated stamp on writes and for the TTL thresholds
   * on reads and purges. A test can inject a fixed clock through the three-argument constructor.
   */
  private final Supplier<Long> mTimeSource;

  /**
   * Lazily created shared instance, guarded by the class lock in getInstance and resetInstance.
   */
  private static PeopleCacheDao sInstance;

  /**
   * Prefers the application context so the shared instance does not hold on to a shorter-lived
   * context. It falls back to the given context when getApplicationContext returns null. Later
   * calls ignore their argument and return the first instance.
   */
  public static synchronized PeopleCacheDao getInstance(Context context) {
    if (sInstance == null) {
      Context appContext = context.getApplicationContext();
      sInstance = new PeopleCacheDao(appContext == null ? context : appContext);
    }
    return sInstance;
  }

  /**
   * Closes the helpers before dropping the reference, so the next getInstance builds a fresh
   * instance with new database handles.
   */
  public static synchronized void resetInstance() {
    if (sInstance != null) {
      sInstance.close();
      sInstance = null;
    }
  }

  public PeopleCacheDao(Context context) {
    this(new PeopleCacheDbHelper(context), System::currentTimeMillis);
  }

  public PeopleCacheDao(PeopleCacheDbHelper dbHelper) {
    this(dbHelper, System::currentTimeMillis);
  }

  /**
   * The statement helper is built on the same database helper, so statements and direct queries
   * share one database.
   */
  public PeopleCacheDao(PeopleCacheDbHelper dbHelper, Supplier<Long> timeSource) {
    mDbHelper = dbHelper;
    mStmtHelper = new PeopleCacheStatementHelper(mDbHelper);
    mTimeSource = timeSource;
  }

  /**
   * Commits only if the runnable returns normally. If it throws, endTransaction runs without
   * setTransactionSuccessful, so every write in the block is rolled back and the exception
   * propagates.
   */
  private synchronized void runInTransaction(Runnable runnable) {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      runnable.run();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Stores one fetch result for a package. Person rows are upserted first, then one query entry
   * per requested key, and all of it is committed together. Example: an email query returning
   * lookup keys A and B upserts both persons and records that email entry with their two row ids.
   */
  public void cachePersonsQueryResult(
      String packageName,
      List<PeopleModels.Person> allPersons,
      List<QueryParam> queryParams) {
    // The mapping is built outside the transaction. It holds every valid requested key, including
    // keys with no results, and only the results that match a requested key.
    Map<QueryKey, Set<String>> queryKeyToLookupKeys =
        extractPersonMapping(allPersons, queryParams);

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Caching " + allPersons.size() + " persons for package " + packageName
          + ", mapped to " + queryKeyToLookupKeys.size() + " query keys.");
    }

    runInTransaction(() -> {
      // Maps each lookup key to the row id returned by its upsert, so query result rows can
      // reference persons by id.
      Map<String, Long> existingIdMap = new HashMap<>();
      // One timestamp is read for the whole batch, so every row written here has the same
      // last_updated value.
      long now = mTimeSource.get();

      for (PeopleModels.Person person : allPersons) {
        long id = mStmtHelper.upsertPersonRow(
            packageName,
            person.lookupKey(),
            person.photoUri(),
            person.displayName(),
            person.capability(),
            person.isKnown(), now);
        existingIdMap.put(person.lookupKey(), id);
      }

      // Lookup keys whose queries returned no results; their person rows are removed below.
      List<String> emptyLookupKeyQueries = new ArrayList<>();
      queryKeyToLookupKeys.forEach((key, lookupKeys) -> {
        // Lookup-key queries only get a query entry when they returned nothing.
        if ("selection-type-lookup-key".equals(key.type())) {
          if (!lookupKeys.isEmpty()) {
            return;
          }
          emptyLookupKeyQueries.add(key.value());
        }
        // Lookup keys whose person was not in allPersons have no id and are dropped, so an entry
        // may be recorded with fewer ids than lookup keys.
        List<Long> personIds = lookupKeys.stream()
            .map(existingIdMap::get)
            .filter(Objects::nonNull)
            .toList();
        mStmtHelper.upsertPersonQueryEntryAndResultRow(packageName, key.type(), key.value(),
            personIds, now);
      });

      // Remove person rows for lookup-key queries that returned no results.
      if (!emptyLookupKeyQueries.isEmpty()) {
        mStmtHelper.deleteBatch(
            "persons",
            "package_name",
            "lookup_key",
            packageName,
            emptyLookupKeyQueries);
      }
    });
  }

  /**
   * Follows the same steps as the person path, except that group query entries carry no list of
   * result row ids.
   */
  public void cacheGroupsQueryResult(
      String packageName,
      List<PeopleModels.Group> allGroups,
      List<QueryParam> queryParams) {
    // The key-to-lookup-keys map is used here only to decide which query entries to write and
    // which lookup-key queries were empty.
    Map<QueryKey, Set<String>> queryKeyToLookupKeys =
        extractGroupMapping(allGroups, queryParams);

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Caching " + allGroups.size() + " groups for package " + packageName
          + ", mapped to " + queryKeyToLookupKeys.size() + " query keys.");
    }

    runInTransaction(() -> {
      long now = mTimeSource.get();
      // Groups are upserted before the query entries so the group rows exist by the time their
      // queries are recorded.
      for (PeopleModels.Group group : allGroups) {
        mStmtHelper.upsertGroupRow(packageName, group.lookupKey(), group.displayName(), now);
      }

      // Lookup keys whose queries returned no results; their group rows are removed below.
      List<String> emptyLookupKeyQueries = new ArrayList<>();
      queryKeyToLookupKeys.forEach((key, lookupKeys) -> {
        // Lookup-key queries only get a query entry when they returned nothing.
        if ("selection-type-lookup-key".equals(key.type())) {
          if (!lookupKeys.isEmpty()) {
            return;
          }
          emptyLookupKeyQueries.add(key.value());
        }
        mStmtHelper.upsertGroupQueryEntryRow(packageName, key.type(), key.value(), now);
      });

      // Remove group rows for lookup-key queries that returned no results.
      if (!emptyLookupKeyQueries.isEmpty()) {
        mStmtHelper.deleteBatch(
            "groups",
            "package_name",
            "group_lookup_key",
            packageName,
            emptyLookupKeyQueries);
      }
    });
  }

  /**
   * Returns empty, meaning a cache miss, when no parameter has a valid person type and non-empty
   * values, or when any chunk's rows lack a requested (type, value) pair. A present but empty list
   * cannot result from a valid request, because each requested pair must show up in at least one
   * row.
   */
  public Optional<List<PeopleModels.Person>> getPersonsFromCache(
      String packageName,
      String contentProviderId,
      List<QueryParam> queryParams) {

    // Parameters with an unsupported type or no values are dropped. They therefore neither count
    // against completeness nor reach the SQL.
    List<QueryParam> validParams = filterValidParams(queryParams, this::isValidPersonQueryType)
        .toList();

    if (validParams.isEmpty()) {
      return Optional.empty();
    }

    // Each chunk's parameters are bound as SQL arguments, so chunking keeps every query under the
    // bind-parameter limit.
    List<List<QueryParam>> chunks = PeopleCacheBatchHelper.chunkParams(validParams,
        SQLITE_MAX_BATCH_SIZE);

    List<PeopleModels.Person> results = new ArrayList<>();
    SQLiteDatabase db = mDbHelper.getReadableDatabase();

    for(List<QueryParam> chunk : chunks) {
      List<String> args = new ArrayList<>();
      // The helper fills args in step with the placeholders it writes. A null selection means the
      // chunk produced nothing to query, and the chunk is skipped.
      String selection = mStmtHelper.buildQuerySelection(packageName, chunk, args);

      if(selection == null) {
        continue;
      }

      try(Cursor cursor = db.query("person_cache_view", null, selection,
          args.toArray(new String[0]), null, null , null)) {
        if(cursor != null) {
          // Completeness is checked per chunk before any rows are converted. A chunk that misses
          // even one pair abandons the whole lookup and discards the results gathered so far.
          if(!validateCacheResults(cursor, chunk)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, "Cache miss (incomplete results) for persons query in package "
                  + packageName);
            }
            return Optional.empty();
          }
          results.addAll(
              PeopleModels.cursorToPersons(cursor, packageName, contentProviderId));
        }
      }
    }

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Cache hit for persons query in package " + packageName
          + ": " + results.size() + " persons found.");
    }

    return Optional.of(results);
  }

  /**
   * Same chunked lookup as getPersonsFromCache, but over the group view and with group type
   * validation, so a miss is again signalled by an empty Optional.
   */
  public Optional<List<PeopleModels.Group>> getGroupsFromCache(
      String packageName,
      String contentProviderId,
      List<QueryParam> queryParams) {

    // Invalid or empty parameters are removed first. If none remain, the result is a miss and no
    // database access happens.
    List<QueryParam> validParams = filterValidParams(queryParams, this::isValidGroupQueryType)
        .toList();

    if (validParams.isEmpty()) {
      return Optional.empty();
    }

    List<List<QueryParam>> chunks = PeopleCacheBatchHelper.chunkParams(validParams,
        SQLITE_MAX_BATCH_SIZE);

    List<PeopleModels.Group> results = new ArrayList<>();
    SQLiteDatabase db = mDbHelper.getReadableDatabase();

    for(List<QueryParam> chunk : chunks) {
      List<String> args = new ArrayList<>();
      String selection = mStmtHelper.buildQuerySelection(packageName, chunk, args);

      if(selection == null) {
        continue;
      }

      try(Cursor cursor = db.query("group_cache_view", null, selection,
          args.toArray(new String[0]), null, null ,null)) {
        if(cursor != null) {
          if(!validateCacheResults(cursor, chunk)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, "Cache miss (incomplete results) for groups query in package "
                  + packageName);
            }
            return Optional.empty();
          }

          results.addAll(PeopleModels.cursorToGroups(cursor, packageName, contentProviderId));
        }
      }
    }

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Cache hit for groups query in package " + packageName
          + ": " + results.size() + " groups found.");
    }

    return Optional.of(results);
  }

  /**
   * Returns the values of one selection type that have no row in the person view, or only rows
   * stamped before now minus ttlMs. An empty list means every value is cached and fresh.
   */
  public List<String> filterUncoveredOrExpiredPersonQueryValues(
      String packageName,
      String selectionType,
      List<String> selectionValues,
      long ttlMs) {
    return filterUncoveredOrExpiredValues(packageName, selectionType, selectionValues, ttlMs,
        "person_cache_view", "last_updated");
  }

  public List<String> filterUncoveredOrExpiredGroupQueryValues(
      String packageName,
      String selectionType,
      List<String> selectionValues,
      long ttlMs) {
    return filterUncoveredOrExpiredValues(packageName, selectionType, selectionValues, ttlMs,
        "group_cache_view", "last_updated");
  }

  /**
   * Multi-package form. Packages whose values are all covered are left out of the returned map.
   */
  public Map<String, List<String>> filterUncoveredOrExpiredPersonQueryValuesForPackages(
      Collection<String> packageNames,
      String selectionType,
      List<String> selectionValues,
      long ttlMs) {
    return filterUncoveredOrExpiredValuesForPackages(packageNames, selectionType,
        selectionValues, ttlMs, "person_cache_view",
        "last_updated");
  }

  public Map<String, List<String>> filterUncoveredOrExpiredGroupQueryValuesForPackages(
      Collection<String> packageNames,
      String selectionType,
      List<String> selectionValues,
      long ttlMs) {
    return filterUncoveredOrExpiredValuesForPackages(packageNames, selectionType,
        selectionValues, ttlMs, "group_cache_view",
        "last_updated");
  }

  /**
   * For group-lookup-key, email and phone queries only the query entries are removed, so the
   * person rows stay. For lookup-key queries the person rows with those lookup keys are deleted as
   * well, in the same transaction.
   */
  public void evictPersons(String packageName, String queryType, List<String> queryValues) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Evicting " + queryValues.size() + " persons for package "
          + packageName + " of type " + queryType);
    }
    switch (queryType) {
      case "selection-type-group-lookup-key",
          "selection-type-email",
          "selection-type-phone" -> {
        runInTransaction(() -> mStmtHelper.deleteQueryEntries(
            "person_queries",
            "package_name",
            "query_type", "query_value",
            packageName, queryType, queryValues));
      }
      case "selection-type-lookup-key" -> {
        runInTransaction(() -> {
          mStmtHelper.deleteBatch(
              "persons",
              "package_name",
              "lookup_key",
              packageName, queryValues);
          mStmtHelper.deleteQueryEntries(
              "person_queries",
              "package_name",
              "query_type", "query_value",
              packageName, queryType, queryValues);
        });
      }
      // Unknown types are only logged. Nothing is deleted and no exception is thrown.
      default -> Log.e(TAG, "Unsupported query type: " + queryType);
    }
  }

  /**
   * Groups can be evicted only by lookup key: the matching group rows and their query entries are
   * removed together. Any other type is logged and ignored.
   */
  public void evictGroups(String packageName, String queryType, List<String> queryValues) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Evicting " + queryValues.size() + " groups for package "
          + packageName + " of type " + queryType);
    }
    switch (queryType) {
      case "selection-type-lookup-key" -> {
        runInTransaction(() -> {
          mStmtHelper.deleteBatch(
              "groups",
              "package_name",
              "group_lookup_key",
              packageName, queryValues);
          mStmtHelper.deleteQueryEntries(
              "group_queries",
              "package_name",
              "query_type", "query_value",
              packageName, queryType, queryValues);
        });
      }
      default -> Log.e(TAG, "Unsupported group query type: " + queryType);
    }
  }

  /**
   * Wraps the single name in a one-element set so both forms share one transaction path.
   */
  public void deletePackageData(String packageName) {
    deletePackageData(Collections.singleton(packageName));
  }

  /**
   * Clears the four cache tables for each package inside one transaction, so a failure part way
   * through leaves every package's data in place. An empty collection returns at once without
   * opening the database.
   */
  public void deletePackageData(Collection<String> packageNames) {
    if (packageNames.isEmpty()) {
      return;
    }

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Deleting all cache data for packages: " + packageNames);
    }

    runInTransaction(() -> {
      // This is the same writable database the transaction was started on, so these deletes join
      // that transaction.
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      for (String packageName : packageNames) {
        String[] whereArgs = new String[]{packageName};
        String whereClause = "package_name = ?";

        int personQueriesDeleted =
            db.delete("person_queries", whereClause, whereArgs);

        int personsDeleted = db.delete("persons", whereClause,
            whereArgs);

        int groupQueriesDeleted =
            db.delete("group_queries", whereClause, whereArgs);

        int groupsDeleted = db.delete("groups", whereClause,
            whereArgs);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "Deleted cache for package " + packageName + ": "
              + personsDeleted + " persons, "
              + personQueriesDeleted + " person queries, "
              + groupsDeleted + " groups, "
              + groupQueriesDeleted + " group queries.");
        }
      }
    });
  }

  /**
   * Deletes rows in all four tables whose last_updated is strictly before now minus ttlMs.
   * Example: now 100000 and ttlMs 60000 give a threshold of 40000, so a row stamped 39999 is
   * removed and one stamped 40000 is kept.
   */
  public void deleteOutdatedCache(long ttlMs) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Deleting outdated cache entries older than TTL ms: " + ttlMs);
    }
    runInTransaction(() -> {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      long threshold = mTimeSource.get() - ttlMs;
      String whereClause = "last_updated < ?";
      // The threshold is bound as a string argument, not concatenated into the SQL.
      String[] whereArgs = new String[]{String.valueOf(threshold)};

      int personQueriesDeleted =
          db.delete("person_queries", whereClause, whereArgs);

      int personsDeleted = db.delete("persons", whereClause,
          whereArgs);

      int groupQueriesDeleted =
          db.delete("group_queries", whereClause, whereArgs);

      int groupsDeleted = db.delete("groups", whereClause,
          whereArgs);

      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "Purged outdated cache entries: "
            + personsDeleted + " persons, "
            + personQueriesDeleted + " person queries, "
            + groupsDeleted + " groups, "
            + groupQueriesDeleted + " group queries.");
      }
    });
  }

  /**
   * Builds the map used by cachePersonsQueryResult. Valid requested keys are seeded first, and
   * persons are then filed under their own (selectionType, selectionValue).
   */
  private Map<QueryKey, Set<String>> extractPersonMapping(
      List<PeopleModels.Person> allPersons,
      List<QueryParam> queryParams) {
    // Keys are QueryKey records, so two parameters with the same type and value merge into one
    // entry.
    Map<QueryKey, Set<String>> queryKeyToLookupKeys = new HashMap<>();

    // Initialize map with all requested query keys, even those resulting in zero results.
    toQueryKeys(filterValidParams(queryParams, this::isValidPersonQueryType))
        .forEach(key -> queryKeyToLookupKeys.putIfAbsent(key, new LinkedHashSet<>()));

    // Populate map with actual results
    for (PeopleModels.Person person : allPersons) {
      // Persons with an invalid type, or whose pair was never requested, are skipped and so create
      // no query entry.
      if (isValidPersonQueryType(person.selectionType())) {
        QueryKey key = new QueryKey(person.selectionType(), person.selectionValue());
        Set<String> lookupKeys = queryKeyToLookupKeys.get(key);

        // A null set means the person's pair was not among the seeded keys.
        if (lookupKeys != null) {
          // LinkedHashSet drops duplicate lookup keys and keeps the order the persons arrived in.
          lookupKeys.add(person.lookupKey());
        }
      }
    }

    return queryKeyToLookupKeys;
  }

  /**
   * Group counterpart of extractPersonMapping, using the group type check.
   */
  private Map<QueryKey, Set<String>> extractGroupMapping(
      List<PeopleModels.Group> allGroups,
      List<QueryParam> queryParams) {
    Map<QueryKey, Set<String>> queryKeyToLookupKeys = new HashMap<>();

    // Initialize map with all requested query keys, even those resulting in zero results.
    toQueryKeys(filterValidParams(queryParams, this::isValidGroupQueryType))
        .forEach(key -> queryKeyToLookupKeys.putIfAbsent(key, new LinkedHashSet<>()));

    // Populate map with actual results
    for (PeopleModels.Group group : allGroups) {
      if (isValidGroupQueryType(group.selectionType())) {
        QueryKey key = new QueryKey(group.selectionType(), group.selectionValue());
        Set<String> lookupKeys = queryKeyToLookupKeys.get(key);
        if (lookupKeys != null) {
          lookupKeys.add(group.lookupKey());
        }
      }
    }
    return queryKeyToLookupKeys;
  }

  /**
   * Reports whether the cursor's rows cover every (type, value) pair requested in this chunk.
   * Missing selection columns count as incomplete, since getColumnIndex returns -1 for them.
   */
  private boolean validateCacheResults(Cursor cursor, List<QueryParam> queryParams) {
    int valIdx = cursor.getColumnIndex("android:query-arg-selection-value");
    int typeIdx = cursor.getColumnIndex("android:query-arg-selection-type");

    if (valIdx == -1 || typeIdx == -1) {
      return false;
    }

    Set<QueryKey> foundKeys = new HashSet<>();
    // The full scan moves the cursor, so its starting position is saved and restored in finally.
    // The caller then converts rows from where the cursor was, even if a read throws.
    int originalPos = cursor.getPosition();

    try {
      cursor.moveToPosition(-1);
      while(cursor.moveToNext()) {
        // Rows with a null type or value cannot match a requested pair and are ignored.
        if (!cursor.isNull(valIdx) && !cursor.isNull(typeIdx)) {
          foundKeys.add(
              new QueryKey(cursor.getString(typeIdx), cursor.getString(valIdx)));
        }
      }
    } finally {
      cursor.moveToPosition(originalPos);
    }

    Set<QueryKey> requestedKeys = toQueryKeys(queryParams.stream())
        .collect(Collectors.toSet());
    // Extra rows do not matter. Only a requested pair with no matching row makes this false.
    return foundKeys.containsAll(requestedKeys);
  }

  /**
   * Runs the multi-package query for one package and unwraps the result. An absent entry, meaning
   * every value is covered, becomes an empty list.
   */
  private List<String> filterUncoveredOrExpiredValues(
      String packageName,
      String selectionType,
      List<String> queryValues,
      long ttlMs,
      String viewName,
      String lastUpdatedColumn) {
    return filterUncoveredOrExpiredValuesForPackages(Collections.singleton(packageName),
        selectionType, queryValues, ttlMs, viewName, lastUpdatedColumn)
        .getOrDefault(packageName, Collections.emptyList());
  }

  /**
   * Works in two passes. First it collects, per package, the values that have a row of the given
   * type stamped at or after now minus ttlMs. Then it reports the requested values missing from
   * that set. Empty packages or values return an empty map without any query.
   */
  private Map<String, List<String>> filterUncoveredOrExpiredValuesForPackages(
      Collection<String> packageNames,
      String selectionType,
      List<String> queryValues,
      long ttlMs,
      String viewName,
      String lastUpdatedColumn) {

    Map<String, List<String>> result = new HashMap<>();
    if (packageNames.isEmpty() || queryValues.isEmpty()) {
      return result;
    }
    // Copied to a list so it can be sliced into batches with subList.
    List<String> packageNameList = new ArrayList<>(packageNames);

    SQLiteDatabase db = mDbHelper.getReadableDatabase();
    long threshold = mTimeSource.get() - ttlMs;

    // Every requested package is seeded with an empty set, so packages with no matching rows still
    // show all their values as uncovered.
    Map<String, Set<String>> coveredValuesPerPackage = new HashMap<>();
    for (String pn : packageNameList) {
      coveredValuesPerPackage.put(pn, new HashSet<>());
    }

    // Bind parameters per query are packages plus type plus threshold plus values. At the maximum
    // this is 50 + 1 + 1 + 398 = 450, equal to SQLITE_MAX_BATCH_SIZE.
    final int BATCH_SIZE = 50;
    final int MAX_VALUES_PER_BATCH = 398;

    // Nested batching queries each package slice against each value slice. Example: 120 packages
    // and 500 values give 3 by 2 = 6 queries.
    for (int i = 0; i < packageNameList.size(); i += BATCH_SIZE) {
      List<String> packageBatch = packageNameList.subList(i, Math.min(i + BATCH_SIZE,
          packageNameList.size()));
      String packagePlaceholders = String.join(",", Collections.nCopies(packageBatch.size(), "?"));

      for (int j = 0; j < queryValues.size(); j += MAX_VALUES_PER_BATCH) {
        List<String> valueBatch = queryValues.subList(j, Math.min(j + MAX_VALUES_PER_BATCH,
            queryValues.size()));

        // Column names are double-quoted because names such as android:query-arg-selection-type
        // contain characters that SQLite does not accept in bare identifiers.
        String validityClause = "\"package_name\" IN (" + packagePlaceholders + ")";

        String validTypeClause = "\"android:query-arg-selection-type\" = ?";
        String notExpiredClause = "\"" + lastUpdatedColumn + "\" >= ?";

        String valuePlaceholders = String.join(",",
            Collections.nCopies(valueBatch.size(), "?"));
        String valueClause = "\"android:query-arg-selection-value\" IN ("
            + valuePlaceholders
            + ")";

        String selection = validityClause
            + " AND " + validTypeClause
            + " AND " + notExpiredClause
            + " AND " + valueClause;

        // Arguments are appended in exactly the order their placeholders appear in the selection
        // string.
        List<String> args = new ArrayList<>();
        args.addAll(packageBatch);
        args.add(selectionType);
        args.add(String.valueOf(threshold));
        args.addAll(valueBatch);

        String[] projection = new String[]{"\"package_name\"", "\"android:query-arg-selection-value\""};

        try (Cursor cursor = db.query(viewName, projection, selection, args.toArray(new String[0]),
            null, null, null)) {
          if (cursor != null) {
            while (cursor.moveToNext()) {
              String pkg = cursor.getString(0);
              String value = cursor.getString(1);
              if (pkg != null && value != null) {
                // Rows are credited only to packages that were seeded, so a package not in the
                // request is ignored.
                Set<String> covered = coveredValuesPerPackage.get(pkg);
                if (covered != null) {
                  covered.add(value);
                }
              }
            }
          }
        }
      }
    }

    for (String pkg : packageNameList) {
      Set<String> covered = coveredValuesPerPackage.getOrDefault(pkg, Collections.emptySet());
      List<String> uncovered =
          queryValues.stream().filter(v -> !covered.contains(v)).collect(Collectors.toList());
      if (!uncovered.isEmpty()) {
        result.put(pkg, uncovered);
      }
    }

    return result;
  }

  /**
   * Expands each parameter into one key per non-null value. Example: type email with values x and
   * y yields (email, x) and (email, y).
   */
  private static Stream<QueryKey> toQueryKeys(Stream<QueryParam> params) {
    return params.flatMap(p ->
        p.values().stream()
            .filter(Objects::nonNull)
            .map(v -> new QueryKey(p.type(), v)));
  }

  /**
   * Drops null parameters, parameters whose type fails the given check, and parameters with null
   * or empty value lists.
   */
  private Stream<QueryParam> filterValidParams(
      List<QueryParam> queryParams, Predicate<String> typeValidator) {
    return queryParams.stream()
        .filter(Objects::nonNull)
        .filter(p -> typeValidator.test(p.type()))
        .filter(p -> p.values() != null && !p.values().isEmpty());
  }

  private boolean isValidPersonQueryType(String type) {
    return PeopleContractInternal.UriType.PERSON.isValidSelectionType(type);
  }

  private boolean isValidGroupQueryType(String type) {
    return PeopleContractInternal.UriType.GROUP.isValidSelectionType(type);
  }

  /**
   * Closes the statement helper before the database helper its statements were built on.
   */
  public synchronized void close() {
    mStmtHelper.close();
    mDbHelper.close();
  }

  /**
   * Value-equal pair used as a map and set key, so matching compares type and value together.
   */
  private record QueryKey(String type, String value) {}
}
