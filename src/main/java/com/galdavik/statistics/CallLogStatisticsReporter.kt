/*
 * Gathers call-log statistics from a SQLite database holding a calls table and reports them as
 * string maps through StatisticsUtils.addCommonUserAction. One path reads the whole table: total
 * rows, rows with deleted = 0, and the date span of the undeleted rows. It also counts rows newer
 * than a timestamp kept in default shared preferences, then moves that timestamp to now. The
 * delete path needs two calls in order. collectBeforeDeleteIfNeed runs before the delete and
 * snapshots counts into a DeleteStatistics. asyncCollectAfterDelete runs after it on a background
 * runnable, queries the after state, masks the query strings and reports both snapshots. A failed
 * query gives a count of -1 or an interval printed as "null".
 */
package com.galdavik.statistics

import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import com.galdavik.ext.ContactLogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap

class CallLogStatisticsReporter {
    companion object {
        private const val TAG = "CallLogStatisticsReporter"

        /**
         * Uses the default locale and time zone, so the same timestamp can print differently on
         * differently configured devices.
         */
        private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        /**
         * Sentinel for a failed or empty interval query; formatInterval turns it, like a null
         * interval, into INVALID_INTERVAL_STR.
         */
        private val INVALID_INTERVAL = Pair<Long, Long>(0, 0)
        private const val INVALID_COUNT = -1

        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, used as the first collection window when
         * no timestamp is stored.
         */
        private val ONE_DAY_TIME = 24 * 60 * 60 * 1000L

        /**
         * Holds the wall-clock millis of the last collectRecentDayNewCalls run, which is the start
         * of the next run's window.
         */
        private const val KEY_LAST_COLLECT_RECENT_DAY_CALL_TIME = "last_collect_recent_day_call_time"

        private const val SELECTION_ARGS_MAX_LENGTH = 1000
        private const val SELECTION_MAX_LENGTH = 2000
        /**
         * Threshold of undeleted rows used by isReachMaxCallsDelete.
         */
        private const val CALL_MAX_COUNT = 3000
        private const val TELECOM_PACKAGE_NAME = "com.android.server.telecom"
        private const val INVALID_INTERVAL_STR = "null"

        /**
         * Reports whole-table counts plus the rows added since the previous run. Any exception
         * inside runCatching is dropped, so nothing is reported and the stored timestamp may not
         * move.
         */
        @JvmStatic
        fun collectRecentDayNewCalls(db: SQLiteDatabase?, context: Context?) {
            if (db == null || context == null) {
                return
            }
            runCatching {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                var lastCollectTime = sp.getLong(KEY_LAST_COLLECT_RECENT_DAY_CALL_TIME, 0L)
                // Zero means no earlier run, so the window becomes the last day; for example, a
                // now of 200,000,000 gives a start of 113,600,000.
                if (lastCollectTime == 0L) {
                    lastCollectTime = System.currentTimeMillis() - ONE_DAY_TIME
                }
                val allCallsCount = queryCallsAllCount(db)
                val callsCount = queryCallsCount(db)

                // The new_all_count query also counts rows already marked deleted, while the
                // new_count query below keeps only deleted = 0.
                val newAllCallsCount = db.rawQuery(
                    "SELECT COUNT(_id) FROM calls WHERE date > $lastCollectTime",
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getInt(0) else INVALID_COUNT
                }
                val newCallsCount = db.rawQuery(
                    "SELECT COUNT(_id) FROM calls WHERE date > $lastCollectTime AND deleted = 0",
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getInt(0) else INVALID_COUNT
                }
                val nowTime = System.currentTimeMillis()
                // The timestamp is saved before the report is sent, so the next window starts at
                // nowTime even if reporting then fails.
                sp.edit().putLong(KEY_LAST_COLLECT_RECENT_DAY_CALL_TIME, nowTime).commit()

                val newInterval = "${formatTime(lastCollectTime)}-${formatTime(nowTime)}"

                val map = LinkedHashMap<String, String>()
                map["all_count"] = allCallsCount.toString()
                map["count"] = callsCount.toString()
                map["interval"] = formatInterval(queryCallsInterval(db))
                map["new_all_count"] = newAllCallsCount.toString()
                map["new_count"] = newCallsCount.toString()
                map["new_interval"] = newInterval
                StatisticsUtils.addCommonUserAction(
                    context,
                    StatisticsUtils.USER_TEC_DCS_TAG,
                    StatisticsUtils.USER_ACTION_NEW_CALL_LOG_COUNT,
                    map,
                    false
                )
            }
        }

        /**
         * Must run on the same db before the delete so that the before fields describe the table
         * as it was. For the contacts app the fields stay at 0 or null until
         * asyncCollectAfterDelete fills them.
         */
        @JvmStatic
        fun collectBeforeDeleteIfNeed(deleteStatistics: DeleteStatistics?, db: SQLiteDatabase?) {
            if (deleteStatistics == null || db == null) {
                return
            }
            runCatching {
                // Deletes by the contacts app get their "before" counts derived after the delete
                if (deleteStatistics.callerPackageName != "com.android.contacts") {
                    deleteStatistics.beforeAllCount = queryCallsAllCount(db)
                    deleteStatistics.beforeCount = queryCallsCount(db)
                    deleteStatistics.beforeInterval = queryCallsInterval(db)
                }
            }
        }

        @JvmStatic
        fun asyncCollectAfterDelete(
            deleteStatistics: DeleteStatistics?,
            db: SQLiteDatabase?,
            context: Context?
        ) {
            // Returns when nothing was removed and nothing was marked deleted.
            if (deleteStatistics == null || db == null || context == null || (deleteStatistics.deleteCount == 0 && deleteStatistics.updateDeletedCount == 0)) {
                return
            }

            StatisticsUtils.execute(object : Runnable {
                override fun run() {
                    runCatching {
                        // Computed first because isReachMaxCallsDelete compares it with
                        // beforeInterval.
                        deleteStatistics.afterInterval = queryCallsInterval(db)
                        if (deleteStatistics.callerPackageName == TELECOM_PACKAGE_NAME) {
                            if (isReachMaxCallsDelete(deleteStatistics)) {
                                Log.i(TAG, "isReachMaxCallsDelete")
                                // runCatching is inline, so this return leaves run() and no report
                                // is sent.
                                return
                            }
                        }
                        deleteStatistics.afterAllCount = queryCallsAllCount(db)
                        deleteStatistics.afterCount = queryCallsCount(db)

                        // For the contacts app the before counts are rebuilt from the after
                        // counts, e.g. afterAllCount 90, deleteCount 3 gives beforeAllCount 93, and
                        // afterCount 80, updateDeletedCount 5 gives beforeCount 88.
                        // beforeInterval stays null here and is reported as "null".
                        if (deleteStatistics.callerPackageName == "com.android.contacts") {
                            deleteStatistics.beforeAllCount = deleteStatistics.afterAllCount + deleteStatistics.deleteCount
                            deleteStatistics.beforeCount = deleteStatistics.afterCount + deleteStatistics.updateDeletedCount + deleteStatistics.deleteCount
                        }
                        // The masked strings overwrite the raw values on the shared
                        // DeleteStatistics object, and uriStr is rebuilt from uri.
                        deleteStatistics.selection =
                            ContactLogUtil.logSafeSQLStrings(deleteStatistics.selection)
                        deleteStatistics.uriStr =
                            ContactLogUtil.logSafeUri(deleteStatistics.uri)
                        deleteStatistics.selectionArgs =
                            ContactLogUtil.logSafeSelectionArgs(deleteStatistics.selectionArgs)
                        try {
                            val packageManager = context.packageManager
                            val pi =
                                packageManager.getPackageInfo(deleteStatistics.callerPackageName ?: "", 0)
                            val ai = pi.applicationInfo
                            deleteStatistics.callerAppName = ai?.loadLabel(packageManager)?.toString()
                        } catch (e: PackageManager.NameNotFoundException) {
                            Log.e(TAG, "asyncCollectAfterDelete $e")
                        }

                        val map = LinkedHashMap<String, String>()
                        map["caller_package_name"] = deleteStatistics.callerPackageName ?: ""
                        map["caller_app_name"] = deleteStatistics.callerAppName ?: ""
                        map["uri"] = deleteStatistics.uriStr ?: ""
                        map["selection"] =
                            truncateStr(deleteStatistics.selection ?: "", SELECTION_MAX_LENGTH)
                        map["selection_args"] = truncateStr(
                            deleteStatistics.selectionArgs?.toList().toString(),
                            SELECTION_ARGS_MAX_LENGTH
                        )
                        map["before_all_count"] = deleteStatistics.beforeAllCount.toString()
                        map["before_count"] = deleteStatistics.beforeCount.toString()
                        map["before_interval"] =
                            formatInterval(deleteStatistics.beforeInterval)
                        map["after_all_count"] = deleteStatistics.afterAllCount.toString()
                        map["after_count"] = deleteStatistics.afterCount.toString()
                        map["after_interval"] =
                            formatInterval(deleteStatistics.afterInterval)
                        map["delete_count"] = deleteStatistics.deleteCount.toString()
                        map["update_deleted_count"] =
                            deleteStatistics.updateDeletedCount.toString()

                        StatisticsUtils.addCommonUserAction(
                            context,
                            StatisticsUtils.USER_TEC_DCS_TAG,
                            StatisticsUtils.USER_ACTION_DELETE_CALL_LOG,
                            map,
                            false
                        )
                    }
                }
            })
        }

        /**
         * Counts rows not marked deleted; returns -1 when the query throws or yields no row.
         */
        private fun queryCallsCount(db: SQLiteDatabase): Int {
            return runCatching {
                db.rawQuery(
                    "SELECT COUNT(_id) AS c FROM calls WHERE deleted = 0",
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getInt(0) else INVALID_COUNT
                }
            }.getOrElse {
                INVALID_COUNT
            }
        }

        /**
         * Counts every row, including those with deleted set.
         */
        private fun queryCallsAllCount(db: SQLiteDatabase): Int {
            return runCatching {
                db.rawQuery("SELECT COUNT(_id) AS c FROM calls", null)
                    .use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else INVALID_COUNT }
            }.getOrElse {
                INVALID_COUNT
            }
        }

