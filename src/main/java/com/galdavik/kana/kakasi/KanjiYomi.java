package com.galdavik.kana.kakasi;

import android.icu.text.Transliterator;

/**
 * One dictionary reading: kanji holds the characters that follow the looked-up kanji, yomi their
 * hiragana reading, and type the okurigana class (0 or a space for none, else the first letter of
 * the romaji of the kana that must follow, a vowel standing for any vowel). Ordered longest first.
 */
class KanjiYomi implements Comparable<KanjiYomi> {
    private static Transliterator sKanaToLatin;

    private final String mKanji;
    private final String mYomi;
    private final char mType;

    KanjiYomi(String kanji, String yomi, char type) {
        mKanji = kanji;
        mYomi = yomi;
        mType = type;
    }

    private boolean hasOkurigana() {
        return mType != 0 && mType != ' ';
    }

    /** How many characters after the looked-up kanji this reading consumes. */
    int getLength() {
        return mKanji.length() + (hasOkurigana() ? 1 : 0);
    }

    /**
     * The reading when the text after the looked-up kanji starts with this entry's characters (and
     * its okurigana, which then ends the reading), else null.
     */
    String getYomiFor(String following) {
        if (following == null || !following.startsWith(mKanji)) {
            return null;
        }
        if (!hasOkurigana()) {
            return mYomi;
        }
        if (following.length() <= mKanji.length()) {
            return null;
        }
        char kana = following.charAt(mKanji.length());
        if (Character.UnicodeBlock.of(kana) != Character.UnicodeBlock.HIRAGANA) {
            return null;
        }
        String romaji = kanaToLatin().transliterate(String.valueOf(kana));
        if (romaji.isEmpty()) {
            return null;
        }
        char first = romaji.charAt(0);
        boolean matches = first == mType
                || ("aiueo".indexOf(first) >= 0 && "aiueo".indexOf(mType) >= 0);
        return matches ? mYomi + kana : null;
    }

    private static synchronized Transliterator kanaToLatin() {
        if (sKanaToLatin == null) {
            sKanaToLatin = Transliterator.getInstance("Hiragana-Latin");
        }
        return sKanaToLatin;
    }

    @Override
    public int compareTo(KanjiYomi other) {
        int byLength = other.getLength() - getLength();
        if (byLength != 0) {
            return byLength;
        }
        int byKanji = mKanji.compareTo(other.mKanji);
        if (byKanji != 0) {
            return byKanji;
        }
        int byYomi = mYomi.compareTo(other.mYomi);
        return byYomi != 0 ? byYomi : mType - other.mType;
    }
}
