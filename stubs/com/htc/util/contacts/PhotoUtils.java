// Stands in for the device's vendor contact-photo helper library.
package com.htc.util.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class PhotoUtils {
    private PhotoUtils() {
    }

    /**
     * The photo centre-cropped and scaled to width x height, with the encoded icon drawn in the
     * bottom-right corner when given. Null for a null photo.
     */
    public static Bitmap getScaledCenterCropBitmap(Bitmap photo, int width, int height, byte[] icon) {
        if (photo == null) {
            return null;
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        float scale = Math.max((float) width / w, (float) height / h);
        int cw = Math.min(w, Math.round(width / scale));
        int ch = Math.min(h, Math.round(height / scale));
        Bitmap cut = Bitmap.createBitmap(photo, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
        Bitmap result = Bitmap.createScaledBitmap(cut, width, height, true);
        if (icon != null) {
            Bitmap overlay = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            if (overlay != null) {
                result = result.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(result).drawBitmap(overlay, width - overlay.getWidth(),
                        height - overlay.getHeight(), null);
            }
        }
        return result;
    }
}
