/*
 * Keeps in-memory T9 search indexes over contacts, yellow-page entries and the call log in step
 * with the contacts database, and answers key searches from them. One shared instance gets
 * database lifecycle callbacks, which create tables and then either rebuild the indexes or start a
 * background load. Per-row change callbacks clear both query caches and forward the change to a
 * T9Depot or a T9CallLogDepot. Queries block on the instance monitor until mLoaded is set, then
 * filter candidate lists from the depot or a cache and wrap the matches in a DataCursor that the
 * call-log depot also holds. initialize must run before rebuild, since rebuild works on
 * T9Utils.sDatabase.
 */
package com.android.providers.contacts;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.t9.DataCursor;
import com.android.providers.contacts.t9.T9Cache;
import com.android.providers.contacts.t9.T9CallLogDepot;
import com.android.providers.contacts.t9.T9CursorProvider;
import com.android.providers.contacts.t9.T9Depot;
import com.android.providers.contacts.t9.T9MatchResult;
import com.android.providers.contacts.t9.T9MatchResultList;
import com.android.providers.contacts.t9.T9Matcher;
import com.android.providers.contacts.t9.T9Utils;

import java.util.List;

public class T9SearchSupport {

    /**
     * Shared result returned for every rejected key, so all such callers receive this same
     * instance.
     */
    private static final T9MatchResultList EMPTY_RESULT = T9MatchResultList.createInstance("EMPTY");

    /**
     * Created eagerly when the class loads; getInstance always returns this one object, so all
     * callbacks and queries share the depots and caches below.
     */
    private static final T9SearchSupport sInstance = new T9SearchSupport();

    /**
     * Helper last passed to initialize. A different helper triggers a new lookup of both MIME type
     * ids, and getCallLog reads the partial_calls property through it.
     */
    private ContactsDatabaseHelper mDatabaseHelper;

    /**
     * Row ids of the phone and SIP address MIME types, 0 until initialize looks them up; the data
     * callbacks use them to ignore every other kind of data row.
     */
    private long mPhoneMimeTypeId;
    private long mSipMimeTypeId;

    /**
     * Set by rebuild or by the background loader; query and getCallLog wait on this object's
     * monitor while it is false.
     */
    private boolean mLoaded = false;

    private T9Depot mDepot = new T9Depot();

    /**
     * Results of earlier multi-character name and number queries, keyed by query string; every
     * callback that changes contact, data or yellow-page matches clears both.
     */
    private T9Cache mNameCache = new T9Cache();
    private T9Cache mNumberCache = new T9Cache();

    /**
     * Declared after mDepot because field initializers run in source order, so the call-log depot
     * is built with the already-created contact depot.
     */
    private T9CallLogDepot mCallLogDepot = new T9CallLogDepot(mDepot);

    public static T9SearchSupport getInstance() {
        return sInstance;
    }

    /**
     * Runs each creation statement on db, then binds this instance to the helper and database and
     * rebuilds every index from the database.
     */
    public void onDatabaseCreate(Context context, ContactsDatabaseHelper dbHelper, SQLiteDatabase db) {
        T9Utils.logd("onDatabaseCreate()");
        for (String statement : T9Utils.CREATE_STATEMENTS) {
            db.execSQL(statement);
        }
        initialize(context, dbHelper, db);
        rebuild();
    }

    /**
     * On open the indexes are loaded on a background thread instead of rebuilt, so this returns
     * before they are ready.
     */
    public void onDatabaseOpen(Context context, ContactsDatabaseHelper dbHelper, SQLiteDatabase db) {
        T9Utils.logd("onDatabaseOpen()");
        initialize(context, dbHelper, db);
        load();
    }

    /**
     * Upgrade repeats the whole creation path, so CREATE_STATEMENTS run again on the existing
     * database and a full rebuild follows.
     */
    public void onDatabaseUpgrade(Context context, ContactsDatabaseHelper dbHelper, SQLiteDatabase db) {
        T9Utils.logd("onDatabaseUpgrade()");
        onDatabaseCreate(context, dbHelper, db);
    }

    /**
     * The transaction hooks do nothing; each change reaches the indexes when its own callback
     * arrives.
     */
    public void onTransactionBegin() {
    }

