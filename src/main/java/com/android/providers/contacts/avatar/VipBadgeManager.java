/*
 * Stamps a VIP badge onto the top left of avatar bitmaps. One lazily created instance decodes the
 * badge image once. Scaled copies are cached by integer width in a ten-entry LRU cache, so
 * repeated avatar sizes reuse the same badge bitmap.
 */
package com.android.providers.contacts.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.LruCache;

import com.android.providers.contacts.R;

public final class VipBadgeManager {
    private static final int VIP_BADGE_IMAGE = R.drawable.vip_badge_large;
    private static final int CACHE_SIZE = 10;

    private static VipBadgeManager sVipBadgeManager;

    private Bitmap mVipBadge;
    /**
     * Height over width of the decoded badge, used to keep its proportions when it is scaled.
     */
    private float mVipBadgeRatio;
    private LruCache<Integer, Bitmap> mBadges = new LruCache<>(CACHE_SIZE);
    private static final float SCALE_FACTOR = 5 / 24f;
    private static final float X_OFFSET = 2 / 24f;
    private static final float Y_OFFSET = 0 / 24f;

    private VipBadgeManager(Context context) {
        this.mVipBadge = BitmapFactory.decodeResource(context.getResources(), VIP_BADGE_IMAGE);
        this.mVipBadgeRatio =
                ((float) this.mVipBadge.getHeight()) /
                ((float) this.mVipBadge.getWidth());
    }

    public static VipBadgeManager getInstance(Context context) {
        if (sVipBadgeManager == null) {
            sVipBadgeManager = new VipBadgeManager(context);
        }
        return sVipBadgeManager;
    }

    public Bitmap addVipBadgeToBitmap(Bitmap src) {
        // The badge width is 5/24 of the source width, e.g. 50 pixels for a 240-pixel avatar,
        // drawn at x 20 and y 0.
        final float badgeWidth = src.getWidth() * SCALE_FACTOR;
        final Bitmap vipBadge = this.getVipBadge(badgeWidth);
        if (vipBadge != null) {
            Bitmap output = src;
            // A mutable source is drawn on directly, so the caller's bitmap changes; an immutable
            // one is copied first.
            if (!output.isMutable()) {
                output = output.copy(Bitmap.Config.ARGB_8888, true);
            }
            final Canvas canvas = new Canvas(output);
            final float xOffset = X_OFFSET * output.getWidth();
            final float yOffset = Y_OFFSET * output.getHeight();
            final Paint paint = new Paint();
            canvas.drawBitmap(vipBadge, xOffset, yOffset, paint);
            return output;
        }
        // The source comes back unchanged when the badge would truncate to zero width or height.
        return src;
    }

    private Bitmap getVipBadge(final float badgeWidth) {
        // The key is the truncated width, so float widths with the same integer part share one
        // cached badge, the first one built.
        final Integer badgeWidthInteger = Integer.valueOf((int)badgeWidth);
        Bitmap badge= mBadges.get(badgeWidthInteger);
        if (badge == null) {
            badge = createVipBadge(badgeWidth);
            if (badge == null) {
                return null;
            }
            mBadges.put(badgeWidthInteger, badge);
        }
        return badge;
    }

    private Bitmap createVipBadge(final float badgeWidth) {
        final float badgeHeight = badgeWidth * mVipBadgeRatio;
        final int desiredWidth = (int)badgeWidth;
        final int desiredHeight = (int)badgeHeight;
        // A zero dimension after truncation yields null, which addVipBadgeToBitmap treats as no
        // badge.
        return (desiredWidth > 0 && desiredHeight > 0)
                ? Bitmap.createScaledBitmap(mVipBadge, desiredWidth, desiredHeight, false)
                : null;
    }
}
