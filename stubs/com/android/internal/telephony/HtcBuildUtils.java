// Stands in for the device's telephony build flags.
package com.android.internal.telephony;

public final class HtcBuildUtils {
    private HtcBuildUtils() {
    }

    /** A plain SIM holds one number per record. */
    public static boolean supportAdditionalNumbersInSim() {
        return false;
    }
}
