package com.android.providers.simcontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/** The SIM-contact sync of SimContactInitReceiver and SimStateChangedService, over the icc phonebook. */
@RunWith(RobolectricTestRunner.class)
public class SimContactsSyncTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() {
        ShadowTelephonyManager tm = shadowOf(mApp.getSystemService(TelephonyManager.class));
        tm.setActiveModemCount(2);
        tm.setSimState(0, TelephonyManager.SIM_STATE_LOADED);
        tm.setSimState(1, TelephonyManager.SIM_STATE_LOADED);
        Settings.System.putInt(mResolver, "android.contacts.display_sim_contacs", 1);
        // The database outlives a test: each starts without SIM contacts.
        mResolver.delete(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                "data_set IS NOT NULL", null);
    }

    private static Uri adn(int slot) {
        return Uri.parse("content://icc/adn?slot=" + slot);
    }

    private Uri putOnSim(int slot, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        return mResolver.insert(adn(slot), values);
    }

    /** Sends the broadcast and runs each SimStateChangedService start it makes to its end. */
    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        while ((start = shadowOf(mApp).getNextStartedService()) != null) {
            ServiceController<SimStateChangedService> service =
                    Robolectric.buildService(SimStateChangedService.class, start).create()
                            .startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // a thread that ended its looper meanwhile has nothing left to run
                }
            }
            service.destroy();
        }
    }

    private void simState(String state, int slot) {
        send(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state)
                .putExtra("slot", slot));
    }

    /** "name number" of each shown SIM contact of the slot (data_set), sorted. */
    private List<String> shown(int slot) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI,
                new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                "deleted=0 AND data_set=?", new String[] {String.valueOf(slot)}, null)) {
            while (c.moveToNext()) {
                assertEquals("SIM", c.getString(1));
                assertEquals("com.android.contacts.sim", c.getString(2));
                StringBuilder row = new StringBuilder();
                try (Cursor data = mResolver.query(Data.CONTENT_URI, new String[] {Data.DATA1},
                        Data.RAW_CONTACT_ID + "=?", new String[] {c.getString(0)}, Data._ID)) {
                    while (data.moveToNext()) {
                        row.append(row.length() > 0 ? " " : "").append(data.getString(0));
                    }
                }
                rows.add(row.toString());
            }
        }
        rows.sort(null);
        return rows;
    }

    @Test
    public void loadedSimInSlot1IsSyncedIntoTheSimAccountOnce() {
        putOnSim(0, "Ann", "5551001");
        putOnSim(0, "Bob", "5551002");
        putOnSim(0, "Cy", "5551003");

        simState("LOADED", 0);
        assertEquals(List.of("Ann 5551001", "Bob 5551002", "Cy 5551003"), shown(0));

        simState("LOADED", 0);
        assertEquals(3, shown(0).size());
    }

    @Test
    public void changedEntryIsUpdatedAndRemovedOneDeletedOnTheNextSync() {
        Uri ann = putOnSim(0, "Ann", "5551001");
        Uri bob = putOnSim(0, "Bob", "5551002");
        simState("LOADED", 0);

        ContentValues values = new ContentValues();
        values.put("newName", "Anna");
        values.put("newNumber", "5551009");
        assertEquals(1, mResolver.update(adn(0), values, "_id=" + ann.getLastPathSegment(), null));
        assertEquals(1, mResolver.delete(adn(0), "_id=" + bob.getLastPathSegment(), null));
        send(new Intent("com.android.contacts.intent.sync_sim_contacts"));

        assertEquals(List.of("Anna 5551009"), shown(0));
    }

    @Test
    public void clearSimContactsRemovesThem() {
        putOnSim(0, "Ann", "5551001");
        putOnSim(1, "Bob", "5551002");
        simState("LOADED", 0);
        simState("LOADED", 1);

        send(new Intent("com.android.contacts.intent.clear_sim_contacts"));

        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI, null, "data_set IS NOT NULL",
                null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void simInSlot2KeepsSlot1sContactsAndItsAbsenceClearsOnlyItsOwn() {
        putOnSim(0, "Ann", "5551001");
        putOnSim(1, "Bob", "5551002");
        simState("LOADED", 0);

        simState("LOADED", 1);
        assertEquals(List.of("Ann 5551001"), shown(0));
        assertEquals(List.of("Bob 5551002"), shown(1));

        simState("ABSENT", 1);
        assertEquals(List.of("Ann 5551001"), shown(0));
        assertEquals(List.of(), shown(1));
    }

    /** A USIM record's second number and emails come along, and match on the next sync. */
    @Test
    public void usimRecordKeepsItsAnrAndEmailsAcrossSyncs() {
        ContentValues usim = new ContentValues();
        usim.put("value", 1);
        mResolver.update(Uri.parse("content://icc/isusimphonebook?slot=0"), usim, null, null);
        ContentValues values = new ContentValues();
        values.put("name", "Ann");
        values.put("number", "5551001");
        values.put("anr", "5551009");
        values.put("emails", "ann@example.com,ann@work.example");
        mResolver.insert(adn(0), values);

        simState("LOADED", 0);
        simState("LOADED", 0);

        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI,
                new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME},
                "deleted=0 AND data_set='0'", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("USIM", c.getString(1));
        }
        assertEquals(List.of("Ann 5551001 5551009 ann@example.com ann@work.example"),
                shownUsim());
    }

    private List<String> shownUsim() {
        List<String> rows = new ArrayList<>();
        try (Cursor data = mResolver.query(Data.CONTENT_URI, new String[] {Data.DATA1},
                "account_name='USIM' AND data_set='0' AND deleted=0", null, Data._ID)) {
            StringBuilder row = new StringBuilder();
            while (data.moveToNext()) {
                row.append(row.length() > 0 ? " " : "").append(data.getString(0));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void hiddenSimContactsAreNotSyncedOnAStateChange() {
        Settings.System.putInt(mResolver, "android.contacts.display_sim_contacs", 0);
        putOnSim(0, "Ann", "5551001");

        simState("LOADED", 0);

        assertEquals(List.of(), shown(0));
    }
}
