/*
 * Defines and maintains the SQLite schema of a people cache: a persons table, a groups table, two
 * query-metadata tables, and a join table linking person queries to person rows. Two views present
 * the cached rows under query-arg column names. The constructor fixes the file name and schema
 * version and turns on write-ahead logging. onConfigure enables foreign keys on each connection so
 * the join table's cascades take effect. onCreate builds the tables and then the views, and any
 * version change in either direction drops everything and calls onCreate again, so cached data is
 * discarded rather than migrated.
 */
package com.android.providers.contacts.people.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** SQLite database helper for managing the people cache database. */
public class PeopleCacheDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "PeopleCacheDbHelper";

    public static final String DATABASE_NAME = "people_cache.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a higher value routes to
     * onUpgrade, a lower one to onDowngrade, and both wipe all cached rows.
     */
    public static final int DATABASE_VERSION = 5;

    /**
     * These names are shared by the CREATE VIEW text and the DROP VIEW statements in onUpgrade, so
     * renaming one place here keeps both in step.
     */
    public static final String PERSON_CACHE_VIEW_NAME = "person_cache_view";
    public static final String GROUP_CACHE_VIEW_NAME = "group_cache_view";

    /**
     * The UNIQUE pair (package_name, lookup_key) caches a contact once per package. It is also the
     * conflict target that an ON CONFLICT upsert on this table needs, so removing it would break
     * such an upsert. The autoincrement _ID is the value person_query_results stores. is_known
     * falls back to 0 when an insert omits it.
     */
    private static final String SQL_CREATE_PERSONS_TABLE =
            "CREATE TABLE " + PeopleCacheDbHelper$PersonEntry.TABLE_NAME + " ("
                    + PeopleCacheDbHelper$PersonEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI + " TEXT, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME + " TEXT, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY + " INTEGER, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN + " INTEGER DEFAULT 0, "
                    + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LAST_UPDATED + " INTEGER, "
                    + "UNIQUE (" + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME + ", "
                            + PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY + ")"
                    + ")";

    /**
     * The composite primary key means a second write for the same package and group lookup key
     * conflicts with the first. With INSERT OR REPLACE, that write replaces the whole row. Groups
     * are reached from group_queries by lookup key, not by a row id.
     */
    private static final String SQL_CREATE_GROUPS_TABLE =
            "CREATE TABLE " + PeopleCacheDbHelper$GroupEntry.TABLE_NAME + " ("
                    + PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_PACKAGE_NAME + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_TITLE + " TEXT, "
                    + PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_LAST_UPDATED + " INTEGER, "
                    + "PRIMARY KEY (" + PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_PACKAGE_NAME + ", "
                            + PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY + ")"
                    + ")";

    /**
     * The UNIQUE triple stores a given package, type and value once. Its _ID becomes query_id in
     * person_query_results, so person results hang off this row.
     */
    private static final String SQL_CREATE_PERSON_QUERIES_TABLE =
            "CREATE TABLE " + PeopleCacheDbHelper$PersonQueryEntry.TABLE_NAME + " ("
                    + PeopleCacheDbHelper$PersonQueryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_PACKAGE_NAME + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_TYPE + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_VALUE + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_LAST_UPDATED + " INTEGER, "
                    + "UNIQUE (" + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_PACKAGE_NAME + ", "
                            + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_TYPE + ", "
                            + PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_VALUE + ")"
                    + ")";

    /**
     * Same shape as person_queries but with no result table. The group view joins these rows to
     * groups directly by package name and by query value equal to group lookup key.
     */
    private static final String SQL_CREATE_GROUP_QUERIES_TABLE =
            "CREATE TABLE " + PeopleCacheDbHelper$GroupQueryEntry.TABLE_NAME + " ("
                    + PeopleCacheDbHelper$GroupQueryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_PACKAGE_NAME + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_TYPE + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_VALUE + " TEXT NOT NULL, "
                    + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_LAST_UPDATED + " INTEGER, "
                    + "UNIQUE (" + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_PACKAGE_NAME + ", "
                            + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_TYPE + ", "
                            + PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_VALUE + ")"
                    + ")";

    /**
     * The composite primary key lets a person appear at most once per query. Both foreign keys
     * cascade, so deleting a query or a person removes its links. This only works because
     * onConfigure turns foreign key enforcement on.
     */
    private static final String SQL_CREATE_PERSON_QUERY_RESULTS_TABLE =
            "CREATE TABLE " + PeopleCacheDbHelper$PersonQueryResultEntry.TABLE_NAME + " ("
                    + PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_QUERY_ID + " INTEGER NOT NULL, "
                    + PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_PERSON_ID + " INTEGER NOT NULL, "
                    + "PRIMARY KEY (" + PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_QUERY_ID + ", "
                            + PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_PERSON_ID + "), "
                    + "FOREIGN KEY (" + PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_QUERY_ID + ") "
                            + "REFERENCES " + PeopleCacheDbHelper$PersonQueryEntry.TABLE_NAME
                            + "(" + PeopleCacheDbHelper$PersonQueryEntry._ID + ") ON DELETE CASCADE, "
                    + "FOREIGN KEY (" + PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_PERSON_ID + ") "
                            + "REFERENCES " + PeopleCacheDbHelper$PersonEntry.TABLE_NAME + "("
                                    + PeopleCacheDbHelper$PersonEntry._ID
                                    + ") ON DELETE CASCADE"
                    + ")";

    /**
     * The first SELECT takes every person query, left-joined through results to persons, so a
     * query with no results still yields one row whose person columns are null. Lookup-key queries
     * whose value names a person already cached for the same package are skipped, because the
     * second SELECT emits every person as if it were a lookup-key query for its own key. Example:
     * person (A, K) plus query (A, lookup-key, K) yields one row, not two; a query (A, lookup-key,
     * Z) with no person Z yields a row with null person columns.
     */
    static final String SQL_CREATE_PERSON_CACHE_VIEW =
            String.format(
                    """
                            CREATE VIEW %1$s AS
                            SELECT p.%2$s AS \"%3$s\",
                                   p.%4$s AS \"%5$s\",
                                   p.%6$s AS \"%7$s\",
                                   p.%8$s AS \"%9$s\",
                                   p.%10$s AS \"%11$s\",
                                   q.%12$s AS \"%13$s\",
                                   q.%14$s AS \"%15$s\",
                                   q.%16$s AS \"%17$s\",
                                   q.%18$s AS \"%19$s\"
                            FROM %20$s q
                            LEFT JOIN %21$s qr ON q.%22$s = qr.%23$s
                            LEFT JOIN %24$s p ON qr.%25$s = p.%26$s
                            WHERE q.%27$s != '%28$s'
                               OR NOT EXISTS (
                                   SELECT 1 FROM %29$s p2
                                   WHERE p2.%30$s = q.%31$s
                                     AND p2.%32$s = q.%33$s
                               )
                            UNION ALL
                            SELECT p.%34$s AS \"%35$s\",
                                   p.%36$s AS \"%37$s\",
                                   p.%38$s AS \"%39$s\",
                                   p.%40$s AS \"%41$s\",
                                   p.%42$s AS \"%43$s\",
                                   p.%44$s AS \"%45$s\",
                                   '%46$s' AS \"%47$s\",
                                   p.%48$s AS \"%49$s\",
                                   p.%50$s AS \"%51$s\"
                            FROM %52$s p
                            """,
                    PERSON_CACHE_VIEW_NAME,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY, "lookup_key",
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI, "photo_uri",
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME, "display_name",
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY, "capability",
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN, "is_known",
                    PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_VALUE,
                            "android:query-arg-selection-value",
                    PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_TYPE,
                            "android:query-arg-selection-type",
                    PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_PACKAGE_NAME,
                            "package_name",
                    PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_LAST_UPDATED,
                            "last_updated",
                    PeopleCacheDbHelper$PersonQueryEntry.TABLE_NAME,
                    PeopleCacheDbHelper$PersonQueryResultEntry.TABLE_NAME,
                    PeopleCacheDbHelper$PersonQueryEntry._ID,
                            PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_QUERY_ID,
                    PeopleCacheDbHelper$PersonEntry.TABLE_NAME,
                    PeopleCacheDbHelper$PersonQueryResultEntry.COLUMN_NAME_PERSON_ID,
                            PeopleCacheDbHelper$PersonEntry._ID,
                    PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_TYPE,
                            "selection-type-lookup-key",
                    PeopleCacheDbHelper$PersonEntry.TABLE_NAME,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME,
                            PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_PACKAGE_NAME,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY,
                            PeopleCacheDbHelper$PersonQueryEntry.COLUMN_NAME_QUERY_VALUE,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY,
                            PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI,
                            PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PHOTO_URI,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME,
                            PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_DISPLAY_NAME,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY,
                            PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_CAPABILITY,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN,
                            PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_IS_KNOWN,
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LOOKUP_KEY,
                            "android:query-arg-selection-value",
                    "selection-type-lookup-key",
                            "android:query-arg-selection-type",
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_PACKAGE_NAME, "package_name",
                    PeopleCacheDbHelper$PersonEntry.COLUMN_NAME_LAST_UPDATED, "last_updated",
                    PeopleCacheDbHelper$PersonEntry.TABLE_NAME);

    /**
     * The first SELECT left-joins each group query to groups where the package matches and the
     * query value equals the group lookup key, whatever the query type. A value with no matching
     * group yields null lookup_key and display_name. Lookup-key queries that do match a group are
     * skipped, since the second SELECT emits every group as a lookup-key row, with title aliased
     * to display_name and the group's own package and last_updated. Both SELECTs must list the
     * same six aliases in the same order because UNION ALL pairs columns by position. Positional
     * indices run from %1$s to %39$s, so inserting a column means renumbering every later index
     * and its argument.
     */
    static final String SQL_CREATE_GROUP_CACHE_VIEW =
            String.format(
                    """
                            CREATE VIEW %1$s AS
                            SELECT g.%2$s AS \"%3$s\",
                                   g.%4$s AS \"%5$s\",
                                   q.%6$s AS \"%7$s\",
                                   q.%8$s AS \"%9$s\",
                                   q.%10$s AS \"%11$s\",
                                   q.%12$s AS \"%13$s\"
                            FROM %14$s q
                            LEFT JOIN %15$s g ON q.%16$s = g.%17$s
                                    AND q.%18$s = g.%19$s
                            WHERE q.%20$s != '%21$s'
                               OR NOT EXISTS (
                                   SELECT 1 FROM %22$s g2
                                   WHERE g2.%23$s = q.%24$s
                                     AND g2.%25$s = q.%26$s
                               )
                            UNION ALL
                            SELECT g.%27$s AS \"%28$s\",
                                   g.%29$s AS \"%30$s\",
                                   g.%31$s AS \"%32$s\",
                                   '%33$s' AS \"%34$s\",
                                   g.%35$s AS \"%36$s\",
                                   g.%37$s AS \"%38$s\"
                            FROM %39$s g
                            """,
                    GROUP_CACHE_VIEW_NAME,
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY, "lookup_key",
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_TITLE, "display_name",
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_VALUE,
                            "android:query-arg-selection-value",
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_TYPE,
                            "android:query-arg-selection-type",
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_PACKAGE_NAME,
                            "package_name",
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_LAST_UPDATED,
                            "last_updated",
                    PeopleCacheDbHelper$GroupQueryEntry.TABLE_NAME,
                    PeopleCacheDbHelper$GroupEntry.TABLE_NAME,
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_PACKAGE_NAME,
                            PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_PACKAGE_NAME,
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_VALUE,
                            PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY,
                    PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_TYPE,
                            "selection-type-lookup-key",
                    PeopleCacheDbHelper$GroupEntry.TABLE_NAME,
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_PACKAGE_NAME,
                            PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_PACKAGE_NAME,
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY,
                            PeopleCacheDbHelper$GroupQueryEntry.COLUMN_NAME_QUERY_VALUE,
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY, "lookup_key",
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_TITLE, "display_name",
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_GROUP_LOOKUP_KEY,
                            "android:query-arg-selection-value",
                    "selection-type-lookup-key",
                            "android:query-arg-selection-type",
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_PACKAGE_NAME, "package_name",
                    PeopleCacheDbHelper$GroupEntry.COLUMN_NAME_LAST_UPDATED, "last_updated",
                    PeopleCacheDbHelper$GroupEntry.TABLE_NAME);

    /**
     * Passes no cursor factory, so the default cursors are used. The file name and version here
     * decide which of onCreate, onUpgrade or onDowngrade runs when the database is first opened.
     */
    public PeopleCacheDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Write-ahead logging lets readers keep querying while a writer commits, and it takes
        // effect when the database is opened.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * SQLite leaves foreign key enforcement off for each new connection. This hook runs on every
     * connection before onCreate or onUpgrade, so the cascades declared on person_query_results
     * apply to all writes.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Runs only when the database file has no schema yet. SQLiteOpenHelper runs it inside a
     * transaction, so a failing statement leaves no partial schema. Tables are created before the
     * views that select from them, and persons and person_queries before the join table that
     * references them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating PeopleCache database tables and views.");
        db.execSQL(SQL_CREATE_PERSONS_TABLE);
        db.execSQL(SQL_CREATE_GROUPS_TABLE);
        db.execSQL(SQL_CREATE_PERSON_QUERIES_TABLE);
        db.execSQL(SQL_CREATE_PERSON_QUERY_RESULTS_TABLE);
        db.execSQL(SQL_CREATE_GROUP_QUERIES_TABLE);
        db.execSQL(SQL_CREATE_PERSON_CACHE_VIEW);
        db.execSQL(SQL_CREATE_GROUP_CACHE_VIEW);
    }

    /**
     * Any schema version change discards the cache instead of migrating it. Views go first because
     * they read from the tables. The join table is dropped before the person_queries and persons
     * tables it references. IF EXISTS lets the sequence run even when some objects are missing.
     * The final onCreate call rebuilds everything at the new version, empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG,
                "Upgrading PeopleCache database from version "
                        + oldVersion + " to " + newVersion + ", dropping all existing"
                        + " tables/views.");
        db.execSQL("DROP VIEW IF EXISTS " + PERSON_CACHE_VIEW_NAME);
        db.execSQL("DROP VIEW IF EXISTS " + GROUP_CACHE_VIEW_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PeopleCacheDbHelper$PersonQueryResultEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PeopleCacheDbHelper$PersonQueryEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PeopleCacheDbHelper$GroupQueryEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PeopleCacheDbHelper$GroupEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PeopleCacheDbHelper$PersonEntry.TABLE_NAME);
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper's default downgrade throws, which would make a file written by a newer
     * schema unopenable. Reusing the upgrade path instead drops and recreates everything, so a
     * downgrade also loses all cached rows.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Downgrading PeopleCache database from version "
                        + oldVersion + " to " + newVersion
                        + ", dropping all existing tables/views.");
        // onUpgrade ignores both version numbers, so passing them through in downgrade order is
        // harmless and they only appear in its log message.
        onUpgrade(db, oldVersion, newVersion);
    }
}
