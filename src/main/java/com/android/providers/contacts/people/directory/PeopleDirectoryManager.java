/*
 * Keeps the stored set of People Directory providers in step with what is installed, and answers
 * lookups about them. discoverAndSyncDirectories scans for flagged providers, purges cached people
 * data for packages that disappeared, rewrites the table and drops the snapshot. Lookups go
 * through getCache, which rebuilds a DirectoryInfoCache from the table after each drop.
 * queryDirectoriesTable reads the table directly instead. mCache is the only mutable state, and
 * every write to it happens under mLock.
 */
package com.android.providers.contacts.people.directory;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.android.providers.contacts.people.core.PeopleCacheDao;
import com.android.providers.contacts.people.core.PeopleModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Discovers and stores {@link PeopleDirectoryInfo}s from People Directory providers installed on
 * the current device.
 */
public class PeopleDirectoryManager {
    private static final String TAG = "PeopleDirectoryManager";
    private final Context mContext;
    private final PeopleDirectoryDao mPeopleDirectoryDao;
    private final PeopleCacheDao mPeopleCacheDao;

    /**
     * Null means the snapshot must be rebuilt from the database. Volatile lets readers see a
     * freshly built or cleared cache without taking the lock.
     */
    private volatile DirectoryInfoCache mCache = null;
    private final Object mLock = new Object();

    public PeopleDirectoryManager(Context context,
            PeopleCacheDao peopleCacheDao) {
        mContext = context;
        mPeopleDirectoryDao = new PeopleDirectoryDao(new PeopleDirectoryDbHelper(context));
        mPeopleCacheDao = peopleCacheDao;
    }

