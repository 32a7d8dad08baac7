package com.android.providers.contacts.util;

import android.content.Context;
import android.net.Uri;

import com.galdavik.util.ContactsKeys;

/**
 * The device user and the mark a customized app puts on its requests.
 */
public class UserUtils {

    /** The id of the device user this app runs for. */
    public static int getCurrentUserHandle(Context context) {
        return context.getUserId();
    }

    /** The uri, marked as coming from a customized app. */
    public static Uri bindCustomizeFlagForUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsKeys.FROM_CUSTOMIZE_APP, "true")
                .build();
    }
}
