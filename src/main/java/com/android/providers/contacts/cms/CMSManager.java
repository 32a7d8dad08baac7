/*
 * Keeps one lazily created CMSManager shared through instance(); connect takes a Context, and its
 * body does nothing.
 */
package com.android.providers.contacts.cms;

import android.content.Context;

/**
 * The default implementation of CMSManager makes this a singleton for the application.
 */
public class CMSManager {
    private static CMSManager sCMSManager;
    private static final String TAG = CMSManager.class.getSimpleName();
    private static final String METRIC_SOURCE = TAG;
    private static final String CMS_SOURCE_ID = "com.android.provider.contacts";
    /**
     * Private, so instance() is the only way to obtain an object.
     */
    private CMSManager() {
    }
    /**
     * Creates the object on the first call and returns that same one afterwards.
     */
    public static CMSManager instance() {
        if (sCMSManager == null) {
            sCMSManager =  new CMSManager();
        }
        return sCMSManager;
    }
    public void connect(Context context) {
    }
}
