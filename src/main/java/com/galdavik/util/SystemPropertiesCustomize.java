package com.galdavik.util;

import android.os.SystemProperties;

/**
 * Reads system properties for the customized parts of the provider.
 */
public class SystemPropertiesCustomize {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
