/*
 * Turns maintenance requests into actions. It asks PeopleMaintenancePolicy for an ExecutionRoute
 * and then acts on it. Immediate routes run the runner's targeted sync on the directory executor,
 * and scheduled routes go to the scheduler's idle job, package queue or target debounce buffers.
 * Other routes are logged and discarded. The class keeps no mutable state of its own, and rate
 * limits and deduplication live in the policy and scheduler it wraps.
 */
package com.android.providers.contacts.people.maintenance;

import android.util.Log;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.MergedDirectoryQueries;

import java.util.concurrent.ExecutorService;

/**
 * Routes maintenance tasks to the execution layer.
 */
public class PeopleMaintenanceOrchestrator {
    private static final String TAG = "PeopleMaintOrchestrator";

    private final ExecutorService mDirectoryExecutor;
    private final PeopleMaintenanceRunner mRunner;
    private final PeopleMaintenanceScheduler mScheduler;
    private final PeopleMaintenancePolicy mPolicy;
    private final PeopleMaintenanceTargetCalculator mTargetCalculator;
    private final PeopleMaintenanceJobAdapter mJobAdapter;

    PeopleMaintenanceOrchestrator(
            PeopleMaintenancePolicy policy,
            PeopleMaintenanceRunner runner,
            PeopleMaintenanceScheduler scheduler,
            PeopleMaintenanceTargetCalculator targetCalculator,
            PeopleMaintenanceJobAdapter jobAdapter,
            ExecutorService directoryExecutor) {
        mPolicy = policy;
        mRunner = runner;
        mScheduler = scheduler;
        mTargetCalculator = targetCalculator;
        mJobAdapter = jobAdapter;
        mDirectoryExecutor = directoryExecutor;
    }

    public PeopleMaintenanceJobAdapter getJobAdapter() {
        return mJobAdapter;
    }

    public void requestGlobalSync() {
        PeopleMaintenancePolicy.ExecutionRoute route = mPolicy.evaluateGlobalSync();

        // Any route other than idle/charging is refused; the shown policy always returns
        // SCHEDULE_IDLE_CHARGING here, so the idle job is scheduled on every call.
        if (route != PeopleMaintenancePolicy.ExecutionRoute.SCHEDULE_IDLE_CHARGING) {
            // Global syncs are only ever run as idle maintenance.
            Log.e(TAG, "Global sync request without constraints not supported by design, dropping.");
            return;
        }

        mScheduler.scheduleIdle();
    }

    /**
     * Returns true only when the refresh is handed to the scheduler, which may still deduplicate
     * it against an already queued job for the same package.
     */
    public boolean requestPackageSync(String packageName, boolean hasActiveVoipConnection) {
        PeopleMaintenancePolicy.ExecutionRoute route =
                mPolicy.evaluatePackageSync(packageName, hasActiveVoipConnection);

        // DROP comes from the policy's per-package cooldown: a second VoIP request for the same
        // package within the cooldown window is rejected.
        if (route == PeopleMaintenancePolicy.ExecutionRoute.DROP) {
            Log.w(TAG, "Dropping rate-limited package sync request for: " + packageName);
            return false;
        }

        // Without an active VoIP connection the policy returns SCHEDULE_IDLE_CHARGING, which this
        // path does not support, so such requests are refused.
        if (route != PeopleMaintenancePolicy.ExecutionRoute.SCHEDULE_UNCONSTRAINED) {
            Log.e(TAG, "Package sync request not from VoIP app is not supported by design,"
                    + " dropping.");
            return false;
        }

        mScheduler.enqueuePackageRefresh(packageName);
        return true;
    }

    public void requestTargetedSync(
            DirectoryQuery target,
            boolean isNewRecentItem,
            boolean hasActiveVoipConnection) {
        // Wraps the single target so it goes through the same routing as a batch; with
        // isNewRecentItem true, one target is routed IMMEDIATE.
        MergedDirectoryQueries queries = new MergedDirectoryQueries();
        queries.add(target);
        requestTargetedSync(queries, isNewRecentItem, hasActiveVoipConnection);
    }

    /**
     * Requests a sync for items missing from the cache.
     * See {@link PeopleMaintenanceTargetCalculator#calculateMissingForRecentItems} for criteria.
     */
    public void requestSyncForCallLogChanges() {
        MergedDirectoryQueries queries =
                mTargetCalculator.calculateMissingForRecentItems(null /* cancellationSignal */);
        if (queries.isEmpty()) {
            return;
        }

        // Marked as new recent items with no VoIP connection, so one missing item runs at once,
        // while three missing items go to the idle/charging buffer.
        final boolean isNewRecentItem = true;
        requestTargetedSync(
                queries,
                isNewRecentItem,
                /* hasActiveVoipConnection= */ false);
    }

    public void requestTargetedSync(
            MergedDirectoryQueries queries,
            boolean isNewRecentItem,
            boolean hasActiveVoipConnection) {
        PeopleMaintenancePolicy.ExecutionRoute route = mPolicy.evaluateTargetedSync(
                queries.size(), isNewRecentItem, hasActiveVoipConnection);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Routing targeted sync for " + queries.size() + " targets with route: "
                    + route + " (newCallLog=" + isNewRecentItem + ", "
                    + "voip=" + hasActiveVoipConnection + ")");
        }

        // Runs on the directory executor with no cancellation signal, so the sync is not stopped
        // once started; a DROP route matches no branch and the request is discarded.
        if (route == PeopleMaintenancePolicy.ExecutionRoute.IMMEDIATE) {
            mDirectoryExecutor.execute(() ->
                    mRunner.executeTargetedSync(queries, null /* cancellationSignal */));
        } else if (route == PeopleMaintenancePolicy.ExecutionRoute.SCHEDULE_UNCONSTRAINED) {
            mScheduler.enqueueTargetRefresh(queries, false /* requireIdleAndCharging */);
        } else if (route == PeopleMaintenancePolicy.ExecutionRoute.SCHEDULE_IDLE_CHARGING) {
            mScheduler.enqueueTargetRefresh(queries, true /* requireIdleAndCharging */);
        }
    }

    /**
     * Shuts down the orchestrator by shutting down its scheduler.
     */
    public void shutdown() {
        mScheduler.shutdown();
    }
}
