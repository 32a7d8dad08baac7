// Stands in for the device's vendor photo helpers of the contacts framework (scaling and cropping contact photos).
package android.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class HtcUnionContact {
    private HtcUnionContact() {
    }

    /**
     * The photo cut to a centred square of the given size, with the network's icon drawn in its
     * bottom-right corner when there is one. Null for a null photo.
     */
    public static Bitmap getFacebookSquareBitmap(Bitmap photo, int size, Bitmap icon) {
        Bitmap square = ContactUtils.getScaledCenterCropBitmap(photo, null, size);
        if (square != null && icon != null) {
            Bitmap copy = square.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(copy).drawBitmap(icon, size - icon.getWidth(), size - icon.getHeight(), null);
            return copy;
        }
        return square;
    }

    public static final class ContactUtils {
        /** The encoded photo decoded and scaled to width x height; null when it does not decode. */
        public static Bitmap getScaledBitmap(byte[] photo, int width, int height) {
            if (photo == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        /**
         * A size x size square: the crop rectangle (four big-endian ints left, top, right,
         * bottom) when given, else the centred square of the photo. Null for a null photo.
         */
        public static Bitmap getScaledCenterCropBitmap(Bitmap photo, byte[] cropParams, int size) {
            if (photo == null) {
                return null;
            }
            int w = photo.getWidth();
            int h = photo.getHeight();
            int left = (w - Math.min(w, h)) / 2;
            int top = (h - Math.min(w, h)) / 2;
            int side = Math.min(w, h);
            int sideY = side;
            if (cropParams != null && cropParams.length >= 16) {
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(cropParams);
                int l = b.getInt(), t = b.getInt(), r = b.getInt(), bt = b.getInt();
                if (l >= 0 && t >= 0 && r > l && bt > t && r <= w && bt <= h) {
                    left = l;
                    top = t;
                    side = r - l;
                    sideY = bt - t;
                }
            }
            Bitmap cut = Bitmap.createBitmap(photo, left, top, side, sideY);
            return Bitmap.createScaledBitmap(cut, size, size, true);
        }
    }
}
