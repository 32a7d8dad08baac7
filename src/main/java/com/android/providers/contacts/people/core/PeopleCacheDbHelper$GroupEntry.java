/*
 * Column and table names for the cached groups table. Rows are keyed by package name plus group
 * lookup key, and the table declares no _ID column.
 */
package com.android.providers.contacts.people.core;

import android.provider.BaseColumns;

/** Schema definition for the 'groups' table. */
public final class PeopleCacheDbHelper$GroupEntry implements BaseColumns {
    public static final String TABLE_NAME = "groups";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_GROUP_LOOKUP_KEY = "group_lookup_key";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
}
