/*
 * Reads the contact.log.switch system setting and copies the resulting flag into the static DEBUG
 * fields of many provider classes, so one setting turns their logging on or off together. DEBUG
 * becomes true only when the setting holds 1, and a missing setting falls back to 0. init simply
 * calls resetDebug. resetDebug can be called again after the setting changes, because the classes
 * see a new value only when it runs.
 */
package com.android.providers.oppoExt;

import android.content.Context;
import android.provider.Settings;

import com.android.providers.contacts.AbstractContactsProvider;
import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactLocaleUtils;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.contacts.HanziToPinyin;
import com.android.providers.contacts.aggregation.ContactAggregator;
import com.android.providers.contacts.aggregation.util.ContactMatcher;
import com.android.providers.contacts.debug.ContactsDumpActivity;

/** 用于控制打日志的开关*/
public class OppoContactLogUtil {

    public static boolean DEBUG = false;
    /**
     * resetDebug leaves this flag unchanged.
     */
    public static boolean NEARME_DEBUG = true;
    public static String CONTACT_LOG_SWITCH = "contact.log.switch";
    public static void init(Context context) {
        resetDebug(context);
    }
    public static void resetDebug(Context context) {
        DEBUG = Settings.System.getInt(context.getContentResolver(),
                CONTACT_LOG_SWITCH, 0) == 1;
        // Each assignment copies the current value once. Classes not listed here keep their own
        // DEBUG value.
        AbstractContactsProvider.DEBUG = DEBUG;
        ContactAggregator.DEBUG = DEBUG;
        ContactMatcher.DEBUG = DEBUG;
        CallLogProvider.DEBUG = DEBUG;
        ContactLocaleUtils.DEBUG = DEBUG;
        ContactsProvider2.DEBUG = DEBUG;
        ContactsDumpActivity.DEBUG = DEBUG;
        HanziToPinyin.DEBUG = DEBUG;
        OppoCallLogSearchSupport.DEBUG = DEBUG;
        OppoDialpadFastSearchCache.DEBUG = DEBUG;
        OppoSpecialSearchCache.DEBUG = DEBUG;
        OppoSearchTableHelper.DEBUG = DEBUG;
        OppoGroupMemberQueryHelper.DEBUG = DEBUG;
        OppoPrivateContactUtil.DEBUG = DEBUG;
        OppoPrivateProviderSwitchReceiver.DEBUG = DEBUG;
    }
}
