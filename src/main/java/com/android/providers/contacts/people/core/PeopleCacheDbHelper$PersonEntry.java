/*
 * Column and table names for the persons table. Each row caches one contact per package and lookup
 * key; its autoincrement _ID is what person_query_results points to, and the person cache view
 * exposes the remaining columns.
 */
package com.android.providers.contacts.people.core;

import android.provider.BaseColumns;

/** Schema definition for the 'persons' table. */
public final class PeopleCacheDbHelper$PersonEntry implements BaseColumns {
    public static final String TABLE_NAME = "persons";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_LOOKUP_KEY = "lookup_key";
    public static final String COLUMN_NAME_PHOTO_URI = "photo_uri";
    public static final String COLUMN_NAME_DISPLAY_NAME = "display_name";
    public static final String COLUMN_NAME_CAPABILITY = "capability";
    public static final String COLUMN_NAME_IS_KNOWN = "is_known";
    public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
}
