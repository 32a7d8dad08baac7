package com.android.providers.contacts;

import android.app.Application;

/**
 * The application of the contacts provider: keeps the running instance, which the SIM layers
 * reach through {@link #getApplication()}.
 */
public class ContactsProviderApp extends Application {
    private static ContactsProviderApp sApplication;

    /** Set when made: a device creates the app's providers (ProviderSimUtils.init) before onCreate. */
    public ContactsProviderApp() {
        sApplication = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        com.galdavik.receiver.DebugStateChangeReceiver.register(this);
    }

    public static ContactsProviderApp getApplication() {
        return sApplication;
    }
}
