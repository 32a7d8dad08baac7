package com.android.providers.contacts.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.provider.DeviceConfig;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.PeopleContract;
import android.provider.PeopleContractInternal;

import com.android.providers.contacts.people.core.PeopleCacheDao;
import com.android.providers.contacts.people.maintenance.PeopleMaintenanceJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

/** The people provider at com.android.people, with a directory of another package on the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PeopleProviderTest.PropertyPackageManager.class,
        PeopleProviderTest.WorkKeepingJobScheduler.class})
public class PeopleProviderTest {
    private static final String DIR_PKG = "com.example.directory";
    private static final String DIR_AUTHORITY = "com.example.directory.people";
    private static final Uri PERSONS = PeopleContract.Persons.CONTENT_URI;
    private static final Uri DIRECTORIES = Uri.parse("content://com.android.people/directories");
    private static final int TARGET_IDLE_JOB = 204;
    private static final int IDLE_JOB = 201;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /**
     * The host's package manager lists the providers of the installed packages and answers a
     * component's property from the meta-data its package declares, as a device reads the
     * manifest's {@code <property>}.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PropertyPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected List<ProviderInfo> queryContentProviders(String processName, int uid,
                int flags) {
            List<ProviderInfo> providers = new ArrayList<>();
            for (PackageInfo pkg : RuntimeEnvironment.getApplication().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PROVIDERS | flags)) {
                if (pkg.providers != null) {
                    providers.addAll(List.of(pkg.providers));
                }
            }
            return providers;
        }

        @Implementation
        @Override
        protected Object getProperty(String name, ComponentName component)
                throws PackageManager.NameNotFoundException {
            ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getProviderInfo(component, PackageManager.GET_META_DATA);
            if (info.metaData == null || !info.metaData.containsKey(name)) {
                throw new PackageManager.NameNotFoundException(name);
            }
            return new PackageManager.Property(name, info.metaData.getBoolean(name),
                    component.getPackageName(), component.getClassName());
        }

        @Implementation
        protected boolean isPackageStopped(String packageName)
                throws PackageManager.NameNotFoundException {
            return (RuntimeEnvironment.getApplication().getPackageManager()
                    .getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
        }
    }

    /** The host's job scheduler keeps the work items enqueued to each job, as a device does. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final Map<Integer, Deque<JobWorkItem>> WORK = new ConcurrentHashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            int result = super.enqueue(job, work);
            if (result == JobScheduler.RESULT_SUCCESS) {
                WORK.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedDeque<>()).add(work);
            }
            return result;
        }
    }

    /** A directory app's provider: answers persons by phone, email and lookup key. */
    public static class DirectoryProvider extends ContentProvider {
        private static final String[][] PEOPLE = {
            // lookup key, name, phone, email
            {"alice-key", "Alice", "+15551234", "alice@example.com"},
            {"bert-key", "Bert", "+49 30 555000", "bert@example.com"},
        };
        static volatile int sQueries;

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs,
                CancellationSignal signal) {
            sQueries++;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (PeopleContractInternal.SubQuery sq :
                    PeopleContractInternal.SubQuery.fromQueryArgsBundle(
                            queryArgs, PeopleContractInternal.UriType.PERSON)) {
                int column = switch (sq.selectionType()) {
                    case "selection-type-lookup-key" -> 0;
                    case "selection-type-phone" -> 2;
                    default -> 3;
                };
                for (String value : sq.selectionValues()) {
                    for (String[] person : PEOPLE) {
                        if (person[column].equals(value)) {
                            cursor.newRow().add("lookup_key", person[0])
                                    .add("display_name", person[1])
                                    .add("android:query-arg-selection-type", sq.selectionType())
                                    .add("android:query-arg-selection-value", value);
                        }
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        PeopleCacheDao.resetInstance();
        WorkKeepingJobScheduler.WORK.clear();
        DirectoryProvider.sQueries = 0;
        DeviceConfig.setProperty("contacts_provider", "discover_directories_debounce_delay_ms",
                "0", false);
        peopleProvider(); // the provider's process is up before the directory app is installed
    }

    @After
    public void tearDown() {
        peopleProvider().shutdown();
        PeopleCacheDao.resetInstance();
    }

    private PeopleProvider peopleProvider() {
        try (ContentProviderClient client =
                mResolver.acquireContentProviderClient("com.android.people")) {
            return (PeopleProvider) client.getLocalContentProvider();
        }
    }

    /** Installs the directory app on the host and tells the system its package was added. */
    private void installDirectory() throws Exception {
        installDirectory(0);
    }

    private void installDirectory(int appFlags, String... grantedPermissions) throws Exception {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = DIR_PKG;
        app.flags = appFlags;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = DIR_PKG;
        provider.name = DirectoryProvider.class.getName();
        provider.authority = DIR_AUTHORITY;
        provider.exported = true;
        provider.applicationInfo = app;
        provider.metaData = new Bundle();
        provider.metaData.putBoolean("android.content.PeopleDirectory", true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = DIR_PKG;
        pkg.applicationInfo = app;
        pkg.providers = new ProviderInfo[] {provider};
        pkg.requestedPermissions = grantedPermissions;
        pkg.requestedPermissionsFlags = new int[grantedPermissions.length];
        Arrays.fill(pkg.requestedPermissionsFlags,
                PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(mApp.getPackageManager()).installPackage(pkg);
        Robolectric.buildContentProvider(DirectoryProvider.class).create(provider);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        waitUntil(() -> rows(DIRECTORIES, null).size() == 1);
    }

    private void packageBroadcast(String action) {
        mApp.sendBroadcast(new Intent(action, Uri.parse("package:" + DIR_PKG)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Each row as "column=value" pairs of the named columns, or of all when none are named. */
    private List<String> rows(Uri uri, Bundle queryArgs, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, null, queryArgs, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns.length > 0 ? columns : c.getColumnNames()) {
                    row.append(column).append('=')
                            .append(c.getString(c.getColumnIndexOrThrow(column))).append(' ');
                }
                rows.add(row.toString().trim());
            }
        }
        return rows;
    }

    private static Bundle byPhone(String phone) {
        return new PeopleContract.Persons.Query.Builder().addPhoneQuery(DIR_PKG, List.of(phone))
                .build();
    }

    /** Lets the debounced targets reach the job scheduler, then runs the job as the system does. */
    private void runTargetedSyncJob() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Deque<JobWorkItem> work = WorkKeepingJobScheduler.WORK.get(TARGET_IDLE_JOB);
        assertNotNull("no targeted sync was scheduled", work);
        runJob(TARGET_IDLE_JOB, work);
    }

    private void runJob(int jobId, Deque<JobWorkItem> work) throws Exception {
        ServiceController<PeopleMaintenanceJobService> controller =
                Robolectric.buildService(PeopleMaintenanceJobService.class).create();
        PeopleMaintenanceJobService service = controller.get();
        JobParameters params = new JobParameters(new JobCallback(work), null, jobId,
                null, null, null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        waitUntil(() -> shadowOf(service).getIsJobFinished());
        controller.destroy();
    }

    @Test
    public void directoryOfAnotherPackageIsDiscoveredAndListed() throws Exception {
        installDirectory();

        assertEquals(List.of("package_name=" + DIR_PKG + " authority=" + DIR_AUTHORITY),
                rows(DIRECTORIES, null));
    }

    @Test
    public void personQueryByPhoneIsCachedByTheMaintenanceJobAndNotified() throws Exception {
        installDirectory();
        Bundle extras;
        try (Cursor c = mResolver.query(PERSONS, null, byPhone("+15551234"), null)) {
            assertEquals(0, c.getCount());
            extras = c.getExtras();
        }
        Uri notificationUri =
                extras.getParcelable("android.provider.extra.NOTIFICATION_URI", Uri.class);
        List<Uri> notified = new ArrayList<>();
        mResolver.registerContentObserver(notificationUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });

        runTargetedSyncJob();

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(notificationUri), notified);
        assertEquals(List.of("lookup_key=alice-key display_name=Alice package_name=" + DIR_PKG
                        + " authority=" + DIR_AUTHORITY),
                rows(PERSONS, byPhone("+15551234"), "lookup_key", "display_name", "package_name",
                        "authority"));
        assertEquals(1, DirectoryProvider.sQueries);
    }

    @Test
    public void idleJobLooksUpTheContactsPhoneAndEmailAndTheCacheAnswers() throws Exception {
        installDirectory(0, android.Manifest.permission.READ_CONTACTS);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, "pcsc")
                .withValue(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, "+49 30 555000").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.ADDRESS, "bert@example.com").build());
        mResolver.applyBatch(ContactsContract.AUTHORITY, ops);

        runJob(IDLE_JOB, new ArrayDeque<>());

        assertEquals(List.of("lookup_key=bert-key"),
                rows(PERSONS, byPhone("+49 30 555000"), "lookup_key"));
        assertEquals(List.of("lookup_key=bert-key"), rows(PERSONS,
                new PeopleContract.Persons.Query.Builder().addEmailQuery(DIR_PKG,
                        List.of("bert@example.com")).build(), "lookup_key"));
    }

    @Test
    public void unknownSelectionTypeAndUnknownUriAreRefused() throws Exception {
        installDirectory();
        Bundle bogus = PeopleContractInternal.SubQuery.toQueryArgsBundle(List.of(
                new PeopleContractInternal.SubQuery(DIR_PKG, "selection-type-bogus",
                        List.of("x"))));

        assertThrows(IllegalArgumentException.class,
                () -> mResolver.query(PERSONS, null, bogus, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(
                Uri.parse("content://com.android.people/unknown"), null, byPhone("1"), null));
    }

    @Test
    public void dumpQueryPersonsPrintsTheCachedPerson() throws Exception {
        installDirectory();
        mResolver.query(PERSONS, null, byPhone("+15551234"), null).close();
        runTargetedSyncJob();

        StringWriter out = new StringWriter();
        peopleProvider().dump(null, new PrintWriter(out, true),
                new String[] {"--query-persons", "phone", "+15551234"});

        assertTrue(out.toString(), out.toString().contains(
                "pkg=" + DIR_PKG + " lookup=alice-key name=\"Alice\""));
    }

    @Test
    public void anUnknownNumberIsCachedAsNoMatchAndNotSyncedAgain() throws Exception {
        installDirectory();
        mResolver.query(PERSONS, null, byPhone("+19990000"), null).close();
        runTargetedSyncJob();

        assertEquals(List.of(), rows(PERSONS, byPhone("+19990000")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(WorkKeepingJobScheduler.WORK.get(TARGET_IDLE_JOB).isEmpty());
        assertEquals(1, DirectoryProvider.sQueries);
    }

    @Test
    public void aStoppedDirectoryPackageIsNotQueriedByTheJob() throws Exception {
        installDirectory(ApplicationInfo.FLAG_STOPPED);
        mResolver.query(PERSONS, null, byPhone("+15551234"), null).close();
        runTargetedSyncJob();

        assertEquals(0, DirectoryProvider.sQueries);
        assertEquals(List.of(), rows(PERSONS, byPhone("+15551234")));
    }

    /** The system's side of a running job: hands out the queued work and takes it back. */
    private static class JobCallback extends IJobCallback.Stub {
        private final Deque<JobWorkItem> mWork;

        JobCallback(Deque<JobWorkItem> work) {
            mWork = work;
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) {
            return mWork.poll();
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {}

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {}

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {}

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int j, int w, long b) {}

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int j, int w, long b) {}

        @Override
        public void updateEstimatedNetworkBytes(int j, JobWorkItem w, long d, long u) {}

        @Override
        public void updateTransferredNetworkBytes(int j, JobWorkItem w, long d, long u) {}

        @Override
        public void setNotification(int j, int id, android.app.Notification n, int p) {}
    }
}
