/*
 * Keeps an in-memory cache of the call log for T9 dialer search, with one entry per normalized
 * number. Entries sit in a doubly linked list sorted newest first, and a hash map keyed by
 * normalized number points at the same objects. load() fills the cache from a SQL join of calls
 * with t9_lookup, and loadConferenceCalls() adds conference calls when the platform enables VoLTE.
 * Inserts, deletes and updates keep the list and the map in step, then tell every registered
 * DataCursor to reload. Contact matching is deferred through mDirty: refresh() rematches the
 * newest entries on the calling thread and queues a full pass on a background HandlerThread, and
 * that pass clears the flag.
 */
package com.android.providers.contacts.t9;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.NumberUtils;
import com.android.providers.contacts.volte.ConferenceDepot;
import com.android.providers.contacts.volte.ConferenceItem;
import com.android.providers.contacts.volte.VoLTEUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import miui.os.Build;
import miui.provider.ExtraContacts;
import miui.telephony.TelephonyManager;
import miui.yellowpage.AntispamCategory;
import miui.yellowpage.YellowPageUtils;

/**
 * Every list and map change happens under this object's monitor, either through a synchronized
 * method or a synchronized (this) block. The slow database reads in the delete and load paths run
 * before the lock is taken.
 */
public class T9CallLogDepot {

    private static final String TAG = "T9CallLogDepot";

    /**
     * Each constant is the position of its column in COLUMNS.
     * buildConferenceT9CalllogItemFromCursor reads cursor values by these positions, so adding or
     * reordering a column means changing both places together.
     */
    private static class ConferenceQuery {
        public static final int _ID = 0;
        public static final int CONFERENCE_ID = 1;
        public static final int DISPLAY_NAME = 2;
        public static final int NUMBER = 3;
        public static final int TYPE = 4;
        public static final int DATE = 5;
        public static final int DURATION = 6;
        public static final int MISSED_COUNT = 7;
        public static final int NORMALIZED_NUMBER = 8;
        public static final int COUNTRY_ISO = 9;
        public static final int FORWARDED_CALL = 10;
        public static final int FIREWALL_TYPE = 11;
        public static final int SIM_ID = 12;
        public static final int PHONE_CALL_TYPE = 13;
        public static final int FEATURES = 14;
        public static final int SPONSOR = 15;
        public static final String[] COLUMNS = { "_id", // 0
                "conference_id", // 1
                "display_name", // 2
                "number", // 3
                "type", // 4
                "date", // 5
                "duration", // 6
                "missed_count", // 7
                "normalized_number", // 8
                "countryiso", // 9
                "forwarded_call", // 10
                "firewalltype", // 11
                "simid", // 12
                "phone_call_type", // 13
                "features", // 14
                "isSponsor" // 15
        };
    }

    /**
     * Renames the group _id to conference_id so that it does not clash with conference_calls._id
     * in the join. Only members and display_name are carried along.
     */
    private static final String CONFERENCE_GROUPS_TABLE =
            "(SELECT _id AS " + "conference_id,members,display_name FROM conference_groups)";

    /**
     * An inner join on exact string equality between the call number and the group's members
     * string. A conference call with no group row whose members equal its number drops out of the
     * result.
     */
    private static final String EXTRA_CALLS_JOIN_CONFERENCE_GROUP = "(conference_calls JOIN "
            + CONFERENCE_GROUPS_TABLE + " ON " + "number = members)";

    /**
     * Invalid means a selection that getFilter could not parse, and it selects nothing. None means
     * no selection, so every entry. Sim is only chosen by getCallLog(String) when the selection
     * names a simid. The ordinal becomes the DataCursor's id string.
     */
    private static enum Filter {
        Invalid, None, Missed, Called, Accepted, Stranger, New, Sim, 
    }
    /**
     * These are bit flags. DIRTY_ITEM_NONE asks to match entries that have no contact yet, and
     * DIRTY_ITEM_EXIST asks to rematch entries that already have one. OR-ing the two gives
     * DIRTY_ALL, which is 3. refresh() and refreshInBackgroundTask() switch on the exact value, so
     * a mix such as 5 (DIRTY_ITEM_NONE | DIRTY_CONFERENCE) matches none of their cases.
     */
    public static final int DIRTY_NONE = 0;
    public static final int DIRTY_ITEM_NONE = 1;
    public static final int DIRTY_ITEM_EXIST = 2;
    public static final int DIRTY_ALL = DIRTY_ITEM_NONE | DIRTY_ITEM_EXIST;
    public static final int DIRTY_CONFERENCE = 4;

    /**
     * Holds one entry per normalized number, and each one is the same object that sits in the
     * linked list. removeExpiredEntries uses the map's size as the list length, so every unlink
     * from the list must be paired with a map removal.
     */
    private HashMap<String, T9CallLogItem> mNormalizedMap = new HashMap<String, T9CallLogItem>();
    /**
     * The head holds the newest call date and the tail the oldest. insert keeps this order, while
     * append relies on its caller to feed items newest first.
     */
    private T9CallLogItem mItemLinkHead;
    private T9CallLogItem mItemLinkTail;
    private T9Depot mDepot;
    /**
     * Starts as DIRTY_ALL. load() and loadConferenceCalls() reset it to DIRTY_NONE after filling
     * the cache.
     */
    private int mDirty = DIRTY_ALL;
    /**
     * Holds the cursors handed out by getCallLog, plus any registered through addDataCursor.
     * notifyChanged walks this list under the lock, and a cursor leaves it when it closes.
     */
    private ArrayList<DataCursor> mAllCursors = new ArrayList<DataCursor>();

    // VoLTE conference calls.
    private HashMap<String, T9CallLogItem> mConferenceCallsMap = new HashMap<String, T9CallLogItem>();
    /**
     * Created lazily, and only when the platform enables VoLTE. Before that it stays null, and
     * insertConferenceItem then builds group items from the call number alone.
     */
    private ConferenceDepot mConferenceDepot;

