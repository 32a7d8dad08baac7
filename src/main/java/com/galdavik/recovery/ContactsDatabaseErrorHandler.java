/*
 * Reacts to SQLite corruption reports. onCorruption closes the damaged database and hands each
 * file to deleteDatabaseFile, which deletes ordinary files but routes contacts2.db to
 * tryToRecover. tryToRecover uses getRecoverResult to either note corruption during an ongoing
 * recovery or back up the bad database. It then sets the repair flags and starts or schedules
 * KillSelfJobService depending on the hour, reporting start, events and result to RecoveryTracker.
 */
package com.galdavik.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.galdavik.recovery.service.KillSelfJobService;
import com.galdavik.statistics.StatisticsUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public final class ContactsDatabaseErrorHandler implements DatabaseErrorHandler {
    private static final String TAG = "ContactsDatabaseErrorHandler";

    private final Context mContext;

    public ContactsDatabaseErrorHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onCorruption(SQLiteDatabase db) {
        Log.e(TAG, "Corruption reported by sqlite on database: " + db.getPath());
        SQLiteDatabase.wipeDetected(db.getPath(), "corruption");

        // A closed database cannot list its attachments, so only its main path is handled.
        if (!db.isOpen()) {
            deleteDatabaseFile(db.getPath(), db);
            return;
        }

        List<Pair<String, String>> attachedDbs = null;
        try {
            try {
                // If listing fails, attachedDbs stays null and the finally block falls back to the
                // main path alone.
                attachedDbs = db.getAttachedDbs();
            } catch (SQLiteException e) {
            }

            try {
                // Close errors are ignored because the files are handled in finally either way.
                db.close();
            } catch (SQLiteException e) {
            }
        } finally {
            if (attachedDbs != null) {
                for (Pair<String, String> p : attachedDbs) {
                    deleteDatabaseFile(p.second, db);
                }
            } else {
                deleteDatabaseFile(db.getPath(), db);
            }
        }
    }

    private void deleteDatabaseFile(String fileName, SQLiteDatabase db) {
        // Skips empty, blank or in-memory names, which have no file on disk to handle.
        if (TextUtils.isEmpty(fileName) || fileName.equalsIgnoreCase(":memory:")
                || fileName.trim().length() == 0) {
            return;
        }
        Log.e(TAG, "move the database file: " + fileName);
        // Only the main contacts database goes through recovery; any other file is deleted.
        if (fileName.endsWith("contacts2.db")) {
            tryToRecover(mContext, fileName, db);
        } else {
            ContactsDatabaseFileHelper.deleteDatabase(fileName);
        }
    }

    /**
     * Class-level synchronization keeps reports from different instances or threads from
     * recovering at the same time.
     */
    public synchronized static void tryToRecover(Context context, String fileName, SQLiteDatabase db) {
        try {
            if (getRecoverResult(context, fileName, db)) {
                //有缓存库,判断当前时间，是否是1点到6点之间
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Any minute past the hour rounds up, and seconds are ignored. So 00:20 becomes 1
                // and 06:00 stays 6, both inside the window, while 06:01 becomes 7 and 00:00 stays
                // 0, both scheduled for later.
                if (calendar.get(Calendar.MINUTE) > 0) {
                    hour++;
                }
                if (hour >= 1 && hour <= 6) {
                    Log.e(TAG, "hour in (1,6), do in time");
                    RecoveryTracker.INSTANCE.onEvent(10, "doStartJobInTime");
                    RecoveryTracker.INSTANCE.onEnd(context, true, "0");
                    updateResource(context);
                    KillSelfJobService.doStartJobInTime(context);
                } else {
                    Log.e(TAG, "setKillSelfJob");
                    RecoveryTracker.INSTANCE.onEvent(10, "setKillSelfJob");
                    RecoveryTracker.INSTANCE.onEnd(context, true, "0");
                    updateResource(context);
                    KillSelfJobService.setKillSelfJob(context);
                }
            } else {
                //没有缓存库或者缓存库打不开
                Log.e(TAG, "has no cache db or cache db cannot open");
                RecoveryTracker.INSTANCE.onEnd(context, true, "0");
            }
        } catch (Exception e) {
            // On failure, tracking ends unsuccessful with the exception text, and no job is
            // started.
            Log.e(TAG, "deleteDatabaseFile error: " + e);
            RecoveryTracker.INSTANCE.onEnd(context, false, "exc:" + e);
        }
    }

    private static void updateResource(Context context) {
        AutoRecoveryHelper.setRepairFlag(context, "need_repair");
        AutoRecoveryHelper.setRecoveryFlag(context, "no_recovery");
        AutoRecoveryHelper.clearRecoveryTime(context);
    }


    /**
     * Returns true during an ongoing recovery; otherwise, only when saving the bad database
     * succeeded.
     */
    private static boolean getRecoverResult(Context context, String fileName, SQLiteDatabase db) {
        if (AutoRecoveryHelper.isInRecovery(context)) {
            //检测到在版本恢复过程中发生corruption
            RecoveryTracker.INSTANCE.onEvent(25, "corruption when recovery");

            //作为一个比较大的事件，数据库恢复过程中发生corruption，进行打点上报
            SharedPreferences preferences = context.getSharedPreferences("corruption", Context.MODE_PRIVATE);
            // -1 when no cache_time was stored.
            long startTime = preferences.getLong("cache_time", -1L);
            long endTime = System.currentTimeMillis();
            HashMap<String, String> map = ContactsDatabaseFileHelper.initStatisticsMap(db, startTime, endTime);
            map.put("recover_fail_reason", "5");//恢复过程中发生corruption
            StatisticsUtils.addCommonUserAction(
                    context, StatisticsUtils.USER_TEC_DCS_TAG,
                    StatisticsUtils.USER_ACTION_DB_CORRUPTION,
                    map, false);
            return true;
        } else {
            //制作当前版本坏库的备份库
            boolean saved = ContactsDatabaseFileHelper.saveBadAndRecoverDb(context, fileName, db, true);
            // Tracking starts with the process and thread ids whether or not the save succeeded.
            RecoveryTracker.INSTANCE.onStart("1:" + android.os.Process.myPid() + "," + android.os.Process.myTid());
            return saved;
        }
    }
}
