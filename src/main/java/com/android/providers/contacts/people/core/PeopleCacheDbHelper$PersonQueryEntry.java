/*
 * Column and table names for the person_queries table. Each package, type and value triple is
 * stored once, and its _ID links to matching persons through person_query_results.
 */
package com.android.providers.contacts.people.core;

import android.provider.BaseColumns;

/** Schema definition for the 'person_queries' table. */
public final class PeopleCacheDbHelper$PersonQueryEntry implements BaseColumns {
    public static final String TABLE_NAME = "person_queries";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_QUERY_TYPE = "query_type";
    public static final String COLUMN_NAME_QUERY_VALUE = "query_value";
    public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
}
