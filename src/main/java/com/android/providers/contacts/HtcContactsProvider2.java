package com.android.providers.contacts;

import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.util.HashMap;

public class HtcContactsProvider2 extends CContactsProvider2 {

    /**Tag for logging*/
    private static final String TAG = "HtcContactsProvider2";

    /**Flag to enable verbose logging*/
    private static final boolean VERBOSE_LOGGING = Log.isLoggable(TAG, Log.VERBOSE);
    private static final boolean DEBUG = true;

    private static final boolean PERFORMACE_TRACE = true;

    private static final boolean HTC_CHINA = false;

    /**
     * Each *_BASE constant starts a block, and its members are base plus a small offset, for
     * example GROUPS_BASE 113000 and GROUPS_DEVICE 113001. Some members are declared away from
     * their block: G_GROUP_SUMMARY_SEARCH (113014) sits among the dialer codes, and
     * FAVORITE_CANDIDATE (130011) among these.
     */
    private static final int CONTACTS_BASE = 100000;
    private static final int CONTACTS_WITH_DATA = 100001;
    private static final int CONTACTS_LIST = 100002;
    private static final int MMS_JOINQUERY = 100003;
    private static final int SIMPLE_DATA_ROW_CONTACTS_JOIN_CONTACT_ID = 100005;
    private static final int SIMPLE_DATA_ROW_CONTACTS_JOIN_GRUOP_NAME = 100006;
    private static final int CONTACT_UPDATE_INFO = 100007;
    private static final int CONTACT_HAS_DATA = 100008;
    private static final int SIMPLE_CONTACT_LIST = 100009;
    private static final int CONTACT_UPDATE_VISIBLE_GROUP = 100010;
    private static final int DISPLAY_NAME_LOOKUP = 100011;
    private static final int TOKEN_IMPORT_SIM_QUERY = 100;
    private static final int PHONE_LOOKUP = 100012;
    private static final int EMAILS_LOOKUP = 100013;
    private static final int CONTACT_FAVORITE = 100014;
    private static final int PHONE_LOOKUP_NUMBER_EQUAL = 100015;
    private static final int SIMPLE_SOCIAL_NETWORK_DATA_ROW_CONTACTS_JOIN_CONTACT_ID = 100016;
    private static final int CONTACT_HAS_DATA_FILTER = 100020;
    private static final int HTC_PHONE_LOOKUP = 80000;
    private static final int FAVORITE_CANDIDATE = 130011;

    private static final int SUGGEST_BASE = 60000;

    private static final int SUGGEST_EXCEPTION = 60001;
    private static final int SUGGEST_FILTER = 60002;
    private static final int QUERY_DIALER_BASE = 70000;
    private static final int QUERY_DIALER_CALLLOGS  = 70001;
    private static final int QUERY_DIALER_CONTACTS  = 70002;
    private static final int QUERY_DIALER_PHONES   = 70003;
    private static final int QUERY_DIALER_NAME_PATTERN = 70004;
    private static final int G_GROUP_SUMMARY_SEARCH = 113014;
    private static final int G_GROUP_NAME_SEARCH = 113015;

    private static final int GROUPS_BASE = 113000;
    private static final int GROUPS_DEVICE = 113001;
    private static final int GROUPS_MEMBER = 113002;
    private static final int GROUPS_MEMBER_BY_NAME = 113005;
    private static final int GROUPS_MEMBER_BY_NAME_BY_ROWCONTACT = 113006;
    private static final int GROUPS_RAW = 113010;
    private static final int GROUP_FAVORITE = 113011;
    private static final int GROUPS_FOR_MAIL = 113013;

