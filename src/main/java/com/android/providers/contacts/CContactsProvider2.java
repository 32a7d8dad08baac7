/*
 * Extends the contacts provider so that it uses the shared COpenHelper singleton as its database
 * helper. Account checks also count the accounts that helper's adapters report as valid, not only
 * those AccountManager lists. The first verifyAccounts call creates one static listener and
 * registers it with AccountManager, and every call then feeds it the current accounts. The read
 * and write entry points wrap the parent's methods and catch disk-full errors, and most also catch
 * disk I/O errors. Most of them log and return a zero count or null, while applyBatch rethrows as
 * OperationApplicationException.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;

import com.google.android.collect.Sets;

import java.util.ArrayList;
import java.util.Set;

/*
 * Customized ContactsProvider2
 *
 */
public class CContactsProvider2 extends ContactsProvider2 {
    private static final String TAG = "CContactsProvider2";

    @Override
    protected ContactsDatabaseHelper getDatabaseHelper(final Context context) {
        // Returns the process-wide helper, so the provider and the account listener built in
        // verifyAccounts work on the same instance and the same valid-account set.
        return COpenHelper.getInstance(context);
    }

    /**
     * Static, so it outlives any single provider instance; only the provider that first calls
     * verifyAccounts is bound into the listener.
     */
    private static ValidAccountManager mValidAccountManager = null;
    /**
     * Joins the accounts AccountManager reports with the accounts gathered by the helper's
     * adapters and hands the union to the provider, so the provider treats both groups as valid.
     */
    private static class ValidAccountManager implements OnAccountsUpdateListener {
        final int SAFE = 0;
        final int YELLOW_ALERT = 1;
        final int RED_ALERT = 2;
        private int LOW_SPACE_STATE = 0;
        private ContactsProvider2 mProvider;
        private COpenHelper mOpenHelper;

        private static ValidAccountManager mInstance = null;
        private ValidAccountManager(final ContactsProvider2 provider, final COpenHelper openHelper) {
            mProvider = provider;
            mOpenHelper = openHelper;
        }

        /**
         * Rejects null arguments on every call, but builds the instance only on the first call;
         * later calls return that instance and ignore the provider and helper they pass.
         */
        public static ValidAccountManager getAccountListenerManager(final ContactsProvider2 provider, final COpenHelper openHelper) {
            if (provider == null || openHelper == null) {
                throw new IllegalArgumentException("null provider or db openhelper is not allowed !");
            }

            if (mInstance == null)
                mInstance = new ValidAccountManager(provider, openHelper);
            return mInstance;
        }

        public void onAccountsUpdated(Account[] accounts) {
            // Each account is copied into a new Account with the same name and type, and Account
            // equality uses name and type, so an account reported by both sources ends up in the
            // set once.
            final Set<Account> validAccounts = Sets.newHashSet();
            for (final Account account : accounts) {
                validAccounts.add(new Account(account.name, account.type));
            }
            // This holds only what COpenHelper.onOpen has added so far, so before the database is
            // first opened it adds nothing.
            validAccounts.addAll(mOpenHelper.getValidAccounts());

            final Account[] validAccountsArray = validAccounts.toArray(new Account[validAccounts.size()]);
            // The merged array goes to the provider's own account handling, not back to
            // AccountManager.
            mProvider.onAccountsUpdated(validAccountsArray);
        }
    }

    @Override
    protected void verifyAccounts() {
        // Registers only once; updateImmediately is false because the line after this block
        // already pushes the current accounts on every call, including the first.
        if (mValidAccountManager == null) {
            mValidAccountManager = ValidAccountManager.getAccountListenerManager(this, COpenHelper.getInstance(getContext()));
            AccountManager.get(getContext()).addOnAccountsUpdatedListener(mValidAccountManager, null, /*updateImmediately*/false);
        }
        mValidAccountManager.onAccountsUpdated(AccountManager.get(getContext()).getAccounts());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A full disk is logged and yields 0, which the caller sees the same as a delete that
        // matched no rows.
        int deleteNum = 0;
        try {
            deleteNum = super.delete(uri, selection, selectionArgs);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, "Catch Exception: ", fe);
        }
        return deleteNum;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Unlike the other wrappers, both disk errors reach the caller here, wrapped in
        // OperationApplicationException with the SQLite exception kept as the cause.
        ContentProviderResult[] result = null;
        try {
            result = super.applyBatch(operations);
        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, " ", e);
            throw new OperationApplicationException("Disk I/O error while applying batch", e);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, " ", fe);
            throw new OperationApplicationException("Storage full while applying batch", fe);
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Either disk error is logged and reported as 0 rows inserted.
        int result = 0;
        try {
            result = super.bulkInsert(uri, values);
        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, " ", e);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, " ", fe);
        }
        return result;
    }

    @Override
    protected int deleteInTransaction(final Uri uri, final String selection, final String[] selectionArgs) {
        // Either disk error is logged and the method returns 0 instead of throwing.
        int result = 0;
        try {
            result = super.deleteInTransaction(uri, selection, selectionArgs);
        } catch (SQLiteDiskIOException e) {
            Log.w(TAG, e);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, fe);
        }
        return result;
    }

    @Override
    protected Uri insertInTransaction(final Uri uri, final ContentValues values) {
        // On either disk error the method returns a null Uri.
        Uri result = null;
        try {
            result = super.insertInTransaction(uri, values);
        } catch (SQLiteDiskIOException e) {
            Log.w(TAG, e);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, fe);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // On either disk error the caller receives a null cursor, so callers must handle null.
        Cursor result = null;
        try {
            result = super.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteDiskIOException e) {
            Log.w(TAG, e);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, fe);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only a full disk is caught here; a disk I/O error still propagates to the caller.
        Uri insertionUri = null;
        try {
            insertionUri = super.insert(uri, values);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, "Catch Exception: ", fe);
        }
        return insertionUri;
    }

    @Override
    protected int updateInTransaction(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        // Either disk error is logged and reported as 0 rows updated.
        int result = 0;
        try {
            result = super.updateInTransaction(uri, values, selection, selectionArgs);
        } catch (SQLiteDiskIOException e) {
            Log.w(TAG, e);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, fe);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
        // Only a full disk is caught and reported as 0 rows updated; other SQLite errors
        // propagate.
        int updateNum = 0;
        try {
            updateNum = super.update(uri, values, selection, selectionArgs);
        } catch (SQLiteFullException fe) {
            Log.w(TAG, "Catch Exception: ", fe);
        }
        return updateNum;
    }
}
