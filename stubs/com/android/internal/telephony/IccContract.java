// Stands in for the device's telephony contract of the SIM card's icc phonebook provider.
package com.android.internal.telephony;

import android.net.Uri;

public final class IccContract {
    private IccContract() {
    }

    public static final class IccPhonebook {
        public static final Uri CONTENT_URI = Uri.parse("content://icc/adn");
        /** The columns the SIM phonebook gives and the importer reads. */
        public static final String[] COLUMN_NAMES = {
                "name", "number", "emails", "recordNumber", "number1", "hidden"};
    }
}
