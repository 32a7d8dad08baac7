/*
 * Computes which people queries need refreshing by reading call log lookup keys and contact phones
 * and emails and assigning them to packages. The results are collected into one
 * MergedDirectoryQueries. Readers deliver rows in chunks of mChunkSize to callbacks that add
 * targets incrementally, so one accumulator is shared across all callbacks of a calculation.
 * Unless the expiry check is bypassed, each chunk is filtered through the cache DAO, so only
 * values missing from the cache or older than mCacheTtlMs remain. Cancellation is checked per
 * chunk and surfaces as OperationCanceledException.
 */
package com.android.providers.contacts.people.maintenance;

import android.os.CancellationSignal;
import android.util.Log;

import com.android.providers.contacts.people.core.MergedDirectoryQueries;
import com.android.providers.contacts.people.core.PeopleCacheDao;
import com.android.providers.contacts.people.core.PeopleProviderUriType;
import com.android.providers.contacts.people.directory.PeopleDirectoryInfo;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;
import com.android.providers.contacts.people.prefetch.CallLogsReader;
import com.android.providers.contacts.people.prefetch.ContactsReader;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Identifies missing people queries / query params to schedule for targeted maintenance. */
public class PeopleMaintenanceTargetCalculator {
    private static final String TAG = "PeopleMaintenanceTarget";

    // Dependencies.
    private final CallLogsReader mCallLogReader;
    private final ContactsReader mContactsReader;
    private final PeopleCacheDao mCacheDao;
    private final PeopleDirectoryManager mDirectoryManager;
    private final Predicate<String> mHasContactsPermission;

    // Configuration.
    private final int mChunkSize;
    /**
     * Cache entry age limit passed to the DAO filters; unused when the expiry check is bypassed.
     */
    private final long mCacheTtlMs;

    PeopleMaintenanceTargetCalculator(
            CallLogsReader callLogReader,
            ContactsReader contactsReader,
            PeopleCacheDao peopleCacheDao,
            PeopleDirectoryManager directoryManager,
            Predicate<String> hasContactsPermission,
            int chunkSize,
            long cacheTtlMs) {
        mCallLogReader = callLogReader;
        mContactsReader = contactsReader;
        mCacheDao = peopleCacheDao;
        mDirectoryManager = directoryManager;

        mChunkSize = chunkSize;
        mCacheTtlMs = cacheTtlMs;

        // Only this dependency is null-checked; the contacts path calls it for every candidate
        // package.
        mHasContactsPermission = Objects.requireNonNull(hasContactsPermission);
    }

    public MergedDirectoryQueries calculateMissingForAll(
            CancellationSignal cancellationSignal) {
        // A null package means every package with a known directory, and only expired or missing
        // values.
        return internalCalculate(cancellationSignal, null /* packageName */,
                false /* bypassExpiryCheck */);
    }

    public MergedDirectoryQueries calculateForDirectory(
            String packageName,
            CancellationSignal cancellationSignal) {
        // Without this check, contacts targets could still be produced for a package that has no
        // directory, since collectContactsTargets tests only the permission.
        if (mDirectoryManager.getDirectoryInfoByPackageName(packageName) == null) {
            return new MergedDirectoryQueries();
        }
        return internalCalculate(cancellationSignal, packageName, true /* bypassExpiryCheck */);
    }

    /**
     * Targets are the most recent VoIP items from the call log that are missing from or expired
     * in the cache.
     */
    public MergedDirectoryQueries calculateMissingForRecentItems(
            CancellationSignal cancellationSignal) {
        // Only the five most recent VoIP call log items are read, independent of mChunkSize.
        List<CallLogsReader.LookupItem> items = mCallLogReader.readRecentVoipItems(5);

        if (items == null || items.isEmpty()) {
            return new MergedDirectoryQueries();
        }

        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }

        MergedDirectoryQueries targets = new MergedDirectoryQueries();
        // All packages and no expiry bypass: of the five items, only those whose package has a
        // directory and whose keys are missing or expired in the cache become targets.
        collectCallLogTargets(targets, items, null, false, cancellationSignal);

