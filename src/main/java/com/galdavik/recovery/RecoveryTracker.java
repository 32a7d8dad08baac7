/*
 * Collects one ordered list of events for a single backup or restore run and reports it as one
 * statistics action when the run ends. onStart resets every field and records START, callers then
 * add events through onEvent and the setters, and onEnd appends summary events before commit sends
 * them. All state lives on the shared INSTANCE with no locking, so one run must finish before the
 * next onStart. If onStart was never called, mStartMills stays 0 and no time cost is recorded. A
 * run whose steps reduce to START, CHECK, END is not reported.
 */
package com.galdavik.recovery;

import android.content.Context;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.statistics.StatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracker for backup and restore sync.
 */
public class RecoveryTracker {

    private static final String TAG = "SyncTracker";

    /**
     * Version of the sync scheme, reported with each flow.
     */
    private static final int CODE_VERSION = 2;

    /**
     * Event codes, with derived values START 0, DATABASE_VERSION 80, TIME_COST 90, VERSION 95 and
     * END 100; the three summary codes are ignored by isStatisticsNeeded.
     */
    private interface ICode {
        /**
         * Sync start
         */
        int START = 0;
        /**
         * Prepare.
         */
        int PREPARE = 2;
        /**
         * Delete old.
         */
        int DELETE = 3;
        /**
         * Check database.
         */
        int CHECK = 5;
        /**
         * Sync raw value.
         */
        int STEP = 10;

        /**
         * Database exception.
         */
        int EXCP = 25;

        /**
         * Database version
         */
        int DATABASE_VERSION = STEP * 8;

        /**
         * Time cost.
         */
        int TIME_COST = STEP * 9;

        /**
         * The version of sync scheme.
         */
        int VERSION = STEP * 9 + 5;

        /**
         * Sync end
         */
        int END = STEP * 10;
    }

    /**
     * Do not collect log when completely successful
     */
    private static final int EVENT_SIZE = 3;

    /**
     * Milliseconds in a second.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * Parameter keys of the reported map; each maps to a string value built in commit.
     */
    private static final String KEY_RECOVERY_FLOW = "flow";
    private static final String KEY_RECOVERY_RESULT = "result";
    private static final String KEY_RECOVERY_TOTAL_COUNT = "count";
    private static final String KEY_RECOVERY_TOTAL_TIME = "total_time";
    private static final String KEY_RECOVERY_RETYR_TIMES = "retry_times";
    private static final String KEY_RECOVERY_ACCOUNT_CONTACTS = "account_contacts";

    /**
     * Events in the order they were added; cleared by onStart and after a commit.
     */
    private final List<Event> mEvents = new ArrayList<>();

    /**
     * Reset to 0 by onStart, so only a value set during the current run is reported.
     */
    private int mRetryTimes;

    /**
     * One step of the flow: a code from ICode (or any int a caller passes to onEvent) plus free
     * text that is printed inside brackets in the flow string.
     */
    public static class Event implements ICode {

        public final int mEventCode;
        public final String mExtraInfo;

        public Event(int eventCode, String extraInfo) {
            this.mEventCode = eventCode;
            this.mExtraInfo = extraInfo;
        }
    }

    /**
     * Shared tracker; setters on it from other classes, such as the null mimetype flag, land in
     * the run currently in progress.
     */
    public static final RecoveryTracker INSTANCE = new RecoveryTracker();

    /**
     * Set by onStart and zeroed by onEnd, so a second onEnd without a new onStart records no time
     * cost.
     */
    private long mStartMills;
    private int mCount;
    private boolean mHasNullMimetype;
    private long mDatabaseVersion;
    private String mContactsForAccounts;

    public void setDatabaseVersion(long version) {
        mDatabaseVersion = version;
    }

    public void setRecoveryCount(int count) {
        mCount = count;
    }

    /**
     * Stores the map's toString form, for example {a=3}, which is sent as is under
     * account_contacts.
     */
    public void setContactsForAccounts(HashMap<String, Integer> accountContacts) {
        mContactsForAccounts = accountContacts.toString();
    }

    public void setRetryTimes(int retryTimes) {
        this.mRetryTimes = retryTimes;
    }

    /**
     * Only sets a flag; the EXCP event is added once in onEnd however many rows had a null
     * mimetype.
     */
    public void setHasNullMimetype() {
        mHasNullMimetype = true;
    }

    /**
     * Sentinels -1 for database version and count show in the report when the setters were not
     * called during this run.
     */
    public void onStart(String log) {
        mStartMills = System.currentTimeMillis();
        mDatabaseVersion = -1;
        mCount = -1;
        mRetryTimes = 0;
        mContactsForAccounts = null;
        mHasNullMimetype = false;
        mEvents.clear();
        mEvents.add(new Event(ICode.START, log));
    }

