package com.android.miuicontacts.simcontacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.android.miuicontacts.log.Logger;
import com.android.miuicontacts.msim.MSimCardUtils;
import com.android.miuicontacts.simcontacts.SimContactUtils.SimContact;

import java.util.HashSet;
import java.util.Iterator;

import miui.os.Build;
import miui.provider.BatchOperation;
import miui.telephony.SubscriptionManager;

public class SimCommUtils {
    private static final String TAG = "SimUtils:simcomm";

    /**
     * Region codes for which SIM contacts are shown by default. This initializer sits above the
     * static block at the bottom of the class, so textual order makes the set exist before the
     * block fills it.
     */
    private static final HashSet<String> sDisplaySimByDefaultCountries = new HashSet<>();

    /**
     * Depends only on the device region, not on the stored preference read by displaySimContacts.
     * A region outside the set, or a null region, gives false.
     */
    public static boolean displaySimContactsByDefault() {
        String countryCode = Build.getRegion();
        boolean display = sDisplaySimByDefaultCountries.contains(countryCode);
        Logger.d(TAG, String.format("displaySimContactsByDefault: display=%s, countryCode=%s", display, countryCode));
        return display;
    }

    /**
     * AND binds tighter than OR, so the bracket means (SIM name and SIM type) or (USIM name and
     * USIM type). For the "no slot" id the data_set filter is left off, so rows from every slot
     * match. The placeholders must stay in the order of the values from
     * getSimAccountSelectionArgs(int).
     */
    private static String getSimAccountSelection(int slotId) {
        if (slotId == MSimCardUtils.getInstance().getSimSlotIdNone()) {
            return "(" + "account_name= ?" + " AND "
                    + "account_type= ?" + " OR "
                    + "account_name= ?" + " AND "
                    + "account_type= ?" + " " + ")";
        }
        return "(" + "account_name= ?" + " AND "
                + "account_type= ?" + " OR "
                + "account_name= ?" + " AND "
                + "account_type= ?" + " " + ") AND data_set = ? ";
    }

    /**
     * Gives four values for the "no slot" case and five otherwise, matching the placeholders of
     * getSimAccountSelection. For example, a slot id of 1 yields USIM name, USIM type, SIM name,
     * SIM type, "1", and the last value fills data_set.
     */
    private static String[] getSimAccountSelectionArgs(int slotId) {
        if (slotId == MSimCardUtils.getInstance().getSimSlotIdNone()) {
            return new String[]{"USIM", "com.android.contacts.usim", "SIM", "com.android.contacts.sim"};
        }
        return new String[]{
                "USIM", "com.android.contacts.usim", "SIM", "com.android.contacts.sim", String.valueOf(slotId)};
    }

    /**
     * Gives exactly one account pair plus the slot as data_set, for the three-placeholder
     * accounts-table query and insert in syncAllSimContacts. Each call queries the card to choose
     * USIM or SIM, so every call costs one provider round trip.
     */
    private static String[] getSimAccountSelectionArgs(ContentResolver cr, int slotId) {
        return isUsimPhonebook(cr, slotId) ?
                new String[]{"USIM", "com.android.contacts.usim", String.valueOf(slotId)} :
                new String[]{"SIM", "com.android.contacts.sim", String.valueOf(slotId)};
    }

    /**
     * Table of card records. Query, insert, update and delete calls in this class all target it,
     * with the slot carried under SubscriptionManager.SLOT_KEY.
     */
    public static Uri getAdnUri(int slotId) {
        return Uri.parse("content://icc/adn").buildUpon()
                .appendQueryParameter(SubscriptionManager.SLOT_KEY, String.valueOf(slotId)).build();
    }

    /**
     * getFreeAdn reads the free-record count from the first column of this URI.
     */
    public static Uri getAdnFreeUri(int slotId) {
        return Uri.parse("content://icc/freeadn").buildUpon()
                .appendQueryParameter(SubscriptionManager.SLOT_KEY, String.valueOf(slotId)).build();
    }

    /**
     * getAdnStorage reads the record capacity from the first column of this URI.
     */
    public static Uri getAdnStorageUri(int slotId) {
        return Uri.parse("content://icc/adnstroage").buildUpon()
                .appendQueryParameter(SubscriptionManager.SLOT_KEY, String.valueOf(slotId)).build();
    }

    /**
     * isUsimPhonebook reads a flag from this URI, where 1 means USIM.
     */
    public static Uri getAdnUsimUri(int slotId) {
        return Uri.parse("content://icc/isusimphonebook").buildUpon()
                .appendQueryParameter(SubscriptionManager.SLOT_KEY, String.valueOf(slotId)).build();
    }

