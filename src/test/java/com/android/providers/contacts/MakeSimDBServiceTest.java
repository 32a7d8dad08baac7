package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ServiceManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephonyExt;
import com.android.internal.telephony.TelephonyExtService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** MakeSimDBService, started by ContactBroadCastReceiver, over the icc phonebook. */
@RunWith(RobolectricTestRunner.class)
public class MakeSimDBServiceTest {
    private static final Uri ADN = Uri.parse("content://icc/adn");
    private static final Uri RAW_CONTACTS_ADN =
            Uri.parse("content://com.android.contacts/raw_contacts/adn");
    private static final String SIM = "vnd.sec.contact.sim";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() {
        shadowOf(mApp.getSystemService(TelephonyManager.class))
                .setSimState(0, TelephonyManager.SIM_STATE_READY);
        ShadowSystemProperties.override("ril.initPB", "1");
        // The database outlives a test: each starts without SIM contacts.
        mResolver.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                "account_type=?", new String[] {SIM});
    }

    private Uri putOnSim(String name, String number, String emails) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        values.put("emails", emails);
        return mResolver.insert(ADN, values);
    }

    /** Sends the broadcast and runs each MakeSimDBService start it makes to its end. */
    private void send(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        while ((start = shadowOf(mApp).getNextStartedService()) != null) {
            if (!new ComponentName(mApp, MakeSimDBService.class).equals(start.getComponent())) {
                continue;  // e.g. the dialer service the provider starts once per process
            }
            ServiceController<MakeSimDBService> service =
                    Robolectric.buildService(MakeSimDBService.class, start).create()
                            .startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                } catch (IllegalStateException shutDown) {
                    // one that an earlier test's end or crash shut down, its thread not yet gone
                }
            }
            service.destroy();
        }
    }

    /** "name number emails index" of each SIM raw contact, as raw_contacts/adn gives them. */
    private List<String> simRawContacts() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(RAW_CONTACTS_ADN, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
                        + c.getString(3));
            }
        }
        return rows;
    }

    @Test
    public void pbSyncImportsTheSimOnADifferenceOnly() {
        putOnSim("Ann", "5551001", "ann@example.com");
        Uri bob = putOnSim("Bob", "5551002", null);
        putOnSim("Cy", "5551003", null);

        send("com.samsung.intent.action.PB_SYNC");
        assertEquals(List.of("Ann 5551001 ann@example.com 1", "Bob 5551002 null 2",
                "Cy 5551003 null 3"), simRawContacts());
        assertEquals(1, Settings.System.getInt(mResolver, "SimDBReady", 0));

        long before = maxSimRawContactId();
        send("com.samsung.intent.action.PB_SYNC");
        assertEquals(before, maxSimRawContactId());

        mResolver.delete(bob, null, null);
        send("com.samsung.intent.action.PB_SYNC");
        assertEquals(List.of("Ann 5551001 ann@example.com 1", "Cy 5551003 null 3"),
                simRawContacts());
    }

    /** Names and numbers alike, a changed email alone is a difference the second pass finds. */
    @Test
    public void pbSyncReimportsWhenOnlyAnEmailChanged() {
        Uri ann = putOnSim("Ann", "5551001", "ann@example.com,a@example.com");
        send("com.samsung.intent.action.PB_SYNC");
        assertEquals(List.of("Ann 5551001 ann@example.com,a@example.com 1"), simRawContacts());

        ContentValues values = new ContentValues();
        values.put("emails", "ann@example.com,b@example.com");
        mResolver.update(ann, values, null, null);
        send("com.samsung.intent.action.PB_SYNC");

        assertEquals(List.of("Ann 5551001 ann@example.com,b@example.com 1"), simRawContacts());
    }

    @Test
    public void pbSyncImportsAnEntryWithAnEmptyNameOnce() {
        putOnSim("", "5551004", null);
        send("com.samsung.intent.action.PB_SYNC");
        long imported = maxSimRawContactId();
        send("com.samsung.intent.action.PB_SYNC");

        assertEquals(imported, maxSimRawContactId());
        assertEquals(List.of(" 5551004 null 1"), simRawContacts());
    }

    /** The host's SIM reports no editable ADN file: FDN on removes the SIM contacts. */
    @Test
    public void fdnOnRemovesTheSimContactsAndFdnOffBringsThemBack() {
        putOnSim("Ann", "5551001", null);
        send("com.samsung.intent.action.PB_SYNC");
        TelephonyExtService phoneExt = (TelephonyExtService) ITelephonyExt.Stub.asInterface(
                ServiceManager.checkService("phoneext"));

        phoneExt.setSimFDNEnabled(true);
        send("android.intent.action.FDN_MODE_CHANGED");
        assertEquals(List.of(), simRawContacts());

        phoneExt.setSimFDNEnabled(false);
        send("android.intent.action.FDN_MODE_CHANGED");
        assertEquals(List.of("Ann 5551001 null 1"), simRawContacts());
    }

    private long maxSimRawContactId() {
        try (Cursor c = mResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"MAX(_id)"}, "account_type=?", new String[] {SIM}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private long simAccountVisible() {
        try (Cursor c = mResolver.query(ContactsContract.Settings.CONTENT_URI,
                new String[] {ContactsContract.Settings.UNGROUPED_VISIBLE},
                "account_name=? AND account_type=?", new String[] {SIM, SIM}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void airplaneModeHidesTheSimAccountAndTheNextSimRefreshShowsItAgain() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_NAME, SIM);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, SIM);
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        mResolver.insert(ContactsContract.Settings.CONTENT_URI, values);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);

        Settings.System.putInt(mResolver, Settings.System.AIRPLANE_MODE_ON, 1);
        send("android.intent.action.AIRPLANE_MODE");
        assertEquals(0, simAccountVisible());
        assertEquals(1, prefs.getLong("airplain_init_sim_tatus", -1));
        assertEquals(1, prefs.getInt("AIRPLANE_MODE_DB_UPDATED", -1));

        Settings.System.putInt(mResolver, Settings.System.AIRPLANE_MODE_ON, 0);
        send("android.intent.action.AIRPLANE_MODE");
        assertEquals(0, prefs.getInt("AIRPLANE_MODE_DB_UPDATED", -1));
        assertEquals(1, prefs.getInt("AIRPLANE_MODE_CHANGED", -1));

        send("com.samsung.intent.action.PB_SYNC");
        assertEquals(1, simAccountVisible());
        assertEquals(0, prefs.getInt("AIRPLANE_MODE_CHANGED", -1));
    }

    @Test
    public void absentSimLeavesNoSimContacts() {
        putOnSim("Ann", "5551001", null);
        send("com.samsung.intent.action.PB_SYNC");

        shadowOf(mApp.getSystemService(TelephonyManager.class))
                .setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        send("com.samsung.intent.action.PB_SYNC");

        assertEquals(List.of(), simRawContacts());
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
