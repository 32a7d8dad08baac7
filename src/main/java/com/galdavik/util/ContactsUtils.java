/*
 * Helpers for the contacts provider: phone-number cleanup and India-style formatting, a check of
 * the system contacts app's metadata that decides whether all data must be recovered from sync,
 * and a data-changed broadcast. The public broadcast method first checks the recover state, device
 * provisioning, and whether the contacts app is present and enabled. It then passes a metadata
 * flag to the private overload, which picks either the contacts app or the cloud app as the
 * receiver.
 */
package com.galdavik.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.ContactsDatabaseFileHelper;

public class ContactsUtils {

    private final static String TAG = "ContactsUtils";
    /**
     * Used both as the metadata key read by needRecoverAllFromSync and as the preference key
     * written by setRecoverAllFromSync.
     */
    private static final String SYNC_DATA_CLEAR = "sync_data_clear";
    // do not clear
    private static final String SYNC_DATA_NOT_CLEAR_VALUE = "0";
    private static final String SYNC_DATA_CLEAR_VALUE = "1";
    /**
     * Metadata key whose value "true" routes the data-changed broadcast to the contacts app
     * instead of the cloud app.
     */
    private static final String SYNC_WITH_CLOUDKIT = "sync_with_cloudkit";

    private static final String CONTACTS_APP_PACKAGE = "com.android.contacts";
    private static final String CONTACTS_APP_ACTION = "com.android.providers.contacts.action.DATA_CHANGED";
    private static final String CONTACTS_APP_PERMISSION = "oplus.permission.OPLUS_COMPONENT_SAFE";
    
    private static final String CLOUD_APP_PACKAGE = "com.heytap.cloud";
    private static final String CLOUD_APP_ACTION = "com.heytap.cloud.action.DATA_CHANGED";
    private static final String CLOUD_APP_PERMISSION = "heytap.permission.cloud.ACCESS_SYNC_SERVICE";

    private static ArraySet<String> mNumberLists = null;

    private static final int CONTACT_ID_INDEX = 0;
    private static final int RAW_CONTACT_ID_INDEX = 1;
    private static final int ACCOUNT_NAME_INDEX = 2;
    private static final int ACCOUNT_TYPE_INDEX = 3;
    private static final int NUMBER_INDEX = 4;

    private static final String WAIT_SYMBOL_AS_STRING = String.valueOf(';');
    private static String QUERY_DAY = "QUERY_DAY";

