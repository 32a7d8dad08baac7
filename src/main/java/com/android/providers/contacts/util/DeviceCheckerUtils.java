/*
 * Identifies the device model by matching rules against Build.DEVICE and Build.MODEL and caches
 * the result in the static phoneDevice or padDevice. isSupportedPhone and isSupportedPad report
 * true only when a rule matched and Build.MANUFACTURER equals one of vendorNames, ignoring case.
 * countMatches scores how many case-insensitive substrings appear in a device or model string, and
 * several phone rules need a combined score of at least 2.
 */
package com.android.providers.contacts.util;

import android.os.Build;
import android.util.Log;

public class DeviceCheckerUtils {
    /**
     * Constants are grouped between *_START and *_END markers; D_NULL means no rule has matched
     * yet.
     */
    public enum DEVICE {
        D_NULL,
        D_PHONE_SERIES_START,
        D_A10,
        D_ME560CG,
        D_A450CG,
        D_A500CG,
        D_A500KL,
        D_A600CG,
        D_PHONE_SERIES_END,
        D_PADFONE_SERIES_START,
        D_A11,
        D_A66,
        D_A68,
        D_A68M,
        D_A80,
        D_A86,
        D_A91,
        D_PADFONE_SERIES_END,
        D_PAD_SERIES_START,
        D_TRANSFORMER,
        D_TRANSFORMER_PRIME,
        D_ME173X,
        D_ME175KG,
        D_ME176C,
        D_700KL,
        D_NEXUS7,
        D_ME102A,
        D_ME180A,
        D_ME372CG,
        D_TX201LA,
        D_TD300LA,
        D_TF701T,
        D_P1802,
        D_ME302C,
        D_ME372CG_CR,
        D_ME372CL,
        D_ME175CG,
        D_PF400CG,
        D_A400CG,
        D_M81TA,
        D_T10XTA,
        D_FE170CG,
        D_TF103C,
        D_ME181C,
        D_PF500KL,
        D_TF303CL,
        D_ME581CL,
        D_ME170C,
        D_TF103CG,
        D_PF450CL,
        D_ME70C,
        D_FE375CG,
        D_TX201LAF,
        D_A502CG,
        D_TF303K,
        D_A503ML,
        D_FE380CG,
        D_ME572C,
        D_ME572CL,
        D_PF451CL,
        D_ME581C,
        D_A601CG,
        D_FE171CG,
        D_ME103K,
        D_Z300CG,
        D_PAD_SERIES_END,
    }
    /**
     * A D_NULL value makes the next call run detection again; after a match, detection is skipped
     * for the rest of the process.
     */
    public static DEVICE phoneDevice = DEVICE.D_NULL;
    public static DEVICE padDevice = DEVICE.D_NULL;

    /**
     * Matched against Build.MANUFACTURER ignoring case, after a model rule has matched.
     */
    private static String[] vendorNames = {
        "intel",
        "asus",
        "garmin-asus",
        "ASUSTeK COMPUTER INC.",
    };

    // Case-insensitive count of strs found in srcStr, plus one for reqStr;
    // 0 when reqStr is given but not found.
    static int countMatches(String srcStr, String reqStr, String... strs) {
        // A null or empty token list gives 0 even when reqStr matches. Example: srcStr
        // "xa80-asus", reqStr "A80", tokens "ASUS" and "PadFone": the required string gives 1,
        // ASUS makes 2, and PADFONE is absent, so the result is 2.
        if (srcStr == null || strs == null || strs.length <= 0) {
            return 0;
        }

        int count = 0;

        srcStr = srcStr.toUpperCase();

        if (reqStr != null) {
            reqStr = reqStr.toUpperCase();
            if (!srcStr.contains(reqStr)) {
                return 0;
            } else {
                count = 1;
            }
        }

        for (String s : strs) {
            if (s != null && srcStr.contains(s.toUpperCase())) {
                count++;
            }
        }

        return count;
    }

