package com.android.providers.contacts;

import com.android.internal.telephony.ITelephonyExt;
import com.android.internal.telephony.IccPhonebookProvider;
import com.android.internal.telephony.TelephonyExtService;
import com.oplus.coreapp.appfeature.AppFeatureProvider;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;

/**
 * The application as the host runs it for the start command and every test: Robolectric takes
 * this Test-named subclass of the manifest's ContactsProviderApp and, before each test, it puts
 * the other apps' parts that a phone has beside this one on the host: the telephony app's SIM
 * phonebook ("icc") and its extension service ("phoneext"), and the feature app's provider.
 */
public class TestContactsProviderApp extends ContactsProviderApp
        implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
        Robolectric.setupContentProvider(IccPhonebookProvider.class, "icc");
        Robolectric.setupContentProvider(AppFeatureProvider.class, "com.oplus.coreapp.appfeature");
        ShadowServiceManager.addBinderService("phoneext", ITelephonyExt.class,
                new TelephonyExtService());
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * HtcContactsProvider2's SIM import (QuerySIMDataThread, started by a LOADED SIM) ends, its
     * 10 s pauses cut short: left running, it would import a card into a later test's database.
     */
    @Override
    public void afterTest(Method method) {
        try {
            endSimImport();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits (at most 30 s) until no QuerySIMDataThread runs, waking it from each pause. */
    public static void endSimImport() throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            Thread sim = null;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("QuerySIMDataThread".equals(t.getName())) {
                    sim = t;
                }
            }
            if (sim == null) {
                return;
            }
            for (StackTraceElement e : sim.getStackTrace()) {
                if ("pause".equals(e.getMethodName()) && sim.getState() == Thread.State.TIMED_WAITING) {
                    sim.interrupt();
                }
            }
            Thread.sleep(20);
        }
    }
}
