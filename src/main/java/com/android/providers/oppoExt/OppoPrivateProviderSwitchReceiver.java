/*
 * Records when visitor mode started, keeping the time both in a static field and in shared
 * preferences so that it survives a process restart. Each broadcast first reloads the field from
 * preferences. The on action stores the current time only if no time is stored yet, and the off
 * action resets the time to 0. The log switch action resets the debug flag through the log util.
 */
package com.android.providers.oppoExt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Broadcast receiver for private contacts, recording the start visitor mode time.
 */
public class OppoPrivateProviderSwitchReceiver extends BroadcastReceiver {
    private static final String TAG = "OppoPrivateProviderSwitchReceiver";
    private static final String CONTACT_LOG_SWITCH_BROADCAST = "contact.log.switch.broadcast";
    private static final String PREF_VISITOR_MODE_START_TIME = "pref_visitor_mode_start_time";
    private static final String VISITOR_MODE_START_TIME = "visitor_mode_start_time";

    /**
     * 0 means no start time is recorded. The field is static, so it holds whatever the last
     * broadcast handled in this process loaded or wrote.
     */
    public static long mVisitorModeStartTime = 0;
    public static boolean DEBUG = OppoContactLogUtil.DEBUG;

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        SharedPreferences visitorModeShared = context.getSharedPreferences(PREF_VISITOR_MODE_START_TIME, 0);
        // Reloading first means a start time stored before a restart is seen, so a repeated on
        // action keeps the first start time instead of overwriting it.
        mVisitorModeStartTime = visitorModeShared.getLong(VISITOR_MODE_START_TIME, 0);
    	if (strAction.equals("com.oppo.ACTION_VISITOR_MODE_ON")) {
    		if(DEBUG) Log.d(TAG, "receive action ACTION_VISTOR_MODE_ON");
    		if (mVisitorModeStartTime == 0) {
    			mVisitorModeStartTime = System.currentTimeMillis();
    			visitorModeShared = context.getSharedPreferences(PREF_VISITOR_MODE_START_TIME, 0);
    			SharedPreferences.Editor editor = visitorModeShared.edit();
    			editor.putLong(VISITOR_MODE_START_TIME, mVisitorModeStartTime);
    			// commit writes synchronously, so the new value is stored before onReceive
    			// returns.
    			editor.commit();
                Log.d(TAG, "mVisitorModeStartTime = "+mVisitorModeStartTime);
    		}
    	} else if (strAction.equals("com.oppo.ACTION_VISITOR_MODE_OFF")) {
    	    Log.d(TAG, "receive action ACTION_VISTOR_MODE_OFF");
    		if (mVisitorModeStartTime != 0) {
    			mVisitorModeStartTime = 0;
    			visitorModeShared = context.getSharedPreferences(PREF_VISITOR_MODE_START_TIME, 0);
    			SharedPreferences.Editor editor = visitorModeShared.edit();
    			editor.putLong(VISITOR_MODE_START_TIME, mVisitorModeStartTime);
    			editor.commit();
                Log.d(TAG, "mVisitorModeStartTime = "+mVisitorModeStartTime);
    		}
    	} else if (strAction.equals(CONTACT_LOG_SWITCH_BROADCAST)) {
    		OppoContactLogUtil.resetDebug(context);
    	}
    }

    /**
     * Returns the in-memory value, not the preference, so it reads 0 until this process has
     * handled a broadcast.
     */
    public static long getVisitorModeStartTime() {
    	return mVisitorModeStartTime;
    }
}
