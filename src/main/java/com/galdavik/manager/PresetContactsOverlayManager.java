/*
 * Single shared manager that, once a SIM reports loaded, schedules carrier contact loading on the
 * background thread after the base class delay. It also lets callers request loading or removal of
 * carrier contacts on that same thread. SIM absence triggers nothing.
 */
package com.galdavik.manager;

import android.util.Log;

import com.android.providers.contacts.ContactsProvider2;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.util.CarrierContactsUtil;

public class PresetContactsOverlayManager extends AbstractSimOverlayManager {
    private static final String TAG = "PresetContactsOverlayManager";
    private static volatile PresetContactsOverlayManager sPresetContactsOverlayManager;

    private PresetContactsOverlayManager(ContactsProvider2 contactsProvider) {
        super(contactsProvider);
    }

    /**
     * Double-checked locking on a volatile field creates one instance; only the provider passed on
     * the first call is used, and later arguments are ignored.
     */
    public static PresetContactsOverlayManager getInstance(ContactsProvider2 contactsProvider) {
        if (sPresetContactsOverlayManager == null) {
            synchronized (PresetContactsOverlayManager.class) {
                if (sPresetContactsOverlayManager == null) {
                    sPresetContactsOverlayManager = new PresetContactsOverlayManager(contactsProvider);
                }
            }
        }
        return sPresetContactsOverlayManager;
    }

    @Override
    public void processSimLoaded(String simState, int slotId, int status) {
        if (ContactLogUtil.DEBUG) Log.d(TAG, "processSimLoaded");
        // The load is posted to the manager's own thread rather than run inline, two seconds after
        // the state change.
        mHandler.postDelayed(() ->
                CarrierContactsUtil.loadCarrierContacts(mContext, slotId), LOAD_DELAY_TIME);
    }

    @Override
    public void processSimAbsent(String simState, int slotId) {

    }

    public void loadCarrierContacts() {
      // Passes slot -1 instead of a SIM slot and runs immediately on the handler thread.
      mHandler.post(() -> CarrierContactsUtil.loadCarrierContacts(mContext, -1));
    }

    public void removeCarrierContacts() {
      // Removal is queued on the same thread as loads, so it runs in order with them.
      mHandler.post(() -> CarrierContactsUtil.removeCarrierContacts(mContext));
    }
}
