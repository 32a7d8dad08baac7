package com.galdavik.util

import android.util.Log
import com.galdavik.providers.FeatureOption
import java.util.Locale
import java.util.MissingResourceException

/**
 * The need* checks read a cached tag, not the live locale, so initLocalSwitch must run again after
 * the locale changes.
 */
object LanguageUtils {

    // String containing the language tag of the default locale. (Default is en-US)
    private var languageTag: String = Language.EN_US

    object Language {
        const val EN_US = "en-US"
        const val EN = "en"
        const val ZH_CN = "zh-CN"
        const val ZH_HANT_TW = "zh-Hant-TW"
        const val ZH_TW = "zh-TW"
        const val TH = "th"
        const val VI = "vi"
        const val RU = "ru"
        const val ID = "id"
        const val JA = "ja"
        const val UK = "uk"
        const val ZH_HANS = "zh-Hans"
    }

    /**
     * Get the current default locale when set.
     * 初始化当前语言
     */
    @JvmStatic
    fun initLocalSwitch() {
        // Until this first runs, every check sees en-US.
        languageTag = getCurrentLanguageTag()
    }

    /**
     * Get LanguageTag.
     * 获取当前语言标签
     * @return the language tag of language
     */
    @JvmStatic
    fun getCurrentLanguageTag(): String {
        return try {
            // If the tag cannot be built, the fallback is en-US.
            Locale.getDefault().toLanguageTag()
        } catch (e: MissingResourceException) {
            Log.e("ContactsPerf", "java.util.MissingResourceException: $e")
            Language.EN_US
        }
        /*Note: if locale is changed, you should call initLocalSwitch() to
         * Init the current languageTag*/
    }

    /**
     * Check whether need to check by Pinyin when searching.
     * 中文版,中文语言下,英文语言下开启拼音搜索.
     */
    @JvmStatic
    fun needPinyinFun(): Boolean {
    // Pinyin is on for any CN build, for zh-CN in any case, or for tags starting with zh-Hans or
    // en. The prefix tests are case-sensitive, and "en" matches "en-US" and "en-GB" alike.
    return FeatureOption.VERSION_CN || languageTag.equals(Language.ZH_CN, ignoreCase = true)
     || languageTag.startsWith(Language.ZH_HANS) || languageTag.startsWith(Language.EN)
    }

    /**
     * Checks whether Zhuyin search is needed.
     * For US version, with a Taiwan traditional Chinese language tag
     */
    @JvmStatic
    fun needZhuyinFun(): Boolean {
        // Only an exact match counts, so zh-Hant-HK gets no Zhuyin search.
        return FeatureOption.VERSION_US && (languageTag.equals(Language.ZH_TW, ignoreCase = true) || languageTag.equals(Language.ZH_HANT_TW, ignoreCase = true))
    }
    
    /**
     * Checks whether Thai search is needed.
     * For US version, with a Thai language tag
     */
    @JvmStatic
    fun needThaiSearch(): Boolean {
        // The prefix test accepts both "th" and "th-TH"; the checks below use the same pattern.
        return FeatureOption.VERSION_US && languageTag.startsWith(Language.TH)
    }
    
    /**
     * Checks whether Vietnamese search is needed.
     * For US version, with a VI language tag
     */
    @JvmStatic
    fun needVietnamSearch(): Boolean {
        return FeatureOption.VERSION_US && languageTag.startsWith(Language.VI)
    }

    /**
     * Checks whether Russian search is needed.
     * For US version, with a RU language tag
     */
     @JvmStatic
    fun needRussianSearch(): Boolean {
        return FeatureOption.VERSION_US && languageTag.startsWith(Language.RU)
    }

    /**
     * Checks whether Indonesian search is needed.
     * For US version, with an Indonesian language tag
     */
    @JvmStatic
    fun needIndonesianSearch(): Boolean {
        return FeatureOption.VERSION_US && languageTag.startsWith(Language.ID)
    }

    /**
     * Support Japanese Kana
     */
    @JvmStatic
    fun isSupportKana(): Boolean {
        return FeatureOption.VERSION_US && languageTag.startsWith(Language.JA)
    }

    /**
     * Checks whether Ukrainian search is needed.
     * For US version, with a UK language tag
     */
    @JvmStatic
    fun needUkrainianSearch(): Boolean {
        return FeatureOption.VERSION_US && languageTag.startsWith(Language.UK)
    }
}
