/*
 * Rebuilds the special search number table when a data-resource update broadcast for this
 * component carries a newer version. The last applied version is kept in default shared
 * preferences under "current_quick_search_number_version" and is compared with the intent's
 * "version" extra before any update.
 */
package com.galdavik.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.providers.contacts.util.SpecialSearchNumberLoader;

public class SauUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "SauUpdateReceiver";
    public static boolean DEBUG = ContactLogUtil.DEBUG;

    private final String SAU_UPDATE_ACTION = "com.oplusos.sau.DATARES_UPDATE";
    /**
     * Both action constants hold the same string, so the two-way action test below accepts exactly
     * one action.
     */
    private final String OPLUS_SAU_UPDATE_ACTION = "com.oplusos.sau.DATARES_UPDATE";
    private final String CODE = "com_android_contacts_provider_special_contacts_update";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String sauCode = null;
        try {
            // Reading the extra is guarded, so a malformed intent leaves sauCode null, which then
            // fails the CODE comparison.
            sauCode = intent.getStringExtra("code");
        }catch (Throwable throwable){

        }
        if ((SAU_UPDATE_ACTION.equals(intent.getAction()) || OPLUS_SAU_UPDATE_ACTION.equals(intent.getAction())) && CODE.equals(sauCode)) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing version extra yields 0, which never exceeds the stored value, since that
            // value starts at 0 and only grows; such intents never trigger an update.
            int updatedVersion = intent.getIntExtra("version",0);
            // Only a strictly greater version updates: stored 5 with incoming 5 is skipped and
            // logged as a degrade, just like a lower version.
            if (prefs.getInt("current_quick_search_number_version", 0) < updatedVersion) {
                SpecialSearchNumberLoader loader = new SpecialSearchNumberLoader();
                loader.updateSpecialSearchTable(context, 1);

                SharedPreferences.Editor editor = prefs.edit();
                // The version is recorded only after the table update returns, so if that call
                // throws, nothing is stored and a later broadcast with the same version retries;
                // apply writes asynchronously.
                editor.putInt("current_quick_search_number_version", updatedVersion).apply();

            }else{
                Log.d(TAG,"version degrade,return");
            }
        }
    }
}
