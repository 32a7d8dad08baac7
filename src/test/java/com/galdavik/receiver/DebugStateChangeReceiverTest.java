package com.galdavik.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.galdavik.ext.ContactLogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log switch broadcast reaches the receiver the app registers at its start. */
@RunWith(RobolectricTestRunner.class)
public class DebugStateChangeReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void sendSwitch(int value) {
        Settings.System.putInt(mApp.getContentResolver(), "contact.log.switch", value);
        mApp.sendBroadcast(new Intent("contact.log.switch.broadcast"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logSwitchBroadcastFlipsDebugFromTheSetting() {
        // Only a sender holding the receiver's permission reaches it.
        shadowOf(mApp).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        sendSwitch(1);
        assertTrue(ContactLogUtil.DEBUG);
        sendSwitch(0);
        assertFalse(ContactLogUtil.DEBUG);
    }
}