    /**
     * refresh() breaks once its counter passes this value. The counter starts at 0, so it visits
     * at most 31 entries on the caller's thread.
     */
    private static final int REFRESH_CALL_LOG_COUNT = 30;
    /**
     * Used only as the message `what` code. performBackgroundTask dispatches on it.
     */
    private static final int BACKGROUND_TASK_REFRESH = 10000;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * The worker thread is started here and runs at background priority. The handler passes each
     * message's what and arg1 to performBackgroundTask, so the background refresh runs serially on
     * that one thread.
     */
    public T9CallLogDepot(T9Depot depot) {
        mDepot = depot;
        mBackgroundThread = new HandlerThread("CallLogRefreshWorker",
                Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                performBackgroundTask(msg.what, msg.arg1);
            }
        };
    }

    /**
     * Decides whether a T9 contact number refers to the same number as a call log entry. A null
     * item, or an item with null normalized data, never matches.
     */
    static boolean matchItem(T9Item item, T9CallLogItem callLogItem) {
        if (item == null || item.mNormalizedData == null) {
            return false;
        }
        if (Build.IS_CTA_BUILD) {
            // for CTA builds, using the last 11 number for comparing
            String itemNumber = "***********" + item.mNormalizedData;
            String callLogItemNumber =
                    "***********"
                            + PhoneNumberUtils.stripSeparators(callLogItem.mNumber);
            return TextUtils
                    .equals(itemNumber.substring(itemNumber.length() - 11),
                            callLogItemNumber.substring(callLogItemNumber.length() - 11));
        } else {
            int l1 = item.mNormalizedData.length();
            int l2 = callLogItem.mNormalizedNumber.length();
            // l is the shortest of 7 and both lengths. With item data "5551234567" (length 10) and
            // call number "1234567" (length 7), l is 7 and the last seven characters "1234567" are
            // compared first.
            int l = Math.min(Math.min(l1, 7), Math.min(l2, 7));
            // A cheap tail comparison that rejects most candidates before the costlier loose
            // comparisons run.
            if (!callLogItem.mNormalizedNumber.regionMatches(l2 - l, item.mNormalizedData, l1
                    - l, l)) {
                return false;
            }
            // The entry matches if either its normalized number or its raw number compares loosely
            // equal to the contact's normalized data.
            return PhoneNumberUtils.compareLoosely(callLogItem.mNormalizedNumber,
                    item.mNormalizedData) || PhoneNumberUtils.compareLoosely(callLogItem.mNumber,
                    item.mNormalizedData);
        }
    }

    /**
     * The same padding that matchItem uses. It is inlined into the CTA SQL so that the database
     * join key matches the Java comparison.
     */
    private static final String elevenSepcialChars = "***********";
    /**
     * These three are assigned once in the static block below, depending on Build.IS_CTA_BUILD,
     * and CALLS_JOIN_T9_LOOKUP is then built from them.
     */
    private static String T9_COLUMNS_FROM_CALLS ;
    private static String T9_COLUMNS_FROM_T9_LOOKUP ;
    private static String  CALLS_JOIN_T9_LOOKUP_CONDITION ;
    static {
        // On CTA builds the join key is the last 11 characters of the padded raw number against
        // the padded normalized_data. SQLite's substr with a start of -11 counts from the end of
        // the string.
        if (Build.IS_CTA_BUILD) {
            // using the last 11 number for comparing, prefixed with elevenSepcialChars
            T9_COLUMNS_FROM_CALLS = "SELECT _id,"
                    + " number, normalized_number, matched_number, countryiso,"
                    + " voicemail_uri, new, type," + " date, duration, firewalltype"
                    + ", forwarded_call"
                    + ", cloud_antispam_type, cloud_antispam_type_tag, number_type"
                    + ", simid, missed_count, phone_call_type, features, "
                    + "substr('" + elevenSepcialChars + "' || number, -11, 11) AS calls_min_match "
                    + "FROM (SELECT * FROM calls ORDER BY date ASC) AS calls";

            T9_COLUMNS_FROM_T9_LOOKUP = "SELECT" + " contact_id AS cid," + " photo_id,"
                    + " display_name AS name," + " normalized_data,"
                    
                    + " substr('" + elevenSepcialChars +"' || normalized_data, -11, 11) AS t9_min_match," + " data_tag, credit_img"
                    + " FROM t9_lookup";

            CALLS_JOIN_T9_LOOKUP_CONDITION = "calls_min_match = t9_min_match";
        } else {
            // On other builds the join key is the last seven characters of normalized_number
            // against those of normalized_data. A row must also pass PHONE_NUMBERS_EQUAL on
            // matched_number.
            T9_COLUMNS_FROM_CALLS = "SELECT" + " _id," + " number, normalized_number, matched_number, countryiso,"
                    + " voicemail_uri, new, type," + " date, duration, firewalltype"
                    + ", forwarded_call"
                    + ", cloud_antispam_type, cloud_antispam_type_tag, number_type"
                    + ", simid, missed_count, phone_call_type, features, "
                    + "substr(normalized_number, -7, 7) AS calls_min_match "
                    + "FROM (SELECT * FROM calls ORDER BY date ASC) AS calls";

            T9_COLUMNS_FROM_T9_LOOKUP = "SELECT" + " contact_id AS cid," + " photo_id,"
                    + " display_name AS name," + " normalized_data,"
                    
                    + " substr(normalized_data, -7, 7) AS t9_min_match," + " data_tag, credit_img"
                    + " FROM t9_lookup";
            
            // The seven-character equality lets the join discard most row pairs before the number
            // comparison runs.
            CALLS_JOIN_T9_LOOKUP_CONDITION = "calls_min_match = t9_min_match AND "
                    + "PHONE_NUMBERS_EQUAL(matched_number, normalized_data, 0)";
        }
    }
    
    /**
     * Keeps calls with mark_deleted=0, grouped to one row per normalized_number and sorted newest
     * first. The left outer join keeps calls that match no contact, with a null cid. A call that
     * matches several t9_lookup rows yields several rows; load keeps the first for each normalized
     * number.
     */
    private static final String CALLS_JOIN_T9_LOOKUP = "("
            + T9_COLUMNS_FROM_CALLS + " where mark_deleted=0 GROUP BY normalized_number ORDER BY "
            + "date DESC" + ") LEFT OUTER JOIN (" + T9_COLUMNS_FROM_T9_LOOKUP
            + ") ON (" + CALLS_JOIN_T9_LOOKUP_CONDITION + ")";
            
    private static final long UNKNOWN_CONTACT_ID = -1;
    /**
     * Turns the null cid of an unmatched call into -1, which buildT9CallLogItemFromCursor reads as
     * "no contact".
     */
    private static final String CONTACT_ID_SELECTION_PROJECTION = "CASE "
            + " WHEN cid IS NULL THEN " + String.valueOf(UNKNOWN_CONTACT_ID) + " ELSE cid "
            + " END AS contact_id";
    /**
     * Maps T9Query column names to SQL expressions over the join. The literal values "1", "0" and
     * "-1" make fixed columns, such as a call_count of 1 for every row.
     */
    private final static HashMap<String, String> sCallsProjectionMap;
    static {
        sCallsProjectionMap = new HashMap<String, String>();
        sCallsProjectionMap.put("_id", "_id");
        sCallsProjectionMap.put("number", "number");
        sCallsProjectionMap.put("normalized_number", "normalized_number");
        sCallsProjectionMap.put("name", "name");
        sCallsProjectionMap.put("data_tag", "data_tag");
        sCallsProjectionMap.put("photo_id", "photo_id");
        sCallsProjectionMap.put("contact_id", CONTACT_ID_SELECTION_PROJECTION);
        sCallsProjectionMap.put("country_iso", "countryiso");
        sCallsProjectionMap.put("voicemail_uri", "voicemail_uri");
        sCallsProjectionMap.put("call_count", "1");
        sCallsProjectionMap.put("is_new", "new");
        sCallsProjectionMap.put("call_type", "type");
        sCallsProjectionMap.put("call_date", "date");
        sCallsProjectionMap.put("call_duration", "duration");
        sCallsProjectionMap.put("firewall_type", "firewalltype");
        sCallsProjectionMap.put("forwarded_call", "forwarded_call");
        sCallsProjectionMap.put("cloud_antispam_type",
                "cloud_antispam_type");
        sCallsProjectionMap.put("cloud_antispam_type_tag",
                "cloud_antispam_type_tag");
        sCallsProjectionMap.put("number_type", "number_type");
        sCallsProjectionMap.put("key_type", String.valueOf(0));
        sCallsProjectionMap.put("match_detail", "0");
        sCallsProjectionMap.put("display_string", "0");
        sCallsProjectionMap.put("data_id", "-1");
        // Evaluated once, when the class loads. On a device without multi-SIM the column is the
        // constant -1.
        sCallsProjectionMap.put("sim_id", TelephonyManager.getDefault()
                .isMultiSimEnabled() ? "simid" : "-1");
        sCallsProjectionMap.put("missed_count",
                "missed_count");
        sCallsProjectionMap.put("phone_call_type",
                "phone_call_type");
        sCallsProjectionMap.put("features", "features");
        sCallsProjectionMap.put("credit_img", "credit_img");
    }

    private final static HashMap<String, String> sConferenceCallsProjectionMap;
    static {
        sConferenceCallsProjectionMap = new HashMap<String, String>();
        sConferenceCallsProjectionMap.put("_id", "_id");
        sConferenceCallsProjectionMap.put("number", "number");
        sConferenceCallsProjectionMap.put("normalized_number", "normalized_number");
        sConferenceCallsProjectionMap.put("display_name", "display_name");
        sConferenceCallsProjectionMap.put("conference_id", "conference_id");
        sConferenceCallsProjectionMap.put("countryiso", "countryiso");
        sConferenceCallsProjectionMap.put("type", "type");
        sConferenceCallsProjectionMap.put("date", "date");
        sConferenceCallsProjectionMap.put("duration", "duration");
        sConferenceCallsProjectionMap.put("firewalltype", "firewalltype");
        sConferenceCallsProjectionMap.put("forwarded_call", "forwarded_call");
        // Resolved once at class load, as in the calls map, so a single-SIM device reads -1 here.
        sConferenceCallsProjectionMap.put("simid", TelephonyManager.getDefault()
                .isMultiSimEnabled() ? "simid" : "-1");
        sConferenceCallsProjectionMap.put("missed_count",
                "missed_count");
        sConferenceCallsProjectionMap.put("phone_call_type",
                "phone_call_type");
        sConferenceCallsProjectionMap.put("features", "features");
        sConferenceCallsProjectionMap.put("isSponsor", "isSponsor");
    }


    /**
     * Writes one cache entry into row `row` of a CursorWindow, with indexes following the T9Query
     * conference column layout. The indexes must match the positions read by
     * buildT9CallLogItemFromCursor, for example 18 for the normalized number and 24 for the SIM
     * id. Indexes without a case (6, 11, 12, 15, 16, 17 and 22) get null.
     */
    static void fill(CursorWindow w, int row, int columnCount, T9CallLogItem callLogItem) {
        for (int j = 0; j < columnCount; j++) {
            switch (j) {
                case 0:
                    w.putLong(callLogItem.mId, row, j);
                    break;
                case 1:
                    if (callLogItem.mItem == null) {
                        // An entry with no matched contact reports contact id -1, the same value
                        // the SQL projection gives to unmatched calls.
                        w.putLong(UNKNOWN_CONTACT_ID, row, j);
                    } else {
                        w.putLong(callLogItem.mItem.mContactId, row, j);
                    }
                    break;
                case 2:
                    // The name column falls back to the raw number when no contact is matched.
                    // When a contact is matched, a null display name stays null and does not fall
                    // back.
                    if (callLogItem.mItem == null) {
                        if (callLogItem.mNumber == null) {
                            w.putNull(row, j);
                        } else {
                            w.putString(callLogItem.mNumber, row, j);
                        }
                    } else {
                        if (callLogItem.mItem.mDisplayName == null) {
                            w.putNull(row, j);
                        } else {
                            w.putString(callLogItem.mItem.mDisplayName, row, j);

                        }
                    }
                    break;
                case 3:
                    if (callLogItem.mNumber == null) {
                        w.putNull(row, j);
                    } else {
                        w.putString(callLogItem.mNumber, row, j);
                    }
                    break;
                case 4:
                    // A photo id of 0 is written as null, the same as having no contact.
                    if (callLogItem.mItem == null || callLogItem.mItem.mPhotoId == 0) {
                        w.putNull(row, j);
                    } else {
                        w.putLong(callLogItem.mItem.mPhotoId, row, j);
                    }
                    break;
                case 5:
                    // Always 1, because the cache holds one entry per normalized number. This
                    // matches the "call_count" → "1" projection.
                    w.putLong(1, row, j);
                    break;
                case 7:
                    w.putLong(callLogItem.mType, row, j);
                    break;
                case 8:
                    w.putLong(callLogItem.mDate, row, j);
                    break;
                case 9:
                    w.putLong(callLogItem.mDuration, row, j);
                    break;
                case 10:
                    w.putLong(callLogItem.mMissedCount, row, j);
                    break;
                case 13:
                    w.putLong(callLogItem.mFirewallType, row, j);
                    break;
                case 14:
                    w.putLong(callLogItem.mIsForwarded ? 1 : 0, row, j);
                    break;
                case 18:
                    if (callLogItem.mNormalizedNumber == null) {
                        w.putNull(row, j);
                    } else {
                        w.putString(callLogItem.mNormalizedNumber, row, j);
                    }
                    break;
                case 19:
                    if (callLogItem.mItem == null) {
                        w.putLong(-1L, row, j);
                    } else {
                        w.putLong(callLogItem.mItem.mDataId, row, j);
                    }
                    break;
                case 20:
                    w.putLong(callLogItem.mCloudAntispamType, row, j);
                    break;
                case 21:
                    if (callLogItem.mCloudAntispamTypeTag == null) {
                        w.putNull(row, j);
                    } else {
                        w.putString(callLogItem.mCloudAntispamTypeTag, row, j);
                    }
                    break;
                case 23:
                    w.putLong(callLogItem.mNumberType, row, j);
                    break;
                case 24:
                    w.putLong(callLogItem.mSimId, row, j);
                    break;
                case 25:
                    w.putLong(callLogItem.mPhoneCallType, row, j);
                    break;
                case 26:
                    w.putLong(callLogItem.mFeature, row, j);
                    break;
                case 27:
                    // Antispam : return null if the value is empty
                    if (TextUtils.isEmpty(callLogItem.mCreditImg)) {
                        w.putNull(row, j);
                    } else {
                        w.putString(callLogItem.mCreditImg, row, j);
                    }
                    break;
                case 28:
                    // Conference call calllog
                    if (callLogItem.mConferenceItem != null) {
                        // Non-conference entries report conference id 0.
                        w.putLong(callLogItem.mConferenceItem.mId, row, j);
                    } else {
                        w.putLong(0, row, j);
                    }
                    break;
                case 29:
                    // Conference call calllog
                    if (callLogItem.mConferenceItem == null
                            || TextUtils.isEmpty(callLogItem.mConferenceItem.mDisplayName)) {
                        w.putNull(row, j);
                    } else {
                        w.putString(callLogItem.mConferenceItem.mDisplayName, row, j);
                    }
                    break;
                case 30:
                    // Conference call calllog members
                    if (callLogItem.mConferenceItem == null) {
                        w.putNull(row, j);
                    } else {
                        // Holds the member names joined by the conference item. When the item was
                        // built from the number alone, each name is the number itself.
                        w.putString(callLogItem.mConferenceItem.getMembersNames(), row, j);
                    }
                    break;
                default:
                    w.putNull(row, j);
                    break;
            }
        }
    }

    /**
     * Does nothing while the cache is empty, so mDirty keeps its value before load and after a
     * full clear. Otherwise it notifies cursors and then ORs in the bits. For example,
     * DIRTY_ITEM_NONE (1) followed by DIRTY_ITEM_EXIST (2) leaves DIRTY_ALL (3).
     */
    public synchronized void setDirty(int dirty) {
        if (mNormalizedMap.size() > 0) {
            notifyChanged();
            mDirty |= dirty;
        }
    }

    /**
     * Calls refresh() first so the newest entries have current contact matches before the snapshot
     * is taken.
     */
    public Cursor getCallLog(String where) {
        long t = System.currentTimeMillis();
        refresh();
        Log.d("T9", String.format("[getCallLog] refresh time %d ms", (System
                .currentTimeMillis() - t)));
        t = System.currentTimeMillis();
        Cursor cursor;
        // The SIM check runs before getFilter. For example, "simid=1" selects the Sim filter with
        // id 1. A selection that getFilter marks Invalid yields an empty cursor, because fillList
        // adds nothing for Invalid.
        int simId = getFilterSimId(where);
        if (simId != -1) {
            cursor = getCallLog(Filter.Sim, simId);
        } else {
            cursor = getCallLog(getFilter(where), -1);
        }
        Log.d("T9", String.format("[getCallLog] query %d ms", (System.currentTimeMillis() - t)));
        return cursor;
    }

    /**
     * Returns, newest first, the entries that have no contact (or a negative contact id), are not
     * conference calls, and contain key as a substring of the raw or normalized number. An empty
     * key matches every such entry, since indexOf("") is 0.
     */
    public List<T9CallLogItem> query(String key) {
        refresh();
        List<T9CallLogItem> result = new ArrayList<T9CallLogItem>();
        T9CallLogItem callLogItem = mItemLinkHead;
        while (callLogItem != null) {
            // Entries with a null number are skipped with a warning so the indexOf calls below
            // never see null.
            if (callLogItem.mNumber == null || callLogItem.mNormalizedNumber == null) {
                Log.w("T9CallLogDepot", "callLogItem.mNumber or callLogItem.mNormalizedNumber is null");
                callLogItem = callLogItem.mNext;
                continue;
            }
            // phone call type 3 is a conference call
            if ((callLogItem.mItem == null || callLogItem.mItem.mContactId < 0) && callLogItem.mPhoneCallType != 3
                    && (callLogItem.mNumber.indexOf(key) >= 0 || callLogItem.mNormalizedNumber.indexOf(key) >= 0)) {
                result.add(callLogItem);
            }
            callLogItem = callLogItem.mNext;
        }
        return result;
    }

    /**
     * Drops entries from the tail, the oldest calls, until the map holds at most `limitation`
     * numbers. A limitation of 0 empties the cache.
     */
    public void removeExpiredEntries(int limitation) {
        synchronized (this) {
            while (mNormalizedMap.size() > limitation) {
                mNormalizedMap.remove(mItemLinkTail.mNormalizedNumber);
                removeItemInternal(mItemLinkTail);
            }
            T9Utils.logd("removing expired enteries: " + limitation);
        }
    }

    /**
     * Repeatedly strips whitespace or control characters (anything up to ' ') from either end, and
     * strips matching outer parentheses. For example, " ((type=3)) " becomes "type=3". A null or
     * empty input is returned unchanged.
     */
    private static String removeParenthesis(String str) {
        String res = str;
        if (!TextUtils.isEmpty(str)) {
            int start = 0;
            int end = str.length();
            while (start < end) {
                char ch = str.charAt(start);
                char ch2 = str.charAt(end - 1);
                if (ch <= ' ')
                    start++;
                else if (ch2 <= ' ')
                    end--;
                else if (ch == '(' && ch2 == ')') {
                    start++;
                    end--;
                } else
                    break;
            }
            // A new string is made only when something was trimmed.
            if (start != 0 || end != str.length()) {
                res = str.substring(start, end);
            }
        }
        return res;
    }

    /**
     * Applies a provider delete to the cache by recognizing three selection shapes, used only when
     * whereArgs is null. These are a normalized_number IN list, an _id equality, and a selection
     * that getFilter understands. Anything else falls back to removing by `ids`.
     */
    public void deleteCallLog(String where, String[] whereArgs, List<Long> ids) {
        String selection = removeParenthesis(where);
        boolean handled = false;
        if (!handled && selection != null && whereArgs == null && selection.indexOf(" IN ") > 0) {
            // Worked example: "normalized_number IN ('111', '222')" splits into
            // "normalized_number" and "('111', '222')". The parenthesis split gives "" and "'111',
            // '222'". Stripping whitespace and splitting on "','" gives "'111" and "222'", and the
            // quote trims below leave "111" and "222".
            String[] split = selection.split(" IN ");
            if (split.length == 2 && split[0].trim().equals("normalized_number")) {
                split = split[1].trim().split("\\(|\\)");
                // Requires nothing before the opening parenthesis. Java's split drops trailing
                // empty strings, so text after the closing parenthesis would make the length
                // differ from 2.
                if (split.length == 2 && split[0].length() == 0) {
                    // Whitespace is removed from the whole list, so spaces inside a quoted number
                    // are removed too before the map lookup.
                    split = split[1].replaceAll("\\s", "").split("','");
                    if (split[0].charAt(0) == '\'') {
                        split[0] = split[0].substring(1);
                    }
                    if (split[split.length - 1].charAt(split[split.length - 1].length() - 1) == '\'') {
                        split[split.length - 1] = split[split.length - 1].substring(0,
                                split[split.length - 1].length() - 1);
                    }
                    synchronized (this) {
                        for (int i = 0; i < split.length; i++) {
                            T9CallLogItem item = mNormalizedMap.remove(split[i]);
                            if (item != null) {
                                removeItemInternal(item);
                            }
                        }
                    }
                    handled = true;
                    T9Utils.logd("remove normalized number in: " + selection);
                }
            }

        }
        // The id written in the selection is not parsed. Removal relies entirely on the `ids` list
        // passed in.
        if (!handled && selection != null && whereArgs == null && selection.indexOf("=") > 0) {
            String[] split = selection.split("=");
            if (split.length == 2 && split[0].trim().equals("_id")) {
                deleteCallLogByIds(ids);
                handled = true;
                T9Utils.logd("remove id : " + selection);
            }
        }
        if (!handled && selection != null && whereArgs == null) {
            Filter filter = getFilter(selection);
            if (filter != Filter.Invalid) {
                synchronized (this) {
                    // With no selection the whole cache is dropped. The conference map and mDirty
                    // are left as they are.
                    if (filter == Filter.None) {
                        mItemLinkHead = null;
                        mItemLinkTail = null;
                        mNormalizedMap.clear();
                    } else {
                        T9CallLogItem item = mItemLinkHead;
                        while (item != null) {
                            boolean remove = false;
                            switch (filter) {
                                case Missed:
                                    remove = item.mType == 3;
                                    break;
                                case Called:
                                    remove = item.mType == 2;
                                    break;
                                case Accepted:
                                    remove = item.mType == 1;
                                    break;
                                case Stranger:
                                    remove = item.mItem == null || item.mItem.mContactId < 0;
                                    break;
                                case New:
                                    remove = item.mType == 10;
                                    break;
                                case None:
                                default:
                                    break;
                            }
                            if (remove) {
                                // The next node is taken before unlinking, because
                                // removeItemInternal clears mNext on the removed entry.
                                final T9CallLogItem removed = item;
                                item = item.mNext;
                                // The map entry goes first, so the insert below cannot be rejected
                                // by comparing against the removed entry.
                                mNormalizedMap.remove(removed.mNormalizedNumber);
                                removeItemInternal(removed);
                                // Re-reads, for the same normalized number, the newest row now in
                                // the database and inserts it in date order. The number therefore
                                // stays in the cache if other calls to it remain.
                                final Cursor cursor = getCursor(removed);
                                if (cursor != null) {
                                    try {
                                        while (cursor.moveToNext()) {
                                            insert(buildT9CallLogItemFromCursor(cursor));
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            } else {
                                item = item.mNext;
                            }
                        }
                    }
                    handled = true;
                    T9Utils.logd("remove by filter: " + selection);
                }
            }
        }
        if (!handled) {
            deleteCallLogByIds(ids);
        }

        // Cursors are notified in every case, even when the selection shape was not recognized.
        notifyChanged();
    }

    /**
     * Removes the cached entries whose ids appear in `ids`, without re-reading the database.
     * Collections.binarySearch requires `ids` sorted ascending. The scan stops as soon as it has
     * as many matches as there are ids.
     */
    public void deleteAllCallLogByIds(List<Long> ids) {
        ArrayList<T9CallLogItem> removeItems = new ArrayList<T9CallLogItem>();
        T9CallLogItem item = mItemLinkHead;
        while (item != null) {
            // This scan runs without the lock. Only the unlinking below is synchronized.
            if (Collections.binarySearch(ids, Long.valueOf(item.mId)) >= 0) {
                removeItems.add(item);
                if (removeItems.size() == ids.size()) {
                    break;
                }
            }
            item = item.mNext;
        }

        synchronized (this) {
            Iterator<T9CallLogItem> itemIterator = removeItems.iterator();
            while (itemIterator.hasNext()) {
                T9CallLogItem removedItem = itemIterator.next();
                mNormalizedMap.remove(removedItem.mNormalizedNumber);
                removeItemInternal(removedItem);
            }
        }
        notifyChanged();
    }

    /**
     * Unlike deleteAllCallLogByIds, each removed number is replaced by its newest remaining
     * database row. The database reads run outside the lock, and the swap happens under it. The
     * caller is responsible for notifying cursors.
     */
    private void deleteCallLogByIds(List<Long> ids) {
        ArrayList<T9CallLogItem> replaceItems = new ArrayList<T9CallLogItem>();
        T9CallLogItem item = mItemLinkHead;
        while (item != null) {
            if (Collections.binarySearch(ids, Long.valueOf(item.mId)) >= 0) {
                replaceItems.add(item);
                // Ids are unique within the list, so the count can reach ids.size() but never pass
                // it. Ids not in the cache make the scan run to the tail.
                if (replaceItems.size() == ids.size()) {
                    break;
                }
            }
            item = item.mNext;
        }
        // Replacements are collected first and inserted only after every removal. If they were
        // inserted earlier, insert could meet the old map entry and drop a replacement that is not
        // newer.
        ArrayList<T9CallLogItem> first = new ArrayList<T9CallLogItem>();
        Iterator<T9CallLogItem> deletedItemIterator = replaceItems.iterator();
        while (deletedItemIterator.hasNext()) {
            T9CallLogItem removedItem = deletedItemIterator.next();
            Cursor cursor = getCursor(removedItem);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        T9CallLogItem newItem = buildT9CallLogItemFromCursor(cursor);
                        first.add(newItem);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        synchronized (this) {
            Iterator<T9CallLogItem> itemIterator = replaceItems.iterator();
            while (itemIterator.hasNext()) {
                T9CallLogItem removedItem = itemIterator.next();
                mNormalizedMap.remove(removedItem.mNormalizedNumber);
                removeItemInternal(removedItem);
            }
            itemIterator = first.iterator();
            while (itemIterator.hasNext()) {
                T9CallLogItem newItem = itemIterator.next();
                insert(newItem);
            }
        }
    }

    /**
     * Queries the same join as load, restricted to one normalized number and limited to the single
     * newest row. String.valueOf turns a null number into the text "null".
     */
    private Cursor getCursor(final T9CallLogItem t9CallLogItem) {
        String where = "normalized_number=?";
        String[] whereArgs = new String[] { String.valueOf(t9CallLogItem.mNormalizedNumber) };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(CALLS_JOIN_T9_LOOKUP);
        qb.setProjectionMap(sCallsProjectionMap);
        qb.setDistinct(true);
        final Cursor cursor = qb.query(T9Utils.sDatabase, ExtraContacts.T9Query.COLUMNS, where,
                whereArgs, null, null, "date DESC", "1");
        return cursor;
    }

    /**
     * 100 seconds in milliseconds (100000).
     */
    private static final long CALLLOG_INSERT_INTERVAL_OF_BACKUP =
            1000 * 100;

    /**
     * Adds a new call from the provider. If the cache is clean and the call ended recently, it is
     * matched to a contact at once and cursors are notified. Otherwise it is inserted unmatched
     * and marked for refresh.
     */
    public void insert(long id, String number, String normalizedNumber, int type, long duration,
            long date, boolean isForwarded, int firewallType, int cloudAntispamType,
            String cloudAntispamTypeTag, int numberType, int simId, int missedCount,
            int phoneCallType, int feature) {
        final T9CallLogItem item = new T9CallLogItem(id, number, normalizedNumber, type, duration,
                date, isForwarded, firewallType, null, cloudAntispamType, cloudAntispamTypeTag,
                numberType, simId, missedCount, phoneCallType, feature, null);
        // A recent call is matched right away when the depot is clean;
        // otherwise it is inserted and the depot is marked dirty.
        if (mDirty == DIRTY_NONE
                && (date + duration + CALLLOG_INSERT_INTERVAL_OF_BACKUP) >= System
                        .currentTimeMillis()) {
            updateItem(item);
            insert(item);
            notifyChanged();
        } else {
            insert(item);
            // When the cache is empty, setDirty does nothing, so this path sends no notification.
            setDirty(DIRTY_ITEM_NONE);
        }
    }

    /**
     * Re-matches only the newest entry returned by query. Query returns unmatched, non-conference
     * entries containing phoneNumber, and it may itself run refresh() first.
     */
    public synchronized void updateItem(String phoneNumber) {
        List<T9CallLogItem> list = query(phoneNumber);
        if ((list != null) && (list.size() > 0)) {
            updateItem(list.get(0));
        }
    }

    /**
     * The candidates come from query(), so only entries with no contact and not of call type 3 can
     * receive the image. The exact equality then keeps only the entry for this normalized number.
     */
    public synchronized void updateCallLogCreditImg(String normalizedNumber, String creditImg) {
        List<T9CallLogItem> list = query(normalizedNumber);
        for (T9CallLogItem t9 : list) {
            if (TextUtils.equals(t9.mNormalizedNumber, normalizedNumber)) {
                t9.mCreditImg = creditImg;
            }
        }
        notifyChanged();
    }

    /**
     * Uses the same candidate rule as the credit image update. Entries linked to a contact keep
     * their old antispam values.
     */
    public synchronized void updateCallLogCloudAntispam(String normalizedNumber,
            int cloudAntispamType, String cloudAntispamTypeTag, int numberType) {
        List<T9CallLogItem> list = query(normalizedNumber);
        for (T9CallLogItem t9 : list) {
            Log.d("T9", String.format("updateCallLogCloudAntispam(): t9 normalized number=%s, "
                    + "cloudAntispamType=%s, cloudAntispamTypeTag=%s", NumberUtils
                    .getLogNumber(t9.mNormalizedNumber), t9.mCloudAntispamType,
                    t9.mCloudAntispamTypeTag));
            if (TextUtils.equals(t9.mNormalizedNumber, normalizedNumber)) {
                t9.mCloudAntispamType = cloudAntispamType;
                t9.mCloudAntispamTypeTag = cloudAntispamTypeTag;
                t9.mNumberType = numberType;
            }
        }
        notifyChanged();
    }

    /**
     * Re-reads the category name for entries whose cloud antispam type is 2 or 3, using the given
     * context. Cursors are notified only if at least one lookup returned a category.
     */
    public void onLocaleChanged(Context context) {
        Log.d("T9", "onLocaleChanged()");
        boolean mayExistsChangedItem = false;
        for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
            if (2 == item.mCloudAntispamType
                    || 3 == item.mCloudAntispamType) {
                AntispamCategory antispamCategory = YellowPageUtils.getAntispamNumberCategory(
                        context, item.mNumber);
                if (antispamCategory != null) {
                    item.mCloudAntispamTypeTag = antispamCategory.getCategoryName();
                    mayExistsChangedItem = true;
                }
            }
        }

        if (mayExistsChangedItem) {
            notifyChanged();
        }
    }

    /**
     * Reads the grouped rows newest first, outside the lock. It then appends them in that order,
     * so the list head is the newest call. append skips numbers already cached, so a number with
     * several contact rows keeps its first row. The method does not clear existing entries before
     * appending.
     */
    public void load() {
        ArrayList<T9CallLogItem> list = new ArrayList<T9CallLogItem>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(CALLS_JOIN_T9_LOOKUP);
        qb.setProjectionMap(sCallsProjectionMap);
        qb.setDistinct(true);
        final Cursor cursor = qb.query(T9Utils.sDatabase, ExtraContacts.T9Query.COLUMNS, null,
                null, "normalized_number", null, "date DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(buildT9CallLogItemFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        synchronized (this) {
            for (int i = 0, count = list.size(); i < count; i++) {
                append(list.get(i));
            }
            // The entries were built with contacts resolved from the SQL join, so the cache counts
            // as clean.
            mDirty = DIRTY_NONE;
        }
        loadConferenceCalls();// if this feature is off ,will skip load conference calls
    }

    /**
     * Links an entry to the first T9 contact number that matchItem accepts, or to nothing.
     */
    private void updateItem(T9CallLogItem item) {
        // Conference calls are not matched against contacts.
        if (3 == item.mPhoneCallType) {
            return;
        }

        boolean found = false;
        if (!TextUtils.isEmpty(item.mNormalizedNumber)) {
            List<T9MatchResult> list = null;
            // Walks back from the last character of the normalized number. It stops at the first
            // character whose lookup returns a non-null result list; lookups that throw
            // RuntimeException or give null move on to the previous character.
            for (int j = item.mNormalizedNumber.length() - 1; list == null && j >= 0; j--) {
                try {
                    list = mDepot.getNumber(item.mNormalizedNumber.charAt(j)).getResults(false);
                } catch (RuntimeException e) {
                    // ignore
                }
            }
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    T9Item dd = null;
                    try {
                        dd = list.get(j).getItem();
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                    if (!matchItem(dd, item)) {
                        continue;
                    }
                    item.mItem = list.get(j).getItem();
                    found = true;
                    break;
                }
            }
        }
        // With no match, any stale contact link from an earlier pass is cleared.
        if (!found) {
            item.mItem = null;
        }
    }

    /**
     * Rematches at most 31 entries from the head, chosen by the exact mDirty value, while the lock
     * is held. It leaves mDirty set and queues a background full pass, so each call made while
     * dirty queues one more message. A value of exactly DIRTY_CONFERENCE matches no case here and
     * only queues the pass.
     */
    private synchronized void refresh() {
        if (mDirty != DIRTY_NONE) {
            long start = System.currentTimeMillis();
            long count = 0;
            switch (mDirty) {
                case DIRTY_ITEM_NONE:
                    for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
                        if (count > REFRESH_CALL_LOG_COUNT) {
                            break;
                        }
                        if (item.mItem == null) {
                            updateItem(item);
                        }
                        count++;
                    }
                    break;
                case DIRTY_ITEM_EXIST:
                    for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
                        if (count > REFRESH_CALL_LOG_COUNT) {
                            break;
                        }
                        if (item.mItem != null) {
                            updateItem(item);
                        }
                        count++;
                    }
                    break;
                case DIRTY_ALL:
                    for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
                        if (count > REFRESH_CALL_LOG_COUNT) {
                            break;
                        }
                        updateItem(item);
                        count++;
                    }
                    break;
            }
            scheduleBackgroundTask(BACKGROUND_TASK_REFRESH);
            T9Utils.plog(start, "refresh call log");
        }
    }

    /**
     * Runs on the background thread and makes the same pass over every entry with no count limit.
     * It holds the lock throughout, so readers wait until it finishes.
     */
    private synchronized void refreshInBackgroundTask() {
        if (mDirty != DIRTY_NONE) {
            long start = System.currentTimeMillis();
            switch (mDirty) {
                case DIRTY_ITEM_NONE:
                    for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
                        if (item.mItem == null) {
                            updateItem(item);
                        }
                    }
                    break;
                case DIRTY_ITEM_EXIST:
                    for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
                        if (item.mItem != null) {
                            updateItem(item);
                        }
                    }
                    break;
                case DIRTY_ALL:
                    for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
                        updateItem(item);
                    }
                    break;
                case DIRTY_CONFERENCE:
                    refreshConferenceCalls();
                    break;
            }
            // Conference groups are reloaded on every background pass. When mDirty is exactly
            // DIRTY_CONFERENCE, the switch above has already done it.
            if (DIRTY_CONFERENCE != mDirty) {
                refreshConferenceCalls();
            }

            // Clearing here, after the full pass, is what stops later refresh() calls from queuing
            // more work.
            mDirty = DIRTY_NONE;
            T9Utils.plog(start, "refresh in background call log");
        }
    }

    /**
     * Unlinks an entry that must currently be in the list, moving head or tail when it sits at an
     * end. The map is left alone, so callers remove the map entry themselves.
     */
    private synchronized void removeItemInternal(T9CallLogItem item) {
        if (item.mPrev != null) {
            item.mPrev.mNext = item.mNext;
        } else {
            mItemLinkHead = item.mNext;
        }
        if (item.mNext != null) {
            item.mNext.mPrev = item.mPrev;
        } else {
            mItemLinkTail = item.mPrev;
        }
        // The removed entry's links are cleared, so walking from it cannot reach live entries.
        item.mNext = null;
        item.mPrev = null;
    }

    // insert before next, or at the tail when next is null
    private synchronized void insertItemBeforeInternal(T9CallLogItem item, T9CallLogItem next) {
        item.mNext = next;
        if (next == null) {
            item.mPrev = mItemLinkTail;
            mItemLinkTail = item;
        } else {
            item.mPrev = next.mPrev;
            next.mPrev = item;
        }
        if (item.mPrev != null) {
            item.mPrev.mNext = item;
        } else {
            mItemLinkHead = item;
        }
    }

    /**
     * Keeps one entry per normalized number. A new item with the same or an older date than the
     * cached one is dropped. A newer one inherits the cached antispam type, tag, number type and
     * credit image, then replaces the cached entry. The contact link is not carried over.
     */
    private synchronized void insert(T9CallLogItem item) {
        T9CallLogItem removeItem = mNormalizedMap.get(item.mNormalizedNumber);
        if (removeItem != null) {
            if (item.mDate > removeItem.mDate) {
                item.mCloudAntispamType = removeItem.mCloudAntispamType;
                item.mCloudAntispamTypeTag = removeItem.mCloudAntispamTypeTag;
                item.mNumberType = removeItem.mNumberType;
                item.mCreditImg = removeItem.mCreditImg;
                Log.d("T9", String.format("insertCallLogItem(): preserve type %s, tag %s and "
                        + "numberType %s", removeItem.mCloudAntispamType,
                        removeItem.mCloudAntispamTypeTag, removeItem.mNumberType));
                removeItemInternal(removeItem);
            } else {
                return;
            }
        }
        mNormalizedMap.put(item.mNormalizedNumber, item);
        T9CallLogItem next = null;
        if (mItemLinkHead != null) {
            next = mItemLinkHead;
            // Skips every entry with a date equal to or newer than the new one, so ties go after
            // existing entries. With dates 50, 40, 30, a new 40 lands between 40 and 30.
            while (next != null && item.mDate <= next.mDate) {
                next = next.mNext;
            }
        }
        insertItemBeforeInternal(item, next);
    }

    /**
     * Appends at the tail without ordering, so the caller must supply items newest first. A number
     * already cached is ignored, so the first occurrence wins.
     */
    private synchronized void append(T9CallLogItem item) {
        if (mNormalizedMap.get(item.mNormalizedNumber) == null) {
            mNormalizedMap.put(item.mNormalizedNumber, item);
            insertItemBeforeInternal(item, null);
        }
    }

    /**
     * Copies matching entries into `list`, newest first. The type codes 3, 2, 1 and 10 match the
     * values getFilter maps to Missed, Called, Accepted and New. Invalid adds nothing.
     */
    private synchronized void fillList(ArrayList<T9CallLogItem> list, Filter filter, int simId) {
        for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
            switch (filter) {
                case Missed:
                    if (item.mType == 3) {
                        list.add(item);
                    }
                    break;
                case Called:
                    if (item.mType == 2) {
                        list.add(item);
                    }
                    break;
                case Accepted:
                    if (item.mType == 1) {
                        list.add(item);
                    }
                    break;
                case Stranger:
                    if (item.mItem == null || item.mItem.mContactId < 0) {
                        list.add(item);
                    }
                    break;
                case New:
                    if (item.mType == 10) {
                        list.add(item);
                    }
                    break;
                case Sim:
                    if (item.mSimId == simId) {
                        list.add(item);
                    }
                    break;
                case None:
                    // None falls through to the default break after adding.
                    list.add(item);
                default:
                    break;
            }
        }
    }

    /**
     * Reads columns by the same positions that fill writes. On a device without multi-SIM the SIM
     * id becomes -1. A contact id of -1 means no contact; any other id is resolved through
     * mDepot.getItem.
     */
    private T9CallLogItem buildT9CallLogItemFromCursor(Cursor cursor) {
        long contactId = cursor.getLong(1);
        long id = cursor.getLong(0);
        String number = cursor.getString(3);
        int type = cursor.getInt(7);
        long duration = cursor.getLong(9);
        long date = cursor.getLong(8);
        boolean isForwarded = (cursor.getInt(14) == 1);
        int firewallType = cursor.getInt(13);
        String normalizedNumber = cursor.getString(18);
        int cloudAntispamType = cursor.getInt(20);
        String cloudAntispamTypeTag = cursor.getString(21);
        int numberType = cursor.getInt(23);
        int simId = TelephonyManager.getDefault().isMultiSimEnabled() ? cursor.getInt(24) : -1;
        int missedCount = cursor.getInt(10);
        int phoneCallType = cursor.getInt(25);
        int feature = cursor.getInt(26);
        String CreditImg = cursor.getString(27);
        T9CallLogItem callLogItem = new T9CallLogItem(id, number, normalizedNumber, type, duration,
                date, isForwarded, firewallType, null, cloudAntispamType, cloudAntispamTypeTag,
                numberType, simId, missedCount, phoneCallType, feature, CreditImg);
        callLogItem.mItem = contactId == UNKNOWN_CONTACT_ID ? null
                : mDepot.getItem(contactId, callLogItem);
        return callLogItem;
    }

    /**
     * Hands out a DataCursor over a snapshot of the matching entries. Later cache changes reach
     * the cursor only through onDataChanged, which notifyChanged sends because the cursor is
     * registered in mAllCursors.
     */
    private synchronized Cursor getCallLog(final Filter filter, final int simId) {
        final ArrayList<T9CallLogItem> list = new ArrayList<T9CallLogItem>();
        fillList(list, filter, simId);
        final DataCursor cursor = new DataCursor(String.valueOf(filter.ordinal()),
                new DataCursor.DataProvider() {

                    @Override
                    public boolean requery(DataCursor cursor) {
                        return false;
                    }

                    @Override
                    public void onClose(DataCursor cursor) {
                        // Closing frees the snapshot and unregisters the cursor under the depot
                        // lock, so notifyChanged stops calling it.
                        list.clear();
                        synchronized (T9CallLogDepot.this) {
                            mAllCursors.remove(cursor);
                        }
                    }

                    @Override
                    public Bundle getExtras() {
                        return null;
                    }

                    @Override
                    public String[] getColumnNames() {
                        return ExtraContacts.T9Query.COLUMNS_WITH_CONFERENCE;
                    }

                    @Override
                    public int fillWindow(DataCursor cursor, int startPos, CursorWindow window) {
                        final int count = list.size();
                        for (int index = startPos; index < count;) {
                            // When the window has no room for another row, filling stops and the
                            // rows already written stay in the window.
                            if (!window.allocRow()) {
                                break;
                            }
                            T9CallLogItem item = list.get(index);
                            fill(window, index, getColumnNames().length, item);
                            index++;
                        }
                        // Returns the total entry count, not the number of rows written in this
                        // call.
                        return list.size();
                    }
                }, "CallLog.filter." + filter.toString());
        mAllCursors.add(cursor);
        return cursor;
    }

    public synchronized void addDataCursor(DataCursor cursor) {
        mAllCursors.add(cursor);
    }

    public synchronized void removeDataCursor(DataCursor cursor) {
        mAllCursors.remove(cursor);
    }

    /**
     * Parses a selection after removing all parentheses. "type=3" or "type='3'" maps to Missed, 2
     * to Called, 1 to Accepted and 10 to New. "contact_id<0" maps to Stranger, an empty selection
     * to None, and anything else stays Invalid. Because the '=' test comes first, "contact_id<=0"
     * splits as "contact_id<" and "0" and stays Invalid.
     */
    private Filter getFilter(String selection) {
        Filter filter = Filter.Invalid;
        if (!TextUtils.isEmpty(selection)) {
            selection = selection.replaceAll("\\(|\\)", "");
            if (selection.indexOf('=') > 0) {
                String[] split = selection.split("=");
                if (split.length == 2 && "type".equals(split[0].trim())) {
                    // A value that is not an integer after quote removal throws
                    // NumberFormatException to the caller.
                    switch (Integer.parseInt(split[1].replaceAll("'", ""))) {
                        case 3:// missed call
                            filter = Filter.Missed;
                            break;
                        case 2:// dialed call
                            filter = Filter.Called;
                            break;
                        case 1:// received call
                            filter = Filter.Accepted;
                            break;
                        case 10:// new call
                            filter = Filter.New;
                            break;
                    }
                }
            } else if (selection.indexOf('<') > 0) {
                String[] split = selection.split("<");
                if (split.length == 2 && "contact_id".equals(split[0].trim())
                        && Integer.parseInt(split[1].replaceAll("'", "")) == 0) {
                    filter = Filter.Stranger;
                }
            }
        } else {
            filter = Filter.None;
        }
        return filter;
    }

    /**
     * "simid=2" returns 2, and any other shape returns -1. The right-hand side is parsed as it is,
     * without trimming or quote removal, so it must be a bare integer for Integer.valueOf.
     */
    private int getFilterSimId(String selection) {
        int simId = -1;
        if (!TextUtils.isEmpty(selection) && selection.indexOf('=') > 0) {
            String[] split = selection.split("=");
            if (split.length == 2 && "simid".equals(split[0].trim())) {
                simId = Integer.valueOf(split[1]);
            }
        }
        return simId;
    }

    /**
     * Synchronized so that cursors cannot be added or removed while the list is being walked.
     */
    private synchronized void notifyChanged() {
        for (DataCursor cursor : mAllCursors) {
            cursor.onDataChanged();
        }
    }

    protected void scheduleBackgroundTask(int task) {
        // Sends an empty message whose what is the task code, so arg1 arrives as 0.
        mBackgroundHandler.sendEmptyMessage(task);
    }

    protected void performBackgroundTask(int task, int arg) {
        switch (task) {
            case BACKGROUND_TASK_REFRESH:
                refreshInBackgroundTask();
                break;
        }
    }

    /**
     * Load all conference call log items and cache them in the call log list.
     * The items are grouped by number and ordered by date.
     */
    public void loadConferenceCalls() {
        // When the platform disables VoLTE, nothing is loaded and mDirty is left as it is.
        if (!VoLTEUtil.isVolteEnabledByPlatform()) {
            return;
        }

        T9Utils.logd("loadConferenceCalls");
        if (mConferenceDepot == null) {
            mConferenceDepot = new ConferenceDepot();
        }
        // The groups are loaded before any call rows are built, so insertConferenceItem can find
        // each call's group by id or by number.
        mConferenceDepot.load();

        ArrayList<T9CallLogItem> list = new ArrayList<T9CallLogItem>();
        final long starttime = System.currentTimeMillis();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(EXTRA_CALLS_JOIN_CONFERENCE_GROUP);
        qb.setProjectionMap(sConferenceCallsProjectionMap);
        qb.setDistinct(true);

        StringBuilder groupBy = new StringBuilder();
        groupBy.append("number");

        StringBuilder order = new StringBuilder();
        order.append("date DESC");

        // GROUP BY number gives one row per conference number, ordered newest first.
        final Cursor cursor = qb.query(T9Utils.sDatabase, ConferenceQuery.COLUMNS, null, null,
                groupBy.toString(), null, order.toString());

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(buildConferenceT9CalllogItemFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        synchronized (this) {
            for (int i = 0, count = list.size(); i < count; i++) {
                // Each insert places the conference entry in date order. It replaces a cached
                // entry for the same normalized number only when the conference call is newer.
                insertConferenceCall(list.get(i));
            }
            mDirty = DIRTY_NONE;
        }

        T9Utils.plog(starttime, "loadConferenceCalls end.");
    }

    /**
     * Builds an entry from a ConferenceQuery row. Antispam type, tag, number type, feature and
     * credit image are left empty, no contact is linked, and the conference group is attached
     * before returning.
     */
    private T9CallLogItem buildConferenceT9CalllogItemFromCursor(Cursor cursor) {
        long id = cursor.getLong(ConferenceQuery._ID);
        long conferenceId = cursor.getLong(ConferenceQuery.CONFERENCE_ID);
        String number = cursor.getString(ConferenceQuery.NUMBER);
        int type = cursor.getInt(ConferenceQuery.TYPE);
        long duration = cursor.getLong(ConferenceQuery.DURATION);
        long date = cursor.getLong(ConferenceQuery.DATE);
        boolean isForwarded = (cursor.getInt(ConferenceQuery.FORWARDED_CALL) == 1);
        int firewallType = cursor.getInt(ConferenceQuery.FIREWALL_TYPE);
        String normalizedNumber = cursor.getString(ConferenceQuery.NORMALIZED_NUMBER);
        int simId = TelephonyManager.getDefault().isMultiSimEnabled() ? cursor
                .getInt(ConferenceQuery.SIM_ID) : -1;
        int missedCount = cursor.getInt(ConferenceQuery.MISSED_COUNT);
        int phoneCallType = cursor.getInt(ConferenceQuery.PHONE_CALL_TYPE);
        String displayName = cursor.getString(ConferenceQuery.DISPLAY_NAME);
        T9CallLogItem callLogItem = new T9CallLogItem(id, number, normalizedNumber, type, duration,
                date, isForwarded, firewallType, null, 0, null, 0, simId,
                missedCount, phoneCallType, 0, null);
        callLogItem.mItem = null;
        insertConferenceItem(callLogItem, conferenceId, displayName);

        return callLogItem;
    }
    /**
     * Attach the conference group item to the call log item, creating one from the
     * call log number when the conference depot has none.
     *
     * @param element The call log item's cache element
     */
    private void insertConferenceItem(T9CallLogItem element, long conferenceId, String displayName) {
        // Looks up the group by id, then by the call's number. When the depot exists, the lookup
        // result is stored even if it is null, and the fallback below then overwrites it.
        ConferenceItem t = null;
        if (mConferenceDepot != null) {
            t = mConferenceDepot.getItem(conferenceId);
            if (t == null) {
                t = mConferenceDepot.getItem(element.mNumber);
            }
            element.mConferenceItem = t;
        }
        if (t == null) {
            ConferenceItem item = new ConferenceItem();
            item.mId = conferenceId;
            item.mDisplayName = displayName;
            // The members record all numbers of the call log number.
            item.mMembers = element.mNumber;
            // The fallback group uses the call number as its members string, with one member per
            // ';'-separated part, named by the number itself. For example, "111;222" gives two
            // members, "111" and "222". This path needs a non-null number.
            String[] nums = element.mNumber.split(";");
            for (String num : nums) {
                item.addNumberName(num, num);
            }
            element.mConferenceItem = item;
        }
    }

    /**
     * Insert the conference calls items in cache queue.
     * This insert action will replace the normal call log item if necessary.
     *
     * @param item The calllog item's cache element
     */
    private synchronized void insertConferenceCall(T9CallLogItem item) {
        // Follows the same one-entry-per-number rule as insert: an entry with an equal or older
        // date is dropped. Unlike insert, no antispam fields are carried over from the entry it
        // replaces.
        T9CallLogItem removeItem = mNormalizedMap.get(item.mNormalizedNumber);
        if (removeItem != null) {
            if (item.mDate > removeItem.mDate) {
                // Since all items will be sorted by date, so we should remove
                // the item that already in the cache and then insert the newer item
        		removeItemInternal(removeItem);
            } else {
                return;
            }
        }
        mNormalizedMap.put(item.mNormalizedNumber, item);

        // Every conference entry that gets through the date check is recorded in both maps.
        mConferenceCallsMap.put(item.mNormalizedNumber, item);

        T9CallLogItem next = null;
        if (mItemLinkHead != null) {
            next = mItemLinkHead;
            // Entries with equal or newer dates are skipped, so the new entry goes before the
            // first strictly older one, exactly as in insert.
            while (next != null && item.mDate <= next.mDate) {
                next = next.mNext;
            }
        }
        insertItemBeforeInternal(item, next);
    }

    /**
     * Insert a conference call log item.
     *
     * @param id The table row's id
     * @param number The calllog item's number.
     * @param normalizedNumber The calllog item's normalized number
     * @param type The calllog item's call type
     * @param duration The calllog item's duration
     * @param date The calllog item's date
     * @param isForwarded The calllog number if is forwarded call
     * @param firewallType The calllog number's firewall type
     * @param simId The calllog item's sim id
     * @param missedCount The calllog item's missed count
     * @param phoneCallType The calllog item's phone call type
     * @param conferenceId The calllog item's conference call group id. If this field is above 0,
     *            the conference group is reloaded into the conference depot first.
     */
    public void insertConferenceCall(long id, String number, String normalizedNumber, int type,
            long duration, long date, boolean isForwarded, int firewallType,
            int simId, int missedCount, int phoneCallType, long conferenceId) {
        // The group is reloaded into the depot before the item is built, so the id lookup in
        // insertConferenceItem can find it. A conferenceId of 0 or less, or a depot that has not
        // been created, skips this step.
        if (conferenceId > 0 && mConferenceDepot != null) {
            mConferenceDepot.insertConferenceItem(conferenceId);
        }

        final T9CallLogItem item = new T9CallLogItem(id, number, normalizedNumber, type, duration,
                date, isForwarded, firewallType, null, 0, null, 0, simId,
                missedCount, phoneCallType, 0, null);
        item.mItem = null;

        // No display name is passed. If the fallback group is built, its name is null, and fill
        // writes null for that column.
        insertConferenceItem(item, conferenceId, null);

        insertConferenceCall(item);
        // Cursors are notified even when insertConferenceCall dropped the item as not newer.
        notifyChanged();
    }

    /**
     * Reload the conference group depot.
     */
    public void refreshConferenceDepot() {
        // Reloads the group data in place once the depot exists, creating it on first use.
        if (!VoLTEUtil.isVolteEnabledByPlatform()) {
            return;
        }

        if (mConferenceDepot == null) {
            mConferenceDepot = new ConferenceDepot();
        }
        mConferenceDepot.load();
    }

    /**
     * Reload the conference group depot and refresh the conference item of each
     * conference call log item.
     */
    private void refreshConferenceCalls() {
        // Runs from the background refresh. It reloads the groups, reattaches a group to every
        // entry with call type 3, and then notifies cursors.
        if (!VoLTEUtil.isVolteEnabledByPlatform()) {
            return;
        }


        refreshConferenceDepot();
        // Update the cached conference call log items from the reloaded depot.
        for (T9CallLogItem item = mItemLinkHead; item != null; item = item.mNext) {
            if (3 == item.mPhoneCallType) {
                updateConferenceItem(item);
            }
        }
        notifyChanged();
    }

    /**
     * Update the conference group item of a call log item.
     *
     * @param callLogItem the conference call log item
     */
    private void updateConferenceItem(T9CallLogItem callLogItem) {

        Log.d("T9", "updateConferenceItem");
        // Passing id 0 makes the lookup fall through to the number unless the depot has an item
        // for id 0. If neither lookup finds a group, the rebuilt fallback group has id 0, and fill
        // reports 0 as its conference id.
        insertConferenceItem(callLogItem, 0, null); // Here will refresh the conference call item.
    }

    /**
     * Delete the conference call items in cache queue.
     *
     * @param ids The conference calllog IDs which are checked.
     */
    public void deleteConferenceCalllog(List<Long> ids) {
        // Works like deleteCallLogByIds but is restricted to entries with call type 3.
        // Replacements come from the conference join and are reinserted through
        // insertConferenceCall. `ids` must be sorted ascending for the binary search.
        ArrayList<T9CallLogItem> removeItems = new ArrayList<T9CallLogItem>();
        T9CallLogItem item = mItemLinkHead;
        while (item != null) {
            // Only conference entries count toward the early stop. A matching id on a normal entry
            // is ignored, so the scan may run to the tail.
            if (item.mPhoneCallType == 3 && Collections.binarySearch(ids, Long.valueOf(item.mId)) >= 0) {
                removeItems.add(item);
                if (removeItems.size() == ids.size()) {
                    break;
                }
            }
            item = item.mNext;
        }
        ArrayList<T9CallLogItem> first = new ArrayList<T9CallLogItem>();
        Iterator<T9CallLogItem> itemIterator = removeItems.iterator();
        while (itemIterator.hasNext()) {
            T9CallLogItem removedItem = itemIterator.next();
            Cursor cursor = getConferenceCallsCursor(removedItem);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        T9CallLogItem newItem = buildConferenceT9CalllogItemFromCursor(cursor);
                        first.add(newItem);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // Every removal happens before any replacement is inserted, so a replacement is never
        // compared against the row it replaces.
        synchronized (this) {
            Iterator<T9CallLogItem> iterator = removeItems.iterator();
            while (iterator.hasNext()) {
                T9CallLogItem removedItem = iterator.next();
                mNormalizedMap.remove(removedItem.mNormalizedNumber);
                removeItemInternal(removedItem);
            }
            iterator = first.iterator();
            while (iterator.hasNext()) {
                T9CallLogItem newItem = iterator.next();
                insertConferenceCall(newItem);
            }
        }
        notifyChanged();
    }

    /**
     * Returns the newest conference row for one normalized number from the conference join,
     * limited to a single row.
     */
    private Cursor getConferenceCallsCursor(final T9CallLogItem t9CallLogItem) {
        String where = "normalized_number=?";
        String[] whereArgs = new String[] { String.valueOf(t9CallLogItem.mNormalizedNumber) };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(EXTRA_CALLS_JOIN_CONFERENCE_GROUP);
        qb.setProjectionMap(sConferenceCallsProjectionMap);
        qb.setDistinct(true);
        final Cursor cursor = qb.query(T9Utils.sDatabase, ConferenceQuery.COLUMNS, where,
                whereArgs, null, null, "date DESC", "1");
        return cursor;
    }

}
