package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** HtcContactsProvider2's SIM import from SIM_STATE_CHANGED, over the icc phonebook. */
@RunWith(RobolectricTestRunner.class)
public class HtcSimImportTest {
    private static final Uri ADN = Uri.parse("content://icc/adn");
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() {
        setSimState(TelephonyManager.SIM_STATE_READY);
        // The provider is made here, on the main thread.
        // Each test starts without SIM contacts (the database is one per process).
        mResolver.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                "caller_is_syncadapter", "true").build(), RawContacts.ACCOUNT_TYPE
                + "='com.anddroid.contacts.sim'", null);
    }

    private void setSimState(int state) {
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimState(state);
    }

    private Uri addToSim(String name, String number, String email) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        values.put("emails", email);
        return mResolver.insert(ADN, values);
    }

    private void broadcast(Intent intent) throws InterruptedException {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The import runs on the provider's QuerySIMDataThread.
        TestContactsProviderApp.endSimImport();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void simStateChanged(String ss) throws InterruptedException {
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", ss));
    }

    /** The SIM account's raw contacts that are not deleted: "id:name", sorted by name. */
    private List<String> simContacts() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID,
                RawContacts.DISPLAY_NAME_PRIMARY}, RawContacts.ACCOUNT_NAME + "='SIM' AND "
                + RawContacts.ACCOUNT_TYPE + "='com.anddroid.contacts.sim' AND "
                + RawContacts.DELETED + "=0", null, RawContacts.DISPLAY_NAME_PRIMARY)) {
            while (c.moveToNext()) {
                rows.add(c.getLong(0) + ":" + c.getString(1));
            }
        }
        return rows;
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            names.add(row.substring(row.indexOf(':') + 1));
        }
        return names;
    }

    @Test
    public void loadedSimIsImportedOnceSyncedAgainAndKeptWhenAbsent() throws Exception {
        addToSim("Ann Sim", "0611000001", "ann@example.com");
        Uri bob = addToSim("Bob Sim", "0611000002", null);
        addToSim("Cid Sim", "0611000003", null);

        simStateChanged("LOADED");
        List<String> first = simContacts();
        assertEquals(List.of("Ann Sim", "Bob Sim", "Cid Sim"), names(first));
        assertEquals(1, mResolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=? AND "
                + Email.ADDRESS + "='ann@example.com'", new String[] {Email.CONTENT_ITEM_TYPE},
                null).getCount());

        simStateChanged("LOADED");
        assertEquals(first, simContacts());

        mResolver.delete(bob, null, null);
        broadcast(new Intent("android.intent.action.SIM_REFRESH"));
        simStateChanged("LOADED");
        assertEquals(List.of("Ann Sim", "Cid Sim"), names(simContacts()));

        // The provider acts on LOADED only: an absent SIM leaves its contacts in place.
        setSimState(TelephonyManager.SIM_STATE_ABSENT);
        simStateChanged("ABSENT");
        assertEquals(List.of("Ann Sim", "Cid Sim"), names(simContacts()));
    }

    @Test
    public void loadedBeforeTheSimIsReadyImportsNothingUntilTheNextLoaded() throws Exception {
        addToSim("Dan Sim", "0611000004", null);
        setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        simStateChanged("LOADED");
        assertEquals(List.of(), simContacts());

        setSimState(TelephonyManager.SIM_STATE_READY);
        simStateChanged("LOADED");
        assertEquals(List.of("Dan Sim"), names(simContacts()));
    }
}
