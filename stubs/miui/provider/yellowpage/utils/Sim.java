// Stand-in for the vendor's SIM facts (miui.provider.yellowpage.utils): ready SIMs and their operator codes from the telephony service.
package miui.provider.yellowpage.utils;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public final class Sim {
    public static int getSimCount(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        int count = 0;
        for (int slot = 0; slot < tm.getActiveModemCount(); slot++) {
            if (tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                count++;
            }
        }
        return count;
    }

    /** The operator code (MCC+MNC) of the SIM in the slot, or of the default SIM for a negative slot. */
    public static String getSimOpCode(Context context, int slot) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        if (slot >= 0) {
            int[] ids = context.getSystemService(SubscriptionManager.class).getSubscriptionIds(slot);
            if (ids == null || ids.length == 0) {
                return "";
            }
            tm = tm.createForSubscriptionId(ids[0]);
        }
        return tm.getSimOperator();
    }
}