    public static boolean isSupportedPhone() {
        String dev = Build.DEVICE;
        String model = Build.MODEL;

        Log.d("DeviceCheckerUtils", "device=" + Build.DEVICE);
        Log.d("DeviceCheckerUtils", "model=" + Build.MODEL);

        // The rules are tried in order and the first match wins, so a broader scoring rule placed
        // earlier can take a model meant for a later rule. Pad-series values such as D_NEXUS7 can
        // also be stored here.
        if (phoneDevice == DEVICE.D_NULL) {
            if (model.equalsIgnoreCase("Nexus 7")) {
                phoneDevice = DEVICE.D_NEXUS7;
            } else if (model.equalsIgnoreCase("AMAX") && dev.equalsIgnoreCase("grouper")) {
                phoneDevice = DEVICE.D_NEXUS7;
            } else if ((countMatches(dev, "k00s", "ASUS") +
                    countMatches(model, "k00s", "ASUS")) >= 2) {
                phoneDevice = DEVICE.D_ME175KG;
            } else if ((countMatches(dev, "A86", "ASUS", "PadFone") +
                    countMatches(model, "PadFone T004", "ASUS", "PadFone")) >= 2) {
                phoneDevice = DEVICE.D_A86;
            } else if ((countMatches(dev, "A80", "ASUS", "PadFone") +
                    countMatches(model, null, "A80", "ASUS", "PadFone")) >= 2) {
                phoneDevice = DEVICE.D_A80;
            } else if ((countMatches(dev, "A68", "ASUS", "PadFone") +
                    countMatches(model, null, "A68", "ASUS", "PadFone")) >= 2) {
                phoneDevice = DEVICE.D_A68;
            } else if (model.equalsIgnoreCase("K00Y")) {
                phoneDevice = DEVICE.D_ME372CL;
            } else if (model.equalsIgnoreCase("K00Z")) {
                phoneDevice = DEVICE.D_ME175CG;
            } else if (model.equalsIgnoreCase("PadFone_T00E")
                    || model.equalsIgnoreCase("ASUS_T00E")) {
                phoneDevice = DEVICE.D_PF400CG;
            } else if (model.equalsIgnoreCase("ASUS_T00I")) {
                phoneDevice = DEVICE.D_A400CG;
            } else if (dev.equalsIgnoreCase("A450CG") || model.equalsIgnoreCase("T00Q") ||
                    model.equalsIgnoreCase("ASUS_T00Q")) {
                phoneDevice = DEVICE.D_A450CG;
            } else if (dev.equalsIgnoreCase("ASUS_T00P") || model.equalsIgnoreCase("ASUS_T00P")) {
                phoneDevice = DEVICE.D_A500KL;
            }
        }

        Log.d("DeviceCheckerUtils", "DEVICE=" + phoneDevice);
        Log.d("DeviceCheckerUtils", String.format("ManuFacturer=%s", Build.MANUFACTURER));

        // A model match still returns false for other manufacturers, though phoneDevice keeps the
        // matched value.
        if (phoneDevice == DEVICE.D_NULL) {
            return false;
        } else {
            for (String vendor : vendorNames) {
                if (Build.MANUFACTURER.equalsIgnoreCase(vendor)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isSupportedPad() {
        String dev = Build.DEVICE;
        String model = Build.MODEL;

        // Only one pad rule exists, and the device and model are logged only while detection is
        // still pending.
        if (padDevice == DEVICE.D_NULL) {
            Log.d("DeviceCheckerUtils", "device=" + dev);
            Log.d("DeviceCheckerUtils", "model=" + model);

            if (model.equalsIgnoreCase("P021")) {
                padDevice = DEVICE.D_Z300CG;
            }
        }

        if (padDevice == DEVICE.D_NULL) {
            return false;
        } else {
            // The matched device and manufacturer are logged only when a supported vendor is
            // found.
            for (String vendor : vendorNames) {
                if (Build.MANUFACTURER.equalsIgnoreCase(vendor)) {
                    Log.d("DeviceCheckerUtils", "DEVICE=" + padDevice);
                    Log.d("DeviceCheckerUtils", String.format("ManuFacturer=%s", Build.MANUFACTURER));
                    return true;
                }
            }
        }

        return false;
    }
}
