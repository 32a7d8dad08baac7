package com.android.providers.contacts.people.core;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a query parameter, consisting of a type and a set of associated values.
 *
 * <p>Used by PeopleProvider to parse query arguments received by the {@code query(...)} method.
 * Individual clients that query PeopleProvider for data in other Directories construct {@link
 * QueryParam}s and pass them to {@link QueryArgsUtil} to parse them.
 *
 * <p>All non-null {@link QueryParam}s, as well as their string values, are immutable.
 */
public record QueryParam(String type, Set<String> values) {

    public QueryParam(String type, Set<String> values) {
        Objects.requireNonNull(type, "type cannot be null");
        Objects.requireNonNull(values, "values cannot be null");
        // Set.copyOf makes an immutable copy. It collapses duplicate values and throws
        // NullPointerException on a null element.
        var safeValues = Set.copyOf(values);
        this.type = type;
        this.values = safeValues;
    }

    public QueryParam(String type, Collection values) {
        // A null collection throws NullPointerException inside Set.copyOf, before the type null
        // check runs.
        this(type, Set.copyOf(values));
    }

    /**
     * Creates a query param with the given type and values.
     *
     * <p>This is a thin wrapper around the public constructor to provide a more concise API for
     * clients.
     */
    public static QueryParam of(String type, Collection values) {
        return new QueryParam(type, values);
    }

    /**
     * Creates a query param with the given type and values.
     *
     * <p>This is a thin wrapper around the public constructor to provide a more concise API for
     * clients.
     */
    public static QueryParam of(String type, String... values) {
        // Set.of rejects duplicates. of("t", "x", "x") throws IllegalArgumentException, while the
        // Collection overload accepts List.of("x", "x") and keeps one "x".
        return new QueryParam(type, Set.of(values));
    }

    /**
     * A param that has a type but no values counts as empty.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }
}