    /**
     * Discovers providers on disk and syncs them with the current database. It will remove any
     * directories that are no longer valid and add new ones.
     */
    public void discoverAndSyncDirectories() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Starting People Directory discovery");
        }
        // The stored packages are read before the table is rewritten, because they are needed to
        // work out which packages were removed.
        Set<String> currentPackages =
                mPeopleDirectoryDao.getDirectoryInfos().stream()
                        .map(PeopleDirectoryInfo::packageName)
                        .collect(Collectors.toSet());

        List<ProviderInfo> discoveredProviders = discoverPeopleDirectories();
        List<String> discoveredPackages =
                discoveredProviders.stream().map(p -> p.packageName).toList();
        Log.i(
                TAG,
                "Discovered " + discoveredProviders.size() + " People Directories: "
                        + discoveredPackages);

        // These are stored packages absent from the new scan. Stored {a, b} and discovered [b, c]
        // purge only a; the newly found c needs no purge.
        Set<String> packagesToPurge = new HashSet<>(currentPackages);
        packagesToPurge.removeAll(discoveredPackages);
        if (!packagesToPurge.isEmpty()) {
            Log.i(TAG, "Purging cached data for removed packages: " + packagesToPurge);
            mPeopleCacheDao.deletePackageData(packagesToPurge);
        }

        // Wipe out old providers and save the new ones
        mPeopleDirectoryDao.replaceAllDirectories(discoveredProviders);
        // The cache is cleared only after the new rows are written, so the next lookup rebuilds
        // from the new table rather than the old one.
        synchronized (mLock) {
            mCache = null;
        }
    }

    /**
     * Finds providers declaring the People Directory property, skipping packages that provide
     * more than one.
     */
    private List<ProviderInfo> discoverPeopleDirectories() {
        PackageManager pm = mContext.getPackageManager();
        List<ProviderInfo> foundProviders = new ArrayList<>();
        // Lists content providers with no process name, uid 0 and no flags. A null result is
        // treated as no providers.
        List<ProviderInfo> providers = pm.queryContentProviders(null, 0, 0);
        if (providers == null) {
            return foundProviders;
        }

        Map<String, List<ProviderInfo>> packageToProviders = new HashMap<>();
        for (ProviderInfo provider : providers) {
            if (provider.authority == null) {
                continue;
            }
            if (!isPeopleProvider(provider)) {
                continue;
            }
            packageToProviders.computeIfAbsent(provider.packageName, k -> new ArrayList<>()).add(provider);
        }

        for (Map.Entry<String, List<ProviderInfo>> entry : packageToProviders.entrySet()) {
            // A package with exactly one flagged provider is kept, and one with two or more
            // contributes none at all. The result order follows HashMap iteration and is
            // unspecified.
            if (entry.getValue().size() == 1) {
                foundProviders.add(entry.getValue().get(0));
            } else {
                Log.w(TAG, "Skipping People Directory from " + entry.getKey()
                        + " because it provides multiple directories");
            }
        }
        return foundProviders;
    }

    private boolean isPeopleProvider(ProviderInfo provider) {
        if (provider.packageName == null || provider.name == null) {
            return false;
        }
        PackageManager pm = mContext.getPackageManager();
        try {
            // Only a property named android.content.PeopleDirectory on this exact provider
            // component, with a boolean value of true, marks it as a directory. A
            // NameNotFoundException yields false.
            PackageManager.Property property =
                    pm.getProperty("android.content.PeopleDirectory",
                            new ComponentName(provider.packageName, provider.name));
            return property != null && property.getBoolean();
        } catch (PackageManager.NameNotFoundException e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Property not found for package: " + provider.packageName, e);
            }
        }
        return false;
    }

    /**
     * Queries the {@link PeopleDirectoryDbHelper#TABLE_NAME} table.
     */
    public Cursor queryDirectoriesTable(Predicate<String> packagePredicate, String[] projection) {
        // The table is always read with DIRECTORY_PROJECTION, whatever the caller asks for,
        // because filterDirectories looks up package_name and authority by name. The database
        // cursor is closed here once its rows are copied.
        Cursor cursor = mPeopleDirectoryDao.queryDirectoriesTable(PeopleModels.DIRECTORY_PROJECTION);
        try {
            return filterDirectories(cursor, packagePredicate, projection);
        } finally {
            cursor.close();
        }
    }

    private Cursor filterDirectories(Cursor cursor, Predicate<String> packagePredicate,
            String[] projection) {
        if (projection == null) {
            projection = PeopleModels.DIRECTORY_PROJECTION;
        }
        MatrixCursor result = new MatrixCursor(projection);
        final int packageNameIndex =
                cursor.getColumnIndexOrThrow(
                        PeopleDirectoryDbHelper.COLUMN_PACKAGE_NAME);
        final int authorityIndex =
                cursor.getColumnIndexOrThrow(PeopleDirectoryDbHelper.COLUMN_AUTHORITY);

        while (cursor.moveToNext()) {
            String packageName = cursor.getString(packageNameIndex);
            String authority = cursor.getString(authorityIndex);

            if (!packagePredicate.test(packageName)) {
                continue;
            }

            MatrixCursor.RowBuilder rowBuilder = result.newRow();
            // Only package_name and authority are filled in each row. Any other requested column
            // is not added and stays null, so a projection of [authority, _id] gives rows with a
            // null _id.
            for (String column : projection) {
                switch (column) {
                    case PeopleDirectoryDbHelper.COLUMN_PACKAGE_NAME:
                        rowBuilder.add(
                                PeopleDirectoryDbHelper.COLUMN_PACKAGE_NAME, packageName);
                        break;
                    case PeopleDirectoryDbHelper.COLUMN_AUTHORITY:
                        rowBuilder.add(PeopleDirectoryDbHelper.COLUMN_AUTHORITY, authority);
                        break;
                }
            }
        }
        return result;
    }

    private DirectoryInfoCache getCache() {
        // This is the fast path, taken without locking. The local copy stops a concurrent clear
        // from turning the returned value null between the check and the return.
        DirectoryInfoCache localRef = mCache;
        if (localRef != null) {
            return localRef;
        }
        synchronized (mLock) {
            // Recheck under the lock so that two threads missing the cache together build it only
            // once.
            if (mCache != null) {
                return mCache;
            }
            List<PeopleDirectoryInfo> allDirectories = mPeopleDirectoryDao.getDirectoryInfos();
            mCache = new DirectoryInfoCache(allDirectories);
            return mCache;
        }
    }

    /**
     * Retrieves matching {@link PeopleDirectoryInfo}s for the given package names.
     *
     * @param packageNames A collection of package names to retrieve the {@link PeopleDirectoryInfo}
     *                     for.
     * @return A list of {@link PeopleDirectoryInfo}s matching the requested package names.
     */
    public List<PeopleDirectoryInfo> getDirectoryInfosByPackageNames(
            Collection<String> packageNames) {
        List<PeopleDirectoryInfo> result = new ArrayList<>();
        if (packageNames != null) {
            DirectoryInfoCache cache = getCache();
            // Duplicates are collapsed, and the result follows set order, not input order. [a, a,
            // b] with only a stored returns one entry, and null input returns an empty list.
            Set<String> uniquePackages = new HashSet<>(packageNames);
            for (String packageName : uniquePackages) {
                PeopleDirectoryInfo info = cache.cacheByPackage.get(packageName);
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * Retrieves all {@link PeopleDirectoryInfo}s.
     *
     * @return A List of all PeopleDirectoryInfos.
     */
    public List<PeopleDirectoryInfo> getAllDirectoryInfos() {
        // Returns the snapshot's list, which List.copyOf made unmodifiable. It reflects the table
        // as of the last cache build.
        return getCache().allDirectories;
    }

    public PeopleDirectoryInfo getDirectoryInfoByAuthority(String authority) {
        // Returns null when no stored directory has this authority. If several share one, the map
        // holds the last row read.
        return getCache().cacheByAuthority.get(authority);
    }

    public PeopleDirectoryInfo getDirectoryInfoByPackageName(String packageName) {
        return getCache().cacheByPackage.get(packageName);
    }
}
