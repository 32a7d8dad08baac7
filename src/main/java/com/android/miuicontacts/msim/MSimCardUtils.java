package com.android.miuicontacts.msim;

import android.content.Context;

import com.android.miuicontacts.simcontacts.SimCommUtils;

import miui.telephony.SubscriptionManager;

/**
 * The SIM slots as the SIM-contact sync names them: 0-based slot ids, a "none" id apart from both,
 * and the extra under which SIM broadcasts carry the slot.
 */
public class MSimCardUtils {
    private static MSimCardUtils sInstance;

    private MSimCardUtils() {
    }

    public static synchronized MSimCardUtils getInstance() {
        if (sInstance == null) {
            sInstance = new MSimCardUtils();
        }
        return sInstance;
    }

    /** The extra of a SIM_STATE_CHANGED broadcast that holds the slot. */
    public String getSimSlotKey() {
        return SubscriptionManager.SLOT_KEY;
    }

    public int getSimSlotIdNone() {
        return -1;
    }

    public int getSimSlotId1() {
        return 0;
    }

    public int getSimSlotId2() {
        return 1;
    }

    /** Whether the SIM phonebook of the slot is ready, as the icc provider tells. */
    public boolean isPhonebookReady(Context context, int slotId) {
        return SimCommUtils.isPhonebookReady(context.getContentResolver(), slotId);
    }
}
