package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

/** SimCardReceiver, reached through the manifest's broadcasts, over the host's telephony. */
@RunWith(RobolectricTestRunner.class)
public class SimCardReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final TelephonyManager mTelephony = mApp.getSystemService(TelephonyManager.class);
    private final ShadowTelephonyManager mShadowTelephony = shadowOf(mTelephony);

    @Before
    public void noCardSeenYet() {
        SimCardReceiver.hasIccCard1 = false;
        SimCardReceiver.hasIccCard2 = false;
        SimCardReceiver.simState1 = TelephonyManager.SIM_STATE_UNKNOWN;
        SimCardReceiver.simState2 = TelephonyManager.SIM_STATE_UNKNOWN;
        ShadowTelephonyManager.resetAllSimStates();
    }

    private void send(String action, String state, Integer slot) {
        Intent intent = new Intent(action).putExtra("ss", state);
        if (slot != null) {
            intent.putExtra("slot", slot.intValue());
        }
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long simContactReadySent() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.simcontactready".equals(i.getAction()))
                .count();
    }

    @Test
    public void loadedSimSetsTheFlagSmartDialReadsAndSendsSimContactReadyOnce() {
        mShadowTelephony.setSimState(0, TelephonyManager.SIM_STATE_LOADED);

        send("android.intent.action.SIM_STATE_CHANGED", "LOADED", null);
        assertTrue(SimCardReceiver.hasIccCard1);
        assertEquals(1, simContactReadySent());

        send("android.intent.action.SIM_STATE_CHANGED", "LOADED", null);
        assertEquals(1, simContactReadySent());
    }

    /** On a dual-SIM device the 0-based slot extra picks the flag; ABSENT clears it. */
    @Test
    public void dualSimSlotExtraPicksTheSecondFlagAndAbsentClearsIt() {
        mShadowTelephony.setActiveModemCount(2);

        send("com.pekall.intent.SIM_STATE_CHANGED2", "LOADED", 1);
        assertTrue(SimCardReceiver.hasIccCard2);
        assertFalse(SimCardReceiver.hasIccCard1);

        send("android.intent.action.SIM_STATE_CHANGED", "ABSENT", 1);
        assertFalse(SimCardReceiver.hasIccCard2);
    }

    /** A card that comes or goes changes which contacts show: contacts observers hear of it. */
    @Test
    public void visibilityChangeIsNotifiedOnContactsOnlyWhenItFlips() {
        ShadowContentResolver resolver = shadowOf(mApp.getContentResolver());
        // The provider is up and settled first, as on a device at the process's start.
        mApp.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY).close();
        int before = notifiedAfterTheDelay(resolver);

        send("android.intent.action.FAKE_SIM_STATE_CHANGED", "LOADED", null);
        int afterLoaded = notifiedAfterTheDelay(resolver);
        assertTrue(afterLoaded > before);
        assertEquals(ContactsContract.AUTHORITY_URI,
                resolver.getNotifiedUris().get(afterLoaded - 1).uri);

        send("android.intent.action.FAKE_SIM_STATE_CHANGED", "LOADED", null);
        assertEquals(afterLoaded, notifiedAfterTheDelay(resolver));
    }

    /**
     * The contacts provider tells its observers 200 ms later, from its scheduler's thread; its
     * own threads' work is run out too (twice, for what that work schedules in turn).
     */
    private static int notifiedAfterTheDelay(ShadowContentResolver resolver) {
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // a thread that ended its looper meanwhile has nothing left to run
                }
            }
        }
        return resolver.getNotifiedUris().size();
    }

    /** At boot each slot is read from telephony: a ready card with a serial number shows. */
    @Test
    public void bootReadsEachSlotOfADualSimDevice() {
        mShadowTelephony.setActiveModemCount(2);
        mShadowTelephony.setSimState(0, TelephonyManager.SIM_STATE_READY);
        mShadowTelephony.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        mShadowTelephony.setSimSerialNumber("8988600000000000001");
        mShadowTelephony.setTelephonyManagerForSubscriptionId(7, mTelephony);
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0)
                        .buildSubscriptionInfo());

        send(Intent.ACTION_BOOT_COMPLETED, null, null);

        assertTrue(SimCardReceiver.hasIccCard1);
        assertFalse(SimCardReceiver.hasIccCard2);
        assertEquals(1, simContactReadySent());
    }

    /**
     * In csom mode a loaded SIM hands the fixed country and network operator on to the caller-ID
     * module; a real SIM's loading leaves them alone.
     */
    @Test
    public void loadedSimSetsTheCallerIdModulesCountryAndOperatorOnlyInCsomMode() {
        OemModuleHolder.oemModule = new CooTekSmartdialerOemModule(mApp, null);
        SharedPreferences module = mApp.getSharedPreferences("cootek_smartdialer_oem_module", 0);
        try {
            send("android.intent.action.SIM_STATE_CHANGED", "LOADED", null);
            assertNull(module.getString("country_iso", null));
            SimCardReceiver.csomEnabled = true;
            send("android.intent.action.SIM_STATE_CHANGED", "LOADED", 0);
        } finally {
            OemModuleHolder.oemModule = null;
            SimCardReceiver.csomEnabled = false;
        }
        assertEquals("CN", module.getString("country_iso", null));
        assertEquals("46001", module.getString("network_operator", null));
    }
}
