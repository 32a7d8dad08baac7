/*
 * Creates the shared module in OemModuleHolder from an activity, writes query strategy "1" and
 * mark style "2", then sends its task to the back; as the module's b callback it only logs
 * connection changes.
 */
package com.android.providers.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule;
import com.cootek.smartdialer_plugin_oem.b;

public class CallGuardActivity extends Activity implements b {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OemModuleHolder.oemModule = new CooTekSmartdialerOemModule(this, this);
        if (OemModuleHolder.oemModule != null) {
            OemModuleHolder.oemModule.w("on_call_query_strategy", "1");
            OemModuleHolder.oemModule.w("on_call_mark_style", "2");
        }
        // moveTaskToBack(false) acts only when this activity is the root of its task; otherwise it
        // returns false and nothing moves.
        this.moveTaskToBack(false);
    }

    @Override
    public void onServiceConnected() {
        Log.d("AsusCallerID", "onServiceConnected()");
    }

    @Override
    public void onServiceDisconnected() {
        Log.d("AsusCallerID", "onServiceDisconnected()");
    }
}
