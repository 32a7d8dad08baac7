// Stand-in for a device's container (Knox) manager: its info comes from the system properties "persona.knox.<key>" and "persona.kiosk_mode"; a plain device sets none: no info, no kiosk mode.
package android.os;

import android.content.Context;

public class PersonaManager {

    /** The device's Knox info under the key (e.g. "version"); empty when the device has none. */
    public static Bundle getKnoxInfoForApp(Context context, String key) {
        Bundle info = new Bundle();
        String value = SystemProperties.get("persona.knox." + key, "");
        if (!value.isEmpty()) {
            info.putString(key, value);
        }
        return info;
    }

    /** Whether the user runs in container-only (kiosk) mode. */
    public static boolean isKioskModeEnabled(Context context) {
        return SystemProperties.getBoolean("persona.kiosk_mode", false);
    }
}
