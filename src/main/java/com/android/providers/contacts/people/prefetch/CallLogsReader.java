package com.android.providers.contacts.people.prefetch;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.PeopleContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads contact CallLogs from the contacts provider.
 */
public class CallLogsReader {
    private static final String TAG = "CallLogsReader";
    // Filter VoIP calls where subscription_component_name is present.
    private static final String VOIP_CALL_LOG_SELECTION =
            "lookup_uri LIKE '%com.android.people%' AND "
            + "subscription_component_name IS NOT NULL AND "
            + "subscription_component_name != ''";

    private static final String[] PROJECTION = {
            "lookup_uri",
            "subscription_component_name",
    };

    // Define path prefixes for efficient URI checking
    private static final String PERSONS_LOOKUP_PATH_PREFIX =
            PeopleContract.Persons.CONTENT_LOOKUP_URI.getPath() + "/";

    private static final String GROUPS_LOOKUP_PATH_PREFIX =
            PeopleContract.Groups.CONTENT_LOOKUP_URI.getPath() + "/";

    public enum LookupType {
        PERSON, GROUP
    }
    public record LookupItem(LookupType type, String lookupKey, String packageName) {}

    private final ContentResolver mContentResolver;

    public CallLogsReader(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Reads lookup key items from CallLog VoIP entries in chunks.
     * It queries the CallLog provider for entries of calls made via VoIP services,
     * parses the necessary information (lookup key, package name) from lookup_uris,
     * and invokes the provided consumer with lists containing a maximum of
     * `chunkSize` items.
     *
     * @param chunkSize The maximum number of lookup items per list passed to the consumer. Must be
     *                  greater than 0.
     * @param consumer  A consumer that accepts a list of {@link LookupItem} objects.
     *                  The consumer may be called multiple times if there are more items to read
     *                  than chunkSize.
     * @throws IllegalArgumentException if chunkSize is not greater than 0.
     */
    public void readLookupKeys(int chunkSize, Consumer<List<LookupItem>> consumer) {
        // Checked before the identity is cleared, so invalid input fails without touching the call
        // log.
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be greater than 0");
        }

        Uri dataUri = CallLog.Calls.CONTENT_URI;

        final Bundle queryArgs = new Bundle();
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                new String[]{ CallLog.Calls.DATE});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, VOIP_CALL_LOG_SELECTION);

        // The query runs with this process's identity, not the binder caller's. The finally block
        // restores it on every exit, including the early returns.
        long callingIdentity = Binder.clearCallingIdentity();
        try (Cursor cursor = mContentResolver.query(dataUri, PROJECTION, queryArgs, null)) {
            if (cursor == null) {
                Log.w(TAG, "ContentResolver.query returned null cursor for CallLog");
                return;
            }

            int lookupUriVal;
            int packageNameVal;
            try {
                // A missing column returns before any row is read, so the consumer is never
                // called.
                lookupUriVal = cursor.getColumnIndexOrThrow("lookup_uri");
                packageNameVal =
                        cursor.getColumnIndexOrThrow("subscription_component_name");
            } catch (IllegalArgumentException e) {
                 Log.e(TAG, "Invalid column index", e);
                 return;
            }

            List<LookupItem> CallLogsChunk = new ArrayList<>();
            while (cursor.moveToNext()) {
                String lookupUri = cursor.getString(lookupUriVal);
                // Skipped rows do not count toward the chunk size.
                if (TextUtils.isEmpty(lookupUri)) continue;
                String packageName = cursor.getString(packageNameVal);

                LookupItem item = parseLookupItem(packageName, lookupUri);
                if (item == null) continue;
                CallLogsChunk.add(item);

                // For example, chunkSize 3 and 7 parsed items give chunks of 3, 3 and 1. A new
                // list follows each call, so the consumer may keep the list it received.
                if (CallLogsChunk.size() >= chunkSize) {
                    consumer.accept(CallLogsChunk);
                    CallLogsChunk = new ArrayList<>();
                }
            }
            // When no row parses, the consumer is never called.
            if (!CallLogsChunk.isEmpty()) {
                consumer.accept(CallLogsChunk);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Permission denied to read call log", e);
        } catch (SQLiteException e) {
            Log.e(TAG, "Database error reading call log", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid column index", e);
        } finally {
            Binder.restoreCallingIdentity(callingIdentity);
        }
    }

    /**
     * Reads a limited number of recent VoIP call items, ordered by most recent first.
     * It queries the CallLog provider for entries of calls made via VoIP services,
     * parses the necessary information (lookup key, package name) from the lookup_uri,
     * and returns a list of all parsed items up to the specified limit.
     * @param limit The maximum total number of items to return.
     * @return A list {@link LookupItem} objects.
     */
    public List<LookupItem> readRecentVoipItems(int limit) {
        Uri dataUri = CallLog.Calls.CONTENT_URI;
        final Bundle queryArgs = new Bundle();
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, VOIP_CALL_LOG_SELECTION);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                new String[]{CallLog.Calls.DATE});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        // The limit applies to rows before parsing, so rows that fail to parse can leave fewer
        // than limit items.
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit); // Apply limit directly to query

        List<LookupItem> voipItems = new ArrayList<>();
        long callingIdentity = Binder.clearCallingIdentity();
        try (Cursor cursor = mContentResolver.query(dataUri, PROJECTION, queryArgs, null)) {
            if (cursor == null) {
                Log.w(TAG, "ContentResolver.query returned null cursor for recent VoIP CallLog items");
                // Returns an empty list here, never null. After an exception, whatever was parsed
                // before the failure is returned.
                return voipItems; 
            }

            int lookupUriColIndex = cursor.getColumnIndexOrThrow("lookup_uri");
            int subsCompNameColIndex =
                    cursor.getColumnIndexOrThrow("subscription_component_name");

            while (cursor.moveToNext()) {
                String lookupUri = cursor.getString(lookupUriColIndex);
                if (TextUtils.isEmpty(lookupUri)) {
                    continue;
                }
                String packageName = cursor.getString(subsCompNameColIndex);

                LookupItem item = parseLookupItem(packageName, lookupUri);
                if (item != null) {
                    voipItems.add(item);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Permission denied to read call log", e);
        } catch (SQLiteException e) {
            Log.e(TAG, "Database error reading call log", e);
        } catch (IllegalArgumentException e) {
             Log.e(TAG, "Invalid column index", e);
        } finally {
            Binder.restoreCallingIdentity(callingIdentity);
        }
        return voipItems;
    }

    /**
     * Parses a VoIP entry from the CallLog into a LookupItem.
     *
     * @param subscriptionComponentName The flattened phone account component name of the entry.
     * @param lookupUri The lookup_uri from the CallLog entry.
     * @return A {@link LookupItem} or null if parsing fails.
     */
    private LookupItem parseLookupItem(String subscriptionComponentName, String lookupUri) {
        String packageName = null;
        if (subscriptionComponentName != null) {
            // unflattenFromString gives null when the string has no '/'. The row is then dropped,
            // e.g. "com.example.voip/.CallService" yields package "com.example.voip".
            ComponentName cn = ComponentName.unflattenFromString(subscriptionComponentName);
            if (cn != null) {
                packageName = cn.getPackageName();
            }
        }
        // The package is checked before the lookup URI, so rows without a usable account are
        // dropped even when the URI is valid.
        if (TextUtils.isEmpty(packageName)) {
            Log.w(TAG, "Phone account component name is empty, invalid, or null");
            return null;
        }
    
        if (TextUtils.isEmpty(lookupUri)) {
            return null; // No lookup key to process
        }
    
        // Rows must pass every check in turn: content scheme, people authority, a non-null path,
        // then a persons or groups lookup prefix.
        Uri uri = Uri.parse(lookupUri);
        String scheme = uri.getScheme();
        if (!"content".equals(scheme)) {
            return null; // Not a URI we can process
        }
    
        String authority = uri.getAuthority();
        if (!isPeopleProviderAuthority(authority)) {
            return null; // Not a URI we can process
        }
        
        String path = uri.getEncodedPath();
        if (path == null) {
            return null; // Not a URI we can process
        }
    
        LookupType lookupType;
        String lookupKey;
        if (path.startsWith(PERSONS_LOOKUP_PATH_PREFIX)) {
            lookupType = LookupType.PERSON;
            // The key is everything after the prefix, trimmed below.
            lookupKey = path.substring(PERSONS_LOOKUP_PATH_PREFIX.length());
        } else if (path.startsWith(GROUPS_LOOKUP_PATH_PREFIX)) {
            lookupType = LookupType.GROUP;
            lookupKey = path.substring(GROUPS_LOOKUP_PATH_PREFIX.length());
        } else {
            Log.w(TAG, "Could not parse lookup key from URI: " + lookupUri);
            return null; // Lookup key not found
        }
        // Remove query fragment and everything after it if present
        int questionMarkIndex = lookupKey.indexOf('?');
        if (questionMarkIndex != -1) {
            lookupKey = lookupKey.substring(0, questionMarkIndex);
        }

        // Remove fragment and everything after it
        int hashIndex = lookupKey.indexOf('#');
        if (hashIndex != -1) {
            lookupKey = lookupKey.substring(0, hashIndex);
        }

        // Remove URI parameters (e.g., ";dir") and everything after
        int semicolonIndex = lookupKey.indexOf(';');
        if (semicolonIndex != -1) {
            lookupKey = lookupKey.substring(0, semicolonIndex);
        }

        // Empty when the path is just the prefix or the key started with a cut character.
        if (TextUtils.isEmpty(lookupKey)) {
            Log.w(TAG, "Lookup key is empty in URI: " + lookupUri);
            return null;
        }
        
        // Percent escapes are decoded only after cutting, e.g. "a%20b" becomes "a b".
        lookupKey = Uri.decode(lookupKey);
        if (TextUtils.isEmpty(lookupKey)) {
           Log.w(TAG, "Decoded lookup key is empty in URI: " + lookupUri);
           return null;
        }

        return new LookupItem(lookupType, lookupKey, packageName);
    }

    // Checks for com.android.people or user-specific variants like <user>@com.android.people
    private static boolean isPeopleProviderAuthority(String authority) {
        if (authority == null) {
            return false;
        }
        return authority.equals("com.android.people")
               || authority.endsWith("@com.android.people");
    }
}
