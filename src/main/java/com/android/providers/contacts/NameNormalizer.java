package com.android.providers.contacts;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The form of a name that name lookups compare: lower case, accents dropped, letters and digits
 * only, so "José-Luis" and "jose luis" normalize alike.
 */
public class NameNormalizer {

    public static String normalize(String name) {
        String decomposed = Normalizer.normalize(name, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
