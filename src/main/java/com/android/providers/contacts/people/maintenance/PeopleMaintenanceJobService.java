/*
 * Receives the maintenance jobs from the system and hands each start and stop to a delegate, which
 * runs the work on a two-thread pool and reports completion through jobFinished. The job adapter
 * that does the work is fetched from the people content provider running in the same process. If
 * it cannot be obtained, the delegate gets null and declines every job.
 */
package com.android.providers.contacts.people.maintenance;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentProviderClient;
import android.util.Log;

import com.android.providers.contacts.people.PeopleProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeopleMaintenanceJobService extends JobService {

  private PeopleMaintenanceJobServiceDelegate mDelegate;
  private ExecutorService mExecutorService;


  @Override
  public void onCreate() {
    super.onCreate();
    mExecutorService = Executors.newFixedThreadPool(2);
    mDelegate = new PeopleMaintenanceJobServiceDelegate(
        mExecutorService,
        getJobAdapter(),
        this::jobFinished);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mExecutorService.shutdown();
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    return mDelegate.onStartJob(params);
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return mDelegate.onStopJob(params);
  }

  private PeopleMaintenanceJobAdapter getJobAdapter() {
    // try-with-resources closes the provider client on every path. getLocalContentProvider returns
    // an instance only when the provider lives in this process, and any exception here also yields
    // null.
    try (ContentProviderClient client = getContentResolver()
        .acquireContentProviderClient("com.android.people")) {
      if (client == null) {
        Log.w(TAG, "Failed to acquire ContentProviderClient for authority " +
            "com.android.people");
        return null;
      }

      PeopleProvider provider = (PeopleProvider) client.getLocalContentProvider();
      if (provider == null) {
        Log.w(TAG, "LocalContentProvider instance is null for PeopleProvider.");
        return null;
      }

      PeopleMaintenanceJobAdapter adapter = provider.getJobAdapter();
      if (adapter == null) {
        Log.w(TAG, "PeopleProvider returned null PeopleMaintenanceJobAdapter.");
      }
      return adapter;
    } catch (Exception e) {
      Log.e(TAG, "Failed to get PeopleMaintenanceJobAdapter", e);
      return null;
    }
  }

  private static final String TAG = "PeopleMaintenanceJob";
}
