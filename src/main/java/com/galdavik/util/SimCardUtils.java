/*
 * Answers SIM questions for the contacts code: which slot holds a soft SIM, which subscriptions
 * are active, and each slot's operator numeric, subscriber id and SIM state. It also finds the
 * storage size and the content URI that addresses a slot's SIM or SDN contacts. Most calls first
 * pick a path from FeatureOption flags and then read either the vendor telephony manager or the
 * platform TelephonyManager and SubscriptionManager. getSimUri may delegate to resolveIntent,
 * which builds URIs through getResultUri. Most lookups catch exceptions, log them and return null,
 * -1, false or an empty list.
 */
package com.galdavik.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.OplusOSTelephonyManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.providers.FeatureOption;

import java.util.ArrayList;
import java.util.List;

public class SimCardUtils {
    private static final String TAG = "OplusSimCardUtils";
    /**
     * Property key that getMccmnc reads per slot.
     */
    private static final String PROPERTY_ICC_OPERATOR_NUMERIC = "gsm.sim.operator.numeric";

    /**
     * Compares slotId with the slot the vendor telephony manager reports for the soft SIM. If that
     * lookup throws, the slot stays -1, and only a slotId of -1 would then match.
     */
    public static boolean isSoftSimCard(Context context, int slotId) {
        boolean isSoftSim = false;
        if (context == null) {
            Log.e(TAG, "isSoftSimCard false, context is null");
            return false;
        }
        int softSimCardSlotId = -1;
        try {
            softSimCardSlotId = OplusOSTelephonyManager.getDefault(context)
                    .oplusGetSoftSimCardSlotId();
        } catch (Exception e) {
            Log.e(TAG, "colorGetSoftSimCardSlotId error: " + e);
        }
        if (slotId == softSimCardSlotId) {
            isSoftSim = true;
            Log.d(TAG, "isSoftSimCard true, slot " + slotId);
        }
        return isSoftSim;
    }

