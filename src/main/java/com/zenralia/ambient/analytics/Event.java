package com.zenralia.ambient.analytics;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralia.ambient.internal.ParcelableHelpers;

/**
 * This object contains all information that should be recorded for an event.
 */
public final class Event implements Parcelable {
    private final String mCategory;
    private final String mAction;
    private final long mTimeStamp;
    private final Priority mPriority;
    private final ContentValues mCustomValues = new ContentValues();
    private final ContentValues mJsonValues = new ContentValues();

    /**
     * Event priority, ordered from LOW to CRITICAL.
     */
    public enum Priority {
        /**
         * Ordinals are written to the parcel, so only append new constants. Reordering changes the
         * meaning of existing parcels.
         */
        LOW, NORMAL, HIGH, CRITICAL
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The first four come before the
     * version header and are always present.
     */
    private Event(Parcel parcel) {
        mCategory = parcel.readString();
        mAction = parcel.readString();
        mTimeStamp = parcel.readLong();
        // A null custom-fields entry leaves the map empty rather than null.
        ContentValues customFields = parcel.readParcelable(getClass().getClassLoader());
        if (customFields != null) {
            mCustomValues.putAll(customFields);
        }
        // Parcels older than version 1 carry no priority, so they default to NORMAL.
        Priority p = Priority.NORMAL;
        ParcelableHelpers.HeaderReader header = ParcelableHelpers.readVersionHeader(parcel, true);
        if (header.getVersion() >= 1) {
            int ordinal = parcel.readInt();
            // An ordinal outside the enum also falls back to NORMAL instead of throwing.
            if(ordinal >= 0 && ordinal < Priority.values().length) {
                p = Priority.values()[ordinal];
            }
        }

        // Version 2 added the JSON fields. Older parcels leave them empty.
        if (header.getVersion() >= 2) {
            ContentValues json = parcel.readParcelable(getClass().getClassLoader());
            if (json != null) {
                mJsonValues.putAll(json);
            }
        }
        // Must follow the last versioned read.
        header.finish();

        mPriority = p;
    }

    /**
     * Accessor for the category of the event
     * @return a String representing the event's category
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Accessor for the action of the event
     * @return a String representing the event's action
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Accessor for the timestamp of the event
     * @return the event's timestamp
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Accessor to the custom fields of the event
     * @return the ContentValues with the arbitrary custom fields
     */
    public ContentValues getCustomFields() {
        // Returns the internal map, so changes made through it alter this event.
        return mCustomValues;
    }

    /**
     * Accessor to JSON fields.
     * @return the ContentValues with the JSON fields
     */
    public ContentValues getJsonFields() { return mJsonValues; }

    /**
     * Accessor for the priority of the event
     * @return The priority of the event
     */
    public Priority getPriority() { return mPriority; }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String NEW_LINE = System.getProperty("line.separator");
        result.append(this.getClass().getName() + " Event {" + NEW_LINE);
        result.append(" Priority: " + getPriority().name() + NEW_LINE);
        result.append(" Category: " + getCategory() + NEW_LINE);
        result.append(" Action: " + getAction() + NEW_LINE);
        result.append(" Time Stamp: " + getTimeStamp() + NEW_LINE);
        result.append(" Custom Fields: " + getCustomFields() + NEW_LINE);
        result.append(" JSON Fields: " + getJsonFields() + NEW_LINE);
        result.append("}");
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mCategory);
        parcel.writeString(mAction);
        parcel.writeLong(mTimeStamp);
        parcel.writeParcelable(mCustomValues, flags);
        // When adding a field, bump this version and write the field after the JSON fields, before
        // finish.
        ParcelableHelpers.HeaderWriter header = ParcelableHelpers.writeVersionHeader(2, parcel, true);
        parcel.writeInt(mPriority.ordinal());
        parcel.writeParcelable(mJsonValues, flags);
        header.finish();
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel parcel) {
            return new Event(parcel);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
