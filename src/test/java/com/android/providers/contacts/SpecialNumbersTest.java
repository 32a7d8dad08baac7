package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpecialNumbersTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void visitorModeOnStoresItsStartTimeAndOffClearsIt() {
        broadcast(new Intent("com.oppo.ACTION_VISITOR_MODE_ON"));
        long start = mContext.getSharedPreferences("pref_visitor_mode_start_time", 0)
                .getLong("visitor_mode_start_time", 0);
        assertTrue(start > 0);
        assertEquals(start, OppoPrivateProviderSwitchReceiver.getVisitorModeStartTime());

        broadcast(new Intent("com.oppo.ACTION_VISITOR_MODE_OFF"));
        assertEquals(0, mContext.getSharedPreferences("pref_visitor_mode_start_time", 0)
                .getLong("visitor_mode_start_time", -1));
    }
}
