/*
 * Builds call-log search suggestions from query text for FindoSuggestionsProvider, with the same
 * shape as a ContentProvider query but with the Context passed in. query() stores the text and the
 * Context in fields, then runs getSuggestions(). That method looks in the call log for a match on
 * pinyin_name or on number and turns each match into a fixed six-column suggestion row.
 * updateIcon() then copies those rows and applies resource colours and date labels through the
 * mContext set by query(). Shortcut URIs are accepted but give a null cursor.
 */
package com.android.providers.contacts.sfinder;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.secutil.Log;

import com.android.providers.contacts.CallLogProvider;
import com.sec.android.app.CscFeature;

public class LogsSuggestionsProvider {
    /**
     * Names the package whose resources updateIcon reads; the value is chosen the same way as in
     * FindoSuggestionsProvider.
     */
    private static String contactPackageName = CscFeature.getInstance()
            .getString("CscFeature_Contact_ReplacePackageAs")
            .equals("")
                    ? "com.android.contacts"
                    : CscFeature.getInstance()
                            .getString("CscFeature_Contact_ReplacePackageAs");

    private static final int SEARCH_SUGGEST = 0;

    private static final int SEARCH_SHORTCUT = 1;

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Column order of every row built by columnValuesOfQuery, which writes its values in exactly
     * this order.
     */
    private static final String[] COLUMNS = new String[] {
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
    };

    /**
     * Both fields are overwritten on every query() call and read later in that call; updateIcon
     * depends on mContext having been set first.
     */
    private String querystring = null;

    private Context mContext = null;

    /**
     * Both the Logs and Findo authorities map the suggest-query path to SEARCH_SUGGEST and the
     * shortcut path to SEARCH_SHORTCUT.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.android.providers.contacts.sfinder.LogsFindoSuggestionsProvider";
        String authority_findo = "";
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                authority_findo = "com.android.providers.contacts.sfinder.FindoSuggestionsProvider";
            } else {
                authority_findo = authority;
            }
            matcher.addURI(
                    authority_findo, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
            matcher.addURI(
                    authority_findo, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
        }
        return matcher;
    }

    /**
     * Returns the updated suggestion cursor for a suggest URI, and null for a shortcut URI or when
     * updateIcon fails.
     */
    public Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        Log.secD("LogsSuggestionsProvider", "query called with uri:" + uri + "end");
        Log.secD("LogsSuggestionsProvider", "selection:" + selection);
        // selectionArgs must be non-null and non-empty; its first element is the search text.
        querystring = selectionArgs[0];
        Log.secD("LogsSuggestionsProvider", "query:" + querystring);
        Log.secD("LogsSuggestionsProvider", "matched :" + sURIMatcher.match(uri));
        mContext = context;

        Log.secD("LogsSuggestionsProvider", "URI=" + sURIMatcher.match(uri));

        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                Cursor c;
                Log.secD("LogsSuggestionsProvider", "Search suggest called");
                c = getSuggestions(querystring);

