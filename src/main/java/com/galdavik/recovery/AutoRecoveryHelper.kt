/*
 * Rescues contacts from a damaged contacts database in two phases that share in-memory state.
 * prepareRecoveryAllContacts reads raw contacts, groups, sync states and ringtones into a cached
 * RecoveryEntity. It tries the live database first, then the ".bad" copy, then the latest backup
 * file. recoveryAllContacts later replays that snapshot into the new database as
 * ContentProviderOperation batches through ContactsProvider2: groups first, to map old group ids
 * to new ones, then raw contacts, then sync states. A repair flag, a recovery flag and a retry
 * counter are kept in the "corruption" shared preferences, and the final outcomes report to
 * RecoveryTracker.onEnd and reset everything through cleanUpResources.
 */
package com.galdavik.recovery

import android.app.OplusWhiteListManager
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.FileUtils
import android.text.TextUtils
import android.util.Log
import com.android.providers.contacts.ContactsDatabaseHelper
import com.android.providers.contacts.ContactsProvider2
import com.galdavik.recovery.data.AllAccountsRawEntity
import com.galdavik.recovery.data.GroupEntity
import com.galdavik.recovery.data.RecoveryEntity
import com.galdavik.recovery.data.SyncStateEntity
import com.galdavik.recovery.query.GroupQuery
import com.galdavik.recovery.query.RawQueryFactory
import com.galdavik.recovery.query.RingtoneQuery
import com.galdavik.recovery.query.SyncStateQuery
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

object AutoRecoveryHelper {
    const val KILL_SELF_JOB_ID = 1000
    const val PULL_UP_SELF_JOB_ID = 1001

    const val IN_RECOVERY = "in_recovery"
    const val PREPARE_RECOVERY = "prepare_recovery"
    const val NO_RECOVERY = "no_recovery"
    const val NEED_REPAIR = "need_repair"
    const val NO_REPAIR = "no_repair"

    /**
     * Threshold for flushing the pending batch. Because the checks use >=, a flushed batch holds
     * at most 495 operations unless a single entity alone brings more.
     */
    private const val MAX_BATCH_SIZE = 496
    /**
     * recoveryAllContacts stops retrying once the persisted counter reaches this value; starting
     * from 0, the third failed attempt ends the cycle.
     */
    private const val MAX_RECOVERY_TIME = 3
    /**
     * Length passed with each stack trace to ContactsDatabaseFileHelper.getSubString before it is
     * sent as a tracker event.
     */
    private const val MAX_EXCEPTION_LENGTH = 500

    // 二十分钟
    private const val TWENTY_MINUTES = 20L

    private const val TAG = "AutoRecoveryHelper"
    private const val RECOVERY_TIME = "recovery_time"
    private const val RECOVERY_FLAG = "recovery_flag"
    private const val REPAIR_FLAG = "repair_flag"
    private const val SELF_PROTECT_REASON = "protect pkg"
    /**
     * Snapshot filled by prepareRecoveryAllContacts and consumed by recoveryAllContacts; null
     * means nothing is prepared, so prepare must run before replay for anything to be restored.
     */
    private var recoveryEntity: RecoveryEntity? = null
    /**
     * Set while grouping cursor rows when a non-deleted raw contact has a null or
     * "com.android.local" account type; read by tryRecoverDbFromOld and reset by cleanUpResources.
     */
    private var hasLocalAccountContacts = false

    /**
     * Sources to read contacts from, tried in declaration order when a source fails or turns out
     * empty.
     */
    enum class DatabaseType {
        DB, BAD_DB, BACK_UP_DB;

        companion object {
            /**
             * Gives the fallback order DB -> BAD_DB -> BACK_UP_DB; null after BACK_UP_DB tells
             * processPrepareException that no source is left.
             */
            fun convertType(type: DatabaseType): DatabaseType? {
                return when (type) {
                    DB -> BAD_DB
                    BAD_DB -> BACK_UP_DB
                    BACK_UP_DB -> null
                }
            }
        }

        /**
         * Short labels that appear in log lines and tracker event strings such as
         * "Type:bad-Exc:...".
         */
        override fun toString(): String {
            return when (this) {
                DB -> "db"
                BAD_DB -> "bad"
                BACK_UP_DB -> "backup"
            }
        }
    }

    /**
     * Asks the platform whitelist manager to protect this package for TWENTY_MINUTES, converted to
     * milliseconds. Any Throwable is logged and swallowed; with a null context nothing is
     * registered, yet "success" is still logged.
     */
    fun addStageProtectInfo(context: Context?) {
        try {
            if (context != null) {
                val oplusWhiteListManager = OplusWhiteListManager(context)
                oplusWhiteListManager.addStageProtectInfo(
                    context.packageName, SELF_PROTECT_REASON,
                    TimeUnit.MINUTES.toMillis(TWENTY_MINUTES), null
                )
            }
        } catch (e: Throwable) {
            Log.e(TAG, "addStageProtectInfo error:$e")
            return
        }
        Log.d(TAG, "addStageProtectInfo success")
    }

