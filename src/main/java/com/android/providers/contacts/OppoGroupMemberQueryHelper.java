/*
 * Builds SQL subquery strings, each wrapped in parentheses, that list contacts together with the
 * groups they belong to, for use as a table source in a larger query. The nested interfaces hold
 * the column aliases, joins, WHERE template and GROUP BY pieces for three variants: plain listing,
 * name filtering and counting. Each public method picks one variant's pieces and fills in the
 * group-membership mimetype id taken from the database helper. For a single group it also fills in
 * the group id taken from the URI. It then appends the shared deleted and visibility checks, plus
 * an optional has-phone check read from the only_phones URI parameter.
 */
package com.android.providers.contacts;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class OppoGroupMemberQueryHelper {
    private static final String TAG = "OppoGroupMemberQueryHelper";
    private static final boolean DEBUG = true;
    public static final String KEY_SHOW_ONLY_PHONES_CONTACTS = "only_phones";
    public static final String sJoinDataForFilter = " LEFT OUTER JOIN name_lookup name_lookup ON("
            + " raw_contacts._id=name_lookup.raw_contact_id"
            + " AND name_lookup.name_type IN (%s))";

    /**
     * Supplies the group-membership mimetype id, which each builder method looks up again on every
     * call.
     */
    private final ContactsDatabaseHelper mContactsHelper;

    /**
     * Column fragments shared by all clause sets; name_raw_contact is the alias of a second
     * raw_contacts join that supplies display name, sort key and the deleted and visibility flags.
     */
    private interface GroupMemberConcreteColumn {
        String sAsGroupId  = " groupmembership.data1 AS group_id";
        String sAsContactId = " raw_contacts.contact_id AS _id";
        String sTableNameRawContact = "name_raw_contact";
        String sColContactLookup = "contacts.lookup";
        String sColContactHasNumbers = "contacts.has_phone_number";
        String sColSnippetRawContactId = "snippet_raw_contact_id";
        String sColSnippetContactId = "snippet_contact_id";
        String sSearchIndexRawContactId = "search_index.snippet_raw_contact_id";
        String sSearchIndexContactId = "search_index.snippet_contact_id";
        String sColNameLookupNameType = "name_lookup.name_type";
        String sColNameLookupNormalized = "name_lookup.normalized_name";
        String sColNameLookupId = "name_lookup.raw_contact_id";
    }

    /**
     * The group_id in WHERE_BASE is the alias defined by sAsGroupId, so every SELECT that uses
     * this template must include that column.
     */
    private interface GroupMemberClauses extends GroupMemberConcreteColumn {
        /**
         * The where clause for query group member.
         * parameter1: raw contact database name, such as 'name_raw_contact',
         * parameter2: raw contact database name, such as 'name_raw_contact',
         */
        String WHERE_BASE = " WHERE %s.deleted=0 AND "
                                    + " %s.contact_in_visible_group=1 AND group_id IS NOT NULL ";
    }

    /**
     * Listing variant that starts from raw_contacts and reaches the group through the membership
     * data row.
     */
    private interface GroupMemberQueryClauses extends GroupMemberClauses {
        String SELECT_CLAUSE = "SELECT" + " " + sAsContactId + " , "
                                 + sTableNameRawContact + ".display_name AS display_name, "
                                 + "accounts.account_name AS account_name, "
                                 + "accounts.account_type AS account_type, "
                                 + sTableNameRawContact + ".deleted AS deleted, "
                                 + sTableNameRawContact + ".sort_key AS sort_key"
                                 + ", " + sAsGroupId + ", " + sColContactLookup + " AS lookup"
                                 + ", "
                                 + sColContactHasNumbers + " AS has_phone_number, "
                                 + "photo_id AS photo_id";
        String FROM_CLAUSE = " FROM raw_contacts ";
        /**
         * Collapses several raw contacts of one contact in the same group into one row; for
         * example, two raw contacts of contact 7, both in group 3, yield a single row (7, 3).
         */
        String GROUP_BY = " GROUP BY raw_contacts.contact_id, group_id";
        /* join data table for group member*/
        String sJoinDataForMultipleGroupMember =
                      " INNER JOIN data groupmembership"
                    + " ON( "
                    + " raw_contacts._id = groupmembership.raw_contact_id"
                    + " AND groupmembership.mimetype_id=%d "
                    + ")";
		/**
		 * Takes two %d values in order: the mimetype id, then the group id to match against data1
		 * of the membership row.
		 */
		String sJoinDataForGroupMember =
                      " INNER JOIN data groupmembership"
                    + " ON( "
                    + " raw_contacts._id = groupmembership.raw_contact_id"
                    + " AND groupmembership.mimetype_id=%d"
                    + " AND data1 = %d "
                    + ") ";
        /* join raw contact table for display name*/
        String sJoinRawContactForDisplayName =
                      " LEFT OUTER JOIN raw_contacts " + sTableNameRawContact
                    + " ON("
                    + "contacts.name_raw_contact_id=" + sTableNameRawContact + "._id"
                    + ") ";
        /* join contact table for contact lookup key*/
        String sJoinContactForLookupKey =
                      " LEFT OUTER JOIN contacts contacts ON (raw_contacts.contact_id=contacts._id) ";
		/* join account table for account name and account type*/
		   String sJoinAccountForAccount =  "JOIN accounts ON"
                    + " (" + sTableNameRawContact + ".account_id=accounts._id) ";
    }

    /**
     * Filtering variant; its rows start from the search_index subquery aliased as filter, so the
     * joins key on filter.snippet_raw_contact_id and filter.snippet_contact_id instead of
     * raw_contacts.
     */
    private interface GroupMemberFilterClauses extends GroupMemberClauses {
        String SELECT_CLAUSE = "SELECT"
                                 + " " + sTableNameRawContact + ".contact_id AS _id , "
                                 + sTableNameRawContact + ".display_name AS display_name, "
                                 + "accounts.account_name AS account_name, "
                                 + "accounts.account_type AS account_type, "
                                 + sTableNameRawContact + ".deleted AS deleted, "
                                 + sTableNameRawContact + ".sort_key AS sort_key"
                                 + ", " + sAsGroupId + ", " + sColContactLookup + " AS lookup"
                                 + ", "
                                 + sColContactHasNumbers + " AS has_phone_number, "
                                 + "photo_id AS photo_id FROM ";
        /**
         * Groups on name_raw_contact because raw_contacts appears here only under that alias.
         */
        String GROUP_BY = " GROUP BY name_raw_contact.contact_id, group_id";
        /* join data table for group member*/
        String sJoinDataForMultipleGroupMember =
                      " INNER JOIN data groupmembership"
                    + " ON( "
                    + " filter.snippet_raw_contact_id = groupmembership.raw_contact_id"
                    + " AND groupmembership.mimetype_id=%d "
                    + ")";
		String sJoinDataForGroupMember =
                      " INNER JOIN data groupmembership"
                    + " ON( "
                    + " filter.snippet_raw_contact_id = groupmembership.raw_contact_id"
                    + " AND groupmembership.mimetype_id=%d"
                    + " AND data1 = %d "
                    + ") ";
        /* join raw contact table for display name*/
        String sJoinRawContactForDisplayName =
                       "INNER JOIN raw_contacts AS " + sTableNameRawContact
                    + "  ON( "
                    + "contacts.name_raw_contact_id=" + sTableNameRawContact + "._id"
                    + ")";
        /* join contact table for contact lookup key*/
        public static final String sJoinContactForLookupKey =
                      " INNER JOIN contacts AS contacts ON (filter.snippet_contact_id=contacts._id) ";

        /**
         * The %s must receive a name whose single quotes are already doubled; the trailing * makes
         * the full-text MATCH a prefix match on the name column, so "ann" also matches "anna".
         */
        String CLAUSE_SEARCH_INDEX_FILTER = " SELECT DISTINCT "
                    + "raw_contact_id"
                    + " AS " + sColSnippetRawContactId
                    + ", "
                    + "contact_id" + " AS " + sColSnippetContactId
                    + " FROM search_index"
                    + " WHERE search_index MATCH '"
                    + "name:%s*" + "'";
    }

    /**
     * Counting variant that selects only group id, contact id and has_phone_number, and uses an
     * inner join to contacts so rows without a contact are dropped.
     */
    private interface GroupMemberCountClauses extends GroupMemberClauses {

        String sJoinDataForMultipleGroupMember =
                      " INNER JOIN data groupmembership"
                    + " ON( "
                    + " raw_contacts._id = groupmembership.raw_contact_id"
                    + " AND groupmembership.mimetype_id=%d "
                    + ")";
        /* join contact table for contact lookup key*/
        public static final String sJoinContactForLookupKey =
                      " INNER JOIN contacts contacts ON (raw_contacts.contact_id=contacts._id) ";
        String FROM_CLAUSE = " FROM raw_contacts ";
        String GROUP_BY = " GROUP BY raw_contacts.contact_id, group_id";

    }


    public OppoGroupMemberQueryHelper(ContactsDatabaseHelper helper) {
        mContactsHelper = helper;
    }

    /**
     * Returns the parenthesized member listing; with isGroupUri the join restricts rows to the
     * group id at the end of the URI, otherwise rows cover every group a visible contact belongs
     * to.
     */
    public String getTableForSingleGroupQuery(Uri uri, boolean isGroupUri) {
        StringBuffer buffer = new StringBuffer();
        Integer onlyPhones = getShowOnlyHasPhonesContacts(uri);

        long mimeType = mContactsHelper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
        String joinClause;
        if (isGroupUri) {
            // parseId reads the trailing numeric path segment, so a URI ending in /5 gives group
            // id 5.
            long groupId = ContentUris.parseId(uri);
            joinClause = String.format(Locale.US,
                                                   GroupMemberQueryClauses.sJoinDataForGroupMember,
                                                   mimeType,
                                                   groupId);
        } else {
            joinClause = String.format(Locale.US,
                                                   GroupMemberQueryClauses.sJoinDataForMultipleGroupMember,
                                                   mimeType);
        }
        buffer.append("(");
        buffer.append(GroupMemberQueryClauses.SELECT_CLAUSE)
                   .append(GroupMemberQueryClauses.FROM_CLAUSE)
                   .append(joinClause)
                   .append(GroupMemberQueryClauses.sJoinContactForLookupKey)
                   .append(GroupMemberQueryClauses.sJoinRawContactForDisplayName)
                   .append(GroupMemberQueryClauses.sJoinAccountForAccount);
        // Both placeholders get name_raw_contact, so the deleted and visibility checks apply to
        // the raw contact that supplies the contact's name.
        String whereBase = String.format(GroupMemberClauses.WHERE_BASE,
                                               GroupMemberQueryClauses.sTableNameRawContact,
                                               GroupMemberQueryClauses.sTableNameRawContact);
        buffer.append(whereBase);
        // Only the exact value 1 turns the check on: only_phones=1 appends "AND
        // has_phone_number<>0", while 0, 2, a missing value or a non-numeric value append nothing.
        if (onlyPhones != null && 1 == onlyPhones) {
            buffer.append(" AND ")
                       .append("has_phone_number")
                       .append("<>0 ");
        }
        buffer.append(GroupMemberQueryClauses.GROUP_BY);
        buffer.append(")");
        if (DEBUG) {
            Log.d(TAG, "getTableForSingleGroupQuery table = " + buffer.toString());
        }
        return buffer.toString();
    }

    /**
     * Same shape as the listing query, but rows come only from contacts whose indexed name starts
     * with the normalized filter text.
     */
    public String getTableForGroupMemberFilter(Uri uri, String filter, boolean isGroupUri) {
        StringBuffer buffer = new StringBuffer();
        Integer onlyPhones = getShowOnlyHasPhonesContacts(uri);

        long mimeType = mContactsHelper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
        String joinClause;
        if (isGroupUri) {
            long groupId = ContentUris.parseId(uri);
            joinClause = String.format(Locale.US,
                                                   GroupMemberFilterClauses.sJoinDataForGroupMember,
                                                   mimeType,
                                                   groupId);
        } else {
            joinClause = String.format(Locale.US,
                                                   GroupMemberFilterClauses.sJoinDataForMultipleGroupMember,
                                                   mimeType);
        }
        buffer.append("(");
        buffer.append(GroupMemberFilterClauses.SELECT_CLAUSE)
                   .append(" ( ");
        // A null or empty filter is replaced by "" before normalization.
        final String filterParam =  TextUtils.isEmpty(filter) ? "" : filter;
        String name = NameNormalizer.normalize(filterParam);
        if (name != null) {
            // Doubling single quotes keeps the name inside the quoted MATCH literal; for example,
            // o'neil becomes o''neil.
            name = name.replace("'", "''");
        }
        String sqlClause = String.format(GroupMemberFilterClauses.CLAUSE_SEARCH_INDEX_FILTER, name);
        buffer.append(sqlClause);
        // The account join is taken from the listing variant; its text is keyed on
        // name_raw_contact, which this query also joins.
        buffer.append(")")
                   .append(" AS filter")
                   .append(joinClause)
				        .append(GroupMemberFilterClauses.sJoinContactForLookupKey)
                   .append(GroupMemberFilterClauses.sJoinRawContactForDisplayName) 
				        .append(GroupMemberQueryClauses.sJoinAccountForAccount);
        String whereBase = String.format(GroupMemberClauses.WHERE_BASE,
                                               GroupMemberFilterClauses.sTableNameRawContact,
                                               GroupMemberFilterClauses.sTableNameRawContact);
        buffer.append(whereBase);
        if (onlyPhones != null && 1 == onlyPhones) {
            buffer.append(" AND ")
                       .append("has_phone_number")
                       .append("<>0 ");
        }
        buffer.append(GroupMemberFilterClauses.GROUP_BY);
        buffer.append(")");
        if (DEBUG) {
            Log.d(TAG, "getTableForGroupMemberFilter table = " + buffer.toString());
        }
        return buffer.toString();
    }
    
    /**
     * Returns a parenthesized table of (group_id, _id, has_phone_number) rows, one per contact per
     * group, covering every group; callers can count rows per group from it.
     */
    public String getTableForGetAllGroupMemberCount(Uri uri) {
        Integer onlyPhones = getShowOnlyHasPhonesContacts(uri);

        long mimeType = mContactsHelper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
        String joinClause = String.format(Locale.US,
                                                   GroupMemberCountClauses.sJoinDataForMultipleGroupMember,
                                                   mimeType);
        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        buffer.append(" SELECT ")
                   .append(GroupMemberConcreteColumn.sAsGroupId)
                   .append(", ")
                   .append(GroupMemberConcreteColumn.sAsContactId)
                   .append(", ")
                   .append(GroupMemberConcreteColumn.sColContactHasNumbers + " AS has_phone_number")
                   .append(GroupMemberCountClauses.FROM_CLAUSE)
                   .append(joinClause)
                   .append(GroupMemberCountClauses.sJoinContactForLookupKey);
        // Filled with raw_contacts because this query has no name_raw_contact join.
        String whereBase = String.format(GroupMemberClauses.WHERE_BASE,
                                               "raw_contacts",
                                               "raw_contacts");
        buffer.append(whereBase);
        if (onlyPhones != null && 1 == onlyPhones) {
            buffer.append(" AND ")
                       .append("has_phone_number")
                       .append("<>0 ");
        }
        buffer.append(GroupMemberCountClauses.GROUP_BY);
        buffer.append(")");
        if (DEBUG) {
            Log.d(TAG, "getTableForGetAllGroupMemberCount table = " + buffer.toString());
        }
        return buffer.toString();
    }
    
    /**
     * Returns the only_phones parameter as an Integer, or null when it is absent or not an
     * integer; a warning is logged in the latter case.
     */
    private static Integer getShowOnlyHasPhonesContacts(Uri uri) {
        String onlyPhonesString = ContactsProvider2.getQueryParameter(uri, KEY_SHOW_ONLY_PHONES_CONTACTS);
        Integer onlyPhones = null;
        if (onlyPhonesString != null) {
            try {
                onlyPhones = Integer.parseInt(onlyPhonesString);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid parameter: " + onlyPhonesString);
            }
        }
        return onlyPhones;
    }
}
