package com.android.providers.contacts.people.core;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import com.android.providers.contacts.people.core.PeopleModels.GroupQueryResult;
import com.android.providers.contacts.people.core.PeopleModels.PeopleQueryResult;
import com.android.providers.contacts.people.core.PeopleModels.PersonQueryResult;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceOrchestrator;
import com.android.providers.contacts.people.notification.NotificationDependencyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Orchestrates a stale-while-revalidate strategy (SWR) for querying and maintaining a cache of people and group data aggregated
 * from multiple third-party application sources.
 *
 * <p>Cached results are returned immediately, cache misses trigger a background sync, and the
 * returned cursor carries a notification URI so that the UI can refresh.
 */
public class PeopleDirectoryQueryDispatcher {

    private static final String TAG = "PeopleDirQueryDisp";
    private final SinglePeopleDirectoryQuerier mSingleDirectoryQuerier;
    private final NotificationDependencyManager mNotificationDependencyManager;
    private final PeopleMaintenanceOrchestrator mMaintenanceOrchestrator;

    public PeopleDirectoryQueryDispatcher(
            SinglePeopleDirectoryQuerier singleDirectoryQuerier,
            NotificationDependencyManager notificationDependencyManager,
            PeopleMaintenanceOrchestrator maintenanceOrchestrator) {
        mSingleDirectoryQuerier = singleDirectoryQuerier;
        mNotificationDependencyManager = notificationDependencyManager;
        mMaintenanceOrchestrator = maintenanceOrchestrator;
    }


    /**
     * Executes the SWR flow for the given queries.
     *
     * @param queries           The list of directory queries to dispatch.
     * @param originalUri       The Uri from which queries were built, used for schema and fallback.
     * @param projection        The projection requested by the final client.
     * @param cancellationSignal Cancellation signal for the query; not consulted here.
     * @return A Cursor containing the aggregated results (stale), or null if no queries were given.
     */
    public Cursor dispatchQueries(
            List<DirectoryQuery> queries,
            Uri originalUri,
            String[] projection,
            CancellationSignal cancellationSignal) {

        // An empty list returns null rather than a cursor, so there is no notification URI to
        // observe; callers must handle the null.
        if (queries.isEmpty()) {
            Log.w(TAG, "dispatchQueries called with empty queries list");
            return null;
        }

        // Phase 1: Prepare the Notification Token
        Uri notificationUri = mNotificationDependencyManager.generateNotificationUri();
        // The notification URI must exist before partitioning, because every looked-up directory
        // is registered as a dependency of it there.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Generated notification URI: " + notificationUri);
        }

        // Phase 2: Query Caches and Partition Results
        QueryPartition partition = queryCacheAndPartitionQueries(queries, notificationUri);

