// Stand-in for the vendor's yellow-page helpers (miui.provider.yellowpage): the user's area code, which a plain device has not set.
package miui.provider.yellowpage;

import android.content.Context;
import android.provider.Settings;

public final class YellowPageUtils {
    public static final String USER_AREA_CODE = "yellowpage_user_area_code";

    public static String getUserAreaCode(Context context) {
        return Settings.System.getString(context.getContentResolver(), USER_AREA_CODE);
    }
}
