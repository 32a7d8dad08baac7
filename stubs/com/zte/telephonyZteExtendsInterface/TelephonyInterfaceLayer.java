// Stands in for the vendor's telephony extension layer (com.zte.telephonyZteExtendsInterface.TelephonyInterfaceLayer): answers from the host's TelephonyManager.
package com.zte.telephonyZteExtendsInterface;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyInterfaceLayer {
    private final Context mContext;

    private TelephonyInterfaceLayer(Context context) {
        mContext = context;
    }

    public static TelephonyInterfaceLayer getInstance(Context context) {
        return new TelephonyInterfaceLayer(context);
    }

    private int activeModemCount() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? 1 : tm.getActiveModemCount();
    }

    public boolean isMultiSimEnabled() {
        return activeModemCount() > 1;
    }

    public int getPhoneCount() {
        return activeModemCount();
    }
}
