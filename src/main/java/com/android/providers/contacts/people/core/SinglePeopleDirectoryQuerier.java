/*
 * Serves reads for one directory package, either from the cache only or from the package's remote
 * provider with the results written back to the cache. Both public query methods first call
 * validateAndResolveAuthority, which throws on a selection type not allowed for the URI type. It
 * returns null when there are no parameters or no directory is registered for the package, and the
 * caller then returns an empty result. queryCachedOnly then asks PeopleCacheDao and may return
 * null on a cache miss. queryForRefresh skips stopped packages, queries the provider through
 * ContentResolver with arguments packed by QueryArgsUtil, converts the cursor rows, caches them
 * and returns them, turning any failure in that stage into an empty result.
 */
package com.android.providers.contacts.people.core;

import android.annotation.Nullable;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import com.android.providers.contacts.people.directory.PeopleDirectoryInfo;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;

import java.util.List;
import java.util.Map;

/**
 * Queries a single People directory and populates the cache.
 *
 * <p>This utility provides the core functionality for querying a single directory, separating the
 * logic for cache-only reads from remote refreshes that update a write-through cache.
 */
public class SinglePeopleDirectoryQuerier {

    private static final String TAG = "SinglePeopleDirectoryQ";

    private final Context mContext;
    private final PeopleDirectoryManager mDirectoryManager;
    private final PeopleCacheDao mCacheDao;

    public SinglePeopleDirectoryQuerier(
            Context context, PeopleDirectoryManager directoryManager, PeopleCacheDao cacheDao) {
        mContext = context;
        mDirectoryManager = directoryManager;
        mCacheDao = cacheDao;
    }

    /**
     * Resolves the authority for a given package name.
     *
     * @param packageName The package to resolve.
     * @return The authority string, or null if not found.
     */
    @Nullable
    public String resolveAuthority(String packageName) {
        // A missing directory entry yields null, which validateAndResolveAuthority treats as an
        // unknown package.
        PeopleDirectoryInfo info = mDirectoryManager.getDirectoryInfoByPackageName(packageName);
        return info != null ? info.authority() : null;
    }

    /**
     * Reads results from the write-through cache with no I/O.
     *
     * @param directoryQuery The directory query containing parameters to apply.
     * @return The cached query results, or null if nothing is cached.
     */
    @Nullable
    public PeopleModels.PeopleQueryResult queryCachedOnly(DirectoryQuery directoryQuery) {
        // A null authority gives an empty result, while a cache miss below gives null, so callers
        // can tell "nothing to query" apart from "nothing cached".
        String authority = validateAndResolveAuthority(directoryQuery);
        if (authority == null) {
            return emptyResult(directoryQuery.uriType());
        }
        return readFromCache(
                directoryQuery.uriType(),
                directoryQuery.getPackageName(),
                authority,
                directoryQuery.queryParams());
    }

    /**
     * Queries the remote provider and updates the cache with the results.
     *
     * @param directoryQuery The directory query containing parameters to apply.
     * @param cancellationSignal A signal to cancel the query.
     * @return The query results from the remote provider, or an empty result if the query fails.
     */
    @Nullable
    public PeopleModels.PeopleQueryResult queryForRefresh(
            DirectoryQuery directoryQuery, @Nullable CancellationSignal cancellationSignal) {
        String authority = validateAndResolveAuthority(directoryQuery);
        if (authority == null) {
            return emptyResult(directoryQuery.uriType());
        }
        // The stopped check applies only to the remote path, because the cache-only path never
        // contacts the package.
        if (isPackageStopped(directoryQuery.getPackageName())) {
            Log.w(
                    TAG,
                    "Package " + directoryQuery.getPackageName() + " is in stopped state");
            return emptyResult(directoryQuery.uriType());
        }
        return queryRemoteAndCache(directoryQuery, authority, cancellationSignal);
    }

    @Nullable
    private String validateAndResolveAuthority(DirectoryQuery directoryQuery) {
        // Validation runs before the empty check and outside any try block, so an invalid
        // selection type reaches the caller as IllegalArgumentException instead of an empty
        // result.
        validateQueryParams(directoryQuery.uriType(), directoryQuery.queryParams());
        if (directoryQuery.queryParams().isEmpty()) {
            Log.w(
                    TAG,
                    "No queries found when querying "
                            + directoryQuery.getPackageName());
            return null;
        }

        String authority = resolveAuthority(directoryQuery.getPackageName());
        if (authority == null) {
            Log.w(
                    TAG,
                    "Directory not found for package: "
                            + directoryQuery.getPackageName());
            return null;
        }
        return authority;
    }

    private boolean isPackageStopped(String packageName) {
        try {
            // If the lookup fails, the package is treated as not stopped and the query goes ahead;
            // any error from the query itself is caught in queryRemoteAndCache.
            return mContext.getPackageManager().isPackageStopped(packageName);
        } catch (PackageManager.NameNotFoundException | UnsupportedOperationException e) {
            Log.w(TAG, "Failed to check if package is stopped: " + packageName, e);
            return false;
        }
    }

