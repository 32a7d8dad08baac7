/*
 * Watches the contacts provider and the call log through the content resolver and turns bursts of
 * change notifications into single, delayed sync requests on the maintenance orchestrator. Both
 * observers receive onChange on a private handler thread, where each change cancels the pending
 * runnable for its source and posts it again, so the orchestrator is called only once the debounce
 * window passes with no further change. startObserving and stopObserving toggle registration under
 * the instance lock, and shutdown stops observation before ending the thread.
 */
package com.android.providers.contacts.people.prefetch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.providers.contacts.people.maintenance.PeopleMaintenanceOrchestrator;

/**
 * Observes {@link ContactsContract#AUTHORITY_URI} (CP2) and {@link CallLog.Calls#CONTENT_URI}
 * changes and debounces them before requesting a {@link PeopleMaintenanceOrchestrator} sync.
 */
public class PeopleChangeObserver {

    private static final String TAG = "PeopleChangeObserver";

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final PeopleMaintenanceOrchestrator mOrchestrator;
    private final HandlerThread mHandlerThread;
    /**
     * Bound to the private thread's looper: both observers dispatch onChange here and every
     * debounce runnable is posted here, so the syncs run off the caller's thread.
     */
    final Handler mHandler;
    /**
     * Each change restarts this delay; with 500 ms, changes at 0, 300 and 700 ms give one sync at
     * about 1200 ms.
     */
    final long mContentChangesDebounceMs;

    final Runnable mOnContactsChangeRunnable;
    final Runnable mOnCallLogChangeRunnable;

    /**
     * Read and written only inside the synchronized start and stop methods, so repeated calls to
     * either are no-ops and the observers are never registered twice.
     */
    private boolean mRegistered = false;

    private final ContentObserver mContactsObserver;
    private final ContentObserver mCallLogObserver;

    public PeopleChangeObserver(
            Context context,
            PeopleMaintenanceOrchestrator orchestrator,
            long debounceMs) {

        mContext = context;
        mContentResolver = context.getContentResolver();
        mOrchestrator = orchestrator;
        mContentChangesDebounceMs = debounceMs;

        mHandlerThread = new HandlerThread("PeopleChangeObserverThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mOnContactsChangeRunnable = () -> {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Debounced change triggered. Requesting global sync.");
            }

            mOrchestrator.requestGlobalSync();
        };

        mOnCallLogChangeRunnable = () -> {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Debounced call log change triggered. Requesting sync for call log changes.");
            }

            mOrchestrator.requestSyncForCallLogChanges();
        };

        mContactsObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Contacts changed (uri=" + uri + ")");
                }

                // Removing before reposting restarts the window instead of queuing a second sync;
                // contacts and call-log runnables are separate, so a call-log change never delays
                // a contacts sync.
                mHandler.removeCallbacks(mOnContactsChangeRunnable);
                mHandler.postDelayed(mOnContactsChangeRunnable, mContentChangesDebounceMs);
            }
        };

        mCallLogObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Call log changed (uri=" + uri + ")");
                }

                mHandler.removeCallbacks(mOnCallLogChangeRunnable);
                mHandler.postDelayed(mOnCallLogChangeRunnable, mContentChangesDebounceMs);
            }
        };
    }

    /**
     * Start listening for changes to CP2 and Call Log.
     */
    public synchronized void startObserving() {
        if (mRegistered) {
            return;
        }

        // With descendants included, changes to any URI under the authority, such as a single
        // contact row, reach this observer.
        mContentResolver.registerContentObserver(
                ContactsContract.AUTHORITY_URI,
                /* notifyForDescendants= */ true,
                mContactsObserver);

        mContentResolver.registerContentObserver(
                CallLog.Calls.CONTENT_URI,
                /* notifyForDescendants= */ true,
                mCallLogObserver);

        mRegistered = true;

        Log.i(TAG, "Started observing CP2 and Call Log changes.");
    }

    /**
     * Stop listening for changes to CP2 and Call Log.
     */
    public synchronized void stopObserving() {
        if (!mRegistered) {
            return;
        }

        mContentResolver.unregisterContentObserver(mContactsObserver);
        mContentResolver.unregisterContentObserver(mCallLogObserver);

        // Drops any sync still waiting in its debounce window so none fires after observation
        // stops.
        mHandler.removeCallbacks(mOnContactsChangeRunnable);
        mHandler.removeCallbacks(mOnCallLogChangeRunnable);

        mRegistered = false;

        Log.i(TAG, "Stopped observing CP2 and Call Log changes.");
    }

    /**
     * Cleanup resources.
     */
    public void shutdown() {
        // Unregistering first stops new notifications; quitSafely then runs messages already due
        // but discards delayed ones.
        stopObserving();
        mHandlerThread.quitSafely();
    }
}
