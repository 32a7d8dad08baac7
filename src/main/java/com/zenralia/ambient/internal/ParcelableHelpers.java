package com.zenralia.ambient.internal;

import android.os.Parcel;

/**
 * Versioned parcels: a header of the version (and, optionally, the size of what follows) lets a
 * reader of an older version skip the fields a newer writer added.
 */
public final class ParcelableHelpers {
    private ParcelableHelpers() {
    }

    /** Writes the header; {@link HeaderWriter#finish()} fills in the size once the fields are written. */
    public static HeaderWriter writeVersionHeader(int version, Parcel parcel, boolean writeSize) {
        parcel.writeInt(version);
        return new HeaderWriter(parcel, writeSize);
    }

    /** Reads the header; {@link HeaderReader#finish()} moves past every field of the writer's version. */
    public static HeaderReader readVersionHeader(Parcel parcel, boolean readSize) {
        int version = parcel.readInt();
        return new HeaderReader(parcel, version, readSize);
    }

    public static final class HeaderWriter {
        private final Parcel mParcel;
        private final int mSizePosition;
        private final boolean mWriteSize;

        HeaderWriter(Parcel parcel, boolean writeSize) {
            mParcel = parcel;
            mWriteSize = writeSize;
            mSizePosition = parcel.dataPosition();
            if (writeSize) {
                parcel.writeInt(0);
            }
        }

        public void finish() {
            if (!mWriteSize) {
                return;
            }
            int end = mParcel.dataPosition();
            mParcel.setDataPosition(mSizePosition);
            mParcel.writeInt(end - mSizePosition - 4);
            mParcel.setDataPosition(end);
        }
    }

    public static final class HeaderReader {
        private final Parcel mParcel;
        private final int mVersion;
        private final int mStart;
        private final int mSize;

        HeaderReader(Parcel parcel, int version, boolean readSize) {
            mParcel = parcel;
            mVersion = version;
            mSize = readSize ? parcel.readInt() : -1;
            mStart = parcel.dataPosition();
        }

        public int getVersion() {
            return mVersion;
        }

        public void finish() {
            if (mSize >= 0) {
                mParcel.setDataPosition(mStart + mSize);
            }
        }
    }
}