    private static final int G_GROUP_SUMMARY_BY_TITLE = 113003;
    private static final int G_GROUP_NAME_BY_TITLE = 113009;
    /**
     * Correlated subquery. The trailing groups.title is not the groups joined inside GROUPDATA,
     * which is hidden behind the alias. It is the groups table of the enclosing query, so this
     * string only works when embedded in a query over groups. It counts distinct contacts across
     * every group with that title, so same-titled groups in different accounts are counted
     * together. GROUPDATA.deleted = 0 skips deleted raw contacts.
     */
    private static final String TITLE_GROUP_CONTACT_COUNT = "SELECT COUNT(DISTINCT "
            + " GROUPDATA.contact_id " + " ) AS summ_count " + "FROM"
            + " ( " + "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) " + "LEFT OUTER JOIN packages ON (data.package_id = packages._id) "
            + "LEFT OUTER JOIN groups  "
            + " ON (mimetypes.mimetype='vnd.android.cursor.item/group_membership' "
            + "      AND groups._id = data.data1)  "
            + ")  AS GROUPDATA " + " WHERE  ( GROUPDATA.deleted = 0 AND GROUPDATA.title = groups.title )    ";
    /**
     * The %s is filled by String.format and placed as-is, so the caller must pass a complete
     * quoted SQL literal, for example from DatabaseUtils.sqlEscapeString. Only email, phone,
     * htc_event and group membership rows are returned.
     */
    private static final String QUERY_SIMPLE_DATA_ROW_CONTACTS_JOIN_GRUOP_NAME = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id"
            + " AND (mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/htc_event_v2' OR mimetype='vnd.android.cursor.item/group_membership') ) "
            + "JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) " + "WHERE deleted=0 AND raw_contact_id IN "
            + "( " + "SELECT data.raw_contact_id " + "FROM data JOIN mimetypes ON (data.mimetype_id=mimetypes._id AND mimetype='vnd.android.cursor.item/group_membership') "
            + "AND data1 in (SELECT groups._id from groups where title=%s))";

    private static final String QUERY_SIMPLE_DATA_ROW_CONTACTS_JOIN_GROUP_FAVORITE = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id"
            + " AND (mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/htc_event_v2' OR mimetype='vnd.android.cursor.item/group_membership') ) "
            + "JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) "
            + "WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE starred=1 AND deleted=0)  ";

    private static final int QUERY_BASE = 130000;
    private static final int G_GROUP_MEMBER_LIST_FILTER = 130001;
    private static final int G_GROUP_MEMBER_LIST_FILTER_WITH_KEY = 130002;
    private static final int G_GROUP_MEMBER_WITH_MAIL_ADDRESS = 130008;
    private static final int G_GROUP_MEMBER_WITH_PHONE_ADDRESS = 130009;
    private static final int G_GROUP_MEMBER_WITH_MMS_ADDRESS = 130007;
    private static final int G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER = 130019;
    private static final int FILTER_MESSAGE_CANDIDATE = 130018;
    private static final int SIMPLE_CONTACT_LIST_QUERY = 130006;
    private static final int SIMPLE_CONTACT_WIDGET_LIST = 130015;
    private static final int RAW_RAWCONTACT_SIMPLE_LIST = 130016;

    private static final int CREATE_MYCONTACT_IF_NOT_EXISTS = 100017;

    /**
     * Equals Integer.MAX_VALUE - 1000, which keeps debug codes far above every other range.
     * DUMP_MIMETYPE_CACHE is base + 1. Going past base + 1000 would overflow int.
     */
    private static final int DEBUG_BASE = 2147482647;

    private static final int DUMP_MIMETYPE_CACHE = 2147482648;

    private static final int DATA_RAW = 130020;
    private static final int FILTER_EMAIL_WITH_GROUP = 130021;
    private static final int CONTACT_ALL_PHONE = 130004;
    private static final int CONTACT_ALL_EMAIL = 130003;
    private static final int DATA_ONLY = 130014;
    private static final int SIMPLE_GROUP_CONTACTS_QUERY = 130012;
    private static final int CONTACT_ALL_PHONE_FILTER = 130023;
    private static final int CONTACT_ALL_MESSAGE_FILTER = 130024;
    private static final int CONTACT_ALL_EMAIL_FILTER = 130022;
    private static final int FAVORITE_CANDIDATE_FILTER = 130028;
    private static final int CONTACT_ALL_MESSAGE = 130005;
    private static final int FILTER_EMAIL_CANDIDATE = 130025;
    private static final int FILTER_EMAIL_OF_FAVES = 130027;
    private static final int RAW_RAWCONTACT = 130010;
    private static final int RAW_RAWCONTACT_FILTER = 130029;