    public void onTranscationCommit() {
    }

    public void onTranscationRollback() {
    }

    public void onTransactionEnd() {
    }

    /**
     * Ids of 0 or below are ignored. Both caches are cleared first so no later query reuses
     * results computed before the change.
     */
    public void onContactIdUpdated(long rawContactId, long contactId) {
        if (rawContactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            // Read before the raw contact is updated in the depot, so it reflects the grouping
            // before this change; a negative value skips refreshing the previous contact.
            long oldContactId = mDepot.getContactId(rawContactId);
            mDepot.update(rawContactId, 2);
            if (oldContactId >= 0) {
                mDepot.update(oldContactId, 1);
            }
            mCallLogDepot.setDirty(3);
            T9Utils.plog(time, "update contact id for raw contact " + rawContactId + " as " + contactId);
        }
    }

    public void onDisplayNameUpdated(long contactId) {
        if (contactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            mDepot.update(contactId, 1);
            mCallLogDepot.setDirty(2);
            T9Utils.plog(time, "update display name for contact " + contactId);
        }
    }

    /**
     * Only the photo id changes here, so the query caches are kept.
     */
    public void onPhotoUpdated(long contactId, long photoId) {
        if (contactId > 0) {
            long time = System.currentTimeMillis();
            mDepot.updatePhotoId(contactId, photoId);
            T9Utils.plog(time, "update photo for contact " + contactId);
        }
    }

    public void onRawContactInserted(long rawContactId) {
    }

    public void onRawContactDeleted(long rawContactId) {
        if (rawContactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            // Looked up before the raw contact is removed, so the contact it belonged to can be
            // refreshed afterwards; a negative id skips both the removal and the refresh.
            long contactId = mDepot.getContactId(rawContactId);
            if (contactId >= 0) {
                mDepot.remove(rawContactId, 2);
                mDepot.update(contactId, 1);
            }
            mCallLogDepot.setDirty(2);
            T9Utils.plog(time, "delete raw contact " + rawContactId);
        }
    }

