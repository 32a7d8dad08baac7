// Stand-in for the vendor's build flags (miui.os.Build): a build is international unless its product region is China.
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    public static final boolean IS_INTERNATIONAL_BUILD =
            !"CN".equalsIgnoreCase(SystemProperties.get("ro.product.locale.region"));

    /** The product region code (e.g. "MX"), "" when none is set. */
    public static String getRegion() {
        return SystemProperties.get("ro.product.locale.region", "");
    }
}
