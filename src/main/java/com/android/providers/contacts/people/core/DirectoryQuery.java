package com.android.providers.contacts.people.core;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Contains an ordered list of query params to query on a single directory. */
public record DirectoryQuery(DirectoryTarget target, List<QueryParam> queryParams) {

    public DirectoryQuery(DirectoryTarget target, List<QueryParam> queryParams) {
        // Copying means later changes to the caller's list never reach this record. List.copyOf
        // also rejects null elements.
        this.target = Objects.requireNonNull(target, "target cannot be null");
        // This is to allow callers to use null or an empty list interchangeably.
        this.queryParams = queryParams == null
                ? Collections.emptyList()
                : List.copyOf(queryParams);
    }

    /** Construct a `DirectoryQuery` from its components. */
    public static DirectoryQuery of(String packageName, PeopleProviderUriType uriType,
            List queryParams) {
        return new DirectoryQuery(new DirectoryTarget(packageName, uriType), queryParams);
    }

    /** Returns the namespace that is queried. */
    public String getPackageName() {
        return target.packageName();
    }

    /** Returns the content provider's URI type. */
    public PeopleProviderUriType uriType() {
        return target.uriType();
    }

    /** Returns `true` if there are no query params to query. */
    public boolean isEmpty() {
        // Only the param list is checked, so a param whose value collection is empty still makes
        // this non-empty.
        return queryParams.isEmpty();
    }

    /** Builds a URI for this directory using the given directory ID. */
    public Uri buildDirectoryUri(String directoryId) {
        return target.uriType().buildDirectoryUri(directoryId);
    }
}
