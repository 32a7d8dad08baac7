/*
 * Stores a two-way flag from incoming broadcasts in the app's default shared preferences, choosing
 * the key by the Knox version reported for the app. It also offers a kiosk-mode query.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersonaManager;
import android.preference.PreferenceManager;

public class KnoxReceiver extends BroadcastReceiver {
    /**
     * Holds the result of the latest kiosk-mode query.
     */
    private static boolean mbIsContainerOnlyMode = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            Bundle bundle = PersonaManager.getKnoxInfoForApp(context, "version");
            // A missing extra reads as false, so the stored flag is cleared rather than left
            // unchanged.
            boolean twowayflag = intent.getBooleanExtra("TwoWayFlag", false);
            // Under version 2.0 a name of "KNOX" writes "2wayflag", and any other or absent name
            // writes "2wayflag2". Versions other than 1.0 and 2.0 write nothing.
            if ("2.0".equals(bundle.getString("version"))) {
                String name = intent.getStringExtra("name");
                if ("KNOX".equals(name)) {
                    sp.edit().putBoolean("2wayflag", twowayflag).commit();
                } else {
                    sp.edit().putBoolean("2wayflag2", twowayflag).commit();
                }

            } else if ("1.0".equals(bundle.getString("version"))) {
                sp.edit().putBoolean("2wayflag", twowayflag).commit();
            }
        }
    }

    /**
     * If the current user is running in container only mode, this method returns true.
     */
    public static boolean isKnoxContainerOnlyMode(Context context) {
        // Queried afresh on every call instead of reusing the stored field.
        mbIsContainerOnlyMode = PersonaManager.isKioskModeEnabled(context);
        return mbIsContainerOnlyMode;
    }
}
