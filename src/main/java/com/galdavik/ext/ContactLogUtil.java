package com.galdavik.ext;

import android.content.Context;
import android.net.Uri;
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

    /** The SQL with its quoted literals and numbers garbled, for a log line. */
    public static String logSafeSQLStrings(String sql) {
        if (TextUtils.isEmpty(sql)) {
            return sql;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'[^']*'|\\d+").matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                    logGarbleMiddle(m.group())));
        }
        return m.appendTail(sb).toString();
    }

    /** The uri with its path after the authority and its query values garbled. */
    public static String logSafeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(uri.getScheme() + "://" + uri.getAuthority());
        for (String segment : uri.getPathSegments()) {
            sb.append('/').append(segment.matches(".*\\d.*") ? logGarbleMiddle(segment) : segment);
        }
        String separator = "?";
        for (String name : uri.getQueryParameterNames()) {
            sb.append(separator).append(name).append('=')
                    .append(logGarbleMiddle(uri.getQueryParameter(name)));
            separator = "&";
        }
        return sb.toString();
    }

    /** Each argument garbled as logGarbleMiddle does. */
    public static String[] logSafeSelectionArgs(String[] args) {
        if (args == null) {
            return null;
        }
        String[] safe = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            safe[i] = logGarbleMiddle(args[i]);
        }
        return safe;
    }
}
