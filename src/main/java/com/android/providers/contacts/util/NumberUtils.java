/*
 * Prepares phone numbers for storage and for logs. getNormalizedNumber may replace the stored
 * normalized form with the raw number minus separators, and records each decision through
 * getLogNumber, which masks the tail of a number so logs never carry it whole.
 */
package com.android.providers.contacts.util;

import android.util.Log;

import miui.os.Build;
import miui.telephony.PhoneNumberUtils;

public class NumberUtils {
    private static final String TAG = "NumberUtils";
    private static final boolean LOG_ENABLED = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * On international builds, for null numbers, or for numbers not starting with "+" or starting
     * with "+86", normalizedNumber comes back unchanged. If the parse reports a non-Chinese
     * number, "+1 555-0100" becomes "+15550100". A parse failure is logged and normalizedNumber is
     * kept.
     */
    public static String getNormalizedNumber(String number, String normalizedNumber) {
        String result = normalizedNumber;
        if (!Build.IS_INTERNATIONAL_BUILD && number != null && number.startsWith("+") && !number.startsWith("+86")) {
            try {
                if (!PhoneNumberUtils.PhoneNumber.parse(number).isChineseNumber()) {
                    result = android.telephony.PhoneNumberUtils.stripSeparators(number);
                }
            } catch (Exception t) {
                Log.w(TAG, "getNormalizedNumber()", t);
            }
        }
        if (LOG_ENABLED) {
            Log.d(TAG, String.format("getNormalizedNumber(): number=%s, normalizedNumber=%s, result=%s", new Object[]{getLogNumber(number), getLogNumber(normalizedNumber), getLogNumber(result)}));
        }
        return result;
    }

    /**
     * Masks the last characters: "5" gives "*", "1234" gives "12**", "12345" gives "12***", and
     * "12345678" gives "1234****". A null or empty input gives the fixed placeholder text.
     */
    public static String getLogNumber(String number) {
        if (number == null || number.length() == 0) {
            return "[empty number]";
        }
        int length = number.length();
        StringBuilder stringBuilder = new StringBuilder();
        int i;
        if (length <= 4) {
            for (i = 0; i < length - 2; i++) {
                stringBuilder.append(number.charAt(i));
            }
            for (i = 0; i < Math.min(length, 2); i++) {
                stringBuilder.append("*");
            }
        } else if (length == 5 || length == 6) {
            for (i = 0; i < length - 3; i++) {
                stringBuilder.append(number.charAt(i));
            }
            stringBuilder.append("***");
        } else if (length > 6) {
            for (i = 0; i < length - 4; i++) {
                stringBuilder.append(number.charAt(i));
            }
            stringBuilder.append("****");
        }
        return stringBuilder.toString();
    }
}
