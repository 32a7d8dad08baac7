/*
 * Runs a recurring statistics job. onStartJob hands the work to a single-thread executor, which
 * reads the call log database and passes it to CallLogStatisticsReporter. The worker then reports
 * the job finished and schedules the next run through registerUploadStatisticsJobService.
 * doContactsWork builds a map of per-account contact counts and operation-log totals for
 * StatisticsUtils, then empties that log. The static register method cancels any pending job with
 * JOB_ID before scheduling a new one, so at most one run is ever pending.
 */
package com.galdavik.statistics;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.CallLogDatabaseHelper;
import com.android.providers.contacts.ContactsDatabaseHelper;
import com.galdavik.providers.FeatureOption;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadStatisticsJobService extends JobService {
    public static String TAG = "com.galdavik.statistics.UploadStatisticsJobService";
    public static int JOB_ID = 101;
    /**
     * One core thread, one maximum thread and an unbounded queue mean runs execute one after
     * another in submission order. execute never rejects for lack of room, only after onDestroy
     * has shut the executor down.
     */
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1,
            180L, TimeUnit.SECONDS, mQueue);

    /**
     * Returns true because the work continues on the executor thread, which calls jobFinished
     * itself; returning false on rejection tells the scheduler nothing is running. jobFinished
     * gets false so this run is not retried, and the next run is scheduled afresh afterwards.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            mExecutor.execute(() -> {
                doCallLogsWork();

                Log.d(TAG, "job finished");
                jobFinished(params, false);

                registerUploadStatisticsJobService(getApplicationContext());
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "RejectedExecutionException exception : " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Any exception is logged and swallowed, so the worker still calls jobFinished and
     * reschedules.
     */
    private void doCallLogsWork () {
        try {
            Context context = getApplicationContext();
            CallLogDatabaseHelper dbHelper = CallLogDatabaseHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            CallLogStatisticsReporter.collectRecentDayNewCalls(db, context);

        } catch (Exception e) {
            Log.e(TAG, "Exception when doCallLogsWork " + e);
        }
    }
    /**
     * An exception anywhere in the body skips the final DELETE, so operation rows are cleared only
     * after the map has been handed to StatisticsUtils.
     */
    private void doContactsWork() {
        Cursor operationCursor = null;
        Cursor accountTotalCursor = null;
        Cursor contactCursor = null;
        // collect contacts statistics
        try {
            Log.d(TAG, "onStartJob");
            ContactsDatabaseHelper dbHelper = ContactsDatabaseHelper.getInstance(this);
            LogDatabaseHelper logDbHelper = LogDatabaseHelper.getInstance(this);
            if (logDbHelper == null) {
                return;
            }
            SQLiteDatabase logDb = logDbHelper.getWritableDatabase();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            HashMap<String, String> contactsStrings = new HashMap<>();

            // get raw contacts count and contact count
            accountTotalCursor = db.rawQuery("SELECT count(raw_contacts._id),raw_contacts.account_id,accounts.account_type FROM raw_contacts JOIN accounts ON raw_contacts.account_id = accounts._id WHERE deleted <> 1 GROUP BY account_id,contact_id", null);
            // Each contacts row counts once, so the cursor's row count is the contact total.
            contactCursor = db.rawQuery("SELECT 1 FROM contacts", null);
            int contactCount = contactCursor.getCount();

            accountTotalCursor.moveToPosition(0);
            StringBuilder accountInfo = new StringBuilder();
            int visibleContactCountPerAccount = 0;
            int rawContactCountPerAccount = 0;
            int totalRawContacts = 0;
            String accountName = "";
            String accountType = "";

            // rows are grouped per contact; flush the totals whenever the account changes or the rows end
            while (accountTotalCursor.getCount() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                // Example: rows (2,a1),(1,a1),(3,a2) flush a1 with two visible and three raw
                // contacts when a2's row arrives, then a2 with one and three once the cursor
                // passes the end, for a total of six. The empty-name check prevents a flush before
                // the first row.
                if (accountTotalCursor.isAfterLast() || (!TextUtils.equals(accountName, accountTotalCursor.getString(1)) && !TextUtils.isEmpty(accountName))) {
                    accountInfo.append(stringBuilder.append(" account ").append(accountName).append(" (").append(accountType).append(") has ").append(visibleContactCountPerAccount).append(" visible contacts ").append(" and ").append(rawContactCountPerAccount).append(" raw contacts | "));
                    totalRawContacts = totalRawContacts + rawContactCountPerAccount;
                    if (accountTotalCursor.isAfterLast()) {
                        break;
                    }
                    visibleContactCountPerAccount = 0;
                    rawContactCountPerAccount = 0;
                }
                // One grouped row is one contact, so the visible count rises by one while the raw
                // count adds that contact's raw rows.
                rawContactCountPerAccount = rawContactCountPerAccount + accountTotalCursor.getInt(0);
                visibleContactCountPerAccount++;
                accountName = accountTotalCursor.getString(1);
                accountType = accountTotalCursor.getString(2);
                accountTotalCursor.moveToNext();
            }
            contactsStrings.put("account_contacts_count", accountInfo.toString());
            contactsStrings.put("contacts_count", contactCount + "");
            contactsStrings.put("raw_contacts_count", totalRawContacts + "");

            // get operation count;
            operationCursor = logDb.rawQuery("SELECT date,operation,package_name,process_name,sum(count) FROM contacts_provider_operation_log GROUP BY date,operation,package_name", null);
            operationCursor.moveToPosition(-1);
            StringBuilder operation = new StringBuilder();
            while (operationCursor.moveToNext()) {
                StringBuilder stringBuilder = new StringBuilder();
                // Each entry reads "date process(package) operation : summed count | ".
                operation.append(stringBuilder.append(operationCursor.getString(0)).append(" ").append(operationCursor.getString(3)).append("(").append(operationCursor.getString(2)).append(") ").append(operationCursor.getString(1)).append(" : ").append(operationCursor.getString(4)).append(" | "));
            }
            contactsStrings.put("operation", operation.toString());

            Log.d(TAG, "the total contacts is : " + contactCount
                    + " the raw contacts is : " + totalRawContacts
                    + " the account contacts is : " + accountInfo.toString()
                    + " the operation is : " + operation.toString());

            StatisticsUtils.addCommonUserAction(getApplicationContext(), StatisticsUtils.USER_TEC_DCS_TAG,
                    StatisticsUtils.USER_ACTION_UPLOAD_DAILY_INFO, contactsStrings, false);


            // clear data
            logDb.execSQL("DELETE FROM contacts_provider_operation_log");
            Log.d(TAG, "onStartJob end");
        } catch (Exception e) {
            Log.e(TAG, "Exception when doWork " + e);
        } finally {
            // A cursor is still null if an exception came before its query, hence each null check;
            // close errors are logged, not rethrown.
            try {
                if (operationCursor != null) {
                    operationCursor.close();
                }
                if (accountTotalCursor != null) {
                    accountTotalCursor.close();
                }
                if (contactCursor != null) {
                    contactCursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when close cursor " + e);
            }
        }
    }
    /**
     * Returning false asks the scheduler not to reschedule a run stopped early; the worker carries
     * on on the executor regardless.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued runs finish but makes later execute calls throw, which onStartJob
        // turns into a false return.
        mExecutor.shutdown();
    }

    /**
     * Acts only when FeatureOption.VERSION_CN is set. Delays are whole hours counted from the
     * current hour: at 14:00 the earliest start is 8 to 16 hours away (22:00 to 06:00) and the
     * deadline 17 hours away (07:00). The job also waits for an idle device whose battery is not
     * low.
     */
    public static void registerUploadStatisticsJobService (Context context) {
        JobScheduler jobScheduler;
        try {
            if (FeatureOption.VERSION_CN) {
                jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.cancel(JOB_ID);
                int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Persisting a job across reboots needs this permission, so persistence is
                // requested only when it is held.
                boolean grantedReceiveBootComplete = (context.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED);
                Log.i(TAG, "bootPermissionGranted : " + grantedReceiveBootComplete);
                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, UploadStatisticsJobService.class))
                        .setPersisted(grantedReceiveBootComplete)
                        .setRequiresBatteryNotLow(true)
                        .setRequiresDeviceIdle(true)
                        .setMinimumLatency((22 - hourNow + new Random().nextInt(9)) * 60 * 60 * 1000)
                        .setOverrideDeadline((22 - hourNow + 9) * 60 * 60 * 1000);
                jobScheduler.schedule(builder.build());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when schedule the upload job : " + e);
        }

    }

}