    private static final int SIM_ADN_BASE = 110000;
    private static final int SIM_CONTACTS = 110002;
    private static final int SIM_CONTACTS_ID = 110003;
    private static final int SIM_IMPORT_ALL = 110006;
    private static final int SIM_RECORD_NUMBER = 110007;

    /**
     * Reuses the column name as its alias, so ext_account_Type comes back as 1 for SIM rows and 0
     * for all others.
     */
    private static final String IS_SIM_CONTACT_PROJECTION = "CASE WHEN ext_account_Type = 'com.anddroid.contacts.sim' THEN 1 ELSE 0 END AS ext_account_Type";

    private static final int MESSAGE_REQUERY_SIM_CONTACTS = 1000;

    private static final String PARENT_AUTHORITY = "com.android.contacts";

    /**
     * Paths that are not registered return NO_MATCH (-1), so none of the codes in this class may
     * be -1.
     */
    private static final UriMatcher sHtcUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int MSG_TRIGGER_SYNC = 1000;

    private static final int MSG_SCHEDULE_EVENT_CHECK = 1001;

    private static final String CONTACT_THUMBNAIL_WHERE = "_id=%d";

    /**
     * Formatted with a mimetype id, then a raw contact id.
     */
    private static final String RAW_CONTACT_THUMBNAIL_WHERE = "mimetype_id=%d AND raw_contact_id=%d";

    private static final String THUMBNAIL_CONTACT_JOIN_TABLE = "SELECT "+"thumbnails_sequence"+"._id, "+"thumbnails_sequence"+".raw_contact_id "+"FROM contacts JOIN data ON (contacts.photo_id=data._id) JOIN thumbnails_sequence ON thumbnails_sequence.raw_contact_id=data.raw_contact_id";

    /**
     * The %s is the contact id, inserted into the join condition.
     */
    private static final String THUMBNAIL_CONTACT_JOIN_TABLE_WITH_CONDITION = "SELECT "+"thumbnails_sequence"+"._id, "+"thumbnails_sequence"+".raw_contact_id "+"FROM contacts JOIN data ON (contacts.photo_id=data._id AND contacts._id=%s) JOIN thumbnails_sequence ON thumbnails_sequence.raw_contact_id=data.raw_contact_id";

    private static final int MSG_SET_GOOGLE_SYNCABLE = 1002;

    /**
     * Unlike the %s templates around it, the title here is a ? placeholder and is bound as a
     * selection argument.
     */
    private static final String CONTACTS_IN_GROUPS_SELECT = "_id IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN "
            + "(SELECT data.raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
            + " WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1 " + " IN (SELECT groups._id "
            + "FROM groups WHERE title=?)))";

    /**
     * The IS NOT NULL guard matters. If the subquery returned a NULL, "_id NOT IN (...)" would
     * evaluate to NULL for every row and nothing would match. The %s takes a quoted title literal.
     */
    private static final String CONTACTS_NOT_IN_GROUP_SELECT = "_id NOT IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN "
            + "(SELECT data.raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
            + " WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1 " + " IN (SELECT groups._id "
            + "FROM groups WHERE title= %s)) AND raw_contacts.contact_id IS NOT NULL)";

    /**
     * NOT (x = 'a') is NULL when ext_account_Type is NULL, so rows with a null account type are
     * filtered out by these three clauses as well.
     */
    private static final String EXCLUDE_MY_CONTACT_CARD_SIM = "   NOT (   (ext_account_Type= "
        + DatabaseUtils.sqlEscapeString("com.anddroid.contacts.sim") + ") OR (ext_account_Type="
        + DatabaseUtils.sqlEscapeString("DeviceOnly") + "  )  )  ";

    private static final String EXCLUDE_MY_CONTACT_CARD = "   NOT (   ext_account_Type="
        + DatabaseUtils.sqlEscapeString("DeviceOnly") + "    )  ";

    private static final String EXCLUDE_SIM = "   NOT   (ext_account_Type= "
        + DatabaseUtils.sqlEscapeString("com.anddroid.contacts.sim") + ")";

