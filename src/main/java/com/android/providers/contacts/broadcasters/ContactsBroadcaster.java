/*
 * Collects contact change events in a shared pending map, folding repeated events for the same
 * contact id, and later sends them as permission-protected broadcasts. sendBroadcastForContactId
 * records an event and, if no task is pending, schedules a BroadcastTask on a daemon Timer to run
 * once after 20 seconds. The task copies the map and clears it under the map's lock, and resets
 * timerActive so that the next event schedules a new run. It then sends "id-OPERATION" strings in
 * batches of at most 500 per intent. A single instance comes from getInstance, and the static
 * sendBroadcast reads its Context from that instance.
 */
package com.android.providers.contacts.broadcasters;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactsBroadcaster {

    private static final String BROADCAST_ACTION =
            "com.android.providers.contacts.CHANGE";

    private static final String BROADCAST_PERMISSION =
            "com.android.providers.contacts.permission.RECEIVE_CHANGE_BROADCAST";

    private static final String CONTACT_CHANGES_KEY =
            "amazon.providers.contacts.intent.extras.CONTACT_CHANGES";
    /**
     * sendBroadcastForContactId drops events for contact id "0" before they are queued.
     */
    private static final String ZERO_CONTACT_ID = "0";

    private static final long TIMER_DELAY = 20000; //20 seconds
    /**
     * With 1,201 pending entries, the task sends three intents carrying 500, 500 and 201 strings.
     */
    private static final int BROADCAST_BATCH_SIZE = 500;

    private static final String TAG = ContactsBroadcaster.class.getSimpleName();


    /**
     * Set by the first getInstance call and kept for the life of the process. The static
     * sendBroadcast reaches the Context through this field.
     */
    static private ContactsBroadcaster mContactsBroadcaster = null;

    //When false, broadcasts are not sent
    static private boolean sSendBroadcast = true;

    public enum BroadcastOperationType {INSERT, UPDATE, DELETE};

    /**
     * Filled once by the static block. isValidMimeType checks membership against these eight data
     * kinds.
     */
    private static final Set<String> sValidMimeTypes = new HashSet<String>();
    static {
        sValidMimeTypes.add(Phone.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(Email.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(StructuredName.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(StructuredPostal.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(Nickname.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(Organization.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(Relation.CONTENT_ITEM_TYPE);
        sValidMimeTypes.add(Im.CONTENT_ITEM_TYPE);
    }

    private Context mContext = null;
    /**
     * True from scheduling until the task has taken its snapshot. While it is true, new events
     * only join the map and no further task is scheduled.
     */
    private AtomicBoolean timerActive = new AtomicBoolean(false);
    /**
     * Created as a daemon timer, so its thread does not keep the process alive.
     */
    private final Timer mTimer = new Timer(true);

    /**
     * Insertion-ordered, so each batch lists contacts in the order they were first queued. It is
     * also the lock shared with BroadcastTask.
     */
    final Map<String, BroadcastOperationType> mBroadcastDataSet =
            new LinkedHashMap<String, BroadcastOperationType>();

    public static class BroadcastTask extends TimerTask {

        Map<String, BroadcastOperationType> mBroadcastDataSet = null;
        ContactsBroadcaster mContactsBroadcaster = null;

        BroadcastTask(Map<String, BroadcastOperationType> dataset,
                ContactsBroadcaster broadcaster) {
            mBroadcastDataSet = dataset;
            mContactsBroadcaster = broadcaster;
        }

        @Override
        public void run() {
            Map<String, BroadcastOperationType> localDataSet =
                    new LinkedHashMap<String, BroadcastOperationType>();
            // The copy, the clear and the flag reset all happen under the same lock that
            // sendBroadcastForContactId takes while queuing. An event therefore lands either in
            // this snapshot or in the map for the run that the next event schedules.
            synchronized(mBroadcastDataSet) {
                localDataSet.putAll(mBroadcastDataSet);
                mBroadcastDataSet.clear();

                // mark timer as inactive, so the upcoming contact update requests
                // may schedule next execution of the task
                mContactsBroadcaster.timerActive.set(false);
            }

            int count = 0;
            ArrayList<String> notifications = new ArrayList<String>();

            for (Map.Entry<String, BroadcastOperationType> bdata : localDataSet.entrySet()) {
                Log.d(TAG, "Adding broadcast to broadcast list for id: " + bdata.getKey() +
                        " operation: " + bdata.getValue().name());
                // An entry for contact 42 with UPDATE becomes "42-UPDATE".
                final String broadcast = bdata.getKey() + "-" + bdata.getValue().name().toUpperCase();
                notifications.add(broadcast);
                // The count resets after each send, so no intent carries more than
                // BROADCAST_BATCH_SIZE entries.
                if (++count == BROADCAST_BATCH_SIZE) {
                    sendBroadcast(notifications);
                    notifications.clear();
                    count = 0;
                }
            }

            //send remaining
            if (notifications.size() > 0) {
                sendBroadcast(notifications);
            }

        }

    }

    private ContactsBroadcaster(Context context) {
        mContext = context;
    }

    public static ContactsBroadcaster getInstance(Context context) {

        if (mContactsBroadcaster == null) {
            mContactsBroadcaster = new ContactsBroadcaster(context);
        }
        return mContactsBroadcaster;
    }

    /**
     * Folding rules: the first event for an id is stored as is. INSERT followed by DELETE removes
     * the id, so nothing is sent. UPDATE followed by DELETE becomes DELETE. Any other follow-up
     * keeps the first type: INSERT then UPDATE stays INSERT, and DELETE then INSERT stays DELETE.
     */
    public synchronized void sendBroadcastForContactId(String contactId, BroadcastOperationType type) {

        synchronized(mBroadcastDataSet) {

            if (ZERO_CONTACT_ID.equals(contactId)) {
                return;
            }

            Log.d(TAG, "Queuing broadcast for contact id " + contactId + " for operation : " +
                    type.toString());


            if (!mBroadcastDataSet.containsKey(contactId)) {
                mBroadcastDataSet.put(contactId, type);
            } else {
                BroadcastOperationType t = mBroadcastDataSet.get(contactId);
                if (t == BroadcastOperationType.INSERT) {
                    //If contact is inserted and deleted, then remove them from list
                    if (type == BroadcastOperationType.DELETE) {
                        mBroadcastDataSet.remove(contactId);
                    }
                } else if (t == BroadcastOperationType.UPDATE) {
                    //If contact is updated and deleted, then only deleted broadcast
                    if (type == BroadcastOperationType.DELETE) {
                        mBroadcastDataSet.put(contactId, type);
                    }
                }
            }
        }


        // The method-level lock lets only one caller check and set the flag at a time, so at most
        // one task is scheduled per idle period.
        if (!timerActive.get()) {
            BroadcastTask bt = new BroadcastTask(mBroadcastDataSet, this);

            // mark timer as active, so that upcoming contact update
            // can avoid scheduling another task
            timerActive.set(true);

            // The shared Timer runs the task once after TIMER_DELAY.
            mTimer.schedule(bt, TIMER_DELAY);
        }

    }

    private static void sendBroadcast(ArrayList<String> notifications) {
        Log.d(TAG, "Sending broadcasts");

        // After setSendBroadcast(false), batches are still drained from the map and built, but
        // they are dropped here.
        if (sSendBroadcast) {

            Intent contactChangesBroadcast = new Intent(BROADCAST_ACTION);
            contactChangesBroadcast.putStringArrayListExtra(CONTACT_CHANGES_KEY, notifications);

            // Only receivers holding BROADCAST_PERMISSION get the intent.
            mContactsBroadcaster.mContext.getApplicationContext()
                    .sendBroadcast(contactChangesBroadcast, BROADCAST_PERMISSION);

        }
    }

    public static void setSendBroadcast(boolean value) {
        sSendBroadcast = value;
    }

    /**
     * Returns false for null or empty input; otherwise reports whether the type is in
     * sValidMimeTypes.
     */
    public static boolean isValidMimeType(String mimeType) {

        boolean valid = false;
        if (!TextUtils.isEmpty(mimeType)) {
            Log.d(TAG, "ContactsBroadcast Valid mime type " + mimeType);
            valid = sValidMimeTypes.contains(mimeType);
        }

        return valid;
    }

}
