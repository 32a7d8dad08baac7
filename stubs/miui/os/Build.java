// Stand-in for the vendor's build flags (miui.os.Build): a build is international unless its product region is China; CTA only when a property says so.
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    public static final boolean IS_INTERNATIONAL_BUILD =
            !"CN".equalsIgnoreCase(SystemProperties.get("ro.product.locale.region"));
    /** A build for China's type approval (CTA) tests; a plain device is none. */
    public static final boolean IS_CTA_BUILD = SystemProperties.getBoolean("ro.miui.cta", false);

    /** The product region code (e.g. "MX"), "" when none is set. */
    public static String getRegion() {
        return SystemProperties.get("ro.product.locale.region", "");
    }
}
