/*
 * Dumps the running process's heap to a log folder on external storage whenever a broadcast
 * arrives, creating that folder first if missing.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Environment;
import android.util.Slog;

import java.io.File;
import java.io.IOException;

public class HPROFCreateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {

        final String DATA_PATH = Environment.getExternalStorageDirectory().getPath() + "/log";
        File mHprofPath = new File(DATA_PATH);

        if(!mHprofPath.isDirectory()) {
            // A failed mkdir is only logged; the dump below is still tried, and any IOException is
            // printed.
            if(mHprofPath.mkdir() == false) {
                Slog.e("Contacts/HPROFCreateReceiver", "cannot create" + mHprofPath.getPath());
            }
        }

        try {
            // The file name is fixed, so every broadcast targets the same file.
            Debug.dumpHprofData(DATA_PATH + "/hprof_acore_time.hprof");
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

}