    /**
     * Format arguments in order: a quoted group title, then two parenthesized id lists such as
     * "(3,7)". A contact is kept when it is outside the group and not in the first list, or when
     * it is in the second list. SIM and DeviceOnly rows are then dropped. The appended exclusion
     * is built by a method call, not a compile-time constant, so it must stay declared above this
     * field.
     */
    private static final String GROUP_EXCLUDE_FILTER = "SELECT *  FROM view_htc_contacts   WHERE "
            + "( _id IN "
            + "( "
            + "\tSELECT DISTINCT _id FROM contacts WHERE ( _id NOT IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN "
            + "(SELECT data.raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
            + " WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1 " + " IN (SELECT groups._id "
            + "FROM groups WHERE title= %s)) AND raw_contacts.contact_id IS NOT NULL)  )AND _id NOT IN %s) OR _id IN %s )"
            + "    AND " + EXCLUDE_MY_CONTACT_CARD_SIM;

    /**
     * Same as GROUP_EXCLUDE_FILTER, with a fourth %s: an extra SQL condition inserted inside
     * parentheses and ANDed in.
     */
    private static final String GROUP_EXCLUDE_FILTER_WITH_KEY = "SELECT *  FROM view_htc_contacts  WHERE "
            + "( _id IN "
            + "( "
            + "\tSELECT DISTINCT _id FROM contacts WHERE ( _id NOT IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN "
            + "(SELECT data.raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
            + " WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1 " + " IN (SELECT groups._id "
            + "FROM groups WHERE title= %s)) AND raw_contacts.contact_id IS NOT NULL)  )AND _id NOT IN %s) OR _id IN %s ) AND (%s)"
            + "    AND " + EXCLUDE_MY_CONTACT_CARD_SIM;

    private static final int QUERY_MYCONTACT_IDS_CACHE = 100018;

    private static final int CONTACTS_GROUP_WITH_FAVORITE = 113008;

    private static final int SPEED_DIAL_BASE = 129000;
    private static final int SPEED_DIAL_LIST = 129001;
    private static final int SPEED_DIAL_ID = 129002;
    private static final int SPEED_DIAL_LOCATION = 129003;
    private static final int SPEED_DIAL_CLEARLIST = 129004;
    private static final int SPEED_DIAL_UPDATELIST = 129005;

    private static final int MSG_MANUAL_SYNC = 1003;
    private static final int MSG_CREATE_DEFAULT_CONTACT = 1004;

    private static final int MSG_OBTAIN_MYCONTACT_RAWID = 1005;

    private static final int BLACKLIST_BASE = 17000;
    private static final int BLACKLIST = 17001;

    private static final int BLACKLIST_CANDIDATE = 17002;
    private static final int BLACKLIST_PASSWORD_2 = 17003;
    private static final int BLACKLIST_BLOCK_NUMBER = 17004;
    private static final int BLACKLIST_SIM_TABLE = 17005;

    private static final int IP_DIAL_BASE = 18000;
    private static final int IP_DIAL_LIST = 18001;

    private static final int QUERY_SETTINGS_ACCOUNTS = 900000;

    private static final int QUERY_RAW_CONTACT_COUNTS = 900001;

    private static final int QUERY_GROUPS_ACCOUNTS = 999000;

    private static final int GROUP_COUNT_BY_TITLE = 113012;
    private static final int GROUP_LIST_COUNT_BY_TITLE = 113004;
    private static final int HAS_GROUP_MEMBER_WITH_FAVORITE = 130017;

    private static final int GROUP_ALL_DATA = 130013;
    private static final int CONTACT_WITH_NAME_AND_MESSAGE_ADDRESS = 130026;

    private static final int GROUP_WITH_FAVORITE = 113007;

    private static final int SIMPLE_CONTACT_LIST_FILTER = 100019;

    private static final int CONTACTS_GROUP_WITH_FAVORITE_FILTER = 113016;
    private static final int CONTACTS_FILTER_LIST = 100004;

    /** Thumbnail related */
    private static final int THUMBNAIL_BASE = 114000;
    private static final int THUMBNAILS = 114001;
    private static final int THUMBNAIL_CONTACT = 114002;
    private static final int THUMBNAIL_RAW_CONTACT = 114003;