    /**
     * Validates the selection types of the query parameters for a directory query.
     */
    private static void validateQueryParams(PeopleProviderUriType uriType, List queryParams) {
        for (QueryParam param : (List<QueryParam>) queryParams) {
            boolean isValid;
            // PERSON allows four selection types and GROUP allows only the lookup-key type. For
            // example, a GROUP query with type "selection-type-phone" throws "Invalid selection
            // type: selection-type-phone". QueryParam's constructor rejects a null type, so the
            // string switch never sees null.
            switch (uriType) {
                case PERSON:
                    switch (param.type()) {
                        case "selection-type-phone",
                                "selection-type-email",
                                "selection-type-lookup-key",
                                "selection-type-group-lookup-key" ->
                                isValid = true;
                        default -> isValid = false;
                    }
                    break;
                case GROUP:
                    isValid =
                            "selection-type-lookup-key".equals(
                                    param.type());
                    break;
                default:
                    isValid = false; // Other URI types are rejected.
                    break;
            }
            if (!isValid) {
                throw new IllegalArgumentException("Invalid selection type: " + param.type());
            }
        }
    }

    private PeopleModels.PeopleQueryResult readFromCache(
            PeopleProviderUriType uriType, String packageName, String authority, List<QueryParam> queryParams) {
        switch (uriType) {
            case PERSON:
                // An empty Optional becomes null to mark a cache miss, which is distinct from a
                // cached empty list, since that still yields a result object.
                return mCacheDao
                        .getPersonsFromCache(packageName, authority, queryParams)
                        .map(PeopleModels.PersonQueryResult::new)
                        .orElse(null);
            case GROUP:
                return mCacheDao
                        .getGroupsFromCache(packageName, authority, queryParams)
                        .map(PeopleModels.GroupQueryResult::new)
                        .orElse(null);
            default:
                throw new IllegalArgumentException("Unsupported URI type: " + uriType);
        }
    }

    private PeopleModels.PeopleQueryResult queryRemoteAndCache(
            DirectoryQuery directoryQuery,
            String authority,
            @Nullable CancellationSignal cancellationSignal) {
        String packageName = directoryQuery.getPackageName();
        Uri uri = directoryQuery.buildDirectoryUri(authority);
        // Only this directory's parameters are repacked under its package name, so the remote
        // provider receives the same bundle layout that clients send to PeopleProvider. Map.of
        // rejects null keys and values.
        Bundle queryArgs =
                QueryArgsUtil.packQueryArgs(
                        Map.of(
                                packageName,
                                directoryQuery
                                        .queryParams()));

        PeopleProviderUriType uriType = directoryQuery.uriType();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Querying directory URI: " + uri + ", query: " + directoryQuery);
        }
        // Try-with-resources closes the cursor after its rows are converted, including when
        // conversion or caching throws.
        try (Cursor cursor =
                mContext.getContentResolver()
                        .query(uri, uriType.getProjection(), queryArgs, cancellationSignal)) {
            // A null cursor is logged and mapped to an empty result, and nothing is written to the
            // cache.
            if (cursor == null) {
                Log.w(
                        TAG,
                        "Remote directory returned null cursor for package: "
                                + packageName
                                + " at URI: "
                                + uri);
                return emptyResult(uriType);
            }
            switch (uriType) {
                case PERSON:
                    // The rows are converted before caching, so the cache stores the same list
                    // that is returned. If the cache write throws, the catch below returns an
                    // empty result even though rows were fetched.
                    List persons = PeopleModels.cursorToPersons(cursor, packageName, authority);
                    mCacheDao.cachePersonsQueryResult(
                            packageName, persons, directoryQuery.queryParams());
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(
                                TAG,
                                "Retrieved and cached "
                                        + persons.size()
                                        + " persons from "
                                        + packageName);
                    }
                    return new PeopleModels.PersonQueryResult(persons);
                case GROUP:
                    List groups = PeopleModels.cursorToGroups(cursor, packageName, authority);
                    mCacheDao.cacheGroupsQueryResult(
                            packageName, groups, directoryQuery.queryParams());
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(
                                TAG,
                                "Retrieved and cached "
                                        + groups.size()
                                        + " groups from "
                                        + packageName);
                    }
                    return new PeopleModels.GroupQueryResult(groups);
                default:
                    throw new IllegalArgumentException("Unsupported URI type: " + uriType);
            }
        } catch (Exception e) {
            Log.e(
                    TAG,
                    "Failed to query remote directory for package "
                            + packageName
                            + " at URI "
                            + uri,
                    e);
            return emptyResult(uriType);
        }
    }

    /**
     * Builds a typed empty result so callers always get a result of the URI type's own class. A
     * URI type other than PERSON or GROUP with no parameters passes validation silently, and this
     * default is what then throws.
     */
    private static PeopleModels.PeopleQueryResult emptyResult(PeopleProviderUriType uriType) {
        switch (uriType) {
            case PERSON:
                return new PeopleModels.PersonQueryResult(java.util.Collections.emptyList());
            case GROUP:
                return new PeopleModels.GroupQueryResult(java.util.Collections.emptyList());
            default:
                throw new IllegalArgumentException("Unsupported URI type: " + uriType);
        }
    }
}
