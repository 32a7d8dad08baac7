package com.android.providers.contacts.people.maintenance;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.providers.contacts.people.core.MergedDirectoryQueries;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Schedules People maintenance tasks as jobs. */
public class PeopleMaintenanceScheduler {
    /**
     * Tag is shortened to 23 characters, the limit Log.isLoggable accepts.
     */
    static final String TAG = "PeopleMaintenanceSchedu";

    private final PeopleJobScheduler mJobScheduler;
    private final Handler mHandler;
    /**
     * A single lock guards both ledgers and is shared with both debouncers.
     */
    private final Object mLock = new Object();
    private final TargetDebouncer mUnconstrainedDebouncer;
    private final TargetDebouncer mIdleDebouncer;

    // Guarded by mLock.
    private final Set<String> mEnqueuedPackages = new HashSet<>();
    // Guarded by mLock.
    private final MergedDirectoryQueries mEnqueuedTargets = new MergedDirectoryQueries();

    PeopleMaintenanceScheduler(Context context, Handler handler,
            long debounceDelayMs, int maxTargetJobs) {
        mJobScheduler = new PeopleJobScheduler(context, maxTargetJobs);
        mHandler = handler;

        // Both debouncers post to the same handler, so shutdown() clears both.
        mUnconstrainedDebouncer = new TargetDebouncer(
                handler,
                debounceDelayMs,
                (Consumer<MergedDirectoryQueries>) (entries) ->
                        drainBuffer(entries, /* requireIdleAndCharging= */ false),
                mLock);

        mIdleDebouncer = new TargetDebouncer(
                handler,
                debounceDelayMs,
                (Consumer<MergedDirectoryQueries>) (entries) ->
                        drainBuffer(entries, /* requireIdleAndCharging= */ true),
                mLock);
    }

    /**
     * Shuts down the scheduler.
     * Removes all pending callbacks and messages of the handler provided in constructor.
     */
    public void shutdown() {
        // A null token removes everything on this handler, including anything posted by other
        // users of it.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void scheduleIdle() {
        mJobScheduler.scheduleIdle();
    }

    public void cancelPackageRefreshes() {
        mJobScheduler.cancelPackageRefreshes();

        // Clearing after cancelling lets new requests for those packages be enqueued again.
        synchronized (mLock) {
            // Clear the deduplication ledger for packages.
            mEnqueuedPackages.clear();
        }
    }

    /**
     * Enqueues refresh for package as an unconstrained job.
     *
     * <p>Multiple requests for the same package get deduplicated against a ledger
     * which is cleared when the job starts (see {@link #notifyWorkStarted}) or when
     * enqueuing fails.
     */
    public void enqueuePackageRefresh(String packageName) {
        // The ledger is checked and updated in one locked step, so two concurrent callers cannot
        // both enqueue. The job scheduler call below runs outside the lock.
        synchronized (mLock) {
            boolean isNewRequest = mEnqueuedPackages.add(packageName);
            if (!isNewRequest) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Package refresh already enqueued for: " + packageName);
                }
                return;
            }
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Enqueuing package refresh for: " + packageName);
        }

        boolean isEnqueued = mJobScheduler.enqueuePackageRefresh(packageName);

        // Removing the entry on failure lets a later request retry. Otherwise only
        // notifyWorkStarted or cancelPackageRefreshes would clear it.
        if (!isEnqueued) {
            synchronized (mLock) {
                mEnqueuedPackages.remove(packageName);
            }
        }
    }

    /**
     * Adds targets to a debounce buffer instead of immediately enqueuing a job.
     * The buffered targets are then drained into job(s) by {@link #drainBuffer}.
     *
     * <p>An unconstrained task is enqueued if requireIdleAndCharging is passed as false;
     * otherwise an idle and charging constrained task is enqueued.
     */
    public void enqueueTargetRefresh(MergedDirectoryQueries targets, boolean requireIdleAndCharging) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Enqueuing target refresh (requireIdleAndCharging="
                    + requireIdleAndCharging + ")");
        }

        if (requireIdleAndCharging) {
            mIdleDebouncer.add(targets);
        } else {
            mUnconstrainedDebouncer.add(targets);
        }
    }

    /**
     * Notifies the Scheduler that a background task started executing for a given scheduled job,
     * so its entries are removed from the deduplication ledgers.
     */
    public void notifyWorkStarted(
            int jobId,
            String packageName,
            MergedDirectoryQueries query) {
        switch (jobId) {
            // Package refresh job.
            case 202:
                // Returning here leaves the package in the ledger, so further requests for it stay
                // deduplicated.
                if (packageName == null) {
                    Log.e(TAG, "Expecting non-null packageName for package-specific job");
                    return;
                }

                synchronized (mLock) {
                    mEnqueuedPackages.remove(packageName);
                }
                break;

            // Target refresh jobs, unconstrained and idle/charging constrained.
            case 203:
            case 204:
                if (query == null) {
                    Log.e(TAG, "Expecting non-null targets for target-specific job");
                    return;
                }

                synchronized (mLock) {
                    // Removal happens when the job starts, so requests arriving while it runs are
                    // enqueued again.
                    mEnqueuedTargets.removeAll(query);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Drains the target buffer by attempting to schedule one or more jobs.
     * requireIdleAndCharging = false: Enqueues an unconstrained task.
     * requireIdleAndCharging = true: Enqueues an idle and charging constrained task.
     */
    private void drainBuffer(MergedDirectoryQueries targets, boolean requireIdleAndCharging) {
        if (targets == null || targets.isEmpty()) {
            return;
        }

        // Remove queries that may've been enqueued while the debounce buffer was waiting.
        synchronized (mLock) {
            // targets is trimmed in place.
            targets.removeAll(mEnqueuedTargets);

            if (targets.isEmpty()) {
                return;
            }

            // Recorded before enqueuing, so a concurrent drain from the other debouncer skips
            // these. enqueueTargets runs outside the lock.
            mEnqueuedTargets.addAll(targets);
        }

        final MergedDirectoryQueries enqueued = mJobScheduler.enqueueTargets(
                targets, requireIdleAndCharging);
        // What remains in targets afterwards failed to enqueue.
        targets.removeAll(enqueued);
        if (!targets.isEmpty()) {
            // Clean up rejected queries from dedup cache.
            synchronized (mLock) {
                mEnqueuedTargets.removeAll(targets);
            }
        }
    }
}
