/*
 * Keeps an in-memory map from group title to member count, filled from the group summary query and
 * refreshed on a background HandlerThread. The outer class hands out one shared background thread
 * and recreates it if it has died; a GroupCountCacheUtils built with that thread posts a delayed
 * update message whose handler re-runs the summary query. A raw-contact change either schedules a
 * refresh at once when the changed raw contact has a data row of the given mimetype, or only sets
 * the dirty flag for a later triggerFreshIfDirty call. Refreshes and increments check isReady, so
 * initGroupsCount must run first.
 */
package com.android.providers.contacts.HtcUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.HtcContactsContract;
import android.text.TextUtils;

import java.util.HashMap;

public class CacheUtils {
	static final String TAG = "CacheUtils";
	/**
	 * Shared by all callers of getCacheHandlerThread, replaced with a new started thread whenever
	 * it is null or no longer alive, and cleared by quitCacheThreadIfNeed.
	 */
	private static HandlerThread mCacheThread = null;
	
	public static HandlerThread getCacheHandlerThread() {
		if (mCacheThread == null || !mCacheThread.isAlive()) {
			mCacheThread = new HandlerThread("CacheUtilsThread", Process.THREAD_PRIORITY_BACKGROUND);
			mCacheThread.start();
		}
		
		return mCacheThread;
	}
	
	public static void quitCacheThreadIfNeed() {
		if (mCacheThread != null && mCacheThread.isAlive()) {
			// Interrupts the thread and quits its looper, then drops the reference so the next
			// getCacheHandlerThread call starts a fresh thread.
			mCacheThread.interrupt();
			mCacheThread.quit();
			mCacheThread = null;
		}
	}
	
	public static class GroupCountCacheUtils {
		Context mContext;
		/**
		 * Maps group title to member count; entries are only added or overwritten, and only
		 * clearCache removes them.
		 */
		private HashMap<String, Integer> mGroupCountCache = new HashMap<String, Integer>();
		/** Copy of the cache taken before each refresh */
		private HashMap<String, Integer> mRollbackCache = new HashMap<String, Integer>();
		
		boolean isReady;  	// Need to init GroupCountCacheUtils before using it
	 	volatile boolean isDirty;	// The cache needs a refresh
	 	
	 	private Handler queryHandler;

		/**
		 * Counts the data rows of one mimetype id that belong to one raw contact id; String.format
		 * fills the two %d slots with the mimetype id first, then the raw contact id.
		 */
		private final String sqlQueryIsMember = "\t"
				+ "SELECT COUNT(data._id) "
					+ "  FROM  raw_contacts JOIN data on (" 
					+ "data.raw_contact_id = raw_contacts._id AND " 
					+ "data.mimetype_id = %d AND " 
					+ "raw_contacts._id =%d "
					+ ") ";
		final long DELAY_TIME = 1000;

		/**
		 * Leaves queryHandler null, so asyncInitGroupCount does nothing for an instance built this
		 * way.
		 */
		public GroupCountCacheUtils(Context c) {
			mContext = c;
		}
		
		private HandlerThread mThread;

		public GroupCountCacheUtils(Context c, HandlerThread thread) {
			mContext = c;
			mThread = thread;
			queryHandler = new CacheHandler(mThread.getLooper());
		}
		
		public void asyncInitGroupCount(long delayTime) {
			if(queryHandler != null && mThread.isAlive() )
			{
				// Removing the pending update first collapses a burst of calls into one refresh,
				// run delayTime ms after the last call.
				queryHandler.removeMessages(GROUP_COUNT_UPDATE);
				queryHandler.sendEmptyMessageDelayed(GROUP_COUNT_UPDATE, delayTime);
			}
		}

		public synchronized void initGroupsCount() {
			ContentResolver resolver = mContext.getContentResolver();
			Uri uri = HtcContactsContract.Groups.CONTENT_NAME_SUMMARY_URI;
			
			Cursor c = resolver.query(uri, null, null, null, null);
			
			// The rollback copy is taken after the query returns but before any new row is merged
			// in.
			mRollbackCache.clear();
			mRollbackCache.putAll(mGroupCountCache);
			if (c != null) {
				while (c.moveToNext()) {
					int index = c
							.getColumnIndex("title");
					int summ_count_index = c.getColumnIndex("summ_count");
					String key = c.getString(index);
					int count = c.getInt(summ_count_index);
					// Rows with an empty title or a negative count are skipped, and titles absent
					// from the cursor keep their old counts.
					if (!TextUtils.isEmpty(key) && count >= 0 ) {
						mGroupCountCache.put(key, count);
					}
				}
				c.close();
			}
			// Set even when the query returns null, which enables later refreshes and count
			// changes.
			isReady = true;
			isDirty = false;
		}

