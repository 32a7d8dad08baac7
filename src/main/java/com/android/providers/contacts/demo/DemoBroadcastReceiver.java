/*
 * When a demo broadcast arrives, starts a DemoResetTask to reload the demo contacts, but only
 * while the demo manager reports demo mode; otherwise it logs a warning.
 */
package com.android.providers.contacts.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver for receiving demo broadcasts
 * and reseting the demo content appropriately
 */
public class DemoBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = DemoBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received Demo Broadcast");
        if (DemoHelper.getDemoManager(context).isDemo()) {
            // The reset runs in doInBackground, off the thread that called onReceive.
            new DemoResetTask().execute(context);
        } else {
            Log.w(TAG, "Received Demo Broadcast when not in Demo Mode");
        }
    }
}
