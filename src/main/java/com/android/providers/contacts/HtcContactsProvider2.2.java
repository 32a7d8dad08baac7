package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.IContentProvider;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.android.internal.telephony.HtcBuildUtils;
import java.util.HashMap;

/**
 * Adds its own URI routes and column maps on top of CContactsProvider2. Routes live in a separate
 * matcher, so a request's code depends on which matcher resolves it.
 */
public class HtcContactsProvider2 extends CContactsProvider2 {

    /**
     * Blank finals: Java requires every constructor to assign each of these exactly once, or the
     * class does not compile.
     */
    final boolean REMOVE_REDUNDENT;

    final boolean ALL_MESSAGE_FILTER_DATA_ADDRESS;

    final String DATA_JOIN_RAW_CONTACTS_GROUPS_MIMETYPE;

    final String GROUP_MEMBER_QUERY;

    /**
     * Root is NO_MATCH, so any path not registered below yields -1. Codes are plain ints with no
     * ranges or bit meanings enforced. Several paths deliberately share a code, so a handler
     * cannot tell those paths apart from the code alone.
     */
    private static final UriMatcher sHtcUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected static final HashMap<String, String> sHtcContactsProjectionMap;
    private static final HashMap<String, String> sSimContactsProjectionMap;
    private static final HashMap<String, String> sSpeedDialProjectionMap;
    private static final HashMap<String, String> sSpeedDialClearList;
    private static final HashMap<String, String> sSpeedDialUpdateList;
    private static final HashMap<String, String> sSimpleContactsProjectionMap;
    private static final HashMap<String, String> sSimpleContactsListProjectionMap;
    private static final HashMap<String, String> sSimpleContactsListProjectionWithSortKeyMap;

    private static final HashMap<String, String> sContactThumbnailsProjectionMap;
    private static final HashMap<String, String> sRawContactThumbnailsProjectionMap;
    private static final HashMap<String, String> sGroupCountProjectionMap;
    private static final HashMap<String, String> sNameCountProjectionMap;
    private static final HashMap<String, String> sSimpleDataRawContacts;
    private static final HashMap<String, String> sSimpleSocialNetworkDataRawContacts;

    private static final HashMap<String, String> sDialerContactProjectionMap;
    private static final HashMap<String, String> sDialerCallLogProjectionMap;
    private static final HashMap<String, String> sDialerPhoneProjectionMap;
    private static final HashMap<String, String> sDialerNamePatternTwProjectionMap;
    private static final HashMap<String, String> sDialerNamePatternCnProjectionMap;
    private static final HashMap<String, String> sDialerNamePatternHkProjectionMap;
    private static final HashMap<String, String> sDataProjectionMap;

    /**
     * Static, so one count is shared by every provider instance in the process, not kept per
     * instance.
     */
    private static int accountCount = 0;

    private IContentProvider simProvider;

    private boolean mIsCreateReady;
    private ContactsDatabaseHelper mOpenHelper;

    static {
        // Registration happens once per class load. Every route must be added before the first
        // match is attempted, and adding a path twice only overwrites its code.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/contactmethods", 100001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts", 100002);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/filter/*", 100004);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/simpledata", 100005);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups/*/simpledata", 100006);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/contacts_info/#", 100007);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/simpleSocialNetworkdata", 100016);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "raw_contacts/createMyContactIfNotExists", 100017);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/mycontact_ids_cache", 100018);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/contacts_visible", 100010);
        // One wildcard segment and two wildcard segments are separate routes with separate codes.
        // Adding a segment to a caller's URI changes which handler runs.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/with/*", 100008);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/with/*/*", 100020);
        // The matcher knows only the ids of routes listed in this block.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups", 10000);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups/#", 10001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "live_folders/contacts", 14000);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "live_folders/contacts_with_phones", 14001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple/list", 100009);
        // The list with a trailing argument gets a code separate from the bare list.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple/list/*", 100019);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/display_name/lookup/*", 100011);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/phones/lookup/*", 100012);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/emails/lookup/*", 100013);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/phones/lookup_number_equal/*", 100015);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/favorite", 100014);
        // A single fixed path; no id or argument segments are accepted after it.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/raw", 130020);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "sim/import_all", 110006);

        // Speed dial
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial", 129001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/#", 129002);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/location/#", 129003);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/clearlist", 129004);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/updatelist", 129005);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/mms_joinquery", 100003);

