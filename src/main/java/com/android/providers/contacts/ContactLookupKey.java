package com.android.providers.contacts;

/**
 * Builds a contact's lookup key: one segment for each of its raw contacts, joined by '.'. A
 * segment is the account's hash followed by 'i' and the sync source id, or, for a raw contact the
 * server has not seen yet, by 'r', the raw contact id, '-' and the normalized display name.
 */
public class ContactLookupKey {

    public static void appendToLookupKey(StringBuilder lookupKey, String accountTypeWithDataSet,
            String accountName, long rawContactId, String sourceId, String displayName) {
        if (lookupKey.length() != 0) {
            lookupKey.append('.');
        }
        lookupKey.append(Integer.toHexString(
                (accountTypeWithDataSet + "/" + accountName).hashCode()));
        if (sourceId != null && !sourceId.isEmpty()) {
            lookupKey.append('i').append(sourceId);
        } else {
            lookupKey.append('r').append(rawContactId).append('-')
                    .append(displayName == null ? "" : NameNormalizer.normalize(displayName));
        }
    }
}
