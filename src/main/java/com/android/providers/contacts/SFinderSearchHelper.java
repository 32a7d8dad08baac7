/*
 * Builds search-suggestion cursors from the call log and from contact data. getFindoCursor reads
 * the limit and time window from the URI and splits the query into terms with QueryParser.
 * getFindoSuggestions then loads log rows with makeList, merges adjacent matching rows with
 * setGrouping and checkGroup, filters them by the terms, and writes one MatrixCursor row per
 * group. addSearchSuggestionsFindoBasedOnFilter and getFindoRecommended fill a MatrixCursor that
 * the caller passes in: for each row they set fields on a SearchSuggestionforFindo, call asList,
 * then reset. The helper's instance fields and the static mContext and ResourcesFromContacts
 * caches keep their values from one call to the next.
 */
package com.android.providers.contacts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.secutil.Log;

import com.android.providers.contacts.util.CallLogUtil;
import com.android.providers.contacts.util.LoadCscFeatureUtils;
import com.samsung.android.feature.FloatingFeature;
import com.sec.android.app.CscFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SFinderSearchHelper {

    /**
     * Static, so each new helper replaces it for every instance; the static nested classes and
     * asList read it.
     */
    private static Context mContext;

    /**
     * Start and end of the call-log time window in milliseconds; makeList applies the window only
     * when both are positive.
     */
    private long mStartTime;
    private long mEndTime;
    /**
     * Filled only when a log row has no country ISO, from the database helper's current country.
     */
    private String mCurrentCountryIso;

    /**
     * Row layout for getFindoSuggestions: the addRow array must follow this order (id, name,
     * number, date, time, icon1, icon2, flags, intent data, shortcut id).
     */
    private static final String[] FINDO_SEARCH_COLUMNS = new String[] {
        "_id",
        "suggest_text_1",
        "suggest_text_2",
        "suggest_text_3",
        "suggest_text_4",
        "suggest_icon_1",
        "suggest_icon_2",
        "suggest_extra_flags",
        "suggest_intent_data",
        "suggest_shortcut_id"
    };

    /**
     * Single-bit flags, so ORed values can be split again; example: a missed (call type 3) voice
     * call (log type 100) for a saved contact gives 256 | 16 | 4096 = 4368. checkLogGroup and
     * checkCallType also reuse them as grouping keys.
     */
    private final int SMS = 1;
    private final int MMS = 1 << 1;
    private final int VOICEMAIL = 1 << 2;
    private final int VIDEO_CALL = 1 << 3;
    private final int VOICE_CALL = 1 << 4;
    private final int INTERNET_CALL = 1 << 5;
    private final int OUTGOING_TYPE = 1 << 6;
    private final int INCOMING_TYPE = 1 << 7;
    private final int MISSED_TYPE = 1 << 8;
    private final int REJECTED_TYPE = 1 << 9;
    private final int AUTOREJECTED_TYPE = 1 << 10;
    private final int VOICEMAIL_TYPE = 1 << 11;
    private final int IS_SAVED_CONTACT = 1 << 12;
    /**
     * Call-log URI that makeList queries through CallLogProvider.mLogsProvider.
     */
    private Uri uri = Uri.parse("content://logs/call");
    /**
     * Fetched from TelephonyManager on the first row that needs it, then reused by later searches
     * on this helper.
     */
    String voicemailNumber = null;

    /**
     * Replaced by each getFindoSuggestions call; mSelectedLogList holds the groups that pass the
     * term filter and the limit.
     */
    private ArrayList<LogItem> mLogList = new ArrayList<LogItem>();
    private ArrayList<LogItem> mSelectedLogList = new ArrayList<LogItem>();
    /**
     * Photo-URI cache keyed by raw number, cleared at the start of each suggestion build; a null
     * value means a contact matched but had no thumbnail.
     */
    private HashMap<String, String> mPhotos = new HashMap<String, String>();

    /**
     * Overwritten only when the URI carries a limit parameter, so a request without one reuses the
     * last limit set on this helper.
     */
    private int mLimit = 100;//Default limit count
    private ContactsProvider2 mContactsProvider;

    /**
     * Splits the raw query into search terms; resultList grows with each regexParser call on the
     * same instance, so getFindoCursor makes a new parser per query.
     */
    public static class QueryParser {

        List<String> resultList = null;
        /**
         * Read once per parser from the floating feature config, default 1; 1 selects bracket
         * parsing and any other value selects newline splitting.
         */
        private final int QUERY_PARSER_VERSION = FloatingFeature.getInstance().getInteger("SEC_FLOATING_FEATURE_SFINDER_CONFIG_QUERY_PARSER_VERSION",1);

        public QueryParser(){
            resultList = new ArrayList();
        }

        /**
         * Example: version 1 turns "[kim][010]" into {"kim", "010"}, ignores text outside
         * brackets, and returns an empty array (which matches every row) when there are no
         * brackets. Other versions turn "kim\n010" into {"kim", "010"}.
         */
        public String[] regexParser(String str) {
            if(QUERY_PARSER_VERSION==1){
                Pattern p =Pattern.compile("\\[([^\\[]+)\\]");
                Matcher matcher = p.matcher(str);
                while (matcher.find()) {
                    String tmpString = matcher.group();
                    Log.secD("SearchQuery","regexParser b : " + tmpString);
                    // The match includes the surrounding brackets; only the first "[" and the last
                    // "]" are stripped.
                    tmpString=tmpString.replaceAll("^\\[|\\]$","");
                    resultList.add(tmpString);
                    Log.secD("SearchQuery","regexParser : " + tmpString);
                }
                String[] qArray = new String[resultList.size()];
                return resultList.toArray(qArray);
            }else{
                // An empty query splits to {""}, which matches every row whose number or name is
                // non-null.
                return str.split("\n");
            }
        }
    };

    /**
     * Saves the provider for queries and its context in the shared static field.
     */
    public SFinderSearchHelper(ContactsProvider2 Provider) {
        mContext = Provider.getContext();
        mContactsProvider = Provider;
    }

    /**
     * Parses limit, stime and etime as numbers; a non-numeric value throws NumberFormatException
     * to the caller. A missing stime or etime resets that bound to 0 on every call, while a
     * missing limit keeps the previous value. table goes to makeList as its selection.
     */
    public Cursor getFindoCursor(Uri uri, String[] projection, String table, String[] selectionArg, String sortOrder) {

        Log.secD("SFinderSearchHelper", "Search regex suggest called");

        String limit = uri.getQueryParameter("limit");
        String query = "";
        if (selectionArg != null) {
            // Only the first selection argument is used as the query; a null array gives an empty
            // query.
            query = new String(selectionArg[0]);
        }
        Log.secD("SFinderSearchHelper", "limit : " + limit);

        if (limit != null) {
            mLimit = Integer.parseInt(limit);
        }

        String sTime = uri.getQueryParameter("stime");
        if (sTime != null) {
            mStartTime = Long.parseLong(sTime);
        } else {
            mStartTime = 0;
        }

        String eTime = uri.getQueryParameter("etime");
        if (eTime != null) {
            mEndTime = Long.parseLong(eTime);
        } else {
            mEndTime = 0;
        }

        Log.secD("SFinderSearchHelper", "sTime : " + mStartTime + ", mEndTime : " + mEndTime);
        QueryParser qParser = new QueryParser();
        String[] str = qParser.regexParser(query);
        return getFindoSuggestions(str,table);
    }

    /**
     * Turns each kept group into one row; the display name and number are rewritten in steps
     * below, and later steps override earlier ones: unsaved, then voicemail, then the special
     * "-1", "-2" and "-3" numbers.
     */
    private Cursor getFindoSuggestions(String[] arrText, String selection) {
        mPhotos.clear();

        mLogList = makeList(selection);
        mSelectedLogList = setGrouping(mLogList, arrText);

        int count = 0;
        count = mSelectedLogList.size();
        int i = 0;
        MatrixCursor cursor = new MatrixCursor(FINDO_SEARCH_COLUMNS);

        for (i = 0; i < count; i++) {
            String id = String.valueOf(mSelectedLogList.get(i).getId());
            String name = mSelectedLogList.get(i).getNameText();
            String number = mSelectedLogList.get(i).getNumberText();
            // A row counts as saved when it has either a lookup URI or a name; setGrouping's photo
            // lookup uses only the lookup URI.
            boolean isSavedContact = !TextUtils.isEmpty(mSelectedLogList.get(i).getLookupURI()) | !TextUtils.isEmpty(mSelectedLogList.get(i).getNameText());
            // formatPhoneNumber returns "" for an empty number and leaves numbers containing "@"
            // or "%40" as they are.
            if(!LoadCscFeatureUtils.getInstance().getDisablePhoneNumberFormatting()) {
                number = formatPhoneNumber(number, null, mSelectedLogList.get(i).getCountryISO());
            }

            int callerdefaultimageIdName = 0;
            try {
                // Chooses one of four default images as id % 4: contact id "7" gives 3 and suffix
                // "_3", 0 gives no suffix. A null or non-numeric id throws NumberFormatException,
                // which leaves 0.
                callerdefaultimageIdName = Integer.valueOf(isSavedContact ? mSelectedLogList.get(i).getContactId() : id) % 4;
            } catch (NumberFormatException ne) {}
            int callType = 0;
            long date_time = 0;

            date_time = mSelectedLogList.get(i).getTimeText();
            String date = CallLogUtil.formatDate(mContext, date_time);
            String time = DateUtils.formatDateTime(mContext, date_time, 257);
            callType = mSelectedLogList.get(i).mCallType;
            int logType = mSelectedLogList.get(i).mLogType;

            String icon2 = "0";
            String icon1 = "";

            // With the time-base feature on, while roaming and with display scheme 0, the time
            // text is formatted again in the fixed zone passed to formatDateTime.
            if (LoadCscFeatureUtils.getInstance().getEnableLogsTimeBase()
                    && CallLogUtil.isNetworkRoaming()
                    && CallLogUtil.getTimeDisplayScheme(mContext) == 0) {
                time = CallLogUtil.formatDateTime(mContext, date_time, 257, "Asia/Shanghai");
            }

            // With no photo, icon1 is an android.resource URI to the default caller drawable and
            // icon2 carries the log id; with a photo, icon2 stays "0".
            if (TextUtils.isEmpty(mSelectedLogList.get(i).getImage1())) {
                icon1 = Uri.parse("android.resource://"
                        + ResourcesFromContacts.getPackageNameOfContacts(mContext) + "/"
                        + ResourcesFromContacts
                                .getContacts_default_caller_id_list(mContext,callerdefaultimageIdName == 0 ? "" : ("_" + callerdefaultimageIdName)))
                        .toString();
                icon2 = String.valueOf(mSelectedLogList.get(i).getId());
            } else {
                icon1 = mSelectedLogList.get(i).getImage1();
            }

            // Unsaved rows without a name show the number as the title and a localized "unsaved"
            // label as the second line, while emergency numbers get their label as the title.
            if (TextUtils.isEmpty(name) && mSelectedLogList.get(i).mLookupURI == null) {
               if (PhoneNumberUtils.isEmergencyNumber(number)) {
                    name = ResourcesFromContacts.getEmergencyNumberFromContacts(mContext);
                } else {
                    name = number;
                    number = ResourcesFromContacts.getUnsavedNumberFromContacts(mContext);
                }
            }

            if (voicemailNumber == null) {
                voicemailNumber = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getVoiceMailNumber();
            }

            // Compares the raw, unformatted number, because number may already hold formatted text
            // or the unsaved label.
            if (TextUtils.equals(mSelectedLogList.get(i).getNumberText(), voicemailNumber)) {
                name = ResourcesFromContacts.getVoiceMail(mContext);
            }

            // These three values replace the title with the unknown, private or pay-phone label
            // and blank the number line.
            if (number.equals("-1")) {
                name = ResourcesFromContacts.getUnknown(mContext);
                number = "";
            } else if (number.equals("-2")) {
                name = ResourcesFromContacts.getPrivateNumber(mContext);
                number = "";
            } else if (number.equals("-3")) {
                name = ResourcesFromContacts.getPayPhone(mContext);
                number = "";
            }

            Log.secD("SFinderSearchHelper", "getSuggestions:name : " + name);
            Log.secD("SFinderSearchHelper", "getSuggestions:number : " + number);
            Log.secD("SFinderSearchHelper", "getSuggestions:icon1 : " + icon1);
            Log.secD("SFinderSearchHelper", "getSuggestions:icon2 : " + icon2);
            Log.secD("SFinderSearchHelper", "getSuggestions:callType : " + callType);
            Log.secD("SFinderSearchHelper", "getSuggestions:logType : " + logType);
            Log.secD("SFinderSearchHelper", "getSuggestions:getType(callType)|getType(logType) : " + (getType(callType) | getType(logType)));

            // Call types (1-6) and log types (100-950) don't overlap in getType's table, so one
            // method maps both and the results are ORed into the flags.
            int is_saved_contacts = (isSavedContact) ? IS_SAVED_CONTACT : 0;
            cursor.addRow(new Object[]{ id, name, number, date, time, icon1, icon2, getType(callType) | getType(logType)  | is_saved_contacts, id, mSelectedLogList.get(i).getNumberText() });
        }

        return cursor;

    }

    /**
     * Maps a call-type or log-type code to its flag: 2 gives OUTGOING_TYPE, 1 and 4 give
     * INCOMING_TYPE, 300 gives SMS. Any unlisted code gives 0, which adds nothing to the OR.
     */
    private int getType(int Type) {
        int retType = 0;
        if (Type == 300) {
            retType = SMS;
        } else if (Type == 200) {
            retType = MMS;
        } else if (Type == 950 || Type == 900) {
            retType = VOICEMAIL;
        } else if (Type == 500) {
            retType = VIDEO_CALL;
        } else if (Type == 100 || Type == 150 || Type == 800) {
            retType = VOICE_CALL;
        } else if (Type == 2) {
            retType = OUTGOING_TYPE;
        } else if (Type == 4 || Type == 1) {
            retType = INCOMING_TYPE;
        } else if (Type == 3) {
            retType = MISSED_TYPE;
        } else if (Type == 5) {
            retType = REJECTED_TYPE;
        } else if (Type == 6) {
            retType = AUTOREJECTED_TYPE;
        }

        return retType;
    }

    /**
     * First pass: merges only adjacent rows, so the order the provider returns drives the result.
     * Rows A(X, today), B(X, today), C(Y), D(X, today) give A with count 2, then C, then D. Second
     * pass: keeps the groups that match the terms, up to mLimit of them.
     */
    private ArrayList<LogItem> setGrouping(ArrayList<LogItem> selectedLogList, String[] str) {

        ArrayList<LogItem> selectLogList = new ArrayList<LogItem>();

        int i = 0;
        int k = 0;

        ArrayList<LogItem> tempSelectLogList = new ArrayList<LogItem>();

        int size = selectedLogList.size();
        if (size > 0) {
            tempSelectLogList.add(selectedLogList.get(0));

            // k tracks the size of tempSelectLogList, so index k - 1 is always the group leader
            // that the next row is compared with.
            k++;
            for (i = 1; i < size; i++) {

                LogItem logItem = selectedLogList.get(i);
                LogItem tempLogItem = tempSelectLogList.get(k - 1);

                if (checkGroup(tempLogItem, logItem)) {
                    // The merged row is dropped; only the leader remains, carrying the larger
                    // count.
                    tempSelectLogList.get(k - 1).setGroupCount(
                            tempLogItem.getGroupCount() + 1);
                } else {
                    tempSelectLogList.add(logItem);
                    k++;
                }
            }
        }

        int localLimit = 0;
        int groupSIZE = tempSelectLogList.size();

        for (i = 0; i < groupSIZE; i++) {
            String tempNumber = tempSelectLogList.get(i).getNumberText();
            String tempName = tempSelectLogList.get(i).getNameText();
            // Here a row counts as saved only when it has a lookup URI; the name is not checked.
            boolean isSaved = (TextUtils.isEmpty(tempSelectLogList.get(i).getLookupURI())) ? false : true;
            boolean isSelected = true;
            // A null term array keeps every group.
            if (str != null) {
                isSelected = checkContains(tempNumber, tempName, str);
            } else {
                isSelected = true;
            }

            if (isSelected) {
                // Breaking at the limit means later groups are never photo-looked-up; a limit of 0
                // keeps nothing.
                if (localLimit < mLimit) {
                    if (isSaved) {
                        // Sets the photo by raw number through getPhotoUri; groups that are not
                        // saved get a null image and so fall back to the default drawable later.
                        tempSelectLogList.get(i).setImage1(getPhotoUri(tempNumber));
                    } else {
                        tempSelectLogList.get(i).setImage1(null);
                    }
                    selectLogList.add(tempSelectLogList.get(i));
                    localLimit++;
                } else {
                    break;
                }
            }
        }

        return selectLogList;
    }

    /**
     * Every term must appear, ignoring case, as a substring of the number or the name: terms
     * {"KIM", "010"} match name "Kim Lee" with number "01012345678", but {"park"} does not. An
     * empty array returns true.
     */
    private boolean checkContains(String str, String name, String[] arrStr) {
        boolean isContain = true;

        int strSize = arrStr.length;
        for (int i = 0; i < strSize; i++) {
            if (((str != null) && str.toUpperCase().contains(arrStr[i].toUpperCase()))
                    || ((name != null) && name.toUpperCase().contains(arrStr[i].toUpperCase()))) {
                isContain = true;
            } else {
                isContain = false;
                break;
            }
        }

        return isContain;
    }

    /**
     * Sorts log types into grouping keys: voice, video and other calls (100, 150, 500, 800) share
     * one key, messages (200, 300) share another, and 900 has its own. Every other code, 950
     * included, shares key 0.
     */
    private int checkLogGroup(int _logType) {
        int group = 0;
        switch (_logType) {
        case 100:
        case 150:
        case 500:
        case 800:
            group = VIDEO_CALL | VOICE_CALL | INTERNET_CALL;
            break;
        case 200:
        case 300:
            group = SMS | MMS;
            break;
        case 900:
            group = VOICEMAIL;
            break;
        }

        return group;
    }

    /**
     * Incoming (1) and outgoing (2) share one key, so they can merge into one group; missed,
     * rejected, auto-rejected and 4 each have their own key, and other codes give 0.
     */
    private int checkCallType(int _callType) {
        int group = 0;
        if (_callType == 3) {
            group = MISSED_TYPE;
        } else if (_callType == 5) {
            group = REJECTED_TYPE;
        } else if (_callType == 6) {
            group = AUTOREJECTED_TYPE;
        } else if (_callType == 4) {
            group = VOICEMAIL_TYPE;
        } else if (_callType == 1 || _callType == 2) {
            group = INCOMING_TYPE | OUTGOING_TYPE;
        }

        return group;
    }

    /**
     * Two rows form one group only when the number, the formatted date, the CNAP name (two nulls
     * are equal), the log-type bucket and the call-type bucket all match. For example, incoming
     * and outgoing voice calls with the same number on the same date merge, while a missed call
     * starts a new group.
     */
    private boolean checkGroup(LogItem _selectedLogItem, LogItem _logItem) {
        LogItem selectedLogItem = _selectedLogItem;
        LogItem logItem = _logItem;
        boolean group = true;

        boolean isNumber = ((selectedLogItem.getE164NumberText() != null && logItem.getE164NumberText() != null) && selectedLogItem.getE164NumberText().equals(
                logItem.getE164NumberText())) ? true : false;

        if (!isNumber) {
            // Falls back to raw-string equality when either E.164 value is missing or they differ.
            isNumber = (selectedLogItem.getNumberText().equals(logItem.getNumberText()));
        }

        // Compares the strings CallLogUtil.formatDate produces, so any two times it renders the
        // same way count as the same date.
        boolean isDate = (CallLogUtil.formatDate(mContext, selectedLogItem.getTimeText()))
                .equals(CallLogUtil.formatDate(mContext, logItem.getTimeText()))
                ? true : false;

        boolean isLogType = (checkLogGroup(selectedLogItem.getLogType()) == checkLogGroup(logItem
                .getLogType())) ? true : false;
        boolean isCNAP = (TextUtils.equals(selectedLogItem.getCNAPName(), logItem.getCNAPName()) ? true : false);

        boolean isCallType = (checkCallType(selectedLogItem.getCallType()) == checkCallType(logItem
                .getCallType())) ? true : false;

        if (!isNumber) {
            group = false;
        } else if (!isDate) {
            group = false;
        } else if (!isCNAP) {
            group = false;
        } else if (!isLogType) {
            group = false;
        } else if (!isCallType) {
            group = false;
        } else {
            group = true;
        }

        return group;
    }

    /**
     * Queries the call log with the time window and the caller's selection, wrapping each row as a
     * LogItem with group count 1.
     */
    private ArrayList<LogItem> makeList(String selection) {

        ArrayList<LogItem> logList = new ArrayList<LogItem>();

        String where = null;
        // Both bounds are exclusive: stime=1000 and etime=2000 give "date > 1000 AND date < 2000".
        if (mStartTime > 0 && mEndTime > 0) {
            where = "date > " + mStartTime + " AND date < " + mEndTime;
        }

        if (selection != null) {
            // Drops a full-text clause by cutting everything up to and including the first "AND":
            // "content MATCH 'x' AND type=1" becomes " type=1", and with no "AND" the selection
            // becomes null.
            if (selection.indexOf("content MATCH") != -1) {
                int and = selection.indexOf("AND");
                if (and != -1) {
                    selection = selection.substring(and + 3);
                } else {
                    selection = null;
                }
            }
        }

        // A blank selection takes the window alone, which is null when there is no window, so all
        // rows are queried; otherwise the two are joined as "( selection ) AND window".
        if(selection == null || TextUtils.isEmpty(selection.trim())) {
            selection = where;
        } else {
            if (where != null) {
                selection = " ( " + selection + " ) AND " + where;
            }
        }

        // No sort order is passed, so the provider's default order decides which rows are adjacent
        // for grouping.
        Cursor cursor = CallLogProvider.mLogsProvider.query(uri, null, selection, null, null);

        if (cursor != null) {
            Log.secD("SFinderSearchHelper", "cursor getCount : " + cursor.getCount());
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // lookup_uri fills both image1 and lookupURI; setGrouping replaces image1
                        // on the groups it keeps.
                        LogItem logitem = new LogItem(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("lookup_uri")),
                            cursor.getInt(cursor.getColumnIndex("logtype")),
                            cursor.getInt(cursor.getColumnIndex("type")),// call type
                            cursor.getString(cursor.getColumnIndex("name")), // name text
                            1, // group count
                            null, // call indi image
                            cursor.getString(cursor.getColumnIndex("number")), // number
                            cursor.getString(cursor.getColumnIndex("e164_number")), // e164_number
                            cursor.getLong(cursor.getColumnIndex("date")), //time
                            cursor.getString(cursor.getColumnIndex("cnap_name")), // cnap_name
                            cursor.getString(cursor.getColumnIndex("countryiso")), // countryiso
                            cursor.getString(cursor.getColumnIndex("lookup_uri")), // lookupURI
                            cursor.getString(cursor.getColumnIndex("contactid")) // contactId
                        );
                        logList.add(logitem);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return logList;
    }

    /**
     * Looks up the first PhoneLookup match's photo_thumb_uri through the provider and caches it by
     * number. A match without a thumbnail caches null, while no match or a null cursor caches
     * nothing, so the next call queries again.
     */
    private String getPhotoUri(String number) {
        String photoUri = null;

        if (mPhotos.containsKey(number)) {
            Log.secD("SFinderSearchHelper", "getPhotoUri contains number : " + number);
            photoUri = mPhotos.get(number);
        } else {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = mContactsProvider.query(uri, PHONES_PROJECTION, null, null, null);

            Uri photoUriTemp = null;

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String tempUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
                        photoUriTemp = (tempUri != null) ? Uri.parse(tempUri) : null;

                        if (photoUriTemp != null) {
                            mPhotos.put(number, photoUriTemp.toString());
                        } else {
                            mPhotos.put(number, null);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            Log.secD("SFinderSearchHelper", "photo number : " + number);

            photoUri = (photoUriTemp != null) ? photoUriTemp.toString() : null;
        }

        return photoUri;
    }

    /**
     * normalizedNumber is passed through to PhoneNumberUtils.formatNumber; getFindoSuggestions
     * always passes null.
     */
    private String formatPhoneNumber(String number, String normalizedNumber, String countryIso) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // If "number" is really a SIP address, don't try to do any formatting at all.
        if (number != null && (number.contains("@") || number.contains("%40"))) {
            return number;
        }
        // A row with no ISO takes the database helper's current country, also stored in
        // mCurrentCountryIso.
        if (TextUtils.isEmpty(countryIso)) {
            mCurrentCountryIso = mContactsProvider.getDatabaseHelper().getCurrentCountryIso();
            countryIso = mCurrentCountryIso;
        }
        return PhoneNumberUtils.formatNumber(number, normalizedNumber, countryIso);
    }

    /**
     * Reads the system sort-order setting; when it is missing, the contacts app's boolean config
     * decides (true gives 1, false gives 2), and when that package is missing the result stays 1.
     */
    public int getSortType() {
        int sortorder = 1;
        Resources res = null;
        try {
            sortorder = Settings.System.getInt(mContactsProvider.getContext().getContentResolver(),
            "android.contacts.SORT_ORDER");
        } catch (Settings.SettingNotFoundException er) {

            try {
                res = mContactsProvider.getContext().getPackageManager().getResourcesForApplication("com.android.contacts");
            } catch (PackageManager.NameNotFoundException e) {
                res = null;
            }

            if (res != null) {
                boolean bPrimaryFirst = res.getBoolean(res.getIdentifier("config_default_sort_order_primary", "bool", "com.android.contacts"));
                sortorder = (bPrimaryFirst) ? 1 : 2;
            }
        }

        return sortorder;
    }

    /**
     * getPhotoUri queries PhoneLookup with these columns and reads only photo_thumb_uri.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
        "_id", // 0
        "display_name", // 1
        "display_name_reverse", // 2
        "type", // 3
        "label", // 4
        "photo_thumb_uri", // 5
        "photo_id" // 6
    };

    /**
     * Same order as asList's output when projection is null: text1, text2, icon1, icon2, intent
     * data, lookup key, vCard URI, target type, vCard MIME type.
     */
    public static final String[] SEARCH_SUGGESTIONS_COLUMNS_FOR_FINDO = new String[] {
        "suggest_text_1",
        "suggest_text_2",
        "suggest_icon_1",
        "suggest_icon_2",
        "suggest_intent_data",
        "suggest_shortcut_id",
        "suggest_uri",
        "suggest_target_type",
        "suggest_mime_type"
    };

    /**
     * Fills cursor with frequently used phone data: the display name as text1 and last_time_used
     * as text2. Contact id, lookup key and URI are blank, so each row gets a default icon and an
     * intent URI built from a null key.
     */
    public Cursor getFindoRecommended(MatrixCursor cursor,SQLiteDatabase db,
            String[] projection,
            String[] selectionArgs,
            String limit) {
        Uri uri = Uri.parse("content://com.android.contacts/contacts/frequent_data_with_usage_type")
            .buildUpon()
            .build();
        String selection = " view_data.mimetype = 'vnd.android.cursor.item/phone_v2' ";
        // Appended with no separator, so the caller's string must start with its own operator,
        // such as " AND ...".
        selection += selectionArgs[0];
        Cursor c = mContactsProvider.query(uri, null,
            selection,
            null, null);
        SearchSuggestionforFindo suggestion = new SearchSuggestionforFindo(mContactsProvider);
        try {
            while (c.moveToNext()) {
                // In Java -1 % 4 is -1, so asList asks for the drawable suffix "_-1"; the color
                // index is "1" because ids below 1 map to case 0.
                suggestion.contactId = -1;
                suggestion.lookupKey = null;
                suggestion.photoId = null;
                suggestion.text1 = c.getString(c.getColumnIndex("display_name"));
                suggestion.text2 = c.getString(c.getColumnIndex("last_time_used"));
                suggestion.mimeTypeId = -1;
                suggestion.contactUri = null;
                cursor.addRow(suggestion.asList(projection));
                // reset clears icon1, so asList works out the icons again for each row.
                suggestion.reset();
            }
        } finally {
            c.close();
        }
        return cursor;
    }
    // Adds suggestions for contacts matching the filters by name, phone number or other data.
    public Cursor addSearchSuggestionsFindoBasedOnFilter(MatrixCursor cursor,SQLiteDatabase db,
            String[] projection,
            String prohibitedId,
            String[] selectionArgs,
            String limit) {
        // Builds four WHERE fragments from selectionArgs, where an "&" at an odd index joins terms
        // with AND. filterforName is the search_index MATCH text, filterforName2 uses GLOB
        // prefixes on normalized_name, filterforPhone uses LIKE on normalized numbers, and
        // filterforOthers uses LIKE on data1. For example, {"kim", "&", "lee"} gives two GLOB
        // prefixes joined by " AND ".
        StringBuilder sb = new StringBuilder();
        StringBuilder filterforName 	  = new StringBuilder();
        StringBuilder filterforName2 	  = new StringBuilder();
        StringBuilder filterforPhone 	  = new StringBuilder();
        StringBuilder filterforOthers 	  = new StringBuilder();
        // Stays true only if each argument is a phone number by isPhoneNumber or an "&"; only then
        // is the phone_lookup branch added to the query.
        boolean isAllFilterNumber = true;
        ContactsDatabaseHelper dbHelper = mContactsProvider.getDatabaseHelper();
        // MIME-type row ids, written as numbers into the SQL for filterforOthers and its ordering.
        String email = String.valueOf(dbHelper.getMimeTypeIdForEmail());
        String website = String.valueOf(dbHelper.getMimeTypeIdForWebSite());
        String address = String.valueOf(dbHelper.getMimeTypeIdForStructuredPostal());
        String im = String.valueOf(dbHelper.getMimeTypeIdForIm());
        String note = String.valueOf(dbHelper.getMimeTypeIdForNote());
        String event = String.valueOf(dbHelper.getMimeTypeIdForEvent());
        if (selectionArgs != null) {
            for (int i =0;i<selectionArgs.length;i++) {
                if(!mContactsProvider.isPhoneNumber(selectionArgs[i]) && !"&".equals(selectionArgs[i])) {
                    isAllFilterNumber = false;
                    break;
                }
            }

            filterforName2.append("(");
            for (int i =0;i<selectionArgs.length; i++) {
                // An "&" at an even index is not a joiner; it goes to the else branch and is
                // treated as a term.
                if ("&".equals(selectionArgs[i]) && i%2 == 1) {
                    filterforName.append(" ");
                    filterforName2.append(" AND ");
                } else {
                    String filter = NameNormalizer.normalize(selectionArgs[i]);
                    // Terms that normalize to empty add nothing to either name fragment.
                    if (!TextUtils.isEmpty(filter)) {
                        filterforName.append("name:" + filter + "*");
                        filterforName2.append("normalized_name GLOB '" + filter.replace("'", "''") + "*'");
                    }
                }
            }
            filterforName2.append(")");
            // If no term produced a pattern, "(0)" is used, which SQLite evaluates as false, so
            // the name_lookup branch returns nothing.
            if ("()".equals(filterforName2.toString())) {
                filterforName2.setLength(0);
                filterforName2.append("(0)");
            }
            if (isAllFilterNumber) {
                filterforPhone.append("(");
                for (int i =0;i<selectionArgs.length; i++) {
                    if(mContactsProvider.isPhoneNumber(selectionArgs[i])) {
                            String normalizedNumber = PhoneNumberUtils.normalizeNumber(selectionArgs[i]);
                            String numberE164 = PhoneNumberUtils.formatNumberToE164(normalizedNumber,dbHelper.getCurrentCountryIso());
                            if (!TextUtils.isEmpty(normalizedNumber)) {
                                filterforPhone.append("(");
                                // Digits match anywhere in the stored normalized number; the E.164
                                // form for the current country is tried as well when formatting
                                // succeeds. For example, "010-1234" becomes "0101234".
                                filterforPhone.append("phone_lookup.normalized_number LIKE '%" + normalizedNumber + "%'");
                                if (!TextUtils.isEmpty(numberE164)) {
                                    filterforPhone.append(" OR phone_lookup.normalized_number LIKE '%" + numberE164 + "%'");
                                }
                                filterforPhone.append(")");
                            }
                        } else if ("&".equals(selectionArgs[i]) && i%2 == 1) {
                                filterforPhone.append(" AND ");
                        } else {
                                // In all-number mode this branch is reached only by an "&" at an
                                // even index, which becomes a LIKE '%-%' condition.
                                filterforPhone.append("(");
                                filterforPhone.append("phone_lookup.normalized_number LIKE '%-%'");
                                filterforPhone.append(")");
                        }
                }
                filterforPhone.append(")");
            }
            filterforOthers.append("(");
            for (int i =0;i<selectionArgs.length; i++) {
                if ("&".equals(selectionArgs[i]) && i%2 == 1) {
                    filterforOthers.append(" AND ");
                } else {
                    // Single quotes are doubled so the term stays inside its SQL literal, as in
                    // the GLOB fragment above.
                    filterforOthers.append(" data1 LIKE '%" + selectionArgs[i].replace("'", "''") + "%'");
                }
            }
            filterforOthers.append(")");
        }

        // SQL string for SearchSuggestion cursor
        if (selectionArgs != null) {
            // Each branch yields search_contact_id, text2 and mimetype_id, and the results are
            // joined to the contact and its name raw contact, then grouped by contact. The data
            // branch ranks email 6, IM 5, postal 4, note 3, website 2 and event 1 in its inner
            // ORDER BY.
            sb.append(" SELECT contact_id, lookup, photo_id, raw_contacts.display_name, text2, mimetype_id, sort_key, phonebook_label, sort_key_alt, phonebook_label_alt FROM (");
            sb.append(" SELECT * FROM (SELECT contact_id as search_contact_id, data1 as text2, mimetype_id FROM data JOIN raw_contacts ON (data.raw_contact_id=raw_contacts._id)");
            sb.append(" WHERE (mimetype_id IN ("+email+ "," +im+ "," +address+ "," +note+ "," +website+ ") OR mimetype_id IN ("+event+ ") ) AND " + filterforOthers);
            sb.append(" ORDER BY CASE mimetype_id WHEN "+email+ " THEN 6" + " WHEN "+im+ " THEN 5" + " WHEN "+address+ " THEN 4" + " WHEN "+note+ " THEN 3" + " WHEN "+website+ " THEN 2" + " WHEN "+event+ " THEN 1" +
                " END, is_super_primary, data._id DESC)");
            if (isAllFilterNumber) {
                sb.append(" UNION ALL");
                sb.append(" SELECT * FROM (SELECT contact_id as search_contact_id, data1 as text2, mimetype_id FROM phone_lookup JOIN raw_contacts ON (phone_lookup.raw_contact_id = raw_contacts._id)");
                sb.append(" JOIN data ON (phone_lookup.data_id = data._id)");
                sb.append(" WHERE " + filterforPhone);
                sb.append(" ORDER BY is_primary, data_id DESC)");
            }
            sb.append(" UNION ALL");
            // Name matches come from the full-text index or from name_lookup rows of name_type 2.
            // They carry null text2 and mimetype_id, so getLong gives 0 and getTargetType usually
            // gives "0".
            sb.append(" SELECT contact_id as search_contact_id, null, null FROM (SELECT contact_id FROM search_index WHERE search_index MATCH '" + filterforName + "'");
            sb.append(" UNION SELECT contact_id as search_contact_id FROM name_lookup JOIN raw_contacts ON (name_lookup.raw_contact_id=raw_contacts._id) WHERE name_type IN (2) AND " +filterforName2+ "))");
            sb.append(" JOIN contacts ON (contacts._id=search_contact_id)");
            sb.append(" JOIN raw_contacts ON (contacts.name_raw_contact_id=raw_contacts._id)");
            sb.append(" GROUP BY contact_id");
        } else {
            // Without arguments every contact is listed; column 2 holds a photo URI string instead
            // of photo_id, and mimetype_id is 0.
            sb.append("SELECT contacts._id");
            sb.append(", lookup, (CASE WHEN photo_id IS NULL OR " + "photo_id" + "=0 THEN NULL ELSE 'content://com.android.contacts/contacts/'||contacts._id|| '/photo' END) as photo_thumb_uri,");
            sb.append(" raw_contacts.display_name, null as data1, 0 as mimetype_id FROM contacts JOIN raw_contacts ON (contacts.name_raw_contact_id=raw_contacts._id)");
        }

        //sort
        int typeSort = getSortType();
        // Sort type 1 orders by sort_key; any other value orders by sort_key_alt, both passed
        // through getLocalizedSortOrder.
        if (typeSort == 1) {
            sb.append(" ORDER BY " + mContactsProvider.getLocalizedSortOrder(
                "sort_key"));
        } else {
            sb.append(" ORDER BY " + mContactsProvider.getLocalizedSortOrder(
                "sort_key_alt"));
        }
        //limit
        if (limit != null) {
            // The limit is trimmed and parsed, and a non-numeric value throws
            // NumberFormatException; without a limit, 200 rows at most.
            sb.append(" LIMIT " + Integer.parseInt(limit.trim()));
        } else {
            sb.append(" LIMIT " + 200);
        }

        //search suggestion cursor
        Cursor c = db.rawQuery(sb.toString(), null);
        SearchSuggestionforFindo suggestion = new SearchSuggestionforFindo(mContactsProvider);
        try {
            while (c.moveToNext()) {
                // Column positions follow the SELECT list: contact id, lookup key, photo, display
                // name, text2, MIME type id.
                suggestion.contactId = c.getLong(0);
                suggestion.lookupKey = c.getString(1);
                suggestion.photoId = c.getString(2);
                suggestion.text1 = c.getString(3);
                suggestion.text2 = c.getString(4);
                suggestion.mimeTypeId = c.getLong(5);
                // addColumnValue rebuilds contactUri from lookupKey when a projection asks for
                // suggest_uri.
                suggestion.contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,c.getString(1));
                cursor.addRow(suggestion.asList(projection));
                suggestion.reset();
            }
        } finally {
            c.close();
        }
        return cursor;
    }

    // Finds phone data of contacts whose names match the digit filter.
    public Cursor buildCursorForSearchBasedOnDigitName(SQLiteDatabase db, String filter, String limit, String[] projection, int addrType) {

        StringBuilder sb = null;
        Cursor cursor = null;
        // Restricts the rows to phone data of contacts that have a phone number and whose name raw
        // contact is in the set that appendDigitNameFilter appends for filter and addrType.
        long mMimeTypeIdPhone = mContactsProvider.getDatabaseHelper().getMimeTypeId("vnd.android.cursor.item/phone_v2");


        sb = new StringBuilder();
        sb.append("mimetype_id IN (" + mMimeTypeIdPhone + ")");
        sb.append(" AND name_raw_contact_id IN ");
        mContactsProvider.appendDigitNameFilter(sb, filter, addrType);

        sb.append(" AND has_phone_number= 1");
        // The name_raw_contact alias supplies display_name and sort_key from the contact's name
        // raw contact; the result is not distinct and is ordered by the data row's raw contact
        // sort key. The caller must close the cursor.
        cursor = db.query(false,
            "data "
                + " JOIN raw_contacts ON (data" + "." + "raw_contact_id" + " = raw_contacts._id)"
                + " JOIN contacts ON (raw_contacts.contact_id = contacts._id)"
                + " JOIN raw_contacts AS name_raw_contact ON (name_raw_contact_id" + "=" + "name_raw_contact._id)"
                + " JOIN accounts ON (raw_contacts" + "." + "account_id" + " = accounts._id)",
            SearchDigitNameQuery.COLUMNS,
            sb.toString(), null, null, null,
        "raw_contacts.sort_key", null);

        return cursor;
    }

    /**
     * Readers of this cursor go by position, so the index comments must stay in step with the
     * column order.
     */
    private interface SearchDigitNameQuery {

        String[] COLUMNS = {
            "contacts._id AS _id",                             // 0
            "name_raw_contact.display_name AS display_name",   // 1
            "data._id AS data_id",                             // 2
            "data1",                                           // 3
            "photo_id",                                        // 4
            "name_raw_contact.sort_key AS sort_key",           // 5
            "data2",                                           // 6
            "data3",                                           // 7
            "account_type"                                     // 8
        };
    }

    /**
     * Reusable row builder: the caller sets the per-row fields, calls asList, then reset; the MIME
     * ids, resources and colorMap are loaded once in the constructor and kept across rows.
     */
    private static class SearchSuggestionforFindo {
        long contactId;
        String lookupKey;
        String photoId;
        String text1;
        String text2;
        String icon1;
        String icon2;
        String intentData;

        /**
         * MIME-type ids from the database helper, compared by getTargetType.
         */
        long name, phone, email, website, address, im, note, nickname, organization, event;

        long mimeTypeId;
        Uri contactUri;

        /* context for resources from contacts */
        Context context;
        Resources res;
        String pakageNameOfContacts;
        /**
         * Only index 0 is looked up, by setResIdOfDefaultImage; numOfDefaultImgBeforeK holds the
         * array length.
         */
        String[] DEFAULT_IMAGES = { "contacts_default_image_small_05", "contacts_default_image_small_01", "contacts_default_image_small_02", "contacts_default_image_small_03","contacts_default_image_small_04" };
        final int numOfDefaultImgBeforeK = DEFAULT_IMAGES.length;
        /**
         * Number of background colors loaded into colorMap under the keys "color1" to "color3".
         */
        int numOfBgColor = 3;
        int resIdOfDefaultImg = 0;
        HashMap<String, String> colorMap;

        /**
         * The package is the CscFeature replacement name when it is non-empty, otherwise
         * com.android.contacts. If that package is missing, res stays null, resIdOfDefaultImg
         * stays 0 and colorMap stays null, so asList gives a null icon2.
         */
        public SearchSuggestionforFindo(ContactsProvider2 contactsProvider) {
            context = contactsProvider.getContext();
            res = null;
            ContactsDatabaseHelper dbHelper = contactsProvider.getDatabaseHelper(context);
            name = dbHelper.getMimeTypeIdForStructuredName();
            phone = dbHelper.getMimeTypeIdForPhone();
            email = dbHelper.getMimeTypeIdForEmail();
            website = dbHelper.getMimeTypeIdForWebSite();
            address = dbHelper.getMimeTypeIdForStructuredPostal();
            im = dbHelper.getMimeTypeIdForIm();
            note = dbHelper.getMimeTypeIdForNote();
            nickname = dbHelper.getMimeTypeIdForNickname();
            organization = dbHelper.getMimeTypeIdForOrganization();
            event = dbHelper.getMimeTypeIdForEvent();
            pakageNameOfContacts = CscFeature.getInstance().getString("CscFeature_Contact_ReplacePackageAs").equals("") ? "com.android.contacts" : CscFeature.getInstance().getString("CscFeature_Contact_ReplacePackageAs");
            try {
                res = context.getPackageManager().getResourcesForApplication(pakageNameOfContacts);
                setResIdOfDefaultImage();
                /* constructs the colorMap which stores the photo background color of the default photo */
                if(resIdOfDefaultImg != 0) {
                    colorMap = new HashMap<String, String>();
                    setDefaultPhotoBackgroundColor();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * i = 0, 1, 2 load default_caller_id_bg_color, then the _1 and _2 variants into color1,
         * color2 and color3; the first failure stops the loop, so later keys stay absent.
         */
        private void setDefaultPhotoBackgroundColor() {
            for (int i = 0; i < numOfBgColor; i++) {
                try { colorMap.put("color" + String.valueOf(i + 1), String.valueOf(res.getColor(res.getIdentifier(getResourceString(i), "color", pakageNameOfContacts)))); } catch(Exception ex) { break; }
            }
        }

        /**
         * Ids below 1 map to the base name; otherwise id % 4 picks the suffix: 7 gives "_3", 8
         * gives the base name.
         */
        private String getResourceString(long id) {
            switch ((int) (id < 1 ? 0 : (id % 4))) {
                case 0: return "default_caller_id_bg_color";
                case 1: return "default_caller_id_bg_color_1";
                case 2: return "default_caller_id_bg_color_2";
                case 3: return "default_caller_id_bg_color_3";
                default: return "default_caller_id_bg_color";
            }
        }

        /**
         * Prefers the first DEFAULT_IMAGES drawable, then contacts_default_caller_id_list; 0 if
         * the package has neither.
         */
        private void setResIdOfDefaultImage() {
            resIdOfDefaultImg = res.getIdentifier(DEFAULT_IMAGES[0], "drawable", pakageNameOfContacts);
            if (resIdOfDefaultImg == 0)
                resIdOfDefaultImg = res.getIdentifier("contacts_default_caller_id_list", "drawable", pakageNameOfContacts);
        }

        /**
         * Works out icons only when icon1 is unset: a photo id gives the contact's photo URI,
         * otherwise a default drawable and color. Example: contact 6 gives temp 2, suffix "_2",
         * color index "3", so icon2 comes from colorMap key "color3". The URI uses
         * pakageNameOfContacts while the id is resolved in ResourcesFromContacts' package.
         */
        public ArrayList<?> asList(String[] projection) {
            if (icon1 == null) {
                if (photoId != null) {
                    icon1 = "content://com.android.contacts/contacts/" + contactId + "/photo";
                } else {
                    int resourceId = resIdOfDefaultImg;
                    long temp = contactId % 4;//modulus of contactId
                    icon2 = colorMap == null ? null : colorMap.get("color" + getDefaultPhotoBackgroundColor(contactId));
                    String str = (temp == 0) ? "" : "_" + temp;
                    resourceId = ResourcesFromContacts.getContacts_default_caller_id_list(mContext, str);
                    /* Falls back to the older default drawable when the package does not have the newer one */
                    if (ResourcesFromContacts.getContacts_default_caller_id_list(mContext, "_1") == 0){
                        resourceId = resIdOfDefaultImg;
                        icon2 = colorMap == null ? null : colorMap.get("color" + getDefaultPhotoBackgroundColor(contactId));
                    }
                    icon1 = Uri.parse("android.resource://" + pakageNameOfContacts + "/" +  String.valueOf(resourceId)).toString();
                }
            }

            // A null projection gives the fixed order of SEARCH_SUGGESTIONS_COLUMNS_FOR_FINDO;
            // otherwise each requested column is added in turn by addColumnValue.
            ArrayList<Object> list = new ArrayList<Object>();
            if (projection == null) {
                list.add(text1);
                list.add(text2);
                list.add(icon1);
                list.add(icon2);
                intentData =
                    "content://com.android.contacts/contacts/lookup/" + lookupKey
                    + "/" + contactId;
                list.add(intentData);
                list.add(lookupKey);
                list.add(contactUri);
                list.add(getTargetType(mimeTypeId));
                list.add(ContactsContract.Contacts.CONTENT_VCARD_TYPE);
            } else {
                for (int i = 0; i < projection.length; i++) {
                    addColumnValue(list, projection[i]);
                }
            }
            return list;
        }

        /**
         * Returns the background color index of the default photo
         * @param contactId
         * @return color index
         */

        public String getDefaultPhotoBackgroundColor(long contactId) {
            // Example: ids below 1 and multiples of 4 give "1", remainder 1 gives "2", remainder 2
            // gives "3", and remainder 3 falls to the default "1".
            switch ((int) (contactId < 1 ? 0 : (contactId % 4))) {
                case 0: return "1";
                case 1: return "2";
                case 2: return "3";
                default: return "1";
            }
        }

        /**
         * An unknown column name throws IllegalArgumentException; suggest_uri replaces contactUri
         * with one built from lookupKey.
         */
        private void addColumnValue(ArrayList<Object> list, String column) {
            if ("suggest_text_1".equals(column)) {
                list.add(text1);
            } else if ("suggest_text_2".equals(column)) {
                list.add(text2);
            } else if ("suggest_icon_1".equals(column)) {
                list.add(icon1);
            } else if ("suggest_icon_2".equals(column)) {
                list.add(icon2);
            } else if ("suggest_intent_data".equals(column)) {
                intentData = "content://com.android.contacts/contacts/lookup/" + lookupKey + "/" + contactId;
                list.add(intentData);
            } else if ("suggest_shortcut_id".equals(column)) {
                list.add(lookupKey);
            } else if ("suggest_uri".equals(column)) {
                contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
                    lookupKey);
                list.add(contactUri);
            } else if ("suggest_target_type".equals(column)) {
                list.add(getTargetType(mimeTypeId));
            } else if ("suggest_mime_type".equals(column)) {
                list.add(ContactsContract.Contacts.CONTENT_VCARD_TYPE);
            } else {
                throw new IllegalArgumentException("Invalid column name: " + column);
            }
        }

        /**
         * Phone through nickname map to "1" to "9" in order; structured name, 0 after reset and
         * any other id give "0".
         */
        private String getTargetType(long _mimeTypeId) {
            String target = "0";
            if (phone == _mimeTypeId) {
                target = "1";
            } else if (email == _mimeTypeId) {
                target = "2";
            } else if (website == _mimeTypeId) {
                target = "3";
            } else if (address == _mimeTypeId) {
                target = "4";
            } else if (event == _mimeTypeId) {
                target = "5";
            } else if (organization == _mimeTypeId) {
                target = "6";
            } else if (im == _mimeTypeId) {
                target = "7";
            } else if (note == _mimeTypeId) {
                target = "8";
            } else if (nickname == _mimeTypeId) {
                target = "9";
            } else {
                target = "0";
            }

            return target;
        }

        /**
         * Clears only the per-row fields; the MIME ids, resources, default image id and colorMap
         * stay for the next row.
         */
        public void reset() {
            contactId = 0;
            photoId = null;
            lookupKey = null;
            text1 = null;
            text2 = null;
            icon1 = null;
            icon2 = null;
            intentData = null;
            mimeTypeId = 0;
            contactUri = null;
        }
    }

    /**
     * Static caches shared by every helper instance. Strings are cached only once non-empty, so a
     * lookup that fails (giving "") is tried again on the next call, while drawable ids are cached
     * even when 0.
     */
    private static class ResourcesFromContacts {

        public final static String packageNameOfContacts = null;
        /**
         * Keys are full drawable names, such as "contacts_default_caller_id_list_2"; values are
         * resource ids.
         */
        private static ConcurrentHashMap<String, Integer> mMapResource = new ConcurrentHashMap<String, Integer>();

        private static String voicemail = "";
        private static String unknown = "";
        private static String private_num = "";
        private static String payphone = "";
        private static String emergency_number = "";
        private static String unsaved_number = "";

        private static String getResourcesSafe(Context context, String name, String defType) {
            // A failed lookup gives no drawable (id 0) and an empty string.
            String retVal = "drawable".equals(defType) ? "0" : "";
            try {
                Resources res = null;
                res = context.getPackageManager().getResourcesForApplication(getPackageNameOfContacts(context));
                if (!"drawable".equals(defType)) {
                    // getIdentifier gives 0 for a missing name, and getString(0) then throws
                    // Resources.NotFoundException, which the catch turns into the "" default.
                    retVal = res.getString(res.getIdentifier(name, defType,getPackageNameOfContacts(context)));
                } else {
                    // The drawable id is returned as decimal text;
                    // getContacts_default_caller_id_list parses it back into an int.
                    retVal = "" + res.getIdentifier(name, defType, getPackageNameOfContacts(context));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retVal;
        }

        /**
         * Caches the voicemail label on its first non-empty lookup, as the other label getters
         * below do.
         */
        public static String getVoiceMail(Context mContext) {
            if (TextUtils.isEmpty(voicemail)) {
                return voicemail = getResourcesSafe(mContext, "voicemail","string");
            } else {
                return voicemail;
            }
        }

        public static String getUnknown(Context mContext) {
            if (TextUtils.isEmpty(unknown)) {
                return unknown = getResourcesSafe(mContext, "unknown","string");
            } else {
                return unknown;
            }
        }

        public static String getPrivateNumber(Context mContext) {
            if (TextUtils.isEmpty(private_num)) {
                return private_num = getResourcesSafe(mContext, "private_num","string");
            } else {
                return private_num;
            }
        }

        public static String getPayPhone(Context mContext) {
            if (TextUtils.isEmpty(payphone)) {
                return payphone = getResourcesSafe(mContext, "payphone","string");
            } else {
                return payphone;
            }
        }

        /**
         * optionString is appended to the base name: "" gives the plain drawable, "_2" gives
         * contacts_default_caller_id_list_2. Results, including 0, are stored in mMapResource.
         */
        public static int getContacts_default_caller_id_list(Context mContext, String optionString) {
            String key = "contacts_default_caller_id_list" + optionString;

            if (mMapResource.containsKey(key)) {
                return mMapResource.get(key);
            } else {
                Integer ret = Integer.valueOf(getResourcesSafe(mContext, key, "drawable"));
                mMapResource.put(key, ret);
                return ret;
            }
        }

        public static String getEmergencyNumberFromContacts(Context mContext) {
            if (TextUtils.isEmpty(emergency_number)) {
                return emergency_number = getResourcesSafe(mContext, "emergency_number", "string");
            } else {
                return emergency_number;
            }
        }

        public static String getUnsavedNumberFromContacts(Context mContext) {
            if (TextUtils.isEmpty(unsaved_number)) {
                return unsaved_number = getResourcesSafe(mContext, "unsaved_number", "string");
            } else {
                return unsaved_number;
            }
        }

        /**
         * Ignores the context argument; the package name comes from LoadCscFeatureUtils.
         */
        public static String getPackageNameOfContacts(Context mContext) {
            return LoadCscFeatureUtils.getInstance().getPackageNameOfContacts();
        }

    }

    /**
     * One call-log row as read by makeList; only the group count and image1 change after
     * construction, both in setGrouping.
     */
    static class LogItem {
        private int mId;
        private String mImage1;
        private int mLogType;
        private int mCallType;
        private String mNameText;
        private int mGroupCount;
        private String mCallIndiImage;
        private String mNumberText;
        private String mE164NumberText;
        private long mTimeText;
        private String mCNAPName;
        private String mCountryISO;
        private String mLookupURI;
        private String mContact_id;

        /**
         * makeList passes arguments by position, so the parameter order must match its call;
         * image1 receives the lookup URI there.
         */
        public LogItem(int id, String image1, int logTypeId, int callTypeId, String nameText, int groupCount, String callIndiImage, String numberText, String e164NumberText, long timeText, String CNAPName, String countryISO, String lookupURI, String contact_id) {
            this.mId = id;
            this.mImage1 = image1;
            this.mLogType = logTypeId;
            this.mCallType = callTypeId;
            this.mNameText = nameText;
            this.mGroupCount = groupCount;
            this.mCallIndiImage = callIndiImage;
            this.mNumberText = numberText;
            this.mE164NumberText = e164NumberText;
            this.mTimeText = timeText;
            this.mCNAPName = CNAPName;
            this.mCountryISO = countryISO;
            this.mLookupURI = lookupURI;
            this.mContact_id=contact_id;
        }

        public int getId() {
            return this.mId;
        }

        public String getImage1() {
            return this.mImage1;
        }

        public int getLogType() {
            return this.mLogType;
        }

        public int getCallType() {
            return this.mCallType;
        }

        public String getNameText() {
            return this.mNameText;
        }

        public int getGroupCount() {
            return this.mGroupCount;
        }

        public String getNumberText() {
            return this.mNumberText;
        }

        public String getE164NumberText() {
            return this.mE164NumberText;
        }

        /**
         * The call's date column in milliseconds, used for the date text, the time text and the
         * grouping check.
         */
        public long getTimeText() {
            return this.mTimeText;
        }

        public String getCNAPName() {
            return this.mCNAPName;
        }

        public String getCountryISO() {
            return this.mCountryISO;
        }

        public String getLookupURI() {
            return this.mLookupURI;
        }

        public void setGroupCount(int _groupCount) {
            this.mGroupCount = _groupCount;
        }

        public void setImage1(String image1) {
            this.mImage1 = image1;
        }

        /**
         * Taken as text from the contactid column and may be null; getFindoSuggestions parses it
         * for the default-image choice.
         */
        public String getContactId() {
            return this.mContact_id;
        }
    }
}
