package com.android.providers.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.DisplayNameSources;
import android.text.TextUtils;

import com.android.providers.contacts.ContactsDatabaseHelper.Tables;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gives each raw contact a contact of its own and keeps the contact's name, lookup key, photo and
 * flags (has_phone_number, starred) in step with its raw contacts. While disabled, it only marks
 * changed raw contacts aggregation_needed; schedule() catches up on them.
 */
public class ContactAggregator {
    private final ContactsProvider2 mContactsProvider;
    private final ContactsDatabaseHelper mDbHelper;

    private volatile boolean mEnabled = true;
    private volatile boolean mInterrupted;

    /**
     * With one raw contact to a contact there are no photos to rank, so photoPriorityResolver is
     * not consulted.
     */
    public ContactAggregator(ContactsProvider2 contactsProvider,
            ContactsDatabaseHelper contactsDatabaseHelper,
            PhotoPriorityResolver photoPriorityResolver) {
        mContactsProvider = contactsProvider;
        mDbHelper = contactsDatabaseHelper;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** Stops a schedule() pass that is running; the raw contacts it has not reached stay marked. */
    public void interrupt() {
        mInterrupted = true;
    }

    /**
     * Aggregates every raw contact marked aggregation_needed, in one transaction on the calling
     * thread, then tells the provider's observers.
     */
    public void schedule() {
        mInterrupted = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query(Tables.RAW_CONTACTS, new String[] {"_id"},
                    "aggregation_needed=1", null, null, null, null);
            try {
                while (c.moveToNext() && !mInterrupted) {
                    aggregateRawContact(db, c.getLong(0));
                }
            } finally {
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        mContactsProvider.notifyChange();
    }

    /**
     * Brings the raw contact's display name up to date and its contact with it: a raw contact
     * without a contact gets a new one; a deleted raw contact leaves its contact.
     */
    void aggregateRawContact(SQLiteDatabase db, long rawContactId) {
        String[] args = {String.valueOf(rawContactId)};
        if (!mEnabled) {
            db.execSQL("UPDATE raw_contacts SET aggregation_needed=1 WHERE _id=?", args);
            return;
        }
        long contactId;
        boolean deleted;
        Cursor c = db.query(Tables.RAW_CONTACTS, new String[] {"contact_id", "deleted"},
                "_id=?", args, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            contactId = c.isNull(0) ? 0 : c.getLong(0);
            deleted = c.getInt(1) != 0;
        } finally {
            c.close();
        }
        updateDisplayName(db, rawContactId);
        if (deleted) {
            db.execSQL("UPDATE raw_contacts SET contact_id=NULL, aggregation_needed=0 WHERE _id=?",
                    args);
        } else {
            if (contactId == 0) {
                ContentValues values = new ContentValues();
                values.put("name_raw_contact_id", rawContactId);
                contactId = db.insertOrThrow(Tables.CONTACTS, null, values);
            }
            db.execSQL("UPDATE raw_contacts SET contact_id=?, aggregation_needed=0 WHERE _id=?",
                    new Object[] {contactId, rawContactId});
        }
        if (contactId != 0) {
            updateContact(db, contactId);
        }
    }

    /**
     * The raw contact's display name comes from its structured name, else a phone number, else
     * an email address.
     */
    private void updateDisplayName(SQLiteDatabase db, long rawContactId) {
        String displayName = null;
        int source = DisplayNameSources.UNDEFINED;
        Cursor c = db.rawQuery("SELECT mimetype, data1 FROM data"
                + " JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
                + " WHERE raw_contact_id=? AND mimetype IN (?,?,?) AND data1 != ''"
                + " ORDER BY data._id",
                new String[] {String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE});
        try {
            while (c.moveToNext()) {
                int rowSource = StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))
                        ? DisplayNameSources.STRUCTURED_NAME
                        : Phone.CONTENT_ITEM_TYPE.equals(c.getString(0))
                                ? DisplayNameSources.PHONE : DisplayNameSources.EMAIL;
                if (rowSource > source) {
                    source = rowSource;
                    displayName = c.getString(1);
                }
            }
        } finally {
            c.close();
        }
        db.execSQL("UPDATE raw_contacts SET display_name=?, display_name_alt=?,"
                + " display_name_source=?, sort_key=?, sort_key_alt=? WHERE _id=?",
                new Object[] {displayName, displayName, source, displayName, displayName,
                        rawContactId});
    }

