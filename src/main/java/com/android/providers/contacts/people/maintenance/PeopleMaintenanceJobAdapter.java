package com.android.providers.contacts.people.maintenance;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.os.CancellationSignal;
import android.util.Log;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.MergedDirectoryQueries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Translates framework {@link JobParameters} into maintenance runner commands. */
public class PeopleMaintenanceJobAdapter {
  private static final String TAG = "PeopleMaintenanceJobA";
  private final PeopleMaintenanceRunner mRunner;
  private final PeopleMaintenanceScheduler mScheduler;

  PeopleMaintenanceJobAdapter(PeopleMaintenanceRunner runner, PeopleMaintenanceScheduler scheduler) {
    mRunner = runner;
    mScheduler = scheduler;
  }

  /**
   * Executes the given job by routing it to the appropriate maintenance runner method.
   * Blocks until the operation completes or is cancelled.
   *
   * @param params the job parameters containing the job ID and any work items.
   * @param cancellationSignal a signal to cancel the operation.
   */
  public void executeJob(JobParameters params, CancellationSignal cancellationSignal) {
    // Both target job IDs share one batch path. An unknown ID is only logged and returns normally,
    // so the caller still treats the job as done.
    switch (params.getJobId()) {
      case PeopleJobScheduler.IDLE_JOB_ID -> processGlobalSyncJob(params, cancellationSignal);
      case PeopleJobScheduler.PACKAGE_UNCONSTRAINED_JOB_ID ->
          processPackageJobs(params, cancellationSignal);
      case PeopleJobScheduler.TARGET_UNCONSTRAINED_JOB_ID,
              PeopleJobScheduler.TARGET_IDLE_CHARGING_JOB_ID ->
          processTargetedSyncJobs(params, cancellationSignal);
      default -> Log.e(TAG, "Unknown job ID: " + params.getJobId());
    }
  }

  /**
   * The idle job carries no work items, so nothing is dequeued or completed here.
   */
  private void processGlobalSyncJob(JobParameters params, CancellationSignal cancellationSignal) {
    int jobId = params.getJobId();
    // Notify the scheduler that a global sync starts; no specific package or targets.
    mScheduler.notifyWorkStarted(jobId, null, null);
    try {
      // Pending package refreshes are cancelled before the idle maintenance runs.
      mScheduler.cancelPackageRefreshes();
      mRunner.executeIdleMaintenance(cancellationSignal);
    } catch (Exception e) {
      Log.e(TAG, "Global idle maintenance crashed; isolating fault.", e);
    }
  }

  private void processPackageJobs(JobParameters params, CancellationSignal cancellationSignal) {
    // A LinkedHashMap keeps packages in first-seen order. Duplicate requests for the same package
    // collapse into one run, and all their items are completed together.
    Map<String, List<JobWorkItem>> workItemsByPackage = new LinkedHashMap<>();

    // 1. Drain the work items from the framework queue into a memory bucket
    while (!cancellationSignal.isCanceled()) {
      JobWorkItem workItem = params.dequeueWork();
      if (workItem == null) {
        break; // Queue drained
      }

      String pkg = MaintenanceWork.getPackage(workItem);
      if (pkg != null) {
        workItemsByPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).add(workItem);
      } else {
        Log.w(TAG, "Expected PACKAGE work item, got invalid or null package; completing immediately.");
        // Unreadable items are completed right away so they are not delivered again.
        params.completeWork(workItem);
      }
    }

    // Returning with nothing to do still counts as a finished job for the caller.
    if (workItemsByPackage.isEmpty()) {
      Log.w(TAG, "Package job " + params.getJobId() + " dequeued 0 valid package work items.");
      return;
    }

    // 2. Process the bucketed packages one by one
    for (Map.Entry<String, List<JobWorkItem>> entry : workItemsByPackage.entrySet()) {
      if (cancellationSignal.isCanceled()) {
        Log.w(TAG, "Package job " + params.getJobId() + " canceled; skipping remaining packages.");
        break;
      }

      String pkg = entry.getKey();
      List<JobWorkItem> queuedWork = entry.getValue();

      if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG,
          "Executing package maintenance for: " + pkg + " with " + queuedWork.size() + " work items.");
      try {
        // The scheduler is told about each package just before that package runs.
        mScheduler.notifyWorkStarted(params.getJobId(), pkg, null);
        mRunner.executePackageMaintenance(pkg, cancellationSignal);
      } catch (Exception e) {
        Log.e(TAG, "Sync crashed for package " + pkg + "; isolating fault.", e);
      } finally {
        // 3. Ack the work ONLY if the task actually finished or crashed
        if (!cancellationSignal.isCanceled()) {
          queuedWork.forEach(params::completeWork);
        } else {
          Log.w(TAG, "Job " + params.getJobId() + " canceled; leaving work items uncompleted.");
        }
      }
    }
  }

  private void processTargetedSyncJobs(JobParameters params, CancellationSignal cancellationSignal) {
    // All valid queries are merged into one batch and run with a single runner call.
    MergedDirectoryQueries directoryQueries = new MergedDirectoryQueries();
    List<JobWorkItem> dequeuedWork = new ArrayList<>();

    // 1. Drain the work items from the framework queue and build the batch
    while (!cancellationSignal.isCanceled()) {
      JobWorkItem workItem = params.dequeueWork();
      if (workItem == null) {
        break; // Queue drained
      }

      DirectoryQuery query = MaintenanceWork.getQuery(workItem);
      if (query != null) {
        directoryQueries.add(query);
        dequeuedWork.add(workItem);
      } else {
        Log.w(TAG, "Expected TARGET work item, got invalid or null query; completing immediately.");
        params.completeWork(workItem);
      }
    }

    // Emptiness is judged by the collected work items: every valid item added one query.
    if (dequeuedWork.isEmpty()) {
      Log.w(TAG, "Targeted sync job " + params.getJobId() + " dequeued 0 valid target work items.");
      return;
    }

    // The two counts can differ, since the merged batch may hold fewer targets than the number of
    // work items.
    if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Executing targeted sync for " + dequeuedWork.size() + " work items across " +
        directoryQueries.size() + " targets.");

    try {
      mScheduler.notifyWorkStarted(params.getJobId(), null, directoryQueries);
      mRunner.executeTargetedSync(directoryQueries, cancellationSignal);
    } catch (Exception e) {
      Log.e(TAG, "Targeted sync batch crashed; isolating fault.", e);
    } finally {
      // 2. Ack the entire batch ONLY if the task actually finished or crashed
      if (!cancellationSignal.isCanceled()) {
        dequeuedWork.forEach(params::completeWork);
      } else {
        Log.w(TAG, "Job " + params.getJobId() + " canceled; leaving " +
            dequeuedWork.size() + " work items uncompleted.");
      }
    }
  }
}
