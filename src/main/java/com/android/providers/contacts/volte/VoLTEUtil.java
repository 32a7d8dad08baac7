package com.android.providers.contacts.volte;

import android.content.res.Resources;

/**
 * VoLTE facts of the device.
 */
public class VoLTEUtil {
    /** Whether the platform supports VoLTE (the framework's config_device_volte_available). */
    public static boolean isVolteEnabledByPlatform() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_device_volte_available", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }
}
