// Stand-in for the CooTek caller-ID SDK's place entry of a caller-ID result (an outside library).
package com.cootek.smartdialer.aidl;

/** A place the online service links to a number: its type (address, website, coupon, deal). */
public class c {
    private final String mType;
    private final String mTitle;
    private final String mUrl;
    private final String mLink;

    public c(String type, String title, String url, String link) {
        mType = type;
        mTitle = title;
        mUrl = url;
        mLink = link;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The place's own address on the web. */
    public String eg() {
        return mUrl;
    }

    /** The link that stands in when the place has no address of its own. */
    public String ef() {
        return mLink;
    }
}
