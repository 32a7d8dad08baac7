package com.android.providers.contacts.people.notification;

import android.net.Uri;

import com.android.providers.contacts.people.core.QueryParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single dependency for a notification URI.
 *
 * <p>Each notification URI can have one or more of these dependencies. A dependency is considered
 * met if the directory URI matches and at least one provided query parameter matches a parameter
 * within this dependency. If no parameters were set for this dependency, a directory URI match is
 * sufficient.
 *
 * <p>This means a notification URI depends on a directory in multiple, distinct ways. Each distinct
 * way, where at least one provided query parameter matches, constitutes a {@link
 * NotificationDependency}.
 */
/* package */ record NotificationDependency(
        Uri directoryUri,
        Map<String, Set<String>> paramsByType) {

    // The compact constructor ensures the internal map is always immutable and cannot be null or
    // contain null values.
    NotificationDependency {
        // Map.copyOf throws NullPointerException for a null map, null keys or null values. Only
        // the map is copied; the value sets are kept as given.
        paramsByType = Map.copyOf(paramsByType);
    }

    /**
     * Creates a NotificationDependency instance for a given directory and a list of query
     * parameters.
     *
     * <p>This factory handles aggregating a list of {@link QueryParam} objects into the immutable,
     * type-keyed map required by the constructor.
     */
    public static NotificationDependency of(Uri directoryUri, List<QueryParam> params) {
        Map<String, Set<String>> paramsByType = new HashMap<>();
        for (QueryParam param : params) {
            // Params of the same type merge into one set, e.g. two "phone" params with values {a}
            // and {b} give phone -> {a, b}. Repeated values collapse.
            paramsByType.computeIfAbsent(param.type(), k -> new HashSet<>()).addAll(param.values());
        }
        return new NotificationDependency(directoryUri, paramsByType);
    }

    /**
     * Checks if this dependency is met by a given directory URI and query parameters.
     *
     * <p>The dependency is considered met if:
     * <ol>
     *     <li>The directory URI matches.
     *     <li>AND either.
     *         <ul>
     *             <li>This dependency was registered with no specific parameters (a catch-all
     *             case), OR
     *             <li>No query parameters were provided, OR
     *             <li>The queried parameters contain at least one parameter type value from the
     *             dependency being present in the list of provided parameter values.
     *         </ul>
     * </ol>
     *
     * @param directoryUri The directory URI to check.
     * @param params       The query parameters to check against.
     * @return {@code true} if the dependency is met, {@code false} otherwise.
     */
    public boolean matches(Uri directoryUri, List<QueryParam> params) {
        // Any other directory never matches, whatever the params.
        if (!this.directoryUri.equals(directoryUri)) {
            return false;
        }
        // If a dependency was registered without any parameters, it's a catch-all; a matching
        // directoryUri is sufficient. If 'params' is empty, there's nothing to disjoint against.
        if (paramsByType.isEmpty() || params.isEmpty()) {
            return true;
        }
        for (QueryParam param : params) {
            // A provided type this dependency lacks cannot match. For a shared type, one common
            // value is enough.
            Set<String> dependentValues = paramsByType.get(param.type());
            // If the provided param type exists in the dependency's params AND they share at least
            // one value (i.e., they are not disjoint).
            if (dependentValues != null
                    && !Collections.disjoint(dependentValues, param.values())) {
                return true;
            }
        }
        return false;
    }
}
