/*
 * Provides two static helpers: one makes a random hexadecimal source id, and the other keeps
 * speed-dial entries in step with the SIM card. The speed-dial helper remembers the SIM serial in
 * the default shared preferences. When a different SIM appears, it clears the SIM-record links of
 * the speed-dial entries the provider lists under clearlist.
 */
package com.android.providers.contacts.HtcUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.HtcContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Random;

public class Utils {
    private Utils() {
    }

    /**
     * Returns the hex of a random 64-bit value read as unsigned, 1 to 16 lowercase digits with no
     * padding: -1 gives ffffffffffffffff and 255 gives ff. A new Random is made on each call, and
     * uniqueness is not checked.
     */
    public static String getRandomSourceId() {
        Random r = new Random();
        long sourceId = r.nextLong();
        return Long.toHexString(sourceId);
    }

    public static class SpeedDial {
        /** Whether speed-dial keys follow a changed SIM card: they do. */
        public static final boolean SUPPORT_UPDATE_SIM = true;
        private static final String PREF_KEY_SIM_SERIAL = "speed_dial_sim_serial";

        /**
         * When another SIM card is in (its serial number differs from the one stored), the keys
         * that point at records of the old SIM are unlinked through speed_dial/clearlist.
         */
        public static void updateForSimChanged(Context context, TelephonyManager telephonyManager) {
            String serial = telephonyManager == null ? null : telephonyManager.getSimSerialNumber();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String stored = prefs.getString(PREF_KEY_SIM_SERIAL, null);
            // A missing TelephonyManager or an empty serial returns without touching the stored
            // serial. Removing the SIM and then reinserting the same one therefore clears nothing.
            if (TextUtils.isEmpty(serial) || serial.equals(stored)) {
                return;
            }
            // The new serial is saved before any clearing, and apply writes it asynchronously.
            prefs.edit().putString(PREF_KEY_SIM_SERIAL, serial).apply();
            // With no stored serial, this is the first SIM seen, so it is only recorded. Example:
            // stored A with B now inserted stores B and clears the links, while nothing stored
            // with B inserted only stores B.
            if (stored == null) {
                return;
            }
            Uri clearList = Uri.withAppendedPath(HtcContactsContract.SpeedDial.CONTENT_URI, "clearlist");
            // Each id from the clearlist query gets raw_contact_id, data_id, recordNumber and
            // recordLocation set to null, with one update per row. try-with-resources closes the
            // cursor, and a null cursor skips the loop.
            try (android.database.Cursor c = context.getContentResolver().query(clearList,
                    new String[] {"_id"}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.putNull("raw_contact_id");
                    values.putNull("data_id");
                    values.putNull("recordNumber");
                    values.putNull("recordLocation");
                    // The speed_dial update takes no selection arguments.
                    context.getContentResolver().update(HtcContactsContract.SpeedDial.CONTENT_URI,
                            values, "_id=" + c.getLong(0), null);
                }
            }
        }
    }
}