    /**
     * Counterpart of addStageProtectInfo, keyed by package name; errors are logged and swallowed
     * in the same way.
     */
    fun removeStageProtectInfo(context: Context?) {
        try {
            if (context != null) {
                val oplusWhiteListManager = OplusWhiteListManager(context)
                oplusWhiteListManager.removeStageProtectInfo(context.packageName)
            }

        } catch (e: Throwable) {
            Log.e(TAG, "removeStageProtectInfo error:$e")
            return
        }
        Log.d(TAG, "removeStageProtectInfo success")
    }

    /**
     * commit() writes synchronously, so a flag set here is on disk before the caller goes on. The
     * lock on this object keeps the writes in order with the other accessors.
     */
    @Synchronized
    @JvmStatic
    fun setRepairFlag(context: Context?, value: String) {
        try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(REPAIR_FLAG, value)
                ?.commit()
        } catch (e: Throwable) {
            Log.e(TAG, "setRepairFlag error: $e")
        }
    }

    @Synchronized
    @JvmStatic
    fun isNeedRepair(context: Context?): Boolean {
        // A missing key reads as NO_REPAIR, so only an explicit NEED_REPAIR gives true; a null
        // context or an exception gives false.
        return try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.getString(REPAIR_FLAG, NO_REPAIR) == NEED_REPAIR
        } catch (e: Throwable) {
            Log.e(TAG, "isNeedRepair error: $e")
            false
        }
    }

    @Synchronized
    @JvmStatic
    fun setRecoveryFlag(context: Context?, value: String) {
        try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(RECOVERY_FLAG, value)
                ?.commit()
        } catch (e: Throwable) {
            Log.e(TAG, "setRecoveryFlag error: $e")
        }
    }

    @Synchronized
    @JvmStatic
    fun isNeedRecovery(context: Context?): Boolean {
        // True for any stored value other than NO_RECOVERY, such as PREPARE_RECOVERY or
        // IN_RECOVERY. With a null context the chain yields null, which differs from NO_RECOVERY,
        // so the result is also true.
        return try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.getString(RECOVERY_FLAG, NO_RECOVERY) != NO_RECOVERY

        } catch (e: Throwable) {
            Log.e(TAG, "isNeedRecovery error: $e")
            false
        }
    }

    @Synchronized
    @JvmStatic
    fun isInRecovery(context: Context?): Boolean {
        // Narrower than isNeedRecovery: true only for IN_RECOVERY, which recoveryAllContacts sets
        // just before replay begins.
        return try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.getString(RECOVERY_FLAG, NO_RECOVERY) == IN_RECOVERY
        } catch (e: Throwable) {
            Log.e(TAG, "isInRecovery error: $e")
            false
        }
    }

    @Synchronized
    @JvmStatic
    fun isReachMaxRecoveryTime(context: Context?): Boolean {
        // An exception answers true, so recoveryAllContacts stops retrying rather than looping
        // when the preferences can't be read.
        return try {
            val time = context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.getInt(RECOVERY_TIME, 0) ?: 0
            time >= MAX_RECOVERY_TIME
        } catch (e: Throwable) {
            Log.e(TAG, "isReachMaxRecoveryTime error: $e")
            true
        }
    }

    @Synchronized
    @JvmStatic
    fun increaseRecoveryTime(context: Context?) {
        // Read-modify-write of the counter; the @Synchronized lock keeps concurrent callers of
        // these accessors from losing an increment. With a null context nothing is written.
        try {
            val time = context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.getInt(RECOVERY_TIME, 0) ?: 0
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt(RECOVERY_TIME, time + 1)
                ?.commit()

        } catch (e: Throwable) {
            Log.e(TAG, "increaseRecoveryTime error: $e")
        }
    }

    @Synchronized
    @JvmStatic
    fun getRecoveryTime(context: Context?): Int {
        return try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.getInt(RECOVERY_TIME, 0) ?: 0
        } catch (e: Throwable) {
            Log.e(TAG, "getRecoveryTime error: $e")
            0
        }
    }

    @Synchronized
    @JvmStatic
    fun clearRecoveryTime(context: Context?) {
        try {
            context?.getSharedPreferences("corruption", Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt(RECOVERY_TIME, 0)
                ?.commit()
        } catch (e: Throwable) {
            Log.e(TAG, "clearRecoveryTime error: $e")
        }
    }

    /**
     * Returns "" when the key is missing or reading fails. getDbFromFile rejects an empty name,
     * which makes the BACK_UP_DB source fail and ends the fallback chain.
     */
    private fun getLatestCacheFileName(context: Context): String {
        try {
            val sharedPreferences =
                context.getSharedPreferences("corruption", Context.MODE_PRIVATE)
            val fileName =
                sharedPreferences.getString("cache_file_name", "")
            return fileName ?: ""
        } catch (e: Throwable) {
            Log.e(TAG, "getLatestCacheFileName error: $e")
        }
        return ""
    }

    /**
     * Reads everything from the source dbType into recoveryEntity. On any failure it moves on to
     * the next source by recursion, and after the last source it reports "getDbFail" and cleans
     * up. Calling it again once a snapshot exists only emits a tracker event.
     */
    @JvmStatic
    fun prepareRecoveryAllContacts(
        context: Context, provider: ContactsProvider2,
        databaseHelper: ContactsDatabaseHelper, dbType: DatabaseType
    ) {
        // Keeps a snapshot that was already read from being replaced; only cleanUpResources or a
        // failed prepare clear it.
        if (recoveryEntity != null) {
            Log.d(TAG, "prepareRecoveryAllContacts, has already read contacts info")
            RecoveryTracker.INSTANCE.onEvent(
                2,
                "hasRead,Group:${recoveryEntity?.mGroups?.size ?: 0}-Contacts:${recoveryEntity?.mRaws?.size ?: 0}-States:${recoveryEntity?.mSyncStates?.size ?: 0}"
            )
            return
        }
        var database: SQLiteDatabase? = null
        var prepareSuccess = false
        try {
            Log.d(TAG, "prepare dbType $dbType")
            database = getDb(context, databaseHelper, dbType)
            // Created before the queries so partial results can be stored; processPrepareException
            // resets it to null if anything below throws.
            recoveryEntity = RecoveryEntity()
            val ringtoneMap = RingtoneQuery.getRingtoneEntities(context, database)
            //prepare contacts info
            val rawQuery = RawQueryFactory.createAllAccoutsRawQuery(database)
            val rawCursor = rawQuery.getRawCursor(context, database)
            if (rawCursor != null) {
                rawCursor.use { cursor ->
                    val contactsEntities = generateRawEnties(context, cursor, rawQuery, ringtoneMap)
                    Log.d(TAG, "prepare raw size: ${contactsEntities.size}")
                    RecoveryTracker.INSTANCE.onEvent(10, "raw:${contactsEntities.size}")
                    recoveryEntity!!.mRaws = contactsEntities
                }
            }
            //prepare groups info
            try {
                // Groups, sync states and photos each have their own try, so a failure there is
                // only reported and does not reject this source.
                val groupEntities = GroupQuery.getGroupEntity(context, database)
                Log.d(TAG, "prepare group size: ${groupEntities?.size ?: 0}")
                RecoveryTracker.INSTANCE.onEvent(10, "group:${groupEntities?.size ?: 0}")
                recoveryEntity!!.mGroups = ArrayList(groupEntities.values)
            } catch (e: Throwable) {
                Log.e(TAG, "query group info error: $e")
                RecoveryTracker.INSTANCE.onEvent(25, "group:$e")
            }
            //prepare syncstates info
            try {
                val syncStateEntities =
                    SyncStateQuery.getSyncStateEntities(databaseHelper, database)
                Log.d(TAG, "prepare state size: ${syncStateEntities?.size ?: 0}")
                RecoveryTracker.INSTANCE.onEvent(10, "state:${syncStateEntities?.size ?: 0}")
                recoveryEntity!!.mSyncStates = syncStateEntities
            } catch (e: Throwable) {
                Log.e(TAG, "query sync state info error: $e")
                RecoveryTracker.INSTANCE.onEvent(25, "state:$e")
            }
            try {
                // Copies the photo files before the old database can be deleted, so they survive
                // replay; recoveryAllContacts removes the copy through cleanUpResources.
                copyPhotoFileToCache(context)
                Log.d(TAG, "preparePhotoFiles success")
                RecoveryTracker.INSTANCE.onEvent(10, "preparePhoto success")
            } catch (e: Throwable) {
                Log.e(TAG, "prepare rename photo dir error: $e")
                RecoveryTracker.INSTANCE.onEvent(25, "copy_photo:$e")
            }
            // no contacts were read from this database
            if ((recoveryEntity?.mRaws?.size ?: 0) == 0) {
                RecoveryTracker.INSTANCE.onEvent(
                    2,
                    "Type:$dbType,db empty"
                )
                throw IllegalStateException("db empty")
            }
            // Falls back to 0 only if database is still null at this point.
            RecoveryTracker.INSTANCE.setDatabaseVersion(database?.version?.toLong() ?: 0L)
            prepareSuccess = true
        } catch (e: Throwable) {
            processPrepareException(e, dbType, database, context, provider, databaseHelper)
        }
        // Handled outside the try, so an exception from processPrepareSuccess can't set off the
        // fallback chain for a source that has already succeeded.
        if (prepareSuccess) {
            processPrepareSuccess(dbType, database)
        }
    }

    private fun processPrepareSuccess(dbType: DatabaseType, database: SQLiteDatabase?) {
        Log.d(TAG, "prepareRecoveryAllContacts success: $dbType")
        tryCloseDb(dbType, database)
        RecoveryTracker.INSTANCE.onEvent(
            2,
            "Type:$dbType-Group:${recoveryEntity?.mGroups?.size ?: 0}-Contacts:${recoveryEntity?.mRaws?.size ?: 0}-States:${recoveryEntity?.mSyncStates?.size ?: 0}"
        )
    }

    /**
     * Drops the partial snapshot, closes the source if it is a side file, and then either recurses
     * into the next source or, after BACK_UP_DB, ends the run with "getDbFail" without releasing
     * the access latch.
     */
    private fun processPrepareException(
        e: Throwable, dbType: DatabaseType, database: SQLiteDatabase?,
        context: Context, provider: ContactsProvider2, dbHelper: ContactsDatabaseHelper
    ) {
        Log.e(TAG, "prepareRecoveryAllContacts error: $e, dbType: $dbType")
        recoveryEntity = null
        tryCloseDb(dbType, database)
        RecoveryTracker.INSTANCE.onEvent(25, "Type:$dbType-Exc:$e")
        // E.g. DB fails -> BAD_DB is tried; BAD_DB fails -> BACK_UP_DB; BACK_UP_DB fails -> null,
        // so the run ends.
        val nextDbType = DatabaseType.convertType(dbType)
        if (nextDbType == null) {
            RecoveryTracker.INSTANCE.onEnd(context, false, "getDbFail")
            cleanUpResources(context, provider)
        } else {
            prepareRecoveryAllContacts(context, provider, dbHelper, nextDbType)
        }
    }

    /**
     * DB is the helper's own writable database and stays open; only the side files opened through
     * getDbFromFile are closed here.
     */
    private fun tryCloseDb(dbType: DatabaseType, database: SQLiteDatabase?) {
        try {
            if (dbType != DatabaseType.DB && database != null) {
                database.close()
            }
            Log.d(TAG, "tryCloseDb success: $dbType")
        } catch (e: Throwable) {
            Log.e(TAG, "tryCloseDb error: $e")
        }
    }

    /**
     * Copies each entry of files/photos into files/recover_photos, overwriting same-named files.
     * Nothing happens when photos is missing or empty, because listFiles() then gives null or an
     * empty array that takeIf turns into null.
     */
    private fun copyPhotoFileToCache(context: Context) {
        val src = File(context.filesDir, "photos")
        val dest = File(context.filesDir, "recover_photos")
        val files = src.listFiles()?.takeIf { it.size > 0 }
        files?.let { fs ->
            if (!dest.exists()) dest.mkdirs()
            fs.forEach { file ->
                val fromPath = context.filesDir.path
                val from = Paths.get(fromPath, "photos", file.name)
                val toPath = context.filesDir.path
                val to = Paths.get(toPath, "recover_photos", file.name)
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * Removes the recover_photos copy; failures are reported but never thrown, so cleanup carries
     * on.
     */
    private fun deletePhotoFileCache(context: Context?) {
        try {
            context?.let {
                val file = File(it.filesDir, "recover_photos")
                if (file.exists()) {
                    FileUtils.deleteContentsAndDir(file)
                }
                Log.d(TAG, "deletePhotoFileCache success")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "deletePhotoFileCache error:$e")
            RecoveryTracker.INSTANCE.onEvent(25, "deletePhoto:$e")
        }
    }

    /**
     * DB reuses the helper's writable database, while the other types open a sibling file whose
     * name ends in a suffix.
     */
    private fun getDb(
        context: Context,
        dbHelper: ContactsDatabaseHelper,
        dbType: DatabaseType
    ): SQLiteDatabase {
        return when (dbType) {
            DatabaseType.DB -> dbHelper.writableDatabase
            DatabaseType.BAD_DB -> getDbFromFile(context, ".bad")
            DatabaseType.BACK_UP_DB -> getDbFromFile(context, getLatestCacheFileName(context))
        }
    }

    /**
     * The file is "contacts2.db" plus dbName, e.g. ".bad" gives "contacts2.db.bad". For BACK_UP_DB
     * the suffix comes from the stored cache_file_name.
     */
    private fun getDbFromFile(context: Context, dbName: String): SQLiteDatabase {
        if (TextUtils.isEmpty(dbName)) {
            RecoveryTracker.INSTANCE.onEvent(25, "dbName empty")
            throw IllegalArgumentException("dbName empty")
        }
        val dbFile = context.getDatabasePath("contacts2.db" + dbName)
        val enableWal = ContactsDatabaseHelper.isEnableWal(context)
        val builder = SQLiteDatabase.OpenParams.Builder()
        // Matches the side file's WAL setting to what ContactsDatabaseHelper reports for this
        // context.
        if (builder.isWriteAheadLoggingEnabled != enableWal) {
            builder.setWriteAheadLoggingEnabled(enableWal)
        }
        builder.removeOpenFlags(SQLiteDatabase.ENABLE_LEGACY_COMPATIBILITY_WAL)
        return SQLiteDatabase.openDatabase(dbFile, builder.build())
    }

    /**
     * Closes the live database and deletes its file; the db!! assertion throws if the helper gives
     * null.
     */
    @JvmStatic
    fun deleteOldDbFile(
        context: Context, provider: ContactsProvider2,
        databaseHelper: ContactsDatabaseHelper
    ) {
        val db = databaseHelper.writableDatabase
        closeDbAndCreateNewDb(context, provider, databaseHelper, db!!)
    }

    /**
     * Replays the snapshot into the new database. A failure bumps the persisted retry counter and
     * recurses until MAX_RECOVERY_TIME is reached. Success and final failure both end with
     * cleanUpResources(..., true), which also releases the provider's access latch.
     */
    @JvmStatic
    fun recoveryAllContacts(
        context: Context, databaseHelper: ContactsDatabaseHelper,
        provider: ContactsProvider2
    ) {
        var recoverySuccess = false
        try {
            // With no snapshot nothing is replayed, yet the run still counts as a success and
            // cleans up.
            if (recoveryEntity != null) {
                setRecoveryFlag(context, IN_RECOVERY)
                // Groups go first because raw contacts need the old-to-new group id map. A null
                // map, after a group failure or a count mismatch, leaves their group data
                // unchanged.
                val idGroupMap = recoveryGroups(provider, databaseHelper, context)
                recoveryRawContacts(provider, databaseHelper, context, idGroupMap)
                recoverySyncStates(provider)
            }
            recoverySuccess = true
        } catch (e: Throwable) {
            Log.e(TAG, "recoveryAllContacts error: $e")
            // Each retry replays everything again, but groups and raw contacts whose ids are at or
            // below the current maximum are skipped, so rows inserted by an earlier attempt are
            // not inserted twice.
            increaseRecoveryTime(context)
            val time = getRecoveryTime(context)
            RecoveryTracker.INSTANCE.setRetryTimes(time)
            if (isReachMaxRecoveryTime(context)) {
                Log.d(TAG, "recoveryAllContacts isReachMaxRecoveryTime")
                // Called before cleanUpResources, which would otherwise reset
                // hasLocalAccountContacts.
                tryRecoverDbFromOld(context, databaseHelper, e)
                cleanUpResources(context, provider, true)
            } else {
                Log.d(TAG, "recoveryAllContacts times: $time")
                RecoveryTracker.INSTANCE.onEvent(25, "exc:$e-time:$time")
                recoveryAllContacts(context, databaseHelper, provider)
            }
        }
        if (recoverySuccess) {
            Log.e(TAG, "recoveryAllContacts success")
            // Read before cleanUpResources clears the snapshot.
            RecoveryTracker.INSTANCE.setRecoveryCount(recoveryEntity?.mRaws?.size ?: 0)
            RecoveryTracker.INSTANCE.onEnd(context, true, "0")
            cleanUpResources(context, provider, true)
        }
    }

    /**
     * Reports the final failure. Only when the snapshot held local-account contacts does it also
     * pass the live database path and helper to ContactsDatabaseFileHelper.saveBadAndRecoverDb.
     * Any Throwable is swallowed so the caller's cleanup still runs.
     */
    private fun tryRecoverDbFromOld(
        context: Context,
        dbHelper: ContactsDatabaseHelper, e: Throwable
    ) {
        try {
            if (hasLocalAccountContacts) {
                Log.d(TAG, "has local contacts")
                RecoveryTracker.INSTANCE.onEvent(10, "has local contacts")
                RecoveryTracker.INSTANCE.onEnd(context, false, "reachRecTime:$e")
                val writableDatabase = dbHelper.writableDatabase
                ContactsDatabaseFileHelper.saveBadAndRecoverDb(
                    context,
                    writableDatabase.path, dbHelper.writableDatabase, false
                )
            } else {
                Log.d(TAG, "no local contacts")
                RecoveryTracker.INSTANCE.onEvent(10, "no local contacts")
                RecoveryTracker.INSTANCE.onEnd(context, false, "reachRecTime:$e")
            }
        } catch (ignored: Throwable) {
            // failures here are deliberately ignored
        }
    }

    /**
     * An empty or missing list is skipped and still counts as success.
     */
    private fun recoverySyncStates(provider: ContactsProvider2) {
        try {
            Log.d(TAG, "sync state size: ${recoveryEntity?.mSyncStates?.size ?: 0}")
            recoveryEntity?.mSyncStates?.takeIf { it.isNotEmpty() }?.also {
                recoverFromSyncStateEntities(provider, it)
            }
        } catch (e: Throwable) {
            Log.d(TAG, "recovery sync state error: $e")
            val subString = ContactsDatabaseFileHelper.getSubString(
                Log.getStackTraceString(e),
                MAX_EXCEPTION_LENGTH
            )
            RecoveryTracker.INSTANCE.onEvent(25, "StatesFail:${subString}}")
            // Rethrown so recoveryAllContacts counts a retry; the detailed trace has already gone
            // out as a tracker event.
            throw IllegalStateException("StatesFail $e")
        }
        Log.d(TAG, "recovery sync state success")
        RecoveryTracker.INSTANCE.onEvent(
            10,
            "StatesSuc:${recoveryEntity?.mSyncStates?.size ?: 0}"
        )
    }

    /**
     * Only raw contacts with ids above the new database's sequence value are inserted, with their
     * group rows remapped through idGroupMap when it is present.
     */
    private fun recoveryRawContacts(
        provider: ContactsProvider2, dbHelper: ContactsDatabaseHelper,
        context: Context, idGroupMap: HashMap<Long, Long>?
    ) {
        try {
            Log.d(TAG, "mRaws size: ${recoveryEntity?.mRaws?.size ?: 0}")
            recoveryEntity?.mRaws?.takeIf { it.isNotEmpty() }?.also {
                val writableDb = dbHelper.writableDatabase
                // The AUTOINCREMENT sequence, not a row count, is what the next insert will use,
                // so it is the value that decides which ids are already taken.
                val maxRawIdInNewDb = getMaxIdFromNewDb(writableDb!!, "raw_contacts")
                Log.d(TAG, "maxRawIdInNewDb: $maxRawIdInNewDb")
                recoverFromRawEntities(provider, it, maxRawIdInNewDb, idGroupMap)
            }
        } catch (e: Throwable) {
            Log.d(TAG, "recovery raw error: $e")
            val subString = ContactsDatabaseFileHelper.getSubString(
                Log.getStackTraceString(e),
                MAX_EXCEPTION_LENGTH
            )
            RecoveryTracker.INSTANCE.onEvent(25, "ContactsFail:${subString}}")
            throw IllegalStateException("ContactsFail $e")
        }
        Log.d(TAG, "recovery raw success")
        RecoveryTracker.INSTANCE.onEvent(
            10,
            "ContactsSuc:${recoveryEntity?.mRaws?.size ?: 0}"
        )
    }

    /**
     * Unlike the other two steps, a failure here returns null instead of throwing, so raw contacts
     * and sync states are still restored without group remapping.
     */
    private fun recoveryGroups(
        provider: ContactsProvider2,
        dbHelper: ContactsDatabaseHelper, context: Context
    ): HashMap<Long, Long>? {
        var idGroupMap: HashMap<Long, Long>? = null
        try {
            Log.d(TAG, "group size: ${recoveryEntity?.mGroups?.size ?: 0}")
            recoveryEntity?.mGroups?.takeIf { it.isNotEmpty() }?.also {
                val writableDb = dbHelper.writableDatabase
                val maxGroupIdInNewDb = getMaxIdFromNewDb(writableDb!!, "groups")
                Log.d(TAG, "maxGroupIdInNewDb: $maxGroupIdInNewDb")
                idGroupMap = recoverFromGroupEntities(provider, context, it, maxGroupIdInNewDb)
            }
        } catch (e: Throwable) {
            Log.d(TAG, "recovery group error: $e")
            val subString = ContactsDatabaseFileHelper.getSubString(
                Log.getStackTraceString(e),
                MAX_EXCEPTION_LENGTH
            )
            RecoveryTracker.INSTANCE.onEvent(25, "GroupFail:${subString}}")
            return null
        }
        Log.d(TAG, "recovery group success")
        RecoveryTracker.INSTANCE.onEvent(
            10,
            "GroupSuc:${recoveryEntity?.mGroups?.size ?: 0}"
        )
        return idGroupMap
    }

    private fun releaseAccessLatch(provider: ContactsProvider2) {
        provider.releaseAccessLatch()
    }


    /**
     * Adds each entity's operations to one pending list and flushes before an entity that would
     * bring the list to MAX_BATCH_SIZE, e.g. 490 pending + 8 = 498 >= 496, so the 490 are applied
     * first. Entities reporting operationSize 0 never cause a flush.
     */
    private fun recoverFromSyncStateEntities(
        provider: ContactsProvider2,
        syncEntities: ArrayList<SyncStateEntity>
    ) {
        val operations = ArrayList<ContentProviderOperation>()
        syncEntities.forEach { entity ->
            if (entity.operationSize > 0 && operations.size + entity.operationSize >= MAX_BATCH_SIZE) {

                applyBatchToDB(provider, operations)

            }
            operations.addAll(entity.insertProviderOperations)
        }
        applyBatchToDB(provider, operations)
    }

    /**
     * Inserts groups above maxGroupIdInNewDb in batches and collects every result. A map from old
     * group id to new id is built only when the number of results equals the number of entities.
     */
    private fun recoverFromGroupEntities(
        provider: ContactsProvider2, context: Context,
        groupEntities: ArrayList<GroupEntity>, maxGroupIdInNewDb: Long
    ): HashMap<Long, Long>? {
        val operations = ArrayList<ContentProviderOperation>()
        val allResult = ArrayList<ContentProviderResult>()
        groupEntities.forEach { entity ->
            if (entity.mId <= maxGroupIdInNewDb) {
                // groups already present in the new database are skipped
                return@forEach
            }
            // The same flush rule as for sync states; a flush clears operations, so results are
            // collected from every batch, not just the last.
            if (entity.operationSize > 0 &&
                operations.size + entity.operationSize >= MAX_BATCH_SIZE
            ) {
                val result = applyBatchToDB(provider, operations)
                if (result != null) {
                    allResult.addAll(result)
                }
            }
            operations.addAll(entity.insertProviderOperations)
        }
        val result = applyBatchToDB(provider, operations)
        if (result != null) {
            allResult.addAll(result)
        }
        Log.d(
            TAG,
            "allResult.size: ${allResult.size} ,groupEntities.size: ${groupEntities.size}"
        )
        // Results and entities are paired by position, so any difference in count makes the
        // pairing unreliable and no map is returned.
        if (allResult.size == groupEntities.size) {
            val mergedResult = HashMap<Long, Long>()
            for (i in groupEntities.indices) {
                // The new group id is read from the inserted row's URI, e.g. ".../groups/57" gives
                // 57; a null uri throws at the !! below.
                val uri = allResult[i].uri

                val newId = ContentUris.parseId(uri!!)
                mergedResult[groupEntities[i].mId] = newId
            }
            return mergedResult
        } else {
            Log.d(
                TAG,
                "GroupSizeNotEqual, maxId: $maxGroupIdInNewDb, GroupEntity size: ${groupEntities.size}"
            )
            RecoveryTracker.INSTANCE.onEvent(
                25,
                "GroupSizeNotEqual, maxId: $maxGroupIdInNewDb, GroupEntity size: ${groupEntities.size}"
            )
            return null
        }
    }

    /**
     * Inserts raw contacts so each lands on its original id. For every gap in the ids it adds an
     * insert that reserves the id and a delete that removes that row again. Entities at or below
     * maxIdInNewDb are skipped.
     */
    private fun recoverFromRawEntities(
        provider: ContactsProvider2,
        rawEntities: ArrayList<AllAccountsRawEntity>,
        maxIdInNewDb: Long, idGroupMap: HashMap<Long, Long>?
    ) {
        // The next id the new database will hand out, since the sequence value is maxIdInNewDb.
        var contactsIndex = maxIdInNewDb + 1
        val operations = ArrayList<ContentProviderOperation>()
        rawEntities.forEach { rawEntity ->
            val id = rawEntity.mId
            if (id <= maxIdInNewDb) return@forEach
            // E.g. maxIdInNewDb 10 and entity id 13: i runs 11 and 12, adding two insert/delete
            // pairs that use up ids 11 and 12, so the entity's own insert gets 13. Checking for
            // room for 2 before flushing keeps each pair in the same batch.
            for (i in contactsIndex until id) {
                //simulate insert and delete operation to makeSure rawIds is right
                if (operations.size + 2 >= MAX_BATCH_SIZE) {
                    applyBatchToDB(provider, operations)
                }
                // A minimal row whose only purpose is to advance the AUTOINCREMENT sequence by
                // one.
                operations.add(
                    ContentProviderOperation.newInsert(AllAccountsRawEntity.RAW_URI)
                        .apply {
                            withValue("dirty", 1)
                        }.build()
                )
                operations.add(
                    ContentProviderOperation.newDelete(AllAccountsRawEntity.RAW_URI)
                        .apply {
                            withSelection("_id=?", arrayOfNulls(1))
                            // Inside apply the delete is not yet in the list, so operations.size -
                            // 1 is the index of the insert just added; its result id becomes
                            // selection argument 0.
                            withSelectionBackReference(0, operations.size - 1)
                        }.build()
                )
            }
            // Entities are expected in ascending id order; the next gap starts right after this
            // id.
            contactsIndex = id + 1
            idGroupMap?.let {
                // Rewrites this entity's group data through the old-to-new group id map before its
                // operations are generated.
                rawEntity.updateGroupData(it)
            }
            // A contact with a big photo is sent in a batch of its own: pending operations are
            // flushed before it, and its own operations right after.
            val isTooLarge = rawEntity.hasBigPhoto()
            if (isTooLarge && operations.size > 0) {
                applyBatchToDB(provider, operations)
            }
            // Same flush rule as for groups; an entity larger than MAX_BATCH_SIZE is still added
            // whole to a fresh batch.
            if (rawEntity.operationSize > 0 && operations.size + rawEntity.operationSize >= MAX_BATCH_SIZE) {

                applyBatchToDB(provider, operations)
            }
            // The current size is the index that the entity's first operation will take in the
            // batch.
            operations.addAll(rawEntity.getInsertProviderOperations(operations.size))
            if (isTooLarge && operations.size > 0) {
                applyBatchToDB(provider, operations)
            }
        }
        // Flushes whatever is left after the last entity; with an empty list this does nothing.
        applyBatchToDB(provider, operations)
    }

    /**
     * Applies and then empties the list, so callers can keep appending to the same list. It
     * returns null when nothing is pending. If applyBatch throws, the list is not cleared and the
     * exception goes to the caller.
     */
    private fun applyBatchToDB(
        provider: ContactsProvider2,
        operations: ArrayList<ContentProviderOperation>
    ): Array<ContentProviderResult>? {
        if (operations.size > 0) {
            Log.d(TAG, "applyBatchToDB operator size ${operations.size}")
            val result = provider.applyBatch("com.android.contacts", operations)
            operations.clear()
            return result
        }
        return null
    }

    /**
     * Reads the table's AUTOINCREMENT counter from sqlite_sequence; 0 when the table has no row
     * there, as in a newly created table.
     */
    private fun getMaxIdFromNewDb(db: SQLiteDatabase, table: String): Long {
        val args = arrayOf(table)
        db.rawQuery("SELECT seq FROM sqlite_sequence where name = ?", args).use {
            return if (it.moveToNext()) {
                it.getLong(0)
            } else {
                0L
            }
        }
    }

    /**
     * The path is read before close() because the database object is not used after it.
     * SQLiteDatabase.deleteDatabase also removes the journal and WAL files. Asking the helper for
     * a writable database then opens a new file at that path. If deletion fails, the run ends with
     * "deleteDbFail".
     */
    private fun closeDbAndCreateNewDb(
        context: Context,
        provider: ContactsProvider2,
        dbHelper: ContactsDatabaseHelper,
        db: SQLiteDatabase
    ) {
        val dbPath = db.path
        val dbFile = File(dbPath)
        db.close()
        if (SQLiteDatabase.deleteDatabase(dbFile)) {
            dbHelper.writableDatabase
            RecoveryTracker.INSTANCE.onEvent(3, "suc")
        } else {
            Log.e(TAG, "Unable to delete obsolete database")
            RecoveryTracker.INSTANCE.onEnd(context, false, "deleteDbFail")
            cleanUpResources(context, provider)
        }
    }

    /**
     * Cursor rows are grouped by raw contact id. Rows of one raw contact must be adjacent, or the
     * contact becomes several entities. The count of non-deleted contacts per account type goes to
     * RecoveryTracker.
     */
    private fun generateRawEnties(
        context: Context, cursor: Cursor,
        rawQuery: IRawQuery, ringtoneMap: HashMap<Long, RingtoneQuery.RingtoneEntity>
    ): ArrayList<AllAccountsRawEntity> {
        val entities = ArrayList<AllAccountsRawEntity>()
        val contactsNum = HashMap<String, Int>()
        var currentRawId = -1L
        var currentEntity: AllAccountsRawEntity? = null
        while (cursor.moveToNext()) {
            val rawId = rawQuery.getRawId(cursor)
            // A new id starts a new entity; -1 as the start value makes the first row always start
            // one.
            if (currentRawId != rawId) {
                currentRawId = rawId
                currentEntity = rawQuery.getRawEntity(cursor, ringtoneMap[rawId])
                entities.add(currentEntity)
                if (currentEntity?.getDeleted() == 0) {
                    // A null account type is counted as "com.android.local", so those contacts
                    // also set hasLocalAccountContacts.
                    val accountType =
                        currentEntity.mAccountType ?: "com.android.local"
                    contactsNum[accountType] = (contactsNum.getOrDefault(accountType, 0) + 1)
                    if (TextUtils.equals(accountType, "com.android.local")) {
                        hasLocalAccountContacts = true
                    }
                }
            }
            // Every row, including the first row of each contact, adds its data to the current
            // entity.
            currentEntity?.addData(context, cursor, rawQuery)
        }
        RecoveryTracker.INSTANCE.setContactsForAccounts(contactsNum)
        return entities
    }

    /**
     * Resets the in-memory snapshot and all three preference values so the next run starts fresh.
     */
    private fun cleanUpResources(
        context: Context,
        provider: ContactsProvider2, needReleaseLatch: Boolean = false
    ) {
        recoveryEntity = null
        hasLocalAccountContacts = false
        setRepairFlag(context, NO_REPAIR)
        setRecoveryFlag(context, NO_RECOVERY)
        clearRecoveryTime(context)
        // Only recoveryAllContacts passes true, so the latch is released and the photo copy
        // deleted only after replay; failed prepare or delete paths leave both in place.
        if (needReleaseLatch) {
            releaseAccessLatch(provider)
            deletePhotoFileCache(context)
        }
    }
}