        // Phase 3: Trigger Background Maintenance for Cache Misses
        if (!partition.missQueries().isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Cache miss detected for " + partition.missQueries().size()
                        + " queries. Triggering targeted sync via maintenance orchestrator.");
            }

            // Only misses are sent for sync. Hits are served as they are and are not revalidated
            // here. Merging may collapse the misses to nothing, hence the emptiness check.
            MergedDirectoryQueries mergedQueries = MergedDirectoryQueries.from(partition.missQueries());
            if (!mergedQueries.isEmpty()) {
                mMaintenanceOrchestrator.requestTargetedSync(
                        mergedQueries,
                        false,
                        false
                );
            }
        }

        // Phase 4: Construct Response (Fallback or Partial)
        if (partition.cachedResults().isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "All queries resulted in cache misses; returning empty cursor with notification URI: "
                        + notificationUri);
            }
            // When every query misses, the client still gets a typed, column-bearing cursor that
            // carries the notification URI, so it can wait for the background sync.
            return createEmptyCursorWithNotification(originalUri, projection, notificationUri);
        }

        // Rows from all hits are concatenated in query order. Misses contribute no rows until a
        // later query finds them cached.
        Cursor aggregatedCursor = convertResultsToCursor(partition.cachedResults(), projection, notificationUri);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Returning cursor with " + (aggregatedCursor != null ? aggregatedCursor.getCount() : 0)
                    + " rows and notification URI: " + notificationUri);
        }

        return aggregatedCursor;
    }

    private QueryPartition queryCacheAndPartitionQueries(List<DirectoryQuery> queries, Uri notificationUri) {
        List<PeopleQueryResult> cachedResults = new ArrayList<>();
        List<DirectoryQuery> missQueries = new ArrayList<>();

        // The dependency is registered for hits and misses alike, so the notification covers both.
        // A query whose authority resolves to null gets no dependency but is still looked up in
        // the cache.
        for (DirectoryQuery query : queries) {
            // Resolve authority for notification URI construction
            String authority = mSingleDirectoryQuerier.resolveAuthority(query.getPackageName());
            if (authority != null) {
                Uri directoryUri = query.buildDirectoryUri(authority);
                mNotificationDependencyManager.addDependency(
                        notificationUri,
                        directoryUri,
                        query.queryParams());
            }

            // A null result is the only miss signal. Any non-null result, even one with no rows,
            // counts as a hit.
            PeopleQueryResult cachedResult = mSingleDirectoryQuerier.queryCachedOnly(query);

            if (cachedResult != null) {
                cachedResults.add(cachedResult);
            } else {
                missQueries.add(query);
            }
        }
        return new QueryPartition(cachedResults, missQueries);
    }

    private Cursor createEmptyCursorWithNotification(Uri originalUri, String[] projection, Uri notificationUri) {
        // matchUri returns null for an unmatched URI; that case, like DIRECTORIES, reaches the
        // exception below.
        PeopleProviderUriType typeFromUri = PeopleProviderUriType.matchUri(originalUri);
        Cursor emptyCursor;
        if (typeFromUri == PeopleProviderUriType.PERSON) {
            // A null list yields a cursor with the columns and zero rows.
            emptyCursor = PeopleModels.convertPersonsToCursor(null, projection);
        } else if (typeFromUri == PeopleProviderUriType.GROUP) {
            emptyCursor = PeopleModels.convertGroupsToCursor(null, projection);
        } else {
            // Only PERSON and GROUP queries are expected to be dispatched here.
            throw new IllegalStateException("Internal error: Unsupported URI type " + typeFromUri
                    + " for original URI: " + originalUri + ". Only PERSON and GROUP should be dispatched.");
        }
        Bundle extras = new Bundle();
        extras.putParcelable("android.provider.extra.NOTIFICATION_URI",
                notificationUri);
        emptyCursor.setExtras(extras);
        return emptyCursor;
    }

    /**
     * Precondition: cachedResults is non-empty, which dispatchQueries ensures before calling.
     */
    private Cursor convertResultsToCursor(List<PeopleQueryResult> cachedResults, String[] projection, Uri notificationUri) {
        Cursor aggregatedCursor;
        // Heuristic: determine based on the first result type
        if (cachedResults.get(0) instanceof PersonQueryResult) {
            aggregatedCursor = PeopleModels.convertPersonsToCursor(
                    cachedResults.stream()
                            .map(r -> ((PersonQueryResult) r).persons())
                            .flatMap(List::stream)
                            .collect(Collectors.toList()), projection);
        } else { // GroupQueryResult
            aggregatedCursor = PeopleModels.convertGroupsToCursor(
                    cachedResults.stream()
                            .map(r -> ((GroupQueryResult) r).groups())
                            .flatMap(List::stream)
                            .collect(Collectors.toList()), projection);
        }

        // Same extra key and value as the empty-cursor path, so clients read the notification URI
        // identically in both cases.
        Bundle extras = new Bundle();
        extras.putParcelable("android.provider.extra.NOTIFICATION_URI",
                notificationUri);
        aggregatedCursor.setExtras(extras);

        return aggregatedCursor;
    }

    /**
     * Hits keep their results and misses keep their queries; each list preserves the input order.
     */
    record QueryPartition(
            List<PeopleQueryResult> cachedResults,
            List<DirectoryQuery> missQueries) {
    }
}
