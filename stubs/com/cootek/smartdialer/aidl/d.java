// Stand-in for the CooTek caller-ID SDK's grade entry of a caller-ID result (an outside library).
package com.cootek.smartdialer.aidl;

/** A user's grade of a business number and the comment that came with it. */
public class d {
    private final int mRating;
    private final String mComment;

    public d(int rating, String comment) {
        mRating = rating;
        mComment = comment;
    }

    public int getRating() {
        return mRating;
    }

    public String getComment() {
        return mComment;
    }
}
