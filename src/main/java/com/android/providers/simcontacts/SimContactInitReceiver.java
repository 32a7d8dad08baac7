/*
 * Passes SIM contact work on to SimStateChangedService. Until the default-display step has stored
 * its flag in the default shared preferences, each broadcast checks whether SimCommUtils wants SIM
 * contacts shown by default and, if so, turns the display on. While SIM contacts are displayed, a
 * SIM_STATE_CHANGED broadcast with state LOADED starts a sync and ABSENT starts a clear, carrying
 * the slot id along. Explicit sync or clear actions are passed straight to the service, so this
 * receiver only picks the action and slot and leaves the database work to the service.
 */
package com.android.providers.simcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.miuicontacts.msim.MSimCardUtils;
import com.android.miuicontacts.simcontacts.SimCommUtils;

public class SimContactInitReceiver extends BroadcastReceiver {
    final static String TAG = "SimContactInitReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent simStateChangedIntent = new Intent(context,
                SimStateChangedService.class);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The flag defaults to false, so the default-display step runs on each broadcast until it
        // has once stored true.
        boolean alreadyInit = prefs.getBoolean(
                "KEY_DISPLAY_SIM_ONCE", false);
        Log.d(TAG, String.format("Action is %s", intent.getAction()));
        // sim contacts should be displayed at the very first place.
        if (!alreadyInit
                && SimCommUtils.displaySimContactsByDefault()) {
            SimCommUtils.setDisplaySimContacts(context.getContentResolver(),
                    true);
            // commit writes synchronously, so the flag is saved before the receiver returns;
            // without the flag this block would set the display back to true on every broadcast.
            prefs.edit()
                    .putBoolean("KEY_DISPLAY_SIM_ONCE", true)
                    .commit();
            Log.d(TAG, "display sim once");
        }
        // Only the system SIM state broadcast is handled here, and only while SIM contacts are
        // displayed; states other than LOADED and ABSENT start nothing.
        if (SimCommUtils.displaySimContacts(context.getContentResolver())
                && "android.intent.action.SIM_STATE_CHANGED"
                        .equals(intent.getAction())) {
            String simState = intent.getStringExtra("ss");
            // A broadcast without the slot extra gets the none id, which the service reads on a
            // sync as "sync every slot".
            int simSlotId = intent.getIntExtra(MSimCardUtils.getInstance()
                    .getSimSlotKey(), MSimCardUtils.getInstance()
                    .getSimSlotIdNone());

            simStateChangedIntent.putExtra(MSimCardUtils.getInstance()
                    .getSimSlotKey(), simSlotId);
            Log.d(TAG, "sim card status " + simState);

            if ("LOADED".equals(simState)) {
                // sync sim contacts
                simStateChangedIntent
                        .setAction("com.android.contacts.intent.sync_sim_contacts");
                context.startService(simStateChangedIntent);
            } else if ("ABSENT"
                    .equals(simState)) {
                // clear all sim contacts
                simStateChangedIntent
                        .setAction("com.android.contacts.intent.clear_sim_contacts");
                context.startService(simStateChangedIntent);
            }
        }

        // These actions are passed on whatever the display setting; the blocks above and below
        // test different actions, so each broadcast starts the service at most once. No slot extra
        // is copied here, so the service reads the none id.
        if ("com.android.contacts.intent.clear_sim_contacts".equals(intent.getAction())) {
            simStateChangedIntent
                    .setAction("com.android.contacts.intent.clear_sim_contacts");
            context.startService(simStateChangedIntent);

        } else if ("com.android.contacts.intent.sync_sim_contacts".equals(intent
                .getAction())) {
            simStateChangedIntent
                    .setAction("com.android.contacts.intent.sync_sim_contacts");
            context.startService(simStateChangedIntent);
        }
    }
}
