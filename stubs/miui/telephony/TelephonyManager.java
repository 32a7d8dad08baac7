// Stand-in for the vendor's telephony manager (miui.telephony): whether the device runs more than one SIM, from the platform's telephony service.
package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;

public class TelephonyManager {
    private static TelephonyManager sDefault;
    private final android.telephony.TelephonyManager mManager;

    private TelephonyManager(android.telephony.TelephonyManager manager) {
        mManager = manager;
    }

    public static synchronized TelephonyManager getDefault() {
        if (sDefault == null) {
            Context context = ActivityThread.currentApplication();
            sDefault = new TelephonyManager(
                    context.getSystemService(android.telephony.TelephonyManager.class));
        }
        return sDefault;
    }

    public boolean isMultiSimEnabled() {
        return mManager.getActiveModemCount() > 1;
    }
}