    protected static final String Account_TYPE_EXCHANGE = "com.android.exchange";
    protected static final String Account_TYPE_FACEBOOK = "facebook";
    protected static final String Account_TYPE_GOOGLE = "com.google";

    private static final int EVENT_BASE = 140000;
    /**
     * This code takes the base value itself, 140000.
     */
    private static final int EVENT_INSTANCE_WITH_RANGE = EVENT_BASE + 0;
    private static final int EVENT_INSTANCE = EVENT_BASE + 1;
    private static final int EVENT_INSTANCE_BELONG_CONTACT = EVENT_BASE + 2;
    /**
     * Both ? bounds are inclusive because BETWEEN is inclusive. The final INNER JOIN drops any
     * instance whose data row or raw contact no longer leads to a contact, because the LEFT JOINs
     * leave contact_id NULL in that case.
     */
    private static final String QUERY_EVENT_INSTANCE_WITH_RANGE = "SELECT "+"instance._id AS _id, time, is_read, notify_location, raw_contact_id, data2, contact_id, contacts.display_name AS display_name, contacts.photo_id AS photo_id, contacts.lookup AS lookup, contacts.in_visible_group AS in_visible_group, contacts.has_phone_number AS has_phone_number "+"FROM "+"(SELECT _id, data_ref_id, time, is_read, notify_location FROM event_instance WHERE time BETWEEN ? AND ?) AS instance LEFT JOIN data"+" ON instance.data_ref_id=data._id LEFT JOIN raw_contacts"+" ON (data.raw_contact_id=raw_contacts._id) INNER JOIN "+"contacts ON raw_contacts.contact_id=contacts._id";
    /**
     * The two %d values are the start and end of the time range. The result is htc_event data rows
     * with no event_instance inside that range.
     */
    private static final String QUERY_EVENT_NOT_INSTANTIATION = "SELECT data._id, mimetype, data2,data4,data5,data8,data11 FROM data INNER JOIN mimetypes ON mimetypes._id=data.mimetype_id WHERE mimetypes.mimetype=" + "'vnd.android.cursor.item/htc_event_v2'" + " AND data._id NOT IN (SELECT DISTINCT data_ref_id FROM event_instance WHERE time BETWEEN %d AND %d)";

    private static final int UNKNOWN_NUMBER = 150000;

    private boolean mIsSIMLoadedOnce;

    private static boolean isSimReady = false;

    /**
     * Both flags are evaluated once when the class loads.
     */
    private static final boolean bCrossLinkedContactNameSearch = IsEnableCrossLinkedContactNameFilter();
    private static final boolean bPhoneticContactFilter = IsEnablePhoneticSearch();

    private static long phoneMimeTypeId = -1L;

    private static int accountCount;

    private QueryHandler mHandler;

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

    private SQLiteStatement mRemoveDefaultActionByDataId;
    private SQLiteStatement mQueryMimetypeByType;
    private SQLiteStatement mQueryIsDefaultActionByDataId;
    private SQLiteStatement mQueryPhoneNumberById;
    private SQLiteStatement mQueryPhoneTypeById;
    private SQLiteStatement mUpdateCalllogByNumber;
    private SQLiteStatement mClearCalllogByNumberAndType;
    private SQLiteStatement mUpdateCalllogType;
    private SQLiteStatement mClearCalllogByNumber;
    private SQLiteStatement mQueryRecordNumByContactId;
    private static final int MSG_END_HANDLER = 37;
    private static final int MSG_DELAY_5000 = 5000;
    private static final int MSG_END_HANDLER_DELAY = MSG_DELAY_5000;
    private static final int MSG_DELAY_1000 = 1000;

    private static final int MSG_DELETE_MY_CONTACT_FACEBOOK_INFO = 38;

    private static final int MSG_INSERT_SOCIALNETWORK_SMALL_CONTACT_PHOTO = 39;

    private static final int MSG_UPDATE_EVENT = 40;

    private static final int MSG_SET_SYNCABLE = 41;

