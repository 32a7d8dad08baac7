/*
 * Rebuilds the special search number table when the device region changes, logging the new region
 * read from a system property that falls back to "CN".
 */
package com.galdavik.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.providers.contacts.util.SpecialSearchNumberLoader;
import com.galdavik.util.SystemPropertiesCustomize;

public class RegionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "RegionChangeReceiver";
    public static boolean DEBUG = ContactLogUtil.DEBUG;
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Null intents and every other action are ignored.
        if (intent != null && "android.settings.OPLUS_REGION_CHANGED".equals(intent.getAction())) {
            Log.d(TAG, "ContactsProvider OplusRegionChangeReceiver initRegion"+" region="+ SystemPropertiesCustomize.get("persist.sys.oplus.region","CN"));

            SpecialSearchNumberLoader loader = new SpecialSearchNumberLoader();
            // Passes 2 to the table update, whereas SauUpdateReceiver passes 1 to the same call.
            loader.updateSpecialSearchTable(context,2);
        }
    }
}