        // Groups
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_device/#", 113001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_member/#", 113002);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_member/name", 113005);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "group_with_favorite", 113007);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/group_with_favorite/*", 113008);
        // Two-segment form of the route above, with its own code for the same reason.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/group_with_favorite/*/*", 113016);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_summary", 113003);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_summary/*", 113004);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_count/*", 113012);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_list", 113009);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_raw", 113010);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_favorite", 113011);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_summary_search/*", 113014);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_search/*", 113015);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupExcludeMemberList/*/*/*", 130001);
        // Four wildcard segments route to a different code than three. The segment count picks the
        // handler.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupExcludeMemberList/*/*/*/*", 130002);

        // All mail / phone / message
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmail", 130003);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allphone", 130004);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmessage", 130005);
        // Each all-mail, all-phone and all-message route has a variant with one trailing segment
        // under its own code.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmail/*", 130022);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allphone/*", 130023);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmessage/*", 130024);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple", 130006);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/favorite_candidate", 130011);
        // Trailing-segment variant of the favourite candidates route, with its own code.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/favorite_candidate/*", 130028);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/widget_list", 130015);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/filter_message/*", 130018);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/filter_emailaddress/*", 130025);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/name_phone_or_email", 130026);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "filter_email_with_group", 130021);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "filter_email_of_faves", 130027);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple_groupall/*", 130012);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/group/*", 1008);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "group/data/*", 130013);

        // Group member lists
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/message", 130007);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/mail", 130008);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/phone", 130009);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/has_member", 130017);

        // Group member lists filtered by account
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/message/*", 130019);
        // All three account-filtered member lists share 130019. The handler must read the first
        // path segment to know whether message, mail or phone was asked for.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/mail/*", 130019);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/phone/*", 130019);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_for_mail", 113013);

        // Thumbnails
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "thumbnails_sequence", 114001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/thumbnails_sequence/#", 114002);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "raw_contacts/thumbnails_sequence/#", 114003);

        // Simple queries
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "raw_contacts/raw", 130010);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "raw_contacts/raw/*", 130029);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "raw_contacts/raw_list", 130016);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                      "data_only", 130014);

        // Event instances
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "event_instance/with_range", 140000);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "event_instance", 140001);
        // Numeric contact id only; other text is not routed here.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "event_instance/contact/#", 140002);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "unknown/*", 150000);

        // Suggestions
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "suggest_exception", 60001);
        // Same code with or without an id, so one handler serves both the table and a single row.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "suggest_exception/#", 60001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/suggestions", 60002);
        // All three suggestion forms share 60002. With or without filter text they reach one
        // handler, which must read the path to find any filter.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/suggest_filter/", 60002);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/suggest_filter/*", 60002);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "rawcontact/counts", 900001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "settings/accounts", 900000);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_visible/accounts", 999000);

        // Dialer
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/contacts", 70002);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/calllogs", 70001);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/phones", 70003);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/name_pattern/*", 70004);

        // Only a numeric segment matches here, so a non-numeric id falls through to NO_MATCH.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "sim/source_id/#", 110007);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "phone_lookup/*", 80000);

        // Message block
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacklist", 17001);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacklist_candidate", 17002);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacklist_password", 17003);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacknumbers", 17004);
        // Numeric segment only; any other text gives no match.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "blocked_sim_contacts/#", 17005);

        // The code must fit in an int like every other code here. This value sits just below
        // Integer.MAX_VALUE.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "debug/dump_mimetype_cache", 2147482648);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "ip_dial", 18001);

        // putAll copies the entries at class initialisation. The superclass is initialised first,
        // so sContactsProjectionMap is already filled here. Entries added to the base map after
        // this point will not show up in this map.
        sHtcContactsProjectionMap = new HashMap<String, String>();
        sHtcContactsProjectionMap.putAll(sContactsProjectionMap);
        sHtcContactsProjectionMap.put("ext_account_Type", "ext_account_Type");

        // Identity mappings. A column not listed here cannot be requested through this map.
        sSimContactsProjectionMap = new HashMap<String, String>();
        sSimContactsProjectionMap.put("_id", "_id");
        sSimContactsProjectionMap.put("name", "name");
        sSimContactsProjectionMap.put("number", "number");
        sSimContactsProjectionMap.put("recordNumber", "recordNumber");
        sSimContactsProjectionMap.put("pinyin_pattern", "pinyin_pattern");
        sSimContactsProjectionMap.put("bopomofo_pattern", "bopomofo_pattern");

        sSpeedDialProjectionMap = new HashMap<String, String>();
        sSpeedDialProjectionMap.put("_id", "_id");
        sSpeedDialProjectionMap.put("location", "location");
        sSpeedDialProjectionMap.put("data_id", "data_id");
        sSpeedDialProjectionMap.put("raw_contact_id", "raw_contact_id");
        sSpeedDialProjectionMap.put("number", "number");
        sSpeedDialProjectionMap.put("type", "type");
        sSpeedDialProjectionMap.put("name", "name");
        sSpeedDialProjectionMap.put("recordNumber", "recordNumber");
        sSpeedDialProjectionMap.put("contact_id", "contact_id");
        sSpeedDialProjectionMap.put("number2", "number2");
        // recordLocation is only projectable when the SIM supports additional numbers. Without
        // that support, a query naming it finds no entry in this map.
        if (HtcBuildUtils.supportAdditionalNumbersInSim()) {
            sSpeedDialProjectionMap.put("recordLocation", "recordLocation");
        }
        // Clearing needs only the row id, so this map exposes nothing else.
        sSpeedDialClearList = new HashMap<String, String>();
        sSpeedDialClearList.put("_id", "_id");
        sSpeedDialUpdateList = new HashMap<String, String>();
        sSpeedDialUpdateList.put("_id", "_id");
        sSpeedDialUpdateList.put("number", "number");
        sSpeedDialUpdateList.put("recordNumber", "recordNumber");
        // The update list always includes recordLocation, whether or not the speed dial projection
        // above exposes it.
        sSpeedDialUpdateList.put("recordLocation", "recordLocation");

        // data7, data15 and default_action are passed through unqualified, so the query using this
        // map must bring in exactly one table that has them.
        sSimpleContactsProjectionMap = new HashMap<String, String>();
        sSimpleContactsProjectionMap.put("_id", "_id");
        sSimpleContactsProjectionMap.put("starred", "starred");
        sSimpleContactsProjectionMap.put("display_name", "display_name");
        sSimpleContactsProjectionMap.put("in_visible_group", "in_visible_group");
        sSimpleContactsProjectionMap.put("lookup", "lookup");
        sSimpleContactsProjectionMap.put("data7", "data7");
        sSimpleContactsProjectionMap.put("data15", "data15");
        sSimpleContactsProjectionMap.put("default_action", "default_action");

        sSimpleContactsListProjectionMap = new HashMap<String, String>();
        sSimpleContactsListProjectionMap.put("_id", "_id");
        sSimpleContactsListProjectionMap.put("starred", "starred");
        sSimpleContactsListProjectionMap.put("display_name", "display_name");
        sSimpleContactsListProjectionMap.put("in_visible_group", "in_visible_group");
        sSimpleContactsListProjectionMap.put("lookup", "lookup");
        sSimpleContactsListProjectionMap.put("photo_id", "photo_id");
        sSimpleContactsListProjectionMap.put("has_phone_number", "has_phone_number");
        sSimpleContactsListProjectionMap.put("ext_account_Type", "ext_account_Type");
        sSimpleContactsListProjectionMap.put("status_update_id", "status_update_id");

        sSimpleContactsListProjectionWithSortKeyMap = new HashMap<String, String>();
        sSimpleContactsListProjectionWithSortKeyMap.put("_id", "_id");
        sSimpleContactsListProjectionWithSortKeyMap.put("starred", "starred");
        sSimpleContactsListProjectionWithSortKeyMap.put("display_name", "display_name");
        sSimpleContactsListProjectionWithSortKeyMap.put("in_visible_group", "in_visible_group");
        sSimpleContactsListProjectionWithSortKeyMap.put("lookup", "lookup");
        sSimpleContactsListProjectionWithSortKeyMap.put("photo_id", "photo_id");
        sSimpleContactsListProjectionWithSortKeyMap.put("has_phone_number", "has_phone_number");
        sSimpleContactsListProjectionWithSortKeyMap.put("ext_account_Type", "ext_account_Type");
        sSimpleContactsListProjectionWithSortKeyMap.put("status_update_id", "status_update_id");
        // Same columns as the list map above plus sort_key and send_to_voicemail. Pick this map
        // when the caller sorts or filters on those two.
        sSimpleContactsListProjectionWithSortKeyMap.put("sort_key", "sort_key");
        sSimpleContactsListProjectionWithSortKeyMap.put("send_to_voicemail", "send_to_voicemail");

        // Only photo_id is exposed for contact thumbnails.
        sContactThumbnailsProjectionMap = new HashMap<String, String>();
        sContactThumbnailsProjectionMap.put("photo_id", "photo_id");

        // Only the raw contact id is exposed for raw contact thumbnails.
        sRawContactThumbnailsProjectionMap = new HashMap<String, String>();
        sRawContactThumbnailsProjectionMap.put("_id", "_id");

        // Plain group columns map to themselves. Only summ_count is computed.
        sGroupCountProjectionMap = new HashMap<String, String>();
        sGroupCountProjectionMap.put(Groups._ID,Groups._ID);
        sGroupCountProjectionMap.put(Groups.ACCOUNT_NAME,Groups.ACCOUNT_NAME);
        sGroupCountProjectionMap.put(Groups.ACCOUNT_TYPE,Groups.ACCOUNT_TYPE);
        sGroupCountProjectionMap.put(Groups.SOURCE_ID,Groups.SOURCE_ID);
        sGroupCountProjectionMap.put(Groups.DIRTY,Groups.DIRTY);
        sGroupCountProjectionMap.put(Groups.RES_PACKAGE,Groups.RES_PACKAGE);
        sGroupCountProjectionMap.put(Groups.TITLE,Groups.TITLE);
        sGroupCountProjectionMap.put(Groups.TITLE_RES,Groups.TITLE_RES);
        sGroupCountProjectionMap.put(Groups.GROUP_VISIBLE,Groups.GROUP_VISIBLE);
        sGroupCountProjectionMap.put(Groups.SYSTEM_ID,Groups.SYSTEM_ID);
        sGroupCountProjectionMap.put(Groups.DELETED,Groups.DELETED);
        sGroupCountProjectionMap.put(Groups.NOTES,Groups.NOTES);
        sGroupCountProjectionMap.put(Groups.SHOULD_SYNC,Groups.SHOULD_SYNC);
        // Number of distinct contacts that belong to a group with the same title
        sGroupCountProjectionMap.put("summ_count",
            "( SELECT COUNT(DISTINCT  GROUPDATA.contact_id  ) AS summ_count FROM ( data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
            + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) LEFT OUTER JOIN packages ON (data.package_id = packages._id)"
            + " LEFT OUTER JOIN groups   ON (mimetypes.mimetype='vnd.android.cursor.item/group_membership'       AND groups._id = data.data1)  )"
            + "  AS GROUPDATA  WHERE  ( GROUPDATA.deleted = 0 AND GROUPDATA.title = groups.title )    ) AS summ_count");

        sNameCountProjectionMap = new HashMap<String, String>();
        sNameCountProjectionMap.put(Groups.TITLE,Groups.TITLE);
        sNameCountProjectionMap.put(Groups.SYSTEM_ID,Groups.SYSTEM_ID);
        // Maps summ_count to itself, not to the subquery above. A query using this map must
        // already produce a column named summ_count, for example from an inner select built with
        // sGroupCountProjectionMap.
        sNameCountProjectionMap.put("summ_count","summ_count");

        sSimpleDataRawContacts = new HashMap<String, String>();
        sSimpleDataRawContacts.put(Data.DATA1,Data.DATA1);
        sSimpleDataRawContacts.put(Data.MIMETYPE,Data.MIMETYPE);
        // Keys are table-qualified because data and raw_contacts both have _id in this join.
        // Callers must request "raw_contacts._id", "raw_contacts.contact_id" and "data._id". The
        // cursor returns them as raw_contact_id, contact_id and data_id.
        sSimpleDataRawContacts.put("raw_contacts._id", "raw_contacts._id AS raw_contact_id");
        sSimpleDataRawContacts.put("raw_contacts.contact_id", "raw_contacts.contact_id AS contact_id");
        sSimpleDataRawContacts.put("data._id", "data._id AS data_id");

        // Copy constructor, so the social-network map is a superset. Entries added here do not
        // leak into sSimpleDataRawContacts.
        sSimpleSocialNetworkDataRawContacts = new HashMap<String, String>(sSimpleDataRawContacts);
        sSimpleSocialNetworkDataRawContacts.put(Data.DATA7,Data.DATA7);
        sSimpleSocialNetworkDataRawContacts.put(Data.DATA8,Data.DATA8);
        sSimpleSocialNetworkDataRawContacts.put(Data.DATA15,Data.DATA15);

        // Everything except ext_account_Type passes through unchanged.
        sDialerContactProjectionMap = new HashMap<String, String>();
        sDialerContactProjectionMap.put(Contacts._ID, Contacts._ID);
        sDialerContactProjectionMap.put(Contacts.DISPLAY_NAME, Contacts.DISPLAY_NAME);
        sDialerContactProjectionMap.put(Contacts.STARRED, Contacts.STARRED);
        sDialerContactProjectionMap.put(Contacts.PHOTO_ID, Contacts.PHOTO_ID);
        sDialerContactProjectionMap.put(Contacts.CUSTOM_RINGTONE, Contacts.CUSTOM_RINGTONE);
        sDialerContactProjectionMap.put(Contacts.SEND_TO_VOICEMAIL, Contacts.SEND_TO_VOICEMAIL);
        // Turns the account type into a 0/1 flag. A row gets 1 only when the stored value equals
        // this literal exactly. Any other value, including NULL, falls to ELSE and gives 0.
        sDialerContactProjectionMap.put("ext_account_Type",
                "CASE WHEN ext_account_Type = 'com.anddroid.contacts.sim' THEN 1 ELSE 0 END AS ext_account_Type");

        // contactTimes and callType have no CallLog constant. They must come from the query that
        // uses this map.
        sDialerCallLogProjectionMap = new HashMap<String, String>();
        sDialerCallLogProjectionMap.put(Calls._ID, Calls._ID);
        sDialerCallLogProjectionMap.put(Calls.NUMBER, Calls.NUMBER);
        sDialerCallLogProjectionMap.put(Calls.DATE, Calls.DATE );
        sDialerCallLogProjectionMap.put(Calls.TYPE, Calls.TYPE );
        sDialerCallLogProjectionMap.put("contact_id", "contact_id");
        sDialerCallLogProjectionMap.put("contactTimes", "contactTimes");
        sDialerCallLogProjectionMap.put("callType", "callType");

        sDialerPhoneProjectionMap = new HashMap<String, String>();
        // Qualified as data._id so the column stays unambiguous when data is joined with other
        // tables that also have _id.
        sDialerPhoneProjectionMap.put(Data._ID, "data._id");
        sDialerPhoneProjectionMap.put(Data.DATA1, Data.DATA1);
        sDialerPhoneProjectionMap.put(Data.DATA2, Data.DATA2);
        sDialerPhoneProjectionMap.put(Data.CONTACT_ID, Data.CONTACT_ID);
        sDialerPhoneProjectionMap.put(Data.IS_SUPER_PRIMARY, Data.IS_SUPER_PRIMARY);

        // NAME_PATTERN's second argument selects the pattern language
        sDialerNamePatternTwProjectionMap = new HashMap<String, String>();
        sDialerNamePatternTwProjectionMap.put(Contacts._ID, Contacts._ID);
        sDialerNamePatternTwProjectionMap.put("namePattern", "NAME_PATTERN(display_name, 1) AS namePattern");
        sDialerNamePatternCnProjectionMap = new HashMap<String, String>();
        sDialerNamePatternCnProjectionMap.put(Contacts._ID, Contacts._ID);
        sDialerNamePatternCnProjectionMap.put("namePattern", "NAME_PATTERN(display_name, 2) AS namePattern");
        sDialerNamePatternHkProjectionMap = new HashMap<String, String>();
        sDialerNamePatternHkProjectionMap.put(Contacts._ID, Contacts._ID);
        sDialerNamePatternHkProjectionMap.put("namePattern", "NAME_PATTERN(display_name, 4) AS namePattern");

        // Only the id, raw contact id, mime type and the fifteen generic data columns are exposed.
        // Any other Data column cannot be requested through this map.
        sDataProjectionMap = new HashMap<String, String>();
        sDataProjectionMap.put(ContactsContract.Data._ID, ContactsContract.Data._ID);
        sDataProjectionMap.put(Data.RAW_CONTACT_ID, Data.RAW_CONTACT_ID);
        sDataProjectionMap.put(Data.MIMETYPE, Data.MIMETYPE);
        sDataProjectionMap.put(Data.DATA1, Data.DATA1);
        sDataProjectionMap.put(Data.DATA2, Data.DATA2);
        sDataProjectionMap.put(Data.DATA3, Data.DATA3);
        sDataProjectionMap.put(Data.DATA4, Data.DATA4);
        sDataProjectionMap.put(Data.DATA5, Data.DATA5);
        sDataProjectionMap.put(Data.DATA6, Data.DATA6);
        sDataProjectionMap.put(Data.DATA7, Data.DATA7);
        sDataProjectionMap.put(Data.DATA8, Data.DATA8);
        sDataProjectionMap.put(Data.DATA9, Data.DATA9);
        sDataProjectionMap.put(Data.DATA10, Data.DATA10);
        sDataProjectionMap.put(Data.DATA11, Data.DATA11);
        sDataProjectionMap.put(Data.DATA12, Data.DATA12);
        sDataProjectionMap.put(Data.DATA13, Data.DATA13);
        sDataProjectionMap.put(Data.DATA14, Data.DATA14);
        sDataProjectionMap.put(Data.DATA15, Data.DATA15);
    }

    /**
     * Starts false, so nothing is synced to the network until it is set.
     */
    boolean mSyncToNetwork = false;

    /**
     * Starts at -1, which no real count can be. This keeps "not counted yet" apart from a SIM with
     * zero contacts.
     */
    private int mSimContactsCount = -1;

    private Object querySimLock = new Object();
    private QuerySIMDataThread queryThread = null;

    private byte [] facebookIconForThumbnailData;
    private Bitmap mbmFiconForLarge;

    private HtcCustomOpenHelper mHtcOpenHelper;

    private BroadcastReceiver mSocialNetworkSyncFinishReciever;
    private IntentFilter mSNSyncFinishFilter;

    private Handler mTaskHandler;
    private boolean mTestSyncToNetwork;

    /**
     * Created lazily or in setup. It stays null until that code runs.
     */
    private SQLiteStatement mQueryMimetypeCountByTypeByRawContactId;

    /**
     * Also blank finals, so each constructor must create all six runnables before it returns.
     */
    private final Runnable mRunnableCheckMergedFacebookLargeContactPhotoEnd;
    private final Runnable mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk;
}
