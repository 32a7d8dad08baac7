package com.android.providers.contacts.sfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.android.providers.contacts.TestContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search finder's suggestions, through the manifest's FindoSuggestionsProvider. */
@RunWith(RobolectricTestRunner.class)
public class FindoSuggestionsProviderTest {
    private static final String FINDO =
            "content://com.android.providers.contacts.sfinder.FindoSuggestionsProvider/";
    private static final long NOW = System.currentTimeMillis();
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private void insertContact(String name, String number) throws Exception {
        TestContacts.insert("dee@example.com", "com.example", name, number);
    }

    private void logCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, 12);
        values.put(Calls.COUNTRY_ISO, "US");
        mResolver.insert(Calls.CONTENT_URI, values);
    }

    /** The given column of each row, joined by '|'. */
    private static String column(Cursor c, String column) {
        assertNotNull(c);
        StringBuilder sb = new StringBuilder();
        try {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndexOrThrow(column)));
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }

    @Before
    public void storeContactsAndCalls() throws Exception {
        mResolver.delete(Uri.parse("content://logs/historys"), null, null);
        insertContact("Dee Finder", "650-555-0911");
        insertContact("Eli Finder", "650-555-0922");
        logCall("650-555-0911", Calls.OUTGOING_TYPE, NOW - 3000);
        logCall("650-555-0922", Calls.INCOMING_TYPE, NOW - 2000);
        logCall("650-555-0933", Calls.MISSED_TYPE, NOW - 100_000);
    }

    @Test
    public void logsRegexQueryGivesTheCallsOfTheTimeWindow() {
        Uri uri = Uri.parse(FINDO + "logs/search_suggest_regex_query?limit=10&stime="
                + (NOW - 10_000) + "&etime=" + NOW);
        assertEquals("Eli Finder|Dee Finder",
                column(mResolver.query(uri, null, null, null, null), "suggest_text_1"));
    }

    @Test
    public void contactsRegexQueryGivesTheMatchingContact() {
        Uri uri = Uri.parse(FINDO + "contacts/search_suggest_regex_query/" + Uri.encode("[dee]"));
        assertEquals("Dee Finder",
                column(mResolver.query(uri, null, null, null, null), "suggest_text_1"));
    }

    @Test
    public void contactsRegexQueryWithTwoNamePartsNeedsBoth() throws Exception {
        insertContact("Marta Quintero", "650-555-0944");
        Uri both = Uri.parse(FINDO + "contacts/search_suggest_regex_query/"
                + Uri.encode("[mar][&][quin]"));
        assertEquals("Marta Quintero",
                column(mResolver.query(both, null, null, null, null), "suggest_text_1"));
        Uri other = Uri.parse(FINDO + "contacts/search_suggest_regex_query/"
                + Uri.encode("[mar][&][zzz]"));
        assertEquals("", column(mResolver.query(other, null, null, null, null), "suggest_text_1"));
        Uri twoNumberParts = Uri.parse(FINDO + "contacts/search_suggest_regex_query/"
                + Uri.encode("[650][&][0911]"));
        assertEquals("Dee Finder",
                column(mResolver.query(twoNumberParts, null, null, null, null), "suggest_text_1"));
        Uri ampersand = Uri.parse(FINDO + "contacts/search_suggest_regex_query/" + Uri.encode("[&]"));
        assertNotNull(mResolver.query(ampersand, null, null, null, null));
    }

    @Test
    public void recommendedQueryAnswers() {
        try (Cursor c = mResolver.query(Uri.parse(FINDO + "recommended_query"), null, null,
                new String[] {""}, null)) {
            assertNotNull(c);
        }
    }

    @Test
    public void searchSuggestQueryFindsTheCallByPartOfItsNumber() {
        assertEquals("650-555-0933", column(mResolver.query(
                Uri.parse(FINDO + "search_suggest_query"), null, null, new String[] {"0933"},
                null), "suggest_text_2"));
        // Each row's _id is its call's id.
        assertEquals(column(mResolver.query(Calls.CONTENT_URI, null, Calls.NUMBER + "=?",
                new String[] {"650-555-0933"}, null), Calls._ID), column(mResolver.query(
                Uri.parse(FINDO + "search_suggest_query"), null, null, new String[] {"0933"},
                null), "_id"));
    }

    @Test
    public void contactsQueryWithAnEmptyNameFilterAnswers() {
        Uri uri = Uri.parse(FINDO + "contacts/search_suggest_regex_query/" + Uri.encode("[-]"));
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            assertNotNull(c);
        }
    }
}
