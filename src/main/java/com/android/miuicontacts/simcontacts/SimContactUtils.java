package com.android.miuicontacts.simcontacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public class SimContactUtils {
    /**
     * One ADN record of a slot, the project's {@link
     * com.android.contacts.simcontacts.SimContactUtils.SimContact} with the raw contact that shows
     * it. Two records are equal when their content (name, number, emails, anr), card record id and
     * slot are; the raw contact is not part of it.
     */
    public static class SimContact
            extends com.android.contacts.simcontacts.SimContactUtils.SimContact {
        /** The raw contact that shows the record, -1 for a record read from the card. */
        public long rawContactId = -1;

        /** Reads the record at the cursor's position as the base class does. */
        public static SimContact getSimContact(Cursor cursor) {
            com.android.contacts.simcontacts.SimContactUtils.SimContact read =
                    com.android.contacts.simcontacts.SimContactUtils.SimContact.getSimContact(cursor);
            SimContact simContact = new SimContact();
            simContact.name = read.name;
            simContact.number = read.number;
            simContact.emails = read.emails;
            simContact.id = read.id;
            simContact.anr = read.anr;
            return simContact;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SimContact)) {
                return false;
            }
            SimContact other = (SimContact) o;
            return id == other.id && slot == other.slot && TextUtils.equals(name, other.name)
                    && TextUtils.equals(number, other.number)
                    && TextUtils.equals(emails, other.emails) && TextUtils.equals(anr, other.anr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, number, emails, anr, id, slot);
        }

        @Override
        public String toString() {
            return super.toString() + " rawContactId=" + rawContactId;
        }
    }

    /**
     * The SIM records that the contact of the lookup uri shows for the slot, one per SIM raw
     * contact: its name, first number, record id (sourceid) and, on a USIM, its second number as
     * anr and its emails joined by ",".
     */
    public static HashSet<SimContact> getSimContacts(ContentResolver cr, Uri contactLookupUri,
            int slot, boolean isUsim) {
        HashSet<SimContact> result = new HashSet<>();
        long contactId = ContentUris.parseId(contactLookupUri);
        Cursor c = cr.query(Data.CONTENT_URI,
                new String[] {Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, "sourceid"},
                Data.CONTACT_ID + "=? AND account_type IN (?,?) AND data_set=?",
                new String[] {String.valueOf(contactId), "com.android.contacts.sim",
                        "com.android.contacts.usim", String.valueOf(slot)},
                Data._ID);
        if (c == null) {
            return result;
        }
        Map<Long, SimContact> byRawContact = new HashMap<>();
        try {
            while (c.moveToNext()) {
                long rawContactId = c.getLong(0);
                SimContact simContact = byRawContact.get(rawContactId);
                if (simContact == null) {
                    simContact = new SimContact();
                    simContact.slot = slot;
                    simContact.rawContactId = rawContactId;
                    if (!c.isNull(3)) {
                        try {
                            simContact.id = Integer.parseInt(c.getString(3));
                        } catch (NumberFormatException e) {
                        }
                    }
                    byRawContact.put(rawContactId, simContact);
                }
                String mimetype = c.getString(1);
                String value = c.isNull(2) ? "" : c.getString(2);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    simContact.name = value;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    if (TextUtils.isEmpty(simContact.number)) {
                        simContact.number = value;
                    } else if (isUsim && TextUtils.isEmpty(simContact.anr)) {
                        simContact.anr = value;
                    }
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype) && isUsim) {
                    simContact.emails = TextUtils.isEmpty(simContact.emails) ? value
                            : simContact.emails + "," + value;
                }
            }
        } finally {
            c.close();
        }
        result.addAll(byRawContact.values());
        return result;
    }
}
