package com.android.providers.contacts.providerSimInterf;

import com.android.providers.contacts.util.Log;

public class QcomProviderSingModeSimLayer extends QcomProviderSimLayer {
    
    private static final String TAG = "QcomProviderSingModeSimLayer";
    
    /**
     * Relies on getInstance having set mSimLayer; without it, the fallback in init fails as well.
     */
    QcomProviderSingModeSimLayer(int subId) {
        mSubId = subId;
        init();
    }

    protected void init() {
        try {
            SIM_CONTENT_URI = mSimLayer.getIccAdnUri(mSubId).toString();
            Log.i(TAG, "SIM_CONTENT_URI = " + SIM_CONTENT_URI);
        } catch (Exception e) {
            String authority = mSimLayer.getIccAdnAuthority(mSubId);
            SIM_CONTENT_URI = "content://" + authority + "/adn";
            Log.i(TAG, "Exception, SIM_CONTENT_URI = " + SIM_CONTENT_URI);
        }
        super.init();
    }

}
