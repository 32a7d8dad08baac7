/*
 * Carries out SIM contact sync and clear off the main thread for intents sent by
 * SimContactInitReceiver. onCreate opens the writable contacts database once and keeps it in mDb,
 * and each onHandleIntent call passes it to SimCommUtils together with the content resolver.
 * Intents are handled one at a time: the action chooses between deleting and syncing, and the slot
 * extra chooses which slot.
 */
package com.android.providers.simcontacts;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.miuicontacts.msim.MSimCardUtils;
import com.android.miuicontacts.simcontacts.SimCommUtils;
import com.android.providers.contacts.ContactsDatabaseHelper;

import miui.telephony.TelephonyManager;

public class SimStateChangedService extends IntentService {
    final static String TAG = "SimStateChangedService";

    /**
     * Set in onCreate, which the framework calls before any onHandleIntent, so mDb is already open
     * there.
     */
    private ContactsDatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public SimStateChangedService() {
        super("SimStateChangedService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDatabaseHelper = ContactsDatabaseHelper.getInstance(this);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        int slotId1 = MSimCardUtils.getInstance().getSimSlotId1();
        int slotId2 = MSimCardUtils.getInstance().getSimSlotId2();
        int slotIdSingle = MSimCardUtils.getInstance().getSimSlotId1();
        int slotIdNone = MSimCardUtils.getInstance().getSimSlotIdNone();
        // A missing slot extra falls back to the none id; for example, an explicit sync intent
        // passed on by the receiver carries no slot.
        int simSlotId = intent.getIntExtra(MSimCardUtils.getInstance()
                .getSimSlotKey(), slotIdNone);
        Log.d(TAG, "SimStateChangedService intent action, slotId: " + action
                + "," + simSlotId);

        if ("com.android.contacts.intent.clear_sim_contacts".equals(action)) {
            SimCommUtils.deleteAllSimContacts(getContentResolver(), mDb,
                    simSlotId);

        } else if ("com.android.contacts.intent.sync_sim_contacts".equals(action)) {
            // A given slot syncs only that slot; the none id means sync every card: both slots on
            // multi-SIM devices, otherwise the first slot.
            if (simSlotId != slotIdNone) {
                SimCommUtils.syncAllSimContacts(getContentResolver(), mDb,
                        simSlotId);
            } else {
                if (supportDualSimCards()) {
                    SimCommUtils.syncAllSimContacts(getContentResolver(), mDb,
                            slotId1);
                    SimCommUtils.syncAllSimContacts(getContentResolver(), mDb,
                            slotId2);
                } else {
                    SimCommUtils.syncAllSimContacts(getContentResolver(), mDb,
                            slotIdSingle);
                }
            }
        }
    }

    /**
     * Decides between one and two sync passes when no slot was given.
     */
    private boolean supportDualSimCards() {
        return TelephonyManager.getDefault().isMultiSimEnabled();
    }
}
