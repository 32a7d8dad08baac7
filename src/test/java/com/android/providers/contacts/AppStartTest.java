package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the host boots the manifest, the application and every provider it registers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsTheApplicationAndEveryProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ContactsProviderApp);
        assertEquals(app, ContactsProviderApp.getApplication());
        assertEquals("Contacts Storage", app.getString(R.string.app_label));

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS);
        assertTrue(info.providers.length > 0);
        for (ProviderInfo provider : info.providers) {
            for (String authority : provider.authority.split(";")) {
                try (ContentProviderClient client =
                        app.getContentResolver().acquireContentProviderClient(authority)) {
                    assertNotNull(authority, client);
                    System.out.println("started " + provider.name + " at " + authority);
                }
            }
        }

        // The other apps' parts a phone has beside this one, which TestContactsProviderApp puts on
        // the host: the telephony app's SIM phonebook and extension service, the feature app's
        // provider.
        for (String authority : new String[] {"icc/adn", "com.oplus.coreapp.appfeature"}) {
            try (android.database.Cursor c = app.getContentResolver().query(
                    android.net.Uri.parse("content://" + authority), null, null, null, null)) {
                assertNotNull(authority, c);
                System.out.println("started stand-in at " + authority);
            }
        }
        assertNotNull(com.android.internal.telephony.ITelephonyExt.Stub.asInterface(
                android.os.ServiceManager.checkService("phoneext")));
        System.out.println("started stand-in service phoneext");
    }
}
