package com.android.providers.contacts.people.core;

import android.os.Bundle;
import android.provider.PeopleContractInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Utility methods for converting between clients and the PeopleProvider's query arguments.
 *
 * <p>Clients use {@link android.content.ContentResolver#query(Uri, String[], Bundle,
 * CancellationSignal)} to query PeopleProvider for data in other Directories, using the {@code
 * queryArgs} parameter. The parameter content should be constructed using this class.
 *
 * <p>See also {@link QueryParam} and {@link DirectoryQuery}.
 */
public final class QueryArgsUtil {

    private QueryArgsUtil() {
    }

    /**
     * Extracts the package-to-query-parameters map from the query arguments {@link Bundle}.
     *
     * <p>Delegates parsing to {@link PeopleContractInternal.SubQuery#fromQueryArgsBundle},
     * always using PERSON as the UriType.
     */
    public static Map unpackQueryArgs(Bundle queryArgs) {
        // All sub-queries are parsed as PERSON, whatever the caller intends. The returned map
        // keeps the packages in the order they first appear in the bundle.
        return subQueriesToMap(
                PeopleContractInternal.SubQuery.fromQueryArgsBundle(queryArgs,
                        PeopleContractInternal.UriType.PERSON));
    }

    /**
     * Packs the {@code queryParamsByPkg} map into a {@link Bundle} for use with {@link
     * android.content.ContentResolver#query(Uri, String[], Bundle, CancellationSignal)}.
     *
     * <p>The query arguments should encode a map of package names to list of QueryParams.
     * This method delegates serialization to
     * {@link PeopleContractInternal.SubQuery#toQueryArgsBundle}.
     *
     * @param queryParamsByPkg a map of package names to their query parameters
     */
    public static Bundle packQueryArgs(Map queryParamsByPkg) {
        // A null map fails here. Null keys, null lists and null QueryParams further down are
        // skipped without any error.
        Objects.requireNonNull(queryParamsByPkg, "queryParamsByPkg cannot be null");
        List subQueries = new java.util.ArrayList();
        for (Map.Entry<String, List<QueryParam>> entry :
                (java.util.Set<Map.Entry<String, List<QueryParam>>>) queryParamsByPkg.entrySet()) {
            String packageName = entry.getKey();
            List queryParams = entry.getValue();
            // The entry is dropped rather than rejected, so the rest of the map still gets packed.
            if (packageName == null || queryParams == null) {
                continue;
            }
            // A package whose list is empty, or holds only nulls, adds no sub-query, so it does
            // not appear in the packed bundle at all.
            for (QueryParam queryParam : (List<QueryParam>) queryParams) {
                if (queryParam != null) {
                    subQueries.add(
                            new PeopleContractInternal.SubQuery(
                                    packageName,
                                    queryParam.type(),
                                    List.copyOf(queryParam.values())));
                }
            }
        }
        return PeopleContractInternal.SubQuery.toQueryArgsBundle(subQueries);
    }

    /**
     * Extracts {@link DirectoryQuery}s from query arguments.
     *
     * <p>It parses query arguments from the bundle using
     * {@link PeopleContractInternal.SubQuery#fromQueryArgsBundle}, and filters out queries for
     * packages rejected by {@code isPackageValid}.
     *
     * @param queryArgs The query arguments bundle.
     * @param uriType   The type of URI to associate with the resulting queries.
     * @param isPackageValid A predicate to test if a package is valid (e.g., installed).
     *                       This is used to filter out queries for invalid packages.
     * @return An unmodifiable list of valid {@link DirectoryQuery} objects.
     */
    public static List extractDirectoryQueries(
            Bundle queryArgs,
            PeopleProviderUriType uriType,
            Predicate isPackageValid) {

        Objects.requireNonNull(uriType, "uriType cannot be null");
        Objects.requireNonNull(isPackageValid, "isPackageValid cannot be null");

        // Parse the sub-queries from the bundle
        List subQueries =
                PeopleContractInternal.SubQuery.fromQueryArgsBundle(queryArgs, uriType.toInternal());

        // Convert to a map grouped by package for processing
        Map queryMap = subQueriesToMap(subQueries);

        List directoryQueries = new java.util.ArrayList<>();
        for (Map.Entry<String, List<QueryParam>> entry :
                (java.util.Set<Map.Entry<String, List<QueryParam>>>) queryMap.entrySet()) {
            String packageName = entry.getKey();

            // Skip packages rejected by the predicate
            if (!isPackageValid.test(packageName)) {
                continue;
            }

            directoryQueries.add(DirectoryQuery.of(packageName, uriType, entry.getValue()));
        }
        // The list order follows the order in which packages first appear in the bundle.
        return Collections.unmodifiableList(directoryQueries);
    }

    /**
     * Extracts and validates a single {@link DirectoryQuery} from query arguments.
     */
    public static DirectoryQuery extractSingleDirectoryQuery(
            Bundle queryArgs,
            PeopleProviderUriType uriType,
            Predicate isPackageValid) {

        List queries =
                extractDirectoryQueries(queryArgs, uriType, isPackageValid);

        // Packages are counted after filtering, and each package counts once. One valid package
        // with several sub-queries passes. So does one valid package next to a rejected one.
        if (queries.isEmpty()) {
            throw new IllegalArgumentException(
                    "Query arguments did not resolve to any valid directory package");
        } else if (queries.size() > 1) {
            throw new IllegalArgumentException(
                    "Query arguments must target exactly one directory, but found "
                            + queries.size());
        }

        return (DirectoryQuery) queries.get(0);
    }

    /**
     * Produces a loggable string for query arguments.
     */
    public static String debugString(Bundle queryArgs) {
        // A null bundle prints as "null", which keeps it apart from an empty one.
        if (queryArgs == null) {
            return "null";
        }
        // The raw keys are read directly instead of going through SubQuery parsing, so nothing is
        // validated here.
        ArrayList<Bundle> subQueryBundles =
                queryArgs.getParcelableArrayList(
                        "android:query-arg-queries", Bundle.class);
        if (subQueryBundles == null || subQueryBundles.isEmpty()) {
            return "Bundle({queries: []})";
        }
        return subQueryBundles.stream()
                .filter(b -> b != null)
                .map(b -> {
                    String pkg = b.getString(
                            "android:query-arg-package");
                    String type = b.getString(
                            "android:query-arg-selection-type");
                    String[] values = b.getStringArray(
                            "android:query-arg-selection-value");
                    return String.format(
                            "{package: \"%s\", type: \"%s\", values: %s}",
                            pkg, type, Arrays.toString(values));
                })
                .collect(Collectors.joining(", ", "Bundle({queries: [", "]})"));
    }

    /**
     * Converts a flat SubQuery list into a package-to-QueryParam multi-map
     * for downstream processing.
     */
    private static Map subQueriesToMap(List subQueries) {
        // LinkedHashMap keeps the packages in first-seen order, and extractDirectoryQueries
        // returns them in that order.
        Map result = new java.util.LinkedHashMap<>();
        for (PeopleContractInternal.SubQuery sq : (List<PeopleContractInternal.SubQuery>) subQueries) {
            List queryParams =
                    (List) result.computeIfAbsent(
                            sq.packageName(), k -> new java.util.ArrayList<>());
            queryParams.add(QueryParam.of(sq.selectionType(), sq.selectionValues()));
        }
        return result;
    }
}
