/*
 * Bridges JobService callbacks to the job adapter. onStartJob runs the adapter on the executor and
 * keeps a cancellation signal per job ID, and onStopJob looks that signal up and cancels it. The
 * map is shared between the callback thread and the worker threads, so it is a concurrent map.
 */
package com.android.providers.contacts.people.maintenance;

import android.app.job.JobParameters;
import android.os.CancellationSignal;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

class PeopleMaintenanceJobServiceDelegate {
  private final Map mActiveSignals = new ConcurrentHashMap<Integer, CancellationSignal>();
  private final ExecutorService mExecutorService;
  private final PeopleMaintenanceJobAdapter mJobAdapter;
  private final JobFinishedCallback mJobFinishedCallback;

  /** Callback for {@link android.app.job.JobService#jobFinished}. */
  @FunctionalInterface
  interface JobFinishedCallback {
    void onJobFinished(JobParameters params, boolean wantsReschedule);
  }

  PeopleMaintenanceJobServiceDelegate(
    ExecutorService executorService,
    PeopleMaintenanceJobAdapter jobAdapter,
    JobFinishedCallback callback) {
    mExecutorService = executorService;
    mJobAdapter = jobAdapter;
    mJobFinishedCallback = callback;
  }

  boolean onStartJob(JobParameters params) {
    if (mJobAdapter == null) {
      Log.w(TAG, "Cannot start job " + params.getJobId() +
          ": PeopleMaintenanceJobAdapter unavailable.");
      // Return false to indicate the job cannot proceed.
      return false;
    }

    Log.i(TAG, "Starting JobService job ID: " + params.getJobId());
    // Track cancellation signal per executing job
    final CancellationSignal cancellationSignal = new CancellationSignal();
    // A second start with the same job ID replaces the stored signal, and the conditional remove
    // in the older worker then leaves the newer entry untouched.
    mActiveSignals.put(params.getJobId(), cancellationSignal);

    mExecutorService.execute(() -> {
      try {
        mJobAdapter.executeJob(params, cancellationSignal);
      } catch (Exception e) {
        Log.e(TAG, "Execution failed for job " + params.getJobId(), e);
      } finally {
        // Clean up the cancellation signal
        mActiveSignals.remove(params.getJobId(), cancellationSignal);
        // A cancelled job is not reported through jobFinished, because onStopJob has already
        // returned to the system and asked for a reschedule.
        if (cancellationSignal.isCanceled()) {
          Log.w(TAG,
              "Job " + params.getJobId() + " finished with active cancellation signal.");
        } else {
          Log.i(TAG, "Completed JobService job ID: " + params.getJobId());
          mJobFinishedCallback.onJobFinished(params, /* wantsReschedule= */ false);
        }
      }
    });

    // Return true to indicate that the job service is still doing work in a background thread
    return true;
  }

  /**
   * Removing the signal here means the worker's later conditional remove finds nothing. A stop for
   * a job with no stored signal is only logged, and true is returned in both cases.
   */
  boolean onStopJob(JobParameters params) {
    CancellationSignal cancellationSignal = (CancellationSignal)
        mActiveSignals.remove(params.getJobId());
    if (cancellationSignal != null) {
      Log.w(TAG, "Job " + params.getJobId() + " stopped by system; signaling cancellation.");
      cancellationSignal.cancel();
    } else {
      Log.w(TAG, "Job " + params.getJobId() + " stop requested, but no active signal found.");
    }

    // Return true to reschedule the job.
    return true;
  }

  private static final String TAG = "PeopleMaintenanceJob";
}
