/*
 * Name match result holding a level, a per-character detail string and the matched slice of the
 * display string for one key segment. Instances come from a one-slot pool shared by createInstance
 * and recycle.
 */
package com.android.providers.contacts.t9;

import java.util.BitSet;

class T9NameMatchResult extends T9MatchResult
{
    private int mLevel;

    private String mDetail;

    private String mDisplayString;

    private static T9NameMatchResult sResult = null;

    private T9NameMatchResult(T9Item item)
    {
        super(item);
    }

    public void setMatchInfo(int level, int start, int end, BitSet matchDetail)
    {
        // Counts characters above 'A' in the segment and stops once the count passes level. Level
        // 2 on a segment with three such characters reaches count 3 and gives level 1. Level 3 on
        // the same segment ends with count 3 and gives level 3, meaning every word matched.
        int matchCount = 0;
        
        // count words (initials) until more than the matched count are found
        int i, k;
        for (i = start; i < end; i++) {
            k = getItem().mT9Key.charAt(i);
            if ( k <= 'A') {
                continue;
            }
            ++matchCount;
            if (matchCount > level) {
                break;
            }
        }

        if (matchCount > level) {
            mLevel = 1;
        } else {
            mLevel = 3;
        }

        if (matchDetail != null) {
            final StringBuilder sb = T9Utils.getReusableStringBuilder();
            // The detail has one '0' or '1' per segment character, lined up with the same range of
            // mDisplayString, which must be non-null and at least end long.
            for (int i1 = start; i1 < end; i1++) {
                sb.append(matchDetail.get(i1 - start) ? '1' : '0');
            }
            mDetail = sb.toString();
            T9Utils.recyle(sb);
            mDisplayString = getItem().mDisplayString.substring(start, end);
        } else {
            mDetail = null;
            mDisplayString = null;
        }
    }

    @Override
    public int getMatchLevel()
    {
        return mLevel;
    }

    @Override
    public String getMatchDetail()
    {
        return mDetail;
    }

    @Override
    public String getDisplayString()
    {
        return mDisplayString;
    }

    @Override
    public void recycle()
    {
        // Only one recycled instance is held, and the next createInstance hands it out again. A
        // caller must not use this object after recycling it.
        synchronized (T9NameMatchResult.class) {
            setItem(null);
            sResult = this;
        }
    }

    public static T9NameMatchResult createInstance(T9Item item)
    {
        T9NameMatchResult res;
        synchronized (T9NameMatchResult.class) {
            res = sResult;
            sResult = null;
        }
        if (res == null) {
            res = new T9NameMatchResult(item);
        } else {
            res.setItem(item);
        }
        return res;
    }
}
