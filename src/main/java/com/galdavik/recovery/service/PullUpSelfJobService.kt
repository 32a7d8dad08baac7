package com.galdavik.recovery.service

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.util.concurrent.TimeUnit

class PullUpSelfJobService : JobService() {

    companion object {
        private const val TAG = "PullUpSelfJobService"
        private const val THIRTY_SECONDS = 30L

        @JvmStatic
        fun setPullUpSelfJob(context: Context?) {
            try {
                val jobScheduler =
                    context?.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                if (jobScheduler == null || context == null) {
                    return
                }

                // Drop any pending job 1001, so only one pull-up job is queued.
                jobScheduler.cancel(1001)

                val bootPermissionGranted = context.checkSelfPermission(
                    Manifest.permission.RECEIVE_BOOT_COMPLETED
                ) == PackageManager.PERMISSION_GRANTED
                Log.i(TAG, "bootPermissionGranted : $bootPermissionGranted")
                val jobBuilder = JobInfo.Builder(1001, ComponentName(context, PullUpSelfJobService::class.java))
                // Minimum latency and deadline are both 30 s, so the job runs about 30 seconds
                // after scheduling. Running it makes the system start the app process again after
                // a kill.
                val overRide = TimeUnit.SECONDS.toMillis(THIRTY_SECONDS)
                // A persisted job needs RECEIVE_BOOT_COMPLETED or scheduling throws.
                jobBuilder.setPersisted(bootPermissionGranted)
                    .setMinimumLatency(overRide)
                    .setOverrideDeadline(overRide)
                    .build()

                jobScheduler.schedule(jobBuilder.build())
            } catch (t: Throwable) {
                Log.e(TAG, "setPullUpSelfJob error: $t")
            }
        }

        @JvmStatic
        fun cancelPullUpService(context: Context?) {
            try {
                val jobScheduler =
                    context?.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

                jobScheduler.cancel(1001)
                Log.d(TAG, "cancelPullUpService")
            } catch (t: Throwable) {
                Log.e(TAG, "cancelPullUpService error: $t")
            }
        }
    }

    /**
     * Does no work; being started is the whole purpose.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "onStartJob")
        jobFinished(params, false)
        return false // Answers the question: "Is there still work going on?"
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // The job is not rescheduled when it is stopped.
        return false
    }
}