    /**
     * Without READ_PHONE_STATE a new empty list is returned and no subscription is queried; no
     * path of this method returns null.
     */
    public static List<SubscriptionInfo> colorgetActiveSubInfoList(Context context) {
        if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<SubscriptionInfo>();
        }
        List<SubscriptionInfo> subscriptionInfoList = null;
        try {
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null) {
                subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            }
            if (subscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    // Drops the first subscription whose slot holds the soft SIM and returns at
                    // once. At most one entry is removed, and the for-each iterator never advances
                    // over the changed list, which an ArrayList iterator would reject with
                    // ConcurrentModificationException.
                    if (isSoftSimCard(context, subscriptionInfo.getSimSlotIndex())) {
                        subscriptionInfoList.remove(subscriptionInfo);
                        return subscriptionInfoList;
                    }
                }
            }
        } catch (Throwable e) {
            // Catches Throwable, so errors end here as well; a list fetched before the failure is
            // still returned below, possibly unfiltered.
            Log.e(TAG, "" + e);
        }
        if (subscriptionInfoList == null) {
            return new ArrayList<SubscriptionInfo>();
        } else {
            return subscriptionInfoList;
        }
    }

    /**
     * Returns null for a null context or a failed read; otherwise it returns the per-slot property
     * value, with "" passed as the default.
     */
    public static String getMccmnc(Context context, int slotId) {
        if (context == null) {
            return null;
        }
        String mccMnc = null;
        try {
            mccMnc = TelephonyManager.getTelephonyProperty(slotId, PROPERTY_ICC_OPERATOR_NUMERIC, "");
        } catch (Exception e) {
            Log.e(TAG, "getMccmnc error :" + e);
        }
        return mccMnc;
    }

    /**
     * With dual-SIM support the subscriber id is read for the given slot; otherwise slotId is
     * ignored and the single TelephonyManager answers. Any exception, including one from a null
     * service, gives null.
     */
    public static String getSimCardImsi(final Context context, int slotId) {
        if (FeatureOption.isGeminiSupported()) {
            try {
                return OplusOSTelephonyManager.getDefault(context).getSubscriberIdGemini(slotId);
            } catch (Exception e) {
                Log.e(TAG, "get imsi error " + e);
            }
        } else {
            try {
                return ((TelephonyManager)context
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            } catch (Exception e) {
                Log.e(TAG, "get imsi error " + e);
            }

        }
        return null;
    }

    /**
     * Appends subId as the last path segment, so a base ending in /sim with subId 2 gives a URI
     * ending in /sim/2.
     */
    private static Uri getResultUri(Uri uriRef, int subId, int slotId) {
        Uri result;
        result = Uri.withAppendedPath(uriRef, String.valueOf(subId));
        return result;
    }

    public static Uri resolveIntent(Context context, int slotId) {
        Uri uri = null;
        int subId;
        try {
            // The branches run in order. Dual-SIM on the first platform flag uses the subId and
            // the card type. The same platform without dual-SIM checks slot 0 only. The other
            // dual-SIM flag uses the subId with SUBID_SIM_URI, and anything else gets the plain
            // SIM_URI.
            if (FeatureOption.isMtkPlatform() && FeatureOption.isGeminiSupported()) {
                subId = OplusOSTelephonyManager.oplusgetSubId(context, slotId);
                String cardType = OplusOSTelephonyManager.getDefault(context).
                        getIccCardTypeGemini(slotId);
                if (ContactLogUtil.DEBUG) {
                    Log.d(TAG, "cardType: " + cardType);
                }
                // USIM and CSIM cards both map to the USIM URI with the subscription id appended;
                // any other type, including null, uses SUBID_SIM_URI.
                if (TextUtils.equals(cardType, "USIM") || TextUtils.equals(cardType, "CSIM")) {
                    uri = getResultUri(ContactsUris.SimUris.MTK_USIM_URI1, subId, slotId);
                } else {
                    uri = getResultUri(ContactsUris.SimUris.SUBID_SIM_URI, subId, slotId);
                }
            } else if (FeatureOption.isMtkPlatform()) {
                // Reads slot 0 whatever slotId is, and only "USIM" chooses the USIM URI here, so
                // "CSIM" falls to SIM_URI.
                String cardType = OplusOSTelephonyManager.getDefault(context).
                        getIccCardTypeGemini(0);
                uri = TextUtils.equals(cardType, "USIM") ? ContactsUris.SimUris.MTK_USIM_URI
                        : ContactsUris.SimUris.SIM_URI;
            } else if (FeatureOption.isSupportQualcommGemini()) {
                subId = OplusOSTelephonyManager.oplusgetSubId(context, slotId);
                uri = getResultUri(ContactsUris.SimUris.SUBID_SIM_URI, subId, slotId);
            } else {
                uri = ContactsUris.SimUris.SIM_URI;
            }
        } catch (Exception e) {
            // The uri is assigned only as the last step of a branch, so an exception leaves it
            // null and callers get null rather than a fallback URI.
            Log.e(TAG, "Exception e: " + e);
        }
        return uri;
    }

    public static Uri getSimUri(Context context, int slotId) {
        Uri uri = null;
        int subId;
        try {
            // This dual-SIM flag is checked before the second one, so a device reporting both
            // takes this branch; the second flag delegates to resolveIntent.
            if (FeatureOption.isSupportQualcommGemini()) {
                subId = OplusOSTelephonyManager.oplusgetSubId(context, slotId);
                uri = Uri.withAppendedPath(ContactsUris.SimUris.SUBID_SIM_URI, String.valueOf(subId));
            } else if (FeatureOption.isSupportMtkGemini()) {
                uri = SimCardUtils.resolveIntent(context, slotId);
            } else {
                uri = ContactsUris.SimUris.SIM_URI;
            }
        } catch (Exception e) {
            Log.e(TAG, "getSimUri error : " + e);
        }
        return uri;
    }

    public static int getSimcardTotalStorage(Context context, int slotId) {
        int storage = -1;
        Uri totalUri = null;
        Cursor cursor = null;
        // slotId itself is appended as the numeric id on ALL_SPACE_URI, not a subscription id.
        totalUri = ContentUris.withAppendedId(ContactsUris.SimUris.ALL_SPACE_URI, slotId);
        try {
            cursor = context.getContentResolver().query(totalUri, null, null, null, null);
            if (cursor != null) {
                // Reads the first column of the first row. The cursor is closed in finally whether
                // or not the read throws, and storage of 0 or less is reported as -1, so 250 stays
                // 250 while 0 becomes -1.
                cursor.moveToFirst();
                storage = cursor.getInt(0);
            } else {
                storage = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception e: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "totalUri = " + totalUri + ", totalStorage = " + storage);
        }
        return storage > 0 ? storage : -1;
    }

    /**
     * Starts from the plain SDN_URI and keeps it when dual-SIM is off or the subscription id is
     * invalid; a valid subId such as 1 gives SUBID_SDN_URI with /1 appended. No exception is
     * caught here.
     */
    public static Uri getSdnUri(Context context, int slotId) {
        Uri uri = ContactsUris.SimUris.SDN_URI;
        if (FeatureOption.isGeminiSupported()) {
            int subId = OplusOSTelephonyManager.oplusgetSubId(
                    context.getApplicationContext(), slotId);
            // -1000 marks an invalid subscription id
            if (subId != -1000) {
                uri = Uri.withAppendedPath(ContactsUris.SimUris.SUBID_SDN_URI, String.valueOf(subId));
            }
        }
        return uri;
    }

    /**
     * Returns -1 when the read throws or no TelephonyManager is available; phoneId is used only on
     * the dual-SIM path.
     */
    public static int getSimState(Context context, int phoneId) {
        int simState = -1;
        try {
            TelephonyManager tm;
            if (FeatureOption.isGeminiSupported()) {
                simState = OplusOSTelephonyManager.getDefault(context).getSimStateGemini(phoneId);
            } else {
                tm = context.getSystemService(TelephonyManager.class);
                if (tm != null) {
                    simState = tm.getSimState();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSimState error:" + e);
        }
        return simState;
    }
}