		private class CacheHandler extends Handler {
			CacheHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GROUP_COUNT_UPDATE:
					requeryGroupsCount();
					break;
				default:
					break;
				}
			}
		}

		public boolean isReady() {
			return isReady;
		}
		
		public boolean isDirty(){
			return isDirty;
		}

		public void requeryGroupsCount() {
			// Refreshes run only after a first initGroupsCount, so an update that fires after
			// clearCache does nothing.
			if (isReady) {
				initGroupsCount();
			}
		}

		public synchronized void  clearCache() {
			mGroupCountCache.clear();
			isReady = false;
		}

		public synchronized void handleRawContactChangeImmediately(SQLiteDatabase db, long insertid, int mimetypeID) {
			if (isReady) {
				String sql = String.format(sqlQueryIsMember,
										   mimetypeID,
										   insertid);
				Cursor c = db.rawQuery(sql, null);
				boolean isMember = false;
				if (c != null) {
					try {
						// For example, a raw contact with two data rows of the mimetype gives a
						// count of 2 and is a member; with no such rows the count is 0 and nothing
						// is scheduled.
						isMember = (c.moveToFirst() && c.getInt(0) > 0) ? true : false;
					} 
					finally {
						c.close();
					}
				}

				if (isMember)
					asyncInitGroupCount(DELAY_TIME);
			}
		}

		public synchronized void handleRawContactChangeDelay(SQLiteDatabase db, long rid, long mimetypeID) {
			// Skipped while already dirty, because the one pending refresh covers any further
			// changes.
			if (isReady && !isDirty) {
				String sql = String.format(sqlQueryIsMember,										
										   mimetypeID, 										   
										   rid);
				Cursor c = db.rawQuery(sql, null);
				boolean isMember = false;
				if (c != null) {
					try {
						isMember = (c.moveToFirst() && c.getInt(0) > 0) ? true : false;
					} 
					finally {
						c.close();
					}
				}
				
				if (isMember) {
					 markDirty();
					 // Only mark the cache dirty here; the refresh is started
					 // later by triggerFreshIfDirty().
				}
			}
		}

		public void triggerFreshIfDirty() {
			if (isDirty)
				asyncInitGroupCount(DELAY_TIME);
		}

		/**
		 * Synchronized. Returns -1 for a null or unknown title, and does not check isReady.
		 */
		public synchronized int getCacheCount(String title) {
			int mCount = -1;

			if (title != null) {
				Integer value = mGroupCountCache.get(title);

				if (value != null) {
					mCount = value.intValue();
				}
			}
			return mCount;
		}

		public synchronized void updateCache(Cursor c) {
			String title;
			int count;
			int summ_count_index;

			// initialize;
			c.moveToPosition(-1);
			// The cursor is rewound before and after the loop so the caller can read it from its
			// start afterwards.
			while (c.moveToNext()) {
				int index = c
						.getColumnIndex("title");
				title = c.getString(index);
				summ_count_index = c.getColumnIndex("summ_count");
				count = c.getInt(summ_count_index);

				if (!TextUtils.isEmpty(title) && count >= 0) {
					mGroupCountCache.put(title, count);
				}
			}
			c.moveToPosition(-1);
			
			// The cache now matches the cursor, so any scheduled requery is cancelled.
			unmarkDirty();
		}
		
		/**
		 * Drops any pending refresh and clears the dirty flag.
		 */
		public void unmarkDirty() {
			queryHandler.removeMessages(GROUP_COUNT_UPDATE);
			isDirty = false;
		}
		
		public void markDirty() {
			queryHandler.removeMessages(GROUP_COUNT_UPDATE);
			isDirty = true;
		}
		
		
		public synchronized void pushCacheCount(String titile,int count) {
			mGroupCountCache.put(titile, count);
		}
		
		public synchronized int increaseCacheCount(String title,int addnumber)
		 {
		 	int mCount = -1;
			if (!isReady)
				return mCount;
			
			if (title != null ) {
				Integer value = mGroupCountCache.get(title);
				if (value != null) {
					mCount = value.intValue();
				}
			}
			
			// Only a positive increment on a known title changes the map: a cached 5 with
			// addnumber 3 stores and returns 8, while an unknown title returns -1 and stores
			// nothing.
			if (addnumber > 0 && mCount >=0) {
				mCount += addnumber;
				mGroupCountCache.put(title, mCount);
			}
			
			return mCount;
						
		 }
		
		public synchronized int decreaseCacheCount(String title, int decNumber) {
			int mCount = -1;

			if (!isReady)
				return mCount;		
				
			if (title != null) {
				Integer value = mGroupCountCache.get(title);
				if (value != null) {
					mCount = value.intValue();
				}
			}
			
			if (decNumber > 0 && mCount >= 0) {
				// A cached 0 is stored back as 0; otherwise the count drops by decNumber, so a
				// cached 3 with decNumber 1 stores and returns 2.
				if (mCount == 0)
					mCount = 0;
				else
					mCount -= decNumber;

				mGroupCountCache.put(title, mCount);
			}				
			
			return mCount;
		}

	}

	/**
	 * Message code used by asyncInitGroupCount, by the removals in markDirty and unmarkDirty, and
	 * by CacheHandler.
	 */
	private static final int GROUP_COUNT_UPDATE = 1 << 12;
}
