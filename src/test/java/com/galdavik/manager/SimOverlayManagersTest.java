package com.galdavik.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.HtcContactsProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The com.galdavik SIM overlay managers, reached by SIM_STATE_CHANGED through SimCardManager. */
@RunWith(RobolectricTestRunner.class)
public class SimOverlayManagersTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /** Sets a feature on the feature app's provider: its table ("" for the device's), name, value. */
    private void feature(String table, String name, String parameters) {
        ContentValues values = new ContentValues();
        values.put("featurename", "com.android.providers.contacts." + name);
        values.put("parameters", parameters);
        mResolver.insert(Uri.parse("content://com.oplus.coreapp.appfeature/" + table), values);
    }

    private void putOnSim(String path, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        mResolver.insert(Uri.parse("content://icc/" + path + "?slot=0"), values);
    }

    private void simState(String state) {
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", state).putExtra("phone", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // SimCardManager's thread hands on to each manager's, which waits 2 s for SDN and presets.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idleFor(Duration.ofSeconds(3));
                    }
                } catch (IllegalStateException shutDown) {
                    // one that an earlier test's end or crash shut down, its thread not yet gone
                }
            }
        }
    }

    /** The names of the raw contacts of the account type, "account:name" each, sorted. */
    private List<String> contacts(String accountType) {
        List<String> rows = new ArrayList<>();
        String where = "account_type='" + accountType + "'";
        try (Cursor c = mResolver.query(Data.CONTENT_URI,
                new String[] {RawContacts.ACCOUNT_NAME, Data.DATA1},
                "deleted=0 AND mimetype='vnd.android.cursor.item/name' AND " + where, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ":" + c.getString(1));
            }
        }
        rows.sort(null);
        return rows;
    }

    @Test
    public void loadedImportsAdnAndSdnAndPresetsOnceAndAbsentRemovesTheSimOnes() {
        ShadowTelephonyManager tm = shadowOf(mApp.getSystemService(TelephonyManager.class));
        tm.setActiveModemCount(2);
        tm.setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        shadowOf(mApp.getPackageManager()).setSystemFeature(
                "com.google.android.contacts.feature.SIM_WRITE", true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(
                "oplus.software.radio.sim_contacts_support", true);
        feature("", "is_need_sim_contacts", "true");
        feature("", "is_need_register_sdn_listener", "true");
        feature("", "is_need_register_preset_contacts_listener", "true");
        feature("DYNAMIC_SIMSLOT_1", "load_sdn_contacts", "true");
        feature("DYNAMIC_SIMSLOT_1", "preset_contacts",
                "{\"version\":2,\"operatorContactList\":[{\"contactVersion\":1,"
                        + "\"contactName\":\"Carrier Care\",\"phoneNumbers\":[\"10086\"]}]}");
        putOnSim("adn", "Ann", "5551001");
        putOnSim("adn", "Bob", "5551002");
        putOnSim("sdn", "Voicemail", "121");
        // The app starts again with these features: the provider hands the managers on. It keeps
        // the presets, which come without an account, in the phone's account.
        Robolectric.setupContentProvider(HtcContactsProvider2.class, "com.android.contacts");

        simState("LOADED");
        assertEquals(List.of("SIM1:Ann", "SIM1:Bob"), contacts("SIM Account"));
        assertEquals(List.of("SDN7:Voicemail"), contacts("SDN Account"));
        assertEquals(List.of("pcsc:Carrier Care"), contacts("com.htc.android.pcsc"));

        simState("LOADED");
        assertEquals(2, contacts("SIM Account").size());
        assertEquals(1, contacts("SDN Account").size());
        assertEquals(List.of("pcsc:Carrier Care"), contacts("com.htc.android.pcsc"));

        simState("ABSENT");
        assertEquals(List.of(), contacts("SIM Account"));
        assertEquals(List.of(), contacts("SDN Account"));
        assertEquals(List.of("pcsc:Carrier Care"), contacts("com.htc.android.pcsc"));
    }
}
