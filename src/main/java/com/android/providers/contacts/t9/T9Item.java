/*
 * Holds one searchable contact data row with its T9 key and display text, and marks special list
 * entries with reserved id values. Two items are equal when they share a contact id and have
 * either the same data id or equal normalized data. Hashing uses only the contact id, so equal
 * items always hash alike. The matcher and result classes read these public fields directly.
 */
package com.android.providers.contacts.t9;

import android.text.TextUtils;

public class T9Item
{
    public long         mDataId;          // data id, or <= -100 for special items
    public long         mContactId;
    public long         mRawContactId;
    public String       mData;              // original data
    public String       mNormalizedData;
    public String       mDisplayName;
    public long         mPhotoId;
    public long         mTimesContacted;
    public String       mT9Key;             // T9 key
    public String mDisplayString;     // display string
    public long         mKeyType;           // key type
    public String       mDataTag;           // for number, type tag
    public String       mCreditImg;         // for T9 display the img of credit
    
    public T9Item()
    {
    }

    /**
     * Copies every field. A null source leaves the new item with zero ids and null strings, the
     * same as the no-argument constructor.
     */
    public T9Item(T9Item item)
    {
        if(item!=null){
            mDataId = item.mDataId;
            mContactId=item.mContactId;
            mRawContactId = item.mRawContactId;
            mData=item.mData;
            mNormalizedData = item.mNormalizedData;
            mDisplayName = item.mDisplayName;
            mPhotoId = item.mPhotoId;
            mTimesContacted = item.mTimesContacted;
            mT9Key = item.mT9Key;
            mDisplayString=item.mDisplayString;
            mKeyType = item.mKeyType;
            mDataTag = item.mDataTag;
            mCreditImg = item.mCreditImg;
        }
    }

    public T9Item(long dataId, long contactId, long rawContactId, String data, String normalizedData, 
            String displayName, long photoId, long timesContacted, String t9Key,String displayString, 
            long keyType, String dataTag,String creditImg)
    {
        mDataId = dataId;
        mContactId = contactId;
        mRawContactId = rawContactId;
        mData = data;
        mNormalizedData = normalizedData;
        mDisplayName = displayName;
        mPhotoId = photoId;
        mTimesContacted = timesContacted;
        mT9Key = t9Key;
        mDisplayString=displayString;
        mKeyType = keyType;
        mDataTag = dataTag;
        mCreditImg = creditImg;
    }

    @Override
    public String toString()
    {
        // Joins contact id, raw contact id, data id, display name, normalized data and T9 key with
        // commas.
        return mContactId
                +","+mRawContactId+","+mDataId+","
                +mDisplayName+","+mNormalizedData+","+mT9Key;
    }

    @Override
    public int hashCode()
    {
        // The hash is built only from the contact id, since equal rows may differ in data id or
        // normalized data.
        int result = (int)(mContactId>>32);
        result = (result<<2) + ((int)mContactId>>4);
        result = result ^ ((int)mContactId<<10);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        } else if ((o instanceof T9Item)) {
            T9Item item = (T9Item) o;
            // TextUtils.equals treats two null values as equal. So two items of one contact whose
            // data ids differ and which both lack normalized data still compare equal.
            return mContactId == item.mContactId
                    && (mDataId == item.mDataId || TextUtils.equals(mNormalizedData, item.mNormalizedData));
        }
        return false;
    }
    
    public boolean isSPItem()
    {
        // An item is special if its data id is at or below -100, or if it is the search entry
        // (contact id -98). The divider built by T9MatchResult keeps data id 0 and contact id -99,
        // so this test does not count it as special.
        return mDataId <= -100L || isSearchSPItem();
    }
    
    // contact id -99 marks the contact divider
    public boolean isContactSPDivider()
    {
        return mContactId == -99L;
    }
    
    // contact id -98 marks the search item
    public boolean isSearchSPItem()
    {
        return mContactId == -98L;
    }
}
