/*
 * Builds SQL subquery strings, each wrapped in parentheses so it can serve as a table expression,
 * that list the contacts belonging to contact groups: either the single group whose id is the
 * URI's last path segment, or every group at once. Both builders look up the group-membership
 * mimetype id through the shared ContactsDatabaseHelper. They then join raw contacts to their
 * membership data rows, to contacts, to each contact's name raw contact and to accounts, and group
 * by contact and group. The filter variant starts instead from a full-text match over
 * search_index, aliased as filter, and joins membership rows to the raw contacts it matched.
 */
package com.galdavik.ext;

import android.content.ContentUris;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.NameNormalizer;

import java.util.Locale;

public class GroupMemberQueryHelper {
    /**
     * Used only to resolve the mimetype id of group membership rows on each call.
     */
    private final ContactsDatabaseHelper mContactsHelper;
    private static final String TAG = "GroupMemberQueryHelper";

    public GroupMemberQueryHelper(ContactsDatabaseHelper contactsHelper) {
        mContactsHelper = contactsHelper;
    }

    /**
     * With single true, the URI must end in a numeric group id, since ContentUris.parseId reads
     * the last path segment and throws NumberFormatException otherwise; with single false the
     * URI's id is not read.
     */
    public String getTableForSingleGroupQuery(SQLiteDatabase db, Uri query, boolean single) {
        final StringBuffer tableBuffer = new StringBuffer();
        final Integer showOnlyHasPhonesContacts = getShowOnlyHasPhonesContacts(query);
        final long mimetypeId = mContactsHelper.getMimeTypeId(db, GroupMembership.CONTENT_ITEM_TYPE);

        // Example: mimetype id 7 and URI ending in /3 give "... groupmembership.mimetype_id=7 AND
        // data1 = 3 )". Locale.US keeps the %d digits ASCII whatever the device locale is.
        final String innerJoinDataMimeTypeExp = single ?
                String.format(Locale.US, GroupMemberQueryClauses.sJoinDataForGroupMember,
                        mimetypeId, ContentUris.parseId(query)) :
                String.format(Locale.US, GroupMemberQueryClauses.sJoinDataForMultipleGroupMember,
                        mimetypeId);

        tableBuffer.append("(");
        // The pieces must stay in this order: the join to name_raw_contact reads
        // contacts.name_raw_contact_id, so it must follow the contacts join, and the accounts join
        // reads name_raw_contact.account_id, so it must follow that one.
        tableBuffer.append(GroupMemberQueryClauses.SELECT_CLAUSE).append(GroupMemberQueryClauses.FROM_CLAUSE).
                append(innerJoinDataMimeTypeExp);
        tableBuffer.append(GroupMemberQueryClauses.sJoinContactForLookupKey);
        tableBuffer.append( GroupMemberQueryClauses.sJoinRawContactForDisplayName).
                append(GroupMemberQueryClauses.sJoinAccountForAccount);
        // The alias filled in here is name_raw_contact, so the deleted=0 test applies to the
        // contact's name raw contact, not to the raw contact holding the membership row.
        tableBuffer.append(String.format(GroupMemberQueryClauses.WHERE_BASE,
                GroupMemberQueryClauses.sTableNameRawContact));
        if (showOnlyHasPhonesContacts != null && 1 == showOnlyHasPhonesContacts) {
            tableBuffer.append(" AND ").append("has_phone_number").append('<').append('>').append('0').append(' ');
        }
        // Grouping by contact and group collapses several raw contacts of one contact in the same
        // group into one row, while a contact in two groups still yields two rows in the
        // multiple-group form.
        tableBuffer.append(GroupMemberQueryClauses.GROUP_BY);
        tableBuffer.append(")");
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "getTableForSingleGroupQuery table = " + tableBuffer.toString());
        }
        return tableBuffer.toString();
    }

    /**
     * A null or empty filterParam is treated as an empty string before normalization, so the MATCH
     * text becomes just the name prefix with the trailing wildcard.
     */
    public String getTableForGroupMemberFilter(SQLiteDatabase db, Uri uri, String filterParam,
                                               boolean single) {
        final StringBuffer tableBuffer = new StringBuffer();
        final Integer showOnlyHasPhonesContacts = getShowOnlyHasPhonesContacts(uri);
        final long mimetypeId = mContactsHelper.getMimeTypeId(db, GroupMembership.CONTENT_ITEM_TYPE);

        final String innerJoinDataMimeTypeExp = single ?
                String.format(Locale.US, GroupMemberFilterClauses.sJoinDataForGroupMember,
                        mimetypeId, ContentUris.parseId(uri)) :
                String.format(Locale.US, GroupMemberFilterClauses.sJoinDataForMultipleGroupMember,
                        mimetypeId);

        tableBuffer.append("(");
        tableBuffer.append(GroupMemberFilterClauses.SELECT_CLAUSE).
                append(" ( ");
        final String constructFilterString = TextUtils.isEmpty(filterParam) ? "" : filterParam;
        // The normalized text is placed inside a single-quoted SQL literal, so each quote is
        // doubled to keep it there; for example normalized text ab'c yields MATCH 'name:ab''c*'.
        // The trailing * makes it a prefix match on the name field.
        tableBuffer.append(String.format(GroupMemberFilterClauses.CLAUSE_SEARCH_INDEX_FILTER,
                NameNormalizer.normalize(constructFilterString).replace("'", "''")));
        // The search subquery is aliased filter, the name the membership and contacts joins below
        // refer to.
        tableBuffer.append(") AS filter").append(innerJoinDataMimeTypeExp);
        tableBuffer.append(GroupMemberFilterClauses.sJoinContactForLookupKey);
        // The accounts join is borrowed from the query clauses; it works here because it refers to
        // name_raw_contact, the same alias the filter's display-name join defines.
        tableBuffer.append(GroupMemberFilterClauses.sJoinRawContactForDisplayName).
                append(GroupMemberQueryClauses.sJoinAccountForAccount);
        tableBuffer.append(String.format(GroupMemberFilterClauses.WHERE_BASE, GroupMemberFilterClauses.sTableNameRawContact));
        if (showOnlyHasPhonesContacts != null && 1 == showOnlyHasPhonesContacts) {
            tableBuffer.append(" AND ").append("has_phone_number").append('<').append('>').append('0').append(' ');
        }
        tableBuffer.append(GroupMemberFilterClauses.GROUP_BY);
        tableBuffer.append(")");
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "getTableForGroupMemberFilter table = " + tableBuffer.toString());
        }
        return tableBuffer.toString();
    }

    /**
     * Column fragments and the name_raw_contact alias shared by every clause set, so the SELECT,
     * join and WHERE strings agree on names.
     */
    private interface GroupMemberConcreteColumn {
        String sAsGroupId = " groupmembership.data1 AS group_id";
        String sAsContactId = " raw_contacts.contact_id AS _id";
        String sColSnippetRawContactId = "snippet_raw_contact_id";
        String sColSnippetContactId = "snippet_contact_id";
        String sColContactHasNumbers = "contacts.has_phone_number";
        String sColContactLookup = "contacts.lookup";
        String sTableNameRawContact = "name_raw_contact";
    }

    private interface GroupMemberClauses extends GroupMemberConcreteColumn {
        /**
         * %s takes the table alias whose deleted flag is tested; group_id IS NOT NULL drops rows
         * with no membership value.
         */
        String WHERE_BASE = " WHERE %s.deleted=0 AND group_id IS NOT NULL ";
    }

    private interface GroupMemberQueryClauses extends GroupMemberClauses {
        String SELECT_CLAUSE = "SELECT " + GroupMemberConcreteColumn.sAsContactId +
                " , " + GroupMemberConcreteColumn.sTableNameRawContact + ".display_name AS display_name" +
                ", " + GroupMemberConcreteColumn.sTableNameRawContact + ".display_name_alt AS display_name_alt" +
                ", accounts.account_name AS account_name" +
                ", accounts.account_type AS account_type" +
                ", " + GroupMemberConcreteColumn.sTableNameRawContact + ".deleted AS deleted" +
                ", " + GroupMemberConcreteColumn.sTableNameRawContact + ".sort_key AS sort_key" +
                ", " + GroupMemberConcreteColumn.sTableNameRawContact + ".sort_key_alt AS sort_key_alt" +
                ", " + GroupMemberConcreteColumn.sAsGroupId +
                ", " + GroupMemberConcreteColumn.sColContactLookup + " AS lookup" +
                ", " + GroupMemberConcreteColumn.sColContactHasNumbers + " AS has_phone_number" +
                ", photo_id AS photo_id" +
                ", raw_contacts.phonebook_bucket AS phonebook_bucket" +
                ", raw_contacts.phonebook_bucket_alt AS phonebook_bucket_alt";
        /**
         * The first %d takes the mimetype id and the second the group id; for group membership
         * rows data1 holds the group's row id.
         */
        String sJoinDataForGroupMember = " INNER JOIN data groupmembership ON( " +
                " raw_contacts._id = groupmembership.raw_contact_id" +
                " AND groupmembership.mimetype_id=%d AND data1 = %d ) ";
        String sJoinDataForMultipleGroupMember = " INNER JOIN data groupmembership ON( " +
                " raw_contacts._id = groupmembership.raw_contact_id" +
                " AND groupmembership.mimetype_id=%d )";
        /**
         * LEFT OUTER joins keep raw contacts that have no contacts row or no name raw contact,
         * with nulls in the columns those joins supply.
         */
        String sJoinContactForLookupKey = " LEFT OUTER JOIN contacts contacts ON (raw_contacts.contact_id=contacts._id) ";

        String sJoinRawContactForDisplayName = " LEFT OUTER JOIN raw_contacts " + GroupMemberConcreteColumn.sTableNameRawContact +
                " ON(contacts.name_raw_contact_id=" + GroupMemberConcreteColumn.sTableNameRawContact + "._id) ";

        String sJoinAccountForAccount = "JOIN accounts ON (" +
                GroupMemberConcreteColumn.sTableNameRawContact + ".account_id=accounts._id) ";
        String FROM_CLAUSE = " FROM raw_contacts ";
        String GROUP_BY = " GROUP BY raw_contacts.contact_id, group_id";
    }

    private interface GroupMemberCountClauses extends GroupMemberClauses {
        String sJoinDataForMultipleGroupMember = " INNER JOIN data groupmembership ON( " +
                " raw_contacts._id = groupmembership.raw_contact_id" +
                " AND groupmembership.mimetype_id=%d )";
        String sJoinContactForLookupKey = " INNER JOIN contacts contacts ON (raw_contacts.contact_id=contacts._id) ";
        String FROM_CLAUSE = " FROM raw_contacts ";
        String GROUP_BY = " GROUP BY raw_contacts.contact_id, group_id";
    }

    private interface GroupMemberFilterClauses extends GroupMemberClauses {
        String SELECT_CLAUSE = "SELECT " + GroupMemberConcreteColumn.sTableNameRawContact + ".contact_id AS _id , "
                + GroupMemberConcreteColumn.sTableNameRawContact + ".display_name AS display_name"
                + ", accounts.account_name AS account_name"
                + ", accounts.account_type AS account_type"
                + ", " + GroupMemberConcreteColumn.sTableNameRawContact + ".deleted AS deleted"
                + ", " + GroupMemberConcreteColumn.sTableNameRawContact + ".sort_key AS sort_key"
                + ", " + GroupMemberConcreteColumn.sAsGroupId
                + ", " + GroupMemberConcreteColumn.sColContactLookup + " AS lookup"
                + ", " + GroupMemberConcreteColumn.sColContactHasNumbers + " AS has_phone_number"
                + ", photo_id AS photo_id FROM ";
        /**
         * Here membership rows join against the search results' raw contact ids rather than
         * against raw_contacts, so only raw contacts whose names matched are kept.
         */
        final String sJoinDataForGroupMember = " INNER JOIN data groupmembership ON(" +
                "  filter." + GroupMemberConcreteColumn.sColSnippetRawContactId + " = groupmembership.raw_contact_id" +
                " AND groupmembership.mimetype_id=%d AND data1 = %d ) ";
        final String sJoinDataForMultipleGroupMember = " INNER JOIN data groupmembership ON(" +
                "  filter." + GroupMemberConcreteColumn.sColSnippetRawContactId + " = groupmembership.raw_contact_id" +
                " AND groupmembership.mimetype_id=%d )";
        /**
         * Unlike the plain query, these are inner joins, so a match without a contacts row or name
         * raw contact is dropped.
         */
        final String sJoinContactForLookupKey = " INNER JOIN contacts AS contacts ON (" +
                "filter." + GroupMemberConcreteColumn.sColSnippetContactId + "=contacts._id) ";
        final String sJoinRawContactForDisplayName = "INNER JOIN raw_contacts AS name_raw_contact " +
                " ON( contacts.name_raw_contact_id=name_raw_contact._id)";
        final String GROUP_BY = " GROUP BY " + GroupMemberConcreteColumn.sTableNameRawContact + ".contact_id" +
                ", group_id";
        /**
         * Renames the matched ids to snippet_raw_contact_id and snippet_contact_id, the columns
         * the join clauses above read through the filter alias.
         */
        final String CLAUSE_SEARCH_INDEX_FILTER =  " SELECT DISTINCT raw_contact_id AS " + GroupMemberConcreteColumn.sColSnippetRawContactId
                + ", contact_id AS "+ GroupMemberConcreteColumn.sColSnippetContactId + " FROM search_index WHERE search_index MATCH 'name:%s*'";
    }

    // The phone-only filter is not read from the uri, so this always yields null.
    private static Integer getShowOnlyHasPhonesContacts(Uri queryParam) {
        Integer showFlag = null;
        return showFlag;
    }
}
