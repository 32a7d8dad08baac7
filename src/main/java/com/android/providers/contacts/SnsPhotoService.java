/*
 * Copies friend records from a social-network app into the contacts provider and fills in those
 * contacts' photos. A start command that carries a URI names a provider number. Depending on that
 * provider's sync mode, the handler thread either inserts raw contacts for unlinked friends, or
 * updates linked ones and deletes orphaned raw contacts. Both paths use batched
 * ContentProviderOperations that share mOperationList and the static counters. After either run,
 * or on a start command with no URI, a background thread collects photo rows that have a pending
 * URL in data14 and asks the remote requester for photo bodies three at a time. Each response
 * arrives through the registered callback, is posted to the handler, triggers the next request,
 * and is written back as a JPEG blob.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Sets;
import com.sec.android.app.sns.ISnsDataUpdate;
import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.sns.ISnsServiceCallback;
import com.sec.android.app.sns.db.SnsDB;
import com.sec.android.app.sns.type.SnsReqType;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Started service only; onBind returns null. Friend inserts, updates, deletes and photo writes all
 * run on the single handler thread created in onCreate. The photo caches are also guarded by the
 * service's own monitor, through a synchronized block in SnsPhotoThread and the synchronized
 * updatePhoto and requestPhoto.
 */
public class SnsPhotoService extends Service {

	/**
	 * Value returned by registerCallback, passed with every photoGetBody call; it stays 0 until
	 * the ISnsService connection has completed.
	 */
	private int mAppId;
	/**
	 * Each remote interface below is set in its connection's onServiceConnected on the main thread
	 * and set back to null on disconnect. Worker code polls for them for up to five seconds before
	 * giving up.
	 */
	private ISnsService mService = null;
	private ISnsRequester mRequester = null;
	private ISnsServiceCallback mCallback = null;
	private ISnsDataUpdate mDataUpdate = null;
	/**
	 * Created by initSnsService, which has to run before the bindService calls; the same objects
	 * are passed again to unbindService in onDestroy.
	 */
	private ServiceConnection mSvcConnection;
	private ServiceConnection mReqConnection;
	private ServiceConnection mDataConnection;

	/**
	 * Maps a photo data row id to the pending URL read from its data14. An entry is removed as
	 * soon as a request has been sent for it, so the map holds only rows that have not been
	 * requested yet.
	 */
	private HashMap<Long, String> mDataUrlCache = null;
	/**
	 * Maps the request id returned by photoGetBody to the data row id it was issued for;
	 * updatePhoto looks up and removes the entry when the matching response is handled.
	 */
	private HashMap<Integer, Long> mImageUrlCache = null;	


	private ContentResolver mResolver = null;
	/**
	 * Runs parallel to mOperationList, with one entry per queued operation. A raw contact insert
	 * gets its friend id and every data row gets the "" placeholder, so index i of the applyBatch
	 * results can be matched back to its friend.
	 */
	private ArrayList<String> mSnsFriendList = new ArrayList<String>();

	/**
	 * Operations waiting for the next applyBatch. The list is cleared after each apply, so
	 * back-reference indexes always count from the start of the current batch.
	 */
	private ArrayList<ContentProviderOperation> mOperationList = new ArrayList<ContentProviderOperation>();

	private Looper mServiceLooper;   
	private ServiceHandler mServiceHandler;


	/**
	 * Photo requests of the current batch that still await a response. It is set to 3 only when a
	 * full batch of three was sent; when it counts down to zero, the next batch is requested. It
	 * is static, so it is shared by all instances.
	 */
	private static int mReqPhotoCount = 0;

	/**
	 * Items queued since the last applyBatch; once it reaches 30, the batch is applied and the
	 * counter goes back to 0.
	 */
	private static int mBatchCounter = 0;	  
	/**
	 * Items handled so far in the current phase. When it equals mLastBatch, the last item has been
	 * queued and the remainder is applied, even if it is fewer than 30.
	 */
	private static int mLastOneBatchCount = 0; 
	/**
	 * Expected item count for the phase, taken from a cursor count: friends to insert, linked
	 * friends to update, or raw contacts to delete.
	 */
	private static int mLastBatch = 0;

	/**
	 * Sum of applyBatch durations in milliseconds for the current phase; each batch's own time is
	 * logged as it finishes.
	 */
	private static long mTotalTime =0;
	/**
	 * insertContact, updateContact and updateFriend read these columns by index. Index 1 is the
	 * provider number, 6 and 14 are the medium and small photo URLs, and 16 and 17 are counts that
	 * decide whether extra phones or emails are fetched. Index 18 is read as the linked raw
	 * contact id.
	 */
	static final String[] SNS_FRIENDS_PROJECTION = new String[] {
		"_id",//0
		"service_provider",//1
		"friend_id",//2
		"first_name",//3
		"last_name",//4
		"full_name",//5
		"medium_photo_url",//6
		"birthday",//7
		"email_address",//8
		"phone_type",//9
		"phone_number",//10
		"company",//11
		"city",//12
		"jobtitle",//13
		"small_photo_url",//14
		"display_name",//15	
		"phone_count",//16
		"email_count",//17
		"use_contact",//18
	};

	static final String[] SNS_EMAIL_PROJECTION = new String[] {
		"email_address",//0
	};

	static final String[] SNS_PHONE_PROJECTION = new String[] {
		"phone_type",//0
		"phone_number",//1
	};


	/**
	 * updateContact reads these generic columns by index for each MIME type. Index 2 is data1
	 * (display name, phone number, email, event date, formatted address or company) and 3 is data2
	 * (given name or phone type). For photo rows, 7 and 8 are data13 and data14, which hold the
	 * current and the pending photo URL.
	 */
	static final String[] DATA_PROJECTION = new String[] {
		Data._ID,//0
		Data.MIMETYPE,//1
		StructuredName.DISPLAY_NAME,//2
		StructuredName.GIVEN_NAME,//3
		StructuredName.FAMILY_NAME,//4
		"data4",//5
		"data7",//6
		"data13",//7
		"data14",//8
	};

