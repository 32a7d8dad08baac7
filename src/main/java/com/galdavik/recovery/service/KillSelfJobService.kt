package com.galdavik.recovery.service

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.util.Log
import com.galdavik.recovery.AutoRecoveryHelper
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit

class KillSelfJobService : JobService() {

    companion object {
        private const val TAG = "KillSelfJobService"

        private const val START =  24
        const val END = 6

        @JvmStatic
        fun setKillSelfJob(context: Context?) {
            try {
                val jobScheduler =
                    context?.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                if (jobScheduler == null || context == null) {
                    return
                }

                // Drop any pending job 1000 first, so only one kill job is ever queued.
                jobScheduler.cancel(AutoRecoveryHelper.KILL_SELF_JOB_ID)

                val calendar = Calendar.getInstance()
                val hour = calendar.get(Calendar.HOUR_OF_DAY)

                val bootPermissionGranted = context.checkSelfPermission(
                    Manifest.permission.RECEIVE_BOOT_COMPLETED
                ) == PackageManager.PERMISSION_GRANTED
                Log.i(TAG, "bootPermissionGranted : $bootPermissionGranted")
                val jobBuilder = JobInfo.Builder(AutoRecoveryHelper.KILL_SELF_JOB_ID, ComponentName(context, KillSelfJobService::class.java))
                // The earliest start is the hours left until midnight (START = 24) plus a random
                // 0–5 hours, so the job runs in the early morning. Minutes are ignored. At 22:40,
                // hour is 22, so the wait is 2–7 hours, or 00:40–05:40.
                val start = TimeUnit.HOURS.toMillis((START - hour + Random().nextInt(6)).toLong())
                // The deadline is always six hours past midnight: at hour 22 that is 8 hours, so
                // about 06:40.
                val overRide = TimeUnit.HOURS.toMillis((START - hour + 6).toLong())
                // A persisted job needs RECEIVE_BOOT_COMPLETED or scheduling throws, so it
                // survives a reboot only when that permission is granted.
                jobBuilder.setPersisted(bootPermissionGranted)
                    .setRequiresBatteryNotLow(true)
                    .setMinimumLatency(start)
                    .setOverrideDeadline(overRide)
                    .build()

                jobScheduler.schedule(jobBuilder.build())
            } catch (t: Throwable) {
                Log.e(TAG, "setKillSelfJob error: $t")
            }
        }

        @JvmStatic
        fun cancelKillSelfService(context: Context?) {
            try {
                val jobScheduler =
                    context?.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

                jobScheduler.cancel(AutoRecoveryHelper.KILL_SELF_JOB_ID)
                Log.d(TAG, "cancelKillSelfService")
            } catch (t: Throwable) {
                Log.e(TAG, "cancelPullUpService error: $t")
            }
        }

        @JvmStatic
        fun doStartJobInTime(context: Context) {
            Log.d(TAG, "doStartJobInTime")
            val needRepair = AutoRecoveryHelper.isNeedRepair(context)
            if (needRepair) {
                Log.d(TAG, "doStartJobInTime $needRepair")
                // The pull-up job and both flags must be set before the process is killed, because
                // nothing after killProcess runs.
                PullUpSelfJobService.setPullUpSelfJob(context)
                AutoRecoveryHelper.setRepairFlag(context, "no_repair")
                AutoRecoveryHelper.setRecoveryFlag(context, "prepare_recovery")
                Process.killProcess(Process.myPid())
            }
        }
    }

    /**
     * Kept for onDestroy, which kills the process only after a job run that found repair needed.
     */
    private var isNeedRepair = false

    override fun onStartJob(params: JobParameters): Boolean {
        Log.d(TAG, "onStartJob")
        isNeedRepair = AutoRecoveryHelper.isNeedRepair(applicationContext)
        if (isNeedRepair) {
            Log.d(TAG, "onStartJob $isNeedRepair")
            PullUpSelfJobService.setPullUpSelfJob(applicationContext)
            AutoRecoveryHelper.setRepairFlag(applicationContext, "no_repair")
            AutoRecoveryHelper.setRecoveryFlag(applicationContext, "prepare_recovery")
        }
        jobFinished(params, false)
        return false // Answers the question: "Is there still work going on?"
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // The job is not rescheduled when it is stopped.
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The kill waits until the job has finished and the service is destroyed.
        if (isNeedRepair) {
            Log.d(TAG, "onDestroy")
            Process.killProcess(Process.myPid())
        }
    }
}
