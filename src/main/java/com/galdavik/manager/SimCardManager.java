/*
 * Relays SIM "LOADED" and "ABSENT" events to registered listeners on a dedicated background
 * thread. simStateChanged filters the state string and sends a message to a handler on the
 * "simManager" thread, which calls notifySimStateChange; that invokes each listener in
 * registration order under one lock. checkCurrentSimStatus and the two content observers turn the
 * current SIM state into a LOADED event, so listeners can be fed at startup or when the observed
 * content changes. The listener list is shared state guarded by sSimStateLock.
 */
package com.galdavik.manager;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.AppFeatureUtils;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.util.SimCardUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Sim Card Changed Manager
 *
 */
public class SimCardManager {
    private final int SLOT_0 = 0;
    private final int SLOT_1 = 1;
    private static final String TAG = "SimCardManager";
    /**
     * Built lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully constructed manager.
     */
    private static volatile SimCardManager sSimCardManager = null;
    private Handler mHandler = null;
    private volatile List<ISimStateChangeListener> mSimStateChangeListeners =
            new ArrayList<ISimStateChangeListener>();
    /**
     * Guards every read and write of the listener list; the volatile field alone does not make
     * ArrayList changes and iteration safe together.
     */
    private final Object sSimStateLock = new Object();

    public static SimCardManager getInstance() {
        if(sSimCardManager == null) {
            synchronized (SimCardManager.class) {
                if (sSimCardManager == null) {
                    sSimCardManager = new SimCardManager();
                }
            }
        }
        return sSimCardManager;
    }

    private SimCardManager() {
        HandlerThread thread = new HandlerThread("simManager");
        // The thread must be started before getLooper is called, since getLooper returns null for
        // a thread that is not alive.
        thread.start();
        mHandler = new SimCardHandler(thread.getLooper(), this);
    }

    /**
     * Static, holding the manager only weakly, so the handler keeps no strong link to it; if the
     * manager is collected, pending messages are dropped.
     */
    private static class SimCardHandler extends Handler {
        public final static int MESSAGE_SIM_STATE_CHANGED = 1;
        private WeakReference<SimCardManager> mSimCardManagerWeakReference;

        public SimCardHandler(Looper loop, SimCardManager simCardManager) {
            super(loop);
            mSimCardManagerWeakReference = new WeakReference<SimCardManager>(simCardManager);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SIM_STATE_CHANGED:
                    String simState = (String) msg.obj;
                    int slotId = msg.arg1;
                    if (ContactLogUtil.DEBUG) Log.d(TAG, "OPLUS_MESSAGE_SIM_STATE_CHANGED simState:"
                            + simState + " slotId:" + slotId);
                    SimCardManager simCardManager = mSimCardManagerWeakReference.get();
                    if (simCardManager == null) {
                        return;
                    }
                    simCardManager.notifySimStateChange(simState, slotId);
                    break;
            }
        }
    }

    public void simStateChanged(String simState, int slotId) {
        if (ContactLogUtil.DEBUG) Log.d(TAG, "simStateChanged simState:"
                + simState + " slotId:" + slotId);
        // Only these two states are forwarded; anything else, including null, is dropped. For
        // example "READY" is ignored here, though onSimLoaded turns a ready SIM into "LOADED".
        if (TextUtils.equals(simState, "LOADED") ||
            TextUtils.equals(simState, "ABSENT")) {
            if (mHandler != null) {
                // The slot travels in arg1, which is the only argument the handler reads, and the
                // state string in obj.
                final Message msg = mHandler.obtainMessage(SimCardHandler.MESSAGE_SIM_STATE_CHANGED,
                        slotId, slotId, simState);
                mHandler.sendMessage(msg);
            }
        }
    }

    public void registerSimStateChangeListener(ISimStateChangeListener simStateChangeListener) {
         if (simStateChangeListener == null) return;
        synchronized (sSimStateLock) {
            Log.i(TAG, "registerSimStateChangeListener simStateChangeListener:"
                    + simStateChangeListener + " contains:" + mSimStateChangeListeners
                    .contains(simStateChangeListener));
            // Duplicate registrations are ignored, so each listener is called once per event.
            if (!mSimStateChangeListeners.contains(simStateChangeListener)) {
                mSimStateChangeListeners.add(simStateChangeListener);
            }
        }
    }

    public void unRegisterSimStateChangeListener
            (ISimStateChangeListener simStateChangeListener) {
        if (simStateChangeListener == null) return;
        synchronized (sSimStateLock) {
            if (mSimStateChangeListeners.contains(simStateChangeListener)) {
                mSimStateChangeListeners.remove(simStateChangeListener);
            }
        }
    }

    public void notifySimStateChange(String simState, int slotId) {
        synchronized (sSimStateLock) {
            // Each listener gets its own try, so one that throws does not stop the rest; the lock
            // is held for the whole pass, so register and unregister calls from other threads wait
            // until all listeners have returned.
            for (int i = 0; i < mSimStateChangeListeners.size(); i++) {
                try {
                    ISimStateChangeListener simStateChangeListener =
                            mSimStateChangeListeners.get(i);
                    if (simStateChangeListener != null) {
                        simStateChangeListener.onSimStateChange(simState, slotId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "notifySimStateChange error:" + e);
                }
            }
        }
    }

    /** Checks the current state of every active SIM and reports the loaded ones.
     */
    public void checkCurrentSimStatus(Context context) {
        // Only slots with an active subscription are checked; a null list reports nothing.
        List<SubscriptionInfo> subscriptionInfoList =
                SimCardUtils.colorgetActiveSubInfoList(context);
        if (subscriptionInfoList != null) {
            for (int i = 0; i < subscriptionInfoList.size(); i++) {
                SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                if (subscriptionInfo != null) onSimLoaded(context,
                        subscriptionInfo.getSimSlotIndex());
            }
        }
    }

    private void onSimLoaded(Context context, int slotId) {
        // The state is read fresh on each call, so repeated calls emit repeated LOADED events and
        // listeners must tolerate them.
        int simState = SimCardUtils.getSimState(context, slotId);
        if (ContactLogUtil.DEBUG) Log.d(TAG, "checkSimStatus slotId：" + slotId
                + ",  sim state:" + simState);
        // 5: SIM ready, 10: SIM loaded
        if (simState == 5
                    || simState == 10) {
            simStateChanged("LOADED", slotId);
        }
    }

    public void registerAppFeatureContentObserver(Context context) {
        // One observer for slot 0 and one for slot 1; both deliver onChange through mHandler, so
        // the state check runs on the same background thread as message handling.
        ContentObserver appFeatureObserver = new AppFeatureContentObserver(mHandler, context, 0);
        AppFeatureUtils.registerContentObserver(context.getContentResolver(), 0, appFeatureObserver);

        appFeatureObserver = new AppFeatureContentObserver(mHandler, context, 1);
        AppFeatureUtils.registerContentObserver(context.getContentResolver(), 1, appFeatureObserver);
    }

    class AppFeatureContentObserver extends ContentObserver {
        private Context mContext;
        private int mSlotId;
        public AppFeatureContentObserver(Handler handler, Context context, int slotId) {
            super(handler);
            mContext = context;
            mSlotId = slotId;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A change re-checks only the slot this observer was built for.
            onSimLoaded(mContext, mSlotId);
        }
    }


    public interface ISimStateChangeListener {
        void onSimStateChange(String simState, int slotId);
    }
}
