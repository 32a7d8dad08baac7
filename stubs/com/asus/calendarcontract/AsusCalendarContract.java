// Stand-in for the vendor calendar's contract (com.asus.calendarcontract): the contact event a calendar is told to create.
package com.asus.calendarcontract;

import android.os.Parcel;
import android.os.Parcelable;

public final class AsusCalendarContract {
    public static class EventInfo implements Parcelable {
        private final long mRawContactId;
        private final int mType;
        private final long mDate;

        public EventInfo(long rawContactId, int type, long date) {
            mRawContactId = rawContactId;
            mType = type;
            mDate = date;
        }

        public long getRawContactId() {
            return mRawContactId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mRawContactId);
            dest.writeInt(mType);
            dest.writeLong(mDate);
        }

        public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
            @Override
            public EventInfo createFromParcel(Parcel in) {
                return new EventInfo(in.readLong(), in.readInt(), in.readLong());
            }

            @Override
            public EventInfo[] newArray(int size) {
                return new EventInfo[size];
            }
        };
    }
}
