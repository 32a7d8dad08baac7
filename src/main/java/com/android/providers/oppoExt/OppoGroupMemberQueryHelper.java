/*
 * Builds SQL subquery strings, each wrapped in parentheses, that serve as the table of a query
 * over contact group members, with one row per contact and group carrying display name, account,
 * sort key, lookup key, phone flag and photo. The three builders follow the same steps. Each one
 * looks up the group membership mime type id through the database helper and formats a join on the
 * data table, either for one group id parsed from the URI or for every group. It then appends
 * joins to contacts, the contact's name raw contact and accounts, adds the non-deleted condition
 * and an optional phone-only condition, and groups by contact and group. The nested interfaces
 * hold the clause fragments. The filter variant starts from a full-text match on search_index
 * instead of raw_contacts, and the count variant selects only group id, contact id and phone flag.
 */
package com.android.providers.oppoExt;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.NameNormalizer;

import java.util.Locale;

public class OppoGroupMemberQueryHelper {

    /**
     * Has a %s slot for a list of name types and joins the name_lookup rows of each raw contact;
     * the LEFT OUTER join keeps raw contacts that have no matching lookup row.
     */
    public static final String sJoinDataForFilter=
    " LEFT OUTER JOIN name_lookup name_lookup ON( "
        +" raw_contacts._id=name_lookup.raw_contact_id"
        +" AND name_lookup.name_type IN (%s))";

    public static final String KEY_SHOW_ONLY_PHONES_CONTACTS = "only_phones";

	/**
	 * Column expressions and table aliases shared by the clause interfaces below through interface
	 * inheritance; each alias used here must match one declared in the join fragments.
	 */
	private interface GroupMemberConcreteColumn {
	    static final String sAsContactId =" raw_contacts.contact_id AS _id";
	    static final String sAsGroupId =" groupmembership.data1 AS group_id";
	    static final String sColSnippetRawContactId = "snippet_raw_contact_id";
	    static final String sColSnippetContactId = "snippet_contact_id";
	    static final String sColNameLookupId = "name_lookup.raw_contact_id";
	    static final String sColNameLookupNormalized = "name_lookup.normalized_name";
	    static final String sColNameLookupNameType = "name_lookup.name_type";
	    static final String sColContactLookup = "contacts.lookup";
	    static final String sColContactHasNumbers = "contacts.has_phone_number";
	    static final String sTableNameRawContact = "name_raw_contact";
		static final String sSearchIndexRawContactId = "search_index.snippet_raw_contact_id";
		static final String sSearchIndexContactId = "search_index.snippet_contact_id";	    
	}

	private interface GroupMemberClauses extends GroupMemberConcreteColumn {
		/**
		 * The %s slot takes the alias whose deleted flag is checked: the list and filter builders
		 * pass name_raw_contact, and the count builder passes raw_contacts. group_id IS NOT NULL
		 * drops rows without a membership value.
		 */
		static final String WHERE_BASE = " WHERE %s.deleted=0 AND group_id IS NOT NULL ";
	}

