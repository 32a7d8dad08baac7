/*
 * Combines id, authority and package name hashes with multiplier 31; id 1 with both null gives
 * 961.
 */
package com.android.providers.contacts.people.directory;

import java.util.Objects;

public abstract class PeopleDirectoryInfoHasher {
    public static int hash(long id, Object authority, Object packageName) {
        int result = Long.hashCode(id);
        result = 31 * result + Objects.hashCode(authority);
        result = 31 * result + Objects.hashCode(packageName);
        return result;
    }
}
