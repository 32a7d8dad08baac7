// Stand-in for the platform's People contract (android.provider.PeopleContract), newer than android-all.
package android.provider;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The public contract of the people provider at authority {@code com.android.people}. */
public final class PeopleContract {
    private static final Uri AUTHORITY_URI = Uri.parse("content://com.android.people");

    /** Base of the per-query notification URIs handed out with query results. */
    public static final Uri CONTENT_NOTIFICATION_URI =
            Uri.withAppendedPath(AUTHORITY_URI, "notification");

    private PeopleContract() {}

    /** Persons served by the people provider and by each directory. */
    public static final class Persons {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                PeopleContractInternal.UriType.PERSON.getPath());
        public static final Uri CONTENT_LOOKUP_URI = Uri.withAppendedPath(CONTENT_URI, "lookup");

        private Persons() {}

        /** Query arguments for {@link #CONTENT_URI}. */
        public static final class Query {
            private Query() {}

            /** Builds the query-args bundle of a persons query. */
            public static final class Builder {
                private final List<PeopleContractInternal.SubQuery> mSubQueries = new ArrayList<>();

                public Builder addLookupQuery(String packageName, List<String> lookupKeys) {
                    return add(packageName, "selection-type-lookup-key", lookupKeys);
                }

                public Builder addPhoneQuery(String packageName, List<String> phones) {
                    return add(packageName, "selection-type-phone", phones);
                }

                public Builder addEmailQuery(String packageName, List<String> emails) {
                    return add(packageName, "selection-type-email", emails);
                }

                private Builder add(String packageName, String type, List<String> values) {
                    mSubQueries.add(new PeopleContractInternal.SubQuery(packageName, type,
                            List.copyOf(values)));
                    return this;
                }

                public Bundle build() {
                    return PeopleContractInternal.SubQuery.toQueryArgsBundle(mSubQueries);
                }
            }
        }
    }

    /** Groups served by the people provider and by each directory. */
    public static final class Groups {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                PeopleContractInternal.UriType.GROUP.getPath());
        public static final Uri CONTENT_LOOKUP_URI = Uri.withAppendedPath(CONTENT_URI, "lookup");

        private Groups() {}

        /** Query arguments for {@link #CONTENT_URI}. */
        public static final class Query {
            private Query() {}

            /** Builds the query-args bundle of a groups query. */
            public static final class Builder {
                private final List<PeopleContractInternal.SubQuery> mSubQueries = new ArrayList<>();

                public Builder addLookupQuery(String packageName, List<String> lookupKeys) {
                    mSubQueries.add(new PeopleContractInternal.SubQuery(packageName,
                            "selection-type-lookup-key", List.copyOf(lookupKeys)));
                    return this;
                }

                public Bundle build() {
                    return PeopleContractInternal.SubQuery.toQueryArgsBundle(mSubQueries);
                }
            }
        }
    }
}
