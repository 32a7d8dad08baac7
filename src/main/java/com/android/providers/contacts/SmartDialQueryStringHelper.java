package com.android.providers.contacts;

/**
 * Common class of SmartDial plugin feature.
 * Provide common string-related functions for using.
 */
class SmartDialQueryStringHelper {
    /**
     * The function will return string "S" when receive string "*", and will
     * return string "P" when receive string "+".
     */
    public static String getReplaceAsterisk(String data) {
        // Return the replaced string ( outData ) if we have find '*' in data.
        final char[] DIAL_CHARS_SEARCH = {
                '*', '+'
        };
        final char[] DIAL_CHARS_REPLACE = {
                'S', 'P'
        };
        // Only '*' and '+' are mapped; every other character is copied unchanged, e.g. "*12+3"
        // becomes "S12P3". An empty string returns empty, and null data throws
        // NullPointerException.
        char[] chArray = data.toCharArray();
        int n = chArray.length;
        String outData = null;
        for (int i = 0; i < n; i++) {
            if (Character.valueOf(DIAL_CHARS_SEARCH[0]).charValue() == data.charAt(i)) {
                chArray[i] = DIAL_CHARS_REPLACE[0];
            } else if (Character.valueOf(DIAL_CHARS_SEARCH[1]).charValue() == data.charAt(i)) {
                chArray[i] = DIAL_CHARS_REPLACE[1];
            }
        }
        outData = new String(chArray);
        return outData;
    }
}