    /**
     * Fragments for listing members, starting from raw_contacts so that each member raw contact
     * yields a row before grouping.
     */
    private interface GroupMemberQueryClauses extends GroupMemberClauses {
	    /**
	     * Two %d slots: first the group membership mime type id, then the group id. data1 of a
	     * membership row holds the group id, so only rows for that one group pass the join.
	     */
	    static final String sJoinDataForGroupMember =
	        " INNER JOIN data groupmembership ON(  raw_contacts._id = groupmembership.raw_contact_id"
	            +" AND groupmembership.mimetype_id=%d AND data1 = %d ) ";
	    /**
	     * Same join without the group id condition, so rows for every group a raw contact belongs
	     * to pass through.
	     */
	    static final String sJoinDataForMultipleGroupMember =
	        " INNER JOIN data groupmembership ON(  raw_contacts._id = groupmembership.raw_contact_id"
	            +" AND groupmembership.mimetype_id=%d )";
	    /**
	     * Joins the raw contact that the contact uses as its name source, so display name, sort
	     * key and deleted flag come from that one raw contact rather than from each member raw
	     * contact.
	     */
	    static final String sJoinRawContactForDisplayName =
	        " LEFT OUTER JOIN raw_contacts name_raw_contact ON(contacts.name_raw_contact_id=name_raw_contact._id) ";
	    /**
	     * An inner join, so a row whose name raw contact has no matching account row is dropped.
	     */
	    static final String sJoinAccountForAccount =
	        "JOIN accounts ON (name_raw_contact.account_id=accounts._id) ";
	    static final String sJoinContactForLookupKey =
	        " LEFT OUTER JOIN contacts contacts ON (raw_contacts.contact_id=contacts._id) ";
	    /**
	     * Uses the contact id as _id, so after grouping a contact appears once per group even when
	     * several of its raw contacts are members.
	     */
	    static final String SELECT_CLAUSE =
	        "SELECT "+sAsContactId+" , "
	          +"name_raw_contact.display_name AS display_name, "
	          +"accounts.account_name AS account_name, "
	          +"accounts.account_type AS account_type, "
	          +"name_raw_contact.deleted AS deleted, "
	          +"name_raw_contact.sort_key AS sort_key, "
	          +" groupmembership.data1 AS group_id, "
	          +sColContactLookup+" AS lookup, "
	          +sColContactHasNumbers+" AS has_phone_number, "
	          +"photo_id AS photo_id, raw_contacts.phonebook_bucket AS phonebook_bucket";
	    static final String FROM_CLAUSE =" FROM raw_contacts ";
	    /**
	     * Example: a contact with raw contacts 5 and 6, both in group 3, collapses to one row with
	     * the contact id as _id and group_id 3.
	     */
	    static final String GROUP_BY = " GROUP BY raw_contacts.contact_id, group_id";
	    
    }

    /**
     * Fragments for the filtered listing, which starts from the derived table alias filter, built
     * from search_index, instead of from raw_contacts.
     */
    private interface GroupMemberFilterClauses extends GroupMemberClauses {
	    static final String sJoinDataForGroupMember =
	        " INNER JOIN data groupmembership ON(  filter."+sColSnippetRawContactId
	            +" = groupmembership.raw_contact_id AND groupmembership.mimetype_id=%d"
	            +" AND data1 = %d ) ";
	    static final String sJoinDataForMultipleGroupMember =
	        " INNER JOIN data groupmembership ON(  filter."+sColSnippetRawContactId
	            +" = groupmembership.raw_contact_id AND groupmembership.mimetype_id=%d )";
	    static final String sJoinRawContactForDisplayName = 
	        "INNER JOIN raw_contacts AS name_raw_contact "
	            +" ON( contacts.name_raw_contact_id=name_raw_contact._id)";
	    static final String sJoinContactForLookupKey = " INNER JOIN contacts AS contacts ON (filter."+sColSnippetContactId+"=contacts._id) ";
	    /**
	     * Ends with FROM so that the builder can append the parenthesized search subquery directly
	     * after it.
	     */
	    static final String SELECT_CLAUSE =
	        "SELECT name_raw_contact.contact_id AS _id , "
	          +"name_raw_contact.display_name AS display_name, "
	          +"accounts.account_name AS account_name, "
	          +"accounts.account_type AS account_type, "
	          +"name_raw_contact.deleted AS deleted, "
	          +"name_raw_contact.sort_key AS sort_key, "
	          +" groupmembership.data1 AS group_id, "
	          +sColContactLookup+" AS lookup, "
	          +sColContactHasNumbers+" AS has_phone_number, "
	          +"photo_id AS photo_id FROM ";
	    /**
	     * The %s slot receives the normalized filter text, and the trailing * makes the full-text
	     * match a prefix match on the name column. DISTINCT leaves one row per raw contact and
	     * contact pair.
	     */
	    static final String CLAUSE_SEARCH_INDEX_FILTER =" SELECT DISTINCT raw_contact_id AS snippet_raw_contact_id, contact_id AS snippet_contact_id FROM search_index WHERE search_index MATCH 'name:%s*'";
	    static final String GROUP_BY = " GROUP BY name_raw_contact.contact_id, group_id";
    }

    /**
     * Fragments for counting members; only group id, contact id and phone flag are needed, so
     * there are no name or account joins.
     */
    private interface GroupMemberCountClauses extends GroupMemberClauses {
	    static final String sJoinDataForMultipleGroupMember =
	        " INNER JOIN data groupmembership ON(  raw_contacts._id = groupmembership.raw_contact_id"
	            +" AND groupmembership.mimetype_id=%d )";
	    static final String sJoinContactForLookupKey =
	        " INNER JOIN contacts contacts ON (raw_contacts.contact_id=contacts._id) ";
	    static final String FROM_CLAUSE =" FROM raw_contacts ";
	    static final String GROUP_BY = " GROUP BY raw_contacts.contact_id, group_id";
     }

