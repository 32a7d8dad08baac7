/*
 * Pauses contact aggregation while an external sync runs and resumes it afterwards. onReceive
 * hands each broadcast to a background task, which fetches the shared ContactAggregator from
 * HtcContactAggregatorManager. On "sync_begin" the task disables and interrupts the aggregator. On
 * "stop_sync" or "sync_end" it re-enables the aggregator and schedules a new aggregation pass.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class HTCSyncReceiver extends BroadcastReceiver {

    private static final String TAG = "HTCSyncReceiver";
    private static final boolean DEBUG = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Intent received: " + intent);

        // The aggregator calls run on an AsyncTask thread, not the receiver's main thread, and
        // onReceive returns at once.
        new ProcessMergeScheduleTask(context).execute(intent);
    }

    private static class ProcessMergeScheduleTask extends AsyncTask<Intent, Void, Void> {
        private final Context mContext;

        ProcessMergeScheduleTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Intent... params) {
            Intent intent = params[0];
            String action = intent.getAction();

            ContactAggregator mContactAggregator = HtcContactAggregatorManager.getContactAggregatorInstance();
            // When the manager has no aggregator, every action is ignored.
            if (mContactAggregator != null) {
                if (action.equals("psclient.intent.action.sync_begin")) {
                   if (DEBUG) Log.d(TAG, "---------recieve HTC_SYNC_START");
                   // It is disabled before being interrupted; only a stop or end action enables it
                   // again.
                   mContactAggregator.setEnabled(false);
                   mContactAggregator.interrupt();
                } else if (action.equals("psclient.intent.action.stop_sync")
                    || action.equals("psclient.intent.action.sync_end")) {
                   if (DEBUG) Log.d(TAG, "---------recieve HTC_SYNC_COMPLETE");
                   mContactAggregator.setEnabled(true);
                   // Scheduling happens only after re-enabling, so the new pass is requested on an
                   // enabled aggregator.
                   mergeContactAfterHTCSyncAsync(mContactAggregator);
                }
            }
            return null;
        }

        /**
         * This locks on the task instance, and each broadcast creates a new task, so it does not
         * serialize calls across broadcasts.
         */
        private synchronized void mergeContactAfterHTCSyncAsync(ContactAggregator mContactAggregator) {
            Log.v(TAG, "*************mergeContactAfterHTCSyncAsync");
            if (mContactAggregator != null)
                mContactAggregator.schedule();
        }
    }
}
