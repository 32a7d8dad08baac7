/*
 * Answers search-suggestion queries on two authorities by forwarding them to the contacts and
 * call-log providers and rewriting the rows they return. query() matches the URI and rebuilds it
 * under ContactsContract.AUTHORITY_URI with every query parameter copied, then runs it on
 * ContactsProvider2.mProvider. updateIcon() then copies the rows into a MatrixCursor: it sets
 * photo background colours, swaps the TODAY/YESTERDAY markers for the contacts app's own strings
 * and turns negative number codes into labels. Suggest-query and shortcut URIs go instead to a
 * LogsSuggestionsProvider that is created on first use. The static helpers read colours and
 * strings from the contacts package named by contactPackageName.
 */
package com.android.providers.contacts.sfinder;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.contacts.CountryMonitor;
import com.android.providers.contacts.util.LoadCscFeatureUtils;
import com.sec.android.app.CscFeature;

import java.util.Arrays;
import java.util.Set;

public class FindoSuggestionsProvider extends ContentProvider {

    /**
     * Package whose resources supply strings and colours: the CSC feature value when it is
     * non-empty, otherwise "com.android.contacts".
     */
    private static String contactPackageName = CscFeature.getInstance()
            .getString("CscFeature_Contact_ReplacePackageAs")
            .equals("")
                    ? "com.android.contacts"
                    : CscFeature.getInstance()
                            .getString("CscFeature_Contact_ReplacePackageAs");

    /**
     * Built once when the class loads; every path is registered under both authorities, so either
     * authority reaches the same code.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Match codes returned by sURIMatcher; query() switches on them, and codes 3 and 4 share one
     * branch.
     */
    private static final int SEARCH_REGEX_SUGGEST_LOGS = 0;
    private static final int SEARCH_REGEX_SUGGEST_CONTACTS = 1;
    private static final int SEARCH_REGEX_SUGGEST_RECOMMENDED = 2;
    private static final int SEARCH_REGEX_SUGGEST_RECENTCALL_SHORTCUT = 3;
    private static final int SEARCH_REGEX_SUGGEST_LOGS_SHORTCUT = 4;
    /**
     * Created on the first shortcut query and reused by later ones on this provider instance.
     */
    private LogsSuggestionsProvider mlogsSuggestionsProvider = null;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.android.providers.contacts.sfinder.LogsFindoSuggestionsProvider";
        String authority_findo = "";
        final String callLogsShortcutPah = "logs";
        final String contactsShortcutPath = "contacts";

