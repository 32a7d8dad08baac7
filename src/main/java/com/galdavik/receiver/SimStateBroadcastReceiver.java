/*
 * Forwards SIM state change broadcasts to the SimCardManager singleton, with the state string and
 * SIM slot taken from the intent extras.
 */
package com.galdavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.manager.SimCardManager;

public class SimStateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SimStateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.equals(action, "android.intent.action.SIM_STATE_CHANGED")) {
            try {
                final String stateExtra = intent.getStringExtra("ss");
                // The slot defaults to -1 when the extra is absent and is passed on unchanged.
                final int slotId = intent.getIntExtra("phone", -1);
                if (ContactLogUtil.DEBUG) {
                    Log.d(TAG, "onReceive action:" + action + " state:" + stateExtra + " slotId:" + slotId);
                }
                SimCardManager.getInstance().simStateChanged(stateExtra, slotId);
            } catch (Exception e) {
                Log.e(TAG, "parse sim state change broadcast error :" + e);
            }
        }
    }
}
