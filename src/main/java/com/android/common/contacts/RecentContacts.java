package com.android.common.contacts;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Provides access to recent contacts.
 */
public class RecentContacts {

    public interface Columns {
        String DISPLAY_NAME = "display_name";
        String EMAIL_ADDRESS = "email_address";
    }

    /**
     * Usage feedback URI and usage type constants.
     */
    public static final class UsageFeedback {

        public static final Uri FEEDBACK_URI = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "recent_contacts");

        /** Usage type constant */
        public static final String USAGE_TYPE = "type";

        /** Usage type constant - Make Call */
        public static final String USAGE_TYPE_CALL = "call";

        /** Usage type constant - Send Email to "to" line */
        public static final String USAGE_TYPE_EMAIL_TO = "email_to";

        /** Usage type constant - Send Email to "CC" line */
        public static final String USAGE_TYPE_EMAIL_CC = "email_cc";

        /** Usage type constant - Send Email to "BCC" line */
        public static final String USAGE_TYPE_EMAIL_BCC = "email_bcc";

        /** Usage type constant - Send short text */
        public static final String USAGE_TYPE_SHORT_TEXT = "short_text";

        /** Usage type constant - Send long text(Picture/Video) */
        public static final String USAGE_TYPE_LONG_TEXT = "long_text";
    }

    /**
     * URI parameter to show the contacts that are hidden.
     */
    public static final String PARAMETER_SHOW_HIDDEN = "showHidden";

    /**
     * Used as the "data2" column for a hidden contact.
     */
    public static final String COLOMN_NAME_IS_HIDDEN = "data2";

    /**
     * DataKind for a hidden contact.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/isHidden";
}
