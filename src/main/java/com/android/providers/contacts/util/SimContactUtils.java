/*
 * Lazily created singleton that answers SIM capability questions: database support and ANR config
 * come from the LoadCscFeatureUtils singleton, and multi-SIM support from the slot count.
 */
package com.android.providers.contacts.util;

import com.samsung.android.telephony.MultiSimManager;

public class SimContactUtils {
    private static SimContactUtils sSimContactUtils = null;

    public static SimContactUtils getInstance() {
        if (sSimContactUtils == null) {
            sSimContactUtils = new SimContactUtils();
        }
        return sSimContactUtils;
    }

    public boolean isSimDbSupport() {
        return LoadCscFeatureUtils.getInstance().isSimDbEnabled();
    }

    public int getAnrConfigValue() {
        return LoadCscFeatureUtils.getInstance().getAnrConfigValue();
    }

    public boolean isMultiSimSupport() {
        // True for two or more slots.
        return MultiSimManager.getSimSlotCount() > 1;
    }
}
