package com.android.providers.contacts.people.maintenance;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.providers.contacts.people.core.PeopleCacheDao;
import com.android.providers.contacts.people.core.SinglePeopleDirectoryQuerier;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;
import com.android.providers.contacts.people.notification.NotificationDependencyManager;
import com.android.providers.contacts.people.prefetch.CallLogsReader;
import com.android.providers.contacts.people.prefetch.ContactsReader;
import com.android.providers.contacts.util.ManageContactsPermissionHelper;

import java.util.concurrent.ExecutorService;

/** Factory for creating a fully wired {@link PeopleMaintenanceOrchestrator}. */
public final class PeopleMaintenanceFactory {
  /**
   * This class holds only a static factory method and is never instantiated.
   */
  private PeopleMaintenanceFactory() {}

  /**
   * Creates a new {@link PeopleMaintenanceOrchestrator} with all its dependencies wired up.
   *
   * @param context the {@link Context} to use.
   * @param peopleDirectoryManager the {@link PeopleDirectoryManager} to use.
   * @param dataSource the {@link SinglePeopleDirectoryQuerier} to use for querying the data source.
   * @param notificationManager the {@link NotificationDependencyManager} to use.
   * @param callLogsReader the {@link CallLogsReader} to use for reading call logs.
   * @param contactsReader the {@link ContactsReader} to use for reading contacts.
   * @param peopleCacheDao the {@link PeopleCacheDao} to use for accessing the people cache.
   * @param executorService the {@link ExecutorService} to use for executing tasks.
   * @param TIME_TO_WAIT_TO_CHECKPOINT_DB The duration to wait before the next database checkpoint.
   * @param MIN_TIME_SINCE_LAST_HEAVY_SYNC_MILLIS The minimum time that must have passed since the
   *     last heavyweight sync.
   * @param targetCalculatorLookbackMillis The lookback period for the target calculator.
   * @param targetCalculatorMaxTargets The maximum number of targets for the target calculator.
   * @param maxBinderTransactionChunkSize The maximum size of a chunk for a binder transaction.
   * @return a new {@link PeopleMaintenanceOrchestrator}.
   */
  public static PeopleMaintenanceOrchestrator create(
      Context context,
      PeopleDirectoryManager peopleDirectoryManager,
      SinglePeopleDirectoryQuerier dataSource,
      NotificationDependencyManager notificationManager,
      CallLogsReader callLogsReader,
      ContactsReader contactsReader,
      PeopleCacheDao peopleCacheDao,
      ExecutorService executorService,
      long TIME_TO_WAIT_TO_CHECKPOINT_DB,
      long MIN_TIME_SINCE_LAST_HEAVY_SYNC_MILLIS,
      long targetCalculatorLookbackMillis,
      int targetCalculatorMaxTargets,
      int maxBinderTransactionChunkSize) {

    // The calculator checks READ_CONTACTS per package through the helper with the manage-contacts
    // fallback. The lambda captures the context for later calls.
    PeopleMaintenanceTargetCalculator targetCalculator =
        new PeopleMaintenanceTargetCalculator(
            callLogsReader,
            contactsReader,
            peopleCacheDao,
            peopleDirectoryManager,
            packageName -> ManageContactsPermissionHelper.hasPackagePermissionWithManageContactsFallback(
                context, Manifest.permission.READ_CONTACTS, packageName),
            targetCalculatorMaxTargets,
            targetCalculatorLookbackMillis);

    PeopleMaintenancePolicy policy =
        new PeopleMaintenancePolicy(MIN_TIME_SINCE_LAST_HEAVY_SYNC_MILLIS);

    // The scheduler's handler is bound to the main looper, so anything it posts runs on the main
    // thread.
    PeopleMaintenanceScheduler scheduler =
        new PeopleMaintenanceScheduler(
            context,
            new Handler(Looper.getMainLooper()),
            TIME_TO_WAIT_TO_CHECKPOINT_DB,
            maxBinderTransactionChunkSize);

    // The runner gets the same chunk size as the scheduler. Chunks built on either side then share
    // one bound.
    PeopleMaintenanceRunner runner =
        new PeopleMaintenanceRunner(
            targetCalculator,
            dataSource,
            notificationManager,
            peopleDirectoryManager,
            maxBinderTransactionChunkSize);

    // The adapter wraps the same runner and scheduler instances the orchestrator uses. Job
    // callbacks and direct calls therefore share their state.
    PeopleMaintenanceJobAdapter jobAdapter = new PeopleMaintenanceJobAdapter(runner, scheduler);

    // targetCalculator and runner are shared here as well. The executor is passed only to the
    // orchestrator.
    return new PeopleMaintenanceOrchestrator(
        policy, runner, scheduler, targetCalculator, jobAdapter, executorService);
  }
}