    /**
     * Keeps digits and the characters + , * # in their order and drops every other character; null
     * or empty input gives "". Example: "(010) 555-12;34" becomes "0105551234".
     */
    public static String filterNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        StringBuilder strBuf = new StringBuilder();
        for (int index = 0; index < number.length(); index++) {
            char ch = number.charAt(index);
            // We allow the user to input digits (0-9)
            if ('0' <= ch && ch <= '9') {
                strBuf.append(ch);
            } else if (ch == '+' || ch == ','
                    || ch == '*' || ch == '#') {
                // We also allow the user to input a plus sign, comma, star and
                // pound sign.
                strBuf.append(ch);
            }
        }
        return strBuf.toString();
    }

    /**
     * Returns null when nothing survives filterNumber; otherwise the result starts with 00.
     */
    public static String getIndiaFormattedNumber(String num) {
        String number = filterNumber(num);
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        if (number.startsWith("+")) {
            // Only the first plus becomes the international prefix 00, so "+919876543210" becomes
            // "00919876543210" and passes the later steps unchanged.
            number = number.replaceFirst("\\+", "00");
        }
        int length = number.length();
        // An 11- or 12-digit number with a single leading zero loses that zero, and charAt(1) is
        // safe because the length is at least 11. Example: "09876543210" becomes "9876543210".
        if ((length >= 11) && (length <= 12) && number.startsWith("0") && number.charAt(1) != '0') {
            number = number.substring(1);
        }
        // Any number not already international gets 0091, so "9876543210" ends as
        // "00919876543210".
        if (!number.startsWith("00")) {
            number = "0091"+ number;
        }
        return number;
    }

    /**
     * True when the contacts app is not found as a system package, is disabled, or has metadata
     * sync_data_clear equal to "true". A missing key reads as "null" through String.valueOf and so
     * does not count.
     */
    public static boolean needRecoverAllFromSync(Context context) {
        boolean needRecoverAll = false;
        ApplicationInfo newContacts = null;
        try {
            newContacts = context.getPackageManager().getApplicationInfo(CONTACTS_APP_PACKAGE,
                    PackageManager.GET_META_DATA | PackageManager.MATCH_SYSTEM_ONLY);
        } catch (Exception e) {
            Log.d(TAG, "is customized Contacts installed : e = " + e);
        }

        // If customized Contacts is installed, just check whether need to recover all data from IT engine
        // otherwise always recover all data from IT engine
        if ((newContacts == null) || (!newContacts.enabled)
                || (newContacts.metaData != null && "true".equals(String.valueOf(newContacts.metaData
                .get(SYNC_DATA_CLEAR))))) {
            needRecoverAll = true;
        }
        Log.i(TAG, "saveBadAndRecoverDb needRecoverAll : " + needRecoverAll);
        return needRecoverAll;
    }

    public static void setRecoverAllFromSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores "1" under sync_data_clear in the default preferences; commit writes before
        // returning.
        prefs.edit().putString(SYNC_DATA_CLEAR, SYNC_DATA_CLEAR_VALUE).commit();
    }

    public static void sendContactsDataChangedBroadcast(Context context) {
        int needRecover = ContactsDatabaseFileHelper.getRecoverState(context).needRecover;
        // No broadcast is sent while a recovery is pending, that is, while needRecover equals 1.
        if (needRecover == 1) {
            return;
        }

        try {
            // Do nothing until the device is provisioned.
            boolean isProvisioned = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1;
            // The setting defaults to 0 when absent, so an unset flag also stops the broadcast.
            if (!isProvisioned) {
                Log.w(TAG, "Device is not provisioned!");
                return;
            }

            ApplicationInfo newContacts = context.getPackageManager().getApplicationInfo(CONTACTS_APP_PACKAGE,
                    PackageManager.GET_META_DATA | PackageManager.MATCH_SYSTEM_ONLY);

            if ((newContacts != null) && newContacts.enabled) {
                // Absent metadata or an absent key gives null, which String.valueOf turns into
                // "null", so the cloud app is chosen.
                Object value = newContacts.metaData == null ? null
                        : newContacts.metaData.get(SYNC_WITH_CLOUDKIT);
                boolean syncWithCloudkit = "true".equals(String.valueOf(value));
                Log.d(TAG, "hasCloudkitSync: " + syncWithCloudkit);
                sendContactsDataChangedBroadcast(context, syncWithCloudkit);
            } else {
                Log.w(TAG, "No oplus contacts app installed (or disabled)!");
            }
        } catch (Exception e) {
            // Any exception, including a missing contacts app, is only logged, and no broadcast is
            // sent.
            Log.d(TAG, "is customized Contacts installed : e = " + e);
        }
    }

    /**
     * Targets the contacts app when hasCloudkitSync is true and the cloud app otherwise.
     * setPackage limits delivery to that package, and the permission limits it to receivers
     * holding that permission. Only the cloud intent carries the DATA and NEED_RECOVERY extras.
     */
    private static void sendContactsDataChangedBroadcast(Context context, boolean hasCloudkitSync) {
        String action = hasCloudkitSync ? CONTACTS_APP_ACTION : CLOUD_APP_ACTION;
        String packageName = hasCloudkitSync ? CONTACTS_APP_PACKAGE : CLOUD_APP_PACKAGE;
        String permission = hasCloudkitSync ? CONTACTS_APP_PERMISSION : CLOUD_APP_PERMISSION;
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        if (!hasCloudkitSync) {
            intent.putExtra("DATA", "contact");
            intent.putExtra("NEED_RECOVERY", false);
        }
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "background contacts send broadcast for cloud");
        }
        try {
            // Send failures are logged and never rethrown.
            context.sendBroadcast(intent, permission);
        } catch (Exception e) {
            Log.e(TAG, "sendSyncDataChangeMsg failed. e = " + e);
        }
    }

    /**
     * String names for instant-messaging providers, mixing upper-case and mixed-case spellings, so
     * each must be matched exactly as written.
     */
    public interface ProviderNames {
        String JABBER = "JABBER";
        String MSN = "MSN";
        String SKYPE = "SKYPE";
        String GTALK = "GTalk";
        String AIM = "AIM";
        String YAHOO = "Yahoo";
        String ICQ = "ICQ";
        String QQ = "QQ";
        String XMPP = "XMPP";
    }
}
