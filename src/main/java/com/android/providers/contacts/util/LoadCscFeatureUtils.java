/*
 * Reads a set of device configuration flags from CscFeature once and exposes them through a lazily
 * created singleton. getInstance creates the instance on its first call and runs setCscFeature,
 * which fills the static fields that the instance getters return; until then those fields hold
 * their declared defaults. A few getters instead read their flag on every call, and one returns a
 * fixed value.
 */
package com.android.providers.contacts.util;

import android.telephony.PhoneNumberUtils;
import android.util.secutil.Log;

import com.samsung.android.telephony.MultiSimManager;
import com.sec.android.app.CscFeature;

public class LoadCscFeatureUtils {
    /**
     * Set on the first getInstance call and reused after that.
     */
    private static LoadCscFeatureUtils sLoadCscFeatureUtils = null;

    static boolean mEnableAAB = false;
    static boolean mEnableSearchNameIgnoringCommonPrefix = false;
    static int mMinMatch;
    static boolean mEnableSupportFuzzySearch = false;
    static boolean mEnableSupportChineseDigitNameSearch = false;
    static boolean mEnableSupportMultiPinyinSearch = false;
    static boolean mDisableEmergencyGroup = false;
    /**
     * Raw fuzzy-search setting string, kept even when it matches neither value that turns on
     * mEnableSupportFuzzySearch.
     */
    static String mFuzzySearchType = "NONE";
    /**
     * Used only until setCscFeature overwrites it with the configured integer.
     */
    static int mNameLengthLimit = 1000;
    static boolean mEnableStrokeBPMF = false;
    static boolean mEnableSmartContact = false;
    static boolean mDisablePhoneNumberFormatting = false;
    static boolean mEnableLogsTimeBase = false;
    static boolean mEnableMultiSimContacts = false;
    static String mPackageNameOfContacts = null;
    static String mOpStyleVariation = "";
    private static String mConfigReplaceLabelSet = "default";
    /**
     * True only when the operator style variation equals one of four listed codes.
     */
    private static boolean mIsOpStyleKOR;

    /**
     * Lazily creates the singleton and loads all flags before logging a subset of them; later
     * calls return the same instance without rereading the configuration.
     */
    public static LoadCscFeatureUtils getInstance() {
        if (null == sLoadCscFeatureUtils) {
            sLoadCscFeatureUtils = new LoadCscFeatureUtils();
            setCscFeature();
            Log.secD("LoadCscFeatureUtils", "EnableSupportAAB = " + mEnableAAB);
            Log.secD("LoadCscFeatureUtils",
                    "EnableSearchNameIgnoringCommonPrefix = "
                            + mEnableSearchNameIgnoringCommonPrefix);
            Log.secD("LoadCscFeatureUtils",
                    "EnableSupportFuzzySearch = " + mEnableSupportFuzzySearch);
            Log.secD("LoadCscFeatureUtils",
                    "EnableSupportChineseDigitNameSearch = "
                            + mEnableSupportChineseDigitNameSearch);
            Log.secD("LoadCscFeatureUtils", "DisableEmergencyGroup = " + mDisableEmergencyGroup);
            Log.secD("LoadCscFeatureUtils",
                    "EnableSupportMultiPinyinSearch = " + mEnableSupportMultiPinyinSearch);
            Log.secD("LoadCscFeatureUtils", "MinMatch = " + mMinMatch);
            Log.secD("LoadCscFeatureUtils", "mEnableStrokeBPMF = " + mEnableStrokeBPMF);
        }

        return sLoadCscFeatureUtils;
    }

