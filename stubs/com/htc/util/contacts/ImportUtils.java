// Stands in for the device's vendor contact-import library (SIM rows and prepared contacts into the contacts provider).
package com.htc.util.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ImportUtils {
    private static final String TAG = "ImportUtils";

    private ImportUtils() {
    }

    /** One contact to import: an account, a name and one phone number of a type. */
    public static class ContactInfo {
        public Account mAccount;
        public String mDisplayName;
        public String mPhoneNumber;
        public int mPhoneType;
    }

    /** Inserts each contact of the list; returns how many went in. */
    public static int importContacts(ContentResolver resolver, List<ContactInfo> list) {
        int count = 0;
        for (ContactInfo info : list) {
            if (info != null && insert(resolver, info.mAccount, null, info.mDisplayName,
                    info.mPhoneNumber, info.mPhoneType, null)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Inserts each SIM row (columns name, number, emails) as a raw contact of the account, its
     * source id the SIM's recordNumber; returns how many went in.
     */
    public static int importSimIntoContactDb(Cursor simCursor, ContentResolver resolver,
            Account account) {
        int count = 0;
        if (simCursor == null || !simCursor.moveToFirst()) {
            return 0;
        }
        do {
            String name = column(simCursor, "name");
            String number = column(simCursor, "number");
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)) {
                continue;
            }
            if (insert(resolver, account, column(simCursor, "recordNumber"), name, number,
                    Phone.TYPE_MOBILE, column(simCursor, "emails"))) {
                count++;
            }
        } while (simCursor.moveToNext());
        return count;
    }

    private static String column(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        return index < 0 ? null : c.getString(index);
    }

    /** One raw contact of the account, with its source id when given, and its data rows. */
    private static boolean insert(ContentResolver resolver, Account account, String sourceId,
            String name, String number, int type, String email) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder raw = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        if (account != null) {
            raw.withValue(RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, account.type);
        }
        if (sourceId != null) {
            raw.withValue(RawContacts.SOURCE_ID, sourceId);
        }
        ops.add(raw.build());
        addRows(ops, name, number, type, email);
        return apply(resolver, ops);
    }

    private static void addRows(ArrayList<ContentProviderOperation> ops, String name,
            String number, int phoneType, String email) {
        if (!TextUtils.isEmpty(name)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name).build());
        }
        if (!TextUtils.isEmpty(number)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, phoneType).build());
        }
        if (!TextUtils.isEmpty(email)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email).build());
        }
    }

    private static boolean apply(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "import failed", e);
            return false;
        }
    }
}
