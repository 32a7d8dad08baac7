// Stand-in for the vendor's telephony manager (miui.telephony.TelephonyManager): answers from the host's TelephonyManager.
package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;

import com.android.providers.contacts.util.SimCardUtils;

public class TelephonyManager {
    private static final TelephonyManager sDefault = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return sDefault;
    }

    /** Whether more than one SIM slot is active on the host. */
    public boolean isMultiSimEnabled() {
        Context context = ActivityThread.currentApplication();
        return context != null && SimCardUtils.isDualSim(context);
    }
}
