package com.android.providers.contacts.people.maintenance;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Policy and rate-limiting for the People Maintenance System.
 * Routes execution path based on criteria: rejects unconstrained global scheduling,
 * enforces rate-limits on package syncs, and determines immediate execution.
 */
public class PeopleMaintenancePolicy {

    /**
     * The execution route for a maintenance request.
     */
    public enum ExecutionRoute {
        /**
         * The task should be executed immediately on a background thread.
         */
        IMMEDIATE,

        /**
         * The task should be scheduled as an unconstrained job.
         */
        SCHEDULE_UNCONSTRAINED,

        /**
         * The task should be scheduled as an idle and charging constrained job.
         */
        SCHEDULE_IDLE_CHARGING,

        /**
         * The task should be dropped.
         *
         * <p>NOTE: Dropping may be temporary, e.g. if an unconstrained package refresh request has
         * been handled too recently.
         */
        DROP
    }

    /**
     * Maps a package name to the elapsedRealtime of its last accepted unconstrained refresh.
     * Entries are only overwritten, so one is kept per package seen.
     */
    private final Map<String, Long> mRefreshTracker = new ConcurrentHashMap<>();
    private final long mRefreshCooldownMs;

    public PeopleMaintenancePolicy(long refreshCooldownMs) {
        this.mRefreshCooldownMs = refreshCooldownMs;
    }

    /**
     * Evaluates an incremental sync routing path.
     */
    public ExecutionRoute evaluateTargetedSync(
            int targetCount,
            boolean isNewRecentItem,
            boolean hasActiveVoipConnection) {

        // Only a single new recent item runs immediately. A batch of new items is scheduled even
        // when VoIP is active.
        if (targetCount == 1 && isNewRecentItem) {
            return ExecutionRoute.IMMEDIATE;
        }

        if (hasActiveVoipConnection) {
            return ExecutionRoute.SCHEDULE_UNCONSTRAINED;
        }

        return ExecutionRoute.SCHEDULE_IDLE_CHARGING;
    }

    /**
     * Evaluates a package sync path. Enforces rate-limiting for unconstrained active VoIP
     * packages.
     */
    public ExecutionRoute evaluatePackageSync(String packageName, boolean hasActiveVoipConnection) {
        if (hasActiveVoipConnection) {
            // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not
            // shorten or extend the cooldown.
            long nowMs = SystemClock.elapsedRealtime();

            AtomicBoolean isRateLimited = new AtomicBoolean(false);
            // ConcurrentHashMap.compute is atomic per key, so two concurrent requests for one
            // package cannot both pass the cooldown. The flag carries the decision out because the
            // lambda can only return the stored value.
            mRefreshTracker.compute(packageName, (key, lastRunMs) -> {
                // Example: with a 60000 ms cooldown, a request at 100000 following one accepted at
                // 50000 is dropped (50000 < 60000). The stored time stays 50000, so a request at
                // 110000 passes. Dropped requests never extend the cooldown.
                if (lastRunMs != null && (nowMs - lastRunMs) < mRefreshCooldownMs) {
                    isRateLimited.set(true);
                    return lastRunMs;
                }
                return nowMs;
            });

            if (isRateLimited.get()) {
                return ExecutionRoute.DROP;
            }

            return ExecutionRoute.SCHEDULE_UNCONSTRAINED;
        }

        // Package syncs without VoIP are never rate-limited here.
        return ExecutionRoute.SCHEDULE_IDLE_CHARGING;
    }

    /**
     * Evaluates a global sync path. Global requests always route to idle maintenance
     * and cannot be scheduled unconstrained.
     */
    public ExecutionRoute evaluateGlobalSync() {
        return ExecutionRoute.SCHEDULE_IDLE_CHARGING;
    }
}
