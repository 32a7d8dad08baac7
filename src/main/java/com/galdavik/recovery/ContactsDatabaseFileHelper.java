/*
 * Keeps a rolling backup copy of the contacts database files and restores from it after
 * corruption, tracking all progress in one private SharedPreferences file. The public
 * cacheDataBase(Context) runs once per process and, at most once a day, copies the main, -shm and
 * -wal files to an alternating ".old1" or ".old2" slot; a background thread then checks that the
 * copy opens and has raw contacts before it records that slot's suffix and time and deletes the
 * previous slot. The public saveBadAndRecoverDb reads the recorded suffix, rechecks that backup,
 * moves the live files aside to ".bad" when asked, and copies the backup files over them, using a
 * retry counter to decide when to give up. The mark and reset methods keep row-level recovery
 * state (need flag, last id, source file) in the same preferences. Each preference access is made
 * under sharedPreferenceLock; where locks nest, recoverLock is always taken first.
 */
package com.galdavik.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseConfiguration;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.galdavik.recovery.query.AllAccountsRawQuery;
import com.galdavik.recovery.query.RawQueryFactory;
import com.galdavik.statistics.StatisticsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

public class ContactsDatabaseFileHelper {

    private static final String TAG = "ContactsDatabaseFileHelper";

    // File to save Cache and recover info.
    public static final String SP_FILE_NAME = "corruption";

    /**
     * Int flag: markCorruption sets 1, markRecoverSuccess and checkRecoverTimes set 0, and -1 is
     * read when it was never written.
     */
    private static final String KEY_NEED_RECOVER = "need_recover";

    /**
     * Suffix (".old1" or ".old2") of the last backup that passed verification; an empty value
     * means no usable backup is recorded.
     */
    public static final String KEY_FILE_NAME = "cache_file_name";

    /**
     * Suffix of the file that row-level recovery reads from; markCorruption sets ".bad" and
     * resetRecoverFile can replace it.
     */
    private static final String KEY_RECOVER_FILE = "recover_file_name";

    /**
     * Last id written by markRecoverLastId; -1 means no progress has been recorded yet.
     */
    private static final String KEY_RECOVER_LAST_ID = "recover_last_id";

    /**
     * Millis when the recorded backup was verified. -1 is written by disableCacheTime and makes
     * the next cacheDataBase(Context) skip once; 0 makes a new backup due at once.
     */
    public static final String KEY_TIME = "cache_time";

    // No need to check and cache
    private static final long ONE_DAY = 86400000L;

    /**
     * Live files are renamed to path + ".bad" + sidecar suffix, so "contacts2.db-wal" becomes
     * "contacts2.db.bad-wal".
     */
    public static final String BAD_NAME_SUFFIX = ".bad";

    public static final String PHOTOS_DIR = "photos";

    /**
     * markCorruption moves the photos directory here and markRecoverSuccess deletes it.
     */
    public static final String RECOVER_PHOTOS_DIR = "recover_photos";

    /**
     * Counter shared by checkRecoverState (whole-file restores) and checkRecoverTimes (row-level
     * recovery); both give up once it exceeds RECOVER_RETRY_TIMES.
     */
    private static final String KEY_RECOVER_TIMES = "recover_times";

    /**
     * Two backup slots alternate, so the last verified backup stays on disk while a new copy is
     * written into the other slot and checked.
     */
    private static final String CACHE_NAME_SUFFIX1 = ".old1";

    private static final String CACHE_NAME_SUFFIX2 = ".old2";

    /**
     * A stored counter above 2, that is 3 or more, makes the next failure give up instead of
     * incrementing.
     */
    private static final int RECOVER_RETRY_TIMES = 2;

    /**
     * Results of the private saveBadAndRecoverDb that checkRecoverState acts on.
     */
    private static final int RECOVER_STATE_SUCCESS = 0;

    private static final int RECOVER_STATE_RENAME_FAIL = 1;

    private static final int RECOVER_STATE_EXCEPTION = 2;

    /**
     * Values written under "recover_fail_reason" in the statistics map; "0" is the default set by
     * initStatisticsMap.
     */
    private static final String CORRUPTION_RECOVER_NO_FAIL = "0";

    private static final String CORRUPTION_RECOVER_BROADCAST_FAIL = "1";

    private static final String CORRUPTION_RECOVER_NO_CACHE_FAIL = "2";

    private static final String CORRUPTION_RECOVER_RENAME_FAIL = "3";

    private static final String CORRUPTION_RECOVER_CANNOT_OPEN = "4";

    /**
     * Per-file codes from saveBadAndRecoverFile, reported after the file tag in
     * "recover_rename_fail_code".
     */
    private static final int RECOVER_DELETE_BAD_FAIL = 1;

    private static final int RECOVER_RENAME_DB_FAIL = 2;

    private static final int RECOVER_COPY_DB_FAIL = 3;

    private static final int RECOVER_COPY_NO_DB = 4;

    private static final int RECOVER_COPY_DB_ERROR = 5;

