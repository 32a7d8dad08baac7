/*
 * Batches change notifications from the contacts provider and forwards contact and call log events
 * to the dialer's remote service. A background HandlerThread runs a handler that posts delayed
 * content-change notifications and a merge-complete broadcast. Each new request of a kind replaces
 * the one still pending, so a burst produces a single delivery. Binding to the dialer service
 * waits for the database-ready broadcast registered in the constructor, and until the connection
 * callback supplies the binder the direct notify methods drop their events. finalize quits the
 * looper and unbinds.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.HtcContactsContract;
import android.util.Log;

import com.htc.service.dialer.IDialerService;

import java.util.ArrayList;

public class NotifyDialerScheduler {
	
	private final static String TAG = "NotifyDialerScheduler";
	private final static boolean LOGGABLE = true;
	
	/**
	 * Context, thread and handler are static, so constructing a second instance replaces the ones
	 * used by every instance.
	 */
	private static Context mContext = null;
	
	private static HandlerThread mThread = null;
	private static Handler mHandler = null;
	
	
	private IDialerService mDialerSrv = null;
	private ServiceConnection mSrvConn = null;
	
	/**
	 * Base and call log messages wait 200 ms; suggestion messages wait 200 * 50 = 10000 ms.
	 */
	private final static int DELAY_TIME = 200; //period: 200ms
	
	private final static int NOTIFICATION_TYPE_BASE = 0;
	private final static int NOTIFICATION_TYPE_SUGGESTION = 1;
	private final static int NOTIFICATION_TYPE_CALL_LOG = 2;
	
	public NotifyDialerScheduler(Context context) {
		mContext = context;
		
		mThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
		
		mHandler = new WorkingHandler(mThread.getLooper());
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.CONTACTS_DB_READY");
		mContext.registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (mThread != null && mThread.isAlive()) {
			mThread.getLooper().quit();
		}

		mContext.unbindService(mSrvConn);
		mSrvConn = null;
		mDialerSrv = null;
		
		super.finalize();
	}
	
	public void pendingBaseNofication(boolean isSyncToNetwork) {
		// removeMessages matches obj by identity, and autoboxing yields the shared Boolean.TRUE or
		// Boolean.FALSE, so pending true and false requests are debounced separately and both can
		// be delivered.
		mHandler.removeMessages(NOTIFICATION_TYPE_BASE, isSyncToNetwork);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(NOTIFICATION_TYPE_BASE, isSyncToNetwork), DELAY_TIME);
	}

	public void pendingSuggestionNofication() {
		mHandler.removeMessages(NOTIFICATION_TYPE_SUGGESTION, null);
		// A null object makes removeMessages drop every pending suggestion message, so only the
		// last request within the 10 second window fires.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(NOTIFICATION_TYPE_SUGGESTION, null), DELAY_TIME*50);
	}

	private class WorkingHandler extends Handler {

		public WorkingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

	        	case NOTIFICATION_TYPE_BASE:
	        		// A base message without a Boolean payload is ignored.
	        		if (msg.obj != null) {
	        			boolean isSyncToNetwork = ((Boolean)msg.obj).booleanValue();
	        			mContext.getContentResolver().notifyChange(HtcContactsContract.AUTHORITY_URI, null, isSyncToNetwork);
	        		}
	        		break;
	        		
	        	case NOTIFICATION_TYPE_SUGGESTION:
	        		Intent intent = new Intent("android.intent.action.CONTACT_MERGE_COMPLETE");
					mContext.sendBroadcast(intent);
					break;
					
				case NOTIFICATION_TYPE_CALL_LOG:
					mContext.getContentResolver().notifyChange(CallLog.CONTENT_URI, null, false);
					break;
					
	           default:
	                   break;
			}
		}
	}
		
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.CONTACTS_DB_READY")) {
                if (LOGGABLE) Log.d(TAG, "ACTION_CONTACTS_DB_READY");
                // Binds only once; later ready broadcasts reuse the existing connection even while
                // the service is disconnected.
                if (mSrvConn == null) {
                    mSrvConn = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            if (LOGGABLE) Log.d(TAG, "DialerService connected !");
                            // Set from the connection callback; each notify method reads it once
                            // into a local.
                            mDialerSrv = IDialerService.Stub.asInterface(service);
                        }
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            if (LOGGABLE) Log.d(TAG, "DialerService disconnected !");
                            mDialerSrv = null;
                        }
                    };
                    if (!mContext.bindService(new Intent("com.android.htcdialer.DialerService").setPackage("com.android.htcdialer"), mSrvConn, Context.BIND_AUTO_CREATE)) {
                        Log.d(TAG, "bind DialerService fail !");
                    }
                }
            }
        }
    };
    
    public void notifyUpdateCallLog() {
        // The field is read once, so a disconnect between the null check and the call cannot cause
        // a null dereference.
        IDialerService dialerSrv = mDialerSrv;
        if (dialerSrv != null) {
            try {
                dialerSrv.notifyUpdateCallLog();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void notifyInsertContact(long contactId) {
        IDialerService dialerSrv = mDialerSrv;
        if (dialerSrv != null) {
            try {
                dialerSrv.notifyInsertContact(contactId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void notifyDeleteContact(long contactId) {
        IDialerService dialerSrv = mDialerSrv;
        if (dialerSrv != null) {
            try {
                dialerSrv.notifyDeleteContact(contactId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void notifyModifyContact(long contactId) {
        IDialerService dialerSrv = mDialerSrv;
        if (dialerSrv != null) {
            try {
                dialerSrv.notifyModifyContact(contactId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void notifyModifyCallLog() {
        // Restarts the 200 ms timer, so several call log changes yield one CallLog.CONTENT_URI
        // notification.
        mHandler.removeMessages(NOTIFICATION_TYPE_CALL_LOG);
        mHandler.sendEmptyMessageDelayed(NOTIFICATION_TYPE_CALL_LOG, DELAY_TIME);
    }
    
    public void notifyBatchModifyContact(ArrayList<Long> contactIdList) {
        
        IDialerService dialerSrv = mDialerSrv;
        if (dialerSrv != null) {
            Log.e(TAG,contactIdList.toString());
            try {
                // The list is locked while iterating so other holders of the same lock cannot
                // change it mid-loop; a RemoteException on one id stops the remaining ids.
                synchronized (contactIdList) {
                    for (Long idValue:contactIdList) {
                        dialerSrv.notifyModifyContact(idValue);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
