/*
 * Routes incoming broadcasts to background services or stored preferences according to their
 * action string. Airplane mode turning on, a SIM phonebook sync, an FDN mode change and SAP
 * connect or disconnect each start MakeSimDBService, with an int under the "op" extra naming the
 * event. Airplane mode turning off starts no service and only writes two flags to the default
 * shared preferences. Photo and friend update broadcasts start SnsPhotoService, the friend one
 * passing its content URI along.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

public class ContactBroadCastReceiver extends BroadcastReceiver {
    /**
     * Extra key under which each MakeSimDBService start carries one of the operation codes
     * declared below.
     */
    private final String OPCODE = "op";
    private final String SERVICE_CONNECTED = "service_connected";
    private final int OP_BT_SAP_SERVICE = 5555;
    private final int OP_FDN_CHANGED = 6666;
    private final int OP_SIM_REFRESHED = 7777; //update simdb
    private final int OP_AIRPLANE_CHANGED = 8888;
    /**
     * Value written to AIRPLANE_MODE_DB_UPDATED when airplane mode is turned off.
     */
    private final int SYNC_INIT = 0;

    /**
     * Replaced on every onReceive, so it always holds the context of the latest broadcast.
     */
    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        if (action.equals("android.intent.action.AIRPLANE_MODE")) {
            // The setting is read as an int, and any nonzero value counts as enabled; an unset
            // setting defaults to 0, which counts as disabled.
            boolean isEnabled = (Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0);
            if(isEnabled){
                // Only the enabled case starts the service, so the isEnabled extra sent here is
                // always true.
                Intent objIntent = new Intent(mContext, MakeSimDBService.class);
                objIntent.putExtra(OPCODE, OP_AIRPLANE_CHANGED);
                objIntent.putExtra("isEnabled", isEnabled);
                mContext.startService(objIntent);
            }else{
                // Turning airplane mode off resets the DB-updated flag to SYNC_INIT (0) and sets
                // the changed flag to 1; commit writes them synchronously before onReceive
                // returns.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putInt("AIRPLANE_MODE_DB_UPDATED", SYNC_INIT);
                editor.putInt("AIRPLANE_MODE_CHANGED", 1);
                editor.commit();
            }
        }
        // For SnsPhotoUpdate
        else if (action.equals("com.sec.android.app.contacts.action.UPDATE_PHOTO")) {
            Intent intentService = new Intent(mContext, SnsPhotoService.class);
            mContext.startService(intentService);
        } else if (action.equals("com.sec.android.app.sns.action.UPDATE_FRIEND")) {
            // A null URI, or one under the friend/failed path, starts no service.
            Uri contentUri = intent.getParcelableExtra("SNS_CONTENT_URI");
            Log.d("ContactBroadCastReceiver", "onReceive : Broadcast received, UPDATE_FRIEND! = [" + intent.getAction()
                    + "], data = [" + contentUri + "]");
            if (contentUri != null
                    && !contentUri.toString().startsWith("content://com.sec.android.app.provider.sns/friend/failed")) {
                Intent intentService = new Intent(mContext, SnsPhotoService.class);
                mContext.startService(intentService.putExtra("SNS_CONTENT_URI", contentUri));
            } else if (contentUri != null
                    && contentUri.toString().startsWith("content://com.sec.android.app.provider.sns/friend/failed")) {
            }
        } else if (action.equals("com.samsung.intent.action.PB_SYNC")) {
            Intent objIntent = new Intent(mContext, MakeSimDBService.class);
            objIntent.putExtra(OPCODE, OP_SIM_REFRESHED);
            mContext.startService(objIntent);
        } else if (action.equals("android.intent.action.FDN_MODE_CHANGED")) {
            Intent objIntent = new Intent(mContext, MakeSimDBService.class);
            objIntent.putExtra(OPCODE, OP_FDN_CHANGED);
            mContext.startService(objIntent);
        } else if (action.equals("com.broadcom.bt.app.sap.action.ON_SAP_CONNECTED")) {
            Intent objIntent = new Intent(mContext, MakeSimDBService.class);
            objIntent.putExtra(OPCODE, OP_BT_SAP_SERVICE);
            // Connect and disconnect share OP_BT_SAP_SERVICE, so this boolean extra is what tells
            // them apart.
            objIntent.putExtra(SERVICE_CONNECTED, true);
            mContext.startService(objIntent);
        } else if (action.equals("com.broadcom.bt.app.sap.action.ON_SAP_DISCONNECTED")) {
            Intent objIntent = new Intent(mContext, MakeSimDBService.class);
            objIntent.putExtra(OPCODE, OP_BT_SAP_SERVICE);
            objIntent.putExtra(SERVICE_CONNECTED, false);
            mContext.startService(objIntent);
        }
    }

}