    /**
     * Public and static, so calling it again rereads every flag into the shared static fields and
     * affects every caller.
     */
    public static void setCscFeature() {
        final CscFeature cscFeature = CscFeature.getInstance();

        mEnableAAB = cscFeature.getEnableStatus(
                                            "CscFeature_Contact_EnableAAB");
        mEnableSearchNameIgnoringCommonPrefix = cscFeature.getEnableStatus(
                                            "CscFeature_Contact_SearchNameIgnoringCommonPrefix");
        // Fuzzy search is on when the setting equals either of two values; any other string,
        // including NONE, leaves it off.
        mEnableSupportFuzzySearch = (cscFeature.getString(
                                            "CscFeature_Contact_EnablePuzzySearch").equals(
                                            "CHNCDMA")
                || cscFeature.getString(
                                            "CscFeature_Contact_EnablePuzzySearch").equals(
                                            "CHNGSM"));
        mEnableSupportChineseDigitNameSearch = cscFeature.getEnableStatus(
                                            "CscFeature_Contact_SeparateLookupTable4ChinaDialerSearch");

        mEnableSupportMultiPinyinSearch =  cscFeature.getEnableStatus(
                                            "CscFeature_Contact_EnableMultiplePinyinSearch");

        mDisableEmergencyGroup = cscFeature.getEnableStatus(
                                            "CscFeature_Contact_DisableEmergencyGroup");

        mFuzzySearchType = cscFeature.getString(
                                            "CscFeature_Contact_EnablePuzzySearch");

        // Overwrites the 1000 default with whatever integer the configuration returns.
        mNameLengthLimit = cscFeature.getInteger(
                                            "CscFeature_Contact_LimitNameLength");

        // One flag covers both sort options: it is true if either the stroke or the BPMF sort list
        // is enabled.
        mEnableStrokeBPMF = (cscFeature.getEnableStatus(
                                            "CscFeature_Contact_EnableStrokeSortList") || cscFeature
                .getEnableStatus("CscFeature_Contact_EnableBPMFSortList"));

        mMinMatch = PhoneNumberUtils.getMinMatchForTest();

        mEnableSmartContact = cscFeature.getEnableStatus(
                                             "CscFeature_Contact_EnableClassifyContactsOnMap");

        mDisablePhoneNumberFormatting = cscFeature.getEnableStatus(
                                             "CscFeature_Common_DisablePhoneNumberFormatting");

        mEnableLogsTimeBase = "RoamingTimeZone"
                .equals(cscFeature.getString("CscFeature_Contact_ConfigLogsTimeBase"));

        // More than one SIM slot means multi-SIM support, so a single-slot device gives false.
        mEnableMultiSimContacts = MultiSimManager.getSimSlotCount() > 1;

        // An empty replacement setting falls back to com.android.contacts; otherwise the
        // configured package name is used.
        mPackageNameOfContacts = CscFeature.getInstance()
            .getString("CscFeature_Contact_ReplacePackageAs").equals("") ?
                                    "com.android.contacts" :
                                    CscFeature.getInstance()
                                        .getString("CscFeature_Contact_ReplacePackageAs");

        mOpStyleVariation =
                                    cscFeature.getString(
                                            "CscFeature_Contact_ConfigOpStyleVariation");

        // The second argument is the fallback, matching the field's declared default.
        mConfigReplaceLabelSet = cscFeature.getString(
                                    "CscFeature_Contact_ConfigReplaceLabelSet",
                                            "default");

        // Putting the constant first in each equals call keeps this false, rather than throwing,
        // if the variation string is null.
        mIsOpStyleKOR = "SKT".equals(mOpStyleVariation) ||
                        "KTT".equals(mOpStyleVariation) ||
                        "LGT".equals(mOpStyleVariation) ||
                        "KOO".equals(mOpStyleVariation);
    }

    public boolean isOpStyleKOR() {
        return mIsOpStyleKOR;
    }

    public boolean getEnableSupportAAB() {
        return mEnableAAB;
    }

    public boolean getEnableSearchNameIgnoringCommonPrefix() {
        return mEnableSearchNameIgnoringCommonPrefix;
    }
    public boolean getEnableSupportFuzzySearch() {
        return mEnableSupportFuzzySearch;
    }

    public boolean getEnableSupportChineseDigitNameSearch() {
        return mEnableSupportChineseDigitNameSearch;
    }

    public boolean getEnableMultiPinyinSearch() {
        return mEnableSupportMultiPinyinSearch;
    }

    public int getMinMatch() {
        return mMinMatch;
    }

    public boolean getDisableEmergencyGroup() {
        return mDisableEmergencyGroup;
    }

    /**
     * Reads the flag on every call instead of caching it; SIM contacts are on unless the disable
     * flag is set.
     */
    public boolean isSimDbEnabled() {
        final CscFeature cscFeature = CscFeature.getInstance();
        boolean isDisableSimContacts = cscFeature
                .getEnableStatus("CscFeature_Contact_DisableSIMContacts");
        return (!isDisableSimContacts);
    }

    /**
     * Also read on every call; the logged value is the raw configured count.
     */
    public int getAnrConfigValue() {
        final CscFeature cscFeature = CscFeature.getInstance();

        int anrConfig = cscFeature.getInteger("CscFeature_Contact_ANRConfig");
        Log.secD("LoadCscFeatureUtils", "@@ anr config count : " + anrConfig);

        return anrConfig;
    }

    /**
     * Fixed at 10 regardless of the configuration.
     */
    public int getMaxLinkCount() {
        int maxLinkCount = 10;
        Log.secD("LoadCscFeatureUtils", "@@ max link : " + maxLinkCount);

        return maxLinkCount;
    }
    public String getFuzzySearchType() {
        return mFuzzySearchType;
    }

    public int getNameLengthLimit() {
        return mNameLengthLimit;
    }

    public boolean getEnableSupportStrokeBPMF() {
        return mEnableStrokeBPMF;
    }

    /**
     * Keypad lookup applies only when none of the three Chinese search modes is on, and any one of
     * them turns it off.
     */
    public boolean isDialerKeypadLookupSupport() {
        return !mEnableSupportChineseDigitNameSearch
                && !mEnableSupportFuzzySearch && !mEnableSupportMultiPinyinSearch;
    }

    public boolean getDisablePhoneNumberFormatting() {
        return mDisablePhoneNumberFormatting;
    }

    public boolean getEnableLogsTimeBase() {
        return mEnableLogsTimeBase;
    }

    public boolean getEnableMultiSimContacts() {
        return mEnableMultiSimContacts;
    }

    public String getPackageNameOfContacts() {
        return mPackageNameOfContacts;
    }

    /**
     * Logs at info level on every call, unlike the other getters.
     */
    public String getOpStyleVariation() {
        Log.secI("LoadCscFeatureUtils", "getOpStyleVariation mOpStyleVariation ("
                + mOpStyleVariation + ")");
        return mOpStyleVariation;

    }

    /**
     * Holds "default" until setCscFeature runs, and afterwards the configured label set or that
     * same fallback.
     */
    public String getProductForString() {
        return mConfigReplaceLabelSet;
    }
}
