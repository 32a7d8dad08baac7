package com.android.providers.contacts.util;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The SIM card of a slot, numbered from 1, as the host's TelephonyManager and SubscriptionManager
 * report it. A slot that does not exist has no card, no serial number and an unknown state.
 */
public class SimCardUtils {

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Whether the device has two SIM slots in use. */
    public static boolean isDualSim(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null && tm.getActiveModemCount() > 1;
    }

    /** The SIM state of the slot, one of TelephonyManager's SIM_STATE_ values. */
    public static int getSimState(Context context, int slot) {
        TelephonyManager tm = telephony(context);
        if (tm == null || slot < 1) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }
        return tm.getSimState(slot - 1);
    }

    /** Whether a card sits in the slot, whatever state it is in. */
    public static boolean hasIccCard(Context context, int slot) {
        int state = getSimState(context, slot);
        return state != TelephonyManager.SIM_STATE_UNKNOWN
                && state != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * The serial number (ICCID) of the card in the slot, or null. On a dual-SIM device it is read
     * through the slot's subscription; a slot without one has none.
     */
    public static String getSimSerialNumber(Context context, int slot) {
        TelephonyManager tm = telephony(context);
        if (tm == null || slot < 1) {
            return null;
        }
        if (isDualSim(context)) {
            SubscriptionManager sm = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo info = sm == null ? null
                    : sm.getActiveSubscriptionInfoForSimSlotIndex(slot - 1);
            tm = info == null ? null : tm.createForSubscriptionId(info.getSubscriptionId());
        } else if (slot != 1) {
            return null;
        }
        return tm == null ? null : tm.getSimSerialNumber();
    }
}
