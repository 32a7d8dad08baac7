package com.android.providers.contacts.util;

/**
 * Lets a search typed with Hangul initial consonants find names: each initial consonant of the
 * pattern becomes a class of itself and every syllable that starts with it ("ㄱ" matches "김").
 */
public class KoreanPatternHelper {
    /** Compatibility jamo of the 19 initials, in the order of the syllable table. */
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final int SYLLABLE_BASE = 0xAC00;
    private static final int SYLLABLES_PER_INITIAL = 21 * 28;

    /** The regular expression for the (already escaped) pattern. */
    public static String getPattern(String regex) {
        StringBuilder sb = new StringBuilder(regex.length());
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c == '\\' && i + 1 < regex.length()) {
                sb.append(c).append(regex.charAt(++i));
                continue;
            }
            int initial = INITIALS.indexOf(c);
            if (initial < 0) {
                sb.append(c);
                continue;
            }
            char first = (char) (SYLLABLE_BASE + initial * SYLLABLES_PER_INITIAL);
            char last = (char) (first + SYLLABLES_PER_INITIAL - 1);
            sb.append('[').append(c).append(first).append('-').append(last).append(']');
        }
        return sb.toString();
    }
}
