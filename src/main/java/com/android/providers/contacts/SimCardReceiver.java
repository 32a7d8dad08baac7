/*
 * Tracks whether each SIM slot (1 and 2) holds a usable card, and keeps that state in static
 * fields shared by every receiver instance and by static callers. onReceive handles boot,
 * provider-start and SIM state-change broadcasts. For a state change it maps the slot extra to
 * index 1 or 2 and asks handleSimState whether the card is usable. It then refreshes the
 * provider's fast-scrolling index if visibility changed, and only after that stores the new flag.
 * handleSimState sends the simcontactready broadcast when a card becomes visible, and isSimCanSee
 * gives other code a lazily checked answer per slot.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.SimCardUtils;

public class SimCardReceiver extends BroadcastReceiver {
    private static final String TAG = "ContactsProvider:SimCardReceiver";

    /**
     * Cached visibility for slot 1 and slot 2. Once a flag is true, isSimCanSee no longer
     * re-checks it, so only onReceive can set it back to false.
     */
    public static boolean hasIccCard1 = false;
    public static boolean hasIccCard2 = false;
    /**
     * Last state read from SimCardUtils for each slot; SIM_STATE_ABSENT here stops isSimCanSee
     * from querying the card.
     */
    public static int simState1 = TelephonyManager.SIM_STATE_UNKNOWN;
    public static int simState2 = TelephonyManager.SIM_STATE_UNKNOWN;
    private static TelephonyManager mTelephonyManager = null;

    /**
     * When true, the slot extra is read even on single-SIM devices, LOADED skips the card check
     * and ABSENT forces the slot to invisible.
     */
    public static boolean csomEnabled = false;

    /**
     * Returns the cached flag, querying the card through checkIccCard only while the flag is false
     * and the last state is not ABSENT; slot 2 is checked only on dual-SIM devices, and any other
     * slot number returns false. Example: hasIccCard1 false and simState1 UNKNOWN, so
     * checkIccCard(1) runs and its result is cached.
     */
    public static boolean isSimCanSee(int slotId, Context context) {
        boolean hasIccCard = false;
        if (slotId == 1) {
            if (!hasIccCard1 && simState1 != TelephonyManager.SIM_STATE_ABSENT) {
                hasIccCard1 = checkIccCard(slotId, context);
            }
            hasIccCard = hasIccCard1;
        } else if (slotId == 2) {
            if (SimCardUtils.isDualSim(context) && !hasIccCard2 && simState2 != TelephonyManager.SIM_STATE_ABSENT) {
                hasIccCard2 = checkIccCard(slotId, context);
            }
            hasIccCard = hasIccCard2;
        }
        return hasIccCard;
    }

    /**
     * Trusts the state string for the listed states, where only LOADED means usable; a null state
     * (boot, provider start) or READY falls through to querying the card. The ready broadcast
     * compares against the cached flag, which callers overwrite only after this returns.
     */
    private boolean handleSimState(Context context, int simIndex, String state) {
        boolean isAlreadyHaveCard = false;
        boolean hasSIMCard = false;
        if (SimCardUtils.isDualSim(context)) {
            // ABSENT is trusted only on dual-SIM; on single-SIM it takes the card-query path
            // below.
            if (!TextUtils.isEmpty(state) && ("LOADED".equals(state)
                    || "NOT_READY".equals(state)
                    || "ABSENT".equals(state))) {
                hasSIMCard = false;
                if ("LOADED".equals(state)) {
                    hasSIMCard = true;
                }
            } else {
                String serialNumber = SimCardUtils.getSimSerialNumber(context, simIndex);
                boolean mHasIccCard = SimCardUtils.hasIccCard(context, simIndex);
                int nowSimState = SimCardUtils.getSimState(context, simIndex);
                String strNullChecker = "";
                if (TextUtils.isEmpty(serialNumber)) {
                    strNullChecker = "null";
                } else {
                    strNullChecker = "not null";
                }
                Log.d(TAG,
                        simIndex + " hasIccCard = " + mHasIccCard + " serialNumber is " + strNullChecker
                                + " nowSimState = " + nowSimState);
                // An empty serial passes the null test even though it is logged as "null"; the
                // dual-SIM path also requires SIM_STATE_READY, while the single-SIM path below
                // does not check state.
                hasSIMCard = (mHasIccCard)
                        && (!(serialNumber == null)) && (nowSimState == TelephonyManager.SIM_STATE_READY);
            }
            if (simIndex == 1) {
                isAlreadyHaveCard = hasIccCard1;
            } else {
                isAlreadyHaveCard = hasIccCard2;
            }
            // Broadcast only on a false-to-true transition, so repeated READY or LOADED events do
            // not resend it.
            if (hasSIMCard && !isAlreadyHaveCard) {
                context.sendBroadcast(new Intent("android.intent.action.simcontactready"));
                Log.d(TAG, "sendBroadcast: android.intent.action.simcontactready");
            }
        } else {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(state) && ("LOADED".equals(state)
                    || "NOT_READY".equals(state))) {
                hasSIMCard = false;
                if ("LOADED".equals(state)) {
                    hasSIMCard = true;
                }
            } else {
                String serialNumber = mTelephonyManager.getSimSerialNumber();
                boolean mHasIccCard = mTelephonyManager.hasIccCard();
                String strNullChecker = "";
                if (TextUtils.isEmpty(serialNumber)) {
                    strNullChecker = "null";
                } else {
                    strNullChecker = "not null";
                }
                Log.d(TAG,
                        "hasIccCard = " + String.valueOf(mHasIccCard) + " serialNumber is " + strNullChecker);
                if (mHasIccCard && serialNumber != null) {
                    hasSIMCard = true;
                } else {
                    hasSIMCard = false;
                }
            }
            // The single-SIM path ignores simIndex and always compares against the slot 1 flag.
            if (hasSIMCard && !hasIccCard1) {
                context.sendBroadcast(new Intent("android.intent.action.simcontactready"));
                Log.d(TAG, "sendBroadcast: android.intent.action.simcontactready");
            }
        }
        return hasSIMCard;
    }

    /**
     * Does nothing unless visibility changed. coerceToLocalContentProvider yields a
     * ContactsProvider2 only when the provider runs in this process; otherwise the index is left
     * alone. The acquired provider is released either way.
     */
    private void updateFastScrollingIndex(Context context, boolean beforeHasIccCard, boolean hasSimCard) {
        if (beforeHasIccCard != hasSimCard) {
            ContentResolver resolver = context.getContentResolver();
            IContentProvider provider = resolver.acquireProvider("com.android.contacts");
            ContentProvider cp = ContentProvider.coerceToLocalContentProvider(provider);
            if (cp instanceof ContactsProvider2) {
                Log.d(TAG, "updateFastScrollingIndex");
                ((ContactsProvider2) cp).updateFastScrollingIndex();
            }
            if (provider != null) {
                resolver.releaseProvider(provider);
            }
        }
    }

    /**
     * Serial and state are read only when a card is present; otherwise simState stays -1, so the
     * result is false.
     */
    private static boolean checkIccCard(int simIndex, Context context) {
        boolean hasIccCard = SimCardUtils.hasIccCard(context, simIndex);
        String serialNumber = null;
        int simState = -1;
        if (hasIccCard) {
            serialNumber = SimCardUtils.getSimSerialNumber(context, simIndex);
            simState = SimCardUtils.getSimState(context, simIndex);
        }
        if (hasIccCard && simState != TelephonyManager.SIM_STATE_PERM_DISABLED) {
            String strNullChecker = TextUtils.isEmpty(serialNumber) ? "null" : "not null";
            Log.d(TAG, simIndex + " hasIccCard = " + String.valueOf(hasIccCard) + " serialNumber is "
                    + strNullChecker + " simState = " + simState);
        }
        return (hasIccCard) && (!(serialNumber == null)) && (simState == TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Records the states before calling isSimCanSee so its ABSENT test uses current values.
     */
    public static void initSimCardState(Context context) {
        simState1 = SimCardUtils.getSimState(context, 1);
        isSimCanSee(1, context);
        if (SimCardUtils.isDualSim(context)) {
            simState2 = SimCardUtils.getSimState(context, 2);
            isSimCanSee(2, context);
        }
        Log.d(TAG, "initialSimCardState: mHasIccCard = " + hasIccCard1 + " mHasIccCard2 = " + hasIccCard2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean getSimCanSee = true;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Both slots are recomputed through the card-query path (state null); slot 2 is false on
        // single-SIM devices, and the fast-scrolling index is not refreshed here.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            hasIccCard1 = handleSimState(context, 1, null);
            hasIccCard2 = SimCardUtils.isDualSim(context) && handleSimState(context, 2, null);
            Log.d(TAG, "boot completed and getSimCanSee = " + String.valueOf(hasIccCard1));
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")
                || action.equals("android.intent.action.FAKE_SIM_STATE_CHANGED")
                || action.equals("com.pekall.intent.SIM_STATE_CHANGED2")) {
            String simState = intent.getStringExtra("ss");
            int simIndex = 1;
            // Maps slot 0 to 1 and slot 1 to 2; a missing extra stays -1, which the slot tests
            // below handle like slot 1.
            if (csomEnabled || SimCardUtils.isDualSim(context)) {
                // Slots arrive as 0 and 1; SIM indexes used here are 1 and 2
                simIndex = intent.getIntExtra("slot", -1);
                if (simIndex == 0) {
                    simIndex = 1;
                } else if (simIndex == 1) {
                    simIndex = 2;
                }
                Log.d(TAG, "simIndex = " + simIndex);
            }
            if (simIndex == 2) {
                simState2 = SimCardUtils.getSimState(context, simIndex);
            } else {
                simState1 = SimCardUtils.getSimState(context, simIndex);
            }
            // READY is not in handleSimState's trusted list, so the card itself is queried.
            if ("READY".equals(simState)) {
                getSimCanSee = handleSimState(context, simIndex, simState);
                Log.d(TAG, "(Ready) getSimCanSee = " + String.valueOf(hasIccCard1));
            } else if ("LOADED".equals(simState)) {
                if (!csomEnabled) {
                    getSimCanSee = handleSimState(context, simIndex, simState);
                } else if (CountryIsoHelper.sInstance != null) {
                    try {
                        CountryIsoHelper.sInstance.setCountryIso("CN");
                        CountryIsoHelper.sInstance.setNetworkOperator("46001");
                    } catch (Exception e) {
                        Log.d(TAG, "[csom] Fail to set CountryIso, Exception : " + e.toString());
                    }
                }
                Log.d(TAG, simIndex + "- simState = " + simState + " getSimCanSee = " + String.valueOf(getSimCanSee));
            } else if ("ABSENT".equals(simState)) {
                if (csomEnabled) {
                    getSimCanSee = false;
                } else {
                    getSimCanSee = handleSimState(context, simIndex, simState);
                }
                Log.d(TAG, simIndex + "- simState = " + simState + " getSimCanSee = " + String.valueOf(getSimCanSee));
            } else if ("NOT_READY".equals(simState)) {
                getSimCanSee = handleSimState(context, simIndex, simState);
                Log.d(TAG, simIndex + "-(Not Ready) getSimCanSee = " + String.valueOf(getSimCanSee));
            } else {
                // Unrecognised or missing states count as not visible.
                getSimCanSee = false;
            }
            // The old flag must be passed before it is overwritten, or updateFastScrollingIndex
            // would never see a change.
            if (simIndex == 2) {
                updateFastScrollingIndex(context, hasIccCard2, getSimCanSee);
                hasIccCard2 = getSimCanSee;
            } else {
                updateFastScrollingIndex(context, hasIccCard1, getSimCanSee);
                hasIccCard1 = getSimCanSee;
            }
        } else if (action.equals("android.intent.action.ASUS_CONTACTSPROVIDER_START")) {
            hasIccCard1 = handleSimState(context, 1, null);
            hasIccCard2 = SimCardUtils.isDualSim(context) && handleSimState(context, 2, null);
            Log.d(TAG, "ContactsProvider Start and getSimCanSee = " + String.valueOf(hasIccCard1));
        }
    }
}
