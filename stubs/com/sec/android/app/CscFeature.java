// Stand-in for a device's customer-specific feature configuration: features come from the system properties "csc.feature.<name>"; a plain device sets none, so strings are empty and flags off.
package com.sec.android.app;

import android.os.SystemProperties;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String name) {
        return getString(name, "");
    }

    public String getString(String name, String defaultValue) {
        return SystemProperties.get("csc.feature." + name, defaultValue == null ? "" : defaultValue);
    }

    public boolean getEnableStatus(String name) {
        return SystemProperties.getBoolean("csc.feature." + name, false);
    }

    public int getInteger(String name) {
        return SystemProperties.getInt("csc.feature." + name, -1);
    }
}
