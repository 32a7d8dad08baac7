package com.android.providers.contacts.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The demo reset. It clears every contact, so it runs in a sandbox of its own (a configuration
 * of its own gives one): the other tests' shared contacts database keeps its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.providers.contacts.demo")
public class DemoBroadcastReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Test
    public void demoReceiverResetsContactsOnADemoDeviceOnly() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mResolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        Intent demo = new Intent().setClass(mApp, DemoBroadcastReceiver.class);
        int before = names().size();
        mApp.sendBroadcast(demo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, names().size());

        Settings.Global.putInt(mResolver, Settings.Global.DEVICE_DEMO_MODE, 1);
        mApp.sendBroadcast(demo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Kim Demo", "Robin Demo"), names());
        try (Cursor c = mResolver.query(Contacts.CONTENT_URI, new String[] {Contacts.PHOTO_ID},
                Contacts.PHOTO_ID + " IS NOT NULL", null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor c = mResolver.query(Contacts.CONTENT_URI,
                new String[] {Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