	/**
	 * The ISnsService connection also registers mCallback with the remote service on connect, so
	 * the callback object must exist before binding starts.
	 */
	private void initSnsService() {
		mSvcConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				mService = ISnsService.Stub.asInterface(service);

				// register the callback with the service
				try {
					// If registration throws, the exception is only printed and mAppId keeps its
					// previous value, which is 0 on a first connect.
					mAppId = mService.registerCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void onServiceDisconnected(ComponentName arg0) {
				mService = null;
			}

		};

		mReqConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				mRequester = ISnsRequester.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName arg0) {
				mRequester = null;
			}

		};
		mDataConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				mDataUpdate = ISnsDataUpdate.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName arg0) {
				mDataUpdate = null;
			}

		};
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Built before initSnsService and the bind calls, because the ISnsService connection
		// registers it the moment it connects.
		mCallback = new SnsPhotoCallback(this);
		mImageUrlCache = new HashMap<Integer, Long>();
		mDataUrlCache = new HashMap<Long, String>();

		mResolver = this.getContentResolver();

		initSnsService();
		// A service intent must be explicit: the services are the social-network app's own.
		bindService(new Intent(ISnsService.class.getName()).setPackage("com.sec.android.app.sns"), mSvcConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(ISnsRequester.class.getName()).setPackage("com.sec.android.app.sns"), mReqConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(ISnsDataUpdate.class.getName()).setPackage("com.sec.android.app.sns"), mDataConnection, Context.BIND_AUTO_CREATE);

		// Provider flags 0 to 2 are cleared at creation, so a flag left at 1 by an earlier run
		// cannot keep onStartCommand from queuing work for that provider.
		Settings.System.putInt(mResolver, "dirtyfriend0", 0);
		Settings.System.putInt(mResolver, "dirtyfriend1", 0);
		Settings.System.putInt(mResolver, "dirtyfriend2", 0);

		// Background thread for ServiceHandler. Messages are handled one at a time in order, so an
		// insert run, an update run and photo writes never overlap on mOperationList or the batch
		// counters.
		HandlerThread thread = new HandlerThread("SnsPhotoService",  Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper); 


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The callback is unregistered while the ISnsService binding still exists, which is why
		// this comes before the unbind calls.
		try {
			if (mService != null)
				mService.unregisterCallback(mCallback);
		} catch(RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mSvcConnection);
		unbindService(mReqConnection);
		unbindService(mDataConnection);
		mService = null;
		mRequester = null;
		mDataUpdate = null;
		// Ends the handler thread's loop; messages still queued at this point are not handled.
		mServiceLooper.quit();
	}

	/**
	 * Every non-null intent returns START_REDELIVER_INTENT; a null intent is logged and returns
	 * START_NOT_STICKY.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) { 
		super.onStart(intent, startId); 

		if (intent == null) { 
			Log.e("SnsPhotoService", "Intent is null in onStartCommand: ",        
					new NullPointerException()); 
			return START_NOT_STICKY; 
		} 

		// With a URI, friends of one provider are synced and the photo pass follows from
		// insertFriend or updateFriend; without one, only the photo pass is started.
		Uri snsPhotoUri = intent.getParcelableExtra("SNS_CONTENT_URI");

		if(snsPhotoUri != null) {
			Message msg;
			// The provider number is the second path segment: for a path of /friend/1 it is "1".
			// It also selects the sync-list row and the dirtyfriend flag.
			String spId = snsPhotoUri.getPathSegments().get(1);

			if(spId!= null && spId.length() > 0) {

				Cursor cursor = null;
				// Sync mode for the provider. If the query returns several rows, the last row
				// wins; if it returns none, the mode stays 0, which queues an update.
				int mode = 0;
				try {
					Uri contetUri = Uri.parse("content://com.sec.android.app.provider.snsaccount/sync_all_contacts_list/" + spId);
					cursor = mResolver.query(contetUri, new String[]{ "sync" }, null, null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							mode = cursor.getInt(0);
						}
					}
				} finally { 
					if (cursor != null) { 
						cursor.close(); 
					} 
				}

				// A flag of 1 means an insert for this provider is queued or running: it is set
				// just before the insert is posted and cleared at the end of insertFriend. Modes
				// other than 3 and 0 post nothing.
				if(Settings.System.getInt(mResolver, "dirtyfriend" + spId, 0) == 0) {
					if(mode == 3) {
						ContentValues values = new ContentValues();
						// Setting sync back to 0 makes the next start command for this provider
						// take the update path.
						values.put("sync", 0);
						Uri accountUri = Uri.parse("content://com.sec.android.app.provider.snsaccount/sync_all_contacts_list/" + spId); 
						mResolver.update(accountUri, values, null, null);
						Settings.System.putInt(mResolver, "dirtyfriend" + spId, 1);

						msg = mServiceHandler.obtainMessage();
						// The handler reads arg1 only for photo messages; for inserts and updates
						// it uses what and obj.
						msg.arg1 = startId; 
						msg.obj = spId;
						msg.what = 1; //insert
						mServiceHandler.sendMessage(msg); 
					} else if(mode == 0) {
						msg = mServiceHandler.obtainMessage();
						msg.arg1 = startId; 
						msg.obj = spId;
						msg.what = 2; //update
						mServiceHandler.sendMessage(msg); 
					}
				}
			}
		} else {
			// Each command without a URI starts another photo pass on its own thread.
			new SnsPhotoThread().start();
		}

		return START_REDELIVER_INTENT;

	} 


	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 and returns the bytes, or null if the stream
	 * throws IOException. The buffer is sized to the uncompressed four-byte-per-pixel image, for
	 * example 96 x 96 x 4 = 36864 bytes, so it rarely has to grow.
	 */
	public byte[] setPhotoBitmap(Bitmap photo) {

		int size = photo.getWidth() * photo.getHeight() * 4;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
		byte[] compressed = null;
		try {

			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			baos.flush();
			baos.close();
			compressed = baos.toByteArray();

		} catch (IOException e) {
			Log.e("SnsPhotoService", "@@ Unable to serialize photo: " + e.toString());
			return null;
		}

		return compressed;

	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// what 0 is a photo response, 1 an insert run, 2 an update run; any other value is
			// ignored.
			switch(msg.what) {
			case 0 : // case 0(photo) 
				// The response is counted first, and the next batch of requests goes out before
				// this photo is decoded and written.
				requestPhoto();
				int reqId = msg.arg1;
				Uri photoUri = (Uri)msg.obj;
				// A response without a URI still counts toward the batch but writes nothing.
				if(photoUri != null) updatePhoto(photoUri, reqId);
				break;
			case 1 : 	
				String spInsert = (String)msg.obj;
				insertFriend(spInsert);
				break;
			case 2:
				String spUpdate = (String)msg.obj;
				updateFriend(spUpdate);
				break;
			} 
		} 
	}

	/**
	 * Runs on a binder thread, so it only posts work to mServiceHandler and touches neither the
	 * caches nor the database.
	 */
	class SnsPhotoCallback extends ISnsServiceCallback.Stub { 
		Context mContext = null;  

		SnsPhotoCallback(Context ctxt) {
			mContext = ctxt;
		}  

		public void onResponse(int reqID, int reqType, boolean bSuccess, boolean bContinue, Uri uri, int errCode, int subErrCode, String reason) throws RemoteException {
			Integer ReqID = Integer.valueOf(reqID);
			Boolean BSuccess = Boolean.valueOf(bSuccess);
			String sUri = uri != null ? uri.toString() : null;
			Integer ErrCode = Integer.valueOf(errCode);
			Integer SubErrCode = Integer.valueOf(subErrCode);
			Message msg;

			Log.w("SnsPhotoService", "###################### CALLBACK RECEIVE <START> #####################");
			// A negative reqType is logged as a logical type; any other value indexes
			// SnsReqType.NAME.
			Log.i("SnsPhotoService", "RECEIVED DATA : ReqID = [" + ReqID.toString() + "], "
					+ "ReqType = [" + ((reqType < 0) ? "Logical type" : SnsReqType.NAME[reqType]) + "], "
					+ "bSuccess = [" + BSuccess.toString() + "], "
					+ "URI = [" + sUri + "], "
					+ "ErrCode = [" + ErrCode.toString() + "], "
					+ "SubErrCode = [" + SubErrCode.toString() + "], "
					+ "reason = [" + reason + "]");

			switch(reqType) {
			// Photo body response: reqID is the key stored in mImageUrlCache when the request was
			// sent, and uri points at the body.
			case 21 : // photo body response
				msg = mServiceHandler.obtainMessage();
				msg.arg1 = reqID; 
				msg.obj = uri;
				msg.what = 0; 
				mServiceHandler.sendMessage(msg); 
				break;
			default :
				Log.i("SnsPhotoService", "RECEIVED DATA : no callback action : reqType = [" + reqType + "]");
			}

			Log.w("SnsPhotoService", "###################### CALLBACK RECEIVE <END> #####################");
		}
	}

	/**
	 * One photo pass: reads every photo row that has a pending URL and sends the first three
	 * requests; requestPhoto sends the rest as responses arrive.
	 */
	private class SnsPhotoThread extends Thread {
		public SnsPhotoThread() {
			super("SnsPhotoThread");
		}

		public void run() {
			int count = 0;

			// count++ < 5 allows at most five one-second sleeps while waiting for both remote
			// interfaces to connect.
			while((mService == null || mRequester == null) && (count++ < 5)) {
				SystemClock.sleep(1000);
			}

			if(mService == null || mRequester == null) {
				Log.e("SnsPhotoService", "@@ SnsPhotoService : mService or mRequester is NULL!!!. Need to Bind Service.");
				return;
			}

			// Same monitor as updatePhoto and requestPhoto, so a response cannot read the caches
			// while this pass rebuilds them.
			synchronized (SnsPhotoService.this) {
			Cursor cursor = null;
			try{
				long dataId = 0;
				String dataUrl = null;
				// The caches and mReqPhotoCount are rebuilt from scratch on every pass.
				mDataUrlCache.clear();
				mImageUrlCache.clear();
				mReqPhotoCount = 0;
				// A photo row whose data14 is set is still waiting for its image; addPhotoUrl and
				// updateContact write that column.
				cursor = mResolver.query(Data.CONTENT_URI, new String[] { Data._ID, "data14" },
						"data14" + " IS NOT NULL" + " AND " + Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "'", null, null);

				if(cursor != null) {
					while(cursor.moveToNext()) {
						if(cursor.getString(1) != null) {
							dataId = cursor.getLong(0);
							dataUrl = cursor.getString(1);
							mDataUrlCache.put(dataId, dataUrl);
						}
					}
				}
			}finally { 
				if (cursor != null) { 
					cursor.close(); 
				} 
			}

			try {
				int cnt = 0;
				long[] mPhotoId = new long[3];

				// Takes at most three entries in map order. With 7 pending rows, three requests go
				// out, mReqPhotoCount becomes 3 and 4 rows stay in the map. With only 2 rows, both
				// are sent and mReqPhotoCount stays 0.
				for (Iterator<Map.Entry<Long, String>> iter = mDataUrlCache
						.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<Long, String> entry = iter.next();
					int reqID2 = mRequester.photoGetBody(mAppId, entry.getValue());
					mImageUrlCache.put(reqID2, entry.getKey());

					mPhotoId[cnt] = entry.getKey();
					if(++cnt >= 3) 
					{
						mReqPhotoCount = cnt;
						break;
					}
				}

				for(int i=0; i<cnt; i++) {
					// Removal happens after the loop, because removing from the map while
					// iterating its entry set would throw ConcurrentModificationException. Slots
					// never filled hold 0 and are skipped.
					if(mPhotoId[i] > 0) mDataUrlCache.remove(mPhotoId[i]);
				}

				// Failures are logged only. Requests already sent keep their entries in
				// mImageUrlCache.
				return;
			} catch(RemoteException e) {
				Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
			} catch(Exception e) {
				Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
			}
			}
		}
	}

	/**
	 * Writes one photo body to the data row that requested it, then moves that row's pending URL
	 * to data13.
	 */
	private synchronized void updatePhoto (Uri uri, int reqId) {
		Cursor cursor = null;
		try {
			// An unknown reqId returns null, and unboxing it throws NullPointerException, which
			// the last catch logs.
			long dataId = mImageUrlCache.get(reqId);
			mImageUrlCache.remove(reqId);

			if(dataId > 0) {
				// Closing the AutoCloseInputStream also closes the descriptor. A body that cannot
				// be decoded leaves photo null and the blob is cleared.
				ParcelFileDescriptor pfd = mResolver.openFileDescriptor(uri, "r");
				InputStream istream =  new ParcelFileDescriptor.AutoCloseInputStream(pfd);
				Bitmap photo = BitmapFactory.decodeStream(istream);
				istream.close();

				// Re-reads the row's pending URL; if several rows come back, the last one wins.
				cursor = mResolver.query(ContentUris.withAppendedId(Data.CONTENT_URI, dataId), new String[] { "data14" }, null, null, null);
				byte[] photoSmall = null;
				String smallUrl = null;
				if(cursor != null) {
					if(cursor.getCount() > 0) {
						while(cursor.moveToNext()) {
							smallUrl = cursor.getString(0);
						}
					}
				}
				ContentValues values = new ContentValues();
				// Images wider than 200 pixels are not stored: 320 pixels wide clears the blob,
				// while 200 pixels wide is compressed and stored.
				if( photo != null && photo.getWidth() > 200) {	
					Log.i("SnsPhotoService", "@@@bitmap width:" + photo.getWidth() + " , height:" + photo.getHeight());
					values.putNull(Photo.PHOTO);
				}
				else if (photo != null) {
					photoSmall = setPhotoBitmap(photo);
					values.put(Photo.PHOTO, photoSmall);
				} else {
					values.putNull(Photo.PHOTO);
				}

				// the pending url is cleared and kept as the current photo url
				values.putNull("data14");
				// updateContact compares data13 with the friend's URL, so the next run requests a
				// photo again only when that URL has changed.
				values.put("data13", smallUrl);

				mResolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, dataId), values, null, null);
				values.clear();

			}
		} catch (FileNotFoundException e) {
			Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
		} catch (IOException e) {
			Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
		} catch (Exception e) {
			Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Called once for each photo response. Continuing the example of 7 rows: responses take the
	 * count from 3 to 2, 1 and 0, and the third response sends three more, leaving 1 row. After
	 * those three responses, the last row is sent with the count left at 0, and its own response
	 * finds the map empty.
	 */
	private synchronized void requestPhoto() {

		// A count already at 0 stays 0, which happens when the previous batch held fewer than
		// three requests.
		if(mReqPhotoCount > 0) --mReqPhotoCount; 

		try {
			int cnt = 0;
			long[] mPhotoId = new long[3];

			if(mReqPhotoCount == 0) {
				for (Iterator<Map.Entry<Long, String>> iter = mDataUrlCache.entrySet().iterator(); iter.hasNext();) {

					Map.Entry<Long, String> entry = iter.next();		
					int reqID2 = mRequester.photoGetBody(mAppId, entry.getValue());
					mImageUrlCache.put(reqID2,entry.getKey());	

					mPhotoId[cnt] = entry.getKey();
					if(++cnt >= 3) 
					{
						mReqPhotoCount = cnt;
						break;
					}
				}

				for(int i=0; i<cnt; i++) 
					if(mPhotoId[i] > 0) mDataUrlCache.remove(mPhotoId[i]);


			}

		} catch(RemoteException e) {
			Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
		} catch(Exception e) {
			Log.e("SnsPhotoService", String.format("%s: %s", e.toString(), e.getMessage()));
		}
	}

	/**
	 * Update phase: refreshes each linked friend's raw contact, then deletes the raw contacts of
	 * the account that were not refreshed. It always ends by starting a photo pass.
	 */
	private void updateFriend(String mSp){
		Cursor cursor = null;
		String accountType = "";
		String accountName = "";
		HashSet<Long> rawContactIds = Sets.newHashSet();
		HashSet<Long> deleteRawContactIds = Sets.newHashSet();

		rawContactIds.clear();
		deleteRawContactIds.clear();

		try {
			// Shared batch state is reset so earlier runs do not affect this phase's flush counts.
			mOperationList.clear();
			mBatchCounter = 0;
			mLastBatch = 0;
			mLastOneBatchCount = 0;
			mTotalTime = 0;

			// A non-numeric provider throws NumberFormatException, which the outer catch logs; an
			// unknown number clears its flag and returns. In both cases, finally still starts a
			// photo pass.
			switch(Integer.parseInt(mSp)) {
			case 0: accountType = "com.sec.android.app.snsaccountfacebook.account_type"; break;
			case 1: accountType = "com.sec.android.app.snsaccountmyspace.account_type"; break;
			case 2: accountType = "com.sec.android.app.snsaccounttwitter.account_type"; break;
			default:
				Settings.System.putInt(mResolver, "dirtyfriend" + mSp, 0);
				return;
			}

			// Account name registered for the type; if several rows come back, the last one wins.
			// With no name, the run ends here, before any contact changes.
			cursor = mResolver.query(ContactsContract.Settings.CONTENT_URI, new String[] { ContactsContract.Settings.ACCOUNT_NAME }, ContactsContract.Settings.ACCOUNT_TYPE + "= ?", new String[] { accountType }, null);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					accountName = cursor.getString(0);
				}
				cursor.close();
			}

			if(accountName == null || accountName.length() == 0) return;

			Account account = new Account(accountName, accountType);
			
			
				// update phase
				Uri contentUri = Uri.withAppendedPath(SnsDB.Friend.CONTENT_URI, mSp);
				
				// Friends whose "used" column is set are the ones already linked to a raw contact.
				cursor = mResolver.query(contentUri, SNS_FRIENDS_PROJECTION, "used" + " IS NOT NULL ", null, "first_name" + "," + "last_name" + "," + "full_name" + "," + "display_name" + " ASC");
				if(cursor != null) {
					mLastBatch = cursor.getCount();
					Log.i("SnsPhotoService", "@@updateFriend - update count : " + mLastBatch);
					cursor.moveToPosition(-1);		
					while (cursor.moveToNext()) {
						// The use_contact column is read as the linked raw contact id; 0 or less
						// means the friend is not linked.
						long userId = cursor.getLong(18);

						if(userId > 0){
							// Only raw contacts that still exist are updated. Their ids form the
							// list that the delete query below excludes.
							long exist = lookupRawContact(userId);								
							if(exist > 0){						
								updateContact(cursor, account, userId);
								rawContactIds.add(userId);

							}
						}		
					}
					// updateContact's final flush fires only when its count reaches mLastBatch,
					// which counts every cursor row. With 10 rows of which 8 are linked, the count
					// stops at 8, so the remainder is applied here.
					if(!mOperationList.isEmpty()) mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);
					cursor.close();
				}

				// raw contacts of the account that are no longer linked to a friend
				cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, 
						RawContacts.ACCOUNT_TYPE + " = ?"+ " AND " + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts._ID +" NOT IN " + (!rawContactIds.isEmpty()?buildIdsString(rawContactIds):"()"),
						new String[] { accountType, accountName }, null);

				// When no friend was updated, the list is the empty "()", so every raw contact of
				// the account is selected for deletion.
				if(cursor != null) {
					// mLastBatch now holds the delete count, and the counters are reset below, so
					// deleteContact's final flush fires on the last id.
					mLastBatch = cursor.getCount();
					Log.i("SnsPhotoService", "@@updateFriend - delete count : " + mLastBatch);
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {			
						deleteRawContactIds.add(cursor.getLong(0));
					}
					cursor.close();

					mOperationList.clear();
					mBatchCounter = 0;
					mLastOneBatchCount = 0;
					mTotalTime = 0;

					// Each raw contact is deleted by id, 30 per batch, and the last partial batch
					// is applied on the final id.
					for(long i : deleteRawContactIds)
						deleteContact(i);						
				}		
			

		}catch(Exception e){
			Log.e("SnsPhotoService", String.format("updateFriend() %s: %s", e.toString(), e.getMessage()));
		}
		finally { 
			if (cursor != null) { 
				cursor.close(); 
			} 
			// The photo pass starts after every update run, including runs that returned early or
			// failed.
			new SnsPhotoThread().start();
		} 
	}		


	/**
	 * Insert phase: adds a raw contact with data rows for each friend not yet linked, then reports
	 * each new raw contact id back through ISnsDataUpdate.
	 */
	private void insertFriend(String mSp) {
		Cursor cursor = null;
		String accountType = "";
		String accountName = "";

		try {

			mOperationList.clear();
			mSnsFriendList.clear();
			mBatchCounter = 0;
			mLastBatch = 0;
			mLastOneBatchCount = 0;
			mTotalTime = 0;

			int count = 0;
			// insertContact needs mDataUpdate to report links, so the run waits up to five seconds
			// for it and otherwise clears the flag and stops.
			while(mDataUpdate == null && count < 5) {
				SystemClock.sleep(1000);
				++count;
			}

			if(mDataUpdate == null) {
				Log.e("SnsPhotoService", "@@ SnsPhotoService : mDataUpdate is NULL!!!. Need to Bind Service.");
				Settings.System.putInt(mResolver, "dirtyfriend" + mSp, 0);
				return;
			}

			switch(Integer.parseInt(mSp)) {
			case 0: accountType = "com.sec.android.app.snsaccountfacebook.account_type"; break;
			case 1: accountType = "com.sec.android.app.snsaccountmyspace.account_type"; break;
			case 2: accountType = "com.sec.android.app.snsaccounttwitter.account_type"; break;
			default:
				Settings.System.putInt(mResolver, "dirtyfriend" + mSp, 0);
				return;
			}

			cursor = mResolver.query(ContactsContract.Settings.CONTENT_URI, new String[] { ContactsContract.Settings.ACCOUNT_NAME }, ContactsContract.Settings.ACCOUNT_TYPE + "= ?", new String[] { accountType }, null);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					accountName = cursor.getString(0);
				}
				cursor.close();
			}

			if(accountName == null || accountName.length() == 0) return;

			Account account = new Account(accountName, accountType);

				// The "unused/" path lists friends of this provider that have no raw contact yet.
				Uri contentUri = Uri.withAppendedPath(SnsDB.Friend.CONTENT_URI, "unused/" + mSp);
				
				cursor = mResolver.query(contentUri, SNS_FRIENDS_PROJECTION, null, null, "first_name" + "," + "last_name" + "," + "full_name" + "," + "display_name" + " ASC");
				if(cursor != null) {
					// Each friend counts once toward mLastBatch, which lets insertContact apply
					// the last partial batch itself.
					mLastBatch = cursor.getCount();

					cursor.moveToPosition(-1);		
					while (cursor.moveToNext())
						insertContact(cursor, account);
				}		
			

		}catch(Exception e){
			Log.e("SnsPhotoService", String.format("insertFriend() %s: %s", e.toString(), e.getMessage()));
		}
		finally { 
			if (cursor != null) { 
				cursor.close(); 
			} 

			// The flag is cleared on every exit path, so the next start command for this provider
			// can queue work again.
			Settings.System.putInt(mResolver, "dirtyfriend" + mSp, 0);
			new SnsPhotoThread().start();
		} 
	}

	/**
	 * Queues one raw contact insert and its data rows for the friend at the cursor's position;
	 * every 30th friend and the last friend apply the batch and link the new ids.
	 */
	private void insertContact(Cursor cursor, Account account) throws Exception {

		int sp = cursor.getInt(1);

		// Column 6 (medium URL) is used by default; provider 1 uses column 14, the small URL.
		int SMALL_PHOTO_ID = 6;
		if(sp == 1) SMALL_PHOTO_ID = 14;

		String id = cursor.getString(2);
		String firstName = cursor.getString(3);
		String lastName = cursor.getString(4);
		String fullName = cursor.getString(5);
		String displayName = cursor.getString(15);
		String smallPhotoUrl = cursor.getString(SMALL_PHOTO_ID);
		String birthday = cursor.getString(7);
		String emailAddress = cursor.getString(8);
		String phoneNumber = cursor.getString(10);
		String phoneType = cursor.getString(9);
		String company = cursor.getString(11);
		String city = cursor.getString(12);
		String jobTitle = cursor.getString(13);
		int phoneCount = cursor.getInt(16);
		int emailCount = cursor.getInt(17);

		// true makes every helper below reference the raw contact insert by its index in the batch
		// instead of by a stored id.
		boolean newContact = true;

		// Index of the raw contact insert, used as back reference by the data rows
		long rawContactId = (long)mOperationList.size();

		ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
		builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
		// Stores the provider number and friend id on the raw contact row itself.
		builder.withValue("sp", sp);

		builder.withValue("sns_id", id);
		mOperationList.add(builder.build());


		// The friend id sits at the same list index as its raw contact insert; the helpers add ""
		// placeholders for their data rows, which keeps the two lists aligned.
		mSnsFriendList.add(id);



		//Add Name Agent Item
		addName(newContact, rawContactId, lastName, firstName, fullName, displayName);

		//Add Phone Agent Item
		addPhoneNum(newContact, rawContactId, phoneCount, phoneNumber, phoneType, sp, id);

		//Add Email Agent Item
		addEmail(newContact, rawContactId, emailCount, emailAddress, sp, id);

		addBirthday(newContact, rawContactId, birthday);

		addPhotoUrl(newContact, rawContactId, smallPhotoUrl);

		addCity(newContact, rawContactId, city);

		addCompany(newContact, rawContactId, company, jobTitle);

		// Counts friends, not operations. A friend with several phones and emails still counts as
		// one item toward the 30.
		++mBatchCounter;
		++mLastOneBatchCount;

		if(mBatchCounter >= 30) {
			long rawTime = System.currentTimeMillis();

			//ContentProviderResult stores URI that has just(already) inserted.	
			int size = mSnsFriendList.size();
			// Result i belongs to operation i, and the size was taken before the apply, so it
			// covers every queued operation.
			ContentProviderResult[] mResult = mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);			
			mOperationList.clear();
			mBatchCounter = 0;

			long rawTimeEnd = System.currentTimeMillis();
			mTotalTime = mTotalTime + (rawTimeEnd - rawTime);
			Log.i("SnsPhotoService", "@@ db write time per 1 batch  : "+ (rawTimeEnd - rawTime) + "msec");				


			for(int i = 0; i< size; i++){
				if(mSnsFriendList.get(i) != ""){				
					// Only raw contact inserts carry a friend id. parseId returns the new raw
					// contact id from the insert's result URI, which is then linked to that
					// friend.
					long id2 = ContentUris.parseId(mResult[i].uri);								
					mDataUpdate.updateFriendLinkPhonebook(sp, mSnsFriendList.get(i), id2);
				}
			}
			mSnsFriendList.clear();

		}else { // flush the remaining items after the last friend

			// Flushes the partial last batch. With 65 friends, batches are applied after friends
			// 30, 60 and 65; with exactly 60, the thirtieth friend of the second batch flushes
			// through the first branch.
			if(mLastOneBatchCount == mLastBatch) {
				long rawTime = System.currentTimeMillis();

				//ContentProviderResult stores URI that has just(already) inserted.
				int size = mSnsFriendList.size();
				ContentProviderResult[] mResult = mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);			
				mOperationList.clear();
				mBatchCounter = 0;

				long rawTimeEnd = System.currentTimeMillis();
				mTotalTime = mTotalTime + (rawTimeEnd - rawTime);
				Log.i("SnsPhotoService", "@@ db write time per last 1 batch  : "+ (rawTimeEnd - rawTime) + "msec");

				for(int i = 0; i< size; i++){
					if(mSnsFriendList.get(i) != ""){				
						long id2 = ContentUris.parseId(mResult[i].uri);								
						mDataUpdate.updateFriendLinkPhonebook(sp, mSnsFriendList.get(i), id2);
					}
				}	
				mSnsFriendList.clear();
			}				
		}
	}




	/**
	 * Brings the existing data rows of raw contact rawId in line with the friend row. Changed
	 * values are updated, emptied values delete the row, and kinds with no row yet are added with
	 * the plain raw id. The friend's single number and address are compared with the first phone
	 * and e-mail row only; other rows of those kinds stay.
	 */
	private void updateContact(Cursor cursor, Account account, long rawId) throws Exception {		
		int sp = cursor.getInt(1);

		int SMALL_PHOTO_ID = 6;
		if(sp == 1) SMALL_PHOTO_ID = 14;

		String id = cursor.getString(2);
		String firstName = cursor.getString(3);
		String lastName = cursor.getString(4);
		String fullName = cursor.getString(5);
		String displayName = cursor.getString(15);
		String smallPhotoUrl = cursor.getString(SMALL_PHOTO_ID);
		String birthday = cursor.getString(7);
		String emailAddress = cursor.getString(8);
		String phoneNumber = cursor.getString(10);
		String phoneType = cursor.getString(9);
		String company = cursor.getString(11);
		String city = cursor.getString(12);
		String jobTitle = cursor.getString(13);
		int phoneCount = cursor.getInt(16);
		int emailCount = cursor.getInt(17);	

		boolean isName = false;
		boolean isPhoneNum = false;
		boolean isEmail = false;
		boolean isBirthday = false;
		boolean isMiniThumb = false;
		boolean isCityName = false;
		boolean isCompanyInfo = false;
		// false makes the helpers write rawId directly, since the raw contact already exists.
		boolean newContact = false;

		// Existing data rows of the raw contact
		Cursor c = mResolver.query(Data.CONTENT_URI, DATA_PROJECTION, Data.RAW_CONTACT_ID + "=" + rawId, null, null);

		try {
			// Each row starts as an update builder, which becomes a delete when the friend's value
			// is empty. Nothing is queued unless check was set.
			while (c.moveToNext()) {
				long dataId = c.getLong(0);
				String mimeType = c.getString(1);
				Uri dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
				boolean check = false;
				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(dataUri);

				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					isName = true;
					String scn = c.getString(4);
					String sgn = c.getString(3);
					String sdn = c.getString(2);

					// Fallback order: first and last name against given and family name, then full
					// name, then display name against the stored display name, and a delete when
					// all are empty. Only non-empty parts are written, so an emptied first name
					// keeps its old value.
					if((lastName != null && lastName.length() > 0) || (firstName != null && firstName.length() > 0)){
						if(!TextUtils.equals(lastName, scn) || !TextUtils.equals(firstName, sgn)){

							if(firstName != null && firstName.length() > 0){
								builder.withValue(StructuredName.GIVEN_NAME,firstName);
								check = true;								
							}
							if(lastName != null && lastName.length() > 0){
								builder.withValue(StructuredName.FAMILY_NAME,lastName);
								check = true;			

							}
						}
					}else if(fullName != null && fullName.length() > 0){
						if(!fullName.equals(sdn)){
							builder.withValue(StructuredName.DISPLAY_NAME,fullName);
							check = true;						
						}
					}else if(displayName != null && displayName.length() > 0){
						if(!displayName.equals(sdn)){
							builder.withValue(StructuredName.DISPLAY_NAME,displayName);
							check = true;

						}
					}else{
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}		

				} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE) && !isPhoneNum) {
					isPhoneNum = true;
					// The stored phone type is read but plays no part; the type is rewritten only
					// when the number changes.
					int phoneType2 = c.getInt(3);
					String pn = c.getString(2);

					if((phoneNumber != null && phoneNumber.length() > 0)){
						if(!phoneNumber.equals(pn)){
							builder.withValue(Phone.NUMBER,phoneNumber);
							int tmp_type;
							// Friend phone types map as mobile to mobile, office to work, home to
							// home, and anything else, including null, to other.
							if("mobile".equals(phoneType)) 
								tmp_type = Phone.TYPE_MOBILE;

							else if ("office".equals(phoneType))
								tmp_type =  Phone.TYPE_WORK;

							else if ("home".equals(phoneType))
								tmp_type =  Phone.TYPE_HOME;

							else 
								tmp_type =  Phone.TYPE_OTHER;

							builder.withValue(Phone.TYPE,tmp_type);
							check = true;			
						}
					}else{			
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}	
				}else if(mimeType.equals(Email.CONTENT_ITEM_TYPE) && !isEmail) {
					isEmail = true;					
					String emailData6 = c.getString(2);

					if(emailAddress != null && emailAddress.length() > 0){
						if(!emailAddress.equals(emailData6)){
							builder.withValue(Email.DATA,emailAddress);
							check = true;							
						}
					}else{
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}		
				} else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
					isBirthday = true;			
					String bd = c.getString(2);
					if(birthday != null && birthday.length() > 0){
						if(!birthday.equals(bd)){
							builder.withValue(Event.START_DATE,birthday);
							check = true;
						}
					}else{
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}		
				} else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
					// The URL is compared with data13, the current photo URL. A change goes only
					// into data14, so the next photo pass fetches it, and updatePhoto moves it to
					// data13.
					isMiniThumb = true;
					String ph = c.getString(8);
					String ph1 = c.getString(7);

					if(smallPhotoUrl != null && smallPhotoUrl.length() > 0){
						if(!smallPhotoUrl.equals(ph1)){
							builder.withValue("data14",smallPhotoUrl);
							check = true;
						}
					}else{
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}				
				} else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
					isCityName = true;
					// Only the formatted address is compared; on a change, both it and the city
					// are set to the friend's city.
					String cn = c.getString(2);
					String cn7 = c.getString(6);

					if(city != null && city.length() > 0){
						if(!city.equals(cn)){
							builder.withValue(StructuredPostal.FORMATTED_ADDRESS, city);
							builder.withValue(StructuredPostal.CITY, city);
							check = true;
						}
					}else{
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}
				} else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
					isCompanyInfo = true;
					String c2 = c.getString(2);
					// Only the company is compared. The job title is written only together with a
					// changed company.
					String c5 = c.getString(5);

					if(company != null && company.length() > 0){
						if(!company.equals(c2)){
							builder.withValue(Organization.COMPANY,company);
							check = true;
							if(jobTitle != null && jobTitle.length() > 0){
								builder.withValue(Organization.TITLE,jobTitle);
							}
						}
					}else{
						builder = ContentProviderOperation.newDelete(dataUri);
						check = true;
					}
				}

				if(check){			
					mOperationList.add(builder.build());
				}			
			}			
		}finally {

			c.close();
		}

		// Kinds with no existing row are added here; phones and emails may add several rows when
		// the friend's count is above one.
		if(isName == false){
			addName(newContact, rawId, lastName, firstName, fullName, displayName);
		}

		if(isPhoneNum == false){
			addPhoneNum(newContact, rawId, phoneCount, phoneNumber, phoneType, sp, id);
		}
		if(isEmail == false){
			addEmail(newContact, rawId, emailCount, emailAddress, sp, id);
		}
		if(isBirthday == false)
			addBirthday(newContact, rawId, birthday);
		if(isMiniThumb == false)
			addPhotoUrl(newContact, rawId, smallPhotoUrl);
		if(isCityName == false)
			addCity(newContact, rawId, city);
		if(isCompanyInfo == false) {
			addCompany(newContact, rawId, company, jobTitle);
		}

		// Same batching as insertContact, without linking. updateFriend applies whatever remains
		// when this final flush does not fire.
		++mBatchCounter;
		++mLastOneBatchCount;

		if(mBatchCounter >= 30) {
			long rawTime = System.currentTimeMillis();

			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);
			mOperationList.clear();
			mBatchCounter = 0;

			long rawTimeEnd = System.currentTimeMillis();
			mTotalTime = mTotalTime + (rawTimeEnd - rawTime);
			Log.i("SnsPhotoService", "@@ db write time per 1 batch  : "+ (rawTimeEnd - rawTime) + "msec");

		}else {
			if(mLastOneBatchCount == mLastBatch) {
				long rawTime = System.currentTimeMillis();
				mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);
				mOperationList.clear();
				mBatchCounter = 0;

				long rawTimeEnd = System.currentTimeMillis();
				mTotalTime = mTotalTime + (rawTimeEnd - rawTime);
				Log.i("SnsPhotoService", "@@ db write time per last 1 batch  : "+ (rawTimeEnd - rawTime) + "msec");
			}
		}
	}

	/**
	 * Queues the deletion of one raw contact by id; the batch is applied at 30 items or when the
	 * count reaches mLastBatch.
	 */
	private void deleteContact(long rawId) throws Exception {

		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId));
		mOperationList.add(builder.build());		
		++mBatchCounter;
		++mLastOneBatchCount;

		if(mBatchCounter >= 30) {
			long rawTime = System.currentTimeMillis();
			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);
			mOperationList.clear();
			mBatchCounter = 0;

			long rawTimeEnd = System.currentTimeMillis();
			mTotalTime = mTotalTime + (rawTimeEnd - rawTime);
			Log.i("SnsPhotoService", "@@ db write time per 1 batch  : "+ (rawTimeEnd - rawTime) + "msec");

		}else { // flush the remaining items after the last one

			if(mLastOneBatchCount == mLastBatch) {
				long rawTime = System.currentTimeMillis();

				mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);
				mOperationList.clear();
				mBatchCounter = 0;

				long rawTimeEnd = System.currentTimeMillis();
				mTotalTime = mTotalTime + (rawTimeEnd - rawTime);
				Log.i("SnsPhotoService", "@@ db write time per last 1 batch  : "+ (rawTimeEnd - rawTime) + "msec");	   	  			
			}				
		}	
	}

	
	/**
	 * Returns the id if a raw contact with that _ID exists, or 0 if not.
	 */
	private long lookupRawContact(long sonsID) throws Exception {
		long rawID2 = 0;
		Cursor idCur = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts._ID + " = " + sonsID, null, null);
		try {
			if(idCur.moveToFirst()) {						
				rawID2 = idCur.getLong(0);
			}
		}finally {
			if(idCur != null){
				idCur.close();			
			}	
		}
		return rawID2;		
	}

	/**
	 * Queues at most one name row: first and last name if either is set, otherwise the full name,
	 * otherwise the display name. If all are empty, nothing is queued and no placeholder is added.
	 */
	private void addName(boolean isNewContact, long rawContactId, String lastName, String firstName, String fullName, String displayName) throws Exception {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if (isNewContact) {
			// For a new contact, rawContactId is the raw contact insert's index in the current
			// batch; applyBatch replaces it with the id that insert produced.
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, (int)rawContactId);
		} else {
			builder.withValue(StructuredName.RAW_CONTACT_ID, rawContactId);
		}		

		builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);			
		if ((lastName != null && lastName.length() > 0) || (firstName != null && firstName.length() > 0)){

			if(firstName != null && firstName.length() > 0){
				builder.withValue(StructuredName.GIVEN_NAME, firstName);					
			}

			if(lastName != null && lastName.length() > 0){
				builder.withValue(StructuredName.FAMILY_NAME, lastName);				
			}

			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		} else if(fullName != null && fullName.length() > 0){
			builder.withValue(StructuredName.DISPLAY_NAME, fullName);
			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		} else if(displayName != null && displayName.length() > 0){
			builder.withValue(StructuredName.DISPLAY_NAME, displayName);
			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		}
	}	
	/**
	 * Queues a birthday event only when the date is non-empty; the string is stored as given.
	 */
	private void addBirthday (boolean isNewContact, long rawContactId, String birthday) throws Exception {
		if(birthday != null && birthday.length() > 0){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if (isNewContact) {
				builder.withValueBackReference(Event.RAW_CONTACT_ID, (int)rawContactId);
			} else {
				builder.withValue(Event.RAW_CONTACT_ID, rawContactId);
			}		
			builder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			builder.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);					
			builder.withValue(Event.START_DATE, birthday);
			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		}
	}

	/**
	 * Stores only the pending URL in data14; the blob is filled later by the photo pass through
	 * updatePhoto.
	 */
	private void addPhotoUrl (boolean isNewContact, long rawContactId, String smallPhotoUrl) throws Exception {
		if(smallPhotoUrl != null && smallPhotoUrl.length() > 0){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if (isNewContact) {
				builder.withValueBackReference(Photo.RAW_CONTACT_ID,(int)rawContactId);
			} else {
				builder.withValue(Photo.RAW_CONTACT_ID, rawContactId);
			}		
			builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);		
			builder.withValue("data14", smallPhotoUrl);
			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		}
	}	

	/**
	 * With more than one email, every non-empty address is fetched from the social-network
	 * provider, ordered by address; otherwise, only the single address column is used. Each
	 * address becomes a row of type other.
	 */
	private void addEmail (boolean isNewContact, long rawContactId, int emailCount, String emailAddress, int sp, String friendId) throws Exception {
		if(emailCount > 1){
			Cursor emailCursor = null;

			try {
				Uri emailUri = Uri.withAppendedPath(Uri.parse("content://com.sec.android.app.provider.sns"), "email/friend/sp/id/" + sp + "/" + friendId);
				emailCursor = mResolver.query(emailUri, SNS_EMAIL_PROJECTION, null, null, "email_address");
				if(emailCursor != null) {			

					while(emailCursor.moveToNext()) {
						String email = emailCursor.getString(0);
						if(email != null && email.length() > 0)   
						{
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							if (isNewContact) {
								builder.withValueBackReference(Email.RAW_CONTACT_ID, (int)rawContactId);
							} else {
								builder.withValue(Email.RAW_CONTACT_ID, rawContactId);
							}		

							builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);							
							builder.withValue(Email.TYPE, Email.TYPE_OTHER); 
							builder.withValue(Email.DATA, email);
							mOperationList.add(builder.build());
							mSnsFriendList.add("");
						}
					}			
				}
			}finally {
				if(emailCursor != null) emailCursor.close();
			}
		}else{
			if(emailAddress != null && emailAddress.length() > 0){
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if (isNewContact) {
					builder.withValueBackReference(Email.RAW_CONTACT_ID, (int)rawContactId);
				} else {
					builder.withValue(Email.RAW_CONTACT_ID, rawContactId);
				}		
				builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				builder.withValue(Email.TYPE, Email.TYPE_OTHER); 
				builder.withValue(Email.DATA, emailAddress);
				mOperationList.add(builder.build());
				mSnsFriendList.add("");
			}
		}
	}
	/**
	 * With more than one phone, every non-empty number is fetched from the social-network provider
	 * with its own type, ordered by number; otherwise, the single number and type columns are
	 * used.
	 */
	private void addPhoneNum(boolean isNewContact, long rawContactId, int phoneCount, String phoneNumber, String phoneType, int sp, String friendId) throws Exception {

		if(phoneCount > 1){
			Cursor phoneCursor = null;
			try {
				Uri phoneUri = Uri.withAppendedPath(Uri.parse("content://com.sec.android.app.provider.sns"), "phonenumber/friend/sp/id/" + sp + "/" + friendId);
				phoneCursor = mResolver.query(phoneUri,SNS_PHONE_PROJECTION, null, null, "phone_number");
				if(phoneCursor != null) {	

					while(phoneCursor.moveToNext()) {
						String pt = phoneCursor.getString(0);
						String pn = phoneCursor.getString(1);
						if(pn != null && pn.length() > 0) 
						{

							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							if (isNewContact) {
								builder.withValueBackReference(Phone.RAW_CONTACT_ID, (int)rawContactId);
							} else {
								builder.withValue(Phone.RAW_CONTACT_ID, rawContactId);
							}		

							builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
							builder.withValue(Phone.TYPE, 									 											
									("mobile".equals(pt))?Phone.TYPE_MOBILE:									 
											("office".equals(pt))?Phone.TYPE_WORK:
												("home".equals(pt))?Phone.TYPE_HOME: Phone.TYPE_OTHER);
							builder.withValue(Phone.NUMBER, pn);
							mOperationList.add(builder.build());
							mSnsFriendList.add("");

						}
					}	

				}
			}finally {
				if(phoneCursor != null) phoneCursor.close();
			}

		}else{
			if(phoneNumber != null && phoneNumber.length() > 0){

				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if (isNewContact) {
					builder.withValueBackReference(Phone.RAW_CONTACT_ID, (int)rawContactId);
				} else {
					builder.withValue(Phone.RAW_CONTACT_ID, rawContactId);
				}		

				builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				builder.withValue(Phone.TYPE,  "mobile".equals(phoneType)?Phone.TYPE_MOBILE:
					"office".equals(phoneType)?Phone.TYPE_WORK:
						"home".equals(phoneType)?Phone.TYPE_HOME: Phone.TYPE_OTHER);
				builder.withValue(Phone.NUMBER, phoneNumber);
				mOperationList.add(builder.build());
				mSnsFriendList.add("");
			}
		}
	}

	/**
	 * The city fills both the formatted address and the city column of a postal row of type other.
	 */
	private void addCity(boolean isNewContact, long rawContactId, String city) throws Exception{
		if(city != null && city.length() > 0){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if (isNewContact) {
				builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, (int)rawContactId);
			} else {
				builder.withValue(StructuredPostal.RAW_CONTACT_ID, rawContactId);
			}
			builder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
			builder.withValue(StructuredPostal.FORMATTED_ADDRESS, city);
			builder.withValue(StructuredPostal.CITY, city);

			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		}
	}

	/**
	 * StructuredPostal.RAW_CONTACT_ID is the same raw_contact_id column shared by every data kind,
	 * so the organization row still links to the right raw contact.
	 */
	private void addCompany(boolean isNewContact, long rawContactId, String company, String jobTitle) throws Exception{
		if(company != null && company.length() > 0){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if (isNewContact) {
				builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, (int)rawContactId);
			} else {
				builder.withValue(StructuredPostal.RAW_CONTACT_ID, rawContactId);
			}		
			builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.TYPE, Organization.TYPE_OTHER);
			builder.withValue(Organization.COMPANY, company);
			if(jobTitle != null && jobTitle.length() > 0){
				builder.withValue(Organization.TITLE, jobTitle);
			}
			mOperationList.add(builder.build());
			mSnsFriendList.add("");
		}
	}	

	/**
	 * Builds a parenthesised, comma-separated list in the set's iteration order, for example {4,
	 * 9} gives "(4,9)". An empty set gives "", which is why updateFriend substitutes "()".
	 */
	private String buildIdsString(HashSet<Long> ids) {
		StringBuilder sb = null;
		for (long id : ids) {
			if (sb == null) {
				sb = new StringBuilder();
				sb.append("(");
			} else {
				sb.append(",");
			}
			sb.append(id);
		}	
		return sb != null ? sb.append(")").toString() : "";
	}

}
