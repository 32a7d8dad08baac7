/*
 * Static helpers for call-log display: SIM slot count and roaming checks from system properties,
 * the user's time display setting, and date strings. formatDate is the main one. It yields "TODAY"
 * or "YESTERDAY" for recent times, and otherwise a slash-separated date whose field order follows
 * the public mDateFormat pattern. All calls share one static Calendar, so each formatDate call
 * overwrites its time.
 */
package com.android.providers.contacts.util;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.samsung.android.telephony.MultiSimManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

public class CallLogUtil {
    /**
     * Public and mutable. formatDate special-cases only "MM-dd-yyyy" and "dd-MM-yyyy"; any other
     * value gets year-first order, except in the Arabic/Persian path, which formats with the
     * pattern itself.
     */
    public static String mDateFormat = "MM-dd-yyyy";
    private static Calendar mCalendar = Calendar.getInstance();

    public static boolean isMultiSimModel() {
        return MultiSimManager.getSimSlotCount() > 1;
    }

    public static boolean isNetworkRoaming() {
        // On multi-SIM setups the roaming property of either slot counts; otherwise only the first
        // slot's property is checked.
        if (LoadCscFeatureUtils.getInstance().getEnableMultiSimContacts() || isMultiSimModel()) {
            return "true".equals(SystemProperties.get("gsm.operator.isroaming"))
                    || "true".equals(SystemProperties.get("gsm.operator.isroaming2"));
        }
        return "true".equals(SystemProperties.get("gsm.operator.isroaming"));
    }

    public static int getTimeDisplayScheme(Context context) {
        // Falls back to 1 when the setting has never been written.
        return Settings.System.getInt(context.getContentResolver(),
                "time_display_scheme",
                1);
    }

    public static String formatDateTime(Context context, long milliseconds, int flags, String myTimeZone) {
        // Start and end are the same instant, so formatDateRange prints a single date/time, shaped
        // by flags, in the given zone.
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, milliseconds, milliseconds, flags, myTimeZone).toString();
    }

    public static String formatDate(Context context, long time) {
        StringBuffer dateBuffer = new StringBuffer();

        String locale = Locale.getDefault().getLanguage();

        if (DateUtils.isToday(time)) {
            dateBuffer.append("TODAY");
        } else if (DateUtils.isToday(time + 86400000L)) {
            dateBuffer.append("YESTERDAY");
        }  else if ("ar".equals(locale) || "fa".equals(locale)) {
            // Dashes become slashes, e.g. "dd-MM-yyyy" becomes "dd/MM/yyyy", formatted in the
            // default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat.replace('-', '/'));
            dateBuffer.append(sdf.format(time));
        } else {
            mCalendar.setTimeInMillis(time);
            int year = mCalendar.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the +1.
            int month = mCalendar.get(Calendar.MONTH) + 1;
            int day = mCalendar.get(Calendar.DATE);
            if ("MM-dd-yyyy".equals(mDateFormat)) {
                // Single digits get a leading zero, so month 3 and day 5 give "03/05/" followed by
                // the year.
                if (month < 10) dateBuffer.append('0');
                dateBuffer.append(month);
                dateBuffer.append('/');
                if (day < 10) dateBuffer.append('0');
                dateBuffer.append(day);
                dateBuffer.append('/');
                dateBuffer.append(year);
            } else if ("dd-MM-yyyy".equals(mDateFormat)) {
                if (day < 10) dateBuffer.append('0');
                dateBuffer.append(day);
                dateBuffer.append('/');
                if (month < 10) dateBuffer.append('0');
                dateBuffer.append(month);
                dateBuffer.append('/');
                dateBuffer.append(year);
            } else {
                // Year-first order, used for every pattern other than the two above.
                dateBuffer.append(year);
                dateBuffer.append('/');
                if (month < 10) dateBuffer.append('0');
                dateBuffer.append(month);
                dateBuffer.append('/');
                if (day < 10) dateBuffer.append('0');
                dateBuffer.append(day);
            }
        }

        return dateBuffer.toString();
    }

}