        /**
         * Returns (MIN(date), MAX(date)) over undeleted rows, so first is the oldest date; returns
         * INVALID_INTERVAL when the query throws or yields no row.
         */
        private fun queryCallsInterval(db: SQLiteDatabase): Pair<Long, Long> {
            return runCatching {
                db.rawQuery(
                    "SELECT MIN(date) AS min, MAX(date) AS max FROM calls WHERE deleted = 0",
                    null
                )
                    .use { cursor ->
                        if (cursor.moveToFirst()) Pair<Long, Long>(cursor.getLong(0), cursor.getLong(1)) else INVALID_INTERVAL
                    }
            }.getOrElse {
                INVALID_INTERVAL
            }
        }

        /**
         * True only for a single-row delete, on a table that held at least 3000 undeleted rows,
         * that changed the oldest date. Example: deleteCount 1, beforeCount 3000, oldest date 100
         * before and 250 after gives true. beforeCount 2999 gives false.
         */
        private fun isReachMaxCallsDelete(deleteStatistics: DeleteStatistics): Boolean {
            if (deleteStatistics.deleteCount != 1 || deleteStatistics.beforeCount < CALL_MAX_COUNT) {
                return false
            }
            return deleteStatistics.beforeInterval?.first != deleteStatistics.afterInterval?.first
        }