    /**
     * Takes the contact's name from its raw contact with the best name, its flags and photo from
     * all its raw contacts; a contact with no raw contact left goes. The dialer hears of a contact
     * that goes or loses its last phone number as a delete.
     */
    void updateContact(SQLiteDatabase db, long contactId) {
        String id = String.valueOf(contactId);
        String hasPhone = "SELECT has_phone_number FROM contacts WHERE _id=?";
        boolean hadPhone = longForQuery(db, hasPhone, new String[] {id}) != 0;
        long nameRawContactId = longForQuery(db, "SELECT _id FROM raw_contacts"
                + " WHERE contact_id=? AND deleted=0"
                + " ORDER BY display_name_source DESC, _id LIMIT 1", new String[] {id});
        if (nameRawContactId == 0) {
            db.execSQL("UPDATE raw_contacts SET contact_id=NULL WHERE contact_id=?",
                    new Object[] {id});
            db.execSQL("DELETE FROM contacts WHERE _id=?", new Object[] {id});
            db.execSQL("DELETE FROM search_index WHERE contact_id=?", new Object[] {contactId});
            notifyDialerOfDelete(contactId);
            return;
        }
        String phone = String.valueOf(mDbHelper.getMimeTypeId(db, Phone.CONTENT_ITEM_TYPE));
        String photo = String.valueOf(mDbHelper.getMimeTypeId(db, Photo.CONTENT_ITEM_TYPE));
        db.execSQL("UPDATE contacts SET name_raw_contact_id=?,"
                + " display_name=(SELECT display_name FROM raw_contacts WHERE _id=?),"
                + " starred=(SELECT MAX(starred) FROM raw_contacts"
                + " WHERE contact_id=? AND deleted=0),"
                + " has_phone_number=EXISTS (SELECT 1 FROM data"
                + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
                + " WHERE contact_id=? AND deleted=0 AND mimetype_id=?),"
                + " photo_id=(SELECT MIN(data._id) FROM data"
                + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
                + " WHERE contact_id=? AND deleted=0 AND mimetype_id=? AND data15 IS NOT NULL)"
                + " WHERE _id=?",
                new Object[] {nameRawContactId, nameRawContactId, id, id, phone, id, photo, id});
        updateLookupKey(db, contactId);
        updateSearchIndex(db, contactId);
        if (hadPhone && longForQuery(db, hasPhone, new String[] {id}) == 0) {
            notifyDialerOfDelete(contactId);
        }
    }

    /** The dialer drops a contact that is gone or has lost its last phone number. */
    private void notifyDialerOfDelete(long contactId) {
        HtcContactAggregatorManager.getNotifyDialerScheduler(mContactsProvider.getContext())
                .notifyDeleteContact(contactId);
    }

    /** The contact's search_index row holds the words of its name, each normalized. */
    private void updateSearchIndex(SQLiteDatabase db, long contactId) {
        db.execSQL("DELETE FROM search_index WHERE contact_id=?", new Object[] {contactId});
        String name = DatabaseUtils.stringForQuery(db,
                "SELECT IFNULL(display_name, '') FROM contacts WHERE _id=?",
                new String[] {String.valueOf(contactId)});
        StringBuilder words = new StringBuilder();
        for (String word : name.split("\\s+")) {
            words.append(NameNormalizer.normalize(word)).append(' ');
        }
        db.execSQL("INSERT INTO search_index (contact_id, name) VALUES (?, ?)",
                new Object[] {contactId, words.toString().trim()});
    }