    // msg for mergered facebook photo
    private static final int MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO = 42;
    // msg for facebook with phone photo
    private static final int MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO = 43;
    // msg for updating socialnetwork small thumbnail end
    private static final int MSG_INSERT_SOCIALNETWORK_SMALL_CONTACT_PHOTO_END = 45;
    // msg for mergered facebook photo end
    private static final int MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END = 46;
    // msg for facebook with phone photo end
    private static final int MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO_END = 44;

    private static final String THIS_AUTHORITY = "com.android.contacts";

    private static final int MSG_UPDATE_GROUP_DISPLAY_NAME = 47;

    private static final String STARRED_IN_ANDROID_TITLE = "Starred in Android";

    private static final int MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID = 48;
    private static final int MSG_OBTAIN_SOCAIL_ID = 49;

    private static final int MSG_PRE_CATCH_SOCAIL_ID = 1006;

    private static final int MSG_TRIGGER_SYNC_AFTER_FOTA = 1007;

    private SharedPreferences mPrefs;

    static final String STARRED_IN_ANDROID_MEMBER_QUERY =
            "  SELECT " + " contact_id as _id "
                    + "   FROM data join mimetypes on(mimetypes._id = data.mimetype_id) join raw_contacts on (raw_contacts._id = data.raw_contact_id) join groups on ( groups._id = data.data1)"
                    + "   WHERE mimetype =" + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/group_membership") + "   AND title = "
                    + DatabaseUtils.sqlEscapeString(STARRED_IN_ANDROID_TITLE);

    /**
     * The %d must be the mimetype id of group membership rows. It replaces the mimetypes join used
     * in STARRED_IN_ANDROID_MEMBER_QUERY.
     */
    static final String STARRED_IN_ANDROID_MEMBER_QUERY_NEED_MIMETYPEID =
            "  SELECT " + " contact_id as _id "
                    + "   FROM data join raw_contacts on (raw_contacts._id = data.raw_contact_id) join groups on ( groups._id = data.data1)"
                    + "   WHERE mimetype_id =  %d " + "   AND title = "
                    + DatabaseUtils.sqlEscapeString(STARRED_IN_ANDROID_TITLE);
    private Handler mMessageHandler;
    TelephonyManager mTelephonyManager;

    /**
     * SQLite substr is 1-based, so starting at LENGTH-7 keeps the last 8 characters. For
     * "0912345678" (length 10) it starts at 3 and gives "12345678". MAX(0, ...) makes numbers of 8
     * characters or fewer come back whole. Calls sharing those digits collapse to one row. Columns
     * that are not aggregated come from any one row of each group.
     */
    private static final String QUERY_DIALER_CALL_LOG = "(SELECT calls._id AS _id, number, date, " +
                    "type, contact_id, SUBSTR(number, MAX(0, LENGTH(number) - 7)) AS number_key " +
                    " FROM calls LEFT JOIN raw_contacts ON (raw_contacts._id = calls.raw_contact_id) " +
                    "GROUP BY number_key )";
    /**
     * Both UNION ALL branches must yield the same seven columns in the same order: _id, number,
     * date, type, contact_id, callType, contactTimes. NULL AS contact_id holds that position in
     * the first branch, and SELECT * plus the count makes seven in the second. Adding a column to
     * one branch means adding it to the other. The first branch groups unlinked calls by their
     * last 8 characters. The second branch groups linked calls per contact.
     */
    private static final String QUERY_DIALER_CALL_LOG2 = "(SELECT _id, number, date, type, NULL AS contact_id, callType, " +
                    "COUNT(_id) AS contactTimes FROM calls WHERE " +
                    "(raw_contact_id IS NULL OR 0 = raw_contact_id) AND number NOT IN ('-1', '-2', '-3', '-4', '-5') " +
                    "GROUP BY SUBSTR(number, -8) UNION ALL SELECT *, COUNT(contact_id) AS contactTimes FROM " +
                    "( SELECT calls._id AS _id, number, date, type, contact_id, callType FROM calls INNER JOIN raw_contacts " +
                    "ON (raw_contact_id IS NOT NULL AND 0 < raw_contact_id AND number NOT IN ('-1', '-2', '-3', '-4', '-5') " +
                    "AND raw_contacts._id = raw_contact_id) ORDER BY date) GROUP BY contact_id)";

    private HandlerThread mHandlerThread;
}
