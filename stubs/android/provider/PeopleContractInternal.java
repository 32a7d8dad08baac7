// Stand-in for the platform's internal People contract (android.provider.PeopleContractInternal), newer than android-all.
package android.provider;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** URI types, projections and query-args bundles shared by the people provider and directories. */
public final class PeopleContractInternal {
    private static final String AUTHORITY = "com.android.people";

    private static final String KEY_QUERIES = "android:query-arg-queries";
    private static final String KEY_PACKAGE = "android:query-arg-package";
    private static final String KEY_SELECTION_TYPE = "android:query-arg-selection-type";
    private static final String KEY_SELECTION_VALUE = "android:query-arg-selection-value";

    private PeopleContractInternal() {}

    /** The kinds of data served, each under its own path. */
    public enum UriType {
        PERSON("persons",
                new String[] {"lookup_key", "display_name", "photo_uri", "capability",
                        "is_known", KEY_SELECTION_TYPE, KEY_SELECTION_VALUE},
                Set.of("selection-type-phone", "selection-type-email",
                        "selection-type-lookup-key", "selection-type-group-lookup-key")),
        GROUP("groups",
                new String[] {"lookup_key", "display_name", KEY_SELECTION_TYPE,
                        KEY_SELECTION_VALUE},
                Set.of("selection-type-lookup-key")),
        DIRECTORIES("directories", new String[] {"package_name", "authority"}, Set.of());

        private final String mPath;
        private final String[] mProjection;
        private final Set<String> mSelectionTypes;

        UriType(String path, String[] projection, Set<String> selectionTypes) {
            mPath = path;
            mProjection = projection;
            mSelectionTypes = selectionTypes;
        }

        String getPath() {
            return mPath;
        }

        public String[] getProjection() {
            return mProjection.clone();
        }

        public boolean isValidSelectionType(String selectionType) {
            return selectionType != null && mSelectionTypes.contains(selectionType);
        }

        /** The URI of this type on the provider at {@code authority}. */
        public Uri buildDirectoryUri(String authority) {
            return new Uri.Builder().scheme("content").authority(authority).appendPath(mPath)
                    .build();
        }

        /** The type a URI of the people provider names, or null. */
        public static UriType matchUri(Uri uri) {
            if (uri == null || !"content".equals(uri.getScheme())
                    || !AUTHORITY.equals(uri.getAuthority())) {
                return null;
            }
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 1) {
                return null;
            }
            for (UriType type : values()) {
                if (type.mPath.equals(segments.get(0))) {
                    return type;
                }
            }
            return null;
        }
    }

    /** One selection (type and values) aimed at one directory package. */
    public record SubQuery(String packageName, String selectionType, List<String> selectionValues) {

        /**
         * Reads the sub-queries of a query-args bundle; a missing bundle or list gives none. A
         * sub-query without package or type, or with a type {@code uriType} does not take, is
         * refused.
         */
        public static List<SubQuery> fromQueryArgsBundle(Bundle queryArgs, UriType uriType) {
            List<SubQuery> result = new ArrayList<>();
            if (queryArgs == null) {
                return result;
            }
            ArrayList<Bundle> bundles = queryArgs.getParcelableArrayList(KEY_QUERIES, Bundle.class);
            if (bundles == null) {
                return result;
            }
            for (Bundle b : bundles) {
                if (b == null) {
                    continue;
                }
                String pkg = b.getString(KEY_PACKAGE);
                String type = b.getString(KEY_SELECTION_TYPE);
                String[] values = b.getStringArray(KEY_SELECTION_VALUE);
                if (pkg == null || type == null) {
                    throw new IllegalArgumentException("Sub-query needs a package and a type");
                }
                if (!uriType.isValidSelectionType(type)) {
                    throw new IllegalArgumentException("Invalid selection type: " + type);
                }
                result.add(new SubQuery(pkg, type,
                        values == null ? List.of() : List.of(values)));
            }
            return result;
        }

        /** Writes sub-queries into a query-args bundle. */
        public static Bundle toQueryArgsBundle(List<SubQuery> subQueries) {
            ArrayList<Bundle> bundles = new ArrayList<>();
            for (SubQuery sq : subQueries) {
                Bundle b = new Bundle();
                b.putString(KEY_PACKAGE, Objects.requireNonNull(sq.packageName()));
                b.putString(KEY_SELECTION_TYPE, Objects.requireNonNull(sq.selectionType()));
                b.putStringArray(KEY_SELECTION_VALUE, sq.selectionValues().toArray(new String[0]));
                bundles.add(b);
            }
            Bundle queryArgs = new Bundle();
            queryArgs.putParcelableArrayList(KEY_QUERIES, bundles);
            return queryArgs;
        }
    }
}
