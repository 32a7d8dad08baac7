package com.android.providers.contacts;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Splits a name into tokens: runs of Latin characters, one pinyin token for each Chinese
 * character (its reading in upper case, from the platform's ICU transliterator), and runs of
 * anything else.
 */
public class HanziToPinyin {
    private static HanziToPinyin sInstance;
    private final Transliterator mHanToLatin;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> getTokens(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (TextUtils.isEmpty(input)) {
            return tokens;
        }
        StringBuilder sb = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                addToken(sb, tokens, runType);
                String reading = mHanToLatin.transliterate(String.valueOf(c)).trim();
                if (reading.isEmpty() || reading.charAt(0) == c) {
                    tokens.add(new Token(Token.UNKNOWN, String.valueOf(c), String.valueOf(c)));
                } else {
                    tokens.add(new Token(Token.PINYIN, String.valueOf(c), reading));
                }
            } else if (c == ' ') {
                addToken(sb, tokens, runType);
            } else {
                int type = c < 0x250 ? Token.LATIN : Token.UNKNOWN;
                if (type != runType) {
                    addToken(sb, tokens, runType);
                    runType = type;
                }
                sb.append(c);
            }
        }
        addToken(sb, tokens, runType);
        return tokens;
    }

    private static void addToken(StringBuilder sb, ArrayList<Token> tokens, int type) {
        if (sb.length() > 0) {
            String text = sb.toString();
            tokens.add(new Token(type, text, text));
            sb.setLength(0);
        }
    }
}
