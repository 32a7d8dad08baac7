/*
 * Collects contact and calendar-event change IDs into batches and sends each batch as one
 * broadcast after a quiet delay. Callers add IDs through the add methods, and the first addition
 * to an empty batch starts a java.util.Timer. After the delay, that timer posts a message to
 * mHandler, whose handleMessage builds intents from the collected lists, broadcasts them, cancels
 * the timer and clears the lists. Each batch kind (update, delete, insert, calendar event) has its
 * own lock object. The add methods and the handler take that same lock, so additions from other
 * threads wait while a batch is sent and cleared. One shared instance lives in a static field
 * handed out by getInstance.
 */
package com.android.providers.contacts.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.asus.calendarcontract.AsusCalendarContract.EventInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SendBroadcastHandler {
    /**
     * Shared instance, built on the first getInstance call with that call's Context; contexts
     * passed in later calls are ignored.
     */
    private static SendBroadcastHandler mSendBroadcastHandler;
    private String TAG = "SendBroadcastHandler";
    /**
     * These codes serve both as Message.what values in handleMessage and as selectors in
     * startTimer.
     */
    public final int SEND_TO_CONTACTS_UPDATE = 1;
    public final int SEND_TO_CONTACTS_DELETE = 2;
    public final int SEND_TO_CONTACTS_INSERT = 3;
    /**
     * Shares the value 3 with SEND_TO_CONTACTS_INSERT, so a message with this code is handled by
     * the insert case.
     */
    public final int SEND_TO_VOICE_AGENT = 3;
    public final int SEND_TO_CALENDAR_EVENTS_UPDATE = 4;
    /**
     * Extra key for the name list in voice-agent broadcasts; the entries line up by index with the
     * raw_contact_id list.
     */
    private final String VOICE_AGENT_NAME = "newName";
    private final String VOICE_AGENT_NAME_DETAIL = "newNameDetail";
    private ArrayList<String> mUpdateRawContacts = new ArrayList<String>();
    private ArrayList<String> mUpdateContacts = new ArrayList<String>();
    /**
     * Contact IDs for the delete broadcast, stored as strings and kept free of duplicates by the
     * add methods.
     */
    private ArrayList<String> mDeleteContacts = new ArrayList<String>();
    /**
     * Raw contact IDs for the voice-agent delete broadcast, guarded by mSyncDelete like
     * mDeleteContacts.
     */
    private ArrayList<String> mDeleteRawContactsVoice = new ArrayList<String>();
    /**
     * mUpdateRawContactsVoice, mUpdateName and mUpdateNameDetail are parallel lists: index i in
     * each refers to the same raw contact, and addUpdateDisplayName keeps them the same length.
     */
    private ArrayList<String> mUpdateRawContactsVoice = new ArrayList<String>();
    private ArrayList<String> mUpdateName = new ArrayList<String>();
    private ArrayList<String> mUpdateNameDetail = new ArrayList<String>();
    /**
     * mInsertRawContacts, mInsertName and mInsertNameDetail are parallel lists in the same way,
     * kept aligned by addInsertDisplayName.
     */
    private ArrayList<String> mInsertRawContacts = new ArrayList<String>();
    private ArrayList<String> mInsertName = new ArrayList<String>();
    private ArrayList<String> mInsertNameDetail = new ArrayList<String>();
    /**
     * Pending calendar event creations. At flush, entries whose raw contact ID is also in
     * mUpdateEventRawContacts are dropped.
     */
    private ArrayList<EventInfo> mInsertEventInfo = new ArrayList<EventInfo>();
    private ArrayList<String> mUpdateEventRawContacts = new ArrayList<String>();

    /**
     * Milliseconds before the first flush of a contact batch; setTimerToNotifyCalendar takes its
     * own delay parameter instead.
     */
    private final int delay = 3000;
    private Context mContext;
    /**
     * Each lock guards one batch group: its lists and the matching timer field during add and
     * flush.
     */
    private Object mSyncUpdate = new Object();
    private Object mSyncDelete = new Object();
    private Object mSyncInsert = new Object();
    private Object mSyncEventUpdate = new Object();
    /**
     * A timer field is non-null while a batch is pending; the handler sets it back to null so the
     * next addition to an empty batch starts a new timer.
     */
    public Timer mUpdateTimer;
    public Timer mDeleteTimer;
    public Timer mInsertTimer;
    public Timer mEventUpdateTimer;
    private boolean DEBUG = false;
    public SendBroadcastHandler(Context context) {
        mContext = context;
    }

    /**
     * Returns the cached instance when one exists; the context argument only matters on the first
     * call.
     */
    public static SendBroadcastHandler getInstance(Context context) {
        if (mSendBroadcastHandler != null ){
            return mSendBroadcastHandler;
        }
        mSendBroadcastHandler = new SendBroadcastHandler(context);
        return mSendBroadcastHandler;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so every flush below runs on that thread.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            // The sync broadcast is sent whenever this message arrives, even if both ID lists are
            // empty; the voice-agent broadcast goes out only when display-name changes are queued.
            case SEND_TO_CONTACTS_UPDATE:
                synchronized(mSyncUpdate){
                    Intent intent = new Intent("com.asus.contactsupdate.action.SYNC");
                    intent.putStringArrayListExtra("raw_contact_id", mUpdateRawContacts);
                    intent.putStringArrayListExtra("contact_id", mUpdateContacts);
                    mContext.sendBroadcast(intent);
                    if (mUpdateRawContactsVoice.size()  > 0){
                        Intent intentVoice = new Intent(
                                "com.asus.contactsupdate.action.voiceagent");
                        intentVoice.putStringArrayListExtra(
                                "raw_contact_id",
                                mUpdateRawContactsVoice);
                        intentVoice.putStringArrayListExtra(VOICE_AGENT_NAME, mUpdateName);
                        intentVoice.putStringArrayListExtra(VOICE_AGENT_NAME_DETAIL, mUpdateNameDetail);
                        // Only receivers holding READ_CONTACTS get the name data.
                        mContext.sendBroadcast(intentVoice, Manifest.permission.READ_CONTACTS);
                        Log.d(TAG, "sendBroadcast update to voice agent");
                    }
                    Log.d(TAG, "(update) sendBroadcast mUpdateRawContacts:"+mUpdateRawContacts.size());
                    Log.d(TAG, "(update) sendBroadcast mUpdateContacts:"+mUpdateContacts.size());
                    Log.d(TAG, "(update) sendBroadcast mUpdateName:"+mUpdateName.size());
                    Log.d(TAG, "(update) sendBroadcast mUpdateNameDetail:"+mUpdateNameDetail.size());
                    // The timer is cancelled and nulled while mSyncUpdate is held, so an add
                    // method waiting on the lock sees empty lists and a null timer and starts a
                    // new cycle.
                    if (mUpdateTimer != null){
                        mUpdateTimer.cancel();
                        mUpdateTimer = null;
                    }
                    // Lists are cleared only after both broadcasts are sent, so each pending ID
                    // appears in exactly one flush.
                    if (mUpdateContacts.size() > 0){
                        mUpdateContacts.clear();
                    }
                    if (mUpdateRawContacts.size() > 0){
                        mUpdateRawContacts.clear();
                    }
                    if (mUpdateRawContactsVoice.size() > 0){
                        mUpdateRawContactsVoice.clear();
                    }
                    if (mUpdateName.size() > 0){
                        mUpdateName.clear();
                    }
                    if (mUpdateNameDetail.size() > 0){
                        mUpdateNameDetail.clear();
                    }
                }
                Log.d(TAG,"sendBroadcast CONTACTS_UPDATE");
                break;
            case SEND_TO_CONTACTS_DELETE:
                synchronized(mSyncDelete){
                    Intent intent = new Intent("com.asus.contactsupdate.action.SYNC");
                    intent.putStringArrayListExtra("contact_id", mDeleteContacts);
                    // Uses the same action as the update broadcast; the deleted flag set to true
                    // tells receivers these contact IDs were removed.
                    intent.putExtra("deleted", true);
                    mContext.sendBroadcast(intent);
                    if (mDeleteRawContactsVoice.size()  > 0){
                        Intent intentVoice = new Intent(
                                "com.asus.contactsupdate.action.voiceagent");
                        intentVoice.putStringArrayListExtra("raw_contact_id",
                                mDeleteRawContactsVoice);
                        // Unlike the update and insert voice broadcasts, this one is sent without
                        // a receiver permission.
                        mContext.sendBroadcast(intentVoice);
                        Log.d(TAG, "sendBroadcast delete to voice agent");
                    }
                    Log.d(TAG, "(Delete) sendBroadcast mDeleteContacts:"+mDeleteContacts.size());
                    Log.d(TAG, "(Delete) sendBroadcast mDeleteRawContactsVoice:"
                            +mDeleteRawContactsVoice.size());
                    if (mDeleteTimer != null){
                        mDeleteTimer.cancel();
                        mDeleteTimer = null;
                    }
                    if (mDeleteContacts.size() > 0){
                        mDeleteContacts.clear();
                    }
                    if (mDeleteRawContactsVoice.size() > 0){
                        mDeleteRawContactsVoice.clear();
                    }
                }
                Log.d(TAG,"sendBroadcast CONTACTS_DELETE");
                break;
            // Only the voice-agent broadcast is sent for inserts, and only when at least one raw
            // contact is queued.
            case SEND_TO_CONTACTS_INSERT:
                synchronized(mSyncInsert){
                    if (mInsertRawContacts.size()  > 0){
                        Intent intentVoice = new Intent(
                                "com.asus.contactsupdate.action.voiceagent");
                        intentVoice.putStringArrayListExtra(
                                "raw_contact_id",
                                mInsertRawContacts);
                        intentVoice.putStringArrayListExtra(VOICE_AGENT_NAME, mInsertName);
                        intentVoice.putStringArrayListExtra(VOICE_AGENT_NAME_DETAIL, mInsertNameDetail);
                        mContext.sendBroadcast(intentVoice, Manifest.permission.READ_CONTACTS);
                        Log.d(TAG, "(insert) sendBroadcast mInsertRawContacts:"+mInsertRawContacts.size());
                        Log.d(TAG, "(insert) sendBroadcast mInsertName:"+mInsertName.size());
                        Log.d(TAG, "(insert) sendBroadcast mInsertNameDetail:"+mInsertNameDetail.size());
                        Log.d(TAG, "sendBroadcast insert to voice agent");
                    }
                    if (mInsertTimer != null){
                        mInsertTimer.cancel();
                        mInsertTimer = null;
                    }
                    if (mInsertRawContacts.size() > 0){
                        mInsertRawContacts.clear();
                    }
                    if (mInsertName.size() > 0){
                        mInsertName.clear();
                    }
                    if (mInsertNameDetail.size() > 0){
                        mInsertNameDetail.clear();
                    }
                }
                break;
            case SEND_TO_CALENDAR_EVENTS_UPDATE:
                synchronized(mSyncEventUpdate){
                    // Runs under mSyncEventUpdate so the filtering and the send see the same
                    // lists. Example: inserts for raw IDs 5 and 7 with update list ["7"] leave
                    // only 5 under eventCreate, while eventUpdate carries ["7"].
                    cleanUpIfNeeded(); // remove possible conflicting items first
                    Intent intentCalendar = new Intent("asus.intent.action.SPECIAL_EVENT_UPDATE");
                    boolean hasInsert = mInsertEventInfo.size()>0? true : false;
                    boolean hasUpdate = mUpdateEventRawContacts.size()>0? true : false;
                    if (hasInsert)
                        intentCalendar.putParcelableArrayListExtra(
                            "eventCreate", mInsertEventInfo);
                    if (hasUpdate)
                        intentCalendar.putStringArrayListExtra(
                            "eventUpdate", mUpdateEventRawContacts);
                    // An extra is added only for a non-empty list, and nothing is broadcast when
                    // both lists are empty.
                    if (hasInsert || hasUpdate){
                        mContext.sendBroadcast(intentCalendar);
                    }
                    if (DEBUG){
                        Log.d(TAG, "(insert) sendBroadcast mInsertEvent:"+mInsertEventInfo.size());
                        Log.d(TAG, "sendBroadcast insert to calednar event");
                    }
                    // Cancelled and nulled under the event lock, for the same restart reason as
                    // the contact timers.
                    if (mEventUpdateTimer != null){
                        mEventUpdateTimer.cancel();
                        mEventUpdateTimer = null;
                    }
                    if (mInsertEventInfo.size() > 0){
                        mInsertEventInfo.clear();
                    }
                    if (mUpdateEventRawContacts.size() > 0){
                        mUpdateEventRawContacts.clear();
                    }
                }
                break;
            }
            // Passes the message on to the base Handler after the switch, including for codes no
            // case matches.
            super.handleMessage(msg);
        }
    };

    /**
     * Starts at most one timer per batch kind; a call while the timer field is non-null does
     * nothing. Codes other than update, delete and insert are ignored.
     */
    public void startTimer(int send_to){
        switch(send_to){
        case SEND_TO_CONTACTS_UPDATE:
            if (mUpdateTimer == null){
                mUpdateTimer = new Timer();
                Log.d(TAG,"startTimer() SEND_TO_CONTACTS_WIDGET_UPDATE ");
                TimerTask timerTask = new TimerTask(){
                    @Override
                    public void run() {
                        // The null check stops posting once the handler has cleared the field.
                        if (mUpdateTimer != null){
                            sendMessage(SEND_TO_CONTACTS_UPDATE);
                            Log.d(TAG,"mTimerTask sendMessage CONTACTS_UPDATE ");
                            try {
                                // The sleep runs on the timer's own thread and spaces out repeat
                                // runs of this task, which keeps firing until the handler cancels
                                // the timer.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                Log.e(TAG,e.toString());
                            }
                        }
                    }
                };
                // First run after delay (3000 ms), then repeated with a 1 ms period; each run is
                // held to about a second by the sleep above.
                mUpdateTimer.schedule(timerTask, delay, 1);
            }
            break;
        case SEND_TO_CONTACTS_DELETE:
            if (mDeleteTimer == null){
                mDeleteTimer = new Timer();
                Log.d(TAG,"startTimer() SEND_TO_CONTACTS_WIDGET_DELETE ");
                TimerTask timerTask = new TimerTask(){
                    @Override
                    public void run() {
                        if (mDeleteTimer != null){
                            sendMessage(SEND_TO_CONTACTS_DELETE);
                            Log.d(TAG,"mTimerTask sendMessage CONTACTS_DELETE ");
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                Log.e(TAG,e.toString());
                            }
                        }
                    }
                };
                mDeleteTimer.schedule(timerTask, delay, 1);
            }
            break;
        case SEND_TO_CONTACTS_INSERT:
            if (mInsertTimer == null){
                mInsertTimer = new Timer();
                Log.d(TAG,"startTimer() SEND_TO_CONTACTS_INSERT ");
                TimerTask timerTask = new TimerTask(){
                    @Override
                    public void run() {
                        if (mInsertTimer != null){
                            sendMessage(SEND_TO_CONTACTS_INSERT);
                            Log.d(TAG,"mTimerTask sendMessage CONTACTS_INSERT ");
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                Log.e(TAG,e.toString());
                            }
                        }
                    }
                };
                mInsertTimer.schedule(timerTask, delay, 1);
            }
            break;
        }
    }

    /**
     * Same pattern as startTimer, but for the calendar batch only. The delay parameter overrides
     * the field of the same name and applies only when a new timer is created.
     */
    public void setTimerToNotifyCalendar(int send_to, int delay){
        switch(send_to){
        case SEND_TO_CALENDAR_EVENTS_UPDATE:
            if (mEventUpdateTimer == null){
                mEventUpdateTimer = new Timer();
                if (DEBUG)
                    Log.d(TAG,"startEventTimer() SEND_TO_CALENDAR_EVENTS_INSERT ");
                TimerTask timerTask = new TimerTask(){
                    @Override
                    public void run() {
                        if (mEventUpdateTimer != null){
                            sendMessage(SEND_TO_CALENDAR_EVENTS_UPDATE);
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                Log.e(TAG,e.toString());
                            }
                        }
                    }
                };
                // A call while mEventUpdateTimer already exists keeps the earlier timer and its
                // delay.
                mEventUpdateTimer.schedule(timerTask, delay, 1);
            }
            break;
        }
    }

    /**
     * Called from timer threads. Message.obtain sets mHandler as the target, so the work moves
     * onto the handler's Looper thread.
     */
    private void sendMessage(int what){
        Message mg = Message.obtain(mHandler, what);
        mHandler.sendMessage(mg);
    }

    /**
     * Called with mSyncEventUpdate held, so timer creation and the list change happen as one step
     * with respect to the flush.
     */
    public void addInsertEvent(long contactId, int type, long date, int delay) {
        synchronized(mSyncEventUpdate){
            // Checks only the insert list. If updates are already pending,
            // setTimerToNotifyCalendar finds the existing timer and does nothing.
            if (mInsertEventInfo.size() == 0){
                setTimerToNotifyCalendar(SEND_TO_CALENDAR_EVENTS_UPDATE, delay);
            }
            if (!mUpdateEventRawContacts.contains(String.valueOf(contactId))) { // need to make sure the contact does not exist
                // The insert list has no duplicate check of its own, so repeated calls for the
                // same contact each add an entry.
                mInsertEventInfo.add(new EventInfo(contactId, type, date)); // rawId is unique. use it as key
            }
            if (DEBUG)
                Log.d(TAG, "(Insert) add calendar event RawContactId = " + contactId);
        }
    }

    /**
     * The delay argument is used only when this call creates the calendar timer.
     */
    public void addUpdateEvent(long contactId, int delay) {
        synchronized(mSyncEventUpdate){
            if (mUpdateEventRawContacts.size() == 0){
                setTimerToNotifyCalendar(SEND_TO_CALENDAR_EVENTS_UPDATE, delay);
            }
            // IDs are compared as strings; for example, addUpdateEvent(42, d) twice leaves a
            // single "42" entry.
            if (!mUpdateEventRawContacts.contains(String.valueOf(contactId))) { // rawId is unique. use it as key
                if (DEBUG)
                    Log.d("taylor", "add update contact id "+ contactId);
                mUpdateEventRawContacts.add(String.valueOf(contactId));
            }
        }
    }

    /**
     * Called only from the calendar case of handleMessage, where mSyncEventUpdate is already held.
     * Returns at once unless both lists have entries.
     */
    private void cleanUpIfNeeded() {
        ArrayList<EventInfo> tobeRemoved = new ArrayList<EventInfo>();
        if (mInsertEventInfo.size() > 0 && mUpdateEventRawContacts.size() > 0) {
            for (EventInfo event: mInsertEventInfo) {
                // Matches by converting the event's raw contact ID to a string, the same form
                // addUpdateEvent stores.
                if (mUpdateEventRawContacts.contains(String.valueOf(event.getRawContactId()))) {
                    tobeRemoved.add(event); // can't delete the element while running for loop.
                }
            }
            mInsertEventInfo.removeAll(tobeRemoved); // remove conflict items
            tobeRemoved.clear(); // clean up local array
        }
    }

    /**
     * The delete timer starts only when both delete lists are empty, so one timer and one flush
     * serve contact deletes and raw-contact deletes together.
     */
    public void addWidgetDeleteContactId(long Id){
        synchronized(mSyncDelete){
            if (mDeleteContacts.size() == 0 && mDeleteRawContactsVoice.size() == 0){
                startTimer(SEND_TO_CONTACTS_DELETE);
            }
            // Duplicate IDs are skipped, so deleting the same contact twice in one batch sends it
            // once.
            if (!mDeleteContacts.contains(String.valueOf(Id))){
                mDeleteContacts.add(String.valueOf(Id));
            }
            if (DEBUG)
                Log.d(TAG, "(Delete) add Widget ContactId = "+Id);
        }
    }

    /**
     * Shares mSyncDelete and the delete timer with addWidgetDeleteContactId; the two ID kinds go
     * out in separate intents at flush.
     */
    public void addDeleteRawContacts(long rawContactId){
        synchronized(mSyncDelete){
            if (mDeleteContacts.size() == 0 && mDeleteRawContactsVoice.size() == 0){
                startTimer(SEND_TO_CONTACTS_DELETE);
            }
            if (!mDeleteRawContactsVoice.contains(String.valueOf(rawContactId))){
                mDeleteRawContactsVoice.add(String.valueOf(rawContactId));
            }
            if (DEBUG)
                Log.d(TAG, "(Delete) add RawContactId = "+rawContactId);
        }
    }

    /**
     * The update timer starts only when all three update key lists are empty. The name lists are
     * not checked because they always match mUpdateRawContactsVoice in length.
     */
    public void addWidgetUpdateRawId(long rawContactId){
        synchronized(mSyncUpdate){
            if (mUpdateContacts.size() == 0 && mUpdateRawContacts.size() == 0
                    && mUpdateRawContactsVoice.size() == 0){
                startTimer(SEND_TO_CONTACTS_UPDATE);
            }
            if (!mUpdateRawContacts.contains(String.valueOf(rawContactId))){
                mUpdateRawContacts.add(String.valueOf(rawContactId));
            }
            if (DEBUG)
                Log.d(TAG, "(Update) add Widget RawContactId = "+rawContactId);
        }
    }

    /**
     * Same as addWidgetUpdateRawId but for contact IDs, which go under the contact_id extra.
     */
    public void addWidgetUpdateContactId(long Id){
        synchronized(mSyncUpdate){
            if (mUpdateContacts.size() == 0 && mUpdateRawContacts.size() == 0
                    && mUpdateRawContactsVoice.size() == 0){
                startTimer(SEND_TO_CONTACTS_UPDATE);
            }
            if (!mUpdateContacts.contains(String.valueOf(Id))){
                mUpdateContacts.add(String.valueOf(Id));
            }
            if (DEBUG)
                Log.d(TAG, "(Update) add Widget ContactId = "+Id);
        }
    }

    /**
     * Updates a queued raw contact in place instead of adding a second entry. Example: calls for
     * (10, "A", "a") then (10, "B", "b") leave ["10"], ["B"], ["b"].
     */
    public void addUpdateDisplayName(long rawContactId, String disPlayName, String detailData){
        synchronized(mSyncUpdate){
            if (mUpdateContacts.size() == 0 && mUpdateRawContacts.size() == 0
                    && mUpdateRawContactsVoice.size() == 0){
                startTimer(SEND_TO_CONTACTS_UPDATE);
            }
            if (!mUpdateRawContactsVoice.contains(String.valueOf(rawContactId))){
                mUpdateRawContactsVoice.add(String.valueOf(rawContactId));
                mUpdateName.add(disPlayName);
                mUpdateNameDetail.add(detailData);
            } else {
                // indexOf finds the same position in the name lists because entries are only ever
                // appended to all three lists together.
                int index = mUpdateRawContactsVoice.indexOf(String.valueOf(rawContactId));
                mUpdateName.set(index, disPlayName);
                mUpdateNameDetail.set(index, detailData);
            }
            if (DEBUG)
                Log.d(TAG, "(Update) add rawContactId = "+rawContactId
                    +" name = " + disPlayName
                    +" detail = " + detailData);
        }
    }

    /**
     * Starts the insert timer when no raw contacts are queued. As with updates, a later call for
     * the same raw contact replaces its queued name and detail.
     */
    public void addInsertDisplayName(long rawContactId, String disPlayName, String detailData){
        synchronized(mSyncInsert){
            if (mInsertRawContacts.size() == 0){
                startTimer(SEND_TO_CONTACTS_INSERT);
            }
            if (!mInsertRawContacts.contains(String.valueOf(rawContactId))){
                mInsertRawContacts.add(String.valueOf(rawContactId));
                mInsertName.add(disPlayName);
                mInsertNameDetail.add(detailData);
            } else {
                // The index is valid in mInsertName and mInsertNameDetail because the three insert
                // lists are appended and cleared together.
                int index = mInsertRawContacts.indexOf(String.valueOf(rawContactId));
                mInsertName.set(index, disPlayName);
                mInsertNameDetail.set(index, detailData);
            }
            if (DEBUG)
                Log.d(TAG, "(Insert) add rawContactId = "+rawContactId
                    +" name = " + disPlayName
                    +" detail = " + detailData);
        }
    }
 }
