/*
 * Builds sort keys for contact names on top of SortFriendlyFormat, keeping commas and apostrophes.
 * Each getInstance overload creates a new formatter, and the no-argument one uses the default
 * locale. format removes punctuation, optionally moves articles, adds a CJK prefix, then trims, in
 * that order.
 */
package com.android.providers.contacts;

import com.amazon.ebook.util.text.LanguageTag;
import com.amazon.ebook.util.text.SortFriendlyFormat;
import com.amazon.ebook.util.text.StringUtil;

import java.util.Locale;

public class SortFriendlyContactFormat extends SortFriendlyFormat {
    /**
     * Regex character class of comma and apostrophe, passed to the base constructor as the
     * characters to preserve.
     */
    private static final String CHARS_TO_PRESERVE = "[,\\']";

    public static SortFriendlyContactFormat getInstance() {
        return getInstance(Locale.getDefault(), false);
    }

    public static SortFriendlyContactFormat getInstance(Locale locale) {
        return new SortFriendlyContactFormat(locale, false);
    }

    public static SortFriendlyContactFormat getInstance(String languageTag) {
        return new SortFriendlyContactFormat(LanguageTag.toLocale(languageTag), false);
    }

    public static SortFriendlyContactFormat getInstance(Locale locale, boolean bDontGuessPronounciation)
    {
        return new SortFriendlyContactFormat(locale, bDontGuessPronounciation);
    }

    public static SortFriendlyContactFormat getInstance(String languageTag, boolean bDontGuessPronounciation) {
        return new SortFriendlyContactFormat(LanguageTag.toLocale(languageTag), bDontGuessPronounciation);
    }


    private SortFriendlyContactFormat(Locale locale, boolean bDontGuessPronounciation)
    {
        super(locale, CHARS_TO_PRESERVE, bDontGuessPronounciation);
    }

    public String format(String str)
    {
        return format(str, true);
    }

    public String format(String str, boolean bUseArticles)
    {
        String strFormatted = str;

        // Empty input skips every step and is returned as given.
        if (!StringUtil.isEmpty(strFormatted))
        {
            // First remove punctuation
            strFormatted = removePunctuation(strFormatted);

            // moveArticles gets both the punctuation-stripped text and the untouched input.
            if (bUseArticles)
            {
                // Move articles
                strFormatted = moveArticles(strFormatted, str);
            }

            // Add the CJK prefix
            strFormatted = addCJKPrefix(strFormatted);

            strFormatted = strFormatted.trim();
        }

        return strFormatted;
    }

}
