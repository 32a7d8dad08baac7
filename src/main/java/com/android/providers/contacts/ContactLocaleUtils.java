package com.android.providers.contacts;

import android.icu.text.AlphabeticIndex;

import java.util.Locale;

/**
 * The phonebook bucket (index label) of a name for the current locale, from the platform's ICU
 * alphabetic index, with the Latin labels added so that Latin names get their letter everywhere.
 */
public class ContactLocaleUtils {
    private static ContactLocaleUtils sSingleton;

    private final Locale mLocale;
    private final AlphabeticIndex.ImmutableIndex<String> mIndex;

    private ContactLocaleUtils(Locale locale) {
        mLocale = locale;
        mIndex = new AlphabeticIndex<String>(locale).addLabels(Locale.ENGLISH)
                .buildImmutableIndex();
    }

    /** The instance for the current default locale; a change of locale makes a new one. */
    public static synchronized ContactLocaleUtils getInstance() {
        Locale locale = Locale.getDefault();
        if (sSingleton == null || !sSingleton.mLocale.equals(locale)) {
            sSingleton = new ContactLocaleUtils(locale);
        }
        return sSingleton;
    }

    public int getBucketIndex(String name) {
        return mIndex.getBucketIndex(name == null ? "" : name);
    }
}
