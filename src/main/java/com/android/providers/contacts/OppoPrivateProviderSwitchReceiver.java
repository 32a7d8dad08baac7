/*
 * Keeps a visitor-mode start timestamp in shared preferences and mirrors it in a static field that
 * getVisitorModeStartTime returns. Each broadcast first reloads the stored value. The mode-on
 * action stamps the current time only if no time is stored, and the mode-off action resets the
 * stored value to 0.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class OppoPrivateProviderSwitchReceiver extends BroadcastReceiver {

    private static final String TAG = "OppoPrivateProviderSwitchReceiver";
    private static final boolean DEBUG = false;
    private static final String PREF_VISITOR_MODE_START_TIME = "pref_visitor_mode_start_time";
    private static final String VISITOR_MODE_START_TIME = "visitor_mode_start_time";
    /**
     * Zero means no start time is recorded; only onReceive updates it, so within a process it
     * stays 0 until a broadcast arrives.
     */
    public static long mVisitorModeStartTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        SharedPreferences pref = context.getSharedPreferences(PREF_VISITOR_MODE_START_TIME, Context.MODE_PRIVATE);
        mVisitorModeStartTime = pref.getLong(VISITOR_MODE_START_TIME, 0);

        if (action.equals("com.oppo.ACTION_VISITOR_MODE_ON")) {
            Log.d(TAG, "receive action ACTION_VISTOR_MODE_ON");

            // A repeated mode-on broadcast keeps the earlier timestamp instead of overwriting it.
            if (mVisitorModeStartTime == 0) {
                mVisitorModeStartTime = System.currentTimeMillis();
                SharedPreferences pref_ = context.getSharedPreferences(PREF_VISITOR_MODE_START_TIME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref_.edit();
                editor.putLong(VISITOR_MODE_START_TIME, mVisitorModeStartTime);
                // commit writes synchronously, so the new time is stored before onReceive returns.
                editor.commit();
                Log.d(TAG, "mVisitorModeStartTime = " + mVisitorModeStartTime);
            }
        } else if (action.equals("com.oppo.ACTION_VISITOR_MODE_OFF")) {
            Log.d(TAG, "receive action ACTION_VISTOR_MODE_OFF");
            if (mVisitorModeStartTime != 0) {
                mVisitorModeStartTime = 0;
                SharedPreferences pref_ = context.getSharedPreferences(PREF_VISITOR_MODE_START_TIME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref_.edit();
                editor.putLong(VISITOR_MODE_START_TIME, mVisitorModeStartTime);
                editor.commit();
                Log.d(TAG, "mVisitorModeStartTime = " + mVisitorModeStartTime);
            }
        }
    }

    public static long getVisitorModeStartTime() {
        return mVisitorModeStartTime;
    }
}
