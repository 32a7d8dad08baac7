package com.android.providers.contacts.people.prefetch;

import android.annotation.NonNull;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.android.providers.contacts.people.directory.PeopleDirectoryInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * A utility class to manage a queue of directories to be prefetched. Each directory is
 * processed one at a time on a background thread.
 *
 * <p>This queue features a long-delay exponential backoff to yield to system health when
 * the system reports low memory. When a backoff occurs, it schedules a single delayed
 * message to resume processing after a long interval.
 *
 * <p>This class is thread-safe for the push operation and uses a background thread
 * to process items.
 */
public class PrefetchingQueue {

    private static final String TAG = "PrefetchingQueue";

    /** The initial delay to wait before processing the next item after a backoff. */
    private static final long INITIAL_BACKOFF_MS = 1000L * 30;

    /** The maximum delay to wait before processing the next item after a backoff. */
    private static final long MAX_BACKOFF_MS = 1000L * 60 * 5; // 5 minutes.

    private static final int MSG_PROCESS_NEXT = 1;

    private final Context mContext;
    private final ActivityManager mActivityManager;
    /**
     * Filled by push on caller threads and drained only on the handler thread.
     */
    private final LinkedBlockingQueue mQueue = new LinkedBlockingQueue<PeopleDirectoryInfo>();
    private final Consumer mProcessTask;
    /**
     * Holds each directory from push until its processing finishes. A push of the same directory
     * is ignored while it is queued or running.
     */
    private final Set mPendingTasks = ConcurrentHashMap.newKeySet();

    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    /**
     * Both fields are volatile because push runs on caller threads while processNext runs on the
     * handler thread.
     */
    private volatile long mBackoffDelayMs = INITIAL_BACKOFF_MS;
    private volatile boolean mIsBackedOff = false;


    public PrefetchingQueue(@NonNull Context context,
            @NonNull Consumer<PeopleDirectoryInfo> processTask) {
        mContext = context;
        mActivityManager = mContext.getSystemService(ActivityManager.class);
        mProcessTask = processTask;

        // A single thread, so directories are processed one at a time in push order.
        mHandlerThread = new HandlerThread("PrefetchQueueThread");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PROCESS_NEXT) {
                    processNext();
                }
            }
        };
    }

    /**
     * Adds a directory to the end of the queue. If an identical directory is already
     * pending, this call is ignored.
     * If the queue was in a backoff state, this call will reset the state and immediately
     * attempt to process the new item.
     *
     * @param directory The directory to enqueue.
     */
    public void push(@NonNull PeopleDirectoryInfo directory) {
        String packageName = directory.packageName();
        if (!mPendingTasks.add(directory)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Task for " + packageName + " already pending, skipping");
            }
            return;
        }

        mQueue.offer(directory);

        // A push while backed off cancels the delayed retry and processes at once with the initial
        // delay restored.
        if (mIsBackedOff) {
            // If the queue was in a backoff state, a new item indicates the system may have
            // recovered. Reset the state and immediately try to process the new item.
            Log.i(TAG, "Resetting backoff on push.");
            mHandler.removeMessages(MSG_PROCESS_NEXT);
            mIsBackedOff = false;
            mBackoffDelayMs = INITIAL_BACKOFF_MS;
            mHandler.sendEmptyMessage(MSG_PROCESS_NEXT);
            return;
        }
        // Skips sending when a message is already queued, so at most one MSG_PROCESS_NEXT is
        // waiting.
        if (!mHandler.hasMessages(MSG_PROCESS_NEXT)) {
            // If we are not waiting for a backoff, send a message to process.
            mHandler.sendEmptyMessage(MSG_PROCESS_NEXT);
        }
    }

    final void processNext() {
        mIsBackedOff = false; // The main work loop is active, so we are not backed off.

        // Perform an active memory check to see if we should proceed.
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, memInfo keeps lowMemory false and the queue never backs off.
        if (mActivityManager != null) {
            mActivityManager.getMemoryInfo(memInfo);
        }
        if (memInfo.lowMemory) {
            Log.w(TAG, "Active memory check reports low memory. Yielding.");
            pauseAndScheduleRetry();
            return;
        }

        // Memory is fine. Reset backoff and proceed with work.
        mBackoffDelayMs = INITIAL_BACKOFF_MS;
        PeopleDirectoryInfo task = (PeopleDirectoryInfo) mQueue.poll();
        // An empty queue ends the loop. The next push restarts it.
        if (task == null) {
            return;
        }
        String packageName = task.packageName();

        try {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Processing prefetching for " + packageName);
            }
            mProcessTask.accept(task);
        } catch (Exception e) {
            Log.e(TAG, "Error prefetching " + packageName, e);
        } finally {
            // Removed only after the task finishes, so a push during processing is ignored. The
            // loop continues only while items remain.
            mPendingTasks.remove(task);
            if (!mQueue.isEmpty()) {
                mHandler.sendEmptyMessage(MSG_PROCESS_NEXT);
            }
        }
    }

    /**
     * Pauses processing for the duration of the current backoff delay and schedules the
     * next processing attempt. Also increases the backoff delay for the *next* attempt.
     */
    private void pauseAndScheduleRetry() {
        mIsBackedOff = true;
        // Clears queued messages so only the delayed retry remains.
        mHandler.removeMessages(MSG_PROCESS_NEXT);
        Log.i(TAG, "Pausing queue. Retrying in " + (mBackoffDelayMs / 1000) + " seconds.");
        mHandler.sendEmptyMessageDelayed(MSG_PROCESS_NEXT, mBackoffDelayMs);
        // Doubles the delay for the following retry: 30, 60, 120, 240 seconds, then capped at 300.
        mBackoffDelayMs = Math.min(mBackoffDelayMs * 2, MAX_BACKOFF_MS);
    }

    /**
     * Removes any pending messages and shuts down the background thread.
     * After this is called, the queue can no longer be used.
     */
    public void shutdown() {
        // Queued and delayed messages are dropped first, so quitSafely has no pending work to run.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }
}
