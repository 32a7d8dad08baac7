package com.android.providers.contacts.demo;

import android.content.Context;

import com.amazon.kor.demo.lib.DemoManager;

/**
 * This class provides a lazy initialized and thread safe instance for the DemoManager.
 */
public class DemoHelper {

    private static DemoManager mDemoManager = null;

    private DemoHelper(){}

    /**
     * Synchronized so concurrent first calls create one DemoManager; the first context passed is
     * kept.
     */
    public static synchronized DemoManager getDemoManager(Context context) {
        if (mDemoManager == null) {
            mDemoManager = new DemoManager(context);
        }
        return mDemoManager;
    }
}
