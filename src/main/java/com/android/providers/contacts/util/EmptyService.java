/*
 * Service that only logs its creation and destruction and offers no binding interface.
 */
package com.android.providers.contacts.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.secutil.Log;

public class EmptyService extends Service {
    @Override
    public void onCreate() {
        Log.i("EmptyService","oncreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("EmptyService","onDestory");
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no IBinder.
        return null;
    }
}
