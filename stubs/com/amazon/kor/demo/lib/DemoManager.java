// Stand-in for a retail device's demo-mode library: a device is in demo mode when the platform's global setting device_demo_mode is set.
package com.amazon.kor.demo.lib;

import android.content.Context;
import android.provider.Settings;

public class DemoManager {
    private final Context mContext;

    public DemoManager(Context context) {
        mContext = context;
    }

    public boolean isDemo() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.DEVICE_DEMO_MODE, 0) != 0;
    }
}
