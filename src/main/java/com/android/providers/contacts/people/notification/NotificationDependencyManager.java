package com.android.providers.contacts.people.notification;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.PeopleContract;
import android.util.Log;
import android.util.LruCache;

import com.android.providers.contacts.people.core.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Manages dependencies between {@link PeopleContract#CONTENT_NOTIFICATION_URI} and data URIs.
 * <p>
 * <b>Global State:</b>
 * <br>
 * This class maintains an in-memory, process-wide state of all active notification URIs and their
 * dependencies. This state is lost if the ContactsProvider process is terminated.
 * <p>
 * <b>Stale Notification:</b>
 * <br>
 * It is possible to generate a notification URI, not add any dependencies to it, and just query
 * with it as usual
 * <p>
 * <b>Thread Safety:</b>
 * <p>
 * <ul>
 *   <li>The `mNotificationUriData` LRU cache is thread-safe.</li>
 *   <li>Each `NotificationMetadata`'s dependency set is synchronized via itself when adding a
 *       dependency in {@link #addDependency} or iterating dependencies in {@link
 *       #notifyDependents}.</li>
 *   The above two operations are not synchronized with each other.
 *   <li>{@link NotificationDependency#matches} uses immutable data.</li>
 * </ul>
 */
public class NotificationDependencyManager {
    private static final String TAG = "NotificationDepManager";

    // Maps a NotificationUri to all its dependencies. Thread-safe LRU cache.
    private final LruCache<Uri, NotificationMetadata> mNotificationUriData;
    private final ContentResolver mContentResolver;

    public NotificationDependencyManager(ContentResolver contentResolver) {
        // Holds up to 500 notification URIs before the least recently used ones are evicted.
        this(contentResolver, 500);
    }

    public NotificationDependencyManager(ContentResolver contentResolver, int cacheSize) {
        mContentResolver = Objects.requireNonNull(contentResolver);
        // Generating more than cacheSize URIs evicts the least recently used. After that,
        // addDependency ignores the URI and notifyDependents never reaches it. This override only
        // logs.
        mNotificationUriData = new LruCache<>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, Uri notificationUri,
                    NotificationMetadata oldValue, NotificationMetadata newValue) {
                if (evicted && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Notification URI evicted from cache: " + notificationUri);
                }
            }
        };
    }

    /**
     * Generates a new notification URI. Each call produces a new unique URI.
     * Callers don't need to keep track of it; the LRU cache keeps its state.
     *
     * @return an opaque Uri for use with {@link #addDependency} and
     * {@link ContentResolver#notifyChange(Uri, android.database.ContentObserver)}.
     */
    public Uri generateNotificationUri() {
        // The random UUID path makes each URI unique, so callers never share dependency state.
        Uri notificationUri =
                PeopleContract.CONTENT_NOTIFICATION_URI
                        .buildUpon()
                        .appendPath(UUID.randomUUID().toString())
                        .build();
        var dependencies = new NotificationMetadata();
        // Starts with an empty dependency set. Until a dependency is added, notifyDependents never
        // matches this URI.
        mNotificationUriData.put(notificationUri, dependencies);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Generated notification URI: " + notificationUri);
        }
        return notificationUri;
    }

    /**
     * Adds a dependency to a notification URI.
     * Each params list should only have one entry per param type.
     * If the notification URI is unknown or was evicted from the cache, this operation does
     * nothing.
     *
     * @param notificationUri the notification URI to add the dependency to.
     * @param directoryUri    the directory URI of the data.
     * @param params          the list of query parameters, one per param type, that identify the
     *                        data.
     */
    public void addDependency(
            Uri notificationUri, Uri directoryUri, List<QueryParam> params) {

        // LruCache.get also marks the entry as recently used, so adding dependencies delays its
        // eviction.
        var dependencies = mNotificationUriData.get(notificationUri);
        if (dependencies == null) {
            // This can only happen if notificationUri was never generated or was evicted
            Log.w(
                    TAG,
                    "Attempted to add dependency to unknown or evicted notification URI: "
                            + notificationUri);
            return;
        }

        // The dependency is built before taking the lock, so the lock covers only the insertion.
        // Equal records collapse in the set.
        var newDependency = NotificationDependency.of(directoryUri, params);
        // notifyDependents holds this same lock while iterating, so the HashSet is never modified
        // mid-iteration.
        synchronized (dependencies) {
            dependencies.dependencies.add(newDependency);
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(
                    TAG,
                    String.format(
                            "Added dependency to %s: %s, %s",
                            notificationUri, directoryUri, params));
        }
    }

    /**
     * Notifies all notification URIs that depend on the given directory URI and query parameters.
     * This method finds all dependencies that match the provided URI and parameters and calls
     * {@link ContentResolver#notifyChange(Uri, android.database.ContentObserver)} for each
     * corresponding notification URI.
     *
     * @param directoryUri        The Uri of the data directory that has changed.
     * @param changedQueryParams  At least one element in this list must match at least one param
     *                            for at least one notificationUri to be sent notification.
     */
    public void notifyDependents(Uri directoryUri, List<QueryParam> changedQueryParams) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(
                    TAG,
                    String.format(
                            "Starting to notify dependents for URI: %s, params: %s",
                            directoryUri, changedQueryParams));
        }

        Set<Uri> notificationUrisToNotify = new HashSet<>();
        // snapshot() is thread-safe
        Set<Map.Entry<Uri, NotificationMetadata>> allEntries =
                mNotificationUriData.snapshot().entrySet();

        for (Map.Entry<Uri, NotificationMetadata> entry : allEntries) {
            NotificationMetadata notificationMetadata = entry.getValue();
            if (notificationMetadata == null) continue;
            synchronized (notificationMetadata) {
                for (NotificationDependency dep : notificationMetadata.dependencies) {
                    if (dep.matches(directoryUri, changedQueryParams)) {
                        notificationUrisToNotify.add(entry.getKey());
                        // One matching dependency suffices. Collecting into a set notifies each
                        // URI at most once per call.
                        break;
                    }
                }
            }
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("notificationUrisToNotify: %s", notificationUrisToNotify));
        }

        for (Uri notificationUri : notificationUrisToNotify) {
            // Skip URIs evicted from the cache since the snapshot was taken.
            var dependencies = mNotificationUriData.get(notificationUri);
            if (dependencies == null) continue;

            // The notification URI stays in the cache after being notified so that later changes
            // still reach it.
            mContentResolver.notifyChange(notificationUri, null, 0);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(
                        TAG,
                        String.format("Notified notification URI: %s", notificationUri));
            }
        }
    }

    /*
     * Keeps track of the dependencies for a notification URI. Each such URI can have multiple
     * dependencies to distinct sets of data. Access to the dependencies of a notification
     * URI must be synchronized on the instance.
     */
    static class NotificationMetadata {
        /**
         * A plain HashSet. Every read or write must hold the lock on the owning
         * NotificationMetadata.
         */
        final Set<NotificationDependency> dependencies;

        NotificationMetadata() {
            dependencies = new HashSet<>();
        }
    }
}
