/*
 * Chooses the small or large blank avatar drawable for a requested pixel width by converting that
 * width to scaled-density units.
 */
package com.android.providers.contacts.avatar;

import android.content.Context;

import com.android.providers.contacts.R;

public final class DefaultAvatarHelper {

    public static final int LARGE_IMAGE_WIDTH_THRESHOLD = 100;
    private final float mScaledDensity;

    public DefaultAvatarHelper(Context context) {
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Rejecting a non-positive density keeps the division in getDefaultAvatarResourceId
        // meaningful.
        if (mScaledDensity <= 0) {
            throw new IllegalStateException();
        }
    }

    public int getDefaultAvatarResourceId(final int desiredWidth) {
        // Example: at density 2, width 150 gives 75 and the small drawable, while width 200 gives
        // exactly 100 and the large one.
        final float imageWidthInDP = desiredWidth / mScaledDensity;
        return (imageWidthInDP < LARGE_IMAGE_WIDTH_THRESHOLD) ? R.drawable.blank_avatar_small :
                R.drawable.blank_avatar_large;
    }
}
