package com.android.providers.contacts.people.core;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A partial result read from a cache, together with the query params the cache did not cover.
 */
public record CacheReadResult(Object result, List<QueryParam> uncoveredParams) {
    @Override
    public final boolean equals(Object o) {
        return o instanceof CacheReadResult other
                && Objects.equals(result, other.result)
                && Objects.equals(uncoveredParams, other.uncoveredParams);
    }

    @Override
    public final int hashCode() {
        // Null components hash as zero, which keeps this consistent with equals.
        return Objects.hashCode(result) * 31 + Objects.hashCode(uncoveredParams);
    }

    @Override
    public final String toString() {
        return "CacheReadResult[result=" + result + ", uncoveredParams=" + uncoveredParams + "]";
    }

    /**
     * Indicates if every query param was covered by the cache.
     *
     * @return true if no query params are left uncovered
     */
    public boolean isComplete() {
        // Throws NullPointerException if uncoveredParams is null, because the constructor accepts
        // null.
        return uncoveredParams.isEmpty();
    }

    /**
     * Returns a new CacheReadResult with the result mapped using the supplied function.
     */
    public CacheReadResult map(Function mapper) {
        // The new result shares this uncoveredParams list. Only result goes through the mapper,
        // which may receive null.
        return new CacheReadResult(mapper.apply(result), uncoveredParams);
    }
}
