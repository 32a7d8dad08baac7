// Stand-in for a device's floating feature configuration: features come from the system properties "floating.feature.<name>"; a plain device sets none, so callers get their defaults.
package com.samsung.android.feature;

import android.os.SystemProperties;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public int getInteger(String name, int defaultValue) {
        return SystemProperties.getInt("floating.feature." + name, defaultValue);
    }
}