    /**
     * Supplies the group membership mime type id, looked up again on every build.
     */
    private final ContactsDatabaseHelper mContactsHelper;
    public static boolean DEBUG = OppoContactLogUtil.DEBUG;

    private static final String TAG = "OppoGroupMemberQueryHelper";

    public OppoGroupMemberQueryHelper(ContactsDatabaseHelper contactsHelper) {
        mContactsHelper = contactsHelper;
    }

    /**
     * @param uri Cmomes from URI so that we can read the group id from URI
     * @return aliased table name composed with select
     */
    public String getTableForSingleGroupQuery(Uri uri, boolean singleGroupquery) {
        // When singleGroupquery is true, the last path segment of the URI is parsed as the group
        // id: for a URI ending in /7 and mime type id 9, the join reads mimetype_id=9 AND data1 =
        // 7. Otherwise members of all groups are listed, one row per contact and group.
        StringBuffer table = new StringBuffer();
        Integer showOnlyPhoneNumber=getShowOnlyHasPhonesContacts(uri);
        long mimeTypeIdOfGroupMember = mContactsHelper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
        String joinForGroupMember = null;
        if(singleGroupquery) {
            final long groupId = ContentUris.parseId(uri);
            // Locale.US keeps the numbers in ASCII digits whatever the device locale, so the SQL
            // stays valid.
            joinForGroupMember = String.format(Locale.US,GroupMemberQueryClauses.sJoinDataForGroupMember,mimeTypeIdOfGroupMember,groupId);
        }else {
            joinForGroupMember = String.format(Locale.US,GroupMemberQueryClauses.sJoinDataForMultipleGroupMember,mimeTypeIdOfGroupMember);
        }
        table.append("(");
        table.append(GroupMemberQueryClauses.SELECT_CLAUSE)
                   .append(GroupMemberQueryClauses.FROM_CLAUSE)
                   .append(joinForGroupMember)
                   .append(GroupMemberQueryClauses.sJoinContactForLookupKey)
                   .append(GroupMemberQueryClauses.sJoinRawContactForDisplayName)
                   .append(GroupMemberQueryClauses.sJoinAccountForAccount);
        // Checks name_raw_contact.deleted, which is the deleted flag of the contact's name source
        // raw contact.
        String whereBase = String.format(GroupMemberClauses.WHERE_BASE,GroupMemberConcreteColumn.sTableNameRawContact);
        table.append(whereBase);
        // The phone-only condition is added only when the value is exactly 1; null or any other
        // number leaves it out.
        if(null != showOnlyPhoneNumber && 1 == showOnlyPhoneNumber) {
            table.append(" AND ").append(GroupMemberClauses.sColContactHasNumbers).append("<>0 ");
        }
        // Group by contact id to distinct among different contacts.
        table.append(GroupMemberQueryClauses.GROUP_BY);
        // This closing parenthesis pairs with the opening one, so the caller can use the whole
        // string as a table expression.
        table.append(")");
        if(DEBUG)  Log.d(TAG, "getTableForSingleGroupQuery table = " + table.toString());
        return table.toString();
    }

