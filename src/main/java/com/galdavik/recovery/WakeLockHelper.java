/*
 * Holds at most one process-wide partial wake lock that keeps the CPU running, with no timeout,
 * until releaseCpuLock is called. Both methods are synchronized on the class; a second acquire
 * while the lock object exists does nothing, so one release frees it. Errors are logged rather
 * than thrown.
 */
package com.galdavik.recovery;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockHelper {
    private static final String TAG = "WakeLockHelper";

    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * Returns early when a lock object already exists, so repeated calls never stack counts on the
     * lock.
     */
    public static synchronized void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            Log.d(TAG, "acquireCpuWakeLock has wakelock");
            return;
        }
        try {
            Log.d(TAG, "acquireCpuWakeLock acquire wakelock");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ContactsProvider:RecoveryWakeLock");
            // Acquired with no timeout, so the CPU stays awake until releaseCpuLock runs.
            sCpuWakeLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "acquireCpuWakeLock error: " + e);
        }
    }

    /**
     * Releases only a lock that is held, then drops the reference so a later acquire creates a new
     * one.
     */
    public static synchronized void releaseCpuLock() {
        try {
            if (sCpuWakeLock != null && sCpuWakeLock.isHeld()) {
                Log.d(TAG, "acquireCpuWakeLock release wakelock");
                sCpuWakeLock.release();
                sCpuWakeLock = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "releaseCpuLock error: " + e);
        }
    }
}
