/*
 * Fixed answers for multi-user checks: every call reports the primary user and a user restriction,
 * and call-log access uses the standard calls URI.
 */
package com.android.providers.contacts.user;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

public class MultiUsers {
    public static final boolean isPrimaryUser(Context context) {
        return true;
    }

    public static Uri getCallsUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    public static boolean hasUserRestriction(Context context) {
        return true;
    }
}
