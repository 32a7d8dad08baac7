package com.galdavik.ext;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/** The switch of the debug logs, read from the system setting "contact.log.switch". */
public class ContactLogUtil {
    public static boolean DEBUG = false;
    public static final String CONTACT_LOG_SWITCH = "contact.log.switch";

    public static void resetDebug(Context context) {
        DEBUG = Settings.System.getInt(context.getContentResolver(), CONTACT_LOG_SWITCH, 0) == 1;
    }

    /** Keeps the first and last third of a value for a log line and masks the middle. */
    public static String logGarbleMiddle(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        int keep = value.length() / 3;
        StringBuilder sb = new StringBuilder(value.substring(0, keep));
        for (int i = keep; i < value.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - keep)).toString();
    }
}
