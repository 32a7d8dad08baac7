package com.android.providers.contacts;

import android.accounts.Account;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.internal.telephony.HtcBuildUtils;
import com.android.internal.telephony.IccContract;
import com.android.providers.contacts.HtcUtils.BuildUtils;
import com.android.providers.contacts.HtcUtils.DefaultContactUtils;
import com.android.providers.contacts.HtcUtils.ImportSimUtils;
import com.android.providers.contacts.HtcUtils.NotificationUtils;
import com.android.providers.contacts.HtcUtils.ThumbnailUtils;
import com.android.providers.contacts.HtcUtils.Utils;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhotoUtils;
import com.htc.util.contacts.SNLinkUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Adds its own URI routes and column maps on top of CContactsProvider2. Routes live in a separate
 * matcher, so a request's code depends on which matcher resolves it.
 *
 * Provider that handles its own URI codes through sHtcUriMatcher and passes every unmatched URI to
 * the parent, after converting it with convertToParentAuthority.
 *
 * Adds social-network avatar handling to the provider. It downloads avatar URIs stored in data
 * rows and writes them back as photo rows, with the batch work queued on a background
 * HandlerThread.
 *
 * Adds handlers for extra data row types; several of them keep state outside the database in step
 * with the rows they write.
 *
 * Contacts provider that keeps a linked htc_event_v2 row for each contact event, keeps call-log
 * entries in step with phone rows, keeps photo thumbnails, and clears the default-action flag when
 * an email or phone row is deleted.
 */
