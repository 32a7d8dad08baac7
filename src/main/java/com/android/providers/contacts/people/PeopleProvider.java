/*
 * Implements a read-only ContentProvider whose work is done by PeopleProviderDelegate. onCreate
 * builds the cache DAO, directory manager, querier, notification manager, maintenance orchestrator
 * and dispatcher, gives them one single-thread scheduled executor, and hands everything to the
 * delegate. query, refresh and call first resolve the calling package, throw SecurityException
 * when it cannot be found, and then forward the request with that package name. The
 * selection-string query and the insert, update and delete methods always throw, and shutdown
 * stops the delegate before the executor it shares.
 */
package com.android.providers.contacts.people;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import com.android.providers.contacts.people.core.PeopleCacheDao;
import com.android.providers.contacts.people.core.PeopleDirectoryQueryDispatcher;
import com.android.providers.contacts.people.core.SinglePeopleDirectoryQuerier;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceFactory;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceJobAdapter;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceOrchestrator;
import com.android.providers.contacts.people.notification.NotificationDependencyManager;
import com.android.providers.contacts.people.prefetch.CallLogsReader;
import com.android.providers.contacts.people.prefetch.ContactsReader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The ContentProvider for people-related data. */
public class PeopleProvider extends ContentProvider {

  private static final String TAG = "PeopleProvider";

  private PeopleProviderDelegate mDelegate;
  /**
   * Single-threaded, created in onCreate, shared by the orchestrator and the delegate, and stopped
   * in shutdown.
   */
  private ScheduledExecutorService mDirectoryExecutor;
  /**
   * Stays null until onCreate has run.
   */
  private PeopleMaintenanceJobAdapter mJobAdapter;

  @Override
  public boolean onCreate() {
    if (Log.isLoggable(TAG, Log.INFO)) {
      Log.i(TAG, "PeopleProvider.onCreate called");
    }
    // Throws NullPointerException if the provider has no context yet, before any component is
    // built.
    Context context = Objects.requireNonNull(getContext());
    mDirectoryExecutor = Executors.newSingleThreadScheduledExecutor();

    // Base components
    PeopleCacheDao cacheDao = PeopleCacheDao.getInstance(context);
    PeopleDirectoryManager directoryManager = new PeopleDirectoryManager(context, cacheDao);
    SinglePeopleDirectoryQuerier querier =
        new SinglePeopleDirectoryQuerier(context, directoryManager, cacheDao);
    NotificationDependencyManager notificationDM =
        new NotificationDependencyManager(context.getContentResolver(), 500);

    // The cooldown and TTL are fixed constants from PeopleProviderDefaults, read once here.
    PeopleMaintenanceOrchestrator orchestrator =
        PeopleMaintenanceFactory.create(
            context,
            directoryManager,
            querier,
            notificationDM,
            new CallLogsReader(context.getContentResolver()),
            new ContactsReader(context.getContentResolver()),
            cacheDao,
            mDirectoryExecutor,
            500L,
            PeopleProviderDefaults.REFRESH_COOLDOWN_MS,
            PeopleProviderDefaults.CACHE_TTL_MS,
            200,
            500);

    PeopleDirectoryQueryDispatcher dispatcher =
        new PeopleDirectoryQueryDispatcher(querier, notificationDM, orchestrator);

    mJobAdapter = orchestrator.getJobAdapter();

    // The two debounce delays are passed as method references rather than values, so each call
    // reads DeviceConfig at that moment.
    mDelegate =
        new PeopleProviderDelegate(
            context,
            directoryManager,
            querier,
            notificationDM,
            cacheDao,
            dispatcher,
            orchestrator,
            mDirectoryExecutor,
            PeopleProviderDefaults::getDiscoverDirectoriesDebounceDelayMs,
            PeopleProviderDefaults::getContentChangesDebounceMs);

    // The provider reports whatever the delegate's own initialization returns.
    return mDelegate.onCreate();
  }

  @Override
  public void shutdown() {
    Log.i(TAG, "PeopleProvider.shutdown called");
    // The delegate is shut down before the executor it was given.
    super.shutdown();
    if (mDelegate != null) {
      mDelegate.shutdown();
    }
    if (mDirectoryExecutor != null) {
      mDirectoryExecutor.shutdown();
    }
    try {
      if (mDirectoryExecutor != null) {
        // Waits up to one second for queued tasks, then calls shutdownNow to interrupt whatever
        // remains.
        if (!mDirectoryExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
          mDirectoryExecutor.shutdownNow();
        }
      }
    } catch (InterruptedException e) {
      Log.w(TAG, "Interrupted while awaiting executor shutdown", e);
      if (mDirectoryExecutor != null) {
        mDirectoryExecutor.shutdownNow();
      }
      // Restores the interrupt flag so code higher up the stack can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    // Only the Bundle-based overload is served.
    throw new UnsupportedOperationException(
        "Use query with Bundle arguments (query(Uri, String[], Bundle, CancellationSignal))"
            + " instead.");
  }

  private String getCallingPackageOrSelf() {
    String callingPackage = getCallingPackage();
    // getCallingPackage is null and the caller is this same process, so the call is treated as
    // coming from the provider's own package; a caller in another process with no package stays
    // null.
    if (callingPackage == null && Binder.getCallingPid() == android.os.Process.myPid()) {
      Context context = getContext();
      callingPackage = (context != null) ? context.getPackageName() : null;
    }
    return callingPackage;
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
    String callingPackage = getCallingPackageOrSelf();
    if (callingPackage == null) {
      Log.e(TAG, "query() failed: cannot resolve calling package name");
      // The request is rejected instead of being forwarded with a null package.
      throw new SecurityException("Cannot resolve calling package name.");
    }
    return mDelegate.query(callingPackage, uri, projection, queryArgs, cancellationSignal);
  }

  @Override
  public boolean refresh(Uri uri, Bundle args, CancellationSignal cancellationSignal) {
    String callingPackage = getCallingPackageOrSelf();
    if (callingPackage == null) {
      Log.e(TAG, "refresh() failed: cannot resolve calling package name");
      throw new SecurityException("Cannot resolve calling package name.");
    }
    return mDelegate.refresh(callingPackage, uri, args, cancellationSignal);
  }

  @Override
  public String getType(Uri uri) {
    // getType does not need a calling package and goes straight to the delegate.
    return mDelegate.getType(uri);
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    String callingPackage = getCallingPackageOrSelf();
    if (callingPackage == null) {
      Log.e(TAG, "call() failed: cannot resolve calling package name");
      throw new SecurityException("Cannot resolve calling package name.");
    }
    return mDelegate.call(callingPackage, method, arg, extras);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The provider is read-only, so insert, delete and update all throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    // A dump taken before onCreate prints nothing.
    if (mDelegate != null) {
      mDelegate.dump(fd, writer, args);
    }
  }

  /** Returns the job adapter. */
  public PeopleMaintenanceJobAdapter getJobAdapter() {
    // Returns null if called before onCreate.
    return mJobAdapter;
  }
}
