/*
 * Holds process-wide feature flags for the contacts provider. init reads the region, chipset,
 * modem count, system features and feature settings once, and stores them in public static fields
 * that the is... methods only read afterwards. Until init runs, each flag keeps its field default.
 * Because one try block wraps all of init, an exception part way through leaves the remaining
 * flags at their defaults. Preset and SDN slot lookups read settings on each call instead.
 */
package com.galdavik.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.AppFeatureUtils;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.util.CustomizeContactManagerUtils;
import com.galdavik.util.LanguageUtils;
import com.oplus.content.OplusFeatureConfigManager;

import java.util.List;

public final class FeatureOption {
    public static final String PERSIST_SYS_REGION = "persist.sys.oplus.region";
    public static boolean VERSION_CN;
    public static boolean VERSION_US;
    /**
     * Defaults to true and is re-read only when init takes the VERSION_US branch.
     */
    public static boolean CUSTOMIZE_CONTACTS_INSTALLED = true;
    public static boolean IS_NEED_REGISTER_PRESET_CONTACTS_LISTENER = false;
    public static boolean IS_NEED_REMOVE_PRESET_CONTACTS = false;
    public static boolean SUPPORT_MTK_GEMINI = false;
    public static boolean SUPPORT_QUALCOMM_GEMINI = false;
    public static boolean MTK_PLATFORM = false;
    public static boolean QUALCOMM_PLATFORM = false;
    public static boolean GOOGLE_FEATURE_SIM_WRITE = false;
    public static boolean IS_NEED_SIM_CONTACTS_FEATURE = false;
    public static boolean IS_NEED_SDN_CONTACTS_FEATURE = false;
    public static boolean QUALCOMM_SUPPORT_SIM_CONTACTS = false;
    public static boolean HIDE_SIM_CONTACTS_PHONE_TYPE = false;
    public static boolean SHIELD_INSERT_CONTACTS_STATISTICS = false;
    public static boolean IS_SUPPORT_OMOJI = false;
    public static boolean DEBUG = ContactLogUtil.DEBUG;
    private static final int GEMINI_1 = 1;
    private static final int GEMINI_2 = 2;
    private static final String MTK_PLATFORM_PATTERN = "mt[0-9]*";
    private static final String QUALCOMM_PLATFORM_PATTERN = "qcom";
    private static final String TAG = "FeatureOption";
    /**
     * Parts of the phone_lookup_customize setting: index 0 is the number to match, 1 the
     * replacement and an optional 2 the country ISO. Stays null when the setting is empty or init
     * skips it.
     */
    private static String[] sPhoneLookups;
    private static String OMOJI_PACKAGE_NAME = "com.oplus.omoji";

    public static void init(Context context) {
        Log.d(TAG, "FeatureOption begin");
        try {
            ContentResolver resolver = context.getContentResolver();
            PackageManager packageManager = context.getPackageManager();
            // isTargetRegion only compares its argument with "export", ignoring case. VERSION_US
            // is its negation, so exactly one region flag is true after this point.
            VERSION_CN = isTargetRegion("domestic");
            VERSION_US = !VERSION_CN;
            Log.d(TAG, "ContactsProvider init VERSION_US=" + VERSION_US);
            if (VERSION_US) {
                CUSTOMIZE_CONTACTS_INSTALLED = ContactsProviderUtils.isCustomizedContactsInstalled(context);
                IS_NEED_REGISTER_PRESET_CONTACTS_LISTENER = AppFeatureUtils.isFeatureSupport(resolver,
                        "com.android.providers.contacts.is_need_register_preset_contacts_listener");
                List<String> removeContactList = AppFeatureUtils.getStringList(resolver,
                        "com.android.providers.contacts.remove_preset_contacts");
                // Covers both a null and an empty list; this flag is only ever switched on here.
                if (removeContactList != null && !removeContactList.isEmpty()) {
                    IS_NEED_REMOVE_PRESET_CONTACTS = true;
                }
                initPhoneLookupNumber(resolver);
            }
            MTK_PLATFORM = isHardWareVendorMediaTek();
            QUALCOMM_PLATFORM = isHardWareVendorQualcomm();
            // The Gemini flags require exactly two active modems, so a single-modem device leaves
            // both false even on a matching chipset.
            int simCount = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getActiveModemCount();
            SUPPORT_MTK_GEMINI = MTK_PLATFORM && (simCount == GEMINI_2);
            SUPPORT_QUALCOMM_GEMINI = QUALCOMM_PLATFORM && (simCount == GEMINI_2);
            GOOGLE_FEATURE_SIM_WRITE = packageManager.hasSystemFeature("com.google.android.contacts.feature.SIM_WRITE");
            IS_NEED_SIM_CONTACTS_FEATURE = AppFeatureUtils.isFeatureSupport(resolver,
                    "com.android.providers.contacts.is_need_sim_contacts");
            IS_NEED_SDN_CONTACTS_FEATURE = AppFeatureUtils.isFeatureSupport(resolver,
                    "com.android.providers.contacts.is_need_register_sdn_listener");
            QUALCOMM_SUPPORT_SIM_CONTACTS = OplusFeatureConfigManager.getInstance()
                    .hasFeature("oplus.software.radio.sim_contacts_support");
            SHIELD_INSERT_CONTACTS_STATISTICS = AppFeatureUtils.isFeatureSupport(resolver,
                    "com.android.providers.contacts.shield_insert_contacts_statistics");
            HIDE_SIM_CONTACTS_PHONE_TYPE = AppFeatureUtils.isFeatureSupport(resolver,
                    "com.android.providers.contacts.hide_sim_contacts_phone_type");
            IS_SUPPORT_OMOJI = isSupportOmoji(context);
            LanguageUtils.initLocalSwitch();
        } catch (Throwable t) {
            Log.d(TAG, "FeatureOption init exception" + t);
        }
        Log.d(TAG, "FeatureOption end");
    }