@SuppressWarnings("unused")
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
     *
     * Root is NO_MATCH, so any path not registered below yields -1. Codes are plain ints with no
     * ranges or bit meanings enforced. Several paths deliberately share a code, so a handler
     * cannot tell those paths apart from the code alone.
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

    /**
     * Static, so it is shared by every provider instance. It is set only after a successful SIM
     * insert, and cleasrSpeedDialList does nothing until then.
     */
    private static boolean isSimReady = false;

    /**
     * Both flags are evaluated once when the class loads.
     *
     * Both flags are fixed at class load. Their methods return false, so cross-linked and phonetic
     * name search are off.
     */
    private static final boolean bCrossLinkedContactNameSearch = IsEnableCrossLinkedContactNameFilter();

    private static final boolean bPhoneticContactFilter = IsEnablePhoneticSearch();

    private static long phoneMimeTypeId = -1L;

    /**
     * Static, so one count is shared by every provider instance in the process, not kept per
     * instance.
     */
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

    /**
     * Blank finals: Java requires every constructor to assign each of these exactly once, or the
     * class does not compile.
     */
    final boolean REMOVE_REDUNDENT;

    final boolean ALL_MESSAGE_FILTER_DATA_ADDRESS;

    final String DATA_JOIN_RAW_CONTACTS_GROUPS_MIMETYPE;

    final String GROUP_MEMBER_QUERY;

    private IContentProvider simProvider;

    private boolean mIsCreateReady;

    private ContactsDatabaseHelper mOpenHelper;

    static {
        // Registration happens once per class load. Every route must be added before the first
        // match is attempted, and adding a path twice only overwrites its code.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/contactmethods", CONTACTS_WITH_DATA);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts", CONTACTS_LIST);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/filter/*", CONTACTS_FILTER_LIST);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/simpledata", SIMPLE_DATA_ROW_CONTACTS_JOIN_CONTACT_ID);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups/*/simpledata", SIMPLE_DATA_ROW_CONTACTS_JOIN_GRUOP_NAME);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/contacts_info/#", CONTACT_UPDATE_INFO);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/simpleSocialNetworkdata", SIMPLE_SOCIAL_NETWORK_DATA_ROW_CONTACTS_JOIN_CONTACT_ID);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "raw_contacts/createMyContactIfNotExists", CREATE_MYCONTACT_IF_NOT_EXISTS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/mycontact_ids_cache", QUERY_MYCONTACT_IDS_CACHE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/contacts_visible", CONTACT_UPDATE_VISIBLE_GROUP);
        // One wildcard segment and two wildcard segments are separate routes with separate codes.
        // Adding a segment to a caller's URI changes which handler runs.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/with/*", CONTACT_HAS_DATA);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/with/*/*", CONTACT_HAS_DATA_FILTER);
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
                "contacts/simple/list", SIMPLE_CONTACT_LIST);
        // The list with a trailing argument gets a code separate from the bare list.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple/list/*", SIMPLE_CONTACT_LIST_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/display_name/lookup/*", DISPLAY_NAME_LOOKUP);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/phones/lookup/*", PHONE_LOOKUP);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/emails/lookup/*", EMAILS_LOOKUP);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/phones/lookup_number_equal/*", PHONE_LOOKUP_NUMBER_EQUAL);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/favorite", CONTACT_FAVORITE);
        // A single fixed path; no id or argument segments are accepted after it.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "data/raw", DATA_RAW);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "sim/import_all", SIM_IMPORT_ALL);

        // Speed dial
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial", SPEED_DIAL_LIST);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/#", SPEED_DIAL_ID);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/location/#", SPEED_DIAL_LOCATION);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/clearlist", SPEED_DIAL_CLEARLIST);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "speed_dial/updatelist", SPEED_DIAL_UPDATELIST);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/mms_joinquery", MMS_JOINQUERY);

        // Groups
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_device/#", GROUPS_DEVICE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_member/#", GROUPS_MEMBER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_member/name", GROUPS_MEMBER_BY_NAME);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "group_with_favorite", GROUP_WITH_FAVORITE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/group_with_favorite/*", CONTACTS_GROUP_WITH_FAVORITE);
        // Two-segment form of the route above, with its own code for the same reason.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/group_with_favorite/*/*", CONTACTS_GROUP_WITH_FAVORITE_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_summary", G_GROUP_SUMMARY_BY_TITLE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_summary/*", GROUP_LIST_COUNT_BY_TITLE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_count/*", GROUP_COUNT_BY_TITLE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_list", G_GROUP_NAME_BY_TITLE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_raw", GROUPS_RAW);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_favorite", GROUP_FAVORITE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_summary_search/*", G_GROUP_SUMMARY_SEARCH);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_name_search/*", G_GROUP_NAME_SEARCH);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupExcludeMemberList/*/*/*", G_GROUP_MEMBER_LIST_FILTER);
        // Four wildcard segments route to a different code than three. The segment count picks the
        // handler.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupExcludeMemberList/*/*/*/*", G_GROUP_MEMBER_LIST_FILTER_WITH_KEY);

        // All mail / phone / message
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmail", CONTACT_ALL_EMAIL);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allphone", CONTACT_ALL_PHONE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmessage", CONTACT_ALL_MESSAGE);
        // Each all-mail, all-phone and all-message route has a variant with one trailing segment
        // under its own code.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmail/*", CONTACT_ALL_EMAIL_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allphone/*", CONTACT_ALL_PHONE_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/allmessage/*", CONTACT_ALL_MESSAGE_FILTER);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple", SIMPLE_CONTACT_LIST_QUERY);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/favorite_candidate", FAVORITE_CANDIDATE);
        // Trailing-segment variant of the favourite candidates route, with its own code.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/favorite_candidate/*", FAVORITE_CANDIDATE_FILTER);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/widget_list", SIMPLE_CONTACT_WIDGET_LIST);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/filter_message/*", FILTER_MESSAGE_CANDIDATE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/filter_emailaddress/*", FILTER_EMAIL_CANDIDATE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/name_phone_or_email", CONTACT_WITH_NAME_AND_MESSAGE_ADDRESS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "filter_email_with_group", FILTER_EMAIL_WITH_GROUP);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "filter_email_of_faves", FILTER_EMAIL_OF_FAVES);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/simple_groupall/*", SIMPLE_GROUP_CONTACTS_QUERY);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/group/*", 1008);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "group/data/*", GROUP_ALL_DATA);

        // Group member lists
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/message", G_GROUP_MEMBER_WITH_MMS_ADDRESS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/mail", G_GROUP_MEMBER_WITH_MAIL_ADDRESS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/phone", G_GROUP_MEMBER_WITH_PHONE_ADDRESS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/has_member", HAS_GROUP_MEMBER_WITH_FAVORITE);

        // Group member lists filtered by account
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/message/*", G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER);
        // All three account-filtered member lists share G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER.
        // The handler must read the first path segment to know whether message, mail or phone
        // was asked for.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/mail/*", G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "GGroupMemberList/phone/*", G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_for_mail", GROUPS_FOR_MAIL);

        // Thumbnails
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "thumbnails_sequence", THUMBNAILS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/thumbnails_sequence/#", THUMBNAIL_CONTACT);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "raw_contacts/thumbnails_sequence/#", THUMBNAIL_RAW_CONTACT);

        // Simple queries
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "raw_contacts/raw", RAW_RAWCONTACT);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "raw_contacts/raw/*", RAW_RAWCONTACT_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "raw_contacts/raw_list", RAW_RAWCONTACT_SIMPLE_LIST);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                      "data_only", DATA_ONLY);

        // Event instances
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "event_instance/with_range", EVENT_INSTANCE_WITH_RANGE);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "event_instance", EVENT_INSTANCE);
        // Numeric contact id only; other text is not routed here.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "event_instance/contact/#", EVENT_INSTANCE_BELONG_CONTACT);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "unknown/*", UNKNOWN_NUMBER);

        // Suggestions
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "suggest_exception", SUGGEST_EXCEPTION);
        // Same code with or without an id, so one handler serves both the table and a single row.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "suggest_exception/#", SUGGEST_EXCEPTION);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/suggestions", SUGGEST_FILTER);
        // All three suggestion forms share SUGGEST_FILTER. With or without filter text they reach
        // one handler, which must read the path to find any filter.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/suggest_filter/", SUGGEST_FILTER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "contacts/#/suggest_filter/*", SUGGEST_FILTER);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "rawcontact/counts", QUERY_RAW_CONTACT_COUNTS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "settings/accounts", QUERY_SETTINGS_ACCOUNTS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "groups_visible/accounts", QUERY_GROUPS_ACCOUNTS);

        // Dialer
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/contacts", QUERY_DIALER_CONTACTS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/calllogs", QUERY_DIALER_CALLLOGS);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/phones", QUERY_DIALER_PHONES);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "dialer/name_pattern/*", QUERY_DIALER_NAME_PATTERN);

        // Only a numeric segment matches here, so a non-numeric id falls through to NO_MATCH.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "sim/source_id/#", SIM_RECORD_NUMBER);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "phone_lookup/*", HTC_PHONE_LOOKUP);

        // Message block
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacklist", BLACKLIST);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacklist_candidate", BLACKLIST_CANDIDATE);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacklist_password", BLACKLIST_PASSWORD_2);
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                              "blacknumbers", BLACKLIST_BLOCK_NUMBER);
        // Numeric segment only; any other text gives no match.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "blocked_sim_contacts/#", BLACKLIST_SIM_TABLE);

        // The code must fit in an int like every other code here. This value sits just below
        // Integer.MAX_VALUE.
        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "debug/dump_mimetype_cache", DUMP_MIMETYPE_CACHE);

        sHtcUriMatcher.addURI(ContactsContract.AUTHORITY,
                "ip_dial", IP_DIAL_LIST);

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
     *
     * Starts at -1 so the first load runs even for an empty SIM, since -1 < 0.
     */
    private int mSimContactsCount = -1;

    private Object querySimLock = new Object();

    private QuerySIMDataThread queryThread = null;

    /**
     * Lazily built JPEG bytes of the facebook icon, stored as overlay_icon on facebook photo rows.
     * Stays null until ensureFacebookIconForThumbnailData succeeds.
     */
    private byte [] facebookIconForThumbnailData;

    private Bitmap mbmFiconForLarge;

    private HtcCustomOpenHelper mHtcOpenHelper;

    private BroadcastReceiver mSocialNetworkSyncFinishReciever;

    private IntentFilter mSNSyncFinishFilter;

    private Handler mTaskHandler;

    private boolean mTestSyncToNetwork;

    /**
     * Created lazily or in setup. It stays null until that code runs.
     *
     * Compiled count query shared by the methods below; parameter 1 is a mimetype and parameter 2
     * a raw contact id.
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

    public HtcContactsProvider2() {
        REMOVE_REDUNDENT = true;
        ALL_MESSAGE_FILTER_DATA_ADDRESS = true;
        DATA_JOIN_RAW_CONTACTS_GROUPS_MIMETYPE = "data  JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) JOIN groups ON (groups._id = data.data1)  JOIN mimetypes ON ( mimetypes._id = data.mimetype_id) ";
        GROUP_MEMBER_QUERY = "  SELECT  contact_id as _id    FROM data join raw_contacts on ( data.mimetype_id = %d AND raw_contacts._id = data.raw_contact_id) join groups on ( groups._id = data.data1)    WHERE title = %s  ";
        mIsCreateReady = false;
        mOpenHelper = null;
        mHtcOpenHelper = null;
        facebookIconForThumbnailData = null;
        mbmFiconForLarge = null;
        mSocialNetworkSyncFinishReciever = null;
        mSNSyncFinishFilter = null;
        mQueryMimetypeCountByTypeByRawContactId = null;

        // Chain of social network photo tasks: merged facebook photos -> facebook with phone -> small photos
        mRunnableCheckMergedFacebookLargeContactPhotoEnd = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableCheckMergedFacebookLargeContactPhotoEnd run");
                checkFacebookWithPhoneLargeContactPhoto();
            }
        };
        mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd run");
                insertSocialNetworkSmallContactPhoto("facebook");
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("facebook_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("flickr_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("twitter_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("plurk_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };

        mTaskHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TRIGGER_SYNC:
                        // Force a sync of a single account if it syncs automatically
                        if (msg.obj != null) {
                            Account acc = (Account) msg.obj;
                            if (ContentResolver.getSyncAutomatically(acc, "com.android.contacts")) {
                                Bundle b = new Bundle();
                                b.putBoolean("force", true);
                                ContentResolver.requestSync(acc, "com.android.contacts", b);
                                Log.i("SyncTest", "Set sync start for account: " + acc.name + "/" + acc.type
                                        + ", authority: com.android.contacts");
                            }
                        }
                        break;
                    case MSG_SCHEDULE_EVENT_CHECK:
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                startHandler();
                                if (mMessageHandler.hasMessages(MSG_END_HANDLER)) {
                                    mMessageHandler.removeMessages(MSG_END_HANDLER);
                                }
                                mMessageHandler.sendEmptyMessageDelayed(MSG_UPDATE_EVENT_INSTANCE, 5000L);
                                return false;
                            }
                        });
                        break;
                    case MSG_SET_GOOGLE_SYNCABLE:
                        if (msg.obj != null) {
                            Account acc = (Account) msg.obj;
                            startHandler();
                            Message message = mMessageHandler.obtainMessage(MSG_MAKE_SYNCABLE_AND_SYNC, new Account(acc.name, acc.type));
                            if (mMessageHandler.hasMessages(MSG_END_HANDLER)) {
                                mMessageHandler.removeMessages(MSG_END_HANDLER);
                            }
                            mMessageHandler.sendMessage(message);
                        }
                        break;
                    case MSG_MANUAL_SYNC:
                        // Force a sync of every listed account that syncs automatically
                        if (msg.obj != null) {
                            @SuppressWarnings("unchecked")
                            ArrayList<Account> accountList = (ArrayList<Account>) msg.obj;
                            for (Account acc : accountList) {
                                if (ContentResolver.getSyncAutomatically(acc, "com.android.contacts")) {
                                    Bundle b = new Bundle();
                                    b.putBoolean("force", true);
                                    ContentResolver.requestSync(acc, "com.android.contacts", b);
                                    Log.i("SyncTest", "Start syncing account: " + acc.name + "/" + acc.type
                                            + ", authority: com.android.contacts");
                                }
                            }
                        }
                        break;
                    case MSG_CREATE_DEFAULT_CONTACT:
                        // Insert the default contact once, tracked in the contacts app preferences
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                    getContext().createPackageContext("com.android.htccontacts", Context.CONTEXT_INCLUDE_CODE));
                            if (prefs != null && !prefs.getBoolean("default_contact_initialized", false)) {
                                DefaultContactUtils.insertDefaultContact(getContext().getContentResolver(),
                                        getContext().getResources());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("default_contact_initialized", true);
                                editor.apply();
                            }
                        } catch (PackageManager.NameNotFoundException nnfe) {
                            Log.w("HtcContactsProvider2", "handle MSG_CREATE_DEFAULT_CONTACT", nnfe);
                        }
                        break;
                    case MSG_OBTAIN_MYCONTACT_RAWID:
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                startHandler();
                                if (mMessageHandler.hasMessages(MSG_END_HANDLER)) {
                                    mMessageHandler.removeMessages(MSG_END_HANDLER);
                                }
                                mMessageHandler.sendEmptyMessageDelayed(MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID, 1000L);
                                return false;
                            }
                        });
                        break;
                    case MSG_PRE_CATCH_SOCAIL_ID:
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                startHandler();
                                if (mMessageHandler.hasMessages(MSG_END_HANDLER)) {
                                    mMessageHandler.removeMessages(MSG_END_HANDLER);
                                }
                                if (mMessageHandler.hasMessages(MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT)) {
                                    mMessageHandler.removeMessages(MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT);
                                }
                                mMessageHandler.sendEmptyMessageDelayed(MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT, 0L);
                                return false;
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };
        mTestSyncToNetwork = false;
    }

    @Override
    protected Account getDefaultAccount() {
        Account account = super.getDefaultAccount();

        // Fall back to a virtual account when there is no default account
        if (null == account) {
            account = new Account("pcsc", "com.htc.android.pcsc");
        }
        return account;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onCreate() {
        Log.i("HtcContactsProvider2", "ContactsProvider onCreate E");

        // init SIM related functions
        initSIMContactsRelatedFunctions();

        boolean result = super.onCreate();
        mOpenHelper = getDatabaseHelper(getContext());

        if (mOpenHelper instanceof COpenHelper ) {
          try{
          mHtcOpenHelper =(HtcCustomOpenHelper) ((COpenHelper)mOpenHelper).getOpenHelperAdapterForName("HtcContacts").getDatabaseHelper();
          }catch(Exception e) {
              Log.e("HtcContactsProvider2","Unable to retrieve HtcCustomOpenHelper instance !!",e);

          }
        }

        NotificationUtils.init(getContext());
        updateNotification();

        // start tasks only after the database is initialized
        mTaskHandler.sendEmptyMessage(MSG_SCHEDULE_EVENT_CHECK);

        initSocialNetworkSyncFinishReciever();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        mTaskHandler.sendEmptyMessage(MSG_CREATE_DEFAULT_CONTACT);

        mTaskHandler.sendEmptyMessage(MSG_OBTAIN_MYCONTACT_RAWID);
        mTaskHandler.sendEmptyMessage(MSG_PRE_CATCH_SOCAIL_ID);

        broadcastContactsDbReadyIntent();

        autoUpdateGroupDisplayName();

        mIsCreateReady = true;

        Log.i("HtcContactsProvider2", "ContactsProvider onCreate X");

        return result;
    }

    private void updatePrefs(String prefsName, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(prefsName, value);
        editor.apply();
    }

    private void setLoginIdForSNAcoount(SQLiteDatabase db) {
        long facebook_mimetype_id = mDbHelper.getMimeTypeId("com.htc.socialnetwork.facebook/login");
        long flickr_mimetype_id = mDbHelper.getMimeTypeId("com.htc.socialnetwork.flickr/login");
        long plurk_mimetype_id = mDbHelper.getMimeTypeId("com.htc.socialnetwork.plurk/login");
        long twitter_mimetype_id = mDbHelper.getMimeTypeId("com.htc.htctwitter/login");
        Log.d("NOTE", "setLoginIdForSNAcoount: " + facebook_mimetype_id + ":" + flickr_mimetype_id + ":" + plurk_mimetype_id + ":" + twitter_mimetype_id);

        String selection = "mimetype_id" + " = " + facebook_mimetype_id
                + " OR " + "mimetype_id" + " = " + flickr_mimetype_id
                + " OR " + "mimetype_id" + " = " + plurk_mimetype_id
                + " OR " + "mimetype_id" + " = " + twitter_mimetype_id;

        Cursor c = db.query("data", new String[]{ "mimetype_id", "data.data1"},
                    selection, null, null, null, null);

        if(c != null)
        {
            while(c.moveToNext())
            {
                long type = c.getLong(0);
                String loginId = c.getString(1);
                if( type == facebook_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.facebook", loginId);
                }
                else if (type == flickr_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.flickr", loginId);
                }
                else if (type == plurk_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.plurk", loginId);
                }
                else if (type == twitter_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.htctwitter", loginId);
                }
            }
            c.close();
        }
    }

    public void initSIMContactsRelatedFunctions() {
        Context context = getContext();
        mHandler = new QueryHandler(context.getContentResolver());

        BroadcastReceiver simPbkReady = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("ss");
                    if (Utils.SpeedDial.SUPPORT_UPDATE_SIM
                            && "IMSI".equals(state))
                    {
                            Utils.SpeedDial.updateForSimChanged(getContext(),getTelephonyManager());
                    }
                    else if (state.equals("LOADED")) {
                        if (!mIsSIMLoadedOnce) {
                            try {
                                Log.d("HtcContactsProvider2", "INTENT_VALUE_SIM_LOADED");
                                requerySimContacts(0L);
                            } catch (SQLiteFullException e) {
                                Log.w("HtcContactsProvider2", "onReceive", e);
                            } catch (SQLiteException fe) {
                                Log.w("HtcContactsProvider2", fe);
                            }
                        }
                    }
                } else if ("android.intent.action.SIM_REFRESH".equals(action)) {
                    mIsSIMLoadedOnce = false;
                } else if ("android.intent.action.SIM_FILE_UPDATE".equals(action)) {
                    // 28474 is the ADN elementary file
                    int efId = intent.getIntExtra("extra", -1);
                    if (28474 == efId) {
                        mIsSIMLoadedOnce = false;
                        requerySimContacts(0L);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.intent.action.SIM_REFRESH");
        filter.addAction("android.intent.action.SIM_FILE_UPDATE");

        context.registerReceiver(simPbkReady, filter);

    }

    private void requerySimContacts(long lDelayMillis)
    {
       mSimContactsCount = -1;
       if (0 < lDelayMillis) {
           mHandler.sendEmptyMessageDelayed(MESSAGE_REQUERY_SIM_CONTACTS, lDelayMillis);
       } else {
           mHandler.sendEmptyMessage(MESSAGE_REQUERY_SIM_CONTACTS);
       }
    }

    @SuppressWarnings("unused")
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        final int match = sHtcUriMatcher.match(uri);
        switch (match) {
            case BLACKLIST_BLOCK_NUMBER: {
                long rowID = mDb.insert("blocked_number", "number", values);
                Uri result = ContentUris.withAppendedId(HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI, rowID);
                mNotifyDialerScheduler.notifyModifyContact(-1L);
                return result;
            }
            case BLACKLIST_PASSWORD_2: {
                mDb.delete("blacklist_password", null, null);
                long rowID = mDb.insert("blacklist_password", "password", values);
                Uri result = ContentUris.withAppendedId(HtcContactsContract.BLACKLIST_PASSWORD.CONTENT_URI, rowID);
                return result;
            }
            case IP_DIAL_LIST: {
                ContentValues newValues = new ContentValues(values);
                long rowID = mDb.insert("ip_dial", "number", newValues);
                Uri result = ContentUris.withAppendedId(uri, rowID);
                return result;
            }
            case SUGGEST_EXCEPTION: {
                long rowID = mDb.insert("suggest_exception", null, values);
                Uri result = ContentUris.withAppendedId( HtcContactsContract.SuggestException.CONTENT_URI,  rowID);
                return result;
            }
            case BLACKLIST_SIM_TABLE: {
                long contact_id = ContentUris.parseId(uri);
                // Look up the SIM record number of the contact
                mQueryRecordNumByContactId.bindLong(1, contact_id);
                long recordNum = -1;
                try {
                    recordNum = mQueryRecordNumByContactId.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                    // no SIM record for this contact
                }
                String SimSerialNumber = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
                if (recordNum > 0 && !TextUtils.isEmpty(SimSerialNumber)) {
                    ContentValues values1 = new ContentValues();
                    values1.put("serial_number", SimSerialNumber);
                    values1.put("record_number", recordNum);
                    long rowID = mDb.insert("blocked_sim_contact", null, values1);
                    Uri result = ContentUris.withAppendedId(HtcContactsContract.BLOCKED_SIM.CONTENT_URI, rowID);
                    return result;
                }
                return null;
             }
            case CREATE_MYCONTACT_IF_NOT_EXISTS: {
                Log.d("HtcContactsProvider2","insertInTransaction CREATE_MYCONTACT_IF_NOT_EXISTS");
                long lMyContactRawId = HtcCustomOpenHelper.createMyContactIfNotExists(mDb);
                Log.d("HtcContactsProvider2","insertInTransaction CREATE_MYCONTACT_IF_NOT_EXISTS lMyContactRawId: " + lMyContactRawId);
                Uri result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,lMyContactRawId);
                return result;
            }
            case SIM_IMPORT_ALL:
                Log.d("SIM", "start import all");
                String accoutName =  values.getAsString("account_name");
                String accountType = values.getAsString("account_type");
                Account account = new Account(accoutName,accountType);
                mHandler.startQuery(TOKEN_IMPORT_SIM_QUERY,account, IccContract.IccPhonebook.CONTENT_URI, IccContract.IccPhonebook.COLUMN_NAMES, null, null, null);
                return null;

        }
        Uri parentUri = super.insertInTransaction(convertToParentAuthority(uri), values);
        return convertFromParentAuthority(parentUri);
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs) {
        int count;
        switch (sHtcUriMatcher.match(uri)) {
            case BLACKLIST_PASSWORD_2:
                count = mDb.delete("blacklist_password", selection, selectionArgs);
                break;
            case IP_DIAL_LIST:
                count = mDb.delete("ip_dial", selection, selectionArgs);
                break;
            case SUGGEST_EXCEPTION:
                count = mDb.delete("suggest_exception", selection, selectionArgs);
                break;
            //delete a group together with its memberships
            case GROUPS_DEVICE:
                long groupId = ContentUris.parseId(uri);
                long groupMembershipMimetypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/group_membership");
                // Memberships store the group _id in data1. They are removed before the group row
                // so that no membership is left pointing at a deleted id.
                mDb.delete("data", "mimetype_id" + "=" + groupMembershipMimetypeId + " AND " + "data1" + "=" + groupId, null);
                count = mDb.delete("groups", "_id=" + groupId, null);
                break;
            //delete data row of group_membership type.
            case GROUPS_MEMBER_BY_NAME:
                HashMap<String, String> mProjectionMap = new HashMap();
                mProjectionMap.put("_id", "data._id" + " as " + "_id");
                mProjectionMap.put("mimetype", "mimetype");
                mProjectionMap.put("raw_contact_id", "raw_contact_id");
                mProjectionMap.put("data1", "data1");
                // The groups join matches only group_membership rows, where data1 holds the group
                // id. This lets the selection filter on group columns.
                String tables = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)" + " LEFT OUTER JOIN packages ON (" + "data" + "." + "package_id" + " = " + "packages" + "." + "_id" + ") " + "LEFT OUTER JOIN groups   ON (mimetypes.mimetype='vnd.android.cursor.item/group_membership'       AND groups._id = data.data1) ";
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(tables);
                Cursor c = qb.query(mDb, ContactsProvider2.DataDeleteQuery.CONCRETE_COLUMNS, selection, selectionArgs, null, null, null, null);
                ContactsProvider2.DataRowHandler handler = getDataRowHandler("vnd.android.cursor.item/group_membership");
                count = 0;
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // Index 2 of CONCRETE_COLUMNS is read as the raw contact id.
                            // Reordering that array would mark the wrong contact dirty.
                            long rawContactId = c.getLong(2);
                            // The raw contact is marked dirty before its membership row goes, so
                            // sync sees the change.
                            setRawContactDirty(rawContactId);
                            count += handler.delete(mDb, c);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (count > 0) {
                    boolean syncToNetwork;
                    boolean callerIsSyncAdapter = readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
                    if (callerIsSyncAdapter) {
                        syncToNetwork = false;
                    } else {
                        syncToNetwork = true;
                    }
                    // Network sync is requested only for changes made outside a sync adapter, so
                    // adapter writes are not echoed back. The |= keeps an earlier request alive.
                    mSyncToNetwork |= syncToNetwork;
                }
                break;
            //delete all group memberships of a raw contact
            case GROUPS_MEMBER:
                long contactId = ContentUris.parseId(uri);
                long groupmidetypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/group_membership");
                count = mDb.delete("data", "mimetype_id" + "=" + groupmidetypeId + " AND " + "raw_contact_id" + "=" + contactId, null);
                break;
            //delete non-system groups outside DeviceOnly and their thumbnails.
            case GROUP_WITH_FAVORITE:
                count = 0;
                Uri deleteUri = ContactsContract.Groups.CONTENT_URI;
                String GROUP_THUMBNAIL_COL_ID = "_id";
                String GROUP_THUMBNAIL_COL_TITLE = "title";
                String GROUP_THUMBNAIL_COL_ACCOUNT_TYPE = "account_type";
                String GROUP_THUMBNAIL_COL_ACCOUNT_SYSTEM_ID = "system_id";
                HashSet<String> deleteSet = new HashSet();
                Cursor c_delete = mDb.query("groups",
                        new String[]{GROUP_THUMBNAIL_COL_ID, GROUP_THUMBNAIL_COL_TITLE, GROUP_THUMBNAIL_COL_ACCOUNT_TYPE, GROUP_THUMBNAIL_COL_ACCOUNT_SYSTEM_ID},
                        selection, selectionArgs, null, null, null);
                boolean isForceDelete = false;
                try {
                    while (c_delete.moveToNext()) {
                        String system_id = c_delete.getString(3);
                        String account_type = c_delete.getString(2);
                        String title = c_delete.getString(1);
                        // Only groups with no system_id outside the DeviceOnly account are
                        // deleted, and a null account_type counts as not DeviceOnly. Matching rows
                        // that fail this test are skipped and not counted.
                        if (system_id == null && (account_type == null || !account_type.equals("DeviceOnly"))) {
                            if (title != null) {
                                // A set keeps one entry per title, so each thumbnail file is
                                // removed once even if several deleted groups share a title.
                                // Groups with a null title have no file to remove.
                                deleteSet.add(title);
                            }
                            int number = deleteGroup(deleteUri, c_delete.getLong(0), isForceDelete);
                            count += number;
                        }
                    }
                } finally {
                    c_delete.close();
                }
                // Thumbnail files are removed only after the cursor is closed and all group rows
                // are deleted.
                for (String deleteName : deleteSet) {
                    ThumbnailUtils.GroupThumbnail.deleteGroupThumbnail(getContext(), deleteName);
                }
                if (count > 0) {
                    boolean callerIsSyncAdapter_delete = readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
                    mSyncToNetwork |= callerIsSyncAdapter_delete ? false : true;
                }
                break;
            case EVENT_INSTANCE:
                count = mDb.delete("event_instance", selection, selectionArgs);
                break;
            case EVENT_INSTANCE_BELONG_CONTACT:
                long eventContactId = ContentUris.parseId(uri);
                // A non-positive contact id removes nothing and returns 0.
                if (eventContactId <= 0 ) {
                    count = 0;
                    break;
                }
                String instanceSelection;
                if (!TextUtils.isEmpty(selection)) {
                    // The caller's selection is wrapped in parentheses so that an OR inside it
                    // cannot escape the contact restriction. The LEFT JOINs give a null contact_id
                    // to instances whose data row or raw contact is gone, so such instances never
                    // match.
                    instanceSelection = "(" + selection + ") AND _id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id" + " WHERE " + "raw_contacts" + "." + "contact_id" + "=" + eventContactId + ")";
                } else {
                    instanceSelection = "_id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id" + " WHERE " + "raw_contacts" + "." + "contact_id" + "=" + eventContactId + ")";
                }
                count = mDb.delete("event_instance", instanceSelection, selectionArgs);
                // The notification is refreshed only when some instance row actually changed.
                if (count > 0) {
                    updateNotification();
                }
                break;
            case BLACKLIST_BLOCK_NUMBER:
                // The dialer is told about the change with -1 before the delete runs, even when no
                // row is removed.
                mNotifyDialerScheduler.notifyModifyContact(-1);
                count = mDb.delete("blocked_number", selection, selectionArgs);
                break;
            case BLACKLIST_SIM_TABLE:
                long contact_id = ContentUris.parseId(uri);
                mQueryRecordNumByContactId.bindLong(1, contact_id);
                long record_number = -1;
                try {
                    // When no row matches, SQLiteDoneException is thrown and record_number stays
                    // -1, so nothing is deleted.
                    record_number = mQueryRecordNumByContactId.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                }
                TelephonyManager Tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String serial_number = Tm.getSimSerialNumber();
                // A row is deleted only with a positive record number and a readable SIM serial.
                // Otherwise the count is 0 and entries for other SIMs are left alone.
                if (record_number > 0 && !TextUtils.isEmpty(serial_number)) {
                    count = mDb.delete("blocked_sim_contact", new StringBuilder("serial_number").append(" = '").append(serial_number).append("' AND ").append("record_number").append(" = ").append(record_number).toString(), null);
                    break;
                }
                count = 0;
                break;
            default:
                count = super.deleteInTransaction(convertToParentAuthority(uri), selection, selectionArgs);
                break;
        }
        return count;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        int count = 0;
        int match = sHtcUriMatcher.match(uri);
        // Read once here for all cases. It is used only by the favorite case below.
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
        switch (match) {
            case CONTACT_UPDATE_INFO:
                //update contact table need notify dialer.
                long contact_id_notify = ContentUris.parseId(uri);
                count = mDb.update("contacts", values, new StringBuilder("_id").append("=").append(contact_id_notify).toString(), null);
                // The dialer is notified only when the contact row really changed.
                if (count > 0) {
                    mNotifyDialerScheduler.notifyModifyContact(contact_id_notify);
                    break;
                }
                break;
            case SPEED_DIAL_LIST:
                count = mDb.update("speed_dial", values, selection, null);
                break;
            case SPEED_DIAL_ID:
                count = updateSpeedDial(uri, values);
                break;
            case EVENT_INSTANCE:
                count = mDb.update("event_instance", values, selection, selectionArgs);
                break;
            case EVENT_INSTANCE_BELONG_CONTACT:
                long mEventContactId = ContentUris.parseId(uri);
                if (mEventContactId <= 0) {
                    count = 0;
                    break;
                }
                String updateInstanceSelection;
                if (!TextUtils.isEmpty(selection)) {
                    updateInstanceSelection = "(" + selection + ") AND " + "_id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id " + "WHERE " + "raw_contacts" + "." + "contact_id" + "=" + mEventContactId + ")";
                } else {
                    updateInstanceSelection = "_id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id " + "WHERE " + "raw_contacts" + "." + "contact_id" + "=" + mEventContactId + ")";
                }
                count = mDb.update("event_instance", values, updateInstanceSelection, selectionArgs);
                if (count > 0) {
                    updateNotification();
                }
                break;
            case CONTACT_FAVORITE:
                count = setContactsAsFavorite(uri, values, selection, selectionArgs);
                if (count > 0) {
                    mSyncToNetwork |= callerIsSyncAdapter ? false : true;
                }
                break;
            case CONTACT_UPDATE_VISIBLE_GROUP:
                // Reports one row changed without touching the database.
                count = 1;
                break;
            //update group thumbnail
            case GROUP_WITH_FAVORITE:
                String newTitle = values.getAsString("title");
                byte[] newPhoto = values.getAsByteArray("photo");
                if (values.containsKey("photo") || values.containsKey("title")) {
                    // Grouping by title visits each distinct title once, so groups sharing a title
                    // cause one file operation, not several.
                    Cursor titleCursor = mDb.query("groups", new String[]{"title"}, selection, selectionArgs, "title", null, null);
                    if (titleCursor != null) {
                        try {
                            while (titleCursor.moveToNext()) {
                                String groupTitle = titleCursor.getString(0);
                                // The thumbnail file is keyed by title, so it is renamed before
                                // any photo is written. The photo then lands under the new name. A
                                // null newTitle leaves the name as it is.
                                if (!(newTitle == null || newTitle.equals(groupTitle))) {
                                    ThumbnailUtils.GroupThumbnail.renameThumbnailFile(getContext(), groupTitle, newTitle);
                                    groupTitle = newTitle;
                                }
                                if (values.containsKey("photo")) {
                                    // A null or zero-length photo removes the thumbnail instead of
                                    // writing an empty one.
                                    if (newPhoto != null && newPhoto.length != 0) {
                                        ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(getContext(), groupTitle, newPhoto);
                                    } else {
                                        ThumbnailUtils.GroupThumbnail.deleteGroupThumbnail(getContext(), groupTitle);
                                    }
                                }
                            }
                        } finally {
                            titleCursor.close();
                        }
                    }
                }
                // File changes above happen before the group rows are updated. The same values are
                // then applied through updateGroups.
                count = updateGroups(ContactsContract.Groups.CONTENT_URI, values, selection, selectionArgs, false);
                break;
            case GROUP_FAVORITE:
                String mFavoriteGroupTitle = "Favorite_8656150684447252476_6727701920173350445";
                ContentValues favoriteGroupValue = new ContentValues();
                if (values.containsKey("photo")) {
                    newPhoto = values.getAsByteArray("photo");
                    favoriteGroupValue.put("photo", newPhoto);
                    // Only the fixed favorite group row of the given account name with type
                    // DeviceOnly is updated. Both literals are escaped.
                    mDb.update("groups", favoriteGroupValue, "title = " + DatabaseUtils.sqlEscapeString(mFavoriteGroupTitle) + "  AND " + "account_name" + " = " + DatabaseUtils.sqlEscapeString("HTC") + "  AND " + "account_type" + " = " + DatabaseUtils.sqlEscapeString("DeviceOnly"), null);
                }
                if (values.containsKey("photo")) {
                    newPhoto = values.getAsByteArray("photo");
                    if (newPhoto == null || newPhoto.length == 0) {
                        ThumbnailUtils.GroupThumbnail.deleteGroupThumbnail(getContext(), mFavoriteGroupTitle);
                    } else {
                        ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(getContext(), mFavoriteGroupTitle, newPhoto);
                    }
                }
                // Returns 1 even when values holds no photo and nothing was changed.
                count = 1;
                break;
            default:
                count = super.updateInTransaction(convertToParentAuthority(uri), values,
                        selection, selectionArgs);
                break;
        }
        return count;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        ArrayList<Account> accontList = new ArrayList();
        for (Account acc : accounts) {
            // Only com.google accounts are collected and checked. Other types go to the parent
            // unchanged.
            if (acc.type.equals("com.google")) {
                accontList.add(new Account(acc.name, acc.type));
                int issynble = ContentResolver.getIsSyncable(acc, "com.android.contacts");
                Log.i("SyncTest", "'" + acc.name + "' type:" + acc.type + "/" + "com.android.contacts" + " isSyncable: " + issynble);
                // A syncable state of -1 means it has not been set yet, so MSG_SET_GOOGLE_SYNCABLE is
                // posted after one second to handle that account.
                if (issynble == -1) {
                    mTaskHandler.sendMessageDelayed(mTaskHandler.obtainMessage(MSG_SET_GOOGLE_SYNCABLE, new Account(acc.name, acc.type)), 1000);
                }
            }
        }
        // The parent runs after the scan, so the delayed messages are queued first.
        super.onAccountsUpdated(accounts);
        int newCount = accounts.length;
        Log.i("SyncTest", "Account count - old: " + accountCount + ", new: " + newCount);
        // accountCount is static and starts at 0, so the first call with any account schedules
        // MSG_MANUAL_SYNC. Removing accounts only lowers the stored count. The list sent with the
        // message holds only com.google accounts.
        if (newCount > accountCount) {
            mTaskHandler.sendMessageDelayed(mTaskHandler.obtainMessage(MSG_MANUAL_SYNC, accontList), 5000L);
        }
        accountCount = newCount;
    }

		@Override
		protected Cursor queryLogged(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			waitAccess(uri);
			if (VERBOSE_LOGGING) {
				Log.v("HtcContactsProvider2", "query: " + uri);
			}

			long initTimer = System.currentTimeMillis();

			int queryPass = 0;
			Cursor c = null;

			try {
				final SQLiteDatabase db = mDbHelper.getReadableDatabase();
				final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				String groupBy = null;
				String limit = getLimit(uri);
				boolean isHandleByHere = true;
				Log.d("HtcContactsProvider2", "query = " + uri);
				final int match = sHtcUriMatcher.match(uri);
				Log.v("HtcContactsProvider2", "query match=  " + match + "  for " + uri);
				switch (match) {

				case 1008: {
					setTablesAndProjectionMapForContacts(qb, uri, projection);
					List<String> pathSegments = uri.getPathSegments();
					final int segmentCount = pathSegments.size();
					if (segmentCount > 2) {
						qb.appendWhere("_id IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN "
								+ "(SELECT data.raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) "
								+ "WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1  IN "
								+ "(SELECT groups._id FROM groups WHERE title=?)))");
						String groups = uri.getLastPathSegment();
						selectionArgs = insertSelectionArg(selectionArgs, groups);
					}
				}
					break;
				case 14000:
					qb.setTables("contacts");
					qb.setProjectionMap(sLiveFoldersProjectionMap);
					qb.appendWhere("   NOT (   ext_account_Type='DeviceOnly'    )  ");
					break;
				case 14001:
					qb.setTables("contacts");
					qb.setProjectionMap(sLiveFoldersProjectionMap);
					qb.appendWhere("   NOT (   ext_account_Type='DeviceOnly'    )  "
							+ "  AND has_phone_number=1");
					break;
				case BLACKLIST:
					qb.setProjectionMap(sSimpleContactsListProjectionMap);
					qb.setTables(" (  SELECT _id,display_name,starred,photo_id,in_visible_group,lookup,has_phone_number,status_update_id,ext_account_Type,sort_key FROM view_htc_contacts WHERE send_to_voicemail = 1 UNION ALL " 
							+" SELECT _id AS _id,number AS display_name,NULL AS starred,-1 AS photo_id,NULL AS in_visible_group,NULL AS lookup,1 AS has_phone_number,NULL AS status_update_id,'block_number' AS ext_account_Type,number AS sort_key" 
							+" FROM blocked_number ORDER BY sort_key COLLATE LOCALIZED ASC "
							+ " ) ");
					break;
				case BLACKLIST_CANDIDATE:
					qb.setProjectionMap(sSimpleContactsListProjectionMap);
					qb.setTables(" (  SELECT _id,display_name,starred,photo_id,in_visible_group,lookup,has_phone_number,status_update_id,ext_account_Type,sort_key FROM view_htc_contacts "
							+" WHERE send_to_voicemail = 0"
							+" ORDER BY sort_key COLLATE LOCALIZED ASC "
							+ " ) ");
					break;
				case BLACKLIST_PASSWORD_2:
					qb.setTables("blacklist_password");
					break;
				case BLACKLIST_BLOCK_NUMBER:
					qb.setTables("blocked_number");
					break;
				case IP_DIAL_LIST: {
					Cursor cc = db.rawQuery("SELECT _id, number FROM ip_dial;", null);
					if (cc != null) { 
						cc.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://com.android.contacts/ip_dial"));
					}
					c = cc;
					return c;
				}
				case SUGGEST_EXCEPTION:
					qb.setTables("suggest_exception");
					break;
				case SUGGEST_FILTER:{
					final long contactId = Long.parseLong(uri.getPathSegments().get(1));
					String filter = null;
					if (uri.getPathSegments().size() > 3) {
						filter = uri.getPathSegments().get(3);
					}
					int maxSuggestions;
					if (limit != null) {
						maxSuggestions = Integer.parseInt(limit);
					} else {
						maxSuggestions = 5;
					}

					// setup column projection map
					qb.setTables("contacts");
					qb.setProjectionMap(sSimpleContactsListProjectionMap);
					qb.appendWhere(selection);
					c = mContactAggregator.HtcQueryAggregationSuggestions(qb, projection, contactId,
							maxSuggestions, filter, selectionArgs);
					return c;
				}
				case QUERY_DIALER_CALLLOGS:
					qb.setTables(
							"(" +
							"SELECT _id, number, date, type, NULL AS contact_id, callType, COUNT(_id) AS contactTimes " +
							"FROM calls " +
							"WHERE (raw_contact_id IS NULL OR 0 = raw_contact_id) AND number NOT IN ('-1', '-2', '-3', '-4', '-5') " +
							"GROUP BY SUBSTR(number, -8) " +

							"UNION ALL " +

							"SELECT *, COUNT(contact_id) AS contactTimes " +
							"FROM ( " +
							    "SELECT calls._id AS _id, number, date, type, contact_id, callType " +
							    "FROM calls " +
							    "INNER JOIN raw_contacts " +
							    "ON (raw_contact_id IS NOT NULL AND 0 < raw_contact_id AND number NOT IN ('-1', '-2', '-3', '-4', '-5') " +
							    "AND raw_contacts._id = raw_contact_id) " +
							    "ORDER BY date" +
							") " +
							"GROUP BY contact_id" +
							")");

					qb.setProjectionMap(sDialerCallLogProjectionMap);
					break;

				case QUERY_DIALER_CONTACTS:
					qb.setTables("contacts");
					qb.setProjectionMap(sDialerContactProjectionMap);
					if (null == selection)
						qb.appendWhere("has_phone_number = 1");
					break;

				case QUERY_DIALER_PHONES:
					if (phoneMimeTypeId == -1) {
						phoneMimeTypeId = mOpenHelper
								.getMimeTypeId("vnd.android.cursor.item/phone_v2");
					}
					qb
							.setTables("data"
									+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)");
					qb.setProjectionMap(sDialerPhoneProjectionMap);
					qb.appendWhere("mimetype_id = " + phoneMimeTypeId);
					break;

				case QUERY_DIALER_NAME_PATTERN:
					qb.setTables("contacts");
					if (uri.getLastPathSegment().equals("zh_CN"))
						qb.setProjectionMap(sDialerNamePatternCnProjectionMap);
					else if (uri.getLastPathSegment().equals("zh_HK"))
						qb.setProjectionMap(sDialerNamePatternHkProjectionMap);
					else
						qb.setProjectionMap(sDialerNamePatternTwProjectionMap);
					qb.appendWhere("display_name != namePattern");
					break;
				case CONTACTS_WITH_DATA:
			    setQueryContactWithData(qb, uri);
			    break;
			  
				case CONTACTS_LIST: {
					setTablesAndProjectionMapForContacts(qb, uri, projection);
					if (!TextUtils.isEmpty(selection)) {
						String includeMyContactCause = HtcContactsContract.Contacts
								.includeMyContactClause("");
						// a selection that already carries the my-contact clause is left untouched
						if (!selection.contains(includeMyContactCause)) {
							// rows of any account except DeviceOnly, or rows without account
							final String firstselection = "ext_account_Type<>'DeviceOnly'";
							final String subselection = "ext_account_Type IS NULL ";
							selection = "(" + selection + ")" + " AND "
							+ " (" + "( " + firstselection + " ) OR" + " ( " + subselection
							+ " ) " + ")";
						}
					} else {
						// rows of any account except DeviceOnly, or rows without account
						final String firstselection = "ext_account_Type<>'DeviceOnly'";
						final String subselection = "ext_account_Type IS NULL ";
						selection = " (" + "( " + firstselection + " ) OR" + " ( " + subselection
							+ " ) " + ")";
					}

					Log.v("HtcContactsProvider2", "selection: " + selection);
				}
					break;
				case MMS_JOINQUERY: {
					if (null == selection) {
						return null;
					}

					StringBuilder where = new StringBuilder();
					where.append("SELECT a1._id, a1.person, a1.type, "
							+ "a1.data, a1.label,a2.name, " + "a1.kind FROM "
							+ "contact_methods a1, people a2 "
							+ "where (a1.person = a2._id) AND ");
					where.append(selection);
					where.append("ORDER BY name, type desc");
					final Cursor cursora = db.rawQuery(where.toString(), null);

					where = new StringBuilder();
					final String mPhonesWhere = "((a2.name LIKE " + selectionArgs[0] + ") OR "
							                   + "(a2.name LIKE " + selectionArgs[1] + ") OR "
							                   + "(REPLACE(REPLACE(REPLACE(REPLACE(number, ' ', ''), '(', ''), ')', ''), '-', '') LIKE " + selectionArgs[0] + ")) ";
					where.append("SELECT a1._id, a1.person, a1.type, "
							+ "a1.number, a1.label,a2.name " + "FROM "
							+ "phones a1, people a2 "
							+ "where (a1.person = a2._id) AND ");
					where.append(mPhonesWhere);
					where.append("ORDER BY name, type desc");
					final Cursor cur = db.rawQuery(
							where.toString(), null);

					c = new MergeCursor(new Cursor[] { cur, cursora });
					return c;
				}
				case CONTACTS_FILTER_LIST: {
					setTablesAndProjectionMapForContacts(qb, uri, projection);
					List<String> pathSegments = uri.getPathSegments();
					final int segmentCount = pathSegments.size();
					if (segmentCount > 2) {
						String contactId = uri.getLastPathSegment();
						StringBuilder contactSelect = new StringBuilder();
						contactSelect.append("_id IN ");
						appendContactFilterAsNestedQuery(contactSelect,
								contactId);
						qb.appendWhere(contactSelect.toString());
					}
				}
					break;
				case SIMPLE_DATA_ROW_CONTACTS_JOIN_CONTACT_ID: {
					long contactId = Long.parseLong(uri.getPathSegments().get(1));
					qb.setTables("data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
								+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)");
					qb.appendWhere("contact_id=" + contactId);
					qb.setProjectionMap(sSimpleDataRawContacts);
				}
					break;
				case SIMPLE_DATA_ROW_CONTACTS_JOIN_GRUOP_NAME: {
					String groupName = uri.getPathSegments().get(1);
					
					if ( !TextUtils.isEmpty(groupName) ) {
					    groupName = Uri.decode(groupName);
					}

					String allTables = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id AND "
							+ "(mimetype='vnd.android.cursor.item/email_v2' OR "
							+ "mimetype='vnd.android.cursor.item/phone_v2' OR "
							+ "mimetype='vnd.android.cursor.item/htc_event_v2' OR "
							+ "mimetype='vnd.android.cursor.item/group_membership')"
							+ " )"
							+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE starred=1 AND deleted=0)  ";

					if (TextUtils.isEmpty(groupName) || !groupName.equals("Favorite_8656150684447252476_6727701920173350445")) {
					    groupName = DatabaseUtils.sqlEscapeString(groupName);	
					    allTables = String.format(
							"data JOIN mimetypes ON (data.mimetype_id = mimetypes._id AND "
							+ "(mimetype='vnd.android.cursor.item/email_v2' OR "
							+ "mimetype='vnd.android.cursor.item/phone_v2' OR "
							+ "mimetype='vnd.android.cursor.item/htc_event_v2' OR "
							+ "mimetype='vnd.android.cursor.item/group_membership')"
							+ " )"
							+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
							+ " WHERE deleted=0 AND "
							+ "raw_contact_id IN ("
							+ " SELECT data.raw_contact_id FROM data "
							+ "JOIN mimetypes"
							+ " ON (data.mimetype_id=mimetypes._id AND mimetype='vnd.android.cursor.item/group_membership')"
							+ " AND data1 in (SELECT groups._id from groups where title=%s))", groupName);
                   	}
					
					qb.setTables(allTables);
					qb.setProjectionMap(sSimpleDataRawContacts);
				}
					break;
				case CONTACT_HAS_DATA:
				case CONTACT_HAS_DATA_FILTER: {
					String mimeType = null;
					String filterStr = null;
					if (match == CONTACT_HAS_DATA) {
						mimeType = uri.getLastPathSegment();
					} else {
						mimeType = uri.getPathSegments().get(2);
						filterStr =  uri.getPathSegments().get(3);
					}

					final long mimetypd_id = getMimetypeIdByType(mimeType);
					if (mimetypd_id <= 0) {
						return null;
					}
					String selectionInCludeData = String.format("_id IN (  SELECT contacts._id  FROM contacts "
							+ "inner join raw_contacts on (raw_contacts.contact_id = contacts._id) "
							+ "inner join data  on (raw_contacts._id = data.raw_contact_id) "
							+ "WHERE mimetype_id = %d  ) ", mimetypd_id);
					String excludeMyContacct = " (    NOT (   ext_account_Type='DeviceOnly'    )   ) ";	
					String selectStr = null;
					if (TextUtils.isEmpty(selectStr)) {
						selectStr = selectionInCludeData + "  AND " + excludeMyContacct;
					} else {
						selectStr = selectStr + " AND ( " + selectionInCludeData + "  AND " + excludeMyContacct + " ) ";
					}
					if (!TextUtils.isEmpty(filterStr)) {
                        StringBuffer sb = new StringBuffer();
                        if (bCrossLinkedContactNameSearch) {
                            appendFilterNameSQL(sb, filterStr, "_id", "display_name");
                        } else {
                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "display_name");
                        }
                        selectStr = selectStr + " AND " + sb.toString();
                    }
					
					qb.setTables(mHtcOpenHelper.getContactView());
					qb.appendWhere(selectStr);
				}
					break;
				case SIMPLE_CONTACT_LIST:
				case SIMPLE_CONTACT_LIST_FILTER: {
					limit = uri.getQueryParameter("limit");
					String excludeSIM = uri.getQueryParameter("excludeSIM");
					
					if (null != limit) {
						try {
							Integer.parseInt(limit);
						} catch (NumberFormatException e) {
							// no limit.
							limit = null;
						}
					}
					
					boolean exlcue = false;
					if ( excludeSIM  != null ) {
						exlcue = Boolean.parseBoolean(excludeSIM);
					} else {
						exlcue = false;
					}
					String selectionStr = null;
					if ( exlcue ) {
						selectionStr = EXCLUDE_SIM;
					} else {
						selectionStr = null;
					}

					if (match == SIMPLE_CONTACT_LIST_FILTER) {								
						String filterStr =  uri.getLastPathSegment();	
						StringBuffer sb = new StringBuffer();
						if (bCrossLinkedContactNameSearch) {
						    appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");	
						} else {
						    appendFilterNameSQL(sb, filterStr, "contacts.name_raw_contact_id", "contacts.display_name");
						}
						if ( selectionStr != null ) {
							selectionStr = selectionStr + " AND " + sb.toString() ;
						} else {
							selectionStr = sb.toString();	
						}
					}
					
					if ( !TextUtils.isEmpty(selectionStr) ) {
					    qb.appendWhere(selectionStr);
					}
					qb.setProjectionMap(sSimpleContactsListProjectionWithSortKeyMap);
					qb.setTables(mHtcOpenHelper.getContactView() + " AS contacts");
					final String sqlstat = qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, limit);
					Log.v("HtcContactsProvider2", "SIMPLE_CONTACT_LIST: " + sqlstat);
				}
					break;
				case DISPLAY_NAME_LOOKUP:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/name'");

					// name contact...
					if( uri.getPathSegments().size() >2){
					    qb.appendWhere(" AND data1 LIKE ");
					    qb.appendWhereEscapeString(uri.getLastPathSegment());
					}
					break;
				case PHONE_LOOKUP:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/phone_v2'");
					if( uri.getPathSegments().size() >2){
						qb.appendWhere(" AND data1 LIKE ");
						qb.appendWhereEscapeString(uri.getLastPathSegment());
					}
					break;
				case EMAILS_LOOKUP:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/email_v2'");
					if( uri.getPathSegments().size() >2){
						qb.appendWhere(" AND data1 LIKE ");
						qb.appendWhereEscapeString(uri.getLastPathSegment());
					}
					break;
				case CONTACT_FAVORITE: {
					Log.v("HtcContactsProvider2", "CONTACT_FAVORITE E");
					String selectStr = " ( starred = 1   )  ";
					qb.setTables(mHtcOpenHelper.getContactView());
					qb.appendWhere(selectStr);
					Log.v("HtcContactsProvider2", "CONTACT_FAVORITE X");
				}
					break;
				case PHONE_LOOKUP_NUMBER_EQUAL:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/phone_v2'");
					if( uri.getPathSegments().size() >2){
						final String number = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
						
						StringBuilder where = new StringBuilder();
			            where.append(
			                " AND ");
			            where.append("PHONE_NUMBERS_EQUAL");
			            where.append('(');
			            where.append("data1");
			            where.append(',');
			            where.append(number);
			            where.append(')');
			            
			            String contactid = uri.getQueryParameter("contact_id");
			            if (!TextUtils.isEmpty(contactid)) {
			                where.append(" AND ");
			                where.append("contact_id");
			                where.append('=');
			                DatabaseUtils.appendEscapedSQLString(where, contactid);
			            }
			            
			            String tyoe = uri.getQueryParameter("type");
			            if (!TextUtils.isEmpty(tyoe)) {
			                where.append(" AND ");
			                where.append("data2");
			                where.append('=');
			                DatabaseUtils.appendEscapedSQLString(where, tyoe);
			            }
			            
            			qb.appendWhere(where.toString());
					}
					break;
				case SIMPLE_SOCIAL_NETWORK_DATA_ROW_CONTACTS_JOIN_CONTACT_ID: {
					final long contactId = Long.parseLong(uri.getPathSegments().get(1));

					String allTables =
						"data JOIN mimetypes ON (data.mimetype_id = mimetypes._id" +
						") JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)";

					qb.setTables(allTables);
					qb.appendWhere("contact_id=" + contactId);
					qb.setProjectionMap(sSimpleSocialNetworkDataRawContacts);
				}
					break;
				case QUERY_MYCONTACT_IDS_CACHE: {
					final Bundle bundleMyContactIds = HtcCustomOpenHelper.getMyContactIds(mOpenHelper.getReadableDatabase());
					if (bundleMyContactIds != null && bundleMyContactIds.containsKey("_id")
							&& bundleMyContactIds.containsKey("contact_id")) {
						ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
						ArrayList<Object> row = new ArrayList<Object>();
						row.add(bundleMyContactIds.getLong("_id", -1));
						row.add(bundleMyContactIds.getLong("contact_id", -1));
						rows.add(row);

						MatrixCursor m = new MatrixCursor(new String[] { "_id", "contact_id" });
						for (ArrayList<Object> list : rows) {
							m.addRow(list);
						}
						c = m;
						break;
					}
					return null;
				}
				case SIM_RECORD_NUMBER: {
					long contactIdToQuery = ContentUris.parseId(uri);
					mQueryRecordNumByContactId.bindLong(1, contactIdToQuery);
					long recordNum = -1;
					try {
						recordNum = mQueryRecordNumByContactId.simpleQueryForLong();
					} catch (SQLiteDoneException e) {
						// no record number for this contact, keep -1
					}
					ArrayList<Long> resultArray = new ArrayList<Long>(1);
					if (recordNum > 0) {
						resultArray.add(recordNum);
					}
					ArrayList<ArrayList<Long>> result = new ArrayList<ArrayList<Long>>(1);
					if (resultArray.size() > 0) {
						result.add(resultArray);
					}
					MatrixCursor m = new MatrixCursor(com.htc.provider.IccContract.IccPhonebook.RECORD_COLUMN_NAMES);
					for (ArrayList<Long> row : result) {
						m.addRow(row);
					}
					c = m;
					return c;
				}
				case G_GROUP_SUMMARY_BY_TITLE:
				case G_GROUP_NAME_BY_TITLE:
				case G_GROUP_SUMMARY_SEARCH:
				case G_GROUP_NAME_SEARCH: {
					String pattern = null;
					if (match == G_GROUP_SUMMARY_SEARCH || match == G_GROUP_NAME_SEARCH) {
						pattern = uri.getLastPathSegment();
					}
					
					if (match == G_GROUP_NAME_BY_TITLE) {
						Log.v("HtcContactsProvider2", "G_GROUP_NAME_BY_TITLE");
					} else {
						Log.v("HtcContactsProvider2", "G_GROUP_SUMMARY_BY_TITLE");
					}
					final String projection1  =   "  _id , title , system_id , deleted , photo ,  summ_count  ";
					sortOrder = null;
					String sqlstring = null;
					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final int conditions = match;
					
                    String favorite_display = ContactsUtility.getDisplayGroupName(
                                        getContext(), "Favorite_8656150684447252476_6727701920173350445"); 
                    favorite_display = DatabaseUtils.sqlEscapeString(favorite_display);

                    if (G_GROUP_NAME_BY_TITLE != conditions) {
                        sqlstring = String.format("  SELECT  groups._id as _id, title, MAX(system_id) as system_id, groups.deleted as deleted ,photo , COUNT( DISTINCT contact_id)  as summ_count  ,  "
                        		+ "display_title     FROM     groups LEFT JOIN data on( groups._id = data1 AND mimetype_id = %d  ) "
                        		+ "LEFT JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id AND raw_contacts.deleted = 0 ) "
                        		+ "   WHERE   groups.deleted = 0 AND"
                        		+	" ( sortorder >=0  )  GROUP BY title " 
                        		+"  ORDER BY display_title  COLLATE LOCALIZED ASC ", mimetype_id);

                        String tempSqlName = " SELECT " + projection1 + " , "
                                             + favorite_display
                                             + "  AS  display_title " 
                                             + "  FROM  ( " + "view_all_favorite" +" )  "
                                             + " UNION ALL " 
                                             + " SELECT " + projection1 + "  , "
                                             + "display_title " 
                                             + " FROM  ( " + sqlstring + " ) ";
                                             
                        sqlstring = tempSqlName;
                                 
                        if (!TextUtils.isEmpty(pattern)) {
                            String filterStr = ContactsUtility.getFiltePrefixrWhereStirng(
                                                  "display_title", pattern);
                            if ( TextUtils.isEmpty( selection ) ) {
                                selection =  filterStr;
                            } else {
                                selection =  selection  + "   AND " + filterStr;
                            }
                        }

                        //full name search
                        if ( selection != null ) {
                            sqlstring = "   SELECT " + projection1 + "  FROM ( " + sqlstring + " )  WHERE " + selection + " ORDER BY "
                            + "display_title COLLATE LOCALIZED ASC ";
                        } else {
                            sqlstring =  "SELECT  " +  projection1 + " FROM ( " + sqlstring + "  )  "
                            + "ORDER BY display_title COLLATE LOCALIZED ASC ";
                        }
                    } else {
                        sqlstring = "  SELECT  groups._id as _id, title, MAX(system_id) as system_id,   groups.deleted as deleted ,   MAX(photo)  as photo ,  (-1)  as summ_count  ,  display_title    FROM groups   WHERE  groups.deleted = 0 and ( sortorder >=0  or sortorder = -5 )  GROUP BY title   ORDER BY display_title  COLLATE LOCALIZED ASC ";

                        if (!TextUtils.isEmpty(pattern)) {
                            String filterStr = ContactsUtility.getFiltePrefixrWhereStirng(
                                                  "display_title", pattern);
                            if ( TextUtils.isEmpty( selection ) ) {
                                selection =  filterStr;
                            } else {
                                selection =  selection  + "   AND " + filterStr;
                            }
                        }

                        if ( selection != null ) {
                            sqlstring = "   SELECT " + projection1 + "  FROM ( " + sqlstring + " )  WHERE " + selection;
                        }
                    }

					c = db.rawQuery(sqlstring, null);
					Log.v("HtcContactsProvider2", "G_GROUP_SUMMARY_BY_TITLE X: " + "\n " + sqlstring + " \n\n: " + c.getCount() );
				}
					break;
				case GROUP_LIST_COUNT_BY_TITLE: {
					Log.v("HtcContactsProvider2", "GROUP_LIST_COUNT_BY_TITLE");
					String titlevalue = uri.getLastPathSegment();
					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final String betterSqlwithCount = 
						"   SELECT  title, system_id, COUNT( DISTINCT contact_id)  as summ_count  "
						+ " FROM groups " 
						+ "LEFT JOIN data on(groups.deleted = 0 AND groups._id = data1 AND mimetype_id = %d "
						+ " AND title = %s )"
						+ " LEFT JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id  AND raw_contacts.deleted  = 0) ";

					String sqlquery = null;
					if (titlevalue != null
							&& titlevalue.equals("Favorite_8656150684447252476_6727701920173350445")) {
						sqlquery = "  SELECT " 
						+ DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
						+ " AS title , " 
						+ DatabaseUtils.sqlEscapeString("HTC_01") + "  AS system_id ,"
						+ "   count( _id )  AS summ_count "
						+ "  FROM  contacts where starred > 0 ";

						sqlquery = " ( " + sqlquery + " ) ";
					} else {
						titlevalue = DatabaseUtils.sqlEscapeString(titlevalue);
						sqlquery = String.format(betterSqlwithCount, mimetype_id, titlevalue);
						sqlquery = " ( " + sqlquery + " ) ";
					}

					qb.setTables(sqlquery);
					qb.setProjectionMap(sNameCountProjectionMap);
					selection = null;
					sortOrder = null;
				}
					break;
				case GROUP_WITH_FAVORITE: {
					final String viewgroup = 
							"  (  SELECT * FROM "
							+ mOpenHelper.getGroupView()
							+ " ORDER BY title  COLLATE LOCALIZED ASC  )";
					qb.setTables(viewgroup);
					sortOrder = null;
				}
				break;
				case CONTACTS_GROUP_WITH_FAVORITE:
				case CONTACTS_GROUP_WITH_FAVORITE_FILTER: {
					Log.v("HtcContactsProvider2", "CONTACTS_GROUP_WITH_FAVORITE E: " + uri);
					final String name = uri.getPathSegments().get(2);
					String selectStr = null;
					if (name.equals("Favorite_8656150684447252476_6727701920173350445")) {
						selectStr = " ( starred = 1  ) ";
					} else {
						final int mimetypd_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");
						final String contactsId = "_id  IN ( "
						+ String.format("  SELECT  contact_id as _id    " +
								"FROM data join raw_contacts on ( data.mimetype_id = %d AND " +
								"raw_contacts._id = data.raw_contact_id) join " +
								"groups on ( groups._id = data.data1)    " +
								"WHERE title = %s  ",
								mimetypd_id, DatabaseUtils.sqlEscapeString(name)) + "  )  ";
						selectStr = contactsId;
					}
					if (match == CONTACTS_GROUP_WITH_FAVORITE_FILTER) {
					    String filterStr =  uri.getPathSegments().get(3);
					    
                        StringBuffer sb = new StringBuffer();
                        if (bCrossLinkedContactNameSearch) {
                            appendFilterNameSQL(sb, filterStr, "_id", "display_name");
                        } else {
                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "display_name");
                        }
                        String filterstr = sb.toString();
                        
                        selectStr = selectStr + " AND " + filterstr;
					}
					qb.setTables(mHtcOpenHelper.getContactView() + " AS contacts ");
					qb.appendWhere(selectStr);
					Log.v("HtcContactsProvider2", "CONTACTS_GROUP_WITH_FAVORITE  X:  "
							+ "\n" + selectStr + "\n");
				}
					break;
				case GROUPS_RAW:
					qb.setTables("groups");
					appendAccountFromParameter(qb, uri);
					break;

				case GROUP_COUNT_BY_TITLE: {
					Log.v("HtcContactsProvider2", "GROUP_COUNT_BY_TITLE");
					final String titlevalue = uri.getLastPathSegment();

					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");

					final String betterSqlwithCount = "   SELECT  COUNT( DISTINCT contact_id)  as summ_count   " + "FROM groups " + "JOIN data on(groups.deleted = 0 AND groups._id = data1 AND mimetype_id = %d  "
							+ "AND title = %s ) "
							+ "JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id AND raw_contacts.deleted = 0) " ;

					String sqlquery = null;
					if (titlevalue != null
							&& titlevalue.equals("Favorite_8656150684447252476_6727701920173350445")) {
						sqlquery = "  SELECT   count( _id )  AS summ_count   " + "FROM  contacts where starred > 0 ";
					} else {
						String tempstr = DatabaseUtils.sqlEscapeString(titlevalue);
						sqlquery = String.format(betterSqlwithCount, mimetype_id, tempstr);
					}
					int counts = 0;
					Cursor countCursor = db.rawQuery(sqlquery, null);
					if (countCursor != null) {
						if(countCursor.moveToFirst()) {
							counts = countCursor.getInt(0);
						}
						countCursor.close();
					}
					
					ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();

            		ArrayList<Object> row = new ArrayList<Object>();
            		row.add((Integer)counts);
            		rows.add(row);

            		MatrixCursor m = new MatrixCursor(new String[]{
                   			"summ_count"});

            		for (ArrayList<Object> list : rows) {
                        m.addRow(list);
            		}

            		c = m;
					selection = null;
                    sortOrder = null;
				}
				break;
				case GROUPS_FOR_MAIL: {
					String sql = "SELECT _id, title, sortorder , photo , is_hide FROM groups WHERE groups.sortorder >= 0";
					c = db.rawQuery(sql, null);
				}
					break;
				case THUMBNAILS:
					c = db.rawQuery("SELECT thumbnails_sequence._id, thumbnails_sequence.raw_contact_id FROM contacts JOIN data ON (contacts.photo_id=data._id) JOIN thumbnails_sequence ON thumbnails_sequence.raw_contact_id=data.raw_contact_id", null);		      
				    break;
				case THUMBNAIL_CONTACT:
				    qb.setTables("contacts");
				    qb.setProjectionMap(sContactThumbnailsProjectionMap);
				    qb.appendWhere(String.format("_id=%d", ContentUris.parseId(uri)));  
				    break;
				case THUMBNAIL_RAW_CONTACT: {
				    long id = ContentUris.parseId(uri);
				    long photomimeTypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/photo");
				    qb.setTables("data");
				    qb.appendWhere(String.format("mimetype_id=%d AND raw_contact_id=%d", photomimeTypeId, id));
				    qb.setProjectionMap(sRawContactThumbnailsProjectionMap);				     	
				}
				    break;
				// ///////////////////////////////////////////////////////////////////////////////////////
				// speed dial
				case SPEED_DIAL_LIST: {
					if (isSimReady) {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();
						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted, NULL as recordLocation FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted, data.data9 as recordLocation FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON"
									+ " (raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON (raw_contacts._id=data.raw_contact_id )"
									+ " WHERE data.data9=speed_dial.recordLocation )" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						} else {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON" + " (raw_contacts.account_name='SIM' "
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim' "
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data  ON (raw_contacts._id=data.raw_contact_id))" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						}
					} else {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();

						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM" + " ( SELECT speed_dial._id as _id, speed_dial.location as location,"
									+ " speed_dial.data_id as data_id, speed_dial.raw_contact_id as raw_contact_id, data.data1 as number,"
									+ " data.data2 as type, raw_contacts.display_name as name, NULL as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted,"
									+ " NULL as recordLocation FROM speed_dial"
									+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" + " ) WHERE deleted = 0 GROUP BY _id "
									+ ")");
						} else {
							qb.setTables("( SELECT * FROM" 
										+ " ( SELECT speed_dial._id as _id,"
										+ " speed_dial.location as location, speed_dial.data_id as data_id,"
										+ " speed_dial.raw_contact_id as raw_contact_id, data.data1 as number, data.data2 as type,"
										+ " raw_contacts.display_name as name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
										+ " raw_contacts.deleted as deleted FROM speed_dial"
										+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
										+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" 
										+ " ) WHERE deleted = 0 GROUP BY _id "
										+ ")");
						}
					}
						qb.setProjectionMap(sSpeedDialProjectionMap);
					break;
				}
				case SPEED_DIAL_LOCATION: {
					if (isSimReady) {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();
						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted, NULL as recordLocation FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted, data.data9 as recordLocation FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON"
									+ " (raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON (raw_contacts._id=data.raw_contact_id )"
									+ " WHERE data.data9=speed_dial.recordLocation )" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						} else {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON" + " (raw_contacts.account_name='SIM' "
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim' "
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data  ON (raw_contacts._id=data.raw_contact_id))" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						}
					} else {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();

						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM" + " ( SELECT speed_dial._id as _id, speed_dial.location as location,"
									+ " speed_dial.data_id as data_id, speed_dial.raw_contact_id as raw_contact_id, data.data1 as number,"
									+ " data.data2 as type, raw_contacts.display_name as name, NULL as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted,"
									+ " NULL as recordLocation FROM speed_dial"
									+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" + " ) WHERE deleted = 0 GROUP BY _id "
									+ ")");
						} else {
							qb.setTables("( SELECT * FROM ( SELECT speed_dial._id as _id,"
									+ " speed_dial.location as location, speed_dial.data_id as data_id,"
									+ " speed_dial.raw_contact_id as raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name as name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted FROM speed_dial"
									+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" + " ) WHERE deleted = 0 GROUP BY _id "
									+ ")");
						}
					}
					qb.setProjectionMap(sSpeedDialProjectionMap);
					final String location = uri.getLastPathSegment();
					qb.appendWhere("(raw_contact_id IS NOT NULL OR recordNumber IS NOT NULL "
							+ ")"
							+ " AND location" + " = " + location);

				}
					break;
				case SPEED_DIAL_CLEARLIST: {
					qb
							.setTables(" ( SELECT *  FROM speed_dial WHERE speed_dial.data_id IS NULL AND speed_dial.raw_contact_id IS NULL"
									+ " AND speed_dial._id NOT IN ( SELECT speed_dial._id FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON ( raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON ( raw_contacts._id=data.raw_contact_id ) WHERE data.data9=speed_dial.recordLocation ))");
					qb.setProjectionMap(sSpeedDialClearList);
				}
					break;
				case SPEED_DIAL_UPDATELIST:
					qb
							.setTables(" ( SELECT speed_dial._id AS _id, data.data1 as number, raw_contacts.sourceid as recordNumber,"
									+ " data.data9 as recordLocation FROM speed_dial "
									+ " LEFT JOIN raw_contacts ON ( raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON ( raw_contacts._id=data.raw_contact_id ) WHERE data.data9=speed_dial.recordLocation )");
					qb.setProjectionMap(sSpeedDialUpdateList);
					break;

				case G_GROUP_MEMBER_LIST_FILTER: {
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_LIST_FILTER");
					final String groupname = uri.getPathSegments().get(1);
					final String excludeIDList = uri.getPathSegments().get(2);
					final String includeIDList = uri.getPathSegments().get(3);

					final String queryStr = String.format(GROUP_EXCLUDE_FILTER,DatabaseUtils.sqlEscapeString(groupname),
							excludeIDList, includeIDList);
					Log.v("HtcContactsProvider2", "queryStr: " + queryStr);
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}

					final String table = " ( " + queryStr + " ) ";
					qb.setTables(table);
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_LIST_FILTER: " + table);
				}
				break;
				case G_GROUP_MEMBER_LIST_FILTER_WITH_KEY: {
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_LIST_FILTER_WITH_KEY #########");
					final String groupname = uri.getPathSegments().get(1);
					final String excludeIDList = uri.getPathSegments().get(2);
					final String includeIDList = uri.getPathSegments().get(3);
					final String key = uri.getPathSegments().get(4);
					
					StringBuffer sb = new StringBuffer();
                    if (bCrossLinkedContactNameSearch) {
                        appendFilterNameSQL(sb, key, "_id", "display_name");
                    } else {
                        appendFilterNameSQL(sb, key, "name_raw_contact_id", "display_name");
                    }
					final String filterKeyWhere = sb.toString();

					String queryStr = String.format(
							GROUP_EXCLUDE_FILTER_WITH_KEY,
							DatabaseUtils.sqlEscapeString(groupname), excludeIDList,
							includeIDList, filterKeyWhere);
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
					queryStr = queryStr + " ORDER BY " + sortOrder;

					final String table = "(" + queryStr + ")";
					qb.setTables(table);
				}
					break;
				case CONTACT_ALL_EMAIL:
				case CONTACT_ALL_EMAIL_FILTER:
				{
					limit = uri.getQueryParameter("limit");
					long email_type_id = getMimetypeIdByType("vnd.android.cursor.item/email_v2");
					final String remove_redundent = " GROUP BY contacts._id, data1  ";
					String where = null;                                               
					if( match == CONTACT_ALL_EMAIL_FILTER ) {
						String filterStr =  uri.getLastPathSegment();
						if(!TextUtils.isEmpty(filterStr)) {
							ContactsUtility.getFilterContactNameWhereStirng("contacts.display_name", filterStr);
							
							StringBuffer sb = new StringBuffer();
	                        if (bCrossLinkedContactNameSearch) {
	                            appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");
	                        } else {
	                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "contacts.display_name");
	                        }
	                        where = sb.toString();

							final String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterStr);
				
				        	where = "(   " + where +  "   OR  " + whereData + ")" ;
				   	 	 }
					}
					
					long  mycontactRawId = -1;
                    final Bundle bundleIds =  HtcCustomOpenHelper.getMyContactIds(db);
                    if (bundleIds != null && bundleIds.containsKey("_id")) {
                        mycontactRawId = bundleIds.getLong("_id", -1);
                    }
                    if (mycontactRawId >  0) {
                        if( where != null ) {
                            where = where + "  AND raw_contacts._id <> " + mycontactRawId;
                        } else {
                            where =  "raw_contacts._id <> " + mycontactRawId;
                        }
                    }
                    
                    final String data_rawcontacts_contacts_table = String.format(
                            "data JOIN mimetypes ON ("
                                    + "  data.mimetype_id = mimetypes._id AND"
                                    + " data.mimetype_id = %d " 
                                    +  ")" 
                                    + " JOIN raw_contacts ON (" 
                                    + "  raw_contacts._id = data.raw_contact_id )   JOIN contacts ON (raw_contacts.contact_id = contacts._id "
                                    + " AND raw_contacts.deleted = 0 "
                                    + ") ",
                            email_type_id
                     );

                    String data_view_query =
                            " SELECT contacts.display_name as display_name, "
                                    + "photo_id, raw_contact_id, account_type,"
                                    + " data._id as _id , " 
                                    + "mimetype, " 
                                    + "data1, "
                                    + "data2, "
                                    + "data3, "
                                    + "ext_photo_url, " 
                                    + "contact_id, "
                                    + "sort_key "
                                    + "FROM " + data_rawcontacts_contacts_table + ( where != null ? ( "  WHERE " + where ): "" )
                                    + remove_redundent   
                                    + "   ORDER BY " + getCommonContactsSortOrder();
                    String querystr = data_view_query;
                    if (limit != null) {
                        querystr = querystr + " LIMIT " + limit;
                    }
                    final String tablesString = " ( " + querystr + " ) ";
                    qb.setTables(tablesString);
                    sortOrder = null;
                    limit = null;
				}
			     break;
				case CONTACT_ALL_PHONE:
				case CONTACT_ALL_PHONE_FILTER: {
				    limit = uri.getQueryParameter("limit");
					long phone_type_id = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
					
					final String remove_redundent = " GROUP BY contacts._id, data1  ";
					
					String where = null;
					if( match == CONTACT_ALL_PHONE_FILTER ) {
						String filterStr =  uri.getLastPathSegment();
						if(!TextUtils.isEmpty(filterStr)) {
							ContactsUtility.getFilterContactNameWhereStirng("contacts.display_name", filterStr);
							
							StringBuffer sb = new StringBuffer();
	                        if (bCrossLinkedContactNameSearch) {
	                            appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");
	                        } else {
	                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "contacts.display_name");
	                        }
	                        where = sb.toString();

							final String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterStr);
				
				        	where = "(   " + where +  "   OR  " + whereData + ")" ;
				   	 	 }
					}

					long mycontactRawId = -1;
                    final Bundle bundleIds =  HtcCustomOpenHelper.getMyContactIds(db);
                    if (bundleIds != null && bundleIds.containsKey("_id")) {
                        mycontactRawId = bundleIds.getLong("_id", -1);
                    }
                    if (mycontactRawId >  0) {
                        if( where != null ) {
                            where = where + "  AND raw_contacts._id <> " + mycontactRawId;
                        } else {
                            where =  "raw_contacts._id <> " + mycontactRawId;
                        }
                    }
                    final String data_rawcontacts_contacts_table = String.format(
                            "data JOIN mimetypes ON ("
                                    + "  data.mimetype_id = mimetypes._id AND"
                                    + "   data.mimetype_id = %d " 
                                    + ")" 
                                    + " JOIN raw_contacts ON (" 
                                    + "  raw_contacts._id = data.raw_contact_id )   JOIN contacts ON (raw_contacts.contact_id = contacts._id "
                                    + " AND raw_contacts.deleted = 0 "
                                    + ") ",
                            phone_type_id
                    );

                    String data_view_query =
                            " SELECT contacts.display_name as display_name, "
                                    + "photo_id, raw_contact_id, account_type,"
                                    + " data._id as _id , " 
                                    + "mimetype, " 
                                    + "data1, "
                                    + "data2, " 
                                    + "data3,  " 
                                    + "ext_photo_url, " 
                                    + "contact_id , "
                                    + "sort_key  "
                                    + "FROM " + data_rawcontacts_contacts_table + ( where != null ? ( "  WHERE " + where ): "")
                                    + remove_redundent  
                                    + "   ORDER BY " + getCommonContactsSortOrder();
                    String querystr = data_view_query;
                    if (limit != null) {
                        querystr = querystr + " LIMIT " + limit;
                    }
                    limit = null;
                    final String tablesString = " ( " + querystr + " ) ";
					qb.setTables(tablesString);
					sortOrder = null;
				}
					break;

				case CONTACT_ALL_MESSAGE:
				case CONTACT_ALL_MESSAGE_FILTER: {
					limit = uri.getQueryParameter("limit");
					long phone_type_id = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
					long email_type_id = getMimetypeIdByType("vnd.android.cursor.item/email_v2");
					
					final String remove_redundent = " GROUP BY contacts._id, data1  ";
					
					String where = null;
					if( match == CONTACT_ALL_MESSAGE_FILTER ) {
						String filterStr =  uri.getLastPathSegment();
						if(!TextUtils.isEmpty(filterStr)) {
							ContactsUtility.getFilterContactNameWhereStirng("contacts.display_name", filterStr);
							
							StringBuffer sb = new StringBuffer();
	                        if (bCrossLinkedContactNameSearch) {
	                            appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");
	                        } else {
	                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "contacts.display_name");
	                        }
	                        where = sb.toString();

							final String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterStr);
				
				        	where = "(   " + where +  "   OR  " + whereData + ")" ;
				   	 	 }
					}

					long mycontactRawId = -1;
                    final Bundle bundleIds =  HtcCustomOpenHelper.getMyContactIds(db);
                    if (bundleIds != null && bundleIds.containsKey("_id")) {
                        mycontactRawId = bundleIds.getLong("_id", -1);
                    }
                    if (mycontactRawId >  0) {
                        if( where != null ) {
                            where = where + "  AND raw_contacts._id <> " + mycontactRawId;
                        } else {
                            where =  "raw_contacts._id <> " + mycontactRawId;
                        }
                    }
                    final String data_rawcontacts_contacts_table = String.format(
                            "data JOIN mimetypes ON ("
                                    + "  data.mimetype_id = mimetypes._id AND"
                                    + " (" 
                                    + "  data.mimetype_id = %d " 
                                    + " OR data.mimetype_id = %d " 
                                    + ")) " 
                                    + "JOIN raw_contacts ON (" 
                                    + "  raw_contacts._id = data.raw_contact_id )   JOIN contacts ON (raw_contacts.contact_id = contacts._id "
                                    + " AND raw_contacts.deleted = 0 "
                                    + ") ",
                            phone_type_id,
                            email_type_id
                    );

                    String data_view_query =
                            " SELECT contacts.display_name as display_name, "
                                    + "photo_id, raw_contact_id, account_type,"
                                    + " data._id as _id , " 
                                    + "mimetype, " 
                                    + "data1, "
                                    + "data2, " 
                                    + "data3 ,  " 
                                    + "ext_photo_url, " 
                                    + "contact_id , "
                                    + "sort_key  "
                                    + "FROM " + data_rawcontacts_contacts_table + ( where != null ? ( "  WHERE " + where ): "")
                                    + remove_redundent  
                                    + "   ORDER BY " + getCommonContactsSortOrder();
                    String querystr = data_view_query;
                    if (limit != null) {
                        querystr = querystr + " LIMIT " + limit;
                    }
                    limit = null;
                    final String tablesString = " ( " + querystr + " ) ";
					qb.setTables(tablesString);
					sortOrder = null;
					
					if (queryPass == 0) { 
						c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
					}
					Log.v("HtcContactsProvider2", "CONTACT_ALL_MESSAGE: " + tablesString);
				}
					break;
				                     
				case SIMPLE_CONTACT_LIST_QUERY: {
					Log.v("HtcContactsProvider2", "SIMPLE_CONTACT_LIST_QUERY E");

					// only starred contacts
					final String selectStr = " ( contacts.starred = 1   )  ";

					final StringBuffer buffer = new StringBuffer();

					final String contact_photo_table = 
						" contacts "
						+ "join raw_contacts on (contacts.name_raw_contact_id = raw_contacts._id)"
						+ " LEFT JOIN data on (photo_id = data._id) ";

					buffer.append("  (  ");
					buffer
							.append(" SELECT contacts._id AS _id, contacts.starred AS starred , "
									+ "contacts.display_name AS display_name , "
									+ "contacts.in_visible_group, lookup, data7, data15 ,  "
									+ "default_action, photo_id , sort_key, sort_key_alt , has_phone_number ");
					buffer.append(" FROM " + contact_photo_table);
					buffer.append(" WHERE " + selectStr);
					buffer.append("  )  ");

					qb.setTables(buffer.toString());

					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}

					Log.v("HtcContactsProvider2", "CONTACT_FAVORITE X:  " + buffer.toString());
				}
					break;
				case G_GROUP_MEMBER_WITH_MMS_ADDRESS:
				case G_GROUP_MEMBER_WITH_MAIL_ADDRESS:
				case G_GROUP_MEMBER_WITH_PHONE_ADDRESS: {
					Log.v("HtcContactsProvider2", " G_GROUP_MEMBER_WITH_MAIL_ADDRESS ################");
					long group_mimetype_Id = getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final String queryTable = "  SELECT  groups._id as _id, title, MAX(photo) as photo   , COUNT( DISTINCT contact_id)  as    summ_count , display_title   FROM     groups JOIN data on( groups._id = data1 AND mimetype_id = "
							+ group_mimetype_Id
							+ " ) JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id  AND raw_contacts.deleted = 0 ) "
							+ "  WHERE   ( sortorder >=0 AND groups.deleted = 0 ) "
							+ (TextUtils.isEmpty(selection) ? "  " : ("   AND ( " + selection + ")"))
							+ "  GROUP BY title "
							+ "  ORDER BY sortorder DESC,  display_title  COLLATE LOCALIZED ASC  ";
					String queryString = queryTable;
					String display_favorite = ContactsUtility.getDisplayGroupName(getContext(),
							"Favorite_8656150684447252476_6727701920173350445");
					display_favorite = DatabaseUtils.sqlEscapeString(display_favorite);
					queryString = " SELECT   _id, title, photo, summ_count , "
							+ display_favorite + "  AS display_title   "
							+ "  FROM  ( " + "view_all_favorite" + " )  "
							+ "   WHERE " + "summ_count" + " > 0 "
							+ (TextUtils.isEmpty(selection) ? "" : ("  AND " + selection))
							+ "  UNION ALL "
							+ " SELECT   _id, title, photo , " + "summ_count" + " , display_title "
							+ " FROM  ( " + queryString + " ) ";
					queryString = "SELECT * FROM ( " + queryString + " ) ORDER BY display_title  COLLATE LOCALIZED ASC ";
					Log.v("HtcContactsProvider2", "   #####  " + queryString);
					c = db.rawQuery(queryString, null);
				}
					break;
				case RAW_RAWCONTACT:
				case RAW_RAWCONTACT_FILTER: {
					long mimetypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/photo");
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
					String tablestring = " SELECT raw_contacts._id  AS  _id , raw_contacts.is_restricted  AS  is_restricted , raw_contacts.account_name  AS  account_name , raw_contacts.account_type  AS  account_type , raw_contacts.sourceid  AS  sourceid , raw_contacts.version  AS  version , raw_contacts.dirty  AS  dirty , raw_contacts.deleted  AS  deleted , contact_id , aggregation_mode , sort_key , raw_contacts.sync1  AS  sync1 , raw_contacts.sync2  AS  sync2 , raw_contacts.sync3  AS  sync3 , raw_contacts.sync4  AS  sync4 , raw_contacts.starred  AS  starred , display_name , display_name_source , aggregation_needed  , data._id  AS photo_id    FROM raw_contacts   LEFT JOIN data   ON ( raw_contacts._id  =  data.raw_contact_id   AND data.mimetype_id = "
							+ mimetypeId + "  )  " + "  GROUP BY " + "raw_contacts._id"
							+ "  ORDER BY " + sortOrder;
					groupBy = null;
					sortOrder = null;
					tablestring = " ( " + tablestring + " )";
					qb.setTables(tablestring);
					if (match == RAW_RAWCONTACT_FILTER) {
						final String filterStr = uri.getLastPathSegment();
						String filterWhere = ContactsUtility.getFilterContactNameWhereStirng("display_name", filterStr);
						StringBuffer sb = new StringBuffer();
						sb.append("_id");
						appendRawContactNameSearchWhereSQL(sb, filterStr);
						filterWhere = "( " + filterWhere + " OR " + sb.toString() + " ) ";
						qb.appendWhere(filterWhere);
					}
				}
					break;
				case FAVORITE_CANDIDATE: 
				case FAVORITE_CANDIDATE_FILTER: {
					Log.v("HtcContactsProvider2", "FAVORITE_CANDIDATE");
					final String ordering = getCommonContactsSortOrder();
					final String whereClause =
							EXCLUDE_MY_CONTACT_CARD_SIM + "  AND starred =  0  ";

					final String contactView = mHtcOpenHelper.getContactView();
					final String sqlstring = "  SELECT *    FROM "
							+ contactView + " AS contacts " + "  WHERE "
							+ ((selection == null) ? "" : (selection + "   AND ")) + "   (  "
							+ whereClause + "  )  " + "   ORDER BY  " + ordering;
					final String table = " ( " + sqlstring
							+ " ) AS contacts ";
					selection = null;
					if (match == FAVORITE_CANDIDATE_FILTER) {
						final String filterStr = uri.getLastPathSegment();
                        
                        if(!TextUtils.isEmpty(filterStr)) {
                            StringBuffer sb = new StringBuffer();
                            if (bCrossLinkedContactNameSearch) {
                                appendFilterNameSQL(sb, filterStr, "_id", "display_name");
                            } else {
                                appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "display_name");
                            }
                            selection = sb.toString();
                        }
					}

					qb.setTables(table);
					sortOrder = null;
					Log.v("HtcContactsProvider2", "FAVORITE_CANDIDATE X  " + qb.buildQuery(projection, selection, selectionArgs, groupBy, null, sortOrder, limit));
				}
					break;
				case SIMPLE_GROUP_CONTACTS_QUERY: {
					Log.v("HtcContactsProvider2", "SIMPLE_GROUP_CONTACTS_QUERY");
					qb.setProjectionMap(sSimpleContactsProjectionMap);
					final String myTables = 
						   "( select contacts._id as _id, contacts.starred, raw_contacts.display_name, contacts.in_visible_group, lookup, data7, data15 ," 
					+ " default_action, sort_key "
					+ "  FROM contacts join raw_contacts ON (contacts.name_raw_contact_id = raw_contacts._id ) "
					+ "LEFT JOIN data on ( photo_id = data._id )  ) ";
					qb.setTables(myTables);
					final String CONTACTS_IN_GROUP_SELECT = 
						  " "
						+ " (_id IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN (SELECT data.raw_contact_id FROM data "
						+ "JOIN mimetypes ON (data.mimetype_id = mimetypes._id) "
						+ "WHERE mimetype='vnd.android.cursor.item/group_membership' "
						+ "AND data1 IN (SELECT groups._id FROM groups WHERE title =%s "
						+ "    AND title  <> " + DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
						+ " ))) "

						+ " OR " + " ( starred > 0" + "   AND " + "  " 
						+ DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
						+ " = %s "

						+ " ) "
						+ " ) ";
					final String strGroupName = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
					final String strSelection = String.format(CONTACTS_IN_GROUP_SELECT,
							strGroupName, strGroupName);
					qb.appendWhere(strSelection);

					sortOrder = getCommonSortOrder();
					selection = null;

				}
					break;
				case GROUP_ALL_DATA: {
					final String title = uri.getLastPathSegment();
					if (title != null && title.equals("Favorite_8656150684447252476_6727701920173350445") ) {
						final String whereClause = "starred = 1";
						qb.setTables(mOpenHelper.getDataView());
						qb.appendWhere(whereClause);
					} else {
						String groupmemberList = "  SELECT raw_contact_id  , data1  FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)  WHERE mimetype = "
								+ DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/group_membership");
						groupmemberList = "( " + groupmemberList + ")";
						final String memberList = " (  SELECT  raw_contact_id  FROM "
								+ groupmemberList + "  glist  "
								+ "  JOIN " + "groups"
								+ "  ON (  " + "data1" + "= " + "groups._id" + " ) "
								+ " WHERE " + "title" + "= "
								+ DatabaseUtils.sqlEscapeString(title) + " ) ";
						final String whereClause = "raw_contact_id  IN " + memberList;
						qb.setTables(mOpenHelper
								.getDataView());
						qb.appendWhere(whereClause);
					}
				}
					break;
				case DATA_ONLY: {
					StringBuilder sb = new StringBuilder();
					sb.append("( SELECT * FROM data JOIN mimetypes ON (data.mimetype_id=mimetypes._id )) ");
					qb.setTables(sb.toString());
					qb.setProjectionMap(sDataProjectionMap);
				}
					break;
				case SIMPLE_CONTACT_WIDGET_LIST: {
					final String contact_photo_table = 
						" contacts "
						+ "join raw_contacts on (contacts.name_raw_contact_id = raw_contacts._id)"
						+ " LEFT JOIN data on (photo_id = data._id) ";
					final StringBuffer buffer = new StringBuffer();
					buffer.append("  (  ");
					buffer.append(" SELECT contacts._id AS _id, contacts.starred AS starred , "
							+ "contacts.display_name AS display_name , "
							+ "contacts.in_visible_group, lookup, data7, data15 ,  "
							+ "default_action, photo_id , sort_key, sort_key_alt ");
					buffer.append(" FROM " + contact_photo_table);
					buffer.append("  )  ");
					qb.setTables(buffer.toString());
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
				}
					break;
				case RAW_RAWCONTACT_SIMPLE_LIST: {
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/photo");
					final String tableString = String.format("  SELECT raw_contacts._id AS _id , display_name , contact_id, account_name, account_type, deleted, aggregation_mode, data._id AS photo_id , sort_key   FROM raw_contacts left join data on ( data.mimetype_id = %d  AND data.raw_contact_id = raw_contacts._id)     WHERE ",
							mimetype_id)
							+ selection + "   ORDER BY " + sortOrder;
					c = db.rawQuery(tableString, null);
					Log.v("HtcContactsProvider2", "RAW_RAWCONTACT_SIMPLE_LIST: " + tableString);
				}
					break;
				case HAS_GROUP_MEMBER_WITH_FAVORITE: {
					boolean hasMember = false;
					String queryString = " SELECT  CASE WHEN count(_id) > 0 THEN 1 ELSE 0 END  FROM contacts WHERE starred > 0 ";
					Cursor memberCursor = db.rawQuery(queryString, null);
					if (memberCursor != null && memberCursor.moveToFirst()) {
						if (memberCursor.getInt(0) > 0) {
							hasMember = true;
						} else {
							hasMember = false;
						}
					}
					// no starred contact: check whether any group has members
					if (!hasMember) {
						if (memberCursor != null) {
							memberCursor.close();
						}
						long group_mimetype_Id = getMimetypeIdByType("vnd.android.cursor.item/group_membership");
						queryString = "  SELECT CASE WHEN  count( contact_id) > 0  THEN 1 ELSE 0 END    FROM data join raw_contacts on ( raw_contacts._id = data.raw_contact_id )   WHERE data.mimetype_id = "
								+ group_mimetype_Id + " AND raw_contacts.deleted =0";
						memberCursor = db.rawQuery(queryString, null);
					}
					c = memberCursor;
				}
					break;
				case FILTER_MESSAGE_CANDIDATE:
				case FILTER_EMAIL_CANDIDATE: {
					String queryString = filterMessageMailCandidate(uri, selection, db, match, limit);
					c = db.rawQuery(queryString, null);
					Log.v("HtcContactsProvider2", "FILTER_CANDIDATE: " + queryString);
				}
					break;
				case G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER: {
					selection = null;
					final String titlevalue = uri.getLastPathSegment();
					long group_mimetype_Id = getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final String queryTable = "  SELECT  groups._id as _id, title, MAX(photo) as photo   , COUNT( DISTINCT contact_id)  as    summ_count  ,  display_title   FROM     groups JOIN data on( groups._id = data1 AND mimetype_id = "
							+ group_mimetype_Id
							+ " ) JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id  AND raw_contacts.deleted = 0 ) "
							+ "  WHERE   ( sortorder >=0 AND groups.deleted = 0 ) "
							+ "  GROUP BY title " + "  ORDER BY display_title  COLLATE LOCALIZED ASC  ";
					String queryString = queryTable;
					String favorite_display = ContactsUtility.getDisplayGroupName(getContext(),
							"Favorite_8656150684447252476_6727701920173350445");
					favorite_display = DatabaseUtils.sqlEscapeString(favorite_display);
					queryString = " SELECT   _id, title, photo , summ_count ,  "
							+ favorite_display + "   AS display_title "
							+ "  FROM  ( " + "view_all_favorite" + " )  "
							+ "   WHERE " + "summ_count" + " > 0 "
							+ "  UNION ALL "
							+ " SELECT   _id, title, photo, " + "summ_count" + " , display_title  "
							+ " FROM  ( " + queryString + " ) ";
					queryString = "  SELECT *    FROM  ( " + queryString + ") "
							+ "  WHERE " + ContactsUtility.getFiltePrefixrWhereStirng("display_title", titlevalue)
							+ "  ORDER BY display_title  COLLATE LOCALIZED ASC ";
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER: " + queryString);
					c = db.rawQuery(queryString, null);
				}
					break;
				case DATA_RAW: {
					final String mimetype = uri.getQueryParameter("mimetype");
					limit = uri.getQueryParameter("limit");
					long mimetypeId = getMimetypeIdByType(mimetype);
					String finalSelection = null;
					if (mimetypeId > 0) {
						finalSelection = "data.mimetype_id= " + mimetypeId;
					}
					if (finalSelection != null) {
						if (!TextUtils.isEmpty(selection)) {
							selection = selection + "  AND " + finalSelection;
						} else {
							selection = finalSelection;
						}
					}
					qb.setTables("data");
				}
					break;
				case FILTER_EMAIL_WITH_GROUP: {
					final String sql = "SELECT '9223372036854775807', data1 FROM data WHERE mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/email_v2")
							+ " AND raw_contact_id IN ( SELECT raw_contacts._id FROM contacts, raw_contacts WHERE contacts._id = raw_contacts.contact_id AND contacts.starred > 0 ) UNION ALL SELECT groups._id, mail_data.data1 FROM data as group_data, data as mail_data, groups WHERE group_data.mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/group_membership")
							+ " AND mail_data.mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/email_v2")
							+ " AND group_data.raw_contact_id = mail_data.raw_contact_id AND groups._id = group_data.data1 AND groups.deleted = 0 AND groups.sortorder >= 0";
					c = db.rawQuery(sql, null);
				}
					break;
				case CONTACT_WITH_NAME_AND_MESSAGE_ADDRESS: {
					long phoneTypeId = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
					long emailTypeId = getMimetypeIdByType("vnd.android.cursor.item/email_v2");
					final String sqlString = "  SELECT contacts._id AS _id , contacts.display_name AS display_name    FROM contacts JOIN raw_contacts ON (contacts._id = raw_contacts.contact_id)  JOIN data on (data.raw_contact_id = raw_contacts._id)    WHERE  ( mimetype_id = "
							+ phoneTypeId + "  OR mimetype_id = " + emailTypeId + "  ) "
							+ "   AND ( contacts.display_name IS NOT NULL )  AND ( data1  IS NOT NULL ) "
							+ "   GROUP BY contacts._id " + "   ORDER BY "
							+ getCommonContactsSortOrder();
					c = db.rawQuery(sqlString, null);
				}
					break;
				case FILTER_EMAIL_OF_FAVES: {
					final String sql = "SELECT data1 FROM data WHERE mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/email_v2")
							+ " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE _id IN (SELECT raw_contact_id FROM data WHERE mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/vnd.tmobile.faves") + " AND data1 = 1)))";
					c = db.rawQuery(sql, null);
				}
					break;
				case EVENT_INSTANCE_WITH_RANGE: {
					final long currentTime = System.currentTimeMillis();
					String queryStatement = "SELECT instance._id AS _id, time, is_read, notify_location, raw_contact_id, data2, contact_id, contacts.display_name AS display_name, contacts.photo_id AS photo_id, contacts.lookup AS lookup, contacts.in_visible_group AS in_visible_group, contacts.has_phone_number AS has_phone_number FROM (SELECT _id, data_ref_id, time, is_read, notify_location FROM event_instance WHERE time BETWEEN ? AND ?) AS instance LEFT JOIN data ON instance.data_ref_id=data._id LEFT JOIN raw_contacts ON (data.raw_contact_id=raw_contacts._id) INNER JOIN contacts ON raw_contacts.contact_id=contacts._id";
					final String startParam = uri.getQueryParameter("e_start");
					final String endParam = uri.getQueryParameter("e_end");
					long start = currentTime;
					// three days ahead by default
					long end = currentTime + 259200000L;
					try {
						start = Long.parseLong(startParam);
						end = Long.parseLong(endParam);
					} catch (Exception e) {
						// keep the default range when a bound is missing or invalid
					}
					if (!TextUtils.isEmpty(selection)) {
						queryStatement = queryStatement + " WHERE (" + selection + ") AND raw_contact_id <> " + 1;
					} else {
						queryStatement = queryStatement + " WHERE raw_contact_id <> 1";
					}
					queryStatement = queryStatement + " GROUP BY time, contact_id, data2";
					if (!TextUtils.isEmpty(sortOrder)) {
						queryStatement = queryStatement + " ORDER BY " + sortOrder;
					}
					c = db.rawQuery(queryStatement, new String[] { "" + start, "" + end });
				}
					break;
				case QUERY_SETTINGS_ACCOUNTS: {
					final String querySettingsAccounts = "SELECT account_type, ungrouped_visible FROM settings group by account_type";
					c = db.rawQuery(querySettingsAccounts, null);
				}
					break;
				case QUERY_RAW_CONTACT_COUNTS: {
					final String queryRawContactCounts = "SELECT account_type, count(_id) FROM raw_contacts where deleted = 0 group by account_type";
					c = db.rawQuery(queryRawContactCounts, null);
				}
					break;
				case QUERY_GROUPS_ACCOUNTS: {
					final String queryGroupsAccounts = "SELECT account_type FROM groups group by account_type";
					c = db.rawQuery(queryGroupsAccounts, null);
				}
					break;
				case DUMP_MIMETYPE_CACHE:
					return null;
				default:
					isHandleByHere = false;
					c = super.queryLogged(convertToParentAuthority(uri), projection, selection, selectionArgs,
							sortOrder);
					break;
				}

				if (c == null) {
					c = qb.query(db, projection, selection, selectionArgs, groupBy, null,
							sortOrder, limit);
				}

				if (isHandleByHere && c != null) {
					c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
				}

	            final long initEndTimer = System.currentTimeMillis();

	            Log.v("PERFORMACE_TRACE", "PERFORMACE TRACK    query: " + uri + "   timer:  " + (initEndTimer - initTimer)
	                    + "    where: " + selection);
			} catch (SQLiteDiskIOException e) {
				Log.w("query", e);
				if (c != null) {
					c.close();
				}
				c = null;
			} catch (SQLiteFullException e) {
				Log.w("query", e);
				if (c != null) {
					c.close();
				}
				c = null;
			}
			return c;
		}

    private String filterMessageMailCandidate(Uri uri, String selection,
            SQLiteDatabase db, int match, String limit) {
            final String filterKey = uri.getLastPathSegment();

            long mimetypeId = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
            long mailmimetypeId = getMimetypeIdByType("vnd.android.cursor.item/email_v2");

            final StringBuffer sb = new StringBuffer();
            if (bCrossLinkedContactNameSearch) {
                appendFilterNameSQL(sb, filterKey, "contacts._id", "contacts.display_name");
            }
            else {
            appendFilterNameSQL(sb, filterKey, "name_raw_contact_id", "contacts.display_name");
            }
            String where = sb.toString();
            String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterKey);
            String remove_redundent = " GROUP BY contacts._id, data1  ";
            String sqlStringPhone = null;
            String sqlStringMail = null;
            String sqlString = null;
            long meProfileCid = -1;
            Bundle bundle = HtcCustomOpenHelper.getMyContactIds(db);
            if (bundle != null && bundle.containsKey("_id")) {
                meProfileCid = bundle.getLong("_id", -1);
            }
            // Leaves the user's own profile contact out of the candidates
            String filterMyprofile = "";
            if (meProfileCid > 0) {
                 filterMyprofile = "raw_contacts._id <> " + meProfileCid;
            }

            sqlStringPhone = new StringBuilder()
                .append("   SELECT contacts.display_name as display_name , data._id as _id , data1, data2, data3,  raw_contacts.contact_id as contact_id , ")
                .append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/phone_v2")).append("  as mimetype ")
                .append("   FROM  contacts join raw_contacts  ON ( raw_contacts.contact_id = contacts._id ) join data  on (data.raw_contact_id = raw_contacts._id) ")
                .append("   WHERE mimetype_id = ").append(mimetypeId)
                .append("   AND  ( ( ").append(where).append(" )  OR  (  ").append(whereData).append(" ) )")
                .append("  AND ").append(filterMyprofile).append(remove_redundent)
                    .append("    ORDER BY contacts.display_name COLLATE LOCALIZED ASC ")
                    .toString();

            if (match == FILTER_EMAIL_CANDIDATE && selection != null && !"".equals(selection)) {

                sqlStringMail = new StringBuilder()
                    .append("   SELECT contacts.display_name as display_name , data._id as _id, data1, data2, data3 , raw_contacts.contact_id as contact_id , ")
                    .append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/email_v2")).append("  as mimetype ")
                    .append("   FROM  contacts join raw_contacts ON ( raw_contacts.contact_id = contacts._id ) join data  on (data.raw_contact_id = raw_contacts._id) ")
                    .append("   WHERE mimetype_id = ").append(mailmimetypeId)
                    .append("   AND  ( ( ").append(where).append(" )  OR  (  ").append(whereData).append(" ) )")
                    .append("  AND ").append(filterMyprofile).append(" AND (").append(selection).append(") ").append(remove_redundent).append("    ORDER BY ")
                    .append(getCommonContactsSortOrder())
                    .toString();
            } else {
                sqlStringMail = new StringBuilder()
                    .append("   SELECT contacts.display_name as display_name , data._id as _id, data1, data2, data3 , raw_contacts.contact_id as contact_id , ")
                    .append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/email_v2")).append("  as mimetype ")
                    .append("   FROM  contacts join raw_contacts ON ( raw_contacts.contact_id = contacts._id ) join data  on (data.raw_contact_id = raw_contacts._id) ")
                    .append("   WHERE mimetype_id = ").append(mailmimetypeId)
                    .append("   AND  ( ( ").append(where).append(" )  OR  (  ").append(whereData).append(" ) )")
                    .append("  AND ").append(filterMyprofile).append(remove_redundent).append("    ORDER BY ")
                    .append(getCommonContactsSortOrder())
                    .toString();
            }
            if (match == FILTER_EMAIL_CANDIDATE) {
                sqlString = new StringBuilder()
                    .append("  SELECT display_name, _id, data1, data2, data3 , mimetype , contact_id   ")
                    .append(" FROM (")
                    .append(sqlStringMail)
                    .append(" ) ").toString();
            } else {
                String limitstr = "";
                if (limit != null) {
                    limitstr = new StringBuilder().append(" LIMIT ")
                        .append(limit).append(" ").toString();
                }

                sqlString = new StringBuilder()
                    .append("  SELECT * FROM (SELECT display_name, _id , data1, data2, data3 , mimetype , contact_id   ")
                    .append("FROM (")
                    .append(sqlStringPhone)
                    .append(limitstr)
                    .append(" ) ")
                    .append("  UNION ALL")
                    .append("  SELECT display_name, _id, data1, data2, data3 , mimetype , contact_id  ")
                    .append("  FROM (")
                    .append(sqlStringMail)
                    .append(limitstr)
                    .append(" )) ")
                    .append(limitstr).toString();
            }
            return sqlString;
    }

    protected void notifyChange() {
        super.notifyChange();
        mSyncToNetwork = false;
    }

    boolean isSyncToNetwork() {
        return mTestSyncToNetwork;
    }

    private static String projectionString(String cloumn, String projection) {
        return cloumn + " AS " + projection;
    }

    private void appendAccountFromParameter(SQLiteQueryBuilder qb, Uri uri) {
        String accountName = uri.getQueryParameter("account_name");
        String accountType = uri.getQueryParameter("account_type");

        if (!TextUtils.isEmpty(accountName)) {
            qb.appendWhere(
                    "account_name="
                    + DatabaseUtils.sqlEscapeString(accountName) + " AND "
                    + "account_type="
                    + DatabaseUtils.sqlEscapeString(accountType));
        } else {
            qb.appendWhere("1");
        }
    }

    protected void notifyChange(boolean syncToNetwork) {
        mTestSyncToNetwork = (mSyncToNetwork | syncToNetwork);

        mNotifyDialerScheduler.pendingBaseNofication(mTestSyncToNetwork);
    }

    public String getType(Uri uri) {
        int match = sHtcUriMatcher.match(uri);
        switch (match) {
        case 10000 :
            return "vnd.android.cursor.dir/group";
        case 10001 :
            return "vnd.android.cursor.item/group";
        case HTC_PHONE_LOOKUP :
            return "vnd.android.cursor.dir/phone_lookup";
        case PHONE_LOOKUP :
            return "vnd.android.cursor.dir/htc_phone_lookup";
        case SIM_CONTACTS :
            return "vnd.android.cursor.dir/contacts_sim";
        case SIM_CONTACTS_ID :
            return "vnd.android.cursor.item/contacts_sim";
        case UNKNOWN_NUMBER :
            return "vnd.android.cursor.item/unknown";
        case IP_DIAL_LIST :
            return "vnd.android.cursor.dir/contact_ip_dial";
        case G_GROUP_SUMMARY_BY_TITLE:
            return "vnd.android.cursor.item/group_name_summary";
        case SPEED_DIAL_LIST :
            return "vnd.android.cursor.dir/contact_speed_dial";
        case SPEED_DIAL_ID :
            return "vnd.android.cursor.item/contact_speed_dial";
        case SPEED_DIAL_LOCATION :
            return "vnd.android.cursor.item/contact_speed_dial-location";
        case PHONE_LOOKUP_NUMBER_EQUAL :
            return "vnd.android.cursor.dir/phone_equall";
        case THUMBNAILS :
            return "vnd.android.cursor.dir/thumbnails_sequence";
        case THUMBNAIL_CONTACT :
            return "vnd.android.cursor.item/thumbnails_sequence";
        case THUMBNAIL_RAW_CONTACT :
            return "vnd.android.cursor.item/thumbnails_sequence-raw_contact";
        default :
            return super.getType(uri);
        }
    }

    protected int updateContactOptions(long contactId, ContentValues values) {

        mValues.clear();

        ContactsDatabaseHelper.copyStringValue(mValues, "custom_ringtone", values, "custom_ringtone");
        ContactsDatabaseHelper.copyLongValue(mValues, "send_to_voicemail", values, "send_to_voicemail");
        ContactsDatabaseHelper.copyLongValue(mValues, "last_time_contacted", values, "last_time_contacted");
        ContactsDatabaseHelper.copyLongValue(mValues, "times_contacted", values, "times_contacted");
        ContactsDatabaseHelper.copyLongValue(mValues, "starred", values, "starred");
        String DefaultAction = values.getAsString("default_action");

        int count = 0;

        if (mValues.size() != 0 || DefaultAction != null) {
            if (mValues.containsKey("starred")) {
                mValues.put("dirty", 1);
            }

            if (mValues.size() > 0) {
                mDbHelper.getWritableDatabase().update("raw_contacts", mValues, "contact_id=" + contactId, null);
            }

            // The contacts row additionally takes the default action
            mValues.clear();
            ContactsDatabaseHelper.copyStringValue(mValues, "custom_ringtone", values, "custom_ringtone");
            ContactsDatabaseHelper.copyLongValue(mValues, "send_to_voicemail", values, "send_to_voicemail");
            ContactsDatabaseHelper.copyLongValue(mValues, "last_time_contacted", values, "last_time_contacted");
            ContactsDatabaseHelper.copyLongValue(mValues, "times_contacted", values, "times_contacted");
            ContactsDatabaseHelper.copyLongValue(mValues, "starred", values, "starred");
            ContactsDatabaseHelper.copyStringValue(mValues, "default_action", values, "default_action");
            count = mDbHelper.getWritableDatabase().update("contacts", mValues, "_id=" + contactId, null);
            if (count > 0) {
                 mNotifyDialerScheduler.notifyModifyContact(contactId);
            }
        }

        return count;
    }

    protected String getContactView(boolean excludeRestrictedData) {
        return mHtcOpenHelper.getContactView(excludeRestrictedData);
    }

    private Uri convertAuthority(Uri url, String from, String to) {
        return (url != null) ? Uri.parse(url.toString().replaceFirst(from, to)) : null;
    }

    private Uri convertToParentAuthority(Uri url) {
        return convertAuthority(url, ContactsContract.AUTHORITY, ContactsContract.AUTHORITY);
    }

    private Uri convertFromParentAuthority(Uri url) {
        return convertAuthority(url, ContactsContract.AUTHORITY, ContactsContract.AUTHORITY);
    }

    /*
     * super primary
     */
    private void setQueryContactWithData(SQLiteQueryBuilder qb, Uri uri){
        final StringBuffer whereBuffer = new StringBuffer();

        whereBuffer.append("contact_id IS NOT NULL ");
        whereBuffer.append(" AND ");
        whereBuffer.append(" ( ");
        whereBuffer.append("is_super_primary <> 0 ");
        whereBuffer.append(" ) ");

        ContactsDatabaseHelper mHelper = ContactsDatabaseHelper.getInstance(this.getContext());
        qb.setTables(mHelper.getDataView() + " data");
        qb.appendWhere(whereBuffer.toString());
    }

    public void broadcastContactsDbReadyIntent(){
        getContext().sendStickyBroadcast(new Intent("android.intent.action.CONTACTS_DB_READY"));
    }

    public void broadcastSimContactsReadyIntent(){
        getContext().sendStickyBroadcast(new Intent("android.intent.action.SIM_CONTACTS_DB_READY"));
    }

    public void updateNotification() {
        if (!BuildUtils.OpenSense.isOpenSenseEnabled()) {
            NotificationUtils.updateNotification(1);
        }
        else {
            NotificationUtils.updateNotification(3);
        }
    }

    private ArrayList<String> queryBlockedSimContactRecordNumbers(SQLiteDatabase db, String serialNumber) {
        final ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = db.query("blocked_sim_contact", null,
                        "serial_number = ?", new String[] { String.valueOf(serialNumber) }, null,
                        null, null);
        if (cursor != null) {
            String strBlockRecord = null;
            while (cursor.moveToNext()) {
                strBlockRecord = cursor.getString(cursor.getColumnIndex("record_number"));
                result.add(strBlockRecord);
            }
            cursor.close();
        }

        return result;
    }

    private int updateSpeedDial(Uri uri, ContentValues values) {
        String rowId = uri.getLastPathSegment();
        return mDb.update("speed_dial", values, "_id = ?", new String[] { rowId });
    }

    protected long insertGroup(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {

        mValues.clear();
        mValues.putAll(values);
        final Account account = resolveAccount(uri, mValues);
        int visible_values = mPrefs.getInt("Display google group contact", Prefs.DISPLAY_GOOGLE_GROUP_CONTACT_DEFAULT);
        if (visible_values == Prefs.DISPLAY_GOOGLE_GROUP_CONTACT_DEFAULT) {
            updatePrefs("Display google group contact", 1);
            visible_values = mPrefs.getInt("Display google group contact", Prefs.DISPLAY_GOOGLE_GROUP_CONTACT_DEFAULT);
        }

        if (account != null && account.type.equals("com.google")) {
            values.put("group_visible", visible_values);
        } else if ((!values.containsKey("account_type")) || values.getAsString("account_type") == null) {

        } else if (values.getAsString("account_type").equals("com.google")) {
            values.put("group_visible", visible_values);
        } else {
            // Other accounts take the visibility of their ungrouped contacts
            String accountType = values.getAsString("account_type");
            Cursor cursor = mDb.query("settings", new String[] {
                "account_type", "ungrouped_visible"
            }, "account_type IS NOT NULL ", null, null, null, null);
            String strType = null;
            if (cursor != null && cursor.moveToFirst()) {
                for (cursor.moveToFirst(); ;) {
                    strType = cursor.getString(0);
                    if (strType != null && strType.equals(accountType)) {
                        values.put("group_visible", cursor.getInt(1));
                        break;
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        String title = values.getAsString("title");
        if (values.containsKey("title") && !TextUtils.isEmpty(title)) {
            String display_title = ContactsUtility.getDisplayGroupName(getContext(), title);
            if (display_title != null) {
                 values.put("display_title", display_title);
            }
        }
        values.put("sortorder", com.htc.provider.ContactsContract.Groups.getDefaultGroupOrder(title));

        long group_id = super.insertGroup(uri, values, callerIsSyncAdapter);
        if (group_id > 0) {
            final byte[] photo = values.getAsByteArray("photo");
            if (photo != null && photo.length > 0) {
                ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(getContext(), title, photo);
            }

        }

        return group_id;
    }

    protected int updateGroups(Uri uri, ContentValues values, String selectionWithId, String[] selectionArgs, boolean callerIsSyncAdapter) {

        if (values.containsKey("account_type")
                && "com.google".equals(values.getAsString("account_type"))
                && values.getAsInteger("group_visible") != null) {
            updatePrefs("Display google group contact", values.getAsInteger("group_visible"));
        }

        if (values.containsKey("title")) {
            String title = values.getAsString("title");
            if (TextUtils.isEmpty(title)) {
            } else {
                String display_title = ContactsUtility.getDisplayGroupName(getContext(), title);
                if (display_title != null) {
                     values.put("display_title", display_title);
                }
            }
        }

        return super.updateGroups(uri, values, selectionWithId, selectionArgs, callerIsSyncAdapter);
    }

    private void initSocialNetworkSyncFinishReciever(){
        Log.d("HtcContactsProvider2","initSocialNetworkSyncFinishReciever");
        if (mSNSyncFinishFilter == null)
            mSNSyncFinishFilter = new IntentFilter("com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS");
        if (mSocialNetworkSyncFinishReciever == null)
            mSocialNetworkSyncFinishReciever = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("HtcContactsProvider2","onReceive of initSocialNetworkSyncFinishReciever");
                    if (intent == null || !intent.getBooleanExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", false) )
                        return;

                    String sType = intent.getStringExtra("com.htc.opensense.provider.intent.EXTRA_ACCOUNT_TYPE");
                    if (TextUtils.isEmpty(sType))
                        return;

                    Log.d("HtcContactsProvider2","onReceive of initSocialNetworkSyncFinishReciever sType: " + sType);

                    if ("com.htc.socialnetwork.facebook".equals(sType)){
                        checkMergedFacebookLargeContactPhoto();
                    }else if ("com.htc.socialnetwork.flickr".equals(sType)){
                        insertSocialNetworkSmallContactPhoto("flickr");
                    }else if ("com.htc.htctwitter".equals(sType)){
                        insertSocialNetworkSmallContactPhoto("twitter");
                    }else if ("com.htc.socialnetwork.plurk".equals(sType)){
                        insertSocialNetworkSmallContactPhoto("plurk");
                    }
                }
            };

        getContext().registerReceiver(mSocialNetworkSyncFinishReciever, mSNSyncFinishFilter);
    }

    private void checkMergedFacebookLargeContactPhoto(){
        Log.d("HtcContactsProvider2","checkMergedFacebookLargeContactPhoto");
        startHandler();
        ensureFacebookIconForThumbnailData();
        ensureFacebookIconForLarge();
        mMessageHandler.removeMessages(MSG_END_HANDLER);
        mMessageHandler.sendEmptyMessage(MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO);
        mMessageHandler.sendEmptyMessage(MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END);
        mMessageHandler.sendEmptyMessageDelayed(MSG_END_HANDLER, MSG_END_HANDLER_DELAY);
    }

    private void doCheckMergedFacebookLargeContactPhoto(){
        Log.d("HtcContactsProvider2","doCheckMergedFacebookLargeContactPhoto");
        Cursor cursor = null;

        // Contacts that join a Facebook raw contact with a non social network one
        cursor = mDbHelper.getReadableDatabase().rawQuery(
                "SELECT DISTINCT facebook_contact_id.contact_id"
                        + " FROM ( SELECT contact_id"
                        + " FROM raw_contacts WHERE account_type"
                        + " = ?) AS "
                        + "facebook_contact_id"
                        + " INNER JOIN " + "( SELECT contact_id"
                        + " FROM raw_contacts WHERE account_type"
                        + " <> ? AND account_type <> ?"
                        + ") AS non_socialnetwork_contact_id "
                        + "ON facebook_contact_id.contact_id"
                        + " = " + "non_socialnetwork_contact_id."
                        + "contact_id",
                        new String[]{
                        "com.htc.socialnetwork.facebook",
                        "com.htc.socialnetwork.facebook",
                        "com.htc.socialnetwork.flickr"
                         });
        if (cursor != null) {
            Log.d("HtcContactsProvider2","doCheckMergedFacebookLargeContactPhoto cursor.getCount(): " + cursor.getCount());
            long contactid = -1;
            Context context = getContext();
            while (cursor.moveToNext()) {
               contactid = cursor.getLong(0);
               ContactsUtility.handleSocialNetworkLargePhoto(context, contactid);
            }
            cursor.close();
        }
    }

    private void checkFacebookWithPhoneLargeContactPhoto(){
        Log.d("HtcContactsProvider2","checkFacebookWithPhoneLargeContactPhoto");
        startHandler();
        ensureFacebookIconForThumbnailData();
        ensureFacebookIconForLarge();
        mMessageHandler.removeMessages(MSG_END_HANDLER);
        mMessageHandler.sendEmptyMessage(MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO);
        Message msg = Message.obtain(mMessageHandler, mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd);
        msg.what = MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO_END;
        mMessageHandler.sendMessage(msg);
        mMessageHandler.sendEmptyMessageDelayed(MSG_END_HANDLER, MSG_END_HANDLER_DELAY);
    }

    private void doCheckFacebookWithPhoneLargeContactPhoto() {
        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto");

        // Selects the large facebook avatar URI of every raw contact that also has a phone number
        // row. Each row triggers a blocking download.
        Cursor cursor = this.mDbHelper.getReadableDatabase().rawQuery("SELECT raw_contact_id, data1 FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) WHERE mimetype = ? AND raw_contact_id IN ( SELECT raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) WHERE mimetype = ? )", new String[]{"com.htc.socialnetwork.facebook/largeavatar", "vnd.android.cursor.item/phone_v2"});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto cursor.getCount(): " + cursor.getCount());
                while (cursor.moveToNext()) {
                    long lRawContactId = cursor.getLong(0);
                    String sFacebookLargeAvatarUri = cursor.getString(1);
                    if (0 < lRawContactId && !TextUtils.isEmpty(sFacebookLargeAvatarUri)) {
                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto lRawContactId: " + lRawContactId);
                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto sFacebookLargeAvatarUri: " + sFacebookLargeAvatarUri);
                        Bitmap bmPhoto = ContactsUtility.getFromRemote(sFacebookLargeAvatarUri);
                        if (bmPhoto == null) {
                            Log.w("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto getFromRemote NULL! sFacebookLargeAvatarUri: " + sFacebookLargeAvatarUri);
                        } else {
                            // A null result from getFacebookSquareBitmap skips this row without
                            // writing anything.
                            bmPhoto = HtcUnionContact.getFacebookSquareBitmap(bmPhoto, 300, this.mbmFiconForLarge);
                            if (bmPhoto != null) {
                                Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto adjusted large bmPhoto W H:  " + bmPhoto.getWidth() + " " + bmPhoto.getHeight());
                            }
                            if (bmPhoto != null) {
                                byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
                                if (byteArrayPhoto != null) {
                                    Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto null != byteArrayPhoto lRawContactId: " + lRawContactId);
                                    ContentValues valuesDataPhoto = new ContentValues();
                                    valuesDataPhoto.put("raw_contact_id", Long.valueOf(lRawContactId));
                                    valuesDataPhoto.put("mimetype", "vnd.android.cursor.item/photo");
                                    valuesDataPhoto.put("data15", byteArrayPhoto);
                                    // Unlike the small-avatar paths, overlay_icon is set here only
                                    // when the icon bytes exist.
                                    if (this.facebookIconForThumbnailData != null) {
                                        valuesDataPhoto.put("overlay_icon", this.facebookIconForThumbnailData);
                                    }
                                    valuesDataPhoto.put("data7", Long.valueOf(1));
                                    valuesDataPhoto.put("data8", Boolean.valueOf(true));
                                    Bundle bundleData = new Bundle();
                                    // If the raw contact already has a photo, the helper writes
                                    // that row's data_id into the bundle and the row is
                                    // overwritten in place; otherwise a new photo row is inserted.
                                    if (ContactsUtility.isRawContactHasPhoto(getContext(), lRawContactId, bundleData)) {
                                        long lDataId = bundleData.getLong("data_id", -1);
                                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto update lDataId: " + lDataId);
                                        getContext().getContentResolver().update(ContactsContract.Data.CONTENT_URI, valuesDataPhoto, "_id = " + lDataId, null);
                                    } else {
                                        Log.d("HtcContactsProvider2", "doCheckFacebookWithPhoneLargeContactPhoto insert");
                                        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesDataPhoto);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    private void insertSocialNetworkSmallContactPhoto(String sService) {
        Log.d("HtcContactsProvider2", "insertSocialNetworkSmallContactPhoto sService: " + sService);
        // The handler and the icon bytes are created here, so both exist before any message is
        // posted.
        startHandler();
        ensureFacebookIconForThumbnailData();
        // Any pending MSG_END_HANDLER is removed before it is posted again with a 5000 ms delay. A
        // burst of calls therefore leaves a single MSG_END_HANDLER, which fires 5 seconds after
        // the last call.
        this.mMessageHandler.removeMessages(MSG_END_HANDLER);
        Message msg = Message.obtain();
        msg.what = MSG_INSERT_MYCONTACK_FACEBOOK_INFO;
        msg.obj = sService;
        this.mMessageHandler.sendMessage(msg);
        Message msgEnd = null;
        if ("facebook".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook);
        } else if ("flickr".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr);
        } else if ("twitter".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter);
        } else if ("plurk".equals(sService)) {
            msgEnd = Message.obtain(this.mMessageHandler, this.mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk);
        }
        // The end runnable is queued right after MSG_INSERT_MYCONTACK_FACEBOOK_INFO on the same
        // single-threaded handler, so it runs only after that message has been handled. An unknown
        // service gets no end message, but MSG_INSERT_MYCONTACK_FACEBOOK_INFO and MSG_END_HANDLER
        // are still sent.
        if (msgEnd != null) {
            msgEnd.what = MSG_INSERT_SOCIALNETWORK_SMALL_CONTACT_PHOTO_END;
            this.mMessageHandler.sendMessage(msgEnd);
        }
        this.mMessageHandler.sendEmptyMessageDelayed(MSG_END_HANDLER, MSG_END_HANDLER_DELAY);
    }

    /**
     * Runs only for facebook while logged in. It calls insertMyContacFacebookInfo when the raw
     * contact returned by getMyContactIds has at least one facebook login row.
     */
    private void doInsertFacebookMyContactInfo(String sService) {
        if ("facebook".equals(sService) && SNLinkUtils.isSNFacebookLogin()) {
            Log.d("HtcContactsProvider2", "doInsertFacebookMyContactInfo");
            Bundle bundleMyContactIds = HtcCustomOpenHelper.getMyContactIds(this.mOpenHelper.getReadableDatabase());
            if (bundleMyContactIds != null && bundleMyContactIds.containsKey("_id")) {
                long lMyContactRawId = bundleMyContactIds.getLong("_id");
                // Both parameters are rebound because the statement is shared. If it yields no
                // row, SQLiteDoneException leaves lCount at 0 and nothing is inserted.
                this.mQueryMimetypeCountByTypeByRawContactId.bindString(1, "com.htc.socialnetwork.facebook/login");
                this.mQueryMimetypeCountByTypeByRawContactId.bindLong(2, lMyContactRawId);
                long lCount = 0;
                try {
                    lCount = this.mQueryMimetypeCountByTypeByRawContactId.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                    Log.w("HtcContactsProvider2", "doInsertFacebookMyContactInfo SQLiteDoneException lMyContactRawId: " + lMyContactRawId);
                }
                if (0 < lCount) {
                    insertMyContacFacebookInfo(lMyContactRawId);
                }
            }
        }
    }

    /**
     * An unknown sService leaves sMimetype null, so the method does nothing, not even the timing
     * log.
     */
    private void doInsertSocialNetworkSmallContactPhoto(String sService) {
        Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto sService: " + sService);
        long lt1 = System.currentTimeMillis();
        String sMimetype = null;
        if ("facebook".equals(sService)) {
            sMimetype = "com.htc.socialnetwork.facebook/smallavatar";
        } else if ("flickr".equals(sService)) {
            sMimetype = "com.htc.socialnetwork.flickr/smallavatar";
        } else if ("twitter".equals(sService)) {
            sMimetype = "com.htc.htctwitter/smallavatar";
        } else if ("plurk".equals(sService)) {
            sMimetype = "com.htc.socialnetwork.plurk/smallavatar";
        }
        if (!TextUtils.isEmpty(sMimetype)) {
            // Each data row scores 1 for a photo, 2 for this service's small avatar and 0
            // otherwise. Only raw contacts whose scores sum to exactly 2 are kept. One avatar with
            // no photo gives 2 and is kept; an avatar plus a photo gives 3, and two avatars give
            // 4, so both are dropped. Two photos with no avatar also sum to 2, but the outer
            // mimetype filter returns no row for them. sMimetype is bound twice: once for the CASE
            // and once for that filter.
            Cursor cursor = this.mDbHelper.getReadableDatabase().rawQuery("SELECT raw_contact_id, data1 FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) WHERE raw_contact_id IN ( SELECT raw_contact_id__special_type.raw_contact_id FROM ( SELECT raw_contact_id, CASE mimetypes.mimetype WHEN 'vnd.android.cursor.item/photo' THEN 1 WHEN ? THEN 2 ELSE 0 END AS special_type FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) ) raw_contact_id__special_type GROUP BY raw_contact_id__special_type.raw_contact_id HAVING SUM (raw_contact_id__special_type.special_type) = 2 ) AND mimetypes.mimetype = ?", new String[]{sMimetype, sMimetype});
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto cursor.getCount(): " + cursor.getCount());
                        while (cursor.moveToNext()) {
                            // Login is checked again on every row because each download blocks on
                            // the network and the user may log out meanwhile. A logged-out service
                            // ends the whole run, not just this row.
                            if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                                Log.d("HtcContactsProvider2", "" +
                                        "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                                return;
                            } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                                Log.d("HtcContactsProvider2", "" +
                                        "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                                return;
                            } else if ("twitter".equals(sService) && !SNLinkUtils.isSNTwitterLogin()) {
                                Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNTwitterLogin() return");
                                return;
                            } else if ("plurk".equals(sService) && !SNLinkUtils.isSNPlurkLogin()) {
                                Log.d("HtcContactsProvider2", "" +
                                        "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNPlurkLogin() return");
                                return;
                            } else {
                                long lRawContactId = cursor.getLong(0);
                                String sSmallAvatarUri = cursor.getString(1);
                                if (!TextUtils.isEmpty(sSmallAvatarUri)) {
                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto sSmallAvatarUri: " + sSmallAvatarUri + ", lRawContactId: " + lRawContactId);
                                    Bitmap bmPhoto = ContactsUtility.getFromRemote(sSmallAvatarUri);
                                    if (bmPhoto == null) {
                                        Log.w("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto getFromRemote NULL! sSmallAvatarUri: " + sSmallAvatarUri);
                                    } else {
                                        byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
                                        if (byteArrayPhoto != null) {
                                            Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto null != byteArrayPhoto lRawContactId: " + lRawContactId);
                                            // The cursor was filled before the downloads started,
                                            // so the photo count is read again right before
                                            // inserting, and a photo added meanwhile makes this
                                            // row be skipped. If the statement yields no row,
                                            // SQLiteDoneException leaves lCount at 0 and the
                                            // insert goes ahead.
                                            this.mQueryMimetypeCountByTypeByRawContactId.bindString(1, "vnd.android.cursor.item/photo");
                                            this.mQueryMimetypeCountByTypeByRawContactId.bindLong(2, lRawContactId);
                                            long lCount = 0;
                                            try {
                                                lCount = this.mQueryMimetypeCountByTypeByRawContactId.simpleQueryForLong();
                                            } catch (SQLiteDoneException e) {
                                                Log.w("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto SQLiteDoneException lRawContactId: " + lRawContactId);
                                            }
                                            if (0 < lCount) {
                                                Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto already has photo. Skip it: " + lRawContactId);
                                            } else if (0 == lCount) {
                                                // Login is checked once more just before writing,
                                                // since the download and the count both took time.
                                                if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                                                    return;
                                                } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                                                    return;
                                                } else if ("twitter".equals(sService) && !SNLinkUtils.isSNTwitterLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNTwitterLogin() return");
                                                    return;
                                                } else if ("plurk".equals(sService) && !SNLinkUtils.isSNPlurkLogin()) {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNPlurkLogin() return");
                                                    return;
                                                } else {
                                                    Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto insert photo to lRawContactId: " + lRawContactId);
                                                    ContentValues valuesDataPhoto = new ContentValues();
                                                    valuesDataPhoto.put("raw_contact_id", Long.valueOf(lRawContactId));
                                                    valuesDataPhoto.put("mimetype", "vnd.android.cursor.item/photo");
                                                    valuesDataPhoto.put("data15", byteArrayPhoto);
                                                    // data7 holds the service code used by every writer
                                                    // here: 1 facebook, 2 flickr, 3 twitter, 4 plurk.
                                                    // Only facebook rows carry overlay_icon. data8 is
                                                    // false for small avatars and true for the large
                                                    // photo written by
                                                    // doCheckFacebookWithPhoneLargeContactPhoto.
                                                    if ("facebook".equals(sService)) {
                                                        valuesDataPhoto.put("overlay_icon", this.facebookIconForThumbnailData);
                                                        valuesDataPhoto.put("data7", Long.valueOf(1));
                                                    }
                                                    if ("flickr".equals(sService)) {
                                                        valuesDataPhoto.put("data7", Long.valueOf(2));
                                                    }
                                                    if ("twitter".equals(sService)) {
                                                        valuesDataPhoto.put("data7", Long.valueOf(3));
                                                    }
                                                    if ("plurk".equals(sService)) {
                                                        valuesDataPhoto.put("data7", Long.valueOf(4));
                                                    }
                                                    valuesDataPhoto.put("data8", Boolean.valueOf(false));
                                                    getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesDataPhoto);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // Reached only when the loop finishes. An early return for a logged-out service skips
            // this log, though the finally block still closes the cursor.
            long lt2 = System.currentTimeMillis();
            Log.d("HtcContactsProvider2", "doInsertSocialNetworkSmallContactPhoto method 2 time: " + (lt2 - lt1));
        }
    }

    /**
     * Expects columns 0 raw_contact_id, 1 mimetype and 2 avatar URI, with the cursor positioned
     * before its first row, because the first pass starts with moveToNext. The cursor is read
     * twice and left open for the caller to close.
     */
    private void checkDownloadInsertSocialNetworkSmallContactPhoto(String sService, Cursor cursor) {
        Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto sService: " + sService);
        HashSet<Long> alreadyHasPhotoRawContactId = new HashSet<>();
        // The first pass collects raw contacts that already have a photo row, so the second pass
        // never downloads for them.
        while (cursor.moveToNext()) {
            if ("vnd.android.cursor.item/photo".equals(cursor.getString(1))) {
                alreadyHasPhotoRawContactId.add(Long.valueOf(cursor.getLong(0)));
            }
        }
        Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto alreadyHasPhotoRawContactId.size(): " + alreadyHasPhotoRawContactId.size());
        if (cursor.moveToFirst()) {
            do {
                // Only facebook and flickr logins are checked; any other sService never ends the
                // loop early.
                if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                    Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                    return;
                } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                    Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                    return;
                } else {
                    long lRawContactId = cursor.getLong(0);
                    if (!alreadyHasPhotoRawContactId.contains(Long.valueOf(lRawContactId))) {
                        String sMimetype = cursor.getString(1);
                        // A row of either avatar mimetype is taken whatever sService is. data7 and
                        // overlay_icon below follow sService, not the row's mimetype.
                        if (!TextUtils.isEmpty(sMimetype) && ("com.htc.socialnetwork.facebook/smallavatar".equals(sMimetype) || "com.htc.socialnetwork.flickr/smallavatar".equals(sMimetype))) {
                            String sSmallAvatarUri = cursor.getString(2);
                            if (!TextUtils.isEmpty(sSmallAvatarUri)) {
                                Bitmap bmPhoto = ContactsUtility.getFromRemote(sSmallAvatarUri);
                                if (bmPhoto == null) {
                                    Log.w("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto getFromRemote NULL! sSmallAvatarUri: " + sSmallAvatarUri);
                                } else {
                                    byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
                                    if (byteArrayPhoto != null) {
                                        Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto null != byteArrayPhoto");
                                        // The set was built before any insert, so the count is
                                        // read again. If a raw contact has both a facebook and a
                                        // flickr avatar row, the first inserts a photo and the
                                        // second then finds a count of 1 and is skipped.
                                        this.mQueryMimetypeCountByTypeByRawContactId.bindString(1, "vnd.android.cursor.item/photo");
                                        this.mQueryMimetypeCountByTypeByRawContactId.bindLong(2, lRawContactId);
                                        long lCount = 0;
                                        try {
                                            lCount = this.mQueryMimetypeCountByTypeByRawContactId.simpleQueryForLong();
                                        } catch (SQLiteDoneException e) {
                                            Log.w("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto SQLiteDoneException lRawContactId: " + lRawContactId);
                                        }
                                        if (0 < lCount) {
                                            Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto already has photo. Skip it: " + lRawContactId);
                                        } else if (0 == lCount) {
                                            Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto insert photo to lRawContactId: " + lRawContactId);
                                            if ("facebook".equals(sService) && !SNLinkUtils.isSNFacebookLogin()) {
                                                Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFacebookLogin() return");
                                                return;
                                            } else if ("flickr".equals(sService) && !SNLinkUtils.isSNFlickrLogin()) {
                                                Log.d("HtcContactsProvider2", "checkDownloadInsertSocialNetworkSmallContactPhoto !SNLinkUtils.isSNFlickrLogin() return");
                                                return;
                                            } else {
                                                ContentValues valuesDataPhoto = new ContentValues();
                                                valuesDataPhoto.put("raw_contact_id", Long.valueOf(lRawContactId));
                                                valuesDataPhoto.put("mimetype", "vnd.android.cursor.item/photo");
                                                valuesDataPhoto.put("data15", byteArrayPhoto);
                                                if ("facebook".equals(sService)) {
                                                    valuesDataPhoto.put("overlay_icon", this.facebookIconForThumbnailData);
                                                    valuesDataPhoto.put("data7", Long.valueOf(1));
                                                }
                                                if ("flickr".equals(sService)) {
                                                    valuesDataPhoto.put("data7", Long.valueOf(2));
                                                }
                                                valuesDataPhoto.put("data8", Boolean.valueOf(false));
                                                getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesDataPhoto);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Creates the thread and handler once; later calls reuse them. Priority 10 is
     * Process.THREAD_PRIORITY_BACKGROUND.
     */
    private void startHandler() {
        if (this.mHandlerThread == null && this.mMessageHandler == null) {
            this.mHandlerThread = new HandlerThread("mHandlerThread", 10);
            this.mHandlerThread.start();
            this.mMessageHandler = newMessageHandler();
            Log.d("HtcContactsProvider2", "startHandler done!!");
        }
    }

    private void ensureFacebookIconForThumbnailData() {
        // A failed decode or an IOException leaves the field null, so the next call tries again.
        if (this.facebookIconForThumbnailData == null) {
            // Facebook overlay icon drawable
            Bitmap bmFicon = BitmapFactory.decodeResource(getContext().getResources(), 33685994);
            if (bmFicon != null) {
                // Sized to the uncompressed 4-bytes-per-pixel size, for example 48 x 48 gives 9216
                // bytes, so the buffer rarely needs to grow.
                int size = (bmFicon.getWidth() * bmFicon.getHeight()) * 4;
                ByteArrayOutputStream os = new ByteArrayOutputStream(size);
                try {
                    bmFicon.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();
                    Log.d("HtcContactsProvider2", "ensureFacebookIconForThumbnailData facebookIconForThumbnailData get value");
                    this.facebookIconForThumbnailData = os.toByteArray();
                } catch (IOException e) {
                    Log.w("HtcContactsProvider2", "ensureFacebookIconForThumbnailData Unable to serialize photo: " + e.toString());
                } finally {
                    // Recycled in finally so the decoded pixels are freed on success and failure
                    // alike; only the JPEG bytes are kept.
                    bmFicon.recycle();
                }
            }
        }
    }

	// delete my contact facebook related info
	private static final int MSG_DELETE_MYCONTACK_FACEBOOK_INFO = 38;

	// insert my contact facebook related info
	private static final int MSG_INSERT_MYCONTACK_FACEBOOK_INFO = 39;

	private static final int MSG_UPDATE_EVENT_INSTANCE = 40;

	private static final int MSG_MAKE_SYNCABLE_AND_SYNC = 41;

	private static final int MSG_CHECK_FACEBOOK_WITH_PHONE_SMALL_CONTACT_PHOTO = 44;

	private static final int MSG_CHECK_MERGED_FACEBOOK_SMALL_CONTACT_PHOTO = 45;

	private static final int MSG_UPDATE_GROUP_DISPLAY_NAMES = 47;

	private static final int MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT = 49;

	/**
	 * Decodes the large overlay icon lazily, at most once until endHandler recycles it and clears
	 * the field.
	 */
	private void ensureFacebookIconForLarge() {
		if (mbmFiconForLarge == null) {
			mbmFiconForLarge = BitmapFactory.decodeResource(getContext()
					.getResources(), 33686629);
		}
	}

	private Handler newMessageHandler() {
		return new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {

					case MSG_END_HANDLER:
						endHandler();
						break;

					case MSG_DELETE_MYCONTACK_FACEBOOK_INFO:
						deleteMyContacFacebookInfo();
						break;
					case MSG_INSERT_MYCONTACK_FACEBOOK_INFO: {

						// Nothing happens unless obj is a non-empty String naming the service.
						if (msg.obj instanceof String) {
							String sService = (String) msg.obj;
							if (!TextUtils.isEmpty(sService)) {
								doInsertFacebookMyContactInfo(sService);
								doInsertSocialNetworkSmallContactPhoto(sService);
							}
						}

					}
						break;

					case MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO: {
						Log.d("HtcContactsProvider2", "newMessageHandler handleMessage MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO");
						doCheckMergedFacebookLargeContactPhoto();
					}
						break;
					case MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO:
						doCheckFacebookWithPhoneLargeContactPhoto();
						break;
					case MSG_UPDATE_EVENT_INSTANCE: {
					    Log.v("HtcContactsProvider2", "ContactsProvider - update event instance table");
					    
					    // get readable database object
					    SQLiteDatabase db = mDbHelper.getReadableDatabase();
					    SQLiteDatabase writableDb = mDbHelper.getWritableDatabase();
					    
					    // remove entries in instance table that time < current time
					    long currentTime = System.currentTimeMillis();
					    // 365*24*60*60 = 31,536,000 still fits in an int, and the final 1000L
					    // widens the product to long: 31,536,000,000 ms. An int-only product would
					    // overflow past 2,147,483,647.
					    long yearLater = currentTime + 365*24*60*60*1000L;
					    
					    int deletedRows = 0;
                        // Past instances are removed first, so the query below only counts
                        // instances from now on when deciding which events lack one.
                        writableDb.beginTransaction();
                        deletedRows = writableDb.delete("event_instance", "time < ?", 
                                                        new String[]{""+currentTime});
                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();

                        
					    // checks events not in instance table
					    String queryStatement = String.format("SELECT data._id, mimetype, data2,data4,data5,data8,data11" +
					    										" FROM data INNER JOIN mimetypes ON mimetypes._id=data.mimetype_id" +
					    										" WHERE mimetypes.mimetype='vnd.android.cursor.item/htc_event_v2'" +
					    										" AND data._id " +
					    											"NOT IN (SELECT DISTINCT data_ref_id" +
					    													" FROM event_instance WHERE time BETWEEN %d AND %d)", 
																currentTime, yearLater);
					    
					    Cursor c = db.rawQuery(queryStatement, null);
					    Log.v("HtcContactsProvider2", "ContactsProvider deleted "+ deletedRows + " that time is less than "+currentTime + " and found "+c.getCount()+" entries not in event instance or expired range ("+currentTime+"~"+yearLater+")");

					    if(c!=null){
					        try{
					            int idxId = c.getColumnIndexOrThrow("_id");
					            int idxStartTime = c.getColumnIndexOrThrow("data4");
					            int idxRecurrence = c.getColumnIndexOrThrow("data8");
					            int idxIsAllDay = c.getColumnIndexOrThrow("data11");
    					        ContentValues values = new ContentValues();
    					        
    					        // All instance inserts share one transaction, so a failure partway
    					        // leaves none of this pass's inserts committed.
    					        writableDb.beginTransaction();
    					        while(c.moveToNext()){
    					            values.clear();
    					            values.put("data4", c.getLong(idxStartTime)); 
    					            values.put("data8", c.getInt(idxRecurrence));
    					            values.put("data11", c.getInt(idxIsAllDay));
    					            insertInstance(writableDb, c.getLong(idxId), values);
    					        }
    					        writableDb.setTransactionSuccessful();
                                writableDb.endTransaction();
					        }finally{
					            c.close();
					        }
					        
					    }
					    // schedule next update instance in half a day
					    mTaskHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_EVENT_CHECK, 43200000L);
					    endHandler();
					}
					    break;
					case MSG_MAKE_SYNCABLE_AND_SYNC:{
					    Object obj = msg.obj;
					    if(obj!=null && obj instanceof Account){
					        Account acc = (Account)obj;
                            Log.w("HtcContactsProvider2", "set the sync adapter ''"
                                    + acc.name + "' type:com.google/com.android.contacts' syncable and make it sync...");
					        // Syncable is set right away, but the follow-up message to
					        // mTaskHandler is delayed 5000 ms and carries a new Account built from
					        // the same name and type.
					        ContentResolver.setIsSyncable(acc, "com.android.contacts", 1);
					        Message message = mTaskHandler.obtainMessage(MSG_TRIGGER_SYNC, new Account(acc.name, acc.type));
					        mTaskHandler.sendMessageDelayed(message, 5000);
                            
					    }
					    endHandler();
					}
					break;
					case MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END: {
						Log.d("HtcContactsProvider2", "newMessageHandler handleMessage MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END");
						ContactsUtility.handleSocialNetworkLargePhotoEnd(mRunnableCheckMergedFacebookLargeContactPhotoEnd);
					}
						break;
					case MSG_UPDATE_GROUP_DISPLAY_NAMES: {
						updateGroupDisplayNames();
					}
						break;
					case MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID: {
						// This call fills the cache read by getMyContactCardRawId. Any pending end
						// request is then replaced by an immediate one.
						HtcCustomOpenHelper.getMyContactIds(mOpenHelper.getReadableDatabase());
						Log.v("HtcContactsProvider2", "MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID?  " + HtcCustomOpenHelper.getMyContactCardRawId());
						if(mMessageHandler!=null){
						    mMessageHandler.removeMessages(MSG_END_HANDLER);
						    mMessageHandler.sendEmptyMessage(MSG_END_HANDLER);
						}
					}
						break;
					case MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT: {
					    waitAccess(ContactsContract.AUTHORITY_URI);
					    if (mDbHelper != null) {
                            SQLiteDatabase db = mDbHelper.getReadableDatabase();
                            if (db != null) {
                                setLoginIdForSNAcoount(db);
                            }
                        }
					}
					    break;
					default:
						break;
					}
				} catch (SQLiteDiskIOException e) {
					Log.w("TAG", e);
				} catch (SQLiteFullException fe) {
					Log.w("TAG", fe);
				} catch (SQLiteException fe) {
					Log.w("HtcContactsProvider2", fe);
				}
			}
		};
	}

	/**
	 * Shuts the worker thread down only when none of the listed work messages are pending.
	 * Otherwise it re-posts itself every 5000 ms. Only the codes listed here delay shutdown.
	 */
	private void endHandler() {
		Log.d("HtcContactsProvider2", "endHandler ");

		if (mHandlerThread != null && mHandlerThread.isAlive()) {
			if (mMessageHandler
					.hasMessages(MSG_DELETE_MYCONTACK_FACEBOOK_INFO)
					|| mMessageHandler
							.hasMessages(MSG_INSERT_MYCONTACK_FACEBOOK_INFO)
					|| mMessageHandler.hasMessages(MSG_UPDATE_EVENT_INSTANCE)
					|| mMessageHandler.hasMessages(MSG_MAKE_SYNCABLE_AND_SYNC)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_FACEBOOK_WITH_PHONE_SMALL_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_MERGED_FACEBOOK_SMALL_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END)) {
				Log.d("HtcContactsProvider2",
						"endHandler still has messages, send MSG_END_HANDLER again");
				mMessageHandler.sendEmptyMessageDelayed(MSG_END_HANDLER, MSG_END_HANDLER_DELAY);
				return;
			}

			// After this, newMessageHandler needs a fresh, started HandlerThread, because it reads
			// mHandlerThread's looper and would fail on null.
			mMessageHandler = null;
			mHandlerThread.getLooper().quit();
			mHandlerThread = null;
			Log.d("HtcContactsProvider2", "endHandler done!!");
		}

		// The cached icons are released even when the thread was already gone.
		// ensureFacebookIconForLarge decodes the large icon again on next use.
		if (null != facebookIconForThumbnailData) {
			facebookIconForThumbnailData = null;
		}
		if (mbmFiconForLarge != null) {
			mbmFiconForLarge.recycle();
			mbmFiconForLarge = null;
		}
	}

	/**
	 * The index constants must match the order of COLUMNS.
	 *
	 * Each index constant matches its column's position in COLUMNS.
	 */
	private interface SimpleSocialNetworkDataQuery {
		String[] COLUMNS = new String[] {
				ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Photo.DATA1 };

		int RAW_CONTACT_ID = 0;
		int MIMETYPE = 1;
		int DATA1 = 2;
	}

	/**
	 * Fills in only what my contact's raw contact lacks: a StructuredName from the Facebook user
	 * name and a Photo from the buddy icon URL. Existing name or photo rows are left alone.
	 */
	private void insertMyContacFacebookInfo(long lMyContactRawContactId) {

		Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo lMyContactRawContactId: "
				+ lMyContactRawContactId);

		String sWhere = String
				.format("( data.raw_contact_id = '%s' ) AND ( mimetypes.mimetype = '%s' OR mimetypes.mimetype = '%s' )",
						lMyContactRawContactId,
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		if (TextUtils.isEmpty(sWhere)) {
			Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo do nothing return!");
			return;
		}

		boolean bHasName = false;
		boolean bHasPhoto = false;
		String sMimetype = "";

		Cursor cursorDataMimeTypes = mDbHelper
				.getReadableDatabase()
				.query("data"
						+ " JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
						+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)",
						SimpleSocialNetworkDataQuery.COLUMNS, sWhere,
						null, null, null, null);
		if (cursorDataMimeTypes != null) {
			Log.d("HtcContactsProvider2",
					"insertMyContacFacebookInfo cursorDataMimeTypes.getCount(): "
							+ cursorDataMimeTypes.getCount());
			while (cursorDataMimeTypes.moveToNext()) {
				sMimetype = cursorDataMimeTypes
						.getString(SimpleSocialNetworkDataQuery.MIMETYPE);
				if (!TextUtils.isEmpty(sMimetype) && sMimetype
						.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) == true) {
					bHasPhoto = true;
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo bHasPhoto: " + bHasPhoto);
				} else if (!TextUtils
						.isEmpty(sMimetype)
						&& sMimetype
								.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == true) {
					bHasName = true;
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo bHasName: " + bHasName);
				}
			}
			cursorDataMimeTypes.close();
		}

		if (!bHasName || !bHasPhoto) {

			try {
				SocialNetworkClient client = SocialNetworkFactory
						.getSNClientByName(
								"facebook",
								getContext());
				SocialNetworkDataHelper dataHelper = client.getDataHelper();
				HashMap<String, String> activeUserData = dataHelper
						.getActiveUserData();

				if (!bHasName) {
					String sUserName = activeUserData.get("user_name");
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo sUserName: "
							+ sUserName);
					if (!TextUtils.isEmpty(sUserName)) {

						// The login state is checked again right before each write, after the
						// network reads. A logged-out state returns at once and also skips the
						// photo step.
						if (!SNLinkUtils.isSNFacebookLogin()) {
							Log.d("HtcContactsProvider2",
									"insertMyContacFacebookInfo !SNLinkUtils.isSNFacebookLogin() return");
							return;
						}

						ContentValues valuesDataName = new ContentValues(3);
						valuesDataName.put(ContactsContract.Data.RAW_CONTACT_ID,
								lMyContactRawContactId);
						valuesDataName
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
						valuesDataName
								.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
										sUserName);
						getContext().getContentResolver().insert(
								ContactsContract.Data.CONTENT_URI,
								valuesDataName);
					}
				}

				if (!bHasPhoto) {
					String sBuddyIconUrl = activeUserData
							.get("buddy_icon_url");
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo sBuddyIconUrl: "
							+ sBuddyIconUrl);
					if (!TextUtils.isEmpty(sBuddyIconUrl)) {
						Bitmap bmPhoto = ContactsUtility
								.getFromRemote(sBuddyIconUrl);
						if (bmPhoto == null) {
							Log.w("HtcContactsProvider2",
									"insertMyContacFacebookInfo getFromRemote NULL! : sBuddyIconUrl: "
											+ sBuddyIconUrl);
						}
						if (bmPhoto != null) {
							Log.d("HtcContactsProvider2",
									"insertMyContacFacebookInfo bmPhoto W H:  "
											+ bmPhoto.getWidth()
											+ " "
											+ bmPhoto.getHeight());
							// The photo is center-cropped to 72x72 before JPEG encoding.
							bmPhoto = PhotoUtils.getScaledCenterCropBitmap(
									bmPhoto, 72, 72, facebookIconForThumbnailData);
							if (bmPhoto == null) {
								Log.d("HtcContactsProvider2",
										"insertMyContacFacebookInfo getScaledCenterCropBitmap bmPhoto NULL return");
							} else {
								Log.d("HtcContactsProvider2",
										"insertMyContacFacebookInfo getScaledCenterCropBitmap bmPhoto W H:  "
												+ bmPhoto.getWidth()
												+ " "
												+ bmPhoto.getHeight());
								byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
								if (byteArrayPhoto != null) {
									Log.d("HtcContactsProvider2",
											"insertMyContacFacebookInfo null != byteArrayPhoto");

									if (!SNLinkUtils.isSNFacebookLogin()) {
										Log.d("HtcContactsProvider2",
												"insertMyContacFacebookInfo !SNLinkUtils.isSNFacebookLogin() return");
										return;
									}

									ContentValues valuesDataPhoto = new ContentValues(
											5);
									valuesDataPhoto
											.put(ContactsContract.Data.RAW_CONTACT_ID,
													lMyContactRawContactId);
									valuesDataPhoto
											.put(ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
									valuesDataPhoto
											.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
													byteArrayPhoto);
									// data7 = 1 is what deleteMyContacFacebookInfo uses to
									// recognise this row as social network photo data. Changing it
									// breaks that cleanup.
									valuesDataPhoto
											.put("overlay_icon",
													facebookIconForThumbnailData);
									valuesDataPhoto
											.put("data7",
													1L);
									valuesDataPhoto
											.put("data8",
													false);
									getContext()
											.getContentResolver()
											.insert(ContactsContract.Data.CONTENT_URI,
													valuesDataPhoto);
								}
							}
						}
					}
				}

			} catch (SocialNetworkException e) {
				Log.e("HtcContactsProvider2",
						"insertMyContacFacebookInfo SocialNetworkException"
								+ e);
			}
		}
	}

	/**
	 * Deletes only the Photo rows of my contact whose data7 is non-null and non-zero, i.e. the
	 * rows written by insertMyContacFacebookInfo. Other photos are kept.
	 */
	private void deleteMyContacFacebookInfo() {

		Log.d("HtcContactsProvider2", "deleteMyContacFacebookInfo");

		Bundle bundleMyContactIds = HtcCustomOpenHelper
				.getMyContactIds(mOpenHelper.getReadableDatabase());
		if (bundleMyContactIds != null
				&& bundleMyContactIds
						.containsKey(ContactsContract.RawContacts.CONTACT_ID)) {
			long lMyContactId = bundleMyContactIds.getLong(
					ContactsContract.RawContacts.CONTACT_ID, 0);
			// A missing or zero contact id leaves the data untouched.
			if (0 < lMyContactId) {
				Log.d("HtcContactsProvider2", "deleteMyContacFacebookInfo lMyContactId: "
						+ lMyContactId);

				final Uri uri = Uri.parse("content://com.android.contacts/contacts/"
						+ lMyContactId
						+ "/simpleSocialNetworkdata");

				StringBuilder sbSelection = new StringBuilder();
				sbSelection
						.append("mimetype = 'vnd.android.cursor.item/photo'");

				final Cursor c = getContext().getContentResolver().query(uri,
						null, sbSelection.toString(), null, null);
				if (null != c) {
					if (0 < c.getCount()) {
						String sMimetype;
						boolean bIsSocialNetworkPhotoData;
						while (c.moveToNext()) {
							sMimetype = c
									.getString(c
											.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
							if (TextUtils
									.equals(
											sMimetype,
											ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
								// getLong returns 0 for a NULL column, so the explicit isNull test
								// keeps NULL from counting as a social network photo.
								bIsSocialNetworkPhotoData = (0 != c
										.getLong(c
												.getColumnIndexOrThrow("data7")) && c
										.isNull(c
												.getColumnIndexOrThrow("data7")) == false);
								if (bIsSocialNetworkPhotoData) {
									long lDataId = c
											.getLong(c
													.getColumnIndexOrThrow("data_id"));
									// Rows without a positive data_id are skipped, so the delete
									// never runs with a non-positive _id.
									if (0 < lDataId) {
										Log.d("HtcContactsProvider2",
												"deleteMyContacFacebookInfo delete facebook photo info");

										getContext()
												.getContentResolver()
												.delete(ContactsContract.Data.CONTENT_URI,
														ContactsContract.Data._ID
																+ " = "
																+ lDataId, null);
									}
								}
							}
						}
					}
					c.close();
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the worker thread and cached bitmaps if endHandler has not already done so.
		endHandler();
		super.finalize();
	}

	/**
	 * Encodes the bitmap as JPEG at quality 90. Returns null for a null bitmap, an IOException or
	 * an OutOfMemoryError, so callers must check for null before storing.
	 */
	private static byte[] getPhotoByteArray(Bitmap photo) {
		if (photo == null) {
			return null;
		}
		int w = photo.getWidth();
		int h = photo.getHeight();

		// The buffer is sized to the raw ARGB_8888 pixel count as an upper bound for the JPEG,
		// e.g. a 72x72 crop gives 72*72*4 = 20,736 bytes.
		final int size = w * h * 4;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.w("HtcContactsProvider2", "getPhotoByteArray Unable to serialize photo: "
					+ e.toString());
		} catch (OutOfMemoryError e) {
			Log.e("HtcContactsProvider2", "OutOfMemoryError for (" + w + "," + h + ")", e);
		}
		return null;
	}

	/**
	 * Reads the cursor's current row, so the cursor must already be positioned. It does nothing
	 * when the column is absent or the id is not positive.
	 */
	private static void deleteRawContactPhotoData(Context context, Cursor c) {
		if (null != c
				&& -1 != c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)) {
			long lRawContactId = c.getLong(c
					.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
			Log.d("HtcContactsProvider2", "deleteRawContactPhotoData delete lRawContactId: "
					+ lRawContactId);
			if (0 < lRawContactId) {
				ContactsUtility
						.deleteRawContactPhotoData(context, lRawContactId);
			}
		}
	}

	private static long socialNetworkSmallAvatorUrlInsert(Context context,
			SQLiteDatabase db, long rawContactId, ContentValues values, String sMimeType) {

		// Returns -1 when the caller should insert a new row: no existing row of this mimetype, or
		// an existing row with an empty URL. Otherwise returns the existing row's _id, whether it
		// was updated or left as is.
		long lUpdateId = -1;
		boolean bInserChangedToUpdate = false;

		boolean bDirectReturn = false;

		// check oldIconUrl == newIconUrl, if so don't insert

		Cursor c = db
				.query("data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)",
						new String[] { "data._id",
								ContactsContract.Data.DATA1, },
						"raw_contact_id = ? AND mimetype = ? ",
						new String[] { String.valueOf(rawContactId),
								sMimeType }, null, null,
						null);

		if (null != c) {
			// Only the first matching row of this raw contact and mimetype is compared; any
			// further rows are ignored.
			if (c.moveToFirst()) {
				lUpdateId = c
						.getLong(c
								.getColumnIndexOrThrow(ContactsContract.Data._ID));

				String sOldSmallAvatarUrl = c
						.getString(c
								.getColumnIndexOrThrow(ContactsContract.Data.DATA1));

				Log.d("HtcContactsProvider2",
						"socialNetworkSmallAvatorUrlInsert insert sOldSmallAvatarUrl "
								+ sOldSmallAvatarUrl);

				if (!TextUtils.isEmpty(sOldSmallAvatarUrl)) {
					String sNewSmallAvatarUrl = values
							.getAsString(ContactsContract.Data.DATA1);
					Log.d("HtcContactsProvider2",
							"socialNetworkSmallAvatorUrlInsert insert sNewSmallAvatarUrl "
									+ sNewSmallAvatarUrl);

					// An identical URL means nothing is written and the existing id is returned,
					// so the caller must not insert a duplicate.
					if (!sOldSmallAvatarUrl.equals(sNewSmallAvatarUrl)) {
						bInserChangedToUpdate = true;
					} else {
						bDirectReturn = true;
					}
				}
			}
			c.close();
		}

		if (bDirectReturn) {
			Log.d("HtcContactsProvider2",
					"socialNetworkSmallAvatorUrlInsert insert bDirectReturn: "
							+ bDirectReturn);

		} else if (bInserChangedToUpdate) {
			// delete old photo data, then update the existing row
			Log.d("HtcContactsProvider2",
					"socialNetworkSmallAvatorUrlInsert insert is changed to Update lUpdateId: "
							+ lUpdateId);

			// The old photo data is removed before the URL row is rewritten, so the stored photo
			// is never left paired with the new URL.
			if (0 < rawContactId) {
				ContactsUtility.deleteRawContactPhotoData(context,
						rawContactId);
			}

			int nUpdateCount = db
					.update("data",
							values,
							ContactsContract.Data._ID + " = " + lUpdateId,
							null);
			Log.d("HtcContactsProvider2",
					"socialNetworkSmallAvatorUrlInsert insert nUpdateCount: "
							+ nUpdateCount);
		} else {
			lUpdateId = -1;
		}

		return lUpdateId;
	}

    private static class TimeTokenizer extends StringTokenizer {
        int day;
        boolean isGMT;
        boolean isUTC;
        int month;
        int timezoneOffset;
        int year;

        public TimeTokenizer(String string) {
            // Each of '-', 'T', 'Z' and '+' ends a token, so "2010-03-15T..." yields year 2010,
            // month 2 after the decrement, and day 15.
            super(string, "-TZ+");
            init();
        }

        /**
         * Fields are filled in the order year, month, day. A missing token leaves its field at 0,
         * and a non-numeric one throws NumberFormatException.
         */
        private void init() {
            if (hasMoreTokens()) {
                String token = nextToken();
                year = Integer.parseInt(token);
            }
            if (hasMoreTokens()) {
                String token = nextToken();
                month = Integer.parseInt(token);
                month--;
            }
            if (hasMoreTokens()) {
                String token = nextToken();
                day = Integer.parseInt(token);
            }
        }
    }

    @Override
    protected boolean isImmediateDeleteContact(String accountType, boolean isSyncFromAdapter) {
        if(isSyncFromAdapter){
            return true;
        }else{
            // Outside a sync adapter, only the two listed account types are deleted immediately. A
            // null account type returns false.
            return accountType != null
                    && (accountType.equals("com.htc.android.pcsc") || accountType
                            .equals("com.anddroid.contacts.sim"));
        }
    }

    /**
     * For yearly events (type 6) adds two "event_instance" rows for the next occurrence,
     * one per notify location, then refreshes the notification.
     */
    private void insertInstance(SQLiteDatabase db, long dataId, ContentValues values) {

        Long start = values.getAsLong("data4");
        Integer type = values.getAsInteger("data8");
        Integer calendar = values.getAsInteger("data11");

        if((start != null) && (type != null) && (calendar != null)) {
            long startDateTime = start.longValue();
            int eventType = type.intValue();

            Calendar targetTime = Calendar.getInstance();
            Calendar eventTime = Calendar.getInstance();
            targetTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            targetTime.setTimeInMillis(System.currentTimeMillis());
            eventTime.setTimeInMillis(startDateTime);
            Log.i("HtcContactsProvider2", "targetTime: " + (targetTime.get(Calendar.MONTH) + 1) + "/" + targetTime.get(Calendar.DAY_OF_MONTH)
                         + " <=> eventTime: " + (eventTime.get(Calendar.MONTH) + 1) + "/" + eventTime.get(Calendar.DAY_OF_MONTH));
            ContentValues instanceValues = new ContentValues();
            switch (eventType) {
                case 6:
                   // targetTime is in UTC while eventTime uses the default zone, so the event's
                   // month and day are read in local time and compared with today's UTC date.
                   if(eventTime.get(Calendar.MONTH) < targetTime.get(Calendar.MONTH)) {
                       // The year is bumped before month and day are copied. With today 10 March,
                       // an event on 5 February lands on 5 February of next year, while an event
                       // on 10 March stays in this year.
                       targetTime.set(Calendar.YEAR, (targetTime.get(Calendar.YEAR) + 1));
                   } else if( eventTime.get(Calendar.MONTH) == targetTime.get(Calendar.MONTH) &&
                       eventTime.get(Calendar.DAY_OF_MONTH) < targetTime.get(Calendar.DAY_OF_MONTH)) {
                       targetTime.set(Calendar.YEAR, (targetTime.get(Calendar.YEAR) + 1));
                   }
                   targetTime.set(Calendar.MONTH, eventTime.get(Calendar.MONTH));
                   // With the default lenient Calendar, a 29 February date in a non-leap target
                   // year rolls over to 1 March.
                   targetTime.set(Calendar.DAY_OF_MONTH, eventTime.get(Calendar.DAY_OF_MONTH));
                   // Setting 23:59:59.999 UTC keeps an event that falls on today in the current
                   // year instead of moving it forward.
                   targetTime.set(Calendar.HOUR_OF_DAY, 23);
                   targetTime.set(Calendar.MINUTE, 59);
                   targetTime.set(Calendar.SECOND, 59);
                   targetTime.set(Calendar.MILLISECOND, 999);

                   instanceValues.put("data_ref_id", Long.valueOf(dataId));
                   instanceValues.put("time", Long.valueOf(targetTime.getTimeInMillis()));
                   instanceValues.put("notify_location", 1);
                   db.insert("event_instance", null, instanceValues);
                   // The same values object is reused and only notify_location changes, so both
                   // rows share data_ref_id and time and differ only by notify_location 1 and 0.
                   instanceValues.put("notify_location", 0);
                   db.insert("event_instance", null, instanceValues);
                   break;
                default:
                    break;
            }
        }
        // Runs even when a value is missing or the type is not 6, so the notification is refreshed
        // after every call.
        updateNotification();
    }

    private int setContactsAsFavorite( Uri uri, ContentValues values, String selection, String[] selectionArgs){
        Log.v("HtcContactsProvider2", "setContactsAsFavorite E");
        int count = 0;
        int mValue;
        Integer mFavoriteAsInteger = values.getAsInteger(ContactsContract.Contacts.STARRED);
        // A missing STARRED value changes nothing and returns 0.
        if (mFavoriteAsInteger == null){
            return count;
        }else{
            mValue = mFavoriteAsInteger.intValue();
        }
        long tGroupId = getStarredInAndroidGroupId();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        final Cursor c = db.query(mOpenHelper.getContactView(), new String[]{ContactsContract.Contacts._ID}, selection, selectionArgs, null, null, null);

        try {
            while (c.moveToNext()) {
                long contactId = c.getLong(0);
                handleSetIntoStarred(contactId,mValue,values, tGroupId);
                // Every matched contact is counted, whether or not its starred state actually
                // changed.
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    private void handleSetIntoStarred(long contactId,int aValue,ContentValues values,long aGroupId){
        int starred;
        String accountType;

        // Without a starred group only the contact itself is marked
        if( aGroupId <= 0 ){
            updateContactOptions(contactId, values);
            return;
        }

        String[] projection = new String [] {
                ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.STARRED
            };

        // Only raw contacts of the com.google account take part in the starred group. The contact
        // id is a long, so it is inlined into the selection.
        String selection = ContactsContract.RawContacts.CONTACT_ID + " = " + contactId + "  AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = " + DatabaseUtils.sqlEscapeString("com.google");
        ContentValues rawContactValues = new ContentValues();

        final Cursor c = mDbHelper.getReadableDatabase().query(mOpenHelper.getRawContactView(), projection, selection, null , null, null, null);
        if(c != null){
            try{
                while (c.moveToNext()) {
                    rawContactValues.clear();
                    long rawContactId = c.getLong(0);
                    accountType = c.getString(1);
                    starred = c.getInt(2);

                    // The loop stops at the first google raw contact already in the requested
                    // state, so rows after it are not examined and their group membership is left
                    // as it is.
                    if (starred == aValue) {
                        break;
                    } else if (starred == 0 && aValue == 1) {
                        insertToStarredInAndroid(rawContactId,aGroupId);
                    } else if (starred == 1 && aValue == 0) {
                        removeFromStarredInAndroid(rawContactId,aGroupId);
                    }
                }
            }finally{
                c.close();
            }
        }
        // Reached whether the cursor was null or any row matched, so the contact options are
        // always written.
        updateContactOptions(contactId, values);
    }

    private void insertToStarredInAndroid(long rawcontactId,long starredGroupId){

        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, Long.valueOf(starredGroupId));
        values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, Long.valueOf(rawcontactId));
        insertData(values,false);
    }

    private void removeFromStarredInAndroid(long rawcontactId,long starredGroupId){
         Uri uri = ContactsContract.Data.CONTENT_URI;
         // Deletes only the membership row linking this raw contact to this group, and other
         // memberships stay.
         String selections =  ContactsContract.Data.RAW_CONTACT_ID + " = ? "
                  + " AND " + ContactsContract.Data.MIMETYPE + " = "
                  + DatabaseUtils.sqlEscapeString(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                  + "   AND "  + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = "+ starredGroupId;

         String[] selectionArgs = new String [] {
                 new Long(rawcontactId).toString()
             };
         deleteInTransaction(uri, selections, selectionArgs);
    }

    @Override
    protected long getMimetypeIdByType(String aType){
       return mOpenHelper.getMimeTypeId(aType);
    }

    @Override
    protected void initDataRowHandlers()
    {
        // Parent handlers are registered first, so these entries are put afterwards and take over
        // any key they share.
        super.initDataRowHandlers();
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new PhoneDataRowHandler());
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, new EmailDataRowHandler());
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, new PhotoDataRowHandler());
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, new GoogleEventDataRowHandler(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));
        mDataRowHandlers.put("vnd.android.cursor.item/htc_event_v2",  new HtcEventDataRowHandler());
        mDataRowHandlers.put("com.htc.socialnetwork.facebook/login", new HtcFacebookLoginDataRowHandler("com.htc.socialnetwork.facebook/login"));
        mDataRowHandlers.put("com.htc.socialnetwork.facebook/smallavatar", new HtcFacebookPhotoSmallDataRowHandler("com.htc.socialnetwork.facebook/smallavatar"));
        mDataRowHandlers.put("com.htc.socialnetwork.flickr/smallavatar", new HtcFlickrPhotoSmallDataRowHandler("com.htc.socialnetwork.flickr/smallavatar"));
        mDataRowHandlers.put("com.htc.htctwitter/smallavatar", new HtcTwitterPhotoSmallDataRowHandler("com.htc.htctwitter/smallavatar"));
        mDataRowHandlers.put("com.htc.socialnetwork.plurk/smallavatar", new HtcPlurkPhotoSmallDataRowHandler("com.htc.socialnetwork.plurk/smallavatar"));
        mDataRowHandlers.put("com.htc.socialnetwork.flickr/login", new HtcFlickrLoginDataRowHandler("com.htc.socialnetwork.flickr/login"));
        mDataRowHandlers.put("com.htc.socialnetwork.plurk/login", new HtcPlurkLoginDataRowHandler("com.htc.socialnetwork.plurk/login"));
        mDataRowHandlers.put("com.htc.htctwitter/login", new HtcTwitterLoginDataRowHandler("com.htc.htctwitter/login"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v("HtcContactsProvider2", "onConfigurationChanged  user change? " + newConfig.userSetLocale + "   " + newConfig.toString());
        startHandler();

        // The update is scheduled only for a user-set locale, and only once creation is complete.
        if (newConfig.userSetLocale && mMessageHandler != null && isCreateReady()) {
            // Removing any pending MSG_UPDATE_GROUP_DISPLAY_NAMES before posting it with a 3000 ms
            // delay collapses a burst of locale changes into one later update.
            mMessageHandler.removeMessages(MSG_UPDATE_GROUP_DISPLAY_NAMES);
            mMessageHandler.sendEmptyMessageDelayed(MSG_UPDATE_GROUP_DISPLAY_NAMES, 3000);
        }
    }

    private void updateGroupDisplayNames()
    {
        Log.v("HtcContactsProvider2","updateGroupDisplayNames E");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        int backupGroups = 5;
        String[] systemGroupTitles = new String[backupGroups];
        systemGroupTitles[0] = "Favorite_8656150684447252476_6727701920173350445";
        systemGroupTitles[1] = "System Group: Family";
        systemGroupTitles[2] = "System Group: Friends";
        systemGroupTitles[3] = "VIP";
        systemGroupTitles[4] = "System Group: Coworkers";

        final String group_displayName_0 = ContactsUtility.getDisplayGroupName(getContext(), "Favorite_8656150684447252476_6727701920173350445");
        final String group_displayName_1 = ContactsUtility.getDisplayGroupName(getContext(), "System Group: Family");
        final String group_displayName_2 = ContactsUtility.getDisplayGroupName(getContext(), "System Group: Friends");
        final String group_displayName_3 = ContactsUtility.getDisplayGroupName(getContext(), "VIP");
        final String group_displayName_4 = ContactsUtility.getDisplayGroupName(getContext(), "System Group: Coworkers");

        String[] group_displayName = new String[backupGroups];
        group_displayName[0] = group_displayName_0;
        group_displayName[1] = group_displayName_1;
        group_displayName[2] = group_displayName_2;
        group_displayName[3] = group_displayName_3;
        group_displayName[4] = group_displayName_4;

        try{
            for(int k = 0; k < systemGroupTitles.length; k++)
            {
                ContentValues values = new ContentValues();
                values.put("display_title", group_displayName[k]);
                ContentProviderOperation.Builder builder = ContentProviderOperation
                                  .newUpdate(ContactsContract.Groups.CONTENT_URI);
                // Titles must match exactly. systemGroupTitles and group_displayName are parallel
                // by index, so both must keep the same order and length.
                String clause = ContactsContract.Groups.TITLE + "=" + DatabaseUtils.sqlEscapeString(systemGroupTitles[k]);
                builder.withSelection(clause, null);
                builder.withValues(values);
                ContentProviderOperation op = builder.build();
                operations.add(op);
            }

            // All five updates go through one batch. A title with no matching group yields a
            // result with count 0 rather than an error.
            ContentProviderResult[] rest = applyBatch(operations);

            for(ContentProviderResult r : rest)
            {
                Log.v("HtcContactsProvider2","RESULT : "+ r.count);
            }
        } catch (OperationApplicationException e) {
            Log.w("HtcContactsProvider2", "updateGroupDisplayNames: ", e);
        } catch (SQLiteFullException e) {
            Log.w("HtcContactsProvider2", "updateGroupDisplayNames: ", e);
        } catch (Exception e) {
            // Every failure is logged and swallowed, so this refresh never propagates an exception
            // to its caller.
            Log.w("HtcContactsProvider2", "updateGroupDisplayNames: ", e);
        }

        Log.v("HtcContactsProvider2","updateGroupDisplayNames X");
    }

    private void autoUpdateGroupDisplayName()
    {
        //Enqueues an idle handler to the Looper's MessageQueue.
        MessageQueue queue = Looper.myQueue();
        // Must be called on a thread with a Looper. The handler fires once the queue goes idle,
        // posts MSG_UPDATE_GROUP_DISPLAY_NAMES with no delay, and is then removed.
        queue.addIdleHandler(new MessageQueue.IdleHandler()
        {
            @Override
            public boolean queueIdle()
            {
                startHandler();
                if(mMessageHandler != null)
                {
                    mMessageHandler.removeMessages(MSG_UPDATE_GROUP_DISPLAY_NAMES);
                    mMessageHandler.sendEmptyMessageDelayed(MSG_UPDATE_GROUP_DISPLAY_NAMES,0);
                }
                return false; // return false to remove this idle handler after delivering it
            }
         });
        return;
    }

    @Override
    protected LegacyContactImporter getLegacyContactImporter() {
        return new HtcLegacyContactImporter(getContext(), this);
    }

    private boolean parseEventUsingCalendar(String timeInRfc3339, Calendar calendar){
        if (TextUtils.isEmpty(timeInRfc3339)) {
            throw new IllegalArgumentException("Illegal RFC3339 format");
        }
        boolean isOlder1970 = false;

        int indexOfT = timeInRfc3339.indexOf("T");
        // Only the date part before "T" is parsed. An index of 0, a string starting with T, keeps
        // the whole string.
        String processStr = indexOfT > 0 ? timeInRfc3339.substring(0, indexOfT) : timeInRfc3339;
        // split keeps leading empty strings, so "1985-07-04" gives 3 parts, while a year-less
        // "--07-04" gives "", "", "07", "04", which is 4 parts.
        String[] splitStr = processStr.split("-");
        int i = splitStr.length;
        if(i == 3){
            // For example, "1985-07-04T10:00:00Z" sets 4 July 1985 at 12:00:00.000. The month is
            // zero-based, so 7 becomes 6.
            calendar.set(Integer.parseInt(splitStr[0]), Integer.parseInt(splitStr[1]) - 1, Integer.parseInt(splitStr[2]), 12, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            isOlder1970 = true;
        }else if (i == 4){// no year given
            // Year-less dates are stored in 1970 and make the method return false.
            calendar.set(1970, Integer.parseInt(splitStr[2]) - 1, Integer.parseInt(splitStr[3]), 12, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            isOlder1970 = false;
        }

        // Returns true only when a year was present. Any other part count leaves calendar
        // unchanged and returns false, and a non-numeric part throws NumberFormatException.
        return isOlder1970;
    }

    @Override
    protected void compileStatements() {
        // The statements are compiled once against mDb and rebound on each use. The call log
        // linker only touches rows whose raw_contact_id is NULL, so existing links are kept. Its
        // bind order is numbertype, raw_contact_id, then number.
        final SQLiteDatabase db = mDb;
        mQueryRecordNumByContactId = db.compileStatement("SELECT sourceid FROM raw_contacts WHERE account_type ='com.anddroid.contacts.sim'"
                + " AND contact_id=?");
        //link unassigned call log entries to a number
        mUpdateCalllogByNumber = db.compileStatement(
            "UPDATE calls SET numbertype=?, raw_contact_id=? "
                + " WHERE PHONE_NUMBERS_EQUAL(number, ?) "
                + " AND raw_contact_id IS NULL");

        //unlink call log entries by number
        mClearCalllogByNumber = db.compileStatement(
            "UPDATE calls SET numbertype=NULL, name=NULL, raw_contact_id=NULL, numberlabel=NULL "
                + " WHERE raw_contact_id=? "
                + " AND PHONE_NUMBERS_EQUAL(number, ?)");

        //unlink call log entries by number and type
        mClearCalllogByNumberAndType = db.compileStatement(
            "UPDATE calls SET numbertype=NULL, name=NULL, raw_contact_id=NULL, numberlabel=NULL "
                + " WHERE raw_contact_id=? "
                + " AND numbertype=? "
                + " AND PHONE_NUMBERS_EQUAL(number, ?)");
        
      //find Phone data Type by Id--begin
        mQueryPhoneTypeById = db.compileStatement("SELECT data2 FROM data WHERE _id=?");
        mQueryPhoneNumberById = db.compileStatement("SELEcT data1 FROM data WHERE _id=?");
        //find Phone data Type by Id--end
        
        //update calls type
        mUpdateCalllogType = db.compileStatement(
                "UPDATE calls SET numbertype=? "
                  + " WHERE raw_contact_id=? "
                  + " AND numbertype=? "
                  + " AND PHONE_NUMBERS_EQUAL(number, ?)");
        // Counts data rows of one mimetype for one raw contact. Bind the mimetype string first,
        // then the raw contact id.
        mQueryMimetypeCountByTypeByRawContactId = db.compileStatement(" SELECT COUNT(mimetypes._id) FROM data JOIN mimetypes"
                  + " ON (data.mimetype_id = mimetypes._id) "
                  + "WHERE mimetypes.mimetype =? AND raw_contact_id =?");
        mQueryIsDefaultActionByDataId = db.compileStatement(" SELECT "
                + com.htc.provider.ContactsContract.DefaultActionHelper.IS_DEFAULT_ACTION + " FROM data WHERE _id =?");
        // Clears default_action on the contact that owns the given data row, found through that
        // row's raw contact.
        mRemoveDefaultActionByDataId = db.compileStatement(" UPDATE contacts SET default_action = NULL WHERE"
                + " _id = (  SELECT contact_id FROM data"
                + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) "
                + "WHERE data._id =? ) ");
    }

    @Override
    protected boolean isCreateReady() {
        // Both the parent's readiness and this class's own flag must hold.
        return super.isCreateReady() && mIsCreateReady;
    }

    private TelephonyManager getTelephonyManager() {
        if(mTelephonyManager == null) {
            // The service is fetched once and cached. "phone" is the telephony service name.
            mTelephonyManager = (TelephonyManager)getContext().getSystemService("phone");
        }
        return mTelephonyManager;
    }

    class EmailDataRowHandler extends ContactsProvider2.EmailDataRowHandler {
        public EmailDataRowHandler() {
            super();
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            // Column 0 of the cursor must be the data row id.
            long id = c.getLong(0);
            try {
                // Before an email row is deleted, a contact whose default action points at it has
                // that action cleared.
                mQueryIsDefaultActionByDataId.bindLong(1, id);
                Long actionObj = mQueryIsDefaultActionByDataId.simpleQueryForLong();
                long action = (actionObj == null)? 0:actionObj;
                if (action > 0) {
                    mRemoveDefaultActionByDataId.bindLong(1, id);
                    mRemoveDefaultActionByDataId.execute();
                }
            } catch (SQLiteDoneException e) {
            } catch (Exception e) {
            }
            // A missing row, which raises SQLiteDoneException, or any other failure is swallowed,
            // so the email row is deleted regardless.
            return super.delete(db, c);
        }
    }

    private static final String getCommonSortOrder() {
        // isEnableOrderSortKey always returns false, so ordering by display name is what is used.
        if(isEnableOrderSortKey()) {
            return ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC ";
        } else {
            return ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";
        }
    }

    private static final String getCommonContactsSortOrder() {
        if(isEnableOrderSortKey()) {
            return ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC ";
        } else {
            // The table-qualified name is for queries where display_name alone would be ambiguous.
            return "contacts." + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";
        }
    }

    private static final boolean isEnableOrderSortKey() {
        final boolean isSupportSortKey = false;
        return isSupportSortKey;
    }

    
    public void appendFilterNameSQL(StringBuffer sb, final String strFilter, final String strContactID, final String strDisplayName){
        // With bCrossLinkedContactNameSearch the subquery yields contact ids, otherwise raw
        // contact ids, so strContactID must name a column of the matching kind. Both flags are
        // false here, giving "( name filter OR id IN (raw contact ids) )".
        if(bCrossLinkedContactNameSearch){
            sb.append(" ( ").append(strContactID);
            appendNameSearchWhereSQL(sb, strFilter);
            sb.append(" ) ");
        }else{
            sb.append(" ( ").append(ContactsUtility.getFilterContactNameWhereStirng(strDisplayName, strFilter));
            sb.append(" OR ").append(strContactID);
            appendNameSearchWhereSQL(sb, strFilter);
            sb.append(" ) ");            
        }
    }

    public void appendNameSearchWhereSQL(StringBuffer sb, final String strFilter){
        String HTC_CONTACT_LOOKUP_NAME_TYPES;
        // Only name_type 2 is matched unless phonetic search is on, which adds 6.
        if(bPhoneticContactFilter){
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2,6";
        }else{
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2";
        }
        sb.append(" IN ( ");
        sb.append((bCrossLinkedContactNameSearch? "SELECT (raw_contacts.contact_id)" : "SELECT (raw_contacts._id)")
                + " FROM name_lookup JOIN raw_contacts"
                + " ON (raw_contacts._id=name_lookup.raw_contact_id)"
                + " WHERE normalized_name GLOB '");
        // The normalized filter followed by * makes GLOB a prefix match on normalized_name.
        sb.append(NameNormalizer.normalize(strFilter));
        sb.append("*' AND name_type IN("
                    +HTC_CONTACT_LOOKUP_NAME_TYPES+")");
        sb.append(" ) ");
    }

    
    public void appendRawContactNameSearchWhereSQL(StringBuffer sb, final String strFilter){
        String HTC_CONTACT_LOOKUP_NAME_TYPES;
        if(bPhoneticContactFilter){
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2,6";
        }else{
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2";
        }
        sb.append(" IN ( ");
        // Unlike appendNameSearchWhereSQL, this always selects raw contact ids, whatever
        // bCrossLinkedContactNameSearch holds.
        sb.append("SELECT (raw_contacts._id)"
                + " FROM name_lookup JOIN raw_contacts"
                + " ON (raw_contacts._id=name_lookup.raw_contact_id)"
                + " WHERE normalized_name GLOB '");
        sb.append(NameNormalizer.normalize(strFilter));
        sb.append("*' AND name_type IN("
                    +HTC_CONTACT_LOOKUP_NAME_TYPES+")");
        sb.append(" ) ");
    }

    

    private static final boolean IsEnablePhoneticSearch() {
        return false;
    }

    private static final boolean IsEnableCrossLinkedContactNameFilter() {
        return false;
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        private static final int MESSAGE_REQUERY_SIM_CONTACTS = 1000;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REQUERY_SIM_CONTACTS: {
                    Log.d("HtcContactsProvider2", "MESSAGE_REQUERY_SIM_CONTACTS");
                    // querySimLock guards queryThread, so only one SIM query thread is started at
                    // a time. A repeated message while one exists lowers that thread's try count
                    // instead of starting another.
                    synchronized (querySimLock) {
                        if (null == queryThread) {
                            // to avoid multiple threads querying sim at the same time.
                            queryThread = new QuerySIMDataThread();
                            queryThread.start();
                        } else {
                            queryThread.decreaseTryCount();
                            Log.d("HtcContactsProvider2", "a query sim thread is running, decrease the try count to " + queryThread.getTryCount());
                        }
                    }
                }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.d("HtcContactsProvider2", "onQueryComplete: " + token);
            int count = 0;
            ContentResolver resolver = getContext().getContentResolver();
            if (TOKEN_IMPORT_SIM_QUERY == token) {
                count = ImportSimUtils.importAllSim((Account) cookie, resolver, cursor);
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Observers of the import URI are notified only when at least one contact was
            // imported. Passing false means the change is not pushed to sync.
            if (count > 0) {
                resolver.notifyChange(HtcContactsContract.SIMContacts.CONTENT_IMPORT_ALL_URI, null, false);
            }
        }
    }

    /**
     * Keeps rows in "event_instance" (linked by data_ref_id) in step with each event data row.
     */
    protected class HtcEventDataRowHandler extends CustomDataRowHandler {
        public HtcEventDataRowHandler() {
            super("vnd.android.cursor.item/htc_event_v2");
        }

        /**
         * Changes to event rows never ask for the contact to be re-aggregated.
         */
        public boolean isAggregationRequired() {
            return false;
        }

        /**
         * dataId is a long, so the where clause is always a plain number. updateNotification runs
         * even when no instance row matched.
         */
        private int deleteInstance(SQLiteDatabase db, long dataId) {
            int result = db.delete("event_instance", "data_ref_id=" + dataId, null);
            updateNotification();
            return result;
        }

        /**
         * Splits the millisecond time in data4 into year (data12), month (data13) and day of month
         * (data14). It uses the device's default time zone, so the same instant can give a
         * different day on devices set to other zones. Calendar.MONTH is zero-based, so March is
         * stored as 2. Nothing is written when data4 is absent or null.
         */
        private void parseDateValues(ContentValues values) {
            Long time = values.getAsLong("data4");
            if (time != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                values.put("data12", cal.get(Calendar.YEAR));
                values.put("data13", cal.get(Calendar.MONTH));
                values.put("data14", cal.get(Calendar.DAY_OF_MONTH));

                Log.v("HtcContactsProvider2", " cal day: " + cal.get(Calendar.DAY_OF_MONTH));
                Log.v("HtcContactsProvider2", " cal hour: " + cal.get(Calendar.HOUR_OF_DAY));
                Log.v("HtcContactsProvider2", " cal hour: " + cal.getTimeZone().getID());
            }
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values,
                boolean callerIsSyncAdapter) {
            // The date is derived only when the caller supplies neither data13 nor data14.
            // Supplying either one skips derivation entirely, including data12.
            if (!values.containsKey("data13") && !values.containsKey("data14")) {
                parseDateValues(values);
            }
            // The instance row needs the new data id, so the base insert must come first.
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            insertInstance(db, dataId, values);
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c,
                boolean callerIsSyncAdapter) {
            if (!values.containsKey("data13") && !values.containsKey("data14")) {
                parseDateValues(values);
            }

            // The base result is not checked, and this method always returns true.
            super.update(db, values, c, callerIsSyncAdapter);

            // Column 0 of the cursor is read as the data id here and in delete. Existing instances
            // are dropped and rebuilt from the new values.
            long dataId = c.getLong(0);
            deleteInstance(db, dataId);
            insertInstance(db, dataId, values);

            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            // The data id is read from the cursor after the base delete, then its instance rows
            // are removed.
            int numDeleted = super.delete(db, c);
            long dataId = c.getLong(0);
            deleteInstance(db, dataId);
            return numDeleted;
        }
    }

    /**
     * Mirrors the active login id in data1 into SNLinkUtils. A null or empty data1 leaves the
     * stored id unchanged.
     */
    protected class HtcTwitterLoginDataRowHandler extends CustomDataRowHandler {
        public HtcTwitterLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.htctwitter", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.htctwitter", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            // The stored login id is cleared only when a row was actually deleted.
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.htctwitter");
            }
            return numDeleted;
        }
    }

    protected class HtcPlurkLoginDataRowHandler extends CustomDataRowHandler {
        public HtcPlurkLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.plurk", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.plurk", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.socialnetwork.plurk");
            }
            return numDeleted;
        }
    }

    protected class HtcFlickrLoginDataRowHandler extends CustomDataRowHandler {
        public HtcFlickrLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.flickr", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.flickr", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.socialnetwork.flickr");
            }
            return numDeleted;
        }
    }

    /**
     * Works like the other login handlers. A delete that removes rows also schedules handler
     * messages.
     */
    protected class HtcFacebookLoginDataRowHandler extends CustomDataRowHandler {
        public HtcFacebookLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.facebook", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.facebook", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.socialnetwork.facebook");
                Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler numDeleted: " + numDeleted);
                // startHandler runs first because mMessageHandler is used on the next lines.
                startHandler();
                // Any pending MSG_END_HANDLER is dropped and reposted 6000 ms later. Several
                // deletes in a row therefore produce one MSG_END_HANDLER, 6 seconds after the last
                // delete. MSG_DELETE_MYCONTACK_FACEBOOK_INFO is posted each time, 1000 ms later.
                mMessageHandler.removeMessages(MSG_END_HANDLER);
                mMessageHandler.sendEmptyMessageDelayed(MSG_DELETE_MYCONTACK_FACEBOOK_INFO, 1000);
                mMessageHandler.sendEmptyMessageDelayed(MSG_END_HANDLER, 6000);
            }
            return numDeleted;
        }
    }

    /**
     * Small avatar rows first go through socialNetworkSmallAvatorUrlInsert. A return of -1 means
     * that call did not handle the row, so the normal insert is used.
     */
    protected class HtcPlurkPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcPlurkPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcPlurkPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.socialnetwork.plurk/smallavatar");
            if (-1 == lHandledId) {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcPlurkPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcPlurkPhotoSmallDataRowHandler delete ");
            // Photo data is cleared while the data row still exists; the base delete comes after.
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

    protected class HtcTwitterPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcTwitterPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcTwitterPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.htctwitter/smallavatar");
            if (-1 == lHandledId) {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcTwitterPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcTwitterPhotoSmallDataRowHandler delete ");
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

    protected class HtcFlickrPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcFlickrPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFlickrPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.socialnetwork.flickr/smallavatar");
            // When the avatar call handled the row, existing photo data of the raw contact is also
            // removed. Ids of zero or below skip this step.
            if (-1 != lHandledId) {
                if (0 < rawContactId) {
                    ContactsUtility.deleteRawContactPhotoData(getContext(), rawContactId);
                }
            }
            else {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcFlickrPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFlickrPhotoSmallDataRowHandler delete ");
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

    protected class HtcFacebookPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcFacebookPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFacebookPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.socialnetwork.facebook/smallavatar");
            if (-1 == lHandledId) {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcFacebookPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFacebookPhotoSmallDataRowHandler delete ");
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

  /**
   * Handles event rows. For each event it keeps one htc_event_v2 row whose data3 holds the source
   * row's data id; update and delete find that row through data3.
   */
  protected class GoogleEventDataRowHandler extends CustomDataRowHandler
  {
    public GoogleEventDataRowHandler(String mimetype)
    {
      super(mimetype);
    }

    /**
     * Changes to these rows never cause contact re-aggregation.
     */
    public boolean isAggregationRequired()
    {
      return false;
    }

    public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter)
    {
      String origDate = values.getAsString("data1");
      int type = -1;
      if (this.mMimetype.equals("vnd.android.cursor.item/contact_event"))
      {
        Integer eventType = values.getAsInteger("data2");
        if (eventType != null)
        {
          // Maps the incoming event type to the htc_event_v2 type: 1 becomes 2, 3 becomes 1, and 2
          // becomes 3. A null or any other value leaves -1, and then no htc_event_v2 row is
          // written.
          if (1 == eventType)
            type = 2;
          else if (3 == eventType)
            type = 1;
          else if (2 == eventType)
            type = 3;
        }
      }
      // The source row is always inserted first, because its new id becomes data3 of the
      // htc_event_v2 row.
      long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
      // The htc_event_v2 row is written only when the source insert gave an id, the date text is
      // non-empty, and the type was mapped. Any exception is logged and swallowed, so the source
      // row stays even if this step fails.
      if ((dataId != 0L) && (!TextUtils.isEmpty(origDate)) && (-1 != type))
        try
        {
          Log.v("HtcContactsProvider2", "original: " + origDate);
          Calendar cal = Calendar.getInstance();
          // The calendar is set to UTC so the millis in data4/data5 agree with the "UTC" stored in
          // data10.
          cal.setTimeZone(TimeZone.getTimeZone("UTC"));
          boolean bUseYear = HtcContactsProvider2.this.parseEventUsingCalendar(origDate, cal);
          long date = cal.getTimeInMillis();
          HtcContactsProvider2.this.getDataRowHandler("vnd.android.cursor.item/htc_event_v2");
          ContentValues contentValues = new ContentValues();
          // Starts from a copy of the caller's values. Every key set below overrides the copied
          // value; any other key is carried over unchanged.
          contentValues.putAll(values);
          contentValues.put("raw_contact_id", Long.valueOf(rawContactId));
          contentValues.put("mimetype", "vnd.android.cursor.item/htc_event_v2");
          contentValues.put("data1", Integer.valueOf(0));
          contentValues.put("data2", Integer.valueOf(type));
          contentValues.put("data3", Long.valueOf(dataId));
          contentValues.put("data4", Long.valueOf(date));
          contentValues.put("data5", Long.valueOf(date));
          contentValues.put("data6", "");
          contentValues.put("data7", "");
          contentValues.put("data8", Integer.valueOf(6));
          contentValues.put("data9", Integer.valueOf(8));
          contentValues.put("data10", "UTC");
          contentValues.put("data11", Integer.valueOf(1));
          // The year is stored only when the parser reports one, otherwise data12 is null. MONTH
          // is zero-based, so March is stored as 2.
          if (bUseYear)
            contentValues.put("data12", Integer.valueOf(cal.get(Calendar.YEAR)));
          else
            contentValues.putNull("data12");
          contentValues.put("data13", Integer.valueOf(cal.get(Calendar.MONTH)));
          contentValues.put("data14", Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

          HtcContactsProvider2.this.insertData(contentValues, callerIsSyncAdapter);
        }
        catch (Exception e)
        {
          Log.w("HtcContactsProvider2", "Exception at insert HtcEvent(" + origDate + "), no insertion to the HtcEvent will be done!!", e);
        }
      return dataId;
    }

    public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter)
    {
        // The source row is updated first. The return value is not used, and this method returns
        // true in every case.
        super.update(db, values, c, callerIsSyncAdapter);

        boolean hasDate = values.containsKey("data1");
        boolean hasType = values.containsKey("data2");
        Log.w("Time", "google event updated: " + values.toString());
        try
        {
            // Only a change to the date (data1) or the type (data2) touches the htc_event_v2 row.
            // Any exception below is logged and swallowed.
            if( hasDate == true || hasType == true )
            {
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                long date = 0;
                boolean bUseYear = false;

                // If data1 is absent, date stays 0 and the calendar keeps the current time. Both
                // are used only in branches that require data1.
                if( hasDate == true )
                {
                    String origDate = values.getAsString("data1");
                    bUseYear = parseEventUsingCalendar(origDate, cal);
                    date = cal.getTimeInMillis();
                }

                int type = -1;
                if( hasType == true )
                {
                    Integer eventType = values.getAsInteger("data2");
                    if (eventType != null)
                    {
                        if (1 == eventType) type = 2;
                        else if (3 == eventType) type = 1;
                        else if (2 == eventType) type = 3;
                    }
                }
                Log.w("Time", "date: " + date + ", type: " + type);

                long rawContactId = -1, dataId= -1;

                // In the update cursor, column 0 is the data id and column 1 is the raw contact
                // id.
                dataId = c.getLong(0);
                rawContactId =  c.getLong(1);

                Cursor eventCursor = HtcContactsProvider2.this.query(Uri.parse("content://com.android.contacts/data"), new String[] { "_id", "raw_contact_id", "mimetype", "data4" }, "mimetype=" + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/htc_event_v2") + " AND " + "data3" + "=" + dataId, null, null);

                if (eventCursor != null)
                {
                    DataRowHandler handler = HtcContactsProvider2.this.getDataRowHandler("vnd.android.cursor.item/htc_event_v2");
                    try
                    {
                        int cursorCount = eventCursor.getCount();

                        // Exactly one linked row is updated. If there are several, none is
                        // touched. If there are none, a row is created only when both date and
                        // type came in, since a new row needs both.
                        if (cursorCount == 1)
                        {
                            eventCursor.moveToFirst();

                            ContentValues linkedValues = new ContentValues();

                            if( hasType == true )
                            {
                                linkedValues.put( "data2", Integer.valueOf(type) );
                                // A change to the type alone writes data4 back with its stored
                                // value.
                                linkedValues.put( "data4", Long.valueOf( eventCursor.getLong(eventCursor.getColumnIndexOrThrow("data4"))) );
                            }
                            if( hasDate == true )
                            {
                                // When a date is present, this overrides the data4 put above.
                                linkedValues.put("data4", Long.valueOf(date));
                                linkedValues.put("data5", Long.valueOf(date));
                                if (bUseYear)
                                    linkedValues.put("data12", Integer.valueOf(cal.get(Calendar.YEAR)));
                                else
                                    linkedValues.putNull("data12");
                                linkedValues.put("data13", Integer.valueOf(cal.get(Calendar.MONTH)));
                                linkedValues.put("data14", Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                            }

                            // data8 and data11 are reset on every update of the linked row.
                            linkedValues.put("data8", Integer.valueOf(6));
                            linkedValues.put("data11", Integer.valueOf(1));

                            handler.update(db, linkedValues, eventCursor, callerIsSyncAdapter);
                        }
                        else if( cursorCount == 0 && hasDate == true && hasType == true )
                        {
                            ContentValues contentValues = new ContentValues();

                            contentValues.putAll(values);
                            contentValues.put("raw_contact_id", Long.valueOf(rawContactId));
                            contentValues.put("mimetype", "vnd.android.cursor.item/htc_event_v2");
                            contentValues.put("data1", Integer.valueOf(0));
                            contentValues.put("data2", Integer.valueOf(type));
                            contentValues.put("data3", Long.valueOf(dataId));
                            contentValues.put("data4", Long.valueOf(date));
                            contentValues.put("data5", Long.valueOf(date));
                            contentValues.put("data6", "");
                            contentValues.put("data7", "");
                            contentValues.put("data8", Integer.valueOf(6));
                            contentValues.put("data9", Integer.valueOf(8));
                            contentValues.put("data10", "UTC");
                            contentValues.put("data11", Integer.valueOf(1));

                            if (bUseYear)
                                contentValues.put("data12", Integer.valueOf(cal.get(Calendar.YEAR)));
                            else
                                contentValues.putNull("data12");

                            contentValues.put("data13", Integer.valueOf(cal.get(Calendar.MONTH)));
                            contentValues.put("data14", Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

                            // Unlike insert, this always passes false for the sync-adapter flag.
                            insertData(contentValues, false);
                        }
                    }
                    finally
                    {
                        eventCursor.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("HtcContactsProvider2", "Exception at update HtcEvent, no update to the HtcEvent will be done!!", e);
        }
        return true;
    }

    public int delete(SQLiteDatabase db, Cursor c)
    {
        // The source row is deleted first. Then the linked row is found by data3 and deleted, but
        // only if exactly one matches.
        int numDeleted = super.delete(db, c);
        long dataId = c.getLong(0);
        c.getLong(2);

        Cursor eventCursor = HtcContactsProvider2.this.query(Uri.parse("content://com.android.contacts/data"), DataDeleteQuery.COLUMNS, "mimetype=" + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/htc_event_v2") + " AND " + "data3" + "=" + dataId, null, null);
        if (eventCursor != null)
            try
            {
                int cursorCount = eventCursor.getCount();
                if (cursorCount == 1)
                {
                    eventCursor.moveToFirst();
                    DataRowHandler handler = HtcContactsProvider2.this.getDataRowHandler("vnd.android.cursor.item/htc_event_v2");
                    handler.delete(db, eventCursor);
                }
            }
            finally
            {
                eventCursor.close();
            }
        return numDeleted;
    }
  }

    class PhotoDataRowHandler extends ContactsProvider2.PhotoDataRowHandler
    {
        public PhotoDataRowHandler()
        {
            super();
        }

        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter)
        {
            // Primary flags are stripped, so photo rows written through here never set primary or
            // super-primary.
            values.remove("is_primary");
            values.remove("is_super_primary");
            // overlay_icon is kept for the thumbnail and removed before the base insert sees the
            // values.
            byte[] overlayIcon = values.getAsByteArray("overlay_icon");
            values.remove("overlay_icon");
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            // On insert, the thumbnail is keyed by the new data row id, and only when the insert
            // returned a positive id.
            if (dataId > 0L)
            {
                byte[] photoBytes = values.getAsByteArray("data15");

                ThumbnailUtils.updatePeopleThumbnail(dataId, photoBytes, overlayIcon, HtcContactsProvider2.this.getContext());

                Log.d("HtcContactsProvider2", "PhotoDataRowHandler insert end" + dataId);
            }

            return dataId;
        }

        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter)
        {
            values.remove("is_primary");
            values.remove("is_super_primary");
            byte[] overlayIcon = values.getAsByteArray("overlay_icon");
            values.remove("overlay_icon");
            // An update that sets neither data7 nor data8 clears both.
            if ((!values.containsKey("data7")) && (!values.containsKey("data8")))
            {
                if (!values.containsKey("data7"))
                    values.putNull("data7");
                if (!values.containsKey("data8"))
                    values.putNull("data8");
            }
            super.update(db, values, c, callerIsSyncAdapter);
            // On update, the thumbnail is keyed by the raw contact's photo id, and only when that
            // id is positive.
            if (values.containsKey("data15"))
            {
                long rawContactId = c.getLong(1);

                long photoId = HtcContactsProvider2.this.getPhotoIdByRawContactId(rawContactId);
                Log.d("HtcContactsProvider2", "update photoID: " + photoId);
                if (photoId > 0L)
                {
                    byte[] photoBytes = values.getAsByteArray("data15");
                    ThumbnailUtils.updatePeopleThumbnail(photoId, photoBytes, overlayIcon, HtcContactsProvider2.this.getContext());
                }
            }
            return true;
        }

        public int delete(SQLiteDatabase db, Cursor c)
        {
            int numDeleted = super.delete(db, c);
            // The thumbnail file is removed only if the base delete removed rows. It is keyed by
            // cursor column 0.
            if (numDeleted > 0)
            {
                long dataId = c.getLong(0);
                ThumbnailUtils.deleteThumbnailFile(dataId, HtcContactsProvider2.this.getContext());
            }

            return numDeleted;
        }
    }

    class PhoneDataRowHandler extends ContactsProvider2.PhoneDataRowHandler
    {
        public PhoneDataRowHandler()
        {
            super();
        }

        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter)
        {
            long dataID = super.insert(db, rawContactId,  values, callerIsSyncAdapter);

            if (dataID > 0L) {
                String number = values.getAsString("data1");
                // A row without data2 (no type) links its calls with no number type.
                Long type = values.getAsLong("data2");
                // Parameters are bound in order: type, raw contact id, number. The number comes
                // from the inserted values.
                if (type != null) mUpdateCalllogByNumber.bindLong(1, type); else mUpdateCalllogByNumber.bindNull(1);
                mUpdateCalllogByNumber.bindLong(2, rawContactId);
                mUpdateCalllogByNumber.bindString(3, number);
                mUpdateCalllogByNumber.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
                Long contactId = Long.valueOf(HtcContactsProvider2.this.mDbHelper.getContactId(rawContactId));

                mNotifyDialerScheduler.notifyModifyContact(contactId.longValue());
            }
            return dataID;
        }

        public boolean update(SQLiteDatabase db, ContentValues values, Cursor cursor, boolean callerIsSyncAdapter){
            long rawContactId = cursor.getLong(1);
            long dataId = cursor.getLong(0);

            boolean hasNumber = false;
            long oldType = 0;
            // The old number must be read before super.update overwrites it. Call-log entries
            // matching the old number are cleared here, and the new number is applied after the
            // update.
            if (values.containsKey("data1")) {
                hasNumber = true;
                mQueryPhoneNumberById.bindLong(1, dataId);
                // No matching row throws SQLiteDoneException, which is not caught here.
                String oldNum = mQueryPhoneNumberById.simpleQueryForString();

                mClearCalllogByNumber.bindLong(1, rawContactId);
                mClearCalllogByNumber.bindString(2, oldNum);
                mClearCalllogByNumber.execute();
            } else if (values.containsKey("data2"))
            {
                mQueryPhoneTypeById.bindLong(1, dataId);
                oldType = mQueryPhoneTypeById.simpleQueryForLong();
            }

            // The result only decides whether the contact is notified. The call-log steps run
            // either way, and the method returns true.
            boolean result = super.update(db, values, cursor, callerIsSyncAdapter);

            Long contactId;
            if (result) {
                contactId = Long.valueOf(mDbHelper.getContactId(rawContactId));
                mNotifyDialerScheduler.notifyModifyContact(contactId.longValue());
            }

            if (hasNumber) {
                String numStr = values.getAsString("data1");
                long type;
                if (values.containsKey("data2")) {
                    type = values.getAsLong("data2");
                } else {
                    // If no new type was given, the type is read from the row after the update.
                    mQueryPhoneTypeById.bindLong(1, dataId);
                    type = mQueryPhoneTypeById.simpleQueryForLong();
                }
                mUpdateCalllogByNumber.bindLong(1, type);
                mUpdateCalllogByNumber.bindLong(2, rawContactId);
                mUpdateCalllogByNumber.bindString(3, numStr);
                mUpdateCalllogByNumber.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
            } else if (values.containsKey("data2")) {
                long type = values.getAsLong("data2");

                mQueryPhoneNumberById.bindLong(1, dataId);
                String phoneStr = mQueryPhoneNumberById.simpleQueryForString();
                mUpdateCalllogType.bindLong(1, type);
                mUpdateCalllogType.bindLong(2, rawContactId);
                // The old type and the current number together select the call-log entries that
                // get the new type.
                mUpdateCalllogType.bindLong(3, oldType);
                mUpdateCalllogType.bindString(4, phoneStr);
                mUpdateCalllogType.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
            } else {
                Log.e("HtcContactsProvider2", "PhoneDataRowHandler:update. no number/type specified...");
            }
            return true;
        }

        // Called when a phone data row is about to be deleted
        public int delete(SQLiteDatabase db, Cursor cursor)
        {
            Long dataId = Long.valueOf(cursor.getLong(0));
            // The type must be read before the row is deleted. This read is outside the try, so a
            // missing row throws.
            mQueryPhoneTypeById.bindLong(1, dataId.longValue());
            long type = mQueryPhoneTypeById.simpleQueryForLong();
            try {
                mQueryIsDefaultActionByDataId.bindLong(1, dataId.longValue());
                Long defaultFlag = mQueryIsDefaultActionByDataId.simpleQueryForLong();

                long action = defaultFlag == null ? 0L : defaultFlag.longValue();
                if (0L < action)  {

                    mRemoveDefaultActionByDataId.bindLong(1, dataId.longValue());
                    mRemoveDefaultActionByDataId.execute();
                }
            } catch (SQLiteDoneException e) {
            } catch (Exception e) {
            }

            // Call-log entries are cleared only if the base delete removed rows.
            int count = super.delete(db, cursor);

            if (count > 0) {
                // In the delete cursor, column 2 is the raw contact id and column 4 is the number.
                long rawContactId = cursor.getLong(2);
                String phoneNum = cursor.getString(4);
                mClearCalllogByNumberAndType.bindLong(1, rawContactId);
                mClearCalllogByNumberAndType.bindLong(2, type);
                mClearCalllogByNumberAndType.bindString(3, phoneNum);
                mClearCalllogByNumberAndType.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
            }

            return count;
        }
    }

    /** Loads the SIM phonebook into the contacts database, running MAX_TRY passes. */
    private class QuerySIMDataThread extends Thread {
        private static final int MAX_TRY = 2;
        private int tryCount = 0;
        private Object tryLock = new Object();

        public QuerySIMDataThread() {
            super("QuerySIMDataThread");
        }

        int getTryCount() {
            int i;
            synchronized (tryLock) {
                i = tryCount;
            }
            return i;
        }

        void decreaseTryCount() {
            synchronized (tryLock) {
                if (tryCount > 0) tryCount--;
            }
        }

        void increaseTryCount() {
            synchronized (tryLock) {
                tryCount++;
            }
        }

        void resetTryCount() {
            synchronized (tryLock) {
                tryCount = 0;
            }
        }

        public void run() {
            resetTryCount();
            // Always runs MAX_TRY passes, even when the first pass succeeds. Each pass may sleep
            // 10 s, so two passes can take 20 s or more.
            while (getTryCount() < MAX_TRY) {
                loadAndCopySimContact();
                increaseTryCount();
            }
            // The reference is cleared under querySimLock before the counter is reset.
            synchronized (querySimLock) {
                queryThread = null;
            }
            resetTryCount();
        }

        private void loadAndCopySimContact() {
            Cursor phonebookCursor = null;
            boolean isException;

            isException = false;
            try{
                Log.d("HtcContactsProvider2", "querySIMDataThread start, tryCount: " + tryCount);
                Context mContext = getContext();
                simProvider = mContext.getContentResolver().acquireProvider(IccContract.IccPhonebook.CONTENT_URI);

                phonebookCursor = simProvider.query(mContext.getAttributionSource(), IccContract.IccPhonebook.CONTENT_URI,
                        IccContract.IccPhonebook.COLUMN_NAMES, null, null);
            }
            catch (Exception e) {
                Log.e("HtcContactsProvider2", "querySIMDataThread Failed:", e);
                if(phonebookCursor != null && !phonebookCursor.isClosed()) {
                    phonebookCursor.close();
                }
                isException = true;
            }finally {
                // A null cursor means the acquire or query threw before assignment. That case
                // skips both copying and the 10 s pause, so the next pass starts at once.
                if (phonebookCursor != null) {
                    if (!isException) {
                        copySimIntoPeople(phonebookCursor);
                        // Speed-dial entries are cleared only after the SIM copy, because the
                        // clear needs isSimReady to have been set by a successful insert.
                        if(HtcBuildUtils.supportAdditionalNumbersInSim()) {
                            cleasrSpeedDialList();
                        }
                    }

                    if(phonebookCursor != null && !phonebookCursor.isClosed()) {
                        phonebookCursor.close();
                    }

                    if (isException) {
                        pause(10 * 1000L);
                    }
                }
            }
        }

        private void cleasrSpeedDialList(){
            try{
                if(isSimReady){
                    Cursor cur_clearList = null;
                    Long index = null;
                    String WHERE = "";

                    final Uri CONTENT_URI_CLEARLIST = Uri.withAppendedPath(HtcContactsContract.SpeedDial.CONTENT_URI, "clearlist");
                    final String[] PROJECTION_MAP = new String[]{ "_id" };
                    cur_clearList = query(CONTENT_URI_CLEARLIST, PROJECTION_MAP, null, null, null);
                    if (cur_clearList != null) {
                        if(cur_clearList.moveToFirst()){
                            do {
                                index = cur_clearList.getLong(0);
                                WHERE = "_id" + "=" + index;
                                ContentValues updateValues = new ContentValues();
                                // Nulling these columns unlinks the entry from its contact and SIM
                                // record but keeps the row.
                                updateValues.putNull("raw_contact_id");
                                updateValues.putNull("data_id");
                                updateValues.putNull("recordNumber");
                                updateValues.putNull("recordLocation");
                                update(HtcContactsContract.SpeedDial.CONTENT_URI, updateValues, WHERE, null);
                            } while (cur_clearList.moveToNext());
                        }
                        cur_clearList.close();
                    }
                }
            }catch (Exception e){
                Log.e("HtcContactsProvider2", "clear Speed dial list Failed:", e);
            }
        }

        private void copySimIntoPeople(Cursor phonebookCursor) {
            Log.d("HtcContactsProvider2", "querySIMDataThread mSimContactsCount = " + mSimContactsCount);
            // Reloads only when the SIM reports more rows than the last load. Same or fewer rows
            // skip the copy.
            if (phonebookCursor != null && mSimContactsCount < phonebookCursor.getCount()) {
                mTelephonyManager =(TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                Log.d("HtcContactsProvider2", "querySIMDataThread state = " + mTelephonyManager.getSimState());
                // If the SIM is not ready, the pass waits 10 s and still counts toward MAX_TRY.
                if(mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    insertSimPhonebook(phonebookCursor);
                }else{
                    Log.e("HtcContactsProvider2", "querySIMDataThread start but sim is not ready");
                    pause(10 * 1000);
                }
            } else {
                Log.d("HtcContactsProvider2", "querySIMDataThread We don't need to update again");
            }
        }

        public void insertSimPhonebook(Cursor phonebookCursor){
            String SimSerialNumber = null;
            final String PREF_KEY_SYNC_SIM = "pref_key_sync_sim";
            ArrayList<String> balckSimContactArray = new ArrayList<String>();
            Context htcContactsContext = null;
            try {
                if (phonebookCursor != null) {
                    int count = phonebookCursor.getCount();
                    Log.i("HtcContactsProvider2", "insertSimPhonebook count =" + count);

                    SimSerialNumber = mTelephonyManager.getSimSerialNumber();
                    // Without a serial number or with the blacklist disabled, an empty list is
                    // passed.
                    if (!TextUtils.isEmpty(SimSerialNumber) && HtcContactsContract.BALCKLIST.enableBlacklist) {
                        balckSimContactArray = queryBlockedSimContactRecordNumbers(mDb, SimSerialNumber);
                    }
                    ImportSimUtils.insertIccIntoContactsDb(
                        mDb,
                        phonebookCursor,
                        getContext().getContentResolver(),
                        balckSimContactArray);
                    // These are set only after the insert returns. If it throws, mSimContactsCount
                    // keeps its old value, so the next pass tries again.
                    mIsSIMLoadedOnce = true;
                    isSimReady = true;
                    mSimContactsCount = phonebookCursor.getCount();
                    try {
                        htcContactsContext = getContext().createPackageContext("com.android.htccontacts",
                        Context.CONTEXT_INCLUDE_CODE);
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(htcContactsContext);
                        if (p != null) {
                            p.getBoolean(PREF_KEY_SYNC_SIM, true);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                            Log.e("HtcContactsProvider2", "getDefaultSharedPreferences: " + PREF_KEY_SYNC_SIM, e);
                    }
                } else {
                    Log.e("HtcContactsProvider2", "insertSimPhonebook Failed sssss");
                }
                // Sent even when the cursor is null, but skipped if anything above throws.
                broadcastSimContactsReadyIntent();
            } catch (Exception e) {
                Log.e("HtcContactsProvider2", "insertSimPhonebook", e);
            }
            // Every insert attempt is followed by a 10 s wait, whether it succeeded or not.
            pause(10 * 1000);
        }

        /**
         * The argument is in milliseconds: 10 * 1000 gives 10 s. An interrupt is logged and
         * swallowed, so the passes continue.
         */
        private void pause(long millis) {
            try {
                sleep(millis);
            } catch (InterruptedException e) {
                Log.e("HtcContactsProvider2", "insertSimPhonebook:pause", e);
            }
        }
    }

    public interface Prefs {
        String DISPLAY_GOOGLE_GROUP_CONTACT = "Display google group contact";
        int DISPLAY_GOOGLE_GROUP_CONTACT_DEFAULT = -1;
    }
}
