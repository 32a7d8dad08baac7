/*
 * Wraps JobScheduler to submit the people maintenance jobs, each under a fixed job ID that the job
 * adapter later switches on to choose the work to run. Package refreshes and targeted queries are
 * enqueued as work items built by MaintenanceWork, while the idle job is scheduled once with no
 * work. Every method other than the constructor first checks that the system service was obtained;
 * when it was not, the method does nothing or reports failure.
 */
package com.android.providers.contacts.people.maintenance;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.MergedDirectoryQueries;

import java.util.List;

/** JobScheduler wrapper for people maintenance jobs. */
class PeopleJobScheduler {
  final private JobScheduler mJobScheduler;
  final private ComponentName mServiceComponent;
  final private int mMaxBinderTransactionChunkSize;

  // Job for global idle sync
  static final int IDLE_JOB_ID = 201;
  // Job for refreshing single packages
  static final int PACKAGE_UNCONSTRAINED_JOB_ID = 202;
  // Job for targeted sync that doesn't require device to be in idle and charging
  static final int TARGET_UNCONSTRAINED_JOB_ID = 203;
  // Job for targeted sync which requires device to be idle and charging
  static final int TARGET_IDLE_CHARGING_JOB_ID = 204;

  /**
   * Uses the application context when one is available and falls back to the given context
   * otherwise. The service component points at PeopleMaintenanceJobService, which receives every
   * job scheduled here.
   */
  PeopleJobScheduler(Context context, int maxBinderTransactionChunkSize) {
    Context appContext = context.getApplicationContext();
    if (appContext != null) {
      context = appContext;
    }
    mJobScheduler = context.getSystemService(JobScheduler.class);
    mServiceComponent = new ComponentName(context, PeopleMaintenanceJobService.class);
    mMaxBinderTransactionChunkSize = maxBinderTransactionChunkSize;
  }

  void scheduleIdle() {
    if (mJobScheduler == null) {
      Log.e("PeopleMaintenanceSchedu", "JobScheduler service unavailable.");
      return;
    }

    // JobScheduler.schedule replaces a job with the same ID, so an idle job that is already
    // pending is left in place rather than rescheduled.
    if (mJobScheduler.getPendingJob(IDLE_JOB_ID) != null) {
      return;
    }

    int result = mJobScheduler.schedule(createJobInfo(IDLE_JOB_ID, true));
    if (result == JobScheduler.RESULT_SUCCESS) {
      Log.i("PeopleMaintenanceSchedu", "Successfully scheduled idle maintenance job.");
    } else {
      Log.e("PeopleMaintenanceSchedu", "Failed to schedule idle job: " + result);
    }
  }

  void cancelPackageRefreshes() {
    if (mJobScheduler != null) {
      mJobScheduler.cancel(PACKAGE_UNCONSTRAINED_JOB_ID);
    }
  }

  boolean enqueuePackageRefresh(String packageName) {
    if (mJobScheduler == null) {
      return false;
    }

    JobInfo info = createJobInfo(PACKAGE_UNCONSTRAINED_JOB_ID, false);
    JobWorkItem work = MaintenanceWork.packageWork(packageName);

    int result = mJobScheduler.enqueue(info, work);
    if (result != JobScheduler.RESULT_SUCCESS) {
      Log.e("PeopleMaintenanceSchedu", "Failed to enqueue package refresh for " + packageName + ": " + result);
      return false;
    }
    return true;
  }

  /**
   * Splits the targets with getChunkedQueries using the binder chunk size and enqueues each
   * resulting query as its own work item under one job ID. Only the queries the scheduler accepted
   * are returned, so a caller can compare the result with its input to find what was not enqueued.
   * A null or empty input, or a missing service, returns an empty collection.
   */
  MergedDirectoryQueries enqueueTargets(MergedDirectoryQueries targets, boolean isIdleTargets) {
    MergedDirectoryQueries enqueuedQueries = new MergedDirectoryQueries();
    if (mJobScheduler == null || targets == null || targets.isEmpty()) {
      return enqueuedQueries; // Bail and return empty work
    }

    int jobId = isIdleTargets ? TARGET_IDLE_CHARGING_JOB_ID : TARGET_UNCONSTRAINED_JOB_ID;
    JobInfo info = createJobInfo(jobId, isIdleTargets);

    for (DirectoryQuery query : (List<DirectoryQuery>) targets.getChunkedQueries(mMaxBinderTransactionChunkSize)) {
      JobWorkItem work = MaintenanceWork.queryWork(query);
      int result = mJobScheduler.enqueue(info, work);

      if (result == JobScheduler.RESULT_SUCCESS) {
        enqueuedQueries.add(query);
      } else {
        Log.e("PeopleMaintenanceSchedu", "Failed to enqueue target query " +
            query.getPackageName() + ": " + result);
      }
    }
    return enqueuedQueries;
  }

  /**
   * One flag sets both the idle and the charging constraint, so a job needs either both or
   * neither.
   */
  private JobInfo createJobInfo(int jobId, boolean requiresIdleAndCharging) {
    return new JobInfo.Builder(jobId, mServiceComponent)
        .setRequiresDeviceIdle(requiresIdleAndCharging)
        .setRequiresCharging(requiresIdleAndCharging)
        .build();
  }
}
