package com.galdavik.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Reads a slot's SIM phonebook through the icc provider. */
public class SimQueryHandler {
    /** Columns by position: 0 the record id, 1 name, 2 number, 3 emails, 4 additional number. */
    private static final String[] ADN_PROJECTION = {"_id", "name", "number", "emails", "anr"};
    private static final String[] SDN_PROJECTION = {"_id", "name", "number"};

    /** The slot's ADN records, null when the slot has no phonebook uri. */
    public static Cursor querySimPhoneBook(Context context, int slotId) {
        Uri uri = SimCardUtils.getSimUri(context, slotId);
        return uri == null ? null
                : context.getContentResolver().query(uri, ADN_PROJECTION, null, null, null);
    }

    /** The slot's service dialing numbers. */
    public static Cursor querySdn(Context context, int slotId) {
        return context.getContentResolver().query(SimCardUtils.getSdnUri(context, slotId),
                SDN_PROJECTION, null, null, null);
    }
}
