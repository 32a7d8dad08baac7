/*
 * Column names for the join table, which pairs a person_queries _ID with a persons _ID. Deleting
 * either side cascades to the link.
 */
package com.android.providers.contacts.people.core;

import android.provider.BaseColumns;

/** Schema definition for the 'person_query_results' join table. */
public final class PeopleCacheDbHelper$PersonQueryResultEntry implements BaseColumns {
    public static final String TABLE_NAME = "person_query_results";
    public static final String COLUMN_NAME_QUERY_ID = "query_id";
    public static final String COLUMN_NAME_PERSON_ID = "person_id";
}