    private static void initPhoneLookupNumber(ContentResolver resolver) {
        String phoneLookupStr = AppFeatureUtils.getString(resolver,
                "com.android.providers.contacts.phone_lookup_customize", "");
        if (!TextUtils.isEmpty(phoneLookupStr)) {
            // The pipe is escaped because split takes a regex. For example, "112|911|us" yields
            // three parts, while a value with no pipe yields one part that never matches.
            sPhoneLookups = phoneLookupStr.split("\\|");
        }
    }

    /**
     * With two parts the country is ignored. With three or more, countryIso must also match
     * case-sensitively, so parts [112, 911, us] convert 112 for "us" but not for "US". Anything
     * else returns null.
     */
    public static String getConvertPhoneLookupNumber(String number, String countryIso) {
        if (sPhoneLookups != null && sPhoneLookups.length == 2 && TextUtils.equals(sPhoneLookups[0], number)) {
            return sPhoneLookups[1];
        }
        if (sPhoneLookups != null && sPhoneLookups.length > 2 && TextUtils.equals(sPhoneLookups[0], number)
                && TextUtils.equals(sPhoneLookups[2], countryIso)) {
            return sPhoneLookups[1];
        }
        return null;
    }

    public static boolean isHideCallLog(Context context) {
        if (context == null) {
            return false;
        }
        // The call log is hidden only when the forbid capability is enabled and its switch is on.
        if (!CustomizeContactManagerUtils.INSTANCE.isForbidCallLogEnable(context)) {
            return false;
        }
        return CustomizeContactManagerUtils.INSTANCE.isForbidCallLogSwitch(context);
    }

    public static boolean isHardWareVendorQualcomm() {
        // String.matches needs the whole HARDWARE string to match, so only exactly "qcom" counts
        // here, and the MediaTek pattern accepts "mt" plus digits only, such as "mt6765".
        return Build.HARDWARE.matches(QUALCOMM_PLATFORM_PATTERN);
    }

    public static boolean isHardWareVendorMediaTek() {
        return Build.HARDWARE.matches(MTK_PLATFORM_PATTERN);
    }

    public static boolean isSupportMtkGemini() {
        return SUPPORT_MTK_GEMINI;
    }

    public static boolean isSupportQualcommGemini() {
        return SUPPORT_QUALCOMM_GEMINI;
    }

    public static boolean isMtkPlatform() {
        return MTK_PLATFORM;
    }

    public static boolean isGeminiSupported() {
        return SUPPORT_MTK_GEMINI || SUPPORT_QUALCOMM_GEMINI;
    }

    public static boolean isRegisterSimContactsListener() {
        // For the one brand and product checked here the chipset condition is dropped. Every other
        // device also needs MediaTek hardware or the sim_contacts_support platform feature.
        if (ContactsProviderUtils.isRealmeBrand() && "RMX3081".equals(ContactsProviderUtils.getProductName())) {
            return GOOGLE_FEATURE_SIM_WRITE && IS_NEED_SIM_CONTACTS_FEATURE;
        }
        return GOOGLE_FEATURE_SIM_WRITE && IS_NEED_SIM_CONTACTS_FEATURE && (MTK_PLATFORM || QUALCOMM_SUPPORT_SIM_CONTACTS);
    }

    public static boolean isRegisterSdnContactsListener() {
        return GOOGLE_FEATURE_SIM_WRITE && IS_NEED_SDN_CONTACTS_FEATURE;
    }

    public static boolean isRegisterPresetContactsListener() {
        return IS_NEED_REGISTER_PRESET_CONTACTS_LISTENER;
    }

    public static boolean isNeedHideSimContactsPhoneType() {
        return HIDE_SIM_CONTACTS_PHONE_TYPE;
    }

    private static boolean isTargetRegion(String target) {
        return "export".equalsIgnoreCase(target);
    }

    /**
     * A slotId of 0 or more reads that SIM slot's preset_contacts value, and -1 or less reads the
     * shared value. Both default to the empty string.
     */
    public static String loadPresetContactListFromFeature(Context context, int slotId) {
        if (context == null) {
            return null;
        } else if (slotId > -1) {
            return AppFeatureUtils.getStringBySlotId(context.getContentResolver(),
                    "com.android.providers.contacts.preset_contacts", "", slotId);
        } else {
            return AppFeatureUtils.getString(context.getContentResolver(),
                    "com.android.providers.contacts.preset_contacts", "");
        }
    }

    public static boolean isSupportLoadSdnContactsFeature(Context context, int slotId) {
        if (context == null) {
            return false;
        }
        return AppFeatureUtils.isFeatureSupportBySlotId(
                context.getContentResolver(), "com.android.providers.contacts.load_sdn_contacts", slotId);
    }

    /**
     * MATCH_SYSTEM_ONLY limits the lookup to system-installed apps, so a user-installed package of
     * that name does not count. A missing package gives false.
     */
    private static boolean isSupportOmoji(Context context) {
        ApplicationInfo in = null;
        try {
            in = context.getPackageManager().getApplicationInfo(
                    OMOJI_PACKAGE_NAME, PackageManager.MATCH_SYSTEM_ONLY);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isSupportOmoji: " + e);
        }
        return (in != null);
    }
}
