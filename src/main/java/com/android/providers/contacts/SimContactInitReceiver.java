/*
 * Turns SIM-card and phonebook broadcasts into clear or sync requests for SimStateChangedService,
 * passing the slot in the "simId" extra. The SIM_STATE_CHANGED and PHB_STATE_CHANGED handling runs
 * only while the "android.contacts.display_sim_contacs" system setting is 1. The later clear and
 * sync forwarding runs whatever that setting is.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import miui.msim.util.SimCardUtils;

public class SimContactInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SimStateChangedService.class);
        // A missing setting reads as 0, so nothing is started for SIM or phonebook state changes
        // until the setting is written as 1.
        if (1 == Settings.System.getInt(context.getContentResolver(), "android.contacts.display_sim_contacs", 0)) {
            String stateStr;
            if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
                stateStr = intent.getStringExtra("ss");
                int simId = intent.getIntExtra("simId", -1);
                Log.d("SimContactInitReceiver", "sim card status " + stateStr + ", sim slot is " + simId);
                serviceIntent.putExtra("simId", simId);
                // A LOADED card whose phonebook is not yet ready starts nothing here. The
                // PHB_STATE_CHANGED branch below starts the sync once a ready broadcast arrives
                // for that slot.
                if ("LOADED".equals(stateStr)) {
                    if (SimCardUtils.isPhoneBookReady(simId)) {
                        serviceIntent.setAction("com.android.contacts.intent.sync_sim_contacts");
                        context.startService(serviceIntent);
                    }
                } else if ("ABSENT".equals(stateStr) || "LOCKED".equals(stateStr) || "NETWORK".equals(stateStr)) {
                    serviceIntent.setAction("com.android.contacts.intent.clear_sim_contacts");
                    context.startService(serviceIntent);
                }
            } else if ("android.intent.action.PHB_STATE_CHANGED".equals(intent.getAction())) {
                boolean ready = intent.getBooleanExtra("ready", false);
                int slotId = intent.getIntExtra("simId", -1);
                // A missing slot extra reads as -1 and is ignored, so a phonebook-ready broadcast
                // only ever syncs one known slot.
                if (ready && slotId >= 0) {
                    serviceIntent.putExtra("simId", slotId);
                    serviceIntent.setAction("com.android.contacts.intent.sync_sim_contacts");
                    context.startService(serviceIntent);
                }
            }
        }
        // These direct requests carry no "simId", so the service reads -1 and acts on every slot.
        if ("com.android.contacts.intent.clear_sim_contacts".equals(intent.getAction())) {
            serviceIntent.setAction("com.android.contacts.intent.clear_sim_contacts");
            context.startService(serviceIntent);
        } else if ("com.android.contacts.intent.sync_sim_contacts".equals(intent.getAction())) {
            serviceIntent.setAction("com.android.contacts.intent.sync_sim_contacts");
            context.startService(serviceIntent);
        }
    }
}