        return targets;
    }

    private MergedDirectoryQueries internalCalculate(
            CancellationSignal cancellationSignal,
            String packageName,
            boolean bypassExpiryCheck) {
        // The readers hand over the database results chunk by chunk through the callbacks,
        // so the full list of raw data is never loaded in memory at once.
        MergedDirectoryQueries targets = new MergedDirectoryQueries();
        // Call log chunks are processed first; each chunk is grouped and filtered on its own, so
        // the same key in two chunks is passed to targets.add twice.
        mCallLogReader.readLookupKeys(
                mChunkSize,
                (callLogItems) -> collectCallLogTargets(targets, callLogItems, packageName,
                        bypassExpiryCheck, cancellationSignal));

        collectContactsTargets(targets, packageName, bypassExpiryCheck, cancellationSignal);

        // Final check catches a cancel that arrived after the last chunk callback.
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }

        logCalculatedTargets(targets, packageName);

        return targets;
    }

    private void collectCallLogTargets(
            MergedDirectoryQueries targets,
            List<CallLogsReader.LookupItem> callLogItems,
            String packageName,
            boolean bypassExpiryCheck,
            CancellationSignal cancellationSignal) {
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }

        if (callLogItems == null || callLogItems.isEmpty()) {
            return;
        }

        // Builds package to lookup type to keys, e.g. items (a, PERSON, k1), (a, GROUP, g1), (b,
        // PERSON, k2) give {a: {PERSON: [k1], GROUP: [g1]}, b: {PERSON: [k2]}}; with a package
        // filter, other packages' items are dropped first.
        Map<String, Map<CallLogsReader.LookupType, List<String>>> groupedByPackage =
                callLogItems.stream()
                        .filter(item -> packageName == null || packageName.equals(item.packageName()))
                        .collect(
                                Collectors.groupingBy(
                                        CallLogsReader.LookupItem::packageName,
                                        Collectors.groupingBy(
                                                CallLogsReader.LookupItem::type,
                                                Collectors.mapping(
                                                        CallLogsReader.LookupItem::lookupKey,
                                                        Collectors.toList()))));

        groupedByPackage.forEach((pkg, typeToKeys) -> {
            if (mDirectoryManager.getDirectoryInfoByPackageName(pkg) == null) {
                // Skip packages without a known directory.
                return;
            }

            // Both types use the lookup-key selection; a package with only one type yields an
            // empty list for the other, which the add helpers ignore.
            List<String> personKeys = typeToKeys.getOrDefault(CallLogsReader.LookupType.PERSON,
                    Collections.emptyList());
            // List.of(pkg) limits these keys to the package that logged them.
            addPersonTargets(targets, "selection-type-lookup-key", personKeys, List.of(pkg),
                    bypassExpiryCheck);

            List<String> groupKeys = typeToKeys.getOrDefault(CallLogsReader.LookupType.GROUP,
                    Collections.emptyList());
            addGroupTargets(targets, "selection-type-lookup-key", groupKeys, List.of(pkg),
                    bypassExpiryCheck);
        });
    }

    private void collectContactsTargets(
            MergedDirectoryQueries targets,
            String packageName,
            boolean bypassExpiryCheck,
            CancellationSignal cancellationSignal) {
        // Only packages holding the contacts permission are targeted.
        List<String> targetPackages;
        // A single package is targeted only if it has the permission; otherwise every directory
        // package with the permission, deduplicated since one package can have several directory
        // infos.
        if (packageName != null) {
            if (mHasContactsPermission.test(packageName)) {
                targetPackages = List.of(packageName);
            } else {
                targetPackages = Collections.emptyList();
            }
        } else {
            targetPackages = mDirectoryManager.getAllDirectoryInfos().stream()
                    .map(PeopleDirectoryInfo::packageName)
                    .distinct()
                    .filter(mHasContactsPermission::test)
                    .collect(Collectors.toList());
        }

        // Returning here skips reading the phone and email tables entirely.
        if (targetPackages.isEmpty()) {
            return;
        }

        // Each phone value becomes a query on every target package, so with packages p and q and
        // phones x, y both p and q get a PERSON query for [x, y] before cache filtering.
        mContactsReader.readPhones(
                mChunkSize,
                (phones) -> {
                    if (cancellationSignal != null) {
                        cancellationSignal.throwIfCanceled();
                    }

                    addPersonTargets(targets, "selection-type-phone", phones, targetPackages,
                            bypassExpiryCheck);
                });

        // Emails are read after phones, in a separate read with the same chunking and cancellation
        // check.
        mContactsReader.readEmails(
                mChunkSize,
                (emails) -> {
                    if (cancellationSignal != null) {
                        cancellationSignal.throwIfCanceled();
                    }

                    addPersonTargets(targets, "selection-type-email", emails, targetPackages,
                            bypassExpiryCheck);
                });
    }

    private void addPersonTargets(
            MergedDirectoryQueries targets,
            String paramKey,
            List<String> params,
            Collection<String> targetPackages,
            boolean bypassExpiryCheck) {
        // Empty inputs add nothing and skip the DAO call.
        if (params.isEmpty() || targetPackages.isEmpty()) {
            return;
        }

        // Bypass adds every value for every package without touching the cache.
        if (bypassExpiryCheck) {
            for (String targetPackage : targetPackages) {
                targets.add(targetPackage, PeopleProviderUriType.PERSON, paramKey, params);
            }
        } else {
            // Per package, keeps only values the cache does not cover or holds longer than
            // mCacheTtlMs; only the returned packages and values are added.
            Map<String, List<String>> missingOrExpiredForPackages = mCacheDao
                    .filterUncoveredOrExpiredPersonQueryValuesForPackages(
                            targetPackages, paramKey, params, mCacheTtlMs);

            if (!missingOrExpiredForPackages.isEmpty()) {
                missingOrExpiredForPackages.forEach((pkg, missingLookupKeys) -> {
                    targets.add(pkg, PeopleProviderUriType.PERSON, paramKey, missingLookupKeys);
                });
            }
        }
    }

    private void addGroupTargets(
            MergedDirectoryQueries targets,
            String paramKey,
            List<String> params,
            Collection<String> targetPackages,
            boolean bypassExpiryCheck) {
        if (params.isEmpty() || targetPackages.isEmpty()) {
            return;
        }

        // Same flow as addPersonTargets but with GROUP queries and the group filter in the DAO.
        if (bypassExpiryCheck) {
            for (String targetPackage : targetPackages) {
                targets.add(targetPackage, PeopleProviderUriType.GROUP, paramKey, params);
            }
        } else {
            Map<String, List<String>> missingOrExpiredForPackages = mCacheDao
                    .filterUncoveredOrExpiredGroupQueryValuesForPackages(
                            targetPackages, paramKey, params, mCacheTtlMs);

            if (!missingOrExpiredForPackages.isEmpty()) {
                missingOrExpiredForPackages.forEach((pkg, missingLookupKeys) -> {
                    targets.add(pkg, PeopleProviderUriType.GROUP, paramKey, missingLookupKeys);
                });
            }
        }
    }

    private void logCalculatedTargets(MergedDirectoryQueries targets, String packageName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Calculated " + targets.size() + " missing target queries (package: "
                    + (packageName == null ? "all" : packageName) + ")");
        }
    }
}
