// Stand-in for the CooTek caller-ID SDK's lookup result (an outside library).
package com.cootek.smartdialer.aidl;

import java.util.List;

/** What the caller-ID module knows of a number: its name, its mark, and online extras. */
public class CallerIdResult {
    private final String mName;
    private final String mTagType;
    private final String mTagName;
    private final int mTagTimes;
    private final boolean mVerified;
    private final boolean mVip;
    private final String mVipPhoto;
    private final String mLogoUrl;
    private final String mAttribute;
    private final List<c> mPlaces;
    private final List<d> mGrades;

    public CallerIdResult(String name, String tagType, String tagName, int tagTimes,
            boolean verified, boolean vip, String vipPhoto, String logoUrl, String attribute,
            List<c> places, List<d> grades) {
        mName = name;
        mTagType = tagType;
        mTagName = tagName;
        mTagTimes = tagTimes;
        mVerified = verified;
        mVip = vip;
        mVipPhoto = vipPhoto;
        mLogoUrl = logoUrl;
        mAttribute = attribute;
        mPlaces = places;
        mGrades = grades;
    }

    /** The name of the business or person behind the number, if known. */
    public String getName() {
        return mName;
    }

    /** The kind of mark the number carries (crank, express, fraud, ...), or null. */
    public String dW() {
        return mTagType;
    }

    /** The text of the mark. */
    public String dX() {
        return mTagName;
    }

    /** How many times the number was marked. */
    public int ea() {
        return mTagTimes;
    }

    /** Whether the name is a verified one. */
    public boolean dZ() {
        return mVerified;
    }

    public boolean dY() {
        return mVip;
    }

    public String ec() {
        return mVipPhoto;
    }

    public String ed() {
        return mLogoUrl;
    }

    /** Where the number belongs (its area or carrier). */
    public String dV() {
        return mAttribute;
    }

    /** Places linked to the number; only the online service has them. */
    public List<c> eb() {
        return mPlaces;
    }

    /** Users' grades of the number; only the online service has them. */
    public List<d> ee() {
        return mGrades;
    }
}
