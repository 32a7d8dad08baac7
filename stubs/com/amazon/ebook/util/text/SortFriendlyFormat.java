// Stand-in for the vendor's text library (com.amazon.ebook.util.text): the steps that turn a title or name into its sort form.
package com.amazon.ebook.util.text;

import java.util.Locale;
import java.util.regex.Pattern;

public class SortFriendlyFormat {
    /** Put before text that starts with a CJK character, so such text sorts after Latin text. */
    protected static final char CJK_PREFIX = '\uFFFE';
    private static final String[] ENGLISH_ARTICLES = {"the ", "an ", "a "};

    protected final Locale mLocale;
    private final Pattern mPreserve;

    protected SortFriendlyFormat(Locale locale, String charsToPreserve, boolean dontGuessPronunciation) {
        mLocale = locale;
        mPreserve = Pattern.compile(charsToPreserve);
    }

    /** Drops punctuation characters other than the ones to preserve. */
    protected String removePunctuation(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int type = Character.getType(c);
            boolean punctuation = type == Character.CONNECTOR_PUNCTUATION
                    || type == Character.DASH_PUNCTUATION || type == Character.START_PUNCTUATION
                    || type == Character.END_PUNCTUATION || type == Character.INITIAL_QUOTE_PUNCTUATION
                    || type == Character.FINAL_QUOTE_PUNCTUATION || type == Character.OTHER_PUNCTUATION;
            if (!punctuation || mPreserve.matcher(String.valueOf(c)).matches()) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** For English, moves a leading article to the end: "The Band" gives "Band, The". */
    protected String moveArticles(String formatted, String original) {
        if (!"en".equals(mLocale.getLanguage())) {
            return formatted;
        }
        String lower = formatted.toLowerCase(Locale.ROOT);
        for (String article : ENGLISH_ARTICLES) {
            if (lower.startsWith(article) && formatted.length() > article.length()) {
                return formatted.substring(article.length()) + ", "
                        + formatted.substring(0, article.length() - 1);
            }
        }
        return formatted;
    }

    protected String addCJKPrefix(String str) {
        if (str.isEmpty()) {
            return str;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(str.codePointAt(0));
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
            return CJK_PREFIX + str;
        }
        return str;
    }
}
