package com.android.providers.contacts.people;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Process;
import android.telecom.TelecomManager;
import android.util.Log;

import com.android.providers.contacts.people.core.DirectoryQuery;
import com.android.providers.contacts.people.core.PeopleCacheDao;
import com.android.providers.contacts.people.core.PeopleDirectoryQueryDispatcher;
import com.android.providers.contacts.people.core.PeopleProviderUriType;
import com.android.providers.contacts.people.core.QueryArgsUtil;
import com.android.providers.contacts.people.core.SinglePeopleDirectoryQuerier;
import com.android.providers.contacts.people.directory.PeopleDirectoryManager;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceOrchestrator;
import com.android.providers.contacts.people.notification.NotificationDependencyManager;
import com.android.providers.contacts.people.prefetch.PeopleChangeObserver;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Does the work of {@link PeopleProvider} on the components the provider builds. */
public class PeopleProviderDelegate {
    private static final String TAG = "PeopleProviderDelegate";

    private final Context mContext;
    private final PeopleDirectoryManager mDirectoryManager;
    private final SinglePeopleDirectoryQuerier mQuerier;
    private final PeopleDirectoryQueryDispatcher mDispatcher;
    private final PeopleMaintenanceOrchestrator mOrchestrator;
    private final ScheduledExecutorService mExecutor;
    private final LongSupplier mDiscoverDirectoriesDebounceMs;
    private final LongSupplier mContentChangesDebounceMs;

    private PeopleChangeObserver mChangeObserver;
    private PeopleDumpsysHelper mDumpsysHelper;
    // Guarded by this.
    private ScheduledFuture<?> mPendingDiscovery;

    /** An installed, changed or removed package may add or drop a directory. */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleDirectoryDiscovery();
        }
    };

    public PeopleProviderDelegate(
            Context context,
            PeopleDirectoryManager directoryManager,
            SinglePeopleDirectoryQuerier querier,
            NotificationDependencyManager notificationDependencyManager,
            PeopleCacheDao cacheDao,
            PeopleDirectoryQueryDispatcher dispatcher,
            PeopleMaintenanceOrchestrator orchestrator,
            ScheduledExecutorService executor,
            LongSupplier discoverDirectoriesDebounceMs,
            LongSupplier contentChangesDebounceMs) {
        mContext = context;
        mDirectoryManager = directoryManager;
        mQuerier = querier;
        mDispatcher = dispatcher;
        mOrchestrator = orchestrator;
        mExecutor = executor;
        mDiscoverDirectoriesDebounceMs = discoverDirectoriesDebounceMs;
        mContentChangesDebounceMs = contentChangesDebounceMs;
    }

    /** Discovers the directories (debounced) and starts watching contacts and call log. */
    public boolean onCreate() {
        mDumpsysHelper = new PeopleDumpsysHelper(
                mContext, mDirectoryManager, mQuerier, mOrchestrator, mExecutor);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
        scheduleDirectoryDiscovery();

        mChangeObserver = new PeopleChangeObserver(
                mContext, mOrchestrator, mContentChangesDebounceMs.getAsLong());
        mChangeObserver.startObserving();
        return true;
    }

    /** Stops the observer, the package watch and the orchestrator. */
    public void shutdown() {
        mContext.unregisterReceiver(mPackageReceiver);
        synchronized (this) {
            if (mPendingDiscovery != null) {
                mPendingDiscovery.cancel(false);
            }
        }
        if (mChangeObserver != null) {
            mChangeObserver.shutdown();
        }
        mOrchestrator.shutdown();
    }

    /** Runs a directory discovery once no new request came for the debounce delay. */
    private synchronized void scheduleDirectoryDiscovery() {
        if (mPendingDiscovery != null) {
            mPendingDiscovery.cancel(false);
        }
        mPendingDiscovery = mExecutor.schedule(() -> {
            try {
                mDirectoryManager.discoverAndSyncDirectories();
            } catch (RuntimeException e) {
                Log.e(TAG, "People Directory discovery failed", e);
            }
        }, mDiscoverDirectoriesDebounceMs.getAsLong(), TimeUnit.MILLISECONDS);
    }

    public Cursor query(String callingPkg, Uri uri, String[] projection, Bundle queryArgs,
            CancellationSignal cancellationSignal) {
        PeopleProviderUriType uriType = PeopleProviderUriType.matchUri(uri);
        if (uriType == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "query " + uri + " from " + callingPkg + ": "
                    + QueryArgsUtil.debugString(queryArgs));
        }
        switch (uriType) {
            case PERSON:
            case GROUP:
                List<DirectoryQuery> queries = QueryArgsUtil.extractDirectoryQueries(
                        queryArgs, uriType, pkg -> isPackageInstalled((String) pkg));
                return mDispatcher.dispatchQueries(queries, uri, projection, cancellationSignal);
            case DIRECTORIES:
            default:
                return mDirectoryManager.queryDirectoriesTable(this::isPackageInstalled,
                        projection);
        }
    }

    /** Asks for a refresh of the calling directory package's cached data. */
    public boolean refresh(String callingPkg, Uri uri, Bundle args,
            CancellationSignal cancellationSignal) {
        if (PeopleProviderUriType.matchUri(uri) == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return mOrchestrator.requestPackageSync(callingPkg, hasActiveVoipConnection(callingPkg));
    }

    public String getType(Uri uri) {
        PeopleProviderUriType uriType = PeopleProviderUriType.matchUri(uri);
        return uriType == null ? null : ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.android.people." + uriType.name().toLowerCase(Locale.ROOT);
    }

    /** No provider methods are served. */
    public Bundle call(String callingPkg, String method, String arg, Bundle extras) {
        Log.w(TAG, "Unsupported call " + method + " from " + callingPkg);
        return null;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        mDumpsysHelper.dump(fd, writer, args);
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            mContext.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True while the package runs a call through its own (self-managed) connection service. */
    private boolean hasActiveVoipConnection(String packageName) {
        TelecomManager telecomManager = mContext.getSystemService(TelecomManager.class);
        try {
            return telecomManager != null
                    && telecomManager.isInSelfManagedCall(packageName, Process.myUserHandle());
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot tell whether " + packageName + " is in a call", e);
            return false;
        }
    }
}
