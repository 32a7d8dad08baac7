/*
 * Opens and lazily creates one shared SQLite database, provider_log.db, holding a single
 * operation-log table with date, operation, package name, process name and count columns.
 * getInstance hands out the one helper. The platform then calls onCreate on a fresh file or
 * onUpgrade when the stored version is older. Both paths run the same CREATE TABLE IF NOT EXISTS,
 * so running it twice is harmless.
 */
package com.galdavik.statistics

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.Settings
import android.util.Log

class LogDatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION, MINI_SUPPORT_VERSION, null) {
    init {
        // WAL follows the global setting; if the setting is absent, the default 1 turns WAL on.
        setWriteAheadLoggingEnabled(
            Settings.Global.getInt(
                context.contentResolver, "contacts_database_wal_enabled",
                1
            ) == 1
        )
        setIdleConnectionTimeout(IDLE_CONNECTION_TIMEOUT_MS)
    }

    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            createDeleteInsertStatisticsLogTable(db)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        var version = oldVersion
        if (isUpgradeRequired(version, newVersion, MINI_SUPPORT_VERSION)) {
            if (db != null) {
                createDeleteInsertStatisticsLogTable(db)
            }
            version = MINI_SUPPORT_VERSION
        }
        // Any gap left between the handled version and the requested one is only logged, not
        // migrated.
        if (newVersion != version) {
            Log.e(
                TAG, "there may some error when update from "
                        + version + " to " + newVersion
            )
        }
    }

    private fun createDeleteInsertStatisticsLogTable(db: SQLiteDatabase) {
        try {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS contacts_provider_operation_log"
                        + " (date TEXT, operation TEXT, package_name TEXT"
                        + ", process_name TEXT, count INTEGER)"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Exception when upgradeToVersion20310 $e")
        }
    }

    /**
     * True when the step to version lies inside (oldVersion, newVersion]; for example, old 0, new
     * 1 and version 1 give 1 <= 1 and 1 >= 1.
     */
    private fun isUpgradeRequired(oldVersion: Int, newVersion: Int, version: Int): Boolean {
        return oldVersion + 1 <= version && newVersion >= version
    }

    companion object {
        private const val TAG: String = "LogDatabaseHelper"
        private const val DATABASE_VERSION = 1
        private const val MINI_SUPPORT_VERSION = 1
        private const val DATABASE_NAME = "provider_log.db"
        private var sInstance: LogDatabaseHelper? = null
        private const val IDLE_CONNECTION_TIMEOUT_MS: Long = 10000 // 10 s

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LogDatabaseHelper {
            // Synchronized, so concurrent first calls build only one helper; contexts passed by
            // later callers are ignored.
            if (sInstance == null) {
                sInstance = LogDatabaseHelper(context)
            }
            return sInstance!!
        }
    }
}
