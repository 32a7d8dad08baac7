/*
 * Reassigns every row of the accounts table that has the legacy account type to the current
 * contacts account type and name. onReceive checks the broadcast action and that a contacts
 * account exists, then migrateContacts looks up that account's name and does one SQL update.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

public class ContactsMigrationReceiver extends BroadcastReceiver {

    private static final String MIGRATE_LEGACY_CONTACTS_ACTION = "com.amazon.dp.contacts.action.MIGRATE_LEGACY_CONTACTS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( MIGRATE_LEGACY_CONTACTS_ACTION .equals(intent.getAction())) {

            Account[] amazonContactAccounts = AccountManager.get(context).getAccountsByType(Constants.AMAZON_CONTACTS_ACCOUNT_TYPE);

            // With no contacts account on the device there is no target to move rows to, so the
            // broadcast is ignored.
            if (amazonContactAccounts.length <= 0) {
                return;
            }
            migrateContacts(context);
        }
    }

    private void migrateContacts(Context context) {
        String accountName = getContactsAccountName(context);

        if (accountName == null) {
            return;
        }

        ContactsDatabaseHelper helper = ContactsDatabaseHelper.getInstance(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        // Move legacy Amazon accounts over to the contacts account
        db.execSQL("UPDATE accounts SET account_type = ?, account_name = ?"
                + "  WHERE account_type = ?;",
                new Object[] {Constants.AMAZON_CONTACTS_ACCOUNT_TYPE, accountName, Constants.LEGACY_AMAZON_ACCOUNT_TYPE});
    }

    private String getContactsAccountName(Context context) {
        Account[] contactsAccounts = AccountManager.get(context).getAccountsByType(Constants.AMAZON_CONTACTS_ACCOUNT_TYPE);
        // Only the first account of the type is used; this is reached only after onReceive has
        // found at least one.
        return contactsAccounts[0] != null ? contactsAccounts[0].name : null;
    }

}
