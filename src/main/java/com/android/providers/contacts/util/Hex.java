package com.android.providers.contacts.util;

/**
 * Hexadecimal text to bytes.
 */
public class Hex {
    /** Two hex digits per byte, either case; an odd length or another character is refused. */
    public static byte[] decodeHex(String hex) {
        int length = hex.length();
        if ((length & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters: " + hex);
        }
        byte[] out = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            out[i / 2] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
