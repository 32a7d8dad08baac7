/*
 * Static bitmap and name helpers for avatars: clipping a bitmap to rounded corners, scaling and
 * center-cropping it to a target size, and deriving two initials from a display name. The bitmap
 * helpers return null for a null or empty source or an invalid size. They return the source object
 * itself when no change is needed, so callers cannot assume they get a new bitmap.
 */
package com.android.providers.contacts.avatar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.amazon.ebook.util.text.AuthorNameFormat;

public class AvatarUtils {

    /**
     * Under SRC_IN only the mask's alpha matters, and opaque black keeps source pixels fully
     * wherever the rounded rect is drawn.
     */
    private static final int MASK_COLOR = 0xFF000000;

    private static final char ALTERNATE_NAME_DELIMITER = ',';

    public static Bitmap roundCorners(Bitmap source, final float borderRadius) {
        Bitmap output = null;
        // A null source, a zero width or height, or a negative radius yields null.
        if (source != null && source.getWidth() > 0 && source.getHeight() > 0 && !(borderRadius < 0)) {
            if (borderRadius == 0) {
                // A zero radius returns the same Bitmap object, not a copy.
                output = source;
            } else {
                final int width = source.getWidth();
                final int height = source.getHeight();
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(output);
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(MASK_COLOR);
                final Rect source_rect = new Rect(0, 0, width, height);
                final RectF output_rect = new RectF(0, 0, width, height);
                // The opaque rounded mask is drawn first; SRC_IN then keeps source pixels only
                // where the mask was drawn, leaving the clipped corners transparent.
                canvas.drawRoundRect(output_rect, borderRadius,
                        borderRadius, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(source, source_rect, output_rect, paint);
            }
        }
        return output;
    }

    // Scales and center-crops the source so it fills dstWidth x dstHeight.
    public static Bitmap cropBitmap(final Bitmap source, final float dstWidth, final float dstHeight) {
        Bitmap output = null;
        if (source != null && source.getWidth() > 0 && source.getHeight() > 0 && !(dstWidth <= 0) && !(dstHeight <= 0)) {
            float srcWidth = source.getWidth();
            float srcHeight = source.getHeight();
            if (dstWidth == srcWidth && dstHeight == srcHeight) {
                output = source;
            } else {
                float outScale;
                // Picks the scale that makes the crop region as large as the source allows: a
                // 200x100 source cropped to 50x50 compares 5000 < 10000, so outScale is 2. The
                // region is then 100x100 at x 50, y 0, and the 0.5 matrix scale gives a 50x50
                // result.
                if (srcHeight * dstWidth < srcWidth * dstHeight) {
                    outScale = srcHeight / dstHeight;
                } else {
                    outScale = srcWidth / dstWidth;
                }

                float specWidth = outScale * dstWidth;
                float specHeight = outScale * dstHeight;
                float x = (srcWidth / 2f) - (specWidth / 2f);
                float y = (srcHeight / 2f) - (specHeight / 2f);

                Matrix m = new Matrix();
                m.setScale(1f / outScale, 1f / outScale);

                // The offsets are truncated while the region size is rounded; filtering is on for
                // the scaling.
                output = Bitmap.createBitmap(source, (int) x, (int) y, Math.round(specWidth), Math.round(specHeight), m, true);
            }
        }
        return output;
    }

    public static String getInitials(String fullName) {
        String initials = null;
        if (!TextUtils.isEmpty(fullName)) {
            // Names in "Last, First" form: take the first letter after ", " and the first letter of the name.
            int alternateNameIndex = fullName.indexOf(ALTERNATE_NAME_DELIMITER);
            // The bound keeps index + 2 inside the string. For "Smith, John" the comma is at 5, so
            // the code reads 'J' at 7 and 'S' at 0 and returns "JS".
            if (alternateNameIndex != -1 && alternateNameIndex <= (fullName.length() - 3)) {
                final char firstInitial = fullName.charAt(alternateNameIndex + 2);
                final char lastInitial = fullName.charAt(0);
                // If either character is not a letter the result is null; this path never falls
                // back to the library formatter.
                if (Character.isLetter(firstInitial) && Character.isLetter(lastInitial)) {
                    initials = firstInitial + "" + lastInitial;
                }
            } else {
                // Names with no comma, or with a comma too near the end, go to the library
                // formatter.
                initials = AuthorNameFormat.getInitials(fullName);
            }
        }
        return initials;
    }
}
