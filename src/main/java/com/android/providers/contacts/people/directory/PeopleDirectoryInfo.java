/*
 * Immutable directory row holding its database id, authority and package name. The compact
 * constructor rejects a null authority or package name with a NullPointerException.
 */
package com.android.providers.contacts.people.directory;

import java.util.Objects;

/** Value class to encapsulate PeopleDirectory database fields. */
public record PeopleDirectoryInfo(long id, String authority, String packageName) {
    public PeopleDirectoryInfo {
        Objects.requireNonNull(authority, "authority cannot be null");
        Objects.requireNonNull(packageName, "packageName cannot be null");
    }

    @Override
    public final boolean equals(Object o) {
        return recordEquals(o);
    }

    private boolean recordEquals(Object o) {
        if (!(o instanceof PeopleDirectoryInfo)) {
            return false;
        }
        PeopleDirectoryInfo that = (PeopleDirectoryInfo) o;
        return this.id == that.id && Objects.equals(authority, that.authority) &&
                Objects.equals(packageName, that.packageName);
    }

    /**
     * Hashes the same three fields that equals compares, so equal records always give equal hash
     * codes.
     */
    @Override
    public final int hashCode() {
        return PeopleDirectoryInfoHasher.hash(id, authority, packageName);
    }
}
