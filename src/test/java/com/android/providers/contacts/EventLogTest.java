package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.debug.ContactsDumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.regex.Pattern;

/**
 * The event log of the providers' requests and the dump screen that shares it. The log starts
 * once a process (its dump folder, its timer), so it runs in a sandbox of its own (a
 * configuration of its own gives one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.providers.contacts.util")
public class EventLogTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    private static int occurrences(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void requestsReachTheDumpFilesThatTheDumpScreenShares() {
        ContentValues contact = new ContentValues();
        contact.put(RawContacts.ACCOUNT_NAME, "eve@example.com");
        contact.put(RawContacts.ACCOUNT_TYPE, "com.example");
        Uri rawContact = mResolver.insert(RawContacts.CONTENT_URI, contact);
        mResolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues());
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, "650-555-1212");
        call.put(Calls.TYPE, Calls.INCOMING_TYPE);
        call.put(Calls.DATE, 1000);
        call.put(Calls.DURATION, 5);
        Uri callUri = mResolver.insert(Calls.CONTENT_URI, call);
        assertEquals(1, mResolver.delete(callUri, null, null));
        try {
            mResolver.query(Contacts.CONTENT_URI, new String[] {"no_such_column"}, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // The log's timer writes the buffered requests once two minutes pass without one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("PeriodicLogger".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }

        ContactsDumpActivity activity =
                Robolectric.buildActivity(ContactsDumpActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT);
        // The profile's insert is logged once, as it came, not again at raw_contacts: that is
        // there as often as the one insert of a call.
        assertEquals(text, occurrences(text, "insert: [ uri = " + Calls.CONTENT_URI + "("),
                occurrences(text, "insert: [ uri = " + RawContacts.CONTENT_URI + "("));
        assertTrue(text, text.contains("contents_sample_insert: [ uri = "
                + Profile.CONTENT_RAW_CONTACTS_URI + "(usr:0)"));
        assertTrue(text, text.contains("ret = " + rawContact + ", trw = false ]"));
        assertTrue(text, text.contains("contents_sample_delete: [ uri = " + callUri + "(usr:0)"));
        assertTrue(text, text.contains("contents_sample_query: [ uri = " + Contacts.CONTENT_URI
                + "(usr:0)"));
        assertTrue(activity.isFinishing());
    }
}
