/*
 * Holds one call log entry for T9 search results. Each entry can link to a matching T9Item and a
 * ConferenceItem, and to neighbouring entries through mPrev and mNext. The constructor sets every
 * field except the conference item and the two links.
 */
package com.android.providers.contacts.t9;

import com.android.providers.contacts.util.NumberUtils;
import com.android.providers.contacts.volte.ConferenceItem;

/**
 * A call log entry used by T9 search.
 */
public class T9CallLogItem {
    public long mId;
    public String mNumber;
    public String mNormalizedNumber;
    public int mType;
    public long mDate;
    public long mDuration;
    public boolean mIsForwarded;
    public int mFirewallType;
    public int mCloudAntispamType;
    public String mCloudAntispamTypeTag;
    public int mNumberType;
    public int mSimId;
    public int mMissedCount;
    public int mPhoneCallType;
    public int mFeature;
    public String mCreditImg;

    public ConferenceItem mConferenceItem;
    /**
     * Contact entry this call log row is tied to; it may be null when the caller passes none.
     */
    public T9Item mItem;

    /**
     * Neighbour links; the constructor leaves both null.
     */
    public T9CallLogItem mPrev;
    public T9CallLogItem mNext;

    /**
     * Duration comes before date in this parameter list, the reverse of the field order, so
     * callers must pass them in that order.
     */
    public T9CallLogItem(long id, String number, String normalizedNumber, int type, long duration, long date, boolean isForwarded,
            int firewallType, T9Item t9Item, int cloudAntispamType, String cloudAntispamTypeTag,
            int numberType, int simId, int missedCount, int phoneCallType, int feature, String creditImg) {
        mId = id;
        mNumber = number;
        // The stored normalized number is computed by NumberUtils from both the raw number and the
        // given normalized number, not copied from the argument.
        mNormalizedNumber = NumberUtils.getNormalizedNumber(number, normalizedNumber);
        mType = type;
        mDuration = duration;
        mDate = date;
        mIsForwarded = isForwarded;
        mFirewallType = firewallType;
        mItem = t9Item;
        mCloudAntispamType = cloudAntispamType;
        mCloudAntispamTypeTag = cloudAntispamTypeTag;
        mNumberType = numberType;
        mSimId = simId;
        mMissedCount = missedCount;
        mPhoneCallType = phoneCallType;
        mFeature = feature;
        mCreditImg = creditImg;
    }
}
