// Stand-in for the vendor's text library (com.amazon.ebook.util.text): BCP 47 language tags to locales.
package com.amazon.ebook.util.text;

import java.util.Locale;

public final class LanguageTag {
    public static Locale toLocale(String languageTag) {
        return Locale.forLanguageTag(languageTag);
    }
}
