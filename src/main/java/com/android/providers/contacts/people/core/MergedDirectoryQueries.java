package com.android.providers.contacts.people.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Tracks and merges directory queries: Adds everything from a list of queries, checks if this
 * instance contains a given query, and removes queries.
 */
public class MergedDirectoryQueries {

    /**
     * Target -> param type -> values. Duplicate values collapse in each HashSet. Types keep
     * insertion order per target, but target order is unspecified.
     */
    private final Map<DirectoryTarget, Map<String, Set<String>>> mQueries = new HashMap<>();

    /** Returns a new `MergedDirectoryQueries` from the given queries. */
    public static MergedDirectoryQueries from(Collection<DirectoryQuery> queries) {
        var instance = new MergedDirectoryQueries();
        instance.addAll(queries);
        return instance;
    }

    /** Adds query params from the given `query` to this instance. */
    public void add(DirectoryQuery query) {
        Objects.requireNonNull(query, "query cannot be null");
        // A query with no params still creates an entry for its target, so isEmpty() turns false
        // and size() counts that target.
        var matchingQueryParams =
                mQueries.computeIfAbsent(
                        query.target(), unused -> new LinkedHashMap<String, Set<String>>());

        for (QueryParam queryParam : query.queryParams()) {
            var values =
                    matchingQueryParams.computeIfAbsent(queryParam.type(), unused -> new HashSet<>());
            values.addAll(queryParam.values());
        }
    }

    /** Adds the given query params to this instance. */
    public void add(
            String packageName, PeopleProviderUriType uriType, String type, Collection<String> values) {
        // Returning early keeps a call with no values from leaving empty target or type entries
        // behind.
        if (values.isEmpty()) {
            return;
        }

        var target = new DirectoryTarget(packageName, uriType);
        var matchingQueryParams =
                mQueries.computeIfAbsent(
                        target, unused -> new LinkedHashMap<String, Set<String>>());

        var matchingValues = matchingQueryParams.computeIfAbsent(type, unused -> new HashSet<>());

        matchingValues.addAll(values);
    }

    /** Updates this object to include all query params from `queries`. */
    public void addAll(Collection<DirectoryQuery> queries) {
        for (var query : queries) {
            add(query);
        }
    }

    /** Updates this object to include all query params from `queries`. */
    public void addAll(MergedDirectoryQueries queries) {
        for (var target : queries.mQueries.entrySet()) {
            var matchingQueryParams =
                    mQueries.computeIfAbsent(
                            target.getKey(), unused -> new LinkedHashMap<String, Set<String>>());
            for (var param : target.getValue().entrySet()) {
                // Values go into this instance's own sets, so later changes to `queries` do not
                // show up here.
                var values = matchingQueryParams.computeIfAbsent(param.getKey(), unused -> new HashSet<>());
                values.addAll(param.getValue());
            }
        }
    }

    /**
     * Removes query params from `query` from this instance. Does nothing if there aren't any matching
     * query params.
     */
    public void remove(DirectoryQuery query) {
        var matchingQueryParams = mQueries.get(query.target());
        if (matchingQueryParams == null) {
            return;
        }

        for (QueryParam queryParam : query.queryParams()) {
            var values = matchingQueryParams.get(queryParam.type());
            if (values == null) {
                continue;
            }
            values.removeAll(queryParam.values());
            // Empty sets and target maps are dropped so that isEmpty(), size() and contains()
            // reflect only values still pending.
            if (values.isEmpty()) {
                matchingQueryParams.remove(queryParam.type());
            }
        }
        if (matchingQueryParams.isEmpty()) {
            mQueries.remove(query.target());
        }
    }

    /**
     * Removes query params from `queries` from this instance. Does nothing if there aren't any
     * matching query params.
     */
    public void removeAll(Collection<DirectoryQuery> queries) {
        for (var query : queries) {
            remove(query);
        }
    }

    /** Removes all query params from `queries` from this instance. */
    public void removeAll(MergedDirectoryQueries queries) {
        for (var queriesEntry : queries.mQueries.entrySet()) {
            var matchingQueryParams = mQueries.get(queriesEntry.getKey());
            if (matchingQueryParams == null) {
                continue;
            }
            for (var param : queriesEntry.getValue().entrySet()) {
                var values = matchingQueryParams.get(param.getKey());
                if (values == null) {
                    continue;
                }
                values.removeAll(param.getValue());
                if (values.isEmpty()) {
                    matchingQueryParams.remove(param.getKey());
                }
            }
            if (matchingQueryParams.isEmpty()) {
                mQueries.remove(queriesEntry.getKey());
            }
        }
    }

    /**
     * Returns true if this instance contains all of the elements of the specified collection from
     * `query`.
     */
    public boolean contains(DirectoryQuery query) {
        var matchingQueryParams = mQueries.get(query.target());
        if (matchingQueryParams == null) {
            // With no entry for the target, only a query without params counts as contained.
            return query.queryParams().isEmpty();
        }
        for (QueryParam queryParam : query.queryParams()) {
            var values = matchingQueryParams.get(queryParam.type());
            // Every value of every param must be present. A param with no values still needs its
            // type to have an entry.
            if (values == null || !values.containsAll(queryParam.values())) {
                return false;
            }
        }
        return true;
    }

    /** Returns `true` if this object doesn't contain any pending queries. */
    public boolean isEmpty() {
        return mQueries.isEmpty();
    }

    /** Returns the number of directory targets. */
    public int size() {
        return mQueries.size();
    }

    /**
     * Returns queries whose values are split into chunks of at most `chunkSize` values, one query
     * per target, type and chunk.
     */
    public List<DirectoryQuery> getChunkedQueries(int chunkSize) {
        List<DirectoryQuery> result = new ArrayList<>();
        for (var merged : mQueries.entrySet()) {
            var target = merged.getKey();
            for (var params : merged.getValue().entrySet()) {
                var key = params.getKey();
                // The set is copied to a list so it can be sliced by index. Order inside the
                // chunks follows the set's iteration order.
                var elements = new ArrayList<>(params.getValue());
                // chunkSize must be above zero, because zero never advances startIndex. Example:
                // five values with chunkSize 2 give chunks of 2, 2 and 1. A type with no values
                // yields no query.
                for (int startIndex = 0; startIndex < elements.size(); startIndex += chunkSize) {
                    var subList =
                            elements.subList(
                                    startIndex, Math.min(startIndex + chunkSize, elements.size()));

                    var translatedValues = Set.copyOf(subList);
                    result.add(new DirectoryQuery(target, List.of(new QueryParam(key, translatedValues))));
                }
            }
        }
        return result;
    }
}