    public void onYellowPageInserted(long yid, String number, String name, String tag, String pinyin, long t9Rank, String creditImg) {
        // name and pinyin are trimmed and so must be non-null; number may be null. A non-positive
        // yid, a blank name or pinyin, or an empty number skips the insert.
        if (yid > 0 && !TextUtils.isEmpty(name.trim()) && !TextUtils.isEmpty(pinyin.trim())
                && !TextUtils.isEmpty(number)) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            mDepot.buildYellowPageItem(yid, number, name, tag, pinyin, t9Rank, creditImg);
            // Besides indexing the entry, call-log rows for the same number are refreshed and
            // given the new credit image.
            mCallLogDepot.updateItem(number);
            mCallLogDepot.updateCallLogCreditImg(number, creditImg);
            T9Utils.plog(time, "build yellowpage contact for " + number);
        }
    }

    public void onYellowPageDeleted(long yid) {
        if (yid >= 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            // Removal uses the id from T9Utils.convertYellowPageIdToContact, not yid itself;
            // unlike insertion, a yid of 0 passes the check.
            mDepot.remove(T9Utils.convertYellowPageIdToContact(yid), 1);
            mCallLogDepot.setDirty(2);
            T9Utils.plog(time, "delete yellow page " + yid);
        }
    }

    public void onDataInserted(long dataId, long rawContactId, long mimeTypeId, String data) {
        // Only phone and SIP address rows with positive data and raw contact ids are indexed; the
        // data value is not used here, since the depot takes only dataId.
        if ((mimeTypeId == mPhoneMimeTypeId || mimeTypeId == mSipMimeTypeId) && dataId > 0 && rawContactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            mDepot.insert(dataId, 3);
            mCallLogDepot.setDirty(1);
            T9Utils.plog(time, "insert data for id " + dataId + " of raw contact " + rawContactId);
        }
    }

    public void onDataUpdated(long dataId, long rawContactId, long mimeTypeId, String data) {
        // An update that empties the value, null or "", is handled as a deletion of that data row.
        if (TextUtils.isEmpty(data)) {
            onDataDeleted(dataId, rawContactId, mimeTypeId);
            return;
        }
        if ((mimeTypeId == mPhoneMimeTypeId || mimeTypeId == mSipMimeTypeId) && dataId > 0 && rawContactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            mDepot.update(dataId, 3);
            mCallLogDepot.setDirty(3);
            T9Utils.plog(time, "update data for id " + dataId + " of raw contact " + rawContactId);
        }
    }

    public void onDataDeleted(long dataId, long rawContactId, long mimeTypeId) {
        if ((mimeTypeId == mPhoneMimeTypeId || mimeTypeId == mSipMimeTypeId) && dataId > 0 && rawContactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            mDepot.remove(dataId, 3);
            mCallLogDepot.setDirty(2);
            T9Utils.plog(time, "delete data for id " + dataId + " of raw contact " + rawContactId);
        }
    }

    public void onTimesContactedChanged(long contactId) {
        if (contactId > 0) {
            long time = System.currentTimeMillis();
            mNameCache.clear();
            mNumberCache.clear();
            // The caches are cleared before the count changes, so the next query for any key is
            // computed again from the depot.
            mDepot.incTimesContacted(contactId);
            T9Utils.plog(time, "update time contacted for contact " + contactId);
        }
    }

    /**
     * Call-log callbacks go unchanged to the call-log depot and leave the name and number caches
     * intact.
     */
    public void onCallLogInserted(long id, String number,
            String normalizedNumber, int type, long duration,
            long date, boolean isForwarded, int firewallType,
            int cloudAntispamType, String cloudAntispamTypeTag, int numberType,
            int simId, int missedCount, int phoneCallType, int feature) {
        mCallLogDepot.insert(id, number, normalizedNumber, type,
                duration, date, isForwarded, firewallType, cloudAntispamType, cloudAntispamTypeTag, numberType,
                simId, missedCount, phoneCallType, feature);
    }

    public void onCallLogDeleted(String where, String[] selectionArgs, List<Long> sequences) {
        mCallLogDepot.deleteCallLog(where, selectionArgs, sequences);
    }

    public void onCallLogAllDeleted(List<Long> sequences) {
        mCallLogDepot.deleteAllCallLogByIds(sequences);
    }

    public void onCallLogRemoveExpiredEntries(int expirycount) {
        mCallLogDepot.removeExpiredEntries(expirycount);
    }

    public void onCloudAntispamTagChanged(String number, int cloudAntispamType,
            String cloudAntispamTypeTag, int numberType) {
        mCallLogDepot.updateCallLogCloudAntispam(number, cloudAntispamType, cloudAntispamTypeTag, numberType);
    }

    /**
     * Returns 0 until initialize has run with a helper.
     */
    public long getPhoneMimeTypeId() {
        return mPhoneMimeTypeId;
    }

    public long getSipMimeTypeId() {
        return mSipMimeTypeId;
    }

    private void initialize(Context context, ContactsDatabaseHelper dbHelper, SQLiteDatabase db) {
        T9Utils.logd("initialize()");
        // Reference comparison: passing the same helper again skips the MIME type lookups, so ids
        // from the first lookup on that helper are kept.
        if (dbHelper != mDatabaseHelper) {
            mDatabaseHelper = dbHelper;
            mPhoneMimeTypeId = dbHelper.lookupMimeTypeId("vnd.android.cursor.item/phone_v2", db);
            mSipMimeTypeId = dbHelper.lookupMimeTypeId("vnd.android.cursor.item/sip_address", db);
            T9Utils.logd("mPhoneMimeTypeId=" + mPhoneMimeTypeId + ", mSipMimeTypeId=" + mSipMimeTypeId);
        }
        // T9Utils.sDatabase is the database rebuild and the depots work on, so it is switched
        // whenever a different db object arrives.
        if (db != T9Utils.sDatabase) {
            T9Utils.onDatabaseChanged(context, db);
        }
    }

    /**
     * Rebuilds the contact indexes, reloads the call log, marks the instance loaded and clears
     * both caches, inside one transaction unless the caller already holds one.
     */
    public void rebuild() {
        T9Utils.logd("rebuild()");
        long time = System.currentTimeMillis();
        // Only manage the transaction when the caller has not already opened one.
        boolean newTransaction = !T9Utils.sDatabase.inTransaction();
        // A RuntimeException from any step is logged and not rethrown. When this method owns the
        // transaction it then ends without setTransactionSuccessful, which rolls back its writes;
        // mLoaded keeps its old value if the failure came before it was set.
        try {
            if (newTransaction) {
                T9Utils.sDatabase.beginTransaction();
            }
            long timebuild = System.currentTimeMillis();
            mDepot.rebuild();
            mCallLogDepot.load();
            mLoaded = true;
            Log.d("T9","[loadCallLog] rebuild " + (System.currentTimeMillis() - timebuild) + " ms");
            mNameCache.clear();
            mNumberCache.clear();
            mCallLogDepot.setDirty(3);
            if (newTransaction) {
                T9Utils.sDatabase.setTransactionSuccessful();
            }
        } catch (RuntimeException ex) {
            T9Utils.loge("rebuild t9 search database failed", ex);
        } finally {
            if (newTransaction) {
                T9Utils.sDatabase.endTransaction();
            }
        }
        T9Utils.plog(time, "rebuild t9 search indexes");
    }

    public void load() {
        T9Utils.logd("load()");
        long time = System.currentTimeMillis();
        // When already loaded, no thread starts and only the timing is logged.
        if (!mLoaded) {
            // Load the indexes in the background; queries wait until they are ready.
            Thread loader = new Thread() {
                public void run() {
                    try {
                        sleep(0);
                    } catch (InterruptedException e) {
                    }
                    long time = System.currentTimeMillis();
                    // The lock and the second mLoaded check make the load happen once. notifyAll()
                    // wakes every query or getCallLog caller waiting for the indexes.
                    synchronized (T9SearchSupport.this) {
                        if (!mLoaded) {
                            mDepot.load();
                            mCallLogDepot.load();
                            mLoaded = true;
                            T9SearchSupport.this.notifyAll();
                        }
                    }
                    Log.d("T9","[loadCallLog] load " + (System.currentTimeMillis() - time) + " ms");
                    T9Utils.plog(time, "load t9 search indexes");
                    try {
                        sleep(0);
                    } catch (InterruptedException e) {
                    }
                    // Sorting runs after the lock is released and waiters are woken, so a query
                    // may run before this sort completes.
                    mDepot.sortResults();
                }
            };
            loader.start();
        }
        T9Utils.plog(time, "load t9 search indexes");
    }

    /**
     * Returns matches for key as a cursor: number-only matching when needMatchNumber is true,
     * otherwise name matching from queryName.
     */
    public Cursor query(String key, boolean needMatchNumber) {
        synchronized (this) {
            // Waits once for the loader's notifyAll; an interrupt ends the wait and the query goes
            // on.
            if (!mLoaded) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        long time = System.currentTimeMillis();
        DataCursor callback = null;
        if (needMatchNumber) {
            callback = new DataCursor(key, new T9CursorProvider(key,
                    queryNumber(key), mCallLogDepot), key
                    + "(t9 number only)");
        } else {
            callback = new DataCursor(key, new T9CursorProvider(key,
                    queryName(key), mCallLogDepot), key
                    + "(t9 name + number)");
        }
        // Registered with the call-log depot so that depot holds each cursor this method returns.
        mCallLogDepot.addDataCursor(callback);
        T9Utils.plog(time, "finish to query " + key);
        return callback;
    }

    /**
     * Holds the monitor for the whole call, so it also waits for loading and then serializes
     * call-log reads with the loader.
     */
    public Cursor getCallLog(String selection) {
        synchronized (this) {
            if (!mLoaded) {
                try {
                    long t1 = System.currentTimeMillis();
                    this.wait();
                    Log.d("T9","[getCallLog] wait " + (System.currentTimeMillis() - t1) + " ms");
                } catch (InterruptedException e) {
                }
            }

            long time = System.currentTimeMillis();
            Cursor callLog = mCallLogDepot.getCallLog(selection);

            // Tell clients whether only part of the calls is available
            String partialCalls = mDatabaseHelper.getProperty("partial_calls", "false");
            Bundle extras = new Bundle();
            extras.putString("partialCallsKey", partialCalls);
            ((AbstractCursor) callLog).setExtras(extras);

            T9Utils.plog(time, "finish to get call log");
            return callLog;
        }
    }

    /**
     * Filters depot or cached candidates with T9Matcher.match and caches each computed
     * multi-character result.
     */
    private T9MatchResultList queryName(String key) {
        long time = System.currentTimeMillis();
        T9MatchResultList results = EMPTY_RESULT;
        // Empty keys, keys of 256 or more characters, and keys T9Utils rejects all return
        // EMPTY_RESULT.
        if (!TextUtils.isEmpty(key) && key.length() < 256 && T9Utils.isValidT9Key(key)) {
            if (key.length() == 1) {
                // A one-character key returns the depot's list for that character directly, with
                // no filtering and no caching.
                results = mDepot.getName(key.charAt(0));
            } else {
                T9MatchResultList candidateList;
                // A negative index is a cache miss; the search then starts from the depot list for
                // the first character, with index 0.
                int index = mNameCache.contains(key);
                if (index >= 0) {
                    candidateList = mNameCache.getCachedResult(index);
                } else {
                    index = 0;
                    candidateList = mDepot.getName(key.charAt(0));
                }
                // When index equals key.length() - 1 the candidate list is returned as is. For key
                // "264": index 2 returns the cached list unchanged, while index 1 or a miss
                // filters the candidates against "264" and caches the result. On a miss index is
                // 0, which never equals the last position of a key of two or more characters, so
                // filtering always runs.
                if (index != key.length() - 1) {
                    results = T9MatchResultList.createInstance(key);
                    for (T9MatchResult candidate : candidateList.getResults(true)) {
                        // Items flagged by isContactSPDivider or isSearchSPItem are never matched.
                        if (!candidate.getItem().isContactSPDivider()
                                && !candidate.getItem().isSearchSPItem()) {
                            T9MatchResult result = T9Matcher.match(candidate.getItem(), key, false);
                            if (result != null) {
                                results.add(result, true);
                            }
                        }
                    }
                    // Stored under the full key so a later query for the same key can use it as
                    // its candidate list.
                    mNameCache.put(key, results);
                } else {
                    results = candidateList;
                }
            }
        }
        T9Utils.plog(time, "query name for " + key);
        return results;
    }

    /**
     * Same flow as queryName, but with the number cache, the depot's number lists and
     * T9Matcher.matchNumber.
     */
    private T9MatchResultList queryNumber(String key) {
        long time = System.currentTimeMillis();
        T9MatchResultList results = EMPTY_RESULT;
        if (!TextUtils.isEmpty(key) && key.length() < 256 && T9Utils.isValidT9Key(key)) {
            if (key.length() == 1) {
                results = mDepot.getNumber(key.charAt(0));
            } else {
                T9MatchResultList candidateList;
                int index = mNumberCache.contains(key);
                if (index >= 0) {
                    candidateList = mNumberCache.getCachedResult(index);
                } else {
                    index = 0;
                    candidateList = mDepot.getNumber(key.charAt(0));
                }
                if (index != key.length() - 1) {
                    results = T9MatchResultList.createInstance(key);
                    for (T9MatchResult candidate : candidateList.getResults(true)) {
                        if (!candidate.getItem().isContactSPDivider()
                                && !candidate.getItem().isSearchSPItem()) {
                            T9MatchResult result = T9Matcher.matchNumber(candidate.getItem(), key);
                            if (result != null) {
                                results.add(result, true);
                            }
                        }
                    }
                    mNumberCache.put(key, results);
                } else {
                    results = candidateList;
                }
            }
        }
        T9Utils.plog(time, "query number for " + key);
        return results;
    }

    public void onLocaleChanged(Context context) {
        // A locale change is forwarded only to the call-log depot; the contact indexes and caches
        // stay as they are.
        mCallLogDepot.onLocaleChanged(context);
    }

    public void onConferenceCallLogInserted(long id, String number,
            String normalizedNumber, int type, long duration,
            long date, boolean isForwarded, int firewallType,
            int simId, int missedCount, int phoneCallType, long conferenceId) {
        // Conference entries take their own depot path and carry a conferenceId instead of the
        // antispam and feature values.
        mCallLogDepot.insertConferenceCall(id, number,
                normalizedNumber, type, duration, date, isForwarded, firewallType,
                simId, missedCount, phoneCallType, conferenceId);
    }

    public void onConferenceCallLogDeleted(List<Long> sequences) {
        mCallLogDepot.deleteConferenceCalllog(sequences);
    }

    public void onConferenceUpdated() {
        // Conference changes only mark the call-log depot dirty with the value 4; both caches are
        // left untouched.
        mCallLogDepot.setDirty(4);
    }

    public void onConferenceDeleted() {
        mCallLogDepot.setDirty(4);
    }

    /**
     * Column positions match the order of the SELECT list below, data_id at 0 through
     * times_contacted at 8, so cursors from these queries are read by these indexes.
     */
    public abstract static class ItemQuery {
        public static final int DATA_ID = 0;
        public static final int CONTACT_ID = 1;
        public static final int RAW_CONTACT_ID = 2;
        public static final int DATA = 3;
        public static final int DATA_MIMETYPE_ID = 4;
        public static final int DISPLAY_NAME = 5;
        public static final int PHONETIC_NAME = 6;
        public static final int PHOTO_ID = 7;
        public static final int TIMES_CONTACTED = 8;

        /**
         * The first %s takes a row filter and the other two take MIME type ids. The joins keep
         * only data rows whose raw contact belongs to a row of view_contacts, limited to the two
         * MIME types.
         */
        private static final String QUERY_SQL_TEMPLATE = "SELECT data._id AS data_id, view_contacts._id AS contact_id, raw_contacts._id AS raw_contact_id, data.data1 AS data, data.mimetype_id"
                + ", view_contacts.display_name AS display_name"
                + ", view_contacts.phonetic_name"
                + ", view_contacts.photo_id AS photo_id"
                + ", view_contacts.times_contacted AS times_contacted"
                + " FROM raw_contacts,view_contacts,data"
                + " WHERE (%s)"
                + " AND raw_contacts.contact_id=view_contacts._id"
                + " AND data.raw_contact_id=raw_contacts._id"
                + " AND (data.mimetype_id=%s OR data.mimetype_id=%s)";

        /**
         * Each template fills the filter now and puts "%d" back into both MIME type slots, so one
         * more String.format with two long ids completes it. For example,
         * QUERY_SQL_TEMPLATE_DATA_ID keeps "WHERE (data._id=?)" for a bound argument and needs the
         * phone and SIP ids formatted in. The ALL variant filters on raw_contacts.deleted=0 and
         * needs no bound argument.
         */
        public static final String QUERY_SQL_TEMPLATE_ALL = String.format(
                QUERY_SQL_TEMPLATE, "raw_contacts.deleted=0", "%d", "%d");
        public static final String QUERY_SQL_TEMPLATE_CONTACT_ID = String
                .format(QUERY_SQL_TEMPLATE, "view_contacts._id=?", "%d",
                        "%d");
        public static final String QUERY_SQL_TEMPLATE_RAW_CONTACT_ID = String
                .format(QUERY_SQL_TEMPLATE, "raw_contacts._id=?", "%d", "%d");
        public static final String QUERY_SQL_TEMPLATE_DATA_ID = String.format(
                QUERY_SQL_TEMPLATE, "data._id=?", "%d", "%d");
    }

    public abstract static class YPItemQuery {
        /**
         * Column positions follow the order of PROJECTION, number at 0 through credit_img at 6.
         */
        public static final int NUMBER_COLUMN = 0;
        public static final int NAME_COLUMN = 1;
        public static final int PINYIN_COLUMN = 2;
        public static final int YID_COLUMN = 3;
        public static final int TAG = 4;
        public static final int T9_RANK = 5;
        public static final int CREDIT_IMG = 6;

        public static final String[] PROJECTION = new String[] {
            "number", "name", "pinyin", "yid", "tag", "t9_rank", "credit_img"
        };

    }
}
