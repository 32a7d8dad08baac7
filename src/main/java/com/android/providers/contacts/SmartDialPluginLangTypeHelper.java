/*
 * Maps the default JVM locale to the names of the lookup, suggest and cache tables, and to a
 * numeric locale code. Each getter re-reads Locale.getDefault() on every call and stores the
 * result in its field, so the names follow locale changes at run time. Only getLocale first passes
 * the locale through a remapping read from system properties.
 */
package com.android.providers.contacts;

import android.content.res.Configuration;
import android.os.SystemProperties;

import java.util.Locale;

class SmartDialPluginLangTypeHelper {
	
	protected String mLangType = "dialerlookup";
	protected String mLangTypeForSuggest = "lookupSuggest";
	protected String mLangTypeForCache = "lookupCache";
	
	private Configuration mConfig = new Configuration();
	
	public String getLangType() {
		
		Locale mOriginalLocale = mConfig.locale;
		String mCurrnetLanguage = Locale.getDefault().toString();
		if (mCurrnetLanguage.equals("zh_TW")) {
			mLangType = "dialerlookupTWN";
		} else if (mCurrnetLanguage.equals("zh_CN")) {
			mLangType = "dialerlookupCHN";
		} else if (mCurrnetLanguage.equals("ru_RU")) {
			// Only the lookup table has a ru_RU variant; for ru_RU the suggest and cache getters
			// fall back to the default tables.
			mLangType = "dialerlookupRUSSIAN";
		} else {
			mLangType = "dialerlookup";
		}
		return mLangType;
	}
	
	public String getLangTypeForSuggest() {
		
		Locale mOriginalLocale = mConfig.locale;
		String mCurrnetLanguage = Locale.getDefault().toString();
		if (mCurrnetLanguage.equals("zh_TW")) {
			mLangTypeForSuggest = "lookupSuggestTWN";
		} else if (mCurrnetLanguage.equals("zh_CN")) {
			mLangTypeForSuggest = "lookupSuggestCHN";
		} else {
			mLangTypeForSuggest = "lookupSuggest";
		}
		return mLangTypeForSuggest;
	}
	
	public String getLangTypeForCache() {
		
		Locale mOriginalLocale = mConfig.locale;
		String mCurrnetLanguage = Locale.getDefault().toString();
		if (mCurrnetLanguage.equals("zh_TW")) {
			mLangTypeForCache = "lookupCacheTWN";
		} else if (mCurrnetLanguage.equals("zh_CN")) {
			mLangTypeForCache = "lookupCacheCHN";
		} else {
			mLangTypeForCache = "lookupCache";
		}
		return mLangTypeForCache;
	}

	/**
	 * Returns 1 for zh_TW, 2 for zh_CN, 3 for ru_RU and 0 otherwise, after changeLocale has been
	 * applied.
	 */
	public int getLocale() {
		Locale mOriginalLocale = mConfig.locale;
		String mCurrnetLanguage = Locale.getDefault().toString();
		mCurrnetLanguage = changeLocale(mCurrnetLanguage);
		int mResult;
		if (mCurrnetLanguage.equals("zh_TW")) {
			mResult = 1;
		} else if (mCurrnetLanguage.equals("zh_CN")) {
			mResult = 2;
		} else   if (mCurrnetLanguage.equals("ru_RU")) {
			mResult = 3;
		}else {
			mResult = 0;
		}
		return mResult;
	}
	
    /**
     * If the locale string equals ro.smartdial.mode_old, it is replaced by ro.smartdial.mode_new.
     * For example, with mode_old "en_US" and mode_new "zh_TW", getLocale returns 1 under en_US.
     */
    private String changeLocale(String mCurrnetLanguage) {
		
		String mResult = mCurrnetLanguage;
		
		String changeOld = SystemProperties.get("ro.smartdial.mode_old");
		String changeNew = SystemProperties.get("ro.smartdial.mode_new");

		if (mCurrnetLanguage.equals(changeOld)) {
			mResult = changeNew;
		}
		
		return mResult;
	}
}