    public void onEvent(int eventCode, String extraInfo) {
        mEvents.add(new Event(eventCode, extraInfo));
    }

    /**
     * Summary events are appended in a fixed order, EXCP if flagged, DATABASE_VERSION, TIME_COST
     * if started, VERSION, then END, so END is always the last entry of the flow string.
     */
    public void onEnd(Context context, boolean success, String reason) {
        if (mHasNullMimetype) {
            mEvents.add(new Event(ICode.EXCP, "mimetype has null"));
        }

        mEvents.add(new Event(ICode.DATABASE_VERSION, String.valueOf(mDatabaseVersion)));
        int totalTime = 0;
        if (mStartMills != 0) {
            // The elapsed milliseconds are turned into whole seconds; for example 125400 ms gives
            // 125, and anything under 1000 ms gives 0.
            totalTime = (int) (System.currentTimeMillis() - mStartMills) / ONE_SECOND;
            mEvents.add(new Event(ICode.TIME_COST, String.valueOf(totalTime)));
            mStartMills = 0;
        }
        mEvents.add(new Event(ICode.VERSION, String.valueOf(CODE_VERSION)));
        // On success END carries "0"; on failure it carries the caller's reason, which may be null
        // and then prints as "null".
        mEvents.add(new Event(ICode.END, success ? "0" : reason));

        // A failure while reporting is only logged, so onEnd never throws from commit; mEvents is
        // then left as is until the next onStart.
        try {
            commit(context, success, totalTime);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Builds the parameter map from the collected events and fields and hands it to
     * StatisticsUtils, then clears the events so they are sent once.
     */
    private void commit(Context context, boolean success, int totalTime) {
        if (mEvents.isEmpty()) {
            return;
        }
        // The success flag is not consulted here: a failed run with only START, CHECK and END
        // steps is still skipped.
        if (isStatisticsNeeded(mEvents)) {
            Map<String, String> params = new HashMap<>();
            params.put(KEY_RECOVERY_FLOW, getKeySyncFlow(mEvents));
            params.put(KEY_RECOVERY_RESULT, success ? "0" : "1");
            params.put(KEY_RECOVERY_TOTAL_COUNT, String.valueOf(mCount));
            params.put(KEY_RECOVERY_TOTAL_TIME, String.valueOf(totalTime));
            params.put(KEY_RECOVERY_RETYR_TIMES, String.valueOf(mRetryTimes));
            final String ca = mContactsForAccounts;
            // A run with no setContactsForAccounts call reports an empty map string instead of
            // null.
            params.put(KEY_RECOVERY_ACCOUNT_CONTACTS, ca == null ? "{}" : ca);
            if (ContactLogUtil.DEBUG) {
                Log.d(TAG, "map: " + params);
            }
            StatisticsUtils.addCommonUserAction(context,
                    StatisticsUtils.USER_TEC_DCS_TAG, StatisticsUtils.USER_ACTION_DB_RECOVERY,
                    params, false);
        }
        // Cleared whether or not the statistics were sent.
        mEvents.clear();
    }

    /**
     * If there are only three events, start, check and end, besides the database version, time
     * cost and version events, the sync is treated as successful and nothing is reported.
     *
     * @return whether the statistics should be reported
     */
    static boolean isStatisticsNeeded(List<Event> events) {
        List<Event> steps = new ArrayList<>();
        for (Event event : events) {
            // Keep only the step events; for START, CHECK, DATABASE_VERSION, TIME_COST, VERSION,
            // END the steps are codes 0, 5, 100 and nothing is reported, while an extra PREPARE or
            // EXCP step makes four and triggers a report.
            if (event.mEventCode != ICode.DATABASE_VERSION && event.mEventCode != ICode.TIME_COST
                    && event.mEventCode != ICode.VERSION) {
                steps.add(event);
            }
        }
        // The size check comes first and short-circuits, so get(0) to get(2) are only reached when
        // exactly three step events exist.
        boolean doStatistics = (steps.size() != EVENT_SIZE
                || steps.get(0).mEventCode != ICode.START
                || steps.get(1).mEventCode != ICode.CHECK
                || steps.get(2).mEventCode != ICode.END);
        Log.d(TAG, "doStatistics: [" + doStatistics + "]");
        return doStatistics;
    }

    /**
     * Concatenates every event as code[extra]; for START "begin", CHECK "ok", END "0" the result
     * is 0[begin]5[ok]100[0], and a null extra prints as null.
     */
    private static String getKeySyncFlow(List<Event> events) {
        StringBuilder builder = new StringBuilder();
        for (Event event : events) {
            builder.append(event.mEventCode)
                    .append("[").append(event.mExtraInfo).append("]");
        }
        return builder.toString();
    }
}
