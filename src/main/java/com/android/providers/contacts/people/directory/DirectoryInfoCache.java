package com.android.providers.contacts.people.directory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory cache for People Directory information to provide fast synchronous
 * lookups. This cache is populated lazily on first access and reset when directories
 * are synced.
 */
class DirectoryInfoCache {
    /**
     * A list of people directories to be exposed by external users who should not have any
     * expectation on the order of directories returned.
     */
    final List<PeopleDirectoryInfo> allDirectories;
    final Map<String, PeopleDirectoryInfo> cacheByAuthority;
    final Map<String, PeopleDirectoryInfo> cacheByPackage;

    DirectoryInfoCache(List<PeopleDirectoryInfo> directories) {
        // List.copyOf makes an unmodifiable copy and throws on null elements.
        this.allDirectories = List.copyOf(directories);
        Map<String, PeopleDirectoryInfo> authorityMap = new HashMap<>();
        Map<String, PeopleDirectoryInfo> packageMap = new HashMap<>();
        for (PeopleDirectoryInfo info : directories) {
            // Authority is not unique in the table; if two rows share one, the later row wins.
            // Packages map one-to-one.
            authorityMap.put(info.authority(), info);
            packageMap.put(info.packageName(), info);
        }
        this.cacheByAuthority = authorityMap;
        this.cacheByPackage = packageMap;
    }
}
