/*
 * Static helpers for the contacts provider, with no instances and a little shared static state.
 * Number helpers clean or check dialled strings; caller checks match the Binder calling pid
 * against pids registered through putPid and removePid. Device checks read settings, package info
 * and system properties, and cache the brand after its first non-empty read. Upgrade helpers use
 * shared preferences so that each one-time step runs only once. updateTimesContactedAfterCall
 * keeps per-day call counts per raw contact and per-contact totals in the given database, and
 * rebuilds the totals from the daily rows at most every UPDATE_INTERVAL days.
 */
package com.galdavik.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.OplusPackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.Clock;
import com.galdavik.ext.ContactLogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class ContactsProviderUtils {

    public static final String ACCOUNT_TYPE_SIM = "com.android.oplus.sim";

    private static final String TAG = "ContactsProviderUtils";

    private static final String ONEPLUS_BRAND_NAME = "OnePlus";

    private static final String REALME_BRAND_NAME = "realme";

    private static final String VERSION_SP_FILE_NAME = "android_version";

    private static final String KEY_VERSION_SDK_INT = "version_sdk_int";

    /**
     * Retention window in days for affiliated_calls rows, compared with day numbers computed since
     * the epoch.
     */
    private static final long TIME_INTERVAL = 90;

    /**
     * Minimum number of days between full rebuilds of times_contacted_table from affiliated_calls.
     */
    private static final long UPDATE_INTERVAL = 7;

    private static final String CONTACTS_KANA_SORT_ENABLE =
            "customize_contacts_kana_enable";

    /**
     * Keys are calling pids as decimal strings; putPid always stores a null value, so only the key
     * set is used.
     */
    public static HashMap<String, Objects> sPidList = new HashMap<>();

    /**
     * Uses binary search, so slist must be sorted in natural String order or the answer is
     * undefined; any exception, such as a null list, yields false.
     */
    public static boolean nameIsInList(String str, ArrayList<String> slist) {
        int index;
        try {
            index = Collections.binarySearch(slist, str);
            Log.d(TAG, "nameIsInList index  = " + index);
        } catch (Exception e) {
            Log.e(TAG, "e = " + e);
            return false;
        }
        return index >= 0;
    }

    /**
     * Keeps digits, a '+' only while nothing has been kept yet, and ';' or ','; every other
     * separator is dropped. For example "+1 (555) 12-34" gives "+15551234", and "1+2" gives "12".
     * An empty or null input returns "".
     */
    public static String normalizeNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int len = number.length();
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                sb.append(digit);
            } else if (sb.length() == 0 && c == '+') {
                sb.append(c);
            } else {
                // Letters are mapped to keypad digits and the result normalized again
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    // The whole original string is converted and rescanned, so digits already
                    // appended are discarded: "+1 800 FLOWERS" becomes "+18003569377".
                    return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
                }
                if (c == ';' || c == ',') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * An empty or null number counts as valid; otherwise every character, upper-cased first, must
     * be a non-separator dialable character, so one space or dash makes it invalid.
     */
    public static boolean isPhoneNumberValidate(String number) {
        int len = (number == null) ? 0 : number.length();
        if (len <= 0) return true;
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            c = Character.toUpperCase(c);
            if (!PhoneNumberUtils.isNonSeparator(c)) return false;
        }
        return true;
    }

    /**
     * True only when the current Binder caller's pid was registered with putPid and not yet
     * removed; with no registrations it returns false at once.
     */
    public static boolean isContactsApp() {
        if (sPidList.size() <= 0){
            return false;
        }
        String pid = String.valueOf(Binder.getCallingPid());
        return sPidList.containsKey(pid);
    }

    public static void putPid(String pid) {
        sPidList.put(pid, null);
    }

    public static void removePid(String pid) {
        if (sPidList.size() > 0) {
            sPidList.remove(pid);
        }
    }

    /**
     * An unset setting defaults to 1, so kana sorting is on unless the global value is set to
     * something other than 1; a read failure also leaves it on.
     */
    public static boolean isKanaSortEnable(Context context) {
        boolean isEnable = true;
        try {
           int val = Settings.Global.getInt(context.getContentResolver(), CONTACTS_KANA_SORT_ENABLE, 1);
           isEnable = (val == 1);
        } catch (Exception e) {
            Log.e(TAG, "e = " + e);
        }
        return isEnable;
    }

    /**
     * Looks up the application whose package name equals the contacts authority string; a lookup
     * exception leaves info null, so an absent or disabled package returns false.
     */
    public static boolean isCustomizedContactsInstalled(Context context) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager()
                    .getApplicationInfo(ContactsContract.AUTHORITY, 1048576);
        } catch (Exception e) {
            Log.d(TAG, "is customized Contacts installed : e = " + e);
        }
        boolean installed = info != null && info.enabled;
        Log.i(TAG, "is customized Contacts Installed : " + installed);
        return installed;
    }

    /**
     * Returns the result of isClosedSuperFirewall; a null context or any exception from that call
     * gives false.
     */
    public static boolean isCtsRunning(Context context) {
        if (context == null) {
            Log.i(TAG,"isCtsRunning context == null, just return false!");
            return false;
        }

        boolean isCts = false;
        OplusPackageManager oplusPackageManager = new OplusPackageManager(context);
        try {
            isCts = oplusPackageManager.isClosedSuperFirewall();
        } catch (Exception e) {
            Log.e(TAG, "get CtsRunning error ");
        }

        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "isCtsRunning = "+ isCts);
        }
        return isCts;
    }

    /**
     * Cache for isRealmeBrand and isOnePlusBrand; an empty result is never kept, so those checks
     * read the brand again on each call until a non-empty value arrives.
     */
    private static String sBuildBRAND = "";

    /**
     * Before Android R the value comes from the ro.product.brand.sub property instead of
     * Build.BRAND; any exception returns "".
     */
    public static String getBuildBrand() {
        try {
            String brand = android.os.Build.BRAND;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                brand = SystemProperties.get("ro.product.brand.sub");
            }
            return brand;
        } catch (Exception e) {
            Log.e(TAG, "getBuildBrand ERROR " + e);
            return "";
        }
    }

    public static boolean isRealmeBrand() {
        if (TextUtils.isEmpty(sBuildBRAND)) {
            sBuildBRAND = getBuildBrand();
        }
        // Exact, case-sensitive match against the cached brand string.
        return TextUtils.equals(sBuildBRAND, REALME_BRAND_NAME);
    }

    public static boolean isOnePlusBrand() {
        if (TextUtils.isEmpty(sBuildBRAND)) {
            sBuildBRAND = getBuildBrand();
        }
        return TextUtils.equals(sBuildBRAND, ONEPLUS_BRAND_NAME);
    }

    /**
     * Returns "" when the property read throws.
     */
    public static String getProductName() {
        String productName = "";
            try {
                productName = SystemProperties.get("ro.product.name");
            } catch (Exception e) {
                Log.e(TAG, "getProductName ERROR " + e);
            }
            Log.i(TAG, "productName :" +productName);
            return productName;
    }

    /**
     * One-time pass that rewrites stored ringtone URIs on contacts and groups to the URIs the
     * ringtone list currently gives for the same title. It reads distinct values straight from db
     * but writes through the ContentResolver, so updates go through the provider's own URIs. The
     * preference flag is written in the final finally block even when a pass failed, so no later
     * call repeats the work.
     */
    public static void updateRingtoneUriUpgradeToS(final Context context, final SQLiteDatabase db) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("contacts_provider_has_updated_ringtone_url", false)) {
            if (ContactLogUtil.DEBUG) {
                Log.d(TAG, "updateRingtoneUriUpgradeToS hasUpdated");
            }
            return;
        }
        Log.i(TAG, "updateRingtoneUriUpgradeToS begin");

        Cursor c = null;
        ContentValues values = new ContentValues();
        ContentResolver cr = null;

        HashMap<String, Uri> ringToneMap = null;

        try {
            c = db.rawQuery("SELECT DISTINCT custom_ringtone FROM contacts", null);
            while (c != null && c.moveToNext()) {
                String ringTone = c.getString(0);
                if (TextUtils.isEmpty(ringTone)) {
                    continue;
                }
                // The resolver and the title map are created only when the first non-empty
                // ringtone is found, so a database with no custom ringtones never queries the
                // ringtone list.
                if (cr == null) {
                    cr = context.getContentResolver();
                }

                if (ringToneMap == null) {
                    ringToneMap = initRingToneMap(context);
                }

                Uri parsedUri = Uri.parse(ringTone);
                // Matching uses only the "title" query parameter; a URI without it gives null, and
                // null is never a key because empty titles are skipped when the map is built.
                String uriTitle = parsedUri.getQueryParameter("title");

                if (ringToneMap.containsKey(uriTitle)) {
                    String newRingTone = ringToneMap.get(uriTitle).toString();

                    String where = "custom_ringtone" + "=?";
                    values.clear();
                    values.put("custom_ringtone", newRingTone);
                    // Updates every contact whose column holds this exact old value, so each
                    // distinct value needs only one update.
                    int count = cr.update(ContactsContract.Contacts.CONTENT_URI, values, where, new String[]{ringTone});
                    Log.i(TAG, "update contacts " + count);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateRingtoneUriUpgradeToS contacts error " + e);
        } finally {
            if (c != null) {
                c.close();
            }
            Log.i(TAG, "updateRingtoneUriUpgradeToS contacts end");
        }

        try {
            // Same matching as the contacts pass, applied to non-deleted groups' group_ring
            // values; cr and ringToneMap carry over if the first pass created them.
            c = db.rawQuery("SELECT DISTINCT group_ring FROM groups WHERE deleted=0", null);
            while (c != null && c.moveToNext()) {
                String ringTone = c.getString(0);
                if (TextUtils.isEmpty(ringTone)) {
                    continue;
                }
                if (cr == null) {
                    cr = context.getContentResolver();
                }

                if (ringToneMap == null) {
                    ringToneMap = initRingToneMap(context);
                }

                Uri parsedUri = Uri.parse(ringTone);
                String uriTitle = parsedUri.getQueryParameter("title");

                if (ringToneMap.containsKey(uriTitle)) {
                    String newRingTone = ringToneMap.get(uriTitle).toString();

                    String where = "group_ring" + "=?";
                    values.clear();
                    values.put("group_ring", newRingTone);
                    int count = cr.update(ContactsContract.Groups.CONTENT_URI, values, where, new String[]{ringTone});
                    Log.d(TAG, "update group " + count);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateRingtoneUriUpgradeToS group error " + e);
        } finally {
            if (c != null) {
                c.close();
            }
            preferences.edit().putBoolean("contacts_provider_has_updated_ringtone_url", true).commit();
            Log.i(TAG, "updateRingtoneUriUpgradeToS end");
        }

    }

    /**
     * Maps each ringtone title to its content URI. The counter i mirrors the cursor position
     * because getRingtoneUri takes a position; column 1 is the title. A duplicate title keeps the
     * last URI, and any error returns the entries gathered so far.
     */
    private static HashMap<String, Uri> initRingToneMap(Context context) {
        Log.d(TAG, "initRingToneMap begin");
        Cursor c = null;
        HashMap<String, Uri> map = new HashMap<String, Uri>();

        try {
            RingtoneManager manager = new RingtoneManager(context);
            manager.setType(RingtoneManager.TYPE_RINGTONE);
            c = manager.getCursor();
            if (c != null) {
                int i = -1;
                while (c.moveToNext()) {
                    i++;
                    String title = c.getString(1);
                    Uri uri = manager.getRingtoneUri(i);
                    if (!TextUtils.isEmpty(title) && uri != null) {
                        map.put(title, uri);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "initRingToneMap error " + e);
        } finally {
            if (c != null) {
                c.close();
            }
            Log.d(TAG, "initRingToneMap end " + map.size());
        }
        return map;
    }

    /**
     * True when the SDK level stored in preferences differs from the running one, including the
     * first run, when the stored default 0 is read. The new level is saved at once, so only the
     * first caller after an upgrade sees true.
     */
    public static boolean isCrossVersionUpgrade(Context context) {
        boolean isCrossUpgrade = false;
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences(VERSION_SP_FILE_NAME,
                            Context.MODE_PRIVATE);
            int versionSdkInt = preferences.getInt(KEY_VERSION_SDK_INT, 0);
            int currentVersion = android.os.Build.VERSION.SDK_INT;
            if (versionSdkInt != currentVersion) {
                isCrossUpgrade = true;
                preferences.edit().putInt(KEY_VERSION_SDK_INT, currentVersion).commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception e:" + e);
        }
        Log.d(TAG, "isCrossVersionUpgrade: " + isCrossUpgrade);
        return isCrossUpgrade;
    }

    /**
     * rawContactsQuery is spliced in as SQL; it must select one column named raw_contact_id,
     * because it is used both as a joined table and inside an IN list.
     */
    public static void updateTimesContactedAfterCall(SQLiteDatabase db, String rawContactsQuery) {
        long startTime = System.currentTimeMillis();
        // Whole days since the epoch: 1,700,000,000,000 ms / 1000 / 3600 / 24 = 19675.9, truncated
        // to 19675.
        String time = String.valueOf(
                (int) (Clock.getInstance().currentTimeMillis() / 1000 / 3600 / 24));
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "updateTimesContactedAfterCall date : " + time);
        }
        try {
            // Bumps today's per-raw-contact count: the left join finds today's row if there is
            // one, so the count becomes old + 1, or 1 when there is no row yet.
            db.execSQL("INSERT OR REPLACE INTO " + "affiliated_calls" +
                    "( date,times_contacted,raw_contact_id) SELECT " + time +
                    " AS date, (CASE WHEN times_contacted IS NULL THEN 1 ELSE (times_contacted +1) END )" +
                    " AS times_contacted, rawids.raw_contact_id AS raw_contact_id " +
                    " FROM (" + rawContactsQuery +
                    ") AS rawids  LEFT JOIN affiliated_calls AS calls ON (rawids.raw_contact_id = calls.raw_contact_id" +
                    " AND calls.date=" + time + ")");
            // Adds one to the running total of each distinct, non-deleted contact behind the given
            // raw contacts, or starts it at 1.
            db.execSQL("INSERT OR REPLACE INTO " + "times_contacted_table" +
                    "(contact_id, times_contacted)" +
                    "SELECT contactids.contact_id , SUM((CASE WHEN table_times.times_contacted IS NULL THEN 1 ELSE (table_times.times_contacted + 1) END )) AS times_contacted"+
                    " FROM ( SELECT DISTINCT contact_id FROM raw_contacts WHERE deleted=0 AND _id IN ("+rawContactsQuery+ ") ) AS contactids " +
                    " LEFT JOIN times_contacted_table AS table_times ON (contactids.contact_id = table_times.contact_id) " +
                    " GROUP BY contactids.contact_id");
        } catch (Exception e) {
            Log.e(TAG, "error in updateTimesContactedAfterCall." + e);
        }
        long date = 0;
        long currentDate = 0;
        long lastUpdateDate = 0;
        Cursor cursor = null;
        try {
            // Oldest stored day, read before pruning; an empty table makes getLong throw, which
            // leaves date at 0.
            cursor = db.rawQuery("SELECT date FROM affiliated_calls ORDER BY date ASC LIMIT 1", null);
            cursor.moveToFirst();
            date = cursor.getLong(0);
        } catch (Exception e) {
            Log.e(TAG, "update query error" + e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        currentDate = Long.parseLong(time);
        try {
            // Drops daily rows older than 90 days: with currentDate 19675, days before 19585 go.
            db.execSQL("DELETE FROM affiliated_calls WHERE date < " + (currentDate - TIME_INTERVAL));
        } catch (Exception e) {
            Log.e(TAG, "update delete error" + e);

        }
        cursor = null;
        try {
            // A missing row or error leaves lastUpdateDate at 0, meaning no rebuild has been
            // stored yet.
            cursor = db.rawQuery("SELECT last_update_date FROM affiliated_update_date", null);
            cursor.moveToFirst();
            lastUpdateDate = cursor.getLong(0);
        } catch (Exception e) {
            Log.e(TAG, "update query2 error" + e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rebuild when more than 7 days have passed since the last rebuild and either data had
        // aged out of the window or an earlier rebuild exists. Example: currentDate 19675,
        // lastUpdateDate 0 and oldest day 19500 (before 19585) rebuild; an oldest day of 19600
        // with lastUpdateDate 0 does not.
        if (((currentDate - lastUpdateDate) > UPDATE_INTERVAL)
                && ((date < (currentDate - TIME_INTERVAL)) || lastUpdateDate != 0)) {
            try {
                // Replaces each contact's total with the sum of its retained daily counts over
                // non-deleted raw contacts; contacts with no remaining rows get 0.
                db.execSQL("INSERT OR REPLACE INTO " + "times_contacted_table" + "(contact_id, times_contacted) " +
                        "SELECT contact_id , SUM((CASE WHEN affiliatedCalls.times_contacted IS NULL THEN 0 ELSE affiliatedCalls.times_contacted END )) AS times_contacted " +
                        "FROM  (SELECT _id AS raw_contact_id , contact_id FROM raw_contacts WHERE deleted=0) AS contactids " +
                        "LEFT JOIN affiliated_calls AS affiliatedCalls ON (contactids.raw_contact_id = affiliatedCalls.raw_contact_id) " +
                        " GROUP BY contact_id");
                db.execSQL("UPDATE affiliated_update_date SET last_update_date = " + currentDate);
            } catch (Exception e) {
                Log.e(TAG, "update times error" + e);
            }
        }
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "updateTimesContactedAfterCall time = " + (System.currentTimeMillis() - startTime));
        }
    }
}