        // Pass 0 registers the paths under the Logs authority and pass 1 under the Findo
        // authority; the three loops that follow repeat this pattern.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                authority_findo = "com.android.providers.contacts.sfinder.FindoSuggestionsProvider";
            } else {
                authority_findo = authority;
            }

            final String regexQueryPath = "search_suggest_regex_query";

            // regexp search suggestions support for logs
            matcher.addURI(authority_findo, regexQueryPath, SEARCH_REGEX_SUGGEST_LOGS);
            matcher.addURI(authority_findo, callLogsShortcutPah + "/" + regexQueryPath,
                    SEARCH_REGEX_SUGGEST_LOGS);
            // The trailing "*" also accepts one extra segment, such as
            // logs/search_suggest_regex_query/abc; query() does not use that segment for logs.
            matcher.addURI(authority_findo, callLogsShortcutPah + "/" + regexQueryPath + "/*",
                    SEARCH_REGEX_SUGGEST_LOGS);

        }

        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                authority_findo = "com.android.providers.contacts.sfinder.FindoSuggestionsProvider";
            } else {
                authority_findo = authority;
            }

            final String regexQueryPath = "search_suggest_regex_query";

            // regexp search suggestions support for contacts
            matcher.addURI(
                    authority_findo, contactsShortcutPath + "/" + regexQueryPath,
                    SEARCH_REGEX_SUGGEST_CONTACTS);
            // For contacts the extra segment matters: query() appends the URI's last path segment
            // to the forwarded path.
            matcher.addURI(authority_findo, contactsShortcutPath + "/" + regexQueryPath + "/*",
                    SEARCH_REGEX_SUGGEST_CONTACTS);

        }

        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                authority_findo = "com.android.providers.contacts.sfinder.FindoSuggestionsProvider";
            } else {
                authority_findo = authority;
            }

            // recommended queries (grouped contacts)
            matcher.addURI(
                    authority_findo,
                    "recommended_query",
                    SEARCH_REGEX_SUGGEST_RECOMMENDED);

        }

        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                authority_findo = "com.android.providers.contacts.sfinder.FindoSuggestionsProvider";
            } else {
                authority_findo = authority;
            }

            // Both the standard suggest-query path and the shortcut path are routed to
            // LogsSuggestionsProvider.
            matcher.addURI(
                    authority_findo,
                    SearchManager.SUGGEST_URI_PATH_QUERY,
                    SEARCH_REGEX_SUGGEST_RECENTCALL_SHORTCUT);
            matcher.addURI(
                    authority_findo,
                    SearchManager.SUGGEST_URI_PATH_SHORTCUT,
                    SEARCH_REGEX_SUGGEST_LOGS_SHORTCUT);

        }
        return matcher;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns a MatrixCursor built by updateIcon() or by LogsSuggestionsProvider. It returns null
     * for an unmatched URI, a null result from the target provider, or any exception, because
     * every exception is caught and only printed.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor c = null;
        Cursor cursor = null;

        try {
            Log.secD("FindoSuggestionsProvider", "query called with uri:" + uri);
            Log.secD("FindoSuggestionsProvider", "selection:" + selection);
            Log.secD("FindoSuggestionsProvider",
                    "query:" + (selectionArgs == null ? "" : selectionArgs[0]));
            long startQueryTime = System.currentTimeMillis();
            switch (sURIMatcher.match(uri)) {

                case SEARCH_REGEX_SUGGEST_LOGS:
                    Log.secD("FindoSuggestionsProvider", "query tag : SEARCH_REGEX_SUGGEST_LOGS");
                    Uri logsUri =
                            ContactsContract.AUTHORITY_URI.buildUpon()
                                    .appendPath("search_suggest_regex_query_logs")
                                    .build();
                    // Each parameter is copied by its key; Uri.getQueryParameter gives only the
                    // first value, so a repeated key is forwarded with that first value only.
                    if ((uri.getQueryParameterNames() != null)
                            && uri.getQueryParameterNames().size() != 0) {
                        final Set<String> keys = uri.getQueryParameterNames();
                        for (String key : keys) {
                            logsUri = logsUri.buildUpon()
                                    .appendQueryParameter(key, uri.getQueryParameter(key)).build();
                        }
                    }
                    // The caller's selection is never forwarded here: whichever branch runs, rows
                    // with logtype 200 or 300 are excluded.
                    String logSelection;
                    if (selection == null || TextUtils.isEmpty(selection.trim())) {
                        logSelection = " logtype != 200 AND logtype != 300 ";
                    } else {
                        logSelection = "logtype != 200 AND logtype != 300 ";
                    }
                    Log.i("FindoSuggestionsProvider", "path=" + logsUri + " projection=" + projection
                            + " selection=" + logSelection + " selectionArgs="
                            + Arrays.toString(selectionArgs) + " sortOrder=" + sortOrder);
                    c = ContactsProvider2.mProvider.query(
                            logsUri, projection, logSelection, selectionArgs, sortOrder);
                    if (c != null) {
                        Log.i("FindoSuggestionsProvider", "cursor not null");
                        // updateIcon() copies every row into a new cursor, so the source can be
                        // closed at once; with true it also rewrites negative number codes.
                        cursor = updateIcon(c, true);
                        c.close();
                    } else {
                        Log.i("FindoSuggestionsProvider", "cursor is null");
                    }
                    break;
                case SEARCH_REGEX_SUGGEST_CONTACTS:
                    Log.secD(
                            "FindoSuggestionsProvider",
                            "query tag : SEARCH_REGEX_SUGGEST_CONTACTS");
                    Uri contactsUri =
                            ContactsContract.AUTHORITY_URI.buildUpon()
                                    .appendPath("search_suggest_regex_query")
                                    .appendPath(uri.getLastPathSegment())
                                    .build();
                    if ((uri.getQueryParameterNames() != null)
                            && uri.getQueryParameterNames().size() != 0) {
                        final Set<String> keys = uri.getQueryParameterNames();
                        for (String key : keys) {
                            contactsUri = contactsUri.buildUpon()
                                    .appendQueryParameter(key, uri.getQueryParameter(key)).build();
                        }
                    }
                    c = ContactsProvider2.mProvider.query(
                            contactsUri, projection, selection, selectionArgs, sortOrder);
                    if (c != null) {
                        cursor = updateIcon(c, false);
                        c.close();
                    }
                    break;
                case SEARCH_REGEX_SUGGEST_RECOMMENDED:
                    Log.secD(
                            "FindoSuggestionsProvider",
                            "query tag : SEARCH_REGEX_SUGGEST_RECOMMENDED");
                    Uri recommendedUri =
                            ContactsContract.AUTHORITY_URI.buildUpon()
                                    .appendPath("search_suggest_recommended_query")
                                    .build();
                    if ((uri.getQueryParameterNames() != null)
                            && uri.getQueryParameterNames().size() != 0) {
                        final Set<String> keys = uri.getQueryParameterNames();
                        for (String key : keys) {
                            recommendedUri = recommendedUri.buildUpon()
                                    .appendQueryParameter(key, uri.getQueryParameter(key)).build();
                        }
                    }
                    c = ContactsProvider2.mProvider.query(
                            recommendedUri, projection, selection, selectionArgs, sortOrder);
                    if (c != null) {
                        cursor = updateIcon(c, false);
                        c.close();
                    }
                    break;
                case SEARCH_REGEX_SUGGEST_RECENTCALL_SHORTCUT:
                case SEARCH_REGEX_SUGGEST_LOGS_SHORTCUT:
                    if (mlogsSuggestionsProvider == null) {
                        mlogsSuggestionsProvider = new LogsSuggestionsProvider();
                    }
                    // LogsSuggestionsProvider.query reads selectionArgs[0] without a check, so a
                    // null array yields a null cursor here instead.
                    if (selectionArgs != null) {
                        cursor = mlogsSuggestionsProvider.query(
                                getContext(), uri, projection, selection, selectionArgs, sortOrder);
                    }
                    break;
                default:
                    Log.w("FindoSuggestionsProvider", "Unknown URL : " + uri);
            }
            Log.secD("FindoSuggestionsProvider", "SFindo query completed " + (System.currentTimeMillis() - startQueryTime) + " ms elapsed.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Still null unless one branch produced a cursor before any exception was thrown.
        return cursor;
    }

    /**
     * Copies every row of cursor into a MatrixCursor with the same column names. Along the way it
     * replaces the icon_2 value with a colour derived from it and localises the suggest_text_3
     * date markers. When isLogsSuggest is set, text_1 values beginning with "-" are also replaced.
     * The caller still owns and closes the source cursor; on an exception during copying the
     * partial result is closed and null is returned.
     */
    private MatrixCursor updateIcon(Cursor cursor, boolean isLogsSuggest) {

        MatrixCursor newCursor = null;
        final int numColumns = cursor.getColumnCount();

        Resources res = null;
        try {
            // Any failure, such as the package not being installed, leaves res null; the steps
            // below that need res are then skipped.
            res = getContext().getPackageManager().getResourcesForApplication(
                    contactPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the contacts app's resources the rows keep their own texts and colours.
        String today = res == null ? "TODAY" : res.getString(getResourcesId(res, "today", "string"));
        String yesterday = res == null ? "YESTERDAY" : res.getString(getResourcesId(res, "yesterday", "string"));
        // getColumnIndex gives -1 for a missing column; the date and number steps check for this.
        int cdioColIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_2);
        int cdtColIndex = cursor.getColumnIndex("suggest_text_3");
        int cntpColIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);

        // The row count is used only as the initial capacity.
        newCursor = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());

        try {
            if (cursor.moveToFirst()) {
                do {
                    final Object[] newRow = new Object[numColumns];
                    // copy every column's value of the current row
                    for (int i = 0; i < numColumns; i++) {
                        // Integers are read with getInt, NULLs stay null, and strings and other
                        // types are read as strings.
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                newRow[i] = null;
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                newRow[i] = cursor.getInt(i);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                newRow[i] = cursor.getString(i);
                                break;
                            default:
                                newRow[i] = cursor.getString(i);
                        }
                    }
                    // The icon_2 column holds an id read as a long, which
                    // getDefaultPhotoBackgroundColor turns into one of four colours.
                    if (res != null) newRow[cdioColIndex] = getDefaultPhotoBackgroundColor(res,
                            cursor.getLong(cdioColIndex));

                    // Only exact "TODAY" or "YESTERDAY" values change; any other text, or null, is
                    // kept.
                    if (cdtColIndex != -1) {
                        Object tempText = newRow[cdtColIndex];
                        if ("TODAY".equals(tempText)) {
                            newRow[cdtColIndex] = today;
                        }
                        tempText = newRow[cdtColIndex];
                        if ("YESTERDAY".equals(tempText)) {
                            newRow[cdtColIndex] = yesterday;
                        }
                    }
                    // A text_1 of "-2", for example, goes through getDisplayNumber to the contacts
                    // app's "private_num" string.
                    if (isLogsSuggest && cntpColIndex != -1 && res != null) {
                        if (("" + newRow[cntpColIndex]).startsWith("-")) {
                            newRow[cntpColIndex] = getDisplayNumber(
                                    res, getContext(), "" + newRow[cntpColIndex], null).toString();
                        }
                    }
                    newCursor.addRow(newRow);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            newCursor.close();
            newCursor = null;
        }
        return newCursor;
    }

    /**
     * Looks up a resource id by name and type in contactPackageName; Resources.getIdentifier
     * returns 0 when there is no such resource.
     */
    private static int getResourcesId(Resources res, String name, String defType) {
        return res.getIdentifier(name, defType, contactPackageName);
    }

    /**
     * Maps an id to a colour resource: any id below 1 gets default_caller_id_bg_color, otherwise
     * id % 4 picks the colour.
     */
    public static int getDefaultPhotoBackgroundColor(Resources res, long id) {
        if (id < 1) {
            return res.getColor(getResourcesId(res, "default_caller_id_bg_color", "color"));
        }

        // For example, id 6 gives 2 (default_caller_id_bg_color_2), id 7 gives 3, and id 8 gives
        // 0, which falls to the default colour.
        int colorIndex = (int) (id % 4);

        switch (colorIndex) {
            case 1:
                return res.getColor(getResourcesId(res, "default_caller_id_bg_color_1", "color"));
            case 2:
                return res.getColor(getResourcesId(res, "default_caller_id_bg_color_2", "color"));
            case 3:
                return res.getColor(getResourcesId(res, "default_caller_id_bg_color_3", "color"));
            default:
                return res.getColor(getResourcesId(res, "default_caller_id_bg_color", "color"));
        }
    }

    /**
     * An empty number gives "". A special code or URI-style number gets the text from
     * getDisplaySpecificNumber. Otherwise the number is formatted for countryIso, which comes from
     * CountryMonitor when none is passed, and the raw number is returned when formatting is
     * skipped or gives an empty result.
     */
    public static CharSequence getDisplayNumber(Resources r, Context c, CharSequence number,
            String countryIso) {
        CharSequence displayNumber = "";
        CharSequence formattedNumber = null;
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        displayNumber = getDisplaySpecificNumber(r, c, number);
        if (displayNumber != null) {
            return displayNumber;
        }
        Log.secI("FindoSuggestionsProvider", "getDisplayNumber, number : " + number);
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = new CountryMonitor(c).getCountryIso();
        }
        // Formatting runs in KOR operator style or when the CSC feature does not disable
        // phone-number formatting.
        if (LoadCscFeatureUtils.getInstance().isOpStyleKOR()
                || !LoadCscFeatureUtils.getInstance().getDisablePhoneNumberFormatting()) {
            formattedNumber = PhoneNumberUtils.formatNumber(number.toString(), countryIso);
        }

        if (!TextUtils.isEmpty(formattedNumber)) {
            displayNumber = formattedNumber;
        } else {
            displayNumber = number;
        }

        return displayNumber;
    }

    /**
     * True when the number contains "@" or its URL-encoded form "%40"; a null number gives false.
     */
    public static boolean isUriNumber(String number) {
        if (number != null
                && (number.contains("@") || number.contains("%40")))
            return true;
        return false;
    }

    /**
     * Returns a label for the codes "-1" (unknown), "-2" (private_num) and "-3" (payphone), and
     * for "-5" (unknown_message) only in KOR style. A URI-style number is returned unchanged. A
     * null result tells getDisplayNumber to format the number instead. In KOR style a number is
     * nulled only when isCalledPartyBCDNumber accepts it, and any other number is returned as
     * given.
     */
    public static CharSequence getDisplaySpecificNumber(Resources r, Context c,
            CharSequence number) {
        Log.secI("FindoSuggestionsProvider", "getDisplayNumber, number : " + number);
        if (!isUriNumber(number.toString())) {
            if ("-1".equals(number)) {
                number = r.getString(getResourcesId(r, "unknown", "string"));
            } else if ("-2".equals(number)) {
                number = r.getString(getResourcesId(r, "private_num", "string"));
            } else if ("-3".equals(number)) {
                number = r.getString(getResourcesId(r, "payphone", "string"));
            } else if (LoadCscFeatureUtils.getInstance().isOpStyleKOR()
                    && "-5".equals(number)) {
                number = r.getString(getResourcesId(r, "unknown_message", "string"));
            } else if (LoadCscFeatureUtils.getInstance().isOpStyleKOR()) {
                if (isCalledPartyBCDNumber(number.toString())) {
                    number = null;
                }
            } else {
                number = null;
            }
        }

        return number;
    }

    /**
     * True only for a non-empty string whose every character is a digit, '*', '#', 'a', 'b' or
     * 'c', with '+' allowed only as the first character.
     */
    public static boolean isCalledPartyBCDNumber(String number) {
        if (number == null || number.length() == 0) {
            return false;
        }
        char[] chars = number.toCharArray();
        int len = chars.length;
        boolean result = true;
        for (int i = 0; i < len; i++) {
            char ch = chars[i];
            // For example, "+12*#" passes every character, while "1+2" fails at index 1 because
            // '+' is not at position 0.
            if ((i == 0 && ch == '+') || (ch >= '0' && ch <= '9') || ch == '*' || ch == '#'
                    || ch == 'a' || ch == 'b' || ch == 'c') {
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * The provider is read-only: insert returns null, and delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
