package com.android.providers.contacts;

import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule;

/**
 * Hands the SIM's country and network operator on to the caller-ID module (OemModuleHolder).
 * Without a module set up it refuses with IllegalStateException.
 */
public class CountryIsoHelper {
    public static CountryIsoHelper sInstance = new CountryIsoHelper();

    private static CooTekSmartdialerOemModule module() {
        CooTekSmartdialerOemModule module = OemModuleHolder.oemModule;
        if (module == null) {
            throw new IllegalStateException("no caller-ID module is set up");
        }
        return module;
    }

    public void setCountryIso(String countryIso) {
        module().bc(countryIso);
    }

    public void setNetworkOperator(String networkOperator) {
        module().bb(networkOperator);
    }
}
