package com.android.providers.contacts;

import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule;

/**
 * The one caller-ID module of the process, shared by AsusCallerIDProvider and CallGuardActivity;
 * null while none is set up.
 */
public class OemModuleHolder {
    public static CooTekSmartdialerOemModule oemModule;
}
