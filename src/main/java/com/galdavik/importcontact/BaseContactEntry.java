/*
 * Base for committing parsed vCard entries into the contacts provider under a chosen account. It
 * keeps the context, resolver and account, a list of created URIs, a cancel flag and a batch size
 * that depends on whether the import runs in the background. Progress and imported counts go to an
 * optional listener. pushIntoContentResolver sends a built operation list as one batch and reports
 * the first result's URI, or null on any failure.
 */
package com.galdavik.importcontact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.vcard.VCardEntryCommitter;

import java.util.ArrayList;

public class BaseContactEntry extends VCardEntryCommitter {
    private static final String TAG = "BaseContactEntry";
    protected final Context mContext;
    protected final ContentResolver mContentResolver;
    protected final ArrayList<Uri> mCreatedUris = new ArrayList<Uri>();
    /**
     * Set only by onCancel; it is never cleared here.
     */
    protected boolean mbCanceled = false;
    protected final Account mAccount;
    private UpdateUiListener mOnImportListener;
    protected boolean mIsBackround = false;
    /**
     * Default of 60 matches the foreground setting in setIsBackground.
     */
    protected int mBatchSize = 60;
    /**
     * Not created here; it stays null until something assigns it.
     */
    protected ArrayList<ContentProviderOperation> mOperationList;

    public BaseContactEntry(Context context, Account account) {
        super(context.getContentResolver());
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mAccount = account;
    }

    public void setImportListener(UpdateUiListener listener) {
        mOnImportListener = listener;
    }

    public void setIsBackground(boolean isBackground) {
        mIsBackround = isBackground;
        // Example: true gives batches of 20, false gives 60.
        mBatchSize = isBackground ? 20 : 60;
    }

    public void onCancel() {
        mbCanceled = true;
    }

    /**
     * With no listener set, progress messages are dropped.
     */
    protected void onIncreaseProgressMsg(String name, int progress) {
        if (mOnImportListener != null) {
            mOnImportListener.onProgressMsg(name, progress);
        }
    }

    protected void onIncreaseImportedCountMsg(int importedCount) {
        if (mOnImportListener != null) {
            mOnImportListener.onIncreaseImportedCountMsg(importedCount);
        }
    }

    /**
     * Applies all operations as one batch to the contacts authority and returns the URI of the
     * first result.
     */
    protected Uri pushIntoContentResolver(ArrayList<ContentProviderOperation> operationList) {
        try {
            ContentProviderResult[] results = mContentResolver.applyBatch(
                    ContactsContract.AUTHORITY, operationList);
            // Null or empty results, or a null first entry, give null instead of an index or null
            // pointer error.
            if (results == null || results.length == 0 || results[0] == null) {
                return null;
            }
            return results[0].uri;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException e = " + e);
            return null;
        } catch (OperationApplicationException e) {
            Log.e(TAG, "OperationApplicationException e = " + e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception e = " + e);
            return null;
        }
    }
}