    public static final String CORRUPTION_RECOVER_NO_RECOVER = "5";

    private static final int RECOVER_SUCCESS = 0;

    /**
     * Extra key put into the per-account count map; its value is the last raw id the query
     * returned, or -1 when it returned no rows.
     */
    private static final String MAX_RAW_CONTACT_ID = "max_raw_id";

    /**
     * Cap, in chars, applied to the stack trace stored in the statistics map.
     */
    public static final int STATISTICS_MAX_STRING_LENGTH = 2000;

    /**
     * Read and cleared under cacheLock, so only the first cacheDataBase(Context) call in a process
     * goes on to copy anything.
     */
    private static boolean sFirstCache = true;

    private static final Object sharedPreferenceLock = new Object();

    /**
     * Serializes a restore with a background backup check, so neither sees KEY_FILE_NAME change or
     * a backup deleted halfway through.
     */
    private static final Object recoverLock = new Object();

    private static final Object cacheLock = new Object();

    /**
     * Checks whether the last backup db is intact and has contacts. If so, moves the bad db files
     * aside (when requested) and copies the backup files over the master db files.
     * Otherwise the master db file and the backup db file are deleted.
     * @return true: if the backup db was usable.
     * false: if there is no backup or the backup is invalid.
     */
    public static boolean saveBadAndRecoverDb(Context context, String path, SQLiteDatabase db,
            boolean isCorruption) {
        synchronized (recoverLock) {
            String lastCacheFileSuffix;
            long lastCacheTime;
            int recoverTimes;
            synchronized (sharedPreferenceLock) {
                SharedPreferences sp = context.getSharedPreferences(
                        ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                lastCacheFileSuffix = sp.getString(ContactsDatabaseFileHelper.KEY_FILE_NAME, "");
                // Default -1 here, unlike cacheDataBase's 0, lets the statistics tell "never
                // cached" apart.
                lastCacheTime = sp.getLong(ContactsDatabaseFileHelper.KEY_TIME, -1L);
                recoverTimes = sp.getInt(ContactsDatabaseFileHelper.KEY_RECOVER_TIMES, 0);
            }
            long currentTime = System.currentTimeMillis();
            HashMap<String, String> statisticsMap = ContactsDatabaseFileHelper.initStatisticsMap(
                    db, lastCacheTime, currentTime);
            Log.d(TAG, "lastCacheSuffix " + lastCacheFileSuffix + " shouldSaveBad "
                    + isCorruption);
            // No verified backup is recorded, so the live files are moved aside when isCorruption
            // is set, any that remain are deleted, and false tells the caller nothing was
            // restored.
            if (TextUtils.isEmpty(lastCacheFileSuffix)) {
                ContactsDatabaseFileHelper.saveBadDb(path, isCorruption);
                ContactsDatabaseFileHelper.deleteDatabase(path);
                statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_NO_CACHE_FAIL);
                StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                        StatisticsUtils.USER_ACTION_DB_CORRUPTION,
                        statisticsMap, false);
                return false;
            }
            boolean isEnableWal = ContactsDatabaseHelper.isEnableWal(context);
            // The backup is opened with the same WAL setting the live database uses, so its -wal
            // file is applied when it is read.
            if (!isIntactAndHasContact(context, "contacts2.db" + lastCacheFileSuffix, isEnableWal,
                    statisticsMap)) {
                Log.d(TAG, "can not open backup db");
                ContactsDatabaseFileHelper.saveBadDb(path, isCorruption);
                ContactsDatabaseFileHelper.deleteDatabase(path);
                // The rejected backup and its sidecars are removed and the record cleared, so the
                // next caching pass starts a fresh slot.
                ContactsDatabaseFileHelper.deleteDatabase(path + lastCacheFileSuffix);
                resetCorruptionSharedPreference(context);
                statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_CANNOT_OPEN);
                StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                        StatisticsUtils.USER_ACTION_DB_CORRUPTION,
                        statisticsMap, false);
                return false;
            }
            // Once the backup has passed the check the method returns true whatever this state is;
            // a failed copy only moves the retry counter in checkRecoverState.
            int recoverState = ContactsDatabaseFileHelper.saveBadAndRecoverDb(path,
                    lastCacheFileSuffix, statisticsMap, isCorruption);
            checkRecoverState(context, path, recoverTimes, recoverState);
            Log.w(TAG, "saveBadAndRecoverDb time: " + (System.currentTimeMillis() - currentTime));
            StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                    StatisticsUtils.USER_ACTION_DB_CORRUPTION,
                    statisticsMap, false);
            return true;
        }
    }

    /**
     * On success the counter is cleared. On failure the value read before this attempt decides:
     * stored 0, 1 and 2 become 1, 2 and 3, and the next failure reads 3 > 2, deletes the live
     * database and clears the backup record. A failed commit of the counter gives up the same way,
     * so the loop cannot repeat without being counted.
     */
    private static void checkRecoverState(Context context, String path, int recoverTimes,
            int recoverState) {
        if (recoverState == RECOVER_STATE_SUCCESS) {
            synchronized (sharedPreferenceLock) {
                SharedPreferences sp = context.getSharedPreferences(
                        ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                sp.edit().putInt(ContactsDatabaseFileHelper.KEY_RECOVER_TIMES, 0).commit();
            }
        } else {
            if (recoverTimes > RECOVER_RETRY_TIMES) {
                ContactsDatabaseFileHelper.deleteDatabase(path);
                resetCorruptionSharedPreference(context);
                return;
            }
            boolean commitResult = false;
            synchronized (sharedPreferenceLock) {
                SharedPreferences sp = context.getSharedPreferences(
                        ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                commitResult = sp.edit().putInt(ContactsDatabaseFileHelper.KEY_RECOVER_TIMES,
                        recoverTimes + 1).commit();
            }
            if (!commitResult) {
                ContactsDatabaseFileHelper.deleteDatabase(path);
                resetCorruptionSharedPreference(context);
            }
        }
    }

    /**
     * Restores -shm, then -wal, then the main file, stopping at the first file that fails; the
     * main file is handled last, so a sidecar failure leaves it untouched. A failure is reported
     * as "," + file tag + "," + code, with an empty tag for the main file, e.g. ",wal,2" for a
     * failed rename of the -wal file.
     */
    private static int saveBadAndRecoverDb(String path, String lastCacheFileSuffix,
            HashMap<String, String> statisticsMap, boolean isCorruption) {
        int result = 0;
        try {
            result = saveBadAndRecoverFile(path, lastCacheFileSuffix, "-shm", isCorruption);
            if (result == RECOVER_SUCCESS) {
                result = saveBadAndRecoverFile(path, lastCacheFileSuffix, "-wal", isCorruption);
                if (result == RECOVER_SUCCESS) {
                    result = saveBadAndRecoverFile(path, lastCacheFileSuffix, "", isCorruption);
                    if (result != RECOVER_SUCCESS) {
                        statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_RENAME_FAIL);
                        statisticsMap.put("recover_rename_fail_code", "," + "," + result);
                        result = RECOVER_STATE_RENAME_FAIL;
                    }
                } else {
                    statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_RENAME_FAIL);
                    statisticsMap.put("recover_rename_fail_code", "," + "wal" + "," + result);
                    result = RECOVER_STATE_RENAME_FAIL;
                }
            } else {
                statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_RENAME_FAIL);
                statisticsMap.put("recover_rename_fail_code", "," + "shm" + "," + result);
                result = RECOVER_STATE_RENAME_FAIL;
            }
        } catch (Exception e) {
            statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_RENAME_FAIL);
            statisticsMap.put("recover_rename_fail_code", "exception");
            result = RECOVER_STATE_EXCEPTION;
            Log.w(TAG, "saveBadAndRecoverDb failed: " + e);
        }
        Log.w(TAG, "saveBadAndRecoverDb recoverState: " + result);
        return result;
    }

    /**
     * Builds the common statistics fields: saved and restore times, a "0" fail reason that callers
     * overwrite, pid and tid, the caller's stack and the live database's configuration.
     */
    public static HashMap<String, String> initStatisticsMap(SQLiteDatabase db, long lastCacheTime,
            long currentTime) {
        HashMap<String, String> statisticsMap = new HashMap<>();
        statisticsMap.put("saved_db_time", String.valueOf(lastCacheTime));
        statisticsMap.put("recover_db_time", String.valueOf(currentTime));
        statisticsMap.put("recover_fail_reason", CORRUPTION_RECOVER_NO_FAIL);
        try {
            statisticsMap.put("process_id", String.valueOf(android.os.Process.myPid()));
            statisticsMap.put("thread_id", String.valueOf(android.os.Process.myTid()));
        } catch (Exception e) {
            Log.w(TAG, "saveBadAndRecoverDb get pid, tid failed: " + e);
        }
        // The throwable is never thrown; it is created only so its stack trace records who called
        // this, then cut to 2000 chars.
        String trace = Log.getStackTraceString(new IllegalAccessError());
        statisticsMap.put("recover_trace",
                getSubString(trace, STATISTICS_MAX_STRING_LENGTH));
        String dbConfig = getDbConfig(db);
        statisticsMap.put("recover_db_config", dbConfig);
        return statisticsMap;
    }

    /**
     * The flag is cleared under cacheLock before any work, so two threads racing here cannot both
     * copy; the rest runs outside that lock.
     */
    public static void cacheDataBase(Context context) {
        synchronized (cacheLock) {
            if (!sFirstCache) {
                Log.w(TAG, "cacheDataBase start not first");
                return;
            }
            sFirstCache = false;
        }
        long startTime = System.currentTimeMillis();
        Log.w(TAG, "cacheOrRecoverDataBase start");
        try {
            File contacts = new File(
                    new File(context.getDataDir(), "databases"),
                    "contacts2.db");
            // A missing or zero-length database has nothing worth backing up.
            if (!(contacts.exists() && contacts.length() != 0L)) {
                Log.w(TAG, "file not exists not need cache");
                return;
            }
            String path = contacts.getPath();
            long lastCacheTime;
            String lastCacheFileSuffix;
            synchronized (sharedPreferenceLock) {
                SharedPreferences sp = context.getSharedPreferences(
                        ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                lastCacheTime = sp.getLong(ContactsDatabaseFileHelper.KEY_TIME, 0L);
                lastCacheFileSuffix = sp.getString(ContactsDatabaseFileHelper.KEY_FILE_NAME, "");
                // -1 was set by disableCacheTime: it is turned into 0 so the next process will
                // cache, and this run does nothing.
                if (lastCacheTime == -1L) {
                    sp.edit().putLong(ContactsDatabaseFileHelper.KEY_TIME, 0L)
                            .commit();
                    Log.w(TAG, "first time not need cache");
                    return;
                }
            }
            // Migration and recheck of the current backup run before the age test, so they happen
            // even when no new copy is due.
            updateOldFileName(context, path, lastCacheFileSuffix);
            // Math.abs also skips the copy when the stored time lies less than a day in the
            // future; a stored 0 is always older than a day.
            if (Math.abs(startTime - lastCacheTime) < ContactsDatabaseFileHelper.ONE_DAY) {
                Log.w(TAG, "cacheOrRecoverDataBase less than one day");
                return;
            }
            cacheDataBase(context, path, lastCacheFileSuffix);
        } catch (Exception e) {
            Log.w(TAG, "cacheOrRecoverDataBase Exception: " + e);
            HashMap<String, String> statisticsMap = new HashMap<>();
            statisticsMap.put("saved_db_time", String.valueOf(startTime));
            statisticsMap.put("db_status", "cacheDataBase_exception");
            StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                    StatisticsUtils.USER_ACTION_DB_SAVE,
                    statisticsMap, false);
        }
        Log.w(TAG, "cacheOrRecoverDataBase contacts time: "
                + (System.currentTimeMillis() - startTime));
    }

    /**
     * An older layout put the slot suffix after the sidecar suffix ("contacts2.db-wal.old1");
     * these are renamed to "contacts2.db.old1-wal", the sidecar name SQLite looks for next to
     * "contacts2.db.old1". If any file was moved the backup is rechecked and, if it fails, deleted
     * and unrecorded.
     */
    private static void updateOldFileName(Context context, String path,
            String lastCacheFileSuffix) {
        if (!TextUtils.isEmpty(lastCacheFileSuffix)) {
            boolean checkhasContacts = false;
            File shmFile = new File(path + "-shm" + lastCacheFileSuffix);
            if (shmFile.exists()) {
                File shmFileNew = new File(path + lastCacheFileSuffix + "-shm");
                shmFile.renameTo(shmFileNew);
                checkhasContacts = true;
            }

            File walFile = new File(path + "-wal" + lastCacheFileSuffix);
            if (walFile.exists()) {
                checkhasContacts = true;
                File walFileNew = new File(path + lastCacheFileSuffix + "-wal");
                walFile.renameTo(walFileNew);
            }
            if (checkhasContacts) {
                // If the last backup is damaged or has no contacts, delete it.
                boolean isEnableWal = ContactsDatabaseHelper.isEnableWal(context);
                if (!isIntactAndHasContact(context, "contacts2.db" + lastCacheFileSuffix,
                        isEnableWal, null)) {
                    ContactsDatabaseFileHelper.deleteDatabase(path + lastCacheFileSuffix);
                    ContactsDatabaseFileHelper.resetCorruptionSharedPreference(context);
                }
            }
        }
    }

    /**
     * Picks the slot not in use: a current ".old1" gives ".old2", while ".old2" or an empty suffix
     * gives ".old1". Stale files in the target slot are deleted first so nothing from an older
     * copy mixes with the new one.
     */
    private static void cacheDataBase(Context context, String path, String addCacheMark) {
        String cacheFileSuffix = CACHE_NAME_SUFFIX1;
        if (CACHE_NAME_SUFFIX1.equals(addCacheMark)) {
            cacheFileSuffix = CACHE_NAME_SUFFIX2;
        }
        try {
            File dbOld = new File(path + cacheFileSuffix);
            if (dbOld.exists()) {
                dbOld.delete();
            }
            File shmOld = new File(path + cacheFileSuffix + "-shm");
            if (shmOld.exists()) {
                shmOld.delete();
            }
            File walOld = new File(path + cacheFileSuffix + "-wal");
            if (walOld.exists()) {
                walOld.delete();
            }
            File dbFile = new File(path);
            File shmFile = new File(path + "-shm");
            File walFile = new File(path + "-wal");

            // -1 marks a missing file so it is skipped; a zero-length file is skipped as well.
            long dbLength = dbFile.exists() ? dbFile.length() : -1;
            long shmLength = shmFile.exists() ? shmFile.length() : -1;
            long walLength = walFile.exists() ? walFile.length() : -1;

            if (shmLength > 0) {
                // The byte count returned must equal the source length; on a short copy the method
                // returns before verification, so the partial slot is never recorded and the old
                // backup stays current.
                if (FileUtils.copy(shmFile, shmOld) != shmLength) {
                    Log.w(TAG, "cacheDataBase copy shmFile failed");
                    return;
                }
            }
            if (walLength > 0) {
                if (FileUtils.copy(walFile, walOld) != walLength) {
                    Log.w(TAG, "cacheDataBase copy walFile failed");
                    return;
                }
            }
            if (dbLength > 0) {
                if (FileUtils.copy(dbFile, dbOld) != dbLength) {
                    Log.w(TAG, "cacheDataBase copy dbFile failed");
                    return;
                }
            }
            Log.d(TAG, "cache: length: shm: " + shmLength + ", wal: "
                    + walLength + ", db: " + dbLength);
            // Verification runs on its own thread so this caller is not held up by the integrity
            // check; the previous backup is only deleted after the new one passes.
            checkIntactAndHasContactBackground(context, path, cacheFileSuffix,
                    addCacheMark);
        } catch (IOException e) {
            Log.w(TAG, "move failed: " + e);
            HashMap<String, String> statisticsMap = new HashMap<>();
            statisticsMap.put("saved_db_time", String.valueOf(System.currentTimeMillis()));
            statisticsMap.put("db_status", "save_database_exception");
            statisticsMap.put("saved_file", cacheFileSuffix);
            StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                    StatisticsUtils.USER_ACTION_DB_SAVE,
                    statisticsMap, false);
        }
    }

    /**
     * Opens the named file from the app's database directory with the given WAL setting, counts
     * non-deleted raw contacts per account type for statistics, and returns true when the query
     * returned at least one row. The integrity check result is only reported in the statistics
     * map, not in the return value; any open or check exception returns false.
     */
    public static boolean isIntactAndHasContact(Context context,
            String dbName, boolean isEnableWal, HashMap<String, String> statisticsMap) {
        File dbFile = context.getDatabasePath(dbName);
        SQLiteDatabase db = null;
        final SQLiteDatabase.OpenParams.Builder builder = new SQLiteDatabase.OpenParams.Builder();
        if (builder.isWriteAheadLoggingEnabled() != isEnableWal) {
            builder.setWriteAheadLoggingEnabled(isEnableWal);
        }
        // The legacy compatibility WAL flag is cleared so the journal mode is set only by the
        // explicit choice above.
        builder.removeOpenFlags(SQLiteDatabase.ENABLE_LEGACY_COMPATIBILITY_WAL);
        SQLiteDatabase.OpenParams params = builder.build();
        try {
            db = SQLiteDatabase.openDatabase(dbFile, params);
            long count = 0;
            IRawQuery rawQuery = RawQueryFactory.createAllAccoutsRawQuery(db);
            long lastId = -1;
            HashMap<String, Integer> map = new HashMap<>();
            try (Cursor cursor = rawQuery.getRawCursor(context, db)) {
                if (cursor != null) {
                    count = cursor.getCount();
                }
                // Only the first row of each run of equal raw ids is counted, e.g. ids 5, 5, 7
                // with 7 deleted gives {type=1, max_raw_id=7} while count is 3.
                while (cursor != null && cursor.moveToNext()) {
                    final long thisId = rawQuery.getRawId(cursor);
                    if (lastId != thisId) {
                        int isDeleted = cursor.getInt(AllAccountsRawQuery.RAW_CONTACT_DELETED_INDEX);
                        if (isDeleted == 0) {
                            String accoutType = cursor.getString(AllAccountsRawQuery.
                                    RAW_CONTACT_ACCOUNT_TYPE_INDEX);
                            if (TextUtils.isEmpty(accoutType)) {
                                // Rows with no account type are grouped under a single local
                                // bucket instead of an empty key.
                                accoutType = "com.android.local";
                            }
                            int countAccount = map.getOrDefault(accoutType, 0) + 1;
                            map.put(accoutType, countAccount);
                        }
                        lastId = thisId;
                    }
                }
                map.put(MAX_RAW_CONTACT_ID, (int)lastId);
            } catch (Exception e) {
                Log.e(TAG, "isDatabaseIntact query " + dbName + " Exception:", e);
            }

            long integrityStartTime = System.currentTimeMillis();
            boolean isDatabaseIntegrityOk = db.isDatabaseIntegrityOk();
            long cost = System.currentTimeMillis() - integrityStartTime;
            if (statisticsMap != null) {
                statisticsMap.put("contacts_count", String.valueOf(map.toString()));
                statisticsMap.put("saved_version", String.valueOf(db.getVersion()));
                statisticsMap.put("db_integrity", isDatabaseIntegrityOk ? "0" : "1");
            }

            Log.d(TAG, "isDatabaseIntact db version is " + db.getVersion() + "; count is "
                    + count + ", databaseIntegrityOk: " + isDatabaseIntegrityOk + ", cost: " + cost
                    + ", db: " + db.getPath());
            // count is the raw cursor row count, which includes deleted rows and repeated ids.
            return count != 0;
        } catch (Exception e) {
            Log.e(TAG, "isDatabaseIntact Couldn't open " + dbName + " Exception:", e);
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Removes the named file together with its journal, -shm and -wal files; errors are logged and
     * swallowed, so callers go on as if the delete worked.
     */
    public static void deleteDatabase(String name) {
        try {
            SQLiteDatabase.deleteDatabase(new File(name), false);
        } catch (Exception e) {
            Log.w(TAG, "delete failed: " + e.getMessage());
        }
    }

    /**
     * Writing -1 makes the next cacheDataBase(Context) skip copying once and reset the time to 0.
     */
    public static void disableCacheTime(Context context) {
        updateCacheTime(context, -1L);
    }

    public static void updateCacheTime(Context context, long time) {
        synchronized (sharedPreferenceLock) {
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            sp.edit().putLong(ContactsDatabaseFileHelper.KEY_TIME, time).commit();
        }
    }

    /**
     * Does nothing unless isCorruption is set; exceptions are logged so the caller's delete or
     * restore still runs.
     */
    private static void saveBadDb(String path, boolean isCorruption) {
        if (isCorruption) {
            try {
                ContactsDatabaseFileHelper.saveBadDbFile(path, "-shm");
                ContactsDatabaseFileHelper.saveBadDbFile(path, "-wal");
                ContactsDatabaseFileHelper.saveBadDbFile(path, "");
            } catch (Exception e) {
                Log.w(TAG, "saveBadDb exception: " + e);
            }
        }
    }

    /**
     * Any earlier ".bad" copy for this suffix is removed first so the rename has a free target.
     */
    private static void saveBadDbFile(String path, String suffix) {
        File badFile = new File(path + BAD_NAME_SUFFIX + suffix);
        if (badFile.exists()) {
            badFile.delete();
        }
        File file = new File(path + suffix);
        if (file.exists()) {
            file.renameTo(badFile);
        }
    }

    private static void checkIntactAndHasContactBackground(Context context,
            String path, String cacheFileSuffix, String addCacheMark) {
        // A new thread is started on each call; the caller returns at once and does not learn the
        // outcome.
        new Thread("check_intact_and_has_contact") {
            public void run() {
                checkIntactAndHasContact(context, path, cacheFileSuffix, addCacheMark);
            }
        }.start();
    }

    private static void checkIntactAndHasContact(Context context,
            String path, String cacheFileSuffix, String addCacheMark) {
        Log.d(TAG, "checkIntactAndHasContact: filePath: "
                + path + ", newCacheSuffix: " + cacheFileSuffix + ", lastCacheSuffix: "
                + addCacheMark);
        long startTime = System.currentTimeMillis();
        synchronized (recoverLock) {
            long lastCacheTime = 0;
            synchronized (sharedPreferenceLock) {
                SharedPreferences sp = context.getSharedPreferences(
                        ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                lastCacheTime = sp.getLong(ContactsDatabaseFileHelper.KEY_TIME, 0L);
            }
            // Rechecked under recoverLock: if another run recorded a backup less than a day ago,
            // this newer copy is left unrecorded.
            if (Math.abs(startTime - lastCacheTime) < ContactsDatabaseFileHelper.ONE_DAY) {
                Log.d(TAG, "checkIntactAndHasContact: no-op.");
                return;
            }
            boolean isEnableWal = ContactsDatabaseHelper.isEnableWal(context);
            HashMap<String, String> statisticsMap = new HashMap<>();
            statisticsMap.put("saved_db_time", String.valueOf(startTime));
            if (isIntactAndHasContact(context, "contacts2.db" + cacheFileSuffix,
                    isEnableWal, statisticsMap)) {
                synchronized (sharedPreferenceLock) {
                    SharedPreferences sp = context.getSharedPreferences(
                            ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                    // Time and suffix go in one commit, so the record never names a slot with
                    // another slot's time.
                    sp.edit().putLong(ContactsDatabaseFileHelper.KEY_TIME,
                            startTime).putString(ContactsDatabaseFileHelper.KEY_FILE_NAME,
                            cacheFileSuffix).commit();
                }
                statisticsMap.put("db_status", "intact_and_has_contact");
                statisticsMap.put("saved_file", cacheFileSuffix);
                StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                        StatisticsUtils.USER_ACTION_DB_SAVE,
                        statisticsMap, false);
                // The previous slot is deleted only after the new one is recorded, so at each step
                // one verified backup is on disk.
                if (!TextUtils.isEmpty(addCacheMark)) {
                    deleteDatabase(path + addCacheMark);
                }
                Log.d(TAG, "checkIntactAndHasContact success");
            } else {
                // A copy that fails the check is removed and the record left alone, so the
                // previous slot stays the one restored from.
                ContactsDatabaseFileHelper.deleteDatabase(path + cacheFileSuffix);
                statisticsMap.put("db_status", "corruption_or_no_contact");
                statisticsMap.put("saved_file", cacheFileSuffix);
                StatisticsUtils.addCommonUserAction(context, StatisticsUtils.USER_TEC_DCS_TAG,
                        StatisticsUtils.USER_ACTION_DB_SAVE,
                        statisticsMap, false);
                Log.d(TAG, "checkIntactAndHasContact failed");
            }
        }
        Log.w(TAG, "checkIntactAndHasContact time: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * A null input gives "", e.g. a 2500-char string gives its first 2000 chars, and shorter
     * strings are returned as is.
     */
    public static String getSubString(String originalString, int maxLength) {
        if (originalString == null) {
            return "";
        } else if (originalString.length() > maxLength) {
            return originalString.substring(0, maxLength);
        }
        return originalString;
    }

    /**
     * Clears the retry counter, sets the backup time to 0 so a new copy is due at once, and
     * empties the slot suffix so no backup is recorded.
     */
    private static void resetCorruptionSharedPreference(Context context) {
        synchronized (sharedPreferenceLock) {
            // Remove the record that recovers failed
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            sp.edit().putInt(ContactsDatabaseFileHelper.KEY_RECOVER_TIMES, 0)
                    .putLong(ContactsDatabaseFileHelper.KEY_TIME, 0L)
                    .putString(ContactsDatabaseFileHelper.KEY_FILE_NAME, "").commit();
        }
    }

    /**
     * Acts only when the need flag is not already 1, so repeated marks keep the first ".bad" files
     * and recorded progress. The live files are moved to ".bad" before the commit; the photos
     * directory is moved only if the commit succeeded. Returns the commit result, or true when
     * already marked.
     */
    public static boolean markCorruption(Context context, String path) {
        boolean result = true;
        synchronized (sharedPreferenceLock) {
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            int needRecover = sp.getInt(KEY_NEED_RECOVER, -1);
            Log.e(TAG, "markCorruption needRecover = " + needRecover);
            if (needRecover != 1) {
                saveBadDb(path, true);
                result = sp.edit()
                        .putInt(KEY_NEED_RECOVER, 1)
                        .putLong(KEY_RECOVER_LAST_ID, -1L)
                        .putString(KEY_RECOVER_FILE, BAD_NAME_SUFFIX)
                        .putInt(KEY_RECOVER_TIMES, 0)
                        .commit();
                if (result) {
                    File photoDir = new File(context.getFilesDir(), PHOTOS_DIR);
                    if (photoDir.exists()) {
                        photoDir.renameTo(new File(context.getFilesDir(),
                                RECOVER_PHOTOS_DIR));
                    }
                }
            }
            return result;
        }
    }

    /**
     * Row-level state is cleared only if the moved photos are gone or were never there; the time
     * is set to 0 so the recovered database is backed up on the next caching pass.
     */
    public static void markRecoverSuccess(Context context) {
        synchronized (sharedPreferenceLock) {
            boolean result = true;
            File recoverPhotodir = new File(context.getFilesDir(), RECOVER_PHOTOS_DIR);
            if (recoverPhotodir.exists()) {
                result = FileUtils.deleteContentsAndDir(recoverPhotodir);
            }
            if (result) {
                SharedPreferences sp = context.getSharedPreferences(
                        ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
                sp.edit().putInt(KEY_NEED_RECOVER, 0)
                        .putLong(KEY_RECOVER_LAST_ID, -1L)
                        .putInt(KEY_RECOVER_TIMES, 0)
                        .putLong(ContactsDatabaseFileHelper.KEY_TIME, 0L).commit();
            }
        }
    }

    /**
     * Checkpoint for row-level recovery, read back through getRecoverState.
     */
    public static void markRecoverLastId(Context context, long id) {
        synchronized (sharedPreferenceLock) {
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            sp.edit().putLong(KEY_RECOVER_LAST_ID, id).commit();
        }
    }

    /**
     * Reads all four values under one lock so they form one snapshot; defaults are -1, -1, "" and
     * "".
     */
    public static ContactsRecoverHelper.RecoverState getRecoverState(Context context) {
        ContactsRecoverHelper.RecoverState state = new ContactsRecoverHelper.RecoverState();
        synchronized (sharedPreferenceLock) {
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            state.needRecover = sp.getInt(KEY_NEED_RECOVER, -1);
            state.id = sp.getLong(KEY_RECOVER_LAST_ID, -1L);
            state.dbName = sp.getString(KEY_RECOVER_FILE, "");
            state.oldName = sp.getString(ContactsDatabaseFileHelper.KEY_FILE_NAME, "");
            return state;
        }
    }

    /**
     * Returns whether the commit succeeded, so the caller can tell if the new source was stored.
     */
    public static boolean resetRecoverFile(Context context, String fileSuffix) {
        synchronized (sharedPreferenceLock) {
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            return sp.edit().putString(KEY_RECOVER_FILE, fileSuffix).commit();
        }
    }

    /**
     * Counts row-level recovery attempts: stored 0 returns 1, stored 2 returns 3, and stored 3
     * clears the need flag, id and source file and returns 3 without incrementing. Because
     * checkRecoverState uses the same key, each method's count includes the other's.
     */
    public static int checkRecoverTimes(Context context) {
        int recoverTimes;
        synchronized (sharedPreferenceLock) {
            SharedPreferences sp = context.getSharedPreferences(
                    ContactsDatabaseFileHelper.SP_FILE_NAME, Context.MODE_PRIVATE);
            recoverTimes = sp.getInt(KEY_RECOVER_TIMES, 0);
            if (recoverTimes > RECOVER_RETRY_TIMES) {
                sp.edit().putInt(KEY_NEED_RECOVER, 0)
                        .putLong(KEY_RECOVER_LAST_ID, -1L)
                        .putString(KEY_RECOVER_FILE, "")
                        .putInt(KEY_RECOVER_TIMES, 0).commit();
            } else {
                recoverTimes++;
                sp.edit().putInt(KEY_RECOVER_TIMES, recoverTimes).commit();
            }
        }
        return recoverTimes;
    }

    /**
     * Handles one file for one suffix. With isCorruption, an old ".bad" copy is deleted and the
     * live file renamed to ".bad"; then the backup file is copied into the live name. A missing
     * backup sidecar is allowed, but a missing backup main file gives RECOVER_COPY_NO_DB, and a
     * copy of 0 bytes counts as a failure.
     */
    private static int saveBadAndRecoverFile(String path, String lastCacheFileSuffix,
            String suffix, boolean isCorruption) {
        int result = RECOVER_SUCCESS;
        if (isCorruption) {
            File badFile = new File(path + BAD_NAME_SUFFIX + suffix);
            if (badFile.exists()) {
                if (!badFile.delete()) {
                    result = RECOVER_DELETE_BAD_FAIL;
                }
            }
            File file = new File(path + suffix);
            if ((result == RECOVER_SUCCESS) && file.exists() && !file.renameTo(badFile)) {
                result = RECOVER_RENAME_DB_FAIL;
            }
        }
        // Without isCorruption the live file is not moved, so a live sidecar with no backup
        // counterpart is left in place.
        if (result == RECOVER_SUCCESS) {
            File dbFile = new File(path + suffix);
            File oldDbFile = new File(path + lastCacheFileSuffix + suffix);
            if (oldDbFile.exists()) {
                try {
                    if (FileUtils.copy(oldDbFile, dbFile) <= 0) {
                        result = RECOVER_COPY_DB_FAIL;
                    }
                } catch (IOException e) {
                    result = RECOVER_COPY_DB_ERROR;
                    Log.w(TAG, "saveBadAndRecoverFile copy file failed: " + e.getMessage());
                }
            } else if ("".equals(suffix)) {
                result = RECOVER_COPY_NO_DB;
            }
        }
        return result;
    }

    /**
     * Reads the private configuration field of SQLiteDatabase by reflection and formats it as
     * "name,value;" pairs. A null database gives a fixed message, a null configuration gives "",
     * and any reflection failure keeps "getDbConfig exception".
     */
    private static String getDbConfig(SQLiteDatabase db) {
        if (db == null) {
            return "getDbConfig null dbObj";
        }
        String dbConfig = "getDbConfig exception";
        try {
            Field sqliteDatabaseConfigurationLocked = SQLiteDatabase.class
                    .getDeclaredField("mConfigurationLocked");
            sqliteDatabaseConfigurationLocked.setAccessible(true);
            SQLiteDatabaseConfiguration sqliteDatabaseConfiguration =
                    (SQLiteDatabaseConfiguration) sqliteDatabaseConfigurationLocked.get(db);
            dbConfig = sqliteDatabaseConfiguration != null
                    ? "path," + sqliteDatabaseConfiguration.path + ";maxSqlCacheSize,"
                    + sqliteDatabaseConfiguration.maxSqlCacheSize + ";locale,"
                    + sqliteDatabaseConfiguration.locale + ";foreignKeyConstraintsEnabled,"
                    + sqliteDatabaseConfiguration.foreignKeyConstraintsEnabled
                    + ";lookasideSlotSize," + sqliteDatabaseConfiguration.lookasideSlotSize
                    + ";lookasideSlotCount," + sqliteDatabaseConfiguration.lookasideSlotCount
                    + ";idleConnectionTimeoutMs,"
                    + sqliteDatabaseConfiguration.idleConnectionTimeoutMs + ";journalMode,"
                    + sqliteDatabaseConfiguration.journalMode + ";syncMode,"
                    + sqliteDatabaseConfiguration.syncMode + ";"
                    : "";
        } catch (Exception e) {
            // Reflection failed; keep the default message.
        }
        return dbConfig;
    }
}