    /**
     * isPhonebookReady reads a flag from this URI, where 1 means ready.
     */
    public static Uri getAdnReadyUri(int slotId) {
        return Uri.parse("content://icc/isphonebookready").buildUpon()
                .appendQueryParameter(SubscriptionManager.SLOT_KEY, String.valueOf(slotId)).build();
    }

    /**
     * getLastError reads the provider's last error code from this URI.
     */
    public static Uri getAdnErrorUri(int slotId) {
        return Uri.parse("content://icc/lasterror").buildUpon()
                .appendQueryParameter(SubscriptionManager.SLOT_KEY, String.valueOf(slotId)).build();
    }

    /**
     * A missing setting defaults to 0, and only the value 1 counts as shown. setDisplaySimContacts
     * writes 1 or 0 under the same key.
     */
    public static boolean displaySimContacts(ContentResolver cr) {
        int displaySimSetting = Settings.System.getInt(
                cr, "android.contacts.display_sim_contacs", 0);
        return 1 == displaySimSetting;
    }

    public static void setDisplaySimContacts(ContentResolver cr, boolean display) {
        Settings.System.putInt(
                cr, "android.contacts.display_sim_contacs", display ? 1 : 0);
    }

    /**
     * Both strings must match their constants, so a null name or null type gives false.
     */
    public static boolean isDefaultAccount(String name, String type) {
        return TextUtils.equals(name, "default")
                && TextUtils.equals(type, "com.android.contacts.default");
    }

    /**
     * Name and type must belong to the same pair. For example, "SIM" with the USIM type gives
     * false.
     */
    public static boolean isSimAccount(String name, String type) {
        return (TextUtils.equals(name, "SIM")
                && TextUtils.equals(type, "com.android.contacts.sim"))
                || (TextUtils.equals(name, "USIM")
                && TextUtils.equals(type, "com.android.contacts.usim"));
    }

    /**
     * Only the type is checked, so any account name passes.
     */
    public static boolean isSimAccountType(String accountType) {
        return "com.android.contacts.sim".equals(accountType)
                || "com.android.contacts.usim".equals(accountType);
    }

    public static boolean isDefaultAccountType(String accountType) {
        return "com.android.contacts.default".equals(accountType);
    }

    /**
     * Refreshes both slots one after the other. The per-slot results are not combined or returned.
     */
    public static void reloadSimCard(ContentResolver cr) {
        reloadSimCard(cr, MSimCardUtils.getInstance().getSimSlotId1());
        reloadSimCard(cr, MSimCardUtils.getInstance().getSimSlotId2());
    }

    /**
     * Queries the slot's records only to learn whether the card holds any. The result is false
     * when the phonebook is not ready, the query throws, the cursor is null or the cursor has zero
     * rows. The cursor is closed in every path that obtained one.
     */
    public static boolean reloadSimCard(ContentResolver cr, int slotId) {
        boolean hasRecords = false;
        Logger.d(TAG, "reloadSimCard: slotId = " + slotId);
        if (isPhonebookReady(cr, slotId)) {
            Cursor cursor;
            try {
                cursor = cr.query(getAdnUri(slotId), null, null, null, null);
                if (cursor == null) {
                    return false;
                }
            } catch (Exception e) {
                Logger.e(TAG, "reloadSimCard error: slotId = " + slotId + "uri = " + getAdnUri(slotId).toString());
                return false;
            }
            try {
                if (cursor.getCount() <= 0) {
                    hasRecords = false;
                } else {
                    hasRecords = true;
                }
            } finally {
                cursor.close();
            }
        }
        return hasRecords;
    }

    /**
     * The caller owns the returned cursor and must close it. Null comes back when the phonebook is
     * not ready, when the query throws, or when the provider returns null. The elapsed query time
     * is logged.
     */
    public static Cursor querySimCard(ContentResolver cr, int slotId) {
        Cursor cursor = null;
        if (isPhonebookReady(cr, slotId)) {
            long start = System.currentTimeMillis();
            try {
                cursor = cr.query(getAdnUri(slotId), null, null, null, null);
                long finish = System.currentTimeMillis();
                Logger.d(TAG, String.format("querySimCard: slotId = %s, time = %s ms", slotId, (finish - start)));
            } catch (Exception e) {
                Logger.e(TAG, String.format("querySimCard error: slotId = %s, uri = %s", slotId, getAdnUri(slotId)));
                return null;
            }
        }
        return cursor;
    }

