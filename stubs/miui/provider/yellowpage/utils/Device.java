// Stand-in for the vendor's device facts (miui.provider.yellowpage.utils): IMEI from the telephony service, country and language of the locale.
package miui.provider.yellowpage.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class Device {
    public static String getIMEI(Context context) {
        try {
            return context.getSystemService(TelephonyManager.class).getImei();
        } catch (SecurityException | UnsupportedOperationException e) {
            return null;
        }
    }

    public static String getCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }
}
