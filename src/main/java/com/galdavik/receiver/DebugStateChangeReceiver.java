/*
 * Listens for the log-switch broadcast and has ContactLogUtil re-read its debug state each time it
 * arrives.
 */
package com.galdavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.galdavik.ext.ContactLogUtil;

public class DebugStateChangeReceiver extends BroadcastReceiver {
    private static final String CONTACT_LOG_SWITCH_BROADCAST = "contact.log.switch.broadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), CONTACT_LOG_SWITCH_BROADCAST)) {
            ContactLogUtil.resetDebug(context);
        }
    }

    public static void register(Context context) {
        DebugStateChangeReceiver receiver = new DebugStateChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CONTACT_LOG_SWITCH_BROADCAST);
        // Registered at runtime rather than in the manifest. The permission argument means only
        // senders holding that permission can deliver to this receiver.
        context.registerReceiver(receiver, intentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);
    }
}