    public void updateLookupKeyForRawContact(SQLiteDatabase db, long rawContactId) {
        long contactId = longForQuery(db, "SELECT contact_id FROM raw_contacts WHERE _id=?",
                new String[] {String.valueOf(rawContactId)});
        if (contactId != 0) {
            updateLookupKey(db, contactId);
        }
    }

    /** The raw contact's contact takes the ringtone of its first raw contact that has one. */
    public void updateContactRingtone(SQLiteDatabase db, long rawContactId) {
        long contactId = longForQuery(db, "SELECT contact_id FROM raw_contacts WHERE _id=?",
                new String[] {String.valueOf(rawContactId)});
        if (contactId != 0) {
            db.execSQL("UPDATE contacts SET custom_ringtone=(SELECT custom_ringtone"
                    + " FROM raw_contacts WHERE contact_id=? AND deleted=0"
                    + " AND custom_ringtone IS NOT NULL ORDER BY _id LIMIT 1) WHERE _id=?",
                    new Object[] {contactId, contactId});
        }
    }

    /** The lookup key joins a segment for each of the contact's raw contacts, URI-encoded. */
    private void updateLookupKey(SQLiteDatabase db, long contactId) {
        StringBuilder lookupKey = new StringBuilder();
        Cursor c = db.query(Tables.RAW_CONTACTS,
                new String[] {"_id", "account_type", "account_name", "sourceid", "display_name"},
                "contact_id=? AND deleted=0", new String[] {String.valueOf(contactId)},
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                ContactLookupKey.appendToLookupKey(lookupKey, c.getString(1), c.getString(2),
                        c.getLong(0), c.getString(3), c.getString(4));
            }
        } finally {
            c.close();
        }
        db.execSQL("UPDATE contacts SET lookup=? WHERE _id=?",
                new Object[] {Uri.encode(lookupKey.toString()), contactId});
    }

    /**
     * Contacts to join with the given one: others that share a name lookup with it and form no
     * pair stored in suggest_exception with it (either way round), narrowed to names starting
     * with the filter when there is one, at most maxSuggestions. qb holds the
     * tables, projection map and where-clause (with selectionArgs) of the caller.
     */
    public Cursor HtcQueryAggregationSuggestions(SQLiteQueryBuilder qb, String[] projection,
            long contactId, int maxSuggestions, String filter, String[] selectionArgs) {
        String id = String.valueOf(contactId);
        ArrayList<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        StringBuilder where = new StringBuilder("_id IN (SELECT raw_contacts.contact_id"
                + " FROM name_lookup JOIN raw_contacts"
                + " ON (name_lookup.raw_contact_id = raw_contacts._id)"
                + " WHERE raw_contacts.deleted=0 AND raw_contacts.contact_id!=?"
                + " AND normalized_name IN (SELECT normalized_name FROM name_lookup"
                + " JOIN raw_contacts ON (name_lookup.raw_contact_id = raw_contacts._id)"
                + " WHERE raw_contacts.contact_id=?))"
                + " AND _id NOT IN (SELECT target_id FROM suggest_exception WHERE source_id=?"
                + " UNION SELECT source_id FROM suggest_exception WHERE target_id=?)");
        args.add(id);
        args.add(id);
        args.add(id);
        args.add(id);
        if (!TextUtils.isEmpty(filter)) {
            where.append(" AND _id IN (SELECT raw_contacts.contact_id FROM name_lookup"
                    + " JOIN raw_contacts ON (name_lookup.raw_contact_id = raw_contacts._id)"
                    + " WHERE normalized_name GLOB ?)");
            args.add(NameNormalizer.normalize(filter) + "*");
        }
        return qb.query(mDbHelper.getReadableDatabase(), projection, where.toString(),
                args.toArray(new String[args.size()]), null, null, null,
                String.valueOf(maxSuggestions));
    }

    /** The first column of the query's first row, or 0 when there is none or it is null. */
    private static long longForQuery(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
