/*
 * Refreshes the people cache for computed targets. The idle and package entry points ask the
 * target calculator what to refresh, and all paths end in executeTargetedSync. That method splits
 * the targets into chunks bounded by a size limit and refreshes each chunk through the querier. It
 * expands group chunks into a person query for their members and notifies dependents of each
 * refreshed directory URI. Per-chunk failures are logged and skipped, while cancellation stops the
 * loop between chunks.
 */
package com.android.providers.contacts.people.maintenance;

import android.os.CancellationSignal;
import android.util.Log;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.MergedDirectoryQueries;
import com.android.providers.contacts.people.core.PeopleProviderUriType;
import com.android.providers.contacts.people.core.QueryParam;
import com.android.providers.contacts.people.core.SinglePeopleDirectoryQuerier;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;
import com.android.providers.contacts.people.notification.NotificationDependencyManager;

import java.util.Collection;
import java.util.List;

/** Executes and chunks People maintenance sync tasks. */
public class PeopleMaintenanceRunner {
    private static final String TAG = "PeopleMaintenanceRunner";

    private final PeopleMaintenanceTargetCalculator mTargetCalculator;
    private final SinglePeopleDirectoryQuerier mQuerier;
    private final NotificationDependencyManager mNotificationDependencyManager;
    private final PeopleDirectoryManager mDirectoryManager;

    /**
     * Chunk size limit handed to getChunkedQueries when splitting targets.
     */
    private final int mMaxBinderTransactionChunkSize;

    PeopleMaintenanceRunner(
            PeopleMaintenanceTargetCalculator targetCalculator,
            SinglePeopleDirectoryQuerier querier,
            NotificationDependencyManager notificationDependencyManager,
            PeopleDirectoryManager directoryManager,
            int maxBinderTransactionChunkSize) {
        mTargetCalculator = targetCalculator;
        mQuerier = querier;
        mNotificationDependencyManager = notificationDependencyManager;
        mDirectoryManager = directoryManager;
        mMaxBinderTransactionChunkSize = maxBinderTransactionChunkSize;
    }

    public void executeIdleMaintenance(CancellationSignal cancellationSignal) {
        Log.i(TAG, "Starting executeIdleMaintenance");

        // Expiry is not bypassed here, so only missing or expired keys across all packages are
        // refreshed; a cancellation during calculation throws OperationCanceledException out of
        // this method before any refresh.
        MergedDirectoryQueries targets = mTargetCalculator.calculateMissingForAll(
                cancellationSignal);

        executeTargetedSync(targets, cancellationSignal);
        Log.i(TAG, "Completed executeIdleMaintenance with " + targets.size()
                + " targeted queries.");
    }

    public void executePackageMaintenance(String packageName, CancellationSignal cancellationSignal) {
        Log.i(TAG, "Starting executePackageMaintenance for package: " + packageName);

        // Bypasses the expiry check, so every call log and contacts key for this package is
        // refreshed; an unknown package yields an empty set and nothing runs.
        MergedDirectoryQueries targets = mTargetCalculator
                .calculateForDirectory(packageName, cancellationSignal);

        executeTargetedSync(targets, cancellationSignal);
        Log.i(TAG, "Completed executePackageMaintenance for " + packageName + " with "
                + targets.size() + " targeted queries.");
    }

    /**
     * Refreshes the given targets chunk by chunk and notifies dependents of each refreshed
     * directory. Stops early when the signal is canceled.
     */
    public void executeTargetedSync(
            MergedDirectoryQueries targets,
            CancellationSignal cancellationSignal) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Executing targeted sync for " + targets.size() + " query targets.");
        }

        List<DirectoryQuery> targetsList = targets.getChunkedQueries(mMaxBinderTransactionChunkSize);
        for (DirectoryQuery target : targetsList) {
            // Checked before each chunk, so a cancel lets the chunk in progress finish but starts
            // no new one; with a null signal the loop always runs to the end.
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                Log.i(TAG, "Targeted sync execution canceled by signal.");
                break;
            }

            try {
                // The response isn't needed here; queryForRefresh() only updates the cache.
                mQuerier.queryForRefresh(target, cancellationSignal);

                // The authority may be null; then the cache is still refreshed and group members
                // synced, but no dependents are notified.
                String authority = mQuerier.resolveAuthority(target.getPackageName());

                // Only GROUP chunks trigger a follow-up member query; PERSON chunks are complete
                // after the single refresh.
                if (target.uriType() == PeopleProviderUriType.GROUP) {
                    syncGroupMembers(target, authority, cancellationSignal);
                }

                if (authority != null) {
                    mNotificationDependencyManager.notifyDependents(
                            target.buildDirectoryUri(authority), target.queryParams());
                }
            } catch (Exception e) {
                // Catching here keeps a failure in one chunk, from the querier or the notifier,
                // from aborting the remaining chunks.
                Log.e(TAG, "Failed to refresh directory for target package "
                        + target.getPackageName(), e);
            }
        }
    }

    private void syncGroupMembers(
            DirectoryQuery groupTarget,
            String authority,
            CancellationSignal cancellationSignal) {
        // Skips the member query if cancellation arrived during the group refresh.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return;
        }

        // Values of every query param are flattened into one list regardless of each param's key,
        // e.g. params k=[g1,g2] and k=[g3] give [g1,g2,g3].
        List<String> groupLookupKeys = groupTarget.queryParams().stream()
                .map(QueryParam::values)
                .flatMap(Collection::stream)
                .toList();

        if (groupLookupKeys.isEmpty()) {
            return;
        }

        // Refresh the members of the given groups with a PERSON-type query.
        DirectoryQuery memberQuery = DirectoryQuery.of(
                groupTarget.getPackageName(),
                PeopleProviderUriType.PERSON,
                List.of(QueryParam.of(
                        "selection-type-group-lookup-key",
                        groupLookupKeys)));
        // Again, the response isn't needed here; queryForRefresh() only updates the cache.
        mQuerier.queryForRefresh(memberQuery, cancellationSignal);

        if (authority != null) {
            mNotificationDependencyManager.notifyDependents(
                    memberQuery.buildDirectoryUri(authority), memberQuery.queryParams());
        }
    }
}
