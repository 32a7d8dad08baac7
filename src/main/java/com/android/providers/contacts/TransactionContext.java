package com.android.providers.contacts;

import java.util.HashSet;
import java.util.Set;

/**
 * What one provider transaction has done so far: the raw contacts it inserted.
 */
public class TransactionContext {
    private final Set<Long> mInsertedRawContacts = new HashSet<>();

    public void rawContactInserted(long rawContactId) {
        mInsertedRawContacts.add(rawContactId);
    }

    /** Whether the raw contact was inserted in this transaction. */
    public boolean isNewRawContact(long rawContactId) {
        return mInsertedRawContacts.contains(rawContactId);
    }
}
