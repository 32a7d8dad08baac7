package com.android.providers.contacts.util;

/**
 * Writes Hangul in Latin letters by the Revised Romanization, syllable by syllable (initial,
 * vowel, final); other characters pass as they are.
 */
public class HanguleToAlphabet {
    private static final int SYLLABLE_BASE = 0xAC00;
    private static final int SYLLABLE_LAST = 0xD7A3;
    private static final String[] INITIALS = {"g", "kk", "n", "d", "tt", "r", "m", "b", "pp",
            "s", "ss", "", "j", "jj", "ch", "k", "t", "p", "h"};
    private static final String[] VOWELS = {"a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o",
            "wa", "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i"};
    private static final String[] FINALS = {"", "k", "k", "k", "n", "n", "n", "t", "l", "k", "m",
            "l", "l", "l", "p", "l", "m", "p", "p", "t", "t", "ng", "t", "t", "k", "t", "p", "t"};

    public String trasfer(String hangul) {
        StringBuilder sb = new StringBuilder(hangul.length() * 3);
        for (int i = 0; i < hangul.length(); i++) {
            char c = hangul.charAt(i);
            if (c < SYLLABLE_BASE || c > SYLLABLE_LAST) {
                sb.append(c);
                continue;
            }
            int index = c - SYLLABLE_BASE;
            sb.append(INITIALS[index / (21 * 28)])
                    .append(VOWELS[(index / 28) % 21])
                    .append(FINALS[index % 28]);
        }
        return sb.toString();
    }
}
