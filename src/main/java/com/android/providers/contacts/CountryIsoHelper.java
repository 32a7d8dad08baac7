package com.android.providers.contacts;

/**
 * Hands the SIM's country and network operator on to the caller-ID module (OemModuleHolder).
 * Without a module set up the call fails, as the module's other callers do.
 */
public class CountryIsoHelper {
    public static CountryIsoHelper sInstance = new CountryIsoHelper();

    public void setCountryIso(String countryIso) {
        OemModuleHolder.oemModule.bc(countryIso);
    }

    public void setNetworkOperator(String networkOperator) {
        OemModuleHolder.oemModule.bb(networkOperator);
    }
}