    /**
     * @param uri Cmomes from URI so that we can read the group id from URI
     * @param filter Filter with which we filter contacts from search_index view
     * @return aliased table name composed with select
     */
    public String getTableForGroupMemberFilter(Uri uri, String filter, boolean singleGroupquery) {
        // Matching raw contacts from search_index become the alias filter, which is then joined to
        // membership rows, to their contact, to that contact's name raw contact and to its
        // account. The group is chosen the same way as in the unfiltered builder.
        StringBuffer table = new StringBuffer();
        Integer showOnlyPhoneNumber=getShowOnlyHasPhonesContacts(uri);
        long mimeTypeIdOfGroupMember = mContactsHelper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
        String joinForGroupMember = null;
        if(singleGroupquery) {
            final long groupId = ContentUris.parseId(uri);
            joinForGroupMember = String.format(Locale.US,GroupMemberFilterClauses.sJoinDataForGroupMember,mimeTypeIdOfGroupMember,groupId);
        }else {
            joinForGroupMember = String.format(Locale.US,GroupMemberFilterClauses.sJoinDataForMultipleGroupMember,mimeTypeIdOfGroupMember);
        }
        table.append("(");
        table.append(GroupMemberFilterClauses.SELECT_CLAUSE)
        		.append(" ( ");
        
        final String filterString;        
        // A null or empty filter is normalized as an empty string, which leaves a match pattern of
        // just the star.
        final String normalizedFilter = NameNormalizer.normalize(TextUtils.isEmpty(filter)?"":filter);
        filterString = String.format(GroupMemberFilterClauses.CLAUSE_SEARCH_INDEX_FILTER, normalizedFilter);
        table.append( filterString);
        
        // The derived table must be named filter, because the join fragments refer to
        // filter.snippet_raw_contact_id and filter.snippet_contact_id.
        table.append(") AS filter")
        		   .append(joinForGroupMember)
        		   .append(GroupMemberFilterClauses.sJoinContactForLookupKey)
        		   .append(GroupMemberFilterClauses.sJoinRawContactForDisplayName)
                   .append(GroupMemberQueryClauses.sJoinAccountForAccount);
        String whereBase = String.format(GroupMemberClauses.WHERE_BASE, GroupMemberConcreteColumn.sTableNameRawContact);
        table.append(whereBase);
        if(null != showOnlyPhoneNumber && 1 == showOnlyPhoneNumber) {
            table.append(" AND ").append(GroupMemberClauses.sColContactHasNumbers).append("<>0 ");
        }        
        // Grouping by the name raw contact's contact id and the group id collapses several
        // matching raw contacts of one contact into a single row.
        table.append(GroupMemberFilterClauses.GROUP_BY);
        table.append(")");
        
        if(DEBUG)  Log.d(TAG, "getTableForGroupMemberFilter table = " + table.toString());
        return table.toString();
    }


    /**
     * @param uri query URI
     * @return aliased table name composed with select
     */
    public String getTableForGetAllGroupMemberCount(Uri uri) {
        // Yields one row per contact and group across every group, carrying only group id, contact
        // id and phone flag. Here the deleted check applies to each member raw contact itself.
        Integer showOnlyPhoneNumber=getShowOnlyHasPhonesContacts(uri);
        long mimeTypeIdOfGroupMember = mContactsHelper.getMimeTypeId(GroupMembership.CONTENT_ITEM_TYPE);
        String joinForAllGroupMember = String.format(Locale.US,GroupMemberCountClauses.sJoinDataForMultipleGroupMember,mimeTypeIdOfGroupMember);
        StringBuffer table = new StringBuffer();
        table.append("(");
        table.append(" SELECT ")
                   .append(GroupMemberCountClauses.sAsGroupId)
              .append(", ")
                   .append(GroupMemberCountClauses.sAsContactId)
              .append(", ")
                   .append(GroupMemberCountClauses.sColContactHasNumbers)
              .append(" AS has_phone_number")
              .append(GroupMemberCountClauses.FROM_CLAUSE)
              .append(joinForAllGroupMember)
              .append(GroupMemberCountClauses.sJoinContactForLookupKey);
        // raw_contacts is passed because this query has no name_raw_contact join.
        String whereBase = String.format(GroupMemberCountClauses.WHERE_BASE, "raw_contacts");
        table.append(whereBase);
        if(null != showOnlyPhoneNumber && 1 == showOnlyPhoneNumber) {
            table.append(" AND ").append(GroupMemberClauses.sColContactHasNumbers).append("<>0 ");
        }
        table.append(GroupMemberCountClauses.GROUP_BY);
        table.append(")");
        
        if(DEBUG)  Log.d(TAG, "getTableForGetAllGroupMemberCount table = " + table.toString());
        return table.toString();
    }

    /**
     * Returns null unless a numeric string was read; a string that is not a number is logged as a
     * warning and also gives null.
     */
    private static Integer getShowOnlyHasPhonesContacts(Uri uri) {
        String strOnlyPhone=null;
        Integer onlyPhone=null;
        if(null!=strOnlyPhone) {
            try {
                onlyPhone = Integer.parseInt(strOnlyPhone);
            }catch(NumberFormatException nfe) {
                Log.w(TAG,"Invalid parameter: "+strOnlyPhone);
            }
        }
        return onlyPhone;
    }
}