                if (c != null) {
                    cursor = updateIcon(c);
                    c.close();
                }
                break;
            case SEARCH_SHORTCUT:
                Log.secD("LogsSuggestionsProvider", "cutshort refresh called");
                break;
            default:
                // FindoSuggestionsProvider only forwards URIs that it matched on the same two
                // paths, and it catches this exception if it is thrown.
                throw new IllegalArgumentException("Unknown URL" + uri);
        }

        return cursor;
    }

    /**
     * Copies the rows into a new MatrixCursor. The icon_2 column gets the one default caller-id
     * colour, and suggest_text_3 markers become the localised today/yesterday strings. Any
     * exception, including a missing resource, closes the partial cursor and returns null.
     */
    private MatrixCursor updateIcon(Cursor cursor) {
        MatrixCursor newCursor = null;

        final int numColumns = cursor.getColumnCount();

        try {
            newCursor = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
            // Without the contacts app's resources the rows keep their own texts and colours.
            Resources res = null;
            try {
                res = mContext.getPackageManager().getResourcesForApplication(contactPackageName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.secE("LogsSuggestionsProvider", e.toString());
            }

            String today = res == null ? "TODAY" : res.getString(getResourcesId(res, "today", "string"));
            String yesterday = res == null ? "YESTERDAY" : res.getString(getResourcesId(res, "yesterday", "string"));
            // Rows from getSuggestions have only the COLUMNS set, so both indexes are -1 there,
            // and those rows are copied without change.
            int cdioColIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_2);
            int cdtColIndex = cursor.getColumnIndex("suggest_text_3");
            if (cursor.moveToFirst()) {
                do {
                    final Object[] newRow = new Object[numColumns];
                    for (int i = 0; i < numColumns; i++) {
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
                    if (cdioColIndex != -1 && res != null) {
                        newRow[cdioColIndex] = res.getColor(getResourcesId(
                                res, "default_caller_id_bg_color", "color"));
                    }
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
                    newCursor.addRow(newRow);
                } while (cursor.moveToNext());
            }
        } catch (Resources.NotFoundException nf) {
            // getResourcesId returns 0 when a name is not found, and getString or getColor then
            // throws this exception, which ends the copy.
            Log.secE("LogsSuggestionsProvider", nf.toString());
            if (newCursor != null) {
                newCursor.close();
            }
            return null;
        } catch (Exception e) {
            Log.secE("LogsSuggestionsProvider", e.toString());
            if (newCursor != null) {
                newCursor.close();
            }
            return null;
        }

        return newCursor;
    }

    /**
     * Returns null for null text. Otherwise it returns a cursor with one row per name match
     * followed by one row per number match, and that cursor is empty unless both call-log queries
     * return cursors. A call that matches both queries appears twice.
     */
    private Cursor getSuggestions(String query) {
        Cursor c = null;

        MatrixCursor cursor = null;

        if (query == null) {
            return null;
        }
        Uri u = Uri.parse("content://logs/call");

        // the query text is bound as an argument rather than written into the SQL
        StringBuilder selectionBuffer = new StringBuilder();
        selectionBuffer.append("pinyin_name");
        selectionBuffer.append(" LIKE ?");
        selectionBuffer.append(" OR pinyin_name LIKE ?");
        // For the text "li", the arguments are "li%" and "% li%": the first matches names starting
        // with "li", the second matches any later word that starts with "li", as in "zhang li".
        String[] selectionArgs = new String[] {
                query + "%", "% " + query + "%"
        };

        c = CallLogProvider.mLogsProvider.query(u, null, selectionBuffer.toString(), selectionArgs,
                null);

        Cursor numc;
        StringBuilder selectionNumBuffer = new StringBuilder();
        selectionNumBuffer.append("number");
        selectionNumBuffer.append(" LIKE ?");
        // For "123", the pattern "%123%" matches any number containing 123.
        String[] selectionNumArgs = new String[] {
                "%" + query + "%"
        };

        numc = CallLogProvider.mLogsProvider.query(u, null, selectionNumBuffer.toString(),
                selectionNumArgs, null);
        cursor = new MatrixCursor(COLUMNS);
        try {
            // Index lookups assume both cursors include name, number and _id; the loops below move
            // by position because they only read.
            if (c != null && numc != null) {
                int nameColumn = c.getColumnIndex("name");
                int numberColumn = c.getColumnIndex("number");
                int contactIDColumn = c.getColumnIndex("_id");
                int count = c.getCount();

                int numnameColumn = numc.getColumnIndex("name");
                int numnumberColumn = numc.getColumnIndex("number");
                int numcontactIDColumn = numc.getColumnIndex("_id");
                int numCount = numc.getCount();

                Log.secD("LogsSuggestionsProvider", "count = " + count);
                Log.secD("LogsSuggestionsProvider", "Numcount = " + numCount);

                for (int i = 0; i < count; ++i) {
                    String name = null;
                    String number = null;

                    c.moveToPosition(i);

                    name = c.getString(nameColumn);
                    number = c.getString(numberColumn);

                    Log.secD("LogsSuggestionsProvider", "getSuggestions:name" + name);
                    Log.secD("LogsSuggestionsProvider", "getSuggestions:number" + number);

                    cursor.addRow(createRow(name, number, c.getString(contactIDColumn)));
                }
                for (int i = 0; i < numCount; ++i) {
                    String name = null;
                    String number = null;

                    numc.moveToPosition(i);

                    name = numc.getString(numnameColumn);
                    number = numc.getString(numnumberColumn);

                    Log.secD("LogsSuggestionsProvider", "getNumSuggestions:" + name);
                    Log.secD("LogsSuggestionsProvider", "getNumSuggestions:number" + number);

                    cursor.addRow(createRow(name, number, numc.getString(numcontactIDColumn)));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (numc != null) {
                numc.close();
            }
        }
        return cursor;
    }

    /**
     * The call-log _id becomes both the suggestion id and the intent data, the name becomes text1,
     * the number becomes text2, and the intent action is ACTION_VIEW.
     */
    private Object[] createRow(String name, String number, String contactId) {
        return columnValuesOfQuery(
                name, Intent.ACTION_VIEW, contactId, name, number);
    }

    private Object[] columnValuesOfQuery(String query, String action, String data, String text1,
            String suggest) {
        // The last column tells search never to make a shortcut from the row.
        return new String[] {
                data, /* id */
                text1, /* text1 */
                suggest, /* text2 */
                data, /* intent_data */
                action, /* intent_action */
                SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT
        };
    }

    /**
     * Returns 0 when the lookup throws; getString or getColor on 0 then raises the
     * NotFoundException that updateIcon handles.
     */
    private static int getResourcesId(Resources res, String name, String defType) {

        int retVal = 0;
        try {
            retVal = res.getIdentifier(name, defType, contactPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
