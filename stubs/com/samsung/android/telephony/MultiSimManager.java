// Stand-in for a vendor multi-SIM manager: the slot count is the host's active modem count.
package com.samsung.android.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class MultiSimManager {
    public static int getSimSlotCount() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return 1;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? 1 : tm.getActiveModemCount();
    }
}
