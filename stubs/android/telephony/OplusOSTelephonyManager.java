// Stands in for the vendor's telephony manager (android.telephony.OplusOSTelephonyManager): answers per slot from the host's TelephonyManager and SubscriptionManager.
package android.telephony;

import android.content.Context;

import com.android.miuicontacts.simcontacts.SimCommUtils;
import com.android.providers.contacts.util.SimCardUtils;

public class OplusOSTelephonyManager {
    /** The subscription id a slot without an active subscription gives. */
    private static final int INVALID_SUB_ID = -1000;

    private final Context mContext;

    private OplusOSTelephonyManager(Context context) {
        mContext = context;
    }

    public static OplusOSTelephonyManager getDefault(Context context) {
        return new OplusOSTelephonyManager(context);
    }

    /** The subscription id of the slot's active subscription, -1000 for none. */
    public static int oplusgetSubId(Context context, int slotId) {
        SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
        SubscriptionInfo info = sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(slotId);
        return info == null ? INVALID_SUB_ID : info.getSubscriptionId();
    }

    /** The host has no soft SIM: no slot holds one. */
    public int oplusGetSoftSimCardSlotId() {
        return -1;
    }

    /** The SIM state of the 0-based slot (SimCardUtils numbers slots from 1). */
    public int getSimStateGemini(int slotId) {
        return SimCardUtils.getSimState(mContext, slotId + 1);
    }

    /** The IMSI of the slot's subscription, null without one. */
    public String getSubscriberIdGemini(int slotId) {
        int subId = oplusgetSubId(mContext, slotId);
        TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        if (tm == null || subId == INVALID_SUB_ID) {
            return null;
        }
        return tm.createForSubscriptionId(subId).getSubscriberId();
    }

    /** "USIM" when the card's phonebook (the icc provider) says it is a USIM, else "SIM". */
    public String getIccCardTypeGemini(int slotId) {
        return SimCommUtils.isUsimPhonebook(mContext.getContentResolver(), slotId) ? "USIM" : "SIM";
    }
}
