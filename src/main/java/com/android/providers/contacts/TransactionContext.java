package com.android.providers.contacts;

/**
 * What one provider transaction leaves for its end. ContactsProvider2 aggregates each raw contact
 * as it is inserted, so no raw contact of a transaction waits for its end as a new one.
 */
public class TransactionContext {
    /** Whether the raw contact waits for the end of this transaction to be aggregated. */
    public boolean isNewRawContact(long rawContactId) {
        return false;
    }
}
