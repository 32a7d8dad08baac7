/*
 * Column and table names for the group_queries table. Each package, query type and query value
 * triple is stored once, and the group cache view matches its value against group lookup keys.
 */
package com.android.providers.contacts.people.core;

import android.provider.BaseColumns;

/** Schema definition for the 'group_queries' table. */
public final class PeopleCacheDbHelper$GroupQueryEntry implements BaseColumns {
    public static final String TABLE_NAME = "group_queries";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_QUERY_TYPE = "query_type";
    public static final String COLUMN_NAME_QUERY_VALUE = "query_value";
    public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
}
