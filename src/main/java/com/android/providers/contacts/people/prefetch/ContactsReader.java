package com.android.providers.contacts.people.prefetch;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads contact data from the Android ContentResolver.
 */
public class ContactsReader {
    private static final String TAG = "ContactsReader";
    /**
     * The order matters: the normalized number is tried first, and the raw number is the fallback.
     */
    private static final String[] PHONE_PROJECTION = {
            Phone.NORMALIZED_NUMBER,
            Phone.NUMBER,
    };
    private static final String[] EMAIL_PROJECTION = {
            Email.ADDRESS,
    };

    private final ContentResolver mContentResolver;

    public ContactsReader(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Reads non-empty phone number strings, preferring the normalized number, orders them by the
     * 'starred' status of the contact, and invokes the provided consumer with lists containing a
     * maximum of chunkSize items.
     *
     * @param chunkSize The maximum number of items per list. Must be greater than 0.
     * @param consumer  A consumer that accepts a List of phone number Strings.
     *                  The consumer may be called multiple times if there are more phone numbers
     *                  than chunkSize.
     * @throws IllegalArgumentException if chunkSize is not greater than 0.
     */
    public void readPhones(int chunkSize, Consumer<List<String>> consumer) {
        readData(Phone.CONTENT_URI, PHONE_PROJECTION, chunkSize, consumer);
    }

    /**
     * Reads non-empty email address strings, orders them by the 'starred' status of the
     * contact, and invokes the provided consumer with lists containing a maximum of chunkSize
     * items.
     *
     * @param chunkSize The maximum number of items per list. Must be greater than 0.
     * @param consumer  A consumer that accepts a List of email address Strings.
     *                  The consumer may be called multiple times if there are more emails than
     *                  chunkSize.
     * @throws IllegalArgumentException if chunkSize is not greater than 0.
     */
    public void readEmails(int chunkSize, Consumer<List<String>> consumer) {
        readData(Email.CONTENT_URI, EMAIL_PROJECTION, chunkSize, consumer);
    }

    /**
     * Queries and processes data from the specified ContactsContract.CommonDataKinds URI.
     * It sorts results by the 'starred' status (descending, so starred first), takes the first
     * non-empty projected column of each row, and invokes the provided consumer with lists
     * containing a maximum of chunkSize items.
     *
     * @param dataUri         The URI to query (e.g., Phone.CONTENT_URI, Email.CONTENT_URI).
     * @param projection      The columns to retrieve. PHONE_PROJECTION or EMAIL_PROJECTION.
     * @param chunkSize       The maximum number of items per list. Must be greater than 0.
     * @param consumer        A consumer that accepts a List of Strings (phone numbers or emails).
     * @throws IllegalArgumentException if chunkSize is not greater than 0.
     */
    private void readData(Uri dataUri, String[] projection, int chunkSize,
                          Consumer<List<String>> consumer) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be greater than 0");
        }

        // Sort by STARRED status in descending order (1 before 0).
        Bundle queryArgs = new Bundle();
        // Only starred status is sorted. Order among equally starred rows is whatever the provider
        // returns. A contact with several rows yields several items, and duplicates are kept.
        queryArgs.putStringArray(
                ContentResolver.QUERY_ARG_SORT_COLUMNS,
                new String[]{RawContacts.STARRED}
        );
        queryArgs.putInt(
                ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
        );

        // The query runs with this process's identity, not the binder caller's. The finally block
        // restores it on every exit.
        long callingIdentity = Binder.clearCallingIdentity();
        try (Cursor cursor = mContentResolver.query(dataUri, projection, queryArgs, null)) {
            if (cursor == null) {
                Log.w(TAG, "ContentResolver.query returned null cursor for URI: " + dataUri);
                return;
            }

            int[] columnIndices = new int[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Throws IllegalArgumentException for a missing column. The catch below logs it,
                // and the consumer is never called.
                columnIndices[i] = cursor.getColumnIndexOrThrow(projection[i]);
            }

            List<String> currentChunk = new ArrayList<>();

            while (cursor.moveToNext()) {
                // Use the first non-empty column of the row.
                String data = null;
                // If every column is empty, data keeps the last column's value, so emptiness is
                // checked again below. A row with a null normalized number and a set number yields
                // the number.
                for(int idx : columnIndices) {
                    data = cursor.getString(idx);
                    if (TextUtils.isEmpty(data)) continue;
                    else break;
                }

                if (TextUtils.isEmpty(data)) continue;
                currentChunk.add(data);
                // For example, chunkSize 2 and 5 items give chunks of 2, 2 and 1. A new list
                // follows each call, so the consumer may keep the list it received.
                if (currentChunk.size() >= chunkSize) {
                    consumer.accept(currentChunk);
                    currentChunk = new ArrayList<>();
                }
            }

            // When no row has data, the consumer is never called.
            if (!currentChunk.isEmpty()) {
                consumer.accept(currentChunk);
            }

        } catch (SecurityException e) {
            Log.e(TAG, "Permission denied to read data for URI: " + dataUri, e);
        } catch (SQLiteException e) {
            Log.e(TAG, "Database error reading data for URI: " + dataUri, e);
        } catch (IllegalArgumentException e) {
            // Catches errors from getColumnIndexOrThrow
            Log.e(TAG, "Invalid column index for URI: " + dataUri, e);
        } finally {
            Binder.restoreCallingIdentity(callingIdentity);
        }
    }
}