    /**
     * Reads column 0 of the first row, and only the value 1 means USIM. A null or empty cursor, or
     * any exception, gives false, so callers then take the SIM account path.
     */
    public static boolean isUsimPhonebook(ContentResolver cr, int slotId) {
        boolean isUsim = false;
        try {
            Cursor c = cr.query(getAdnUsimUri(slotId), null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        isUsim = c.getInt(0) == 1;
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, String.format("isUsimPhonebook: %s, slotId: %s", isUsim, slotId));
        return isUsim;
    }

    /**
     * Reads the first column of the first row in the same way as isUsimPhonebook. Exceptions are
     * swallowed and give false, so every caller treats a failing provider as a phonebook that is
     * not ready.
     */
    public static boolean isPhonebookReady(ContentResolver cr, int slotId) {
        boolean isReady = false;
        try {
            Cursor c = cr.query(getAdnReadyUri(slotId), null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        isReady = c.getInt(0) == 1;
                    }
                } finally {
                    c.close();
                }
            }
            Logger.d(TAG, String.format("isPhonebookReady: %s, slotId: %s", isReady, slotId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isReady;
    }

    /**
     * Returns 0 when the phonebook is not ready, when the query throws, when the cursor is null or
     * empty, or when reading the value throws. A 0 therefore does not tell a full card apart from
     * a failure.
     */
    public static int getFreeAdn(ContentResolver cr, int slotId) {
        int free = 0;
        if (isPhonebookReady(cr, slotId)) {
            Cursor cursor;
            try {
                cursor = cr.query(getAdnFreeUri(slotId), null, null, null, null);
            } catch (Exception e) {
                Logger.e(TAG, "getFreeAdn error: slotId = " + slotId + "uri = " + getAdnFreeUri(slotId).toString());
                return 0;
            }
            if (cursor != null) {
                try {
                    // A read failure lands in the empty catch, free stays 0, and the finally still
                    // closes the cursor.
                    if (cursor.moveToFirst()) {
                        free = cursor.getInt(0);
                    }
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            }
            Logger.d(TAG, String.format("getAdnFree: %s, slotId: %s", free, slotId));
        }
        return free;
    }

    /**
     * Follows the same steps and failure rules as getFreeAdn, but against the storage URI, so
     * every failure gives 0.
     */
    public static int getAdnStorage(ContentResolver cr, int slotId) {
        int storage = 0;
        if (isPhonebookReady(cr, slotId)) {
            Cursor cursor;
            try {
                cursor = cr.query(getAdnStorageUri(slotId), null, null, null, null);
            } catch (Exception e) {
                Logger.e(TAG, "getAdnStorage error: slotId = " + slotId + "uri = " + getAdnStorageUri(slotId).toString());
                return 0;
            }
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        storage = cursor.getInt(0);
                    }
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            }
            Logger.d(TAG, String.format("getAdnStorage: %s, slotId: %s", storage, slotId));
        }
        return storage;
    }

    /**
     * Builds an AND of equality tests on the non-empty fields only, each value quoted by
     * sqlEscapeString. For example, name "Ann" and number "123" give name='Ann' AND number='123',
     * and a record that also has an anr does not need that anr to match. When every field is empty
     * the selection string is empty. The result is -1 when the phonebook is not ready, the query
     * throws or nothing matches.
     */
    public static int getSimContactId(ContentResolver cr, SimContact simContact) {
        int id = -1;
        if (isPhonebookReady(cr, simContact.slot)) {
            StringBuilder where = new StringBuilder();
            if (!TextUtils.isEmpty(simContact.name)) {
                where.append("name=" + DatabaseUtils.sqlEscapeString(simContact.name));
            }
            if (!TextUtils.isEmpty(simContact.number)) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("number=" + DatabaseUtils.sqlEscapeString(simContact.number));
            }
            if (!TextUtils.isEmpty(simContact.anr)) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("anr=" + DatabaseUtils.sqlEscapeString(simContact.anr));
            }
            if (!TextUtils.isEmpty(simContact.emails)) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("emails=" + DatabaseUtils.sqlEscapeString(simContact.emails));
            }
            Cursor c;
            try {
                c = cr.query(getAdnUri(simContact.slot), SimConstants.ADDRESS_BOOK_COLUMN_NAMES,
                        where.toString(), null, null);
            } catch (Exception e) {
                Logger.e(TAG, "getSimContactId error: slotId = " + simContact.slot + "uri = " + getAdnUri(simContact.slot).toString());
                return -1;
            }
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // Index 3 of SimConstants.ADDRESS_BOOK_COLUMN_NAMES is read as the record
                        // id of the first match. Any further matches are ignored.
                        id = c.getInt(3);
                    }
                } finally {
                    c.close();
                }
            }
            Logger.d(TAG, "getSimContactId: " + id);
        }
        return id;
    }

    /**
     * Checks readiness through MSimCardUtils rather than the local isPhonebookReady. It returns
     * -1006 when the card is not ready and -1001 when the query throws. It returns 0 for a null
     * cursor or an empty cursor, and otherwise the provider's value.
     */
    public static int getLastError(Context context, int slotId) {
        int lastError = 0;
        if (!MSimCardUtils.getInstance().isPhonebookReady(context, slotId)) {
            return -1006;
        }
        Cursor c;
        try {
            c = context.getContentResolver().query(getAdnErrorUri(slotId), null, null, null, null);
            if (c == null) {
                return lastError;
            }
        } catch (Exception e) {
            Logger.e(TAG, "getLastError error: slotId = " + slotId + "uri = " + getAdnErrorUri(slotId).toString());
            return -1001;
        }
        try {
            if (c.moveToFirst()) {
                lastError = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return lastError;
    }

    /**
     * Only slot 2's id is passed through, and everything else maps to slot 1's id. For example, a
     * dataSet that parses to slot 2's id returns it, while null, "abc" or any other number gives
     * slot 1, because the parse failure is swallowed and the default stays in place.
     */
    public static int dataSetToSlotId(String dataSet) {
        int slotId1 = MSimCardUtils.getInstance().getSimSlotId1();
        int slotId2 = MSimCardUtils.getInstance().getSimSlotId2();
        int slotId = slotId1;
        try {
            slotId = Integer.parseInt(dataSet);
            if (slotId != slotId2) {
                slotId = slotId1;
            }
        } catch (Exception e) {
        }
        return slotId;
    }

    /**
     * Table name used in the raw SQL that syncAllSimContacts and deleteAllSimContacts run against
     * the database they are given.
     */
    private interface Tables {
        public static final String ACCOUNTS = "accounts";
    }

    /**
     * Writes one record to the card and returns a SaveError code. ERROR_UNKNOWN comes back when
     * the card is not ready, the insert throws or the insert returns null. ERROR_DUPLICATE comes
     * back when a matching record already exists, and ERROR_NO_ERROR when a URI comes back.
     */
    public static int exportSimContact(Context context, SimContact simContact, boolean isUsim) {
        int result = SaveError.ERROR_UNKNOWN;
        if (!MSimCardUtils.getInstance().isPhonebookReady(context, simContact.slot)) {
            Logger.d(TAG, "exportSimContact: phonebook not ready --> " + simContact.id);
        } else if (getSimContactId(context.getContentResolver(), simContact) != -1) {
            Logger.d(TAG, "exportSimContact: duplicate sim contact --> " + simContact.id);
            result = SaveError.ERROR_DUPLICATE;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("name", simContact.name);
            // A null number is sent as an empty string, and the name is put as given. Anr and
            // emails are only sent for USIM cards, which have those fields.
            String number = simContact.number == null ? "" : simContact.number;
            cv.put("number", number);
            if (isUsim) {
                String anr = simContact.anr == null ? "" : simContact.anr;
                cv.put("anr", anr);
                String emails = simContact.emails == null ? "" : simContact.emails;
                cv.put("emails", emails);
            }
            cv.put(SubscriptionManager.SLOT_KEY, simContact.slot);
            try {
                Uri uri = context.getContentResolver().insert(getAdnUri(simContact.slot), cv);
                Logger.d(TAG, String.format("exportSimContact:slotId: %s, result: %s", simContact.id, uri));
                if (uri != null) {
                    result = SaveError.ERROR_NO_ERROR;
                }
            } catch (Exception e) {
                Logger.d(TAG, String.format("exportSimContact error: slotId: %s, uri: %s", simContact.slot, getAdnUri(simContact.slot)));
            }
        }
        return result;
    }


    /**
     * Imports a card record into a phone account, or into the local default account when none is
     * given, with default aggregation and no data set. The number row is added without a check for
     * empty, unlike the SIM-account overload. insertAccount sets sourceid only if the given
     * account is itself a SIM or USIM pair.
     */
    public static void importSimContact(BatchOperation ops, SimContact simContact, Account account) {
        String accountName;
        String accountType;
        // The raw contact's position must be read before insertAccount appends it. Every later
        // data row back-references this index to get the new raw contact id.
        int rawContactIndex = ops.size();
        if (account != null) {
            insertAccount(ops, simContact, account.name, account.type, null, RawContacts.AGGREGATION_MODE_DEFAULT);
        } else {
            accountName = "default";
            accountType = "com.android.contacts.default";
            insertAccount(ops, simContact, accountName, accountType, null, RawContacts.AGGREGATION_MODE_DEFAULT);
        }
        insertName(ops, rawContactIndex, simContact.name);
        insertNumber(ops, rawContactIndex, simContact.number);
        if (!TextUtils.isEmpty(simContact.anr)) {
            insertNumber(ops, rawContactIndex, simContact.anr);
        }
        String[] emails = null;
        if (!TextUtils.isEmpty(simContact.emails)) {
            // Emails are stored as one comma-joined string. For example, "a@x,,b@y" splits into
            // three parts, and the empty middle part is skipped, so two email rows are added.
            emails = simContact.emails.split(",");
        }
        if (emails != null) {
            for (String email : emails) {
                if (!TextUtils.isEmpty(email)) {
                    insertEmail(ops, rawContactIndex, email);
                }
            }
        }
        Logger.d(TAG, String.format("importSimContact: id = %s, account = %s", simContact.id, account));
    }

    /**
     * Mirrors a card record as a raw contact of the SIM or USIM account, with data_set set to the
     * slot number, aggregation disabled and sourceid set to the card record id. A record that
     * simContact.isEmpty(isUsim) reports as empty adds nothing to the batch.
     */
    public static void importSimContact(BatchOperation ops, SimContact simContact, boolean isUsim) {
        if (!simContact.isEmpty(isUsim)) {
            int rawContactIndex = ops.size();
            String name = isUsim ? "USIM" : "SIM";
            String type = isUsim ? "com.android.contacts.usim" : "com.android.contacts.sim";
            insertAccount(ops, simContact, name, type, String.valueOf(simContact.slot), RawContacts.AGGREGATION_MODE_DISABLED);
            insertName(ops, rawContactIndex, simContact.name);
            if (!TextUtils.isEmpty(simContact.number)) {
                insertNumber(ops, rawContactIndex, simContact.number);
            }
            if (!TextUtils.isEmpty(simContact.anr)) {
                insertNumber(ops, rawContactIndex, simContact.anr);
            }
            if (!TextUtils.isEmpty(simContact.emails)) {
                String[] addres = simContact.emails.split(",");
                for (String addr : addres) {
                    if (!TextUtils.isEmpty(addr)) {
                        insertEmail(ops, rawContactIndex, addr);
                    }
                }
            }
            Logger.d(TAG,
                    String.format("importSimContact: id = %s, isUsim = %s", simContact.id, isUsim));
        }
    }

    /**
     * The duplicate check searches with the new field values. A match on the contact's own id, or
     * no match at all, lets the update go ahead, and any other id returns ERROR_DUPLICATE. Success
     * needs the update to report exactly one row, and every other outcome keeps ERROR_UNKNOWN.
     */
    public static int updateSimContact(ContentResolver cr, SimContact simContact) {
        int result = SaveError.ERROR_UNKNOWN;
        if (!isPhonebookReady(cr, simContact.slot)) {
            Logger.d(TAG, "exportSimContact: phonebook not ready --> " + simContact.id);
        } else {
            int id = getSimContactId(cr, simContact);
            if (id == -1 || id == simContact.id) {
                ContentValues cv = new ContentValues();
                // The provider receives the new values under newName, newNumber, newAnr and
                // newEmails, and the row is selected by "_id=" plus the record id.
                cv.put("_id", simContact.id);
                cv.put("newName", simContact.name);
                cv.put("newNumber", simContact.number);
                cv.put("newAnr", simContact.anr);
                cv.put("newEmails", simContact.emails);
                cv.put(SubscriptionManager.SLOT_KEY, simContact.slot);
                try {
                    int count = cr.update(getAdnUri(simContact.slot), cv, "_id=" + simContact.id, null);
                    Logger.d(TAG,
                            String.format("updateSimContact: %s --> %s", simContact.id, simContact.id));
                    if (count == 1) {
                        result = SaveError.ERROR_NO_ERROR;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, String.format("updateSimContact error: slotId = %s, uri = %s", simContact.slot, getAdnUri(simContact.slot)));
                }
            } else {
                Logger.d(TAG, String.format("updateSimContact: duplicate sim contact --> %s, %s", id, simContact.id));
                return SaveError.ERROR_DUPLICATE;
            }
        }
        return result;
    }

    /**
     * Collects the raw contacts of one aggregate contact that belong to a SIM or USIM account,
     * each as a raw id plus its data set. The cursor is closed before any card delete starts. Only
     * records on the card are deleted along this path, and the Contacts provider rows are left as
     * they are.
     */
    public static void deleteSimContactByContactId(Context context, long contactId) {
        String where = "contact_id" + "=" + contactId + " AND (" +
                "account_name" + "=" + "'" + "SIM" + "'" + " AND " + "account_type" + "=" + "'" + "com.android.contacts.sim" + "'"
                + " OR " +
                "account_name" + "=" + "'" + "USIM" + "'" + " AND " + "account_type" + "=" + "'" + "com.android.contacts.usim" + "'"
                + ")";
        Logger.d(TAG, "deleteSimContactByContactId: " + where);
        HashSet<Pair<Long, String>> pairs = new HashSet<>();
        Cursor c = context.getContentResolver().query(
                RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID, RawContacts.DATA_SET},
                where, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    pairs.add(new Pair<>(c.getLong(0), c.getString(1)));
                }
            } finally {
                c.close();
            }
        }
        for (Pair<Long, String> pair : pairs) {
            deleteSimContactByRawContactId(context, pair.first, pair.second);
        }
    }

    /**
     * The Data view repeats the raw contact's sourceid on each of its data rows, so the set
     * removes repeats. For example, a raw contact with name, number and email rows yields three
     * identical sourceids and one card delete. The slot comes from the data set through
     * dataSetToSlotId.
     */
    public static void deleteSimContactByRawContactId(Context context, long rawContactId, String dataSet) {
        Logger.d(TAG, String.format("deleteSimContactByRawContactId: rawContactId = %s, dataSet = %s", rawContactId, dataSet));
        HashSet<Integer> simIds = new HashSet<>();
        Cursor c = context.getContentResolver().query(
                Data.CONTENT_URI,
                new String[]{"sourceid"},
                "raw_contact_id" + "=" + rawContactId,
                null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    simIds.add(c.getInt(0));
                }
            } finally {
                c.close();
            }
        }
        for (Integer simId : simIds) {
            deleteSimContactById(context, simId, dataSetToSlotId(dataSet));
        }
    }

    /**
     * Returns the number of card records deleted. The result is 0 when the phonebook is not ready
     * or the delete throws.
     */
    public static int deleteSimContactById(Context context, int id, int slotId) {
        int count = 0;
        if (!MSimCardUtils.getInstance().isPhonebookReady(context, slotId)) {
            return count;
        }
        try {
            count = context.getContentResolver().delete(getAdnUri(slotId), "_id" + "=" + id, null);
            Logger.d(TAG, String.format("deleteSimContactById: %s, result: %s", id, count));
        } catch (Exception e) {
            Logger.e(TAG, String.format("deleteSimContactById: %s, getAdnUri is %s", id, getAdnUri(slotId)));
        }
        return count;
    }

    /**
     * Makes the raw contacts shown for this slot match the records on the card. The steps run in a
     * fixed order: ensure the accounts row, gather the shown contacts, read the card, import what
     * is missing, then delete what is stale. The import and delete sets are both worked out from
     * the two collections gathered first.
     */
    public static void syncAllSimContacts(ContentResolver cr, SQLiteDatabase db, int slotId) {
        Logger.d(TAG, "syncAllSimContacts(): slotId = " + slotId);
        boolean isSimAccountExisting = false;
        // Looks for an accounts row with the slot's SIM or USIM name, its type and the slot as
        // data_set, and inserts one below if none exists.
        Cursor cursor = db.rawQuery(
                "SELECT " + RawContacts._ID + " FROM " + Tables.ACCOUNTS +
                        " WHERE " + "account_name" + "= ?" +
                        " AND " + "account_type" + "= ?" +
                        " AND " + RawContacts.DATA_SET + " = ?", getSimAccountSelectionArgs(cr, slotId));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    isSimAccountExisting = true;
                }
            } finally {
                cursor.close();
            }
        }
        Logger.d(TAG, "syncAllSimContacts(): isSimAccountExisting = " + isSimAccountExisting);
        if (!isSimAccountExisting) {
            db.execSQL("INSERT INTO " + Tables.ACCOUNTS +
                    " (" + "account_name" + "," + "account_type" + "," + RawContacts.DATA_SET +
                    ") VALUES " + "(?,?,?)", getSimAccountSelectionArgs(cr, slotId));
        }

        HashSet<Long> rawContactIds = new HashSet<>();
        // With the "no slot" id this selection has no data_set filter, so raw contacts from every
        // slot are gathered.
        cursor = cr.query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID, RawContacts.CONTACT_ID},
                getSimAccountSelection(slotId),
                getSimAccountSelectionArgs(slotId), null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long rawContactId = cursor.getLong(0);
                    Logger.d(TAG, "syncAllSimContacts(): shown rawContactId " + rawContactId + ", contactId " + cursor.getLong(1));
                    rawContactIds.add(rawContactId);
                }
            } finally {
                cursor.close();
            }
        }

        HashSet<SimContact> shownSimContacts = new HashSet<>();
        boolean isUsim = isUsimPhonebook(cr, slotId);
        // Each shown raw contact is turned back into SimContact values through its lookup URI.
        // Each value is tagged with its raw contact id so the delete step can target that exact
        // row. A raw contact whose lookup URI is null is logged and left out of both sets.
        for (long rawContactId : rawContactIds) {
            Uri contactLookupUri = RawContacts.getContactLookupUri(cr,
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId));
            if (contactLookupUri != null) {
                HashSet<SimContact> simContacts = SimContactUtils.getSimContacts(cr, contactLookupUri, slotId, isUsim);
                for (SimContact simContact : simContacts) {
                    simContact.rawContactId = rawContactId;
                    Logger.d(TAG, String.format("syncAllSimContacts(): shown simContact = %s", simContact.toString()));
                }
                shownSimContacts.addAll(simContacts);
            } else {
                Logger.w(TAG, "syncAllSimContacts(): shown contactLookupUri " + contactLookupUri + ", rawContactId " + rawContactId);
            }
        }

        HashSet<SimContact> validSimContacts = new HashSet<>();
        cursor = querySimCard(cr, slotId);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Each card row is stamped with this slot before going into the set, so the
                    // set differences below compare contacts from the same slot.
                    SimContact simContact = SimContact.getSimContact(cursor);
                    simContact.slot = slotId;
                    validSimContacts.add(simContact);
                }
            } finally {
                cursor.close();
            }
        }

        // Contacts on the card that are not shown yet get imported.
        HashSet<SimContact> syncSimContacts = new HashSet<>();
        // The set differences rely on how SimContact defines equals and hashCode.
        syncSimContacts.addAll(validSimContacts);
        syncSimContacts.removeAll(shownSimContacts);
        Logger.d(TAG, String.format("syncAllSimContacts(): syncSimContacts size = %s", syncSimContacts.size()));
        BatchOperation syncOps = new BatchOperation(cr, "com.android.contacts");
        Iterator<SimContact> iterator = syncSimContacts.iterator();
        while (iterator.hasNext()) {
            SimContact simContact = iterator.next();
            // The card type is queried again for each contact, though every contact here carries
            // the same slot.
            importSimContact(syncOps, simContact, isUsimPhonebook(cr, simContact.slot));
            // The batch is flushed once it grows past 100 operations. The check runs only after a
            // whole contact has been appended, so a raw-contact insert and its back-referencing
            // data rows always go out in the same batch.
            if (syncOps.size() > 100) {
                syncOps.execute();
            }
        }
        if (syncOps.size() > 0) {
            syncOps.execute();
        }

        // Shown contacts that are no longer on the card get removed.
        HashSet<SimContact> deleteSimContacts = new HashSet<>();
        deleteSimContacts.addAll(shownSimContacts);
        deleteSimContacts.removeAll(validSimContacts);
        Logger.d(TAG, String.format("syncAllSimContacts(): deleteSimContacts size = %s", deleteSimContacts.size()));
        BatchOperation deleteOps = new BatchOperation(cr, "com.android.contacts");
        iterator = deleteSimContacts.iterator();
        while (iterator.hasNext()) {
            SimContact simContact = iterator.next();
            Logger.d(TAG, String.format("syncAllSimContacts(): deleteSimContacts = %s", simContact));
            deleteOps.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, simContact.rawContactId)).build());
            if (deleteOps.size() > 100) {
                deleteOps.execute();
            }
        }
        if (deleteOps.size() > 0) {
            deleteOps.execute();
        }
        // skippedCount is the number of card records that were already shown. For example, 10
        // records on the card with 7 imported gives 3 skipped.
        Logger.d(TAG,
                String.format("syncAllSimContacts(): DONE slotId = %s, syncedCount = %s, skippedCount = %s, deleteCount = %s",
                        slotId, syncSimContacts.size(), (validSimContacts.size() - syncSimContacts.size()), deleteSimContacts.size()));
    }

    /**
     * Deletes with CALLER_IS_SYNCADAPTER set, so the Contacts provider removes the raw contacts
     * outright instead of only flagging them deleted. Then it drops the matching accounts rows.
     * The raw-contact delete and the accounts delete use the same selection and arguments, and
     * with the "no slot" id both cover every slot.
     */
    public static void deleteAllSimContacts(ContentResolver cr, SQLiteDatabase db, int slotId) {
        Logger.d(TAG, "deleteAllSimContacts(): slotId = " + slotId);
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        cr.delete(uri, getSimAccountSelection(slotId), getSimAccountSelectionArgs(slotId));
        db.execSQL("DELETE FROM " + Tables.ACCOUNTS + " WHERE " + getSimAccountSelection(slotId), getSimAccountSelectionArgs(slotId));
        Logger.d(TAG, "deleteAllSimContacts(): DONE slotId = " + slotId);
    }


    /**
     * Adds one raw-contact insert to the batch. data_set is written only when it is non-empty, and
     * sourceid only when name and type form a SIM or USIM pair, so default and phone accounts get
     * no card record id.
     */
    private static void insertAccount(BatchOperation ops, SimContact simContact, String name, String type, String dataSet, int aggregationMode) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        builder.withValue("account_name", name);
        builder.withValue("account_type", type);
        if (!TextUtils.isEmpty(dataSet)) {
            builder.withValue(RawContacts.DATA_SET, dataSet);
        }
        if ((TextUtils.equals(name, "USIM") && TextUtils.equals(type, "com.android.contacts.usim")) || (TextUtils.equals(name, "SIM") && TextUtils.equals(type, "com.android.contacts.sim"))) {
            builder.withValue("sourceid", simContact.id);
        }
        builder.withValue("aggregation_mode", aggregationMode);
        ops.add(builder.build());
    }

    /**
     * The back reference fills raw_contact_id from the result at the given batch index, so that
     * index must point at the raw-contact insert.
     */
    private static void insertName(BatchOperation ops, int index, String name) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, index);
        builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(StructuredName.DISPLAY_NAME, name);
        ops.add(builder.build());
    }

    /**
     * Every number is stored with the mobile type, whether it came from the main number or from
     * anr.
     */
    private static void insertNumber(BatchOperation ops, int index, String number) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
        builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // IS_PRIMARY is set on every number row, so a contact with an anr gets two primary numbers.
        builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
        builder.withValue(Phone.NUMBER, number);
        builder.withValue(Data.IS_PRIMARY, 1);
        ops.add(builder.build());
    }

    /**
     * Each email is stored with the mobile type, in the email DATA column.
     */
    private static void insertEmail(BatchOperation ops, int index, String email) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Email.RAW_CONTACT_ID, index);
        builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        builder.withValue(Email.TYPE, Email.TYPE_MOBILE);
        builder.withValue(Email.DATA, email);
        ops.add(builder.build());
    }

    static {
        // Two-letter region codes, compared as they are against Build.getRegion().
        sDisplaySimByDefaultCountries.add("AR");
        sDisplaySimByDefaultCountries.add("BO");
        sDisplaySimByDefaultCountries.add("BR");
        sDisplaySimByDefaultCountries.add("CL");
        sDisplaySimByDefaultCountries.add("CO");
        sDisplaySimByDefaultCountries.add("CR");
        sDisplaySimByDefaultCountries.add("CU");
        sDisplaySimByDefaultCountries.add("DO");
        sDisplaySimByDefaultCountries.add("EC");
        sDisplaySimByDefaultCountries.add("SV");
        sDisplaySimByDefaultCountries.add("GQ");
        sDisplaySimByDefaultCountries.add("GF");
        sDisplaySimByDefaultCountries.add("GT");
        sDisplaySimByDefaultCountries.add("GY");
        sDisplaySimByDefaultCountries.add("HT");
        sDisplaySimByDefaultCountries.add("HN");
        sDisplaySimByDefaultCountries.add("JM");
        sDisplaySimByDefaultCountries.add("MX");
        sDisplaySimByDefaultCountries.add("NI");
        sDisplaySimByDefaultCountries.add("PA");
        sDisplaySimByDefaultCountries.add("PY");
        sDisplaySimByDefaultCountries.add("PE");
        sDisplaySimByDefaultCountries.add("UY");
        sDisplaySimByDefaultCountries.add("VE");
    }

    /**
     * Result codes that exportSimContact and updateSimContact return. Zero means success and
     * failures are negative.
     */
    public interface SaveError {
        public static final int ERROR_CONTACT_INVALID = -2;
        public static final int ERROR_DUPLICATE = -1;
        public static final int ERROR_NO_ERROR = 0;
        public static final int ERROR_UNKNOWN = -3;
    }

    public enum SimOperation {
        IMPORT,
        DELETE
    }

}
