package com.android.providers.contacts.people.prefetch;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.PeopleContract;
import android.util.Log;

import com.android.providers.contacts.people.core.PeopleProviderUriType;
import com.android.providers.contacts.people.core.QueryArgsUtil;
import com.android.providers.contacts.people.core.SinglePeopleDirectoryQuerier;
import com.android.providers.contacts.people.directory.PeopleDirectoryInfo;

import java.util.ArrayList;
import java.util.List;

/** Pre-fetches data from the People Directory providers to populate the cache. */
public class PeopleDirectoryPrefetcher {
    private static final String TAG = "PeopleDirectoryPrefetch";
    // The maximum number of values sent in a single prefetch query.
    private static final int CHUNK_SIZE = 200;

    private final Context mContext;
    private final SinglePeopleDirectoryQuerier mSingleDirectoryQuerier;
    private final CallLogsReader mCallLogReader;
    private final ContactsReader mContactsReader;

    public PeopleDirectoryPrefetcher(@NonNull Context context,
            @NonNull SinglePeopleDirectoryQuerier singleDirectoryQuerier,
            @NonNull CallLogsReader callLogsReader,
            @NonNull ContactsReader contactsReader) {
        mContext = context;
        mSingleDirectoryQuerier = singleDirectoryQuerier;
        mCallLogReader = callLogsReader;
        mContactsReader = contactsReader;
    }

    /**
     * Performs the data pre-fetch for a single directory. This method contains the logic for
     * what is pre-fetched (e.g., from call logs for the lookup query type) and how.
     *
     * @param directory The directory to pre-fetch data for.
     */
    public void prefetchDirectory(@NonNull PeopleDirectoryInfo directory) {
        final String packageName = directory.packageName();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Starting prefetch for " + packageName);
        }

        try {
            // Call-log keys arrive in chunks of at most CHUNK_SIZE. Each chunk is split by type,
            // so one chunk can cause both a Persons and a Groups query. Items of any other type
            // are dropped.
            mCallLogReader.readLookupKeys(CHUNK_SIZE, lookupKeys -> {
                final List<String> personLookupKeys = new ArrayList<>();
                final List<String> groupLookupKeys = new ArrayList<>();

                for (CallLogsReader.LookupItem item : lookupKeys) {
                    if (item.type() == CallLogsReader.LookupType.PERSON) {
                        personLookupKeys.add(item.lookupKey());
                    } else if (item.type() == CallLogsReader.LookupType.GROUP) {
                        groupLookupKeys.add(item.lookupKey());
                    }
                }

                // Empty lists are skipped so no query is sent with zero values.
                if (!personLookupKeys.isEmpty()) {
                    prefetchPersons(directory, "selection-type-lookup-key", personLookupKeys);
                }
                if (!groupLookupKeys.isEmpty()) {
                    prefetchGroups(directory, "selection-type-lookup-key", groupLookupKeys);
                }
            });

            // Phones and emails are read only after the call-log pass completes. Any chunk failure
            // ends this try block, so the later steps for this directory are skipped.
            mContactsReader.readPhones(CHUNK_SIZE, phones ->
                    prefetchPersons(directory, "selection-type-phone", phones));

            mContactsReader.readEmails(CHUNK_SIZE, emails ->
                    prefetchPersons(directory, "selection-type-email", emails));
        } catch (RuntimeException e) {
            // A failing provider aborts only the prefetch of this directory.
            Log.e(TAG, "Aborting prefetch for " + packageName, e);
        }
    }

    /**
     * Executes a prefetch query for a chunk of Persons data.
     *
     * @param directory The target directory.
     * @param selectionType The type of query (e.g., by lookup key, phone, email).
     * @param values The list of selection values for this chunk.
     */
    private void prefetchPersons(@NonNull PeopleDirectoryInfo directory,
            String selectionType, @Nullable List<String> values) {
        // A null or empty chunk sends no query.
        if (values == null || values.isEmpty()) {
            return;
        }

        // Keeps the Persons content path but swaps in the directory's authority, so the query goes
        // to that provider.
        final Uri queryUri = PeopleContract.Persons.CONTENT_URI.buildUpon()
                .authority(directory.authority()).build();
        final PeopleContract.Persons.Query.Builder queryBuilder =
                new PeopleContract.Persons.Query.Builder();
        // Only these three types are accepted. Any other type throws; that RuntimeException
        // reaches the catch in prefetchDirectory and ends prefetch for the directory.
        switch (selectionType) {
            case "selection-type-lookup-key" ->
                    queryBuilder.addLookupQuery(directory.packageName(), values);
            case "selection-type-phone" ->
                    queryBuilder.addPhoneQuery(directory.packageName(), values);
            case "selection-type-email" ->
                    queryBuilder.addEmailQuery(directory.packageName(), values);
            default -> {
                throw new IllegalStateException("Unexpected selection type: " + selectionType);
            }
        }

        final Bundle queryArgs = queryBuilder.build();
        prefetch(directory, queryUri, queryArgs, selectionType, values.size());
    }

    /**
     * Executes a prefetch query for a chunk of Groups data.
     *
     * @param directory The target directory.
     * @param selectionType The type of query (currently only supports by lookup key).
     * @param values The list of selection values for this chunk.
     */
    private void prefetchGroups(@NonNull PeopleDirectoryInfo directory,
            String selectionType, @Nullable List<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        // Keeps the Groups content path but swaps in the directory's authority.
        final Uri queryUri = PeopleContract.Groups.CONTENT_URI.buildUpon()
                .authority(directory.authority()).build();
        final PeopleContract.Groups.Query.Builder queryBuilder =
                new PeopleContract.Groups.Query.Builder();
        switch (selectionType) {
            case "selection-type-lookup-key" ->
                    queryBuilder.addLookupQuery(directory.packageName(), values);
            // Groups support only lookup-key selection.
            default -> throw new IllegalStateException("Unexpected selection type: "
                    + selectionType);
        }

        final Bundle queryArgs = queryBuilder.build();
        prefetch(directory, queryUri, queryArgs, selectionType, values.size());
    }

    /** Helper to execute the query and handle results. */
    private void prefetch(@NonNull PeopleDirectoryInfo directory, @NonNull Uri queryUri,
            @NonNull Bundle queryArgs, String selectionType, int valuesSize) {
        // Every failure, checked exceptions included, is rethrown as RuntimeException. It can then
        // pass out of the reader callbacks and stop the remaining chunks for this directory.
        try {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Prefetching chunk of size " + valuesSize + " for " + selectionType);
            }
            mSingleDirectoryQuerier.queryForRefresh(QueryArgsUtil.extractSingleDirectoryQuery(
                    queryArgs, queryUri.getPath().equals(PeopleContract.Groups.CONTENT_URI.getPath())
                            ? PeopleProviderUriType.GROUP : PeopleProviderUriType.PERSON,
                    directory.packageName()::equals), null);
        } catch (Exception e) {
            Log.e(TAG, "Error prefetching chunk for " + selectionType + ". Aborting directory "
                    + "prefetch.", e);
            // Abort the entire prefetch for this directory if one chunk fails.
            throw new RuntimeException("Prefetch aborted", e);
        }
    }
}
