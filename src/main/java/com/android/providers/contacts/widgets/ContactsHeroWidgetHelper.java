package com.android.providers.contacts.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class to facilitate all the data processing to be performed for
 * updating the contents of the widget.
 *
 */
public class ContactsHeroWidgetHelper {
    public final static String LOG_TAG = ContactsHeroWidgetHelper.class.getName();

    public static final String AVATAR_HEIGHT = "100";
    public static final String AVATAR_WIDTH = "100";

    /**
     * There is one instance per process. Arguments passed to getInstance after the first call are
     * ignored.
     */
    private static ContactsHeroWidgetHelper sContactsHeroWidgetHelper = null;
    /**
     * Debounce window in milliseconds. Update requests arriving while a task is pending are
     * dropped, not queued.
     */
    private static final long TIMER_DELAY = 3 * 1000;
    /**
     * Single timer shared by all publish tasks of this instance.
     */
    private final Timer mTimer = new Timer();
    final String CONTACTS_APP_PACKAGE_NAME = "com.android.contacts";
    /**
     * Written only through the synchronized setTimerActive and read inside the synchronized
     * updateWidget. The publish task clears it from the Timer's thread.
     */
    private boolean mTimerActive = false;

    /**
     * Projection to be used when accessing the contact information from the
     * database
     */
    private final String[] RECENT_CONTACTS_QUERY_COLUMNS = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.LAST_TIME_CONTACTED, "last_contacted_data_type"
    };

    /**
     * Keeps only contacts with a nonzero last contact time whose id also appears in
     * default_directory.
     */
    private final String RECENT_CONTACTS_QUERY_SELECTION
            = Contacts.LAST_TIME_CONTACTED + "!= 0 AND "
            + Contacts._ID + " IN (SELECT _id FROM default_directory ) ";

    /**
     * Same filter, narrowed to a single contact id bound through the selection argument.
     */
    private final String RECENT_CONTACTS_QUERY_SELECTION_FOR_CONTACT_ID
            = Contacts.LAST_TIME_CONTACTED + "!= 0 AND "
            + Contacts._ID + " IN (SELECT _id FROM default_directory ) " + " AND "
            + Contacts._ID + " = ? ";

    /**
     * The 20-row cap is carried inside the sort order string, so both queries using this order are
     * capped at 20.
     */
    private final String RECENT_CONTACTS_QUERY_ORDER
            = Contacts.LAST_TIME_CONTACTED + " DESC LIMIT 20";

    Context mContext = null;
    ContactsDatabaseHelper mDbHelper = null;

    /**
     * Structure to store all information that needs to be displayed in the
     * widget for the corresponding contact
     */
    private static class RecentContactData {
        private String mContactId;
        private Bitmap mPhotoBitmap;
        private String mDisplayName;
        private Uri mThumbnailUri;
        private String mLastContactedInformation;

        /**
         * Sets the contact id
         *
         * @param contactId Id of the contact
         */
        public void setContactId(String contactId) {
            mContactId = contactId;
        }

        /**
         * Gets the contact id
         *
         * @return contact id
         */
        public String getContactId() {
            return mContactId;
        }

        /**
         * Sets the photo bitmap
         *
         * @param photoBitmap Contact photo
         */
        public void setPhotoBitmap(Bitmap photoBitmap) {
            this.mPhotoBitmap = photoBitmap;
        }

        /**
         * Gets the photo bitmap
         *
         * @return photobitmap
         */
        public Bitmap getPhotoBitmap() {
            return mPhotoBitmap;
        }

        /**
         * Sets the display name of the contact
         *
         * @param displayName Display name
         */
        public void setDisplayName(String displayName) {
            this.mDisplayName = displayName;
        }

        /**
         * Gets the display name of the contact
         *
         * @return display name
         */
        public String getDisplayName() {
            return mDisplayName;
        }

        /**
         * Sets the thumbnail uri
         *
         * @param thumbnailUri Thumbnail uri of the contact photo
         */
        public void setThumbnailUri(Uri thumbnailUri) {
            this.mThumbnailUri = thumbnailUri;
        }

        /**
         * Gets the thumbnail uri
         *
         * @return thumbnail uri
         */
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        /**
         * Sets the last contacted information
         *
         * @param lastContactedInformation Formatted last contacted text
         */
        public void setLastContactedInformation(String lastContactedInformation) {
            this.mLastContactedInformation = lastContactedInformation;
        }

        /**
         * Gets the last contacted information
         *
         * @return formatted last contacted text
         */
        public String getLastContactedInformation() {
            return mLastContactedInformation;
        }
    }

    /**
     * Task that runs the widget update after TIMER_DELAY milliseconds.
     * Further requests are ignored while a task is pending.
     */
    public static class PublishContactsHeroWidgetTask extends TimerTask {
        ContactsHeroWidgetHelper mContactsHeroWidgetHelper = null;

        /**
         * Constructor for creating an instance of the PublishContactsHeroWidgetTask
         *
         * @param contactsHeroWidgetHelper Contacts hero widget instance to be used
         * for updating
         */
        PublishContactsHeroWidgetTask(ContactsHeroWidgetHelper contactsHeroWidgetHelper) {
            this.mContactsHeroWidgetHelper = contactsHeroWidgetHelper;
        }

        @Override
        public void run() {
            // The flag is cleared only after the update finishes, so requests made during the
            // update are dropped too.
            this.mContactsHeroWidgetHelper.updateWidgetAsync();
            this.mContactsHeroWidgetHelper.setTimerActive(false);
        }
    }

    private ContactsHeroWidgetHelper(Context context, ContactsDatabaseHelper dbHelper) {
        mContext = context;
        mDbHelper = dbHelper;
    }

    /**
     * Gets an instance of the ContactsHeroWidget
     *
     * @param context Context from which the provider is being instantiated
     * @param dbHelper Contacts db helper to be used
     * @return Instance of the ContactsHeroWidgetHelper
     */
    public static synchronized ContactsHeroWidgetHelper getInstance(Context context,
            ContactsDatabaseHelper dbHelper) {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (sContactsHeroWidgetHelper == null) {
            Log.d(LOG_TAG, "Creating HeroWidgetHelper");
            sContactsHeroWidgetHelper = new ContactsHeroWidgetHelper(context, dbHelper);
        }

        return sContactsHeroWidgetHelper;
    }

    /**
     * Checks if the passed contact has a recency information
     *
     * @param contactID Contact ID of the contact to be validated
     * @return true in case the contact has an entry and false otherwise
     */
    public boolean hasRecencyData(long contactID) {
        Log.d(LOG_TAG, "Check if contact " + contactID + " has recency data");
        boolean hasContactRecencyData = false;
        Cursor hasRecencyInformationCursor = null;
        try {
            // Goes through the content resolver rather than mDbHelper. Matching on a single _ID
            // yields at most one row.
            hasRecencyInformationCursor = mContext.getContentResolver().query(
                    Contacts.CONTENT_URI, RECENT_CONTACTS_QUERY_COLUMNS,
                    RECENT_CONTACTS_QUERY_SELECTION_FOR_CONTACT_ID,
                    new String[] {
                            Long.toString(contactID)
                    }, RECENT_CONTACTS_QUERY_ORDER);
            // A null cursor is treated the same as no recency data.
            if (hasRecencyInformationCursor != null && hasRecencyInformationCursor.getCount() > 0) {
                hasContactRecencyData = true;
            } else {
                hasContactRecencyData = false;
            }

            Log.d(LOG_TAG, "Does contact " + contactID + " have recency data : "
                    + hasContactRecencyData);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to check for recency information for passed contact "
                    + contactID, ex);
        } finally {
            if (hasRecencyInformationCursor != null) {
                hasRecencyInformationCursor.close();
            }
        }

        return hasContactRecencyData;
    }

    /**
     * Schedules an update of the contacts hero widget after TIMER_DELAY
     * milliseconds, unless one is already pending.
     */
    public synchronized void updateWidget() {
        Log.d(LOG_TAG, "Attempting to create async task");
        Log.d(LOG_TAG, "Is there an active task : " + isTimerActive());
        // Check and set happen under the instance lock, so concurrent callers schedule at most one
        // pending task.
        if (!isTimerActive()) {
            setTimerActive(true);
            Log.d(LOG_TAG, "Creating async task to publish widget");
            PublishContactsHeroWidgetTask publishContactsHeroWidgetTask =
                    new PublishContactsHeroWidgetTask(this);
            mTimer.schedule(publishContactsHeroWidgetTask, TIMER_DELAY);
        }
    }

    /**
     * Called by the publish task to update the widget; does nothing.
     */
    public void updateWidgetAsync() {

    }

    /**
     * Gets up to 20 most recently contacted contacts, ordered by last time
     * contacted
     *
     * @return List<RecentContactData> Contact objects populated with required
     * data
     */
    private List<RecentContactData> getRecentContacts() {
        Log.d(LOG_TAG, "Getting recent contacts with uri " + Contacts.CONTENT_URI.toString());
        mDbHelper.getReadableDatabase();
        List<RecentContactData> recentlyContacted = new ArrayList<RecentContactData>();
        Cursor recentlyContactedCursor = null;
        try {
            recentlyContactedCursor = mContext.getContentResolver().query(Contacts.CONTENT_URI,
                    RECENT_CONTACTS_QUERY_COLUMNS, RECENT_CONTACTS_QUERY_SELECTION, null,
                    RECENT_CONTACTS_QUERY_ORDER);
            // A null or empty cursor yields an empty list, never null.
            if (recentlyContactedCursor != null && recentlyContactedCursor.getCount() > 0) {

                while (recentlyContactedCursor.moveToNext()) {
                    String displayName = recentlyContactedCursor.getString(recentlyContactedCursor
                            .getColumnIndex(Contacts.DISPLAY_NAME));

                    long lastTimeContactedRaw = recentlyContactedCursor.getLong(
                            recentlyContactedCursor.getColumnIndex(Contacts.LAST_TIME_CONTACTED));

                    long contactId = recentlyContactedCursor.getLong(recentlyContactedCursor
                            .getColumnIndex(Contacts._ID));

                    int lastContactedDataType = recentlyContactedCursor
                            .getInt(
                                    recentlyContactedCursor
                                            .getColumnIndex("last_contacted_data_type"));

                    RecentContactData recentContactData = new RecentContactData();

                    recentContactData.setDisplayName(displayName);
                    recentContactData.setContactId(String.valueOf(contactId));
                    // Contacts with a zero time keep a null last-contacted text.
                    if (lastTimeContactedRaw != 0) {
                        String lastTimeContacted =
                                getFormattedLastTimeContacted(mContext,
                                        lastTimeContactedRaw,
                                        lastContactedDataType);
                        Log.d(LOG_TAG, "Last contacted : " + lastTimeContacted);
                        recentContactData
                                .setLastContactedInformation(lastTimeContacted);
                    }

                    recentlyContacted.add(recentContactData);
                }
            }
        } finally {
            if (recentlyContactedCursor != null) {
                recentlyContactedCursor.close();
            }
        }

        return recentlyContacted;
    }

    /**
     * Creates the formatted date and time based on last time contacted
     *
     * @param context Context to be used for referring the string resources
     * @param lastTimeContacted Long value representing the milliseconds
     * @param lastContactedDataType last contacted data type
     * @return Formatted string containing the last time a contact was contacted
     */
    String getFormattedLastTimeContacted(Context context, long lastTimeContacted,
            int lastContactedDataType) {
        String lastContactedInformationText = "";
        String lastContactedInformationDate = "";
        DateFormat dateFormat = null;
        Calendar today = Calendar.getInstance();
        Calendar lastContactedTime = Calendar.getInstance();
        Resources widgetResources = mContext.getResources();

        lastContactedTime.setTimeInMillis(lastTimeContacted);
        // Both year and day of year must match, since day numbers repeat every year. Today's
        // contacts show only the time, older ones only the date, both in the default time zone.
        if (today.get(Calendar.YEAR) == lastContactedTime.get(Calendar.YEAR)
                && today.get(
                Calendar.DAY_OF_YEAR) == lastContactedTime.get(
                Calendar.DAY_OF_YEAR)) {
            dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            lastContactedInformationDate = dateFormat.format(
                    lastContactedTime.getTime());
        } else {
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            lastContactedInformationDate = dateFormat.format(
                    lastContactedTime.getTime());
        }

        // A type value not listed in the cases returns an empty string.
        switch (lastContactedDataType) {
            case ContactHeroLastContactedDataType.LAST_CONTACTED_TYPE_CALL:
                lastContactedInformationText = widgetResources.getString(
                        R.string.last_called, lastContactedInformationDate);
                break;
            case ContactHeroLastContactedDataType.LAST_CONTACTED_TYPE_TEXT:
                lastContactedInformationText = widgetResources.getString(
                        R.string.last_texted, lastContactedInformationDate);
                break;
            case ContactHeroLastContactedDataType.LAST_CONTACTED_TYPE_EMAIL:
                lastContactedInformationText = widgetResources.getString(
                        R.string.last_emailed, lastContactedInformationDate);
                break;
        }

        return lastContactedInformationText;
    }

    /**
     * List of values that specifies the type of last contacted type
     */
    private static class ContactHeroLastContactedDataType {
        /**
         * Compared directly with the integer read from the last_contacted_data_type column.
         */
        public static final int LAST_CONTACTED_TYPE_CALL = 0;
        public static final int LAST_CONTACTED_TYPE_EMAIL = 1;
        public static final int LAST_CONTACTED_TYPE_TEXT = 2;
    }

    private synchronized void setTimerActive(boolean active) {
        mTimerActive = active;
    }

    /**
     * Not synchronized itself. Its callers in updateWidget already hold the instance lock.
     */
    private boolean isTimerActive() {
        return mTimerActive;
    }
}
