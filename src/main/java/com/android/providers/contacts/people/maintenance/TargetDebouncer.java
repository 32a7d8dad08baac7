/*
 * Merges incoming query groups into one buffer under a shared lock and passes them to the callback
 * once no add has come for the delay. Each add cancels and reposts the same flush runnable, so a
 * burst of adds gives one flush.
 */
package com.android.providers.contacts.people.maintenance;

import android.os.Handler;

import com.android.providers.contacts.people.core.MergedDirectoryQueries;

import java.util.function.Consumer;

/**
 * Debounces query groups by merging them and flushing once no new queries arrived for a fixed
 * delay.
 */
class TargetDebouncer {
    private final Handler mHandler;
    private final long mDelayMs;
    private final Consumer<MergedDirectoryQueries> mOnFlush;
    private final Object mLock;
    private MergedDirectoryQueries mBuffer = new MergedDirectoryQueries();
    /**
     * Kept as one instance so removeCallbacks in add can cancel the pending post.
     */
    private final Runnable mRunnable = this::flush;

    TargetDebouncer(Handler handler, long delayMs,
            Consumer<MergedDirectoryQueries> onFlush, Object lock) {
        this.mHandler = handler;
        this.mDelayMs = delayMs;
        this.mOnFlush = onFlush;
        this.mLock = lock;
    }

    void add(MergedDirectoryQueries queries) {
        synchronized (mLock) {
            mBuffer.addAll(queries);

            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, mDelayMs);
        }
    }

    private void flush() {
        MergedDirectoryQueries toFlush;
        synchronized (mLock) {
            if (mBuffer.isEmpty()) return;

            toFlush = mBuffer;
            // Swapping in a fresh buffer lets adds made during the callback start the next batch,
            // and the callback runs outside the lock.
            mBuffer = new MergedDirectoryQueries();
        }
        mOnFlush.accept(toFlush);
    }
}
