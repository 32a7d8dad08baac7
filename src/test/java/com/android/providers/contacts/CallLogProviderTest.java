package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;

/** The call log's jobs, through the manifest's providers and receiver. */
@RunWith(RobolectricTestRunner.class)
public class CallLogProviderTest {
    private static final Uri LOGS_CALL = Uri.parse("content://logs/call");
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /** The database outlives a test: each starts from an empty call log and zero totals. */
    @Before
    public void emptyTheCallLog() {
        mResolver.delete(Uri.parse("content://logs/historys"), null, null);
        mResolver.update(Uri.parse("content://logs/duration"), new ContentValues(), null, null);
    }

    private void insertContact(String name, String number) throws Exception {
        TestContacts.insert("ann@example.com", "com.example", name, number);
    }

    private Uri logCall(Uri uri, String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, duration);
        return mResolver.insert(uri, values);
    }

    /** Each row's columns, joined by ',' within a row and '|' between rows. */
    private String rows(Cursor c) {
        StringBuilder sb = new StringBuilder();
        try {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i > 0 ? "," : sb.length() > 0 ? "|" : "").append(c.getString(i));
                }
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }

    private String query(Uri uri, String[] projection, String selection, String... args) {
        return rows(mResolver.query(uri, projection, selection, args, null));
    }

    @Test
    public void dialerLogsCallsThatCarryTheContactAndFeedTheTotals() throws Exception {
        insertContact("Ann Lee", "650-555-0101");
        Uri missed = logCall(Calls.CONTENT_URI, "650-555-0101", Calls.MISSED_TYPE, 1000, 0);
        Uri outgoing = logCall(LOGS_CALL, "6505550101", Calls.OUTGOING_TYPE, 2000, 65);

        String[] columns = {Calls.CACHED_NAME, Calls.CACHED_NORMALIZED_NUMBER, Calls.TYPE,
                Calls.IS_READ};
        assertEquals("Ann Lee,6505550101,2,0|Ann Lee,6505550101,3,0",
                query(Calls.CONTENT_URI, columns, null));
        assertEquals(1, mResolver.update(LOGS_CALL, values(Calls.IS_READ, 1), "_id=?",
                new String[] {"" + ContentUris.parseId(missed)}));
        assertEquals("Ann Lee,6505550101,3,1", query(missed, columns, null));
        assertEquals("dial_voice=65,all_voice=65,last_voice=65,rece_voice=0",
                totals("dial_voice", "all_voice", "last_voice", "rece_voice"));

        assertEquals(1, mResolver.delete(
                ContentUris.withAppendedId(Calls.CONTENT_URI, ContentUris.parseId(outgoing)),
                null, null));
        assertEquals("3", query(Calls.CONTENT_URI, new String[] {Calls.TYPE}, null));
    }

    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(key, value.toString());
        return values;
    }

    private String totals(String... columns) {
        try (Cursor c = mResolver.query(Uri.parse("content://logs/duration"), columns, null,
                null, null)) {
            c.moveToFirst();
            StringBuilder sb = new StringBuilder();
            for (String column : columns) {
                sb.append(sb.length() > 0 ? "," : "").append(column).append('=')
                        .append(c.getLong(c.getColumnIndexOrThrow(column)));
            }
            return sb.toString();
        }
    }

    @Test
    public void historysAndFrequentAnswerFromTheLoggedCalls() throws Exception {
        insertContact("Bo Chan", "650-555-0202");
        logCall(LOGS_CALL, "650-555-0202", Calls.OUTGOING_TYPE, 1000, 10);
        logCall(LOGS_CALL, "650-555-0202", Calls.OUTGOING_TYPE, 3000, 20);
        logCall(LOGS_CALL, "650-555-0303", Calls.INCOMING_TYPE, 2000, 30);

        assertEquals("650-555-0202,20|650-555-0303,30|650-555-0202,10",
                query(Uri.parse("content://logs/historys"),
                        new String[] {Calls.NUMBER, Calls.DURATION}, null));
        // The frequent list has columns of its own: _id, name, number, count, contactid.
        String frequent = query(Uri.parse("content://logs/call/frequent"), null, null);
        assertTrue(frequent, frequent.matches("1,Bo Chan,650-555-0202,2,[1-9][0-9]*"));
        // The app's own process may forge the table read; another app's text is no SQL.
        Uri forged = LOGS_CALL.buildUpon().appendQueryParameter("tableforged",
                "SELECT * FROM calls WHERE duration=30").build();
        String[] number = {Calls.NUMBER};
        assertEquals("650-555-0303", query(forged, number, null));
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        try {
            assertEquals("650-555-0202|650-555-0303|650-555-0202", query(forged, number, null));
        } finally {
            ShadowBinder.reset();
        }

        ContentValues noLogType = new ContentValues();
        noLogType.put(Calls.NUMBER, "650-555-0404");
        noLogType.put(Calls.TYPE, Calls.INCOMING_TYPE);
        assertNull(mResolver.insert(Uri.parse("content://logs/historys"), noLogType));
        assertEquals("", query(Calls.CONTENT_URI, null, "number=?", "650-555-0404"));
    }

    @Test
    public void messageLogsStayOutOfThePlatformCallLogAndItsDelete() {
        logCall(Uri.parse("content://logs/sms"), "650-555-0909", Calls.INCOMING_TYPE, 1000, 0);
        logCall(Calls.CONTENT_URI, "650-555-0909", Calls.INCOMING_TYPE, 2000, 4);

        assertEquals("2000", query(Calls.CONTENT_URI, new String[] {Calls.DATE}, null));
        assertEquals(1, mResolver.delete(Calls.CONTENT_URI, null, null));
        // An OR selection stays within the calls of a logs/allcalls delete: an e-mail log stays.
        logCall(Calls.CONTENT_URI, "650-555-0808", Calls.INCOMING_TYPE, 3000, 4);
        ContentValues email = new ContentValues();
        email.put(Calls.NUMBER, "650-555-0808");
        email.put(Calls.TYPE, Calls.INCOMING_TYPE);
        email.put(Calls.DATE, 1000);
        email.put(Calls.DURATION, 0);
        email.put("logtype", 700);
        mResolver.insert(Uri.parse("content://logs/historys"), email);
        assertEquals(1, mResolver.delete(Uri.parse("content://logs/allcalls"),
                "number=? OR number=?", new String[] {"650-555-0808", "650-555-0000"}));
        assertEquals("700", query(Uri.parse("content://logs/historys"), new String[] {"logtype"},
                "logtype=700"));
        assertEquals("", query(Uri.parse("content://logs/call_group"), null, null));
        // Message logs show only to a caller that may read messages.
        shadowOf(mApp).grantPermissions("android.permission.READ_SMS");
        assertEquals("300", query(Uri.parse("content://logs/sms"), new String[] {"logtype"}, null));
    }

    @Test
    public void callRecordingRowsAreStoredChangedAndRemoved() {
        Uri table = Uri.parse("content://com.oplus.contacts.CallRecordingProvider/call_recording");
        ContentValues values = new ContentValues();
        values.put("number", "650-555-0505");
        values.put("path", "/rec/a.amr");
        values.put("call_log_mapping", 7);
        Uri row = mResolver.insert(table, values);
        String where = "_id=?";
        String id = "" + ContentUris.parseId(row);
        String[] columns = {"number", "path", "call_log_mapping"};

        assertEquals("650-555-0505,/rec/a.amr,7", query(table, columns, where, id));
        values.put("_id", id);
        assertNull(mResolver.insert(table, values));  // the id is taken
        assertEquals(1, mResolver.update(table, values("path", "/rec/b.amr"), where,
                new String[] {id}));
        assertEquals("650-555-0505,/rec/b.amr,7", query(table, columns, where, id));
        assertEquals(1, mResolver.delete(table, where, new String[] {id}));
        assertEquals("", query(table, columns, null));
    }

    @Test
    public void transcriptsOfACallAreStoredReadByCallChangedAndRemoved() {
        Uri table = Uri.parse("content://call_log/transcript");
        long callId = ContentUris.parseId(
                logCall(Calls.CONTENT_URI, "650-555-1010", Calls.INCOMING_TYPE, 5000, 9));
        String[] texts = {"hello", "bye"};
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("call_id", callId);
            values.put("call_date", 5000);
            values.put("type", i);
            values.put("rtt_text", texts[i]);
            ids[i] = "" + ContentUris.parseId(mResolver.insert(table, values));
        }
        String[] columns = {"type", "rtt_text"};
        String byCall = "call_id=?";

        assertEquals("0,hello|1,bye", query(table, columns, byCall, "" + callId));
        Uri firstOnly = table.buildUpon().appendQueryParameter(Calls.LIMIT_PARAM_KEY, "1").build();
        assertEquals("0,hello", query(firstOnly, columns, byCall, "" + callId));
        assertEquals("1,bye", query(Uri.withAppendedPath(table, ids[1]), columns, null));
        assertEquals(1, mResolver.update(table, values("rtt_text", "good bye"), "_id=?",
                new String[] {ids[1]}));
        assertEquals(1, mResolver.delete(table, "_id=?", new String[] {ids[0]}));
        assertEquals("1,good bye", query(table, columns, byCall, "" + callId));
        Uri call = ContentUris.withAppendedId(Calls.CONTENT_URI, callId);
        assertEquals("1", query(call, new String[] {"transcript_count"}, null));

        // The transcripts of a call that is gone go when call_log starts again.
        assertEquals(1, mResolver.delete(call, null, null));
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        assertEquals("", query(table, columns, byCall, "" + callId));
    }

    /** The blacklist provider as a call from the given package reaches it. */
    private ContentProvider blacklistProviderCalledBy(String packageName) {
        try (ContentProviderClient client = mResolver.acquireContentProviderClient(
                "com.oplus.contacts.blacklistcontactsprovider")) {
            ContentProvider provider = client.getLocalContentProvider();
            shadowOf(provider).setCallingPackage(packageName);
            return provider;
        }
    }

    @Test
    public void blacklistAppAloneReadsCallsAndLookupsThroughTheBlacklistProvider()
            throws Exception {
        insertContact("Cy Dale", "650-555-0606");
        logCall(LOGS_CALL, "650-555-0606", Calls.INCOMING_TYPE, 1000, 5);
        String base = "content://com.oplus.contacts.blacklistcontactsprovider/";
        Uri calls = Uri.parse(base + "calls");
        Uri lookup = Uri.parse(base + "phone_lookup/6505550606");

        blacklistProviderCalledBy("com.oplus.blacklistapp");
        assertEquals("650-555-0606,Cy Dale",
                query(calls, new String[] {Calls.NUMBER, Calls.CACHED_NAME}, null));
        assertEquals("Cy Dale",
                query(lookup, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null));
        blacklistProviderCalledBy("com.example.other");
        assertNull(mResolver.query(calls, null, null, null, null));
        assertNull(mResolver.query(lookup, null, null, null, null));
    }

    @Test
    public void blacklistBroadcastMarksTheNumbersCallsAndRestoresTheirBlockedOnes()
            throws Exception {
        logCall(Calls.CONTENT_URI, "650-555-0707", Calls.BLOCKED_TYPE, 1000, 0);
        logCall(Calls.CONTENT_URI, "650-555-0707", Calls.INCOMING_TYPE, 2000, 3);
        logCall(Calls.CONTENT_URI, "650-555-0808", Calls.BLOCKED_TYPE, 3000, 0);

        ArrayList<String> numbers = new ArrayList<>();
        numbers.add("6505550707");
        mApp.sendBroadcast(new Intent("oplus.intent.action.BLACKLIST_DATA_CHANGE")
                .putExtra("is_insert_blacklist", true)
                .putExtra("need_restore_intercept_record", true)
                .putStringArrayListExtra("number_list", numbers));
        shadowOf(Looper.getMainLooper()).idle();

        String[] columns = {Calls.NUMBER, Calls.TYPE, "reject_flag"};
        String expected = "650-555-0808,6,0|650-555-0707,1,1|650-555-0707,3,1";
        // The receiver updates on a thread of its own.
        for (int i = 0; i < 100 && !expected.equals(query(Calls.CONTENT_URI, columns, null)); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, query(Calls.CONTENT_URI, columns, null));
    }
}