        private fun formatInterval(interval: Pair<Long, Long>?): String {
            // Equality with INVALID_INTERVAL is value equality on the pair, so a real (0, 0)
            // result also prints as "null".
            if (interval == null || interval == INVALID_INTERVAL) {
                return INVALID_INTERVAL_STR
            }
            return "${formatTime(interval.first)}-${formatTime(interval.second)}"
        }

        private fun truncateStr(str: String, length: Int): String {
            // Keeps the first length characters; a 2,500-character selection becomes its first
            // 2,000.
            return if (str.length > length) str.substring(0, length) else str
        }

        private fun formatTime(timeStamp: Long): String {
            return dateFormatter.format(Date(timeStamp))
        }
    }

    /**
     * Mutable record shared across both delete calls. Before fields are filled by
     * collectBeforeDeleteIfNeed, or rebuilt later for the contacts app. The after fields, masked
     * strings and app label are filled by asyncCollectAfterDelete.
     */
    data class DeleteStatistics(
        var callerPackageName: String? = null,
        var callerAppName: String? = null,
        var uri: Uri? = null,
        var uriStr: String? = null,
        var selection: String? = null,
        var selectionArgs: Array<String>? = null,
        var beforeAllCount: Int = 0,
        var beforeCount: Int = 0,
        var beforeInterval: Pair<Long, Long>? = null,
        var afterAllCount: Int = 0,
        var afterCount: Int = 0,
        var afterInterval: Pair<Long, Long>? = null,
        var deleteCount: Int = 0,
        var updateDeletedCount: Int = 0
    )
}
