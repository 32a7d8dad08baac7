/*
 * Renders a two-letter avatar bitmap: a dark gray square, the first letter very large in a
 * slightly lighter gray as a backdrop, then both letters side by side in white, the first bold and
 * the second light. generateTwoCharAvatar calls the three drawing steps in a fixed order, and each
 * step paints over the last. All steps share one static Paint and one static Rect, so settings
 * carry over between steps. Making the entry method synchronized on the single enum constant keeps
 * concurrent callers from interleaving on that shared state.
 */
package com.android.providers.contacts.avatar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public enum AvatarGenerator {
    INSTANCE;

    /**
     * These are divisors of the bitmap width, not multipliers: a 100-pixel width gives a back text
     * size of about 142.9 and a front text size of 40.
     */
    private static final float AVATAR_BACK_TEXT_SIZE_FACTOR = 0.7f;
    private static final float AVATAR_FRONT_TEXT_SIZE_FACTOR = 2.5f;
    private static final int AVATAR_FRONT_CHAR_COLOR = Color.WHITE;

    private static final int AVATAR_BACKGROUND_COLOR = Color.rgb(0x33, 0x33, 0x33);
    private static final int AVATAR_BACK_CHAR_COLOR = Color.rgb(0x26, 0x26, 0x26);

    private static final String CHARACTER_TO_DETERMINE_HEIGHT = "W";
    /**
     * The gap between the two front letters is a fraction of the width, e.g. 2 pixels for a
     * 100-pixel bitmap.
     */
    private static final float CHARACTERS_GAP_PERCENT = 0.02f;

    private static final Typeface AVATAR_BOLD_FONT = Typeface.create(
            Typeface.create("sans-serif", Typeface.NORMAL), Typeface.BOLD);

    private static final Typeface AVATAR_THIN_FONT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    /**
     * Each step sets only the properties it needs, so anything it leaves alone keeps the value
     * from the previous step.
     */
    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private static final Rect sCharacterBounds = new Rect();


    public synchronized Bitmap generateTwoCharAvatar(final int width, final int height, final String text) {
        // Only the first two characters are drawn; a null text fails here with a
        // NullPointerException.
        if (text.length() < 2) {
            throw new IllegalArgumentException("Text should contain at least two characters");
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawBackground(canvas, width, height);
        drawBackCharacter(canvas, text, width, height);
        drawFrontCharacters(canvas, text, width, height);
        return bitmap;
    }

    private static void drawBackground(final Canvas canvas, final int width, final int height) {
        sPaint.setColor(AVATAR_BACKGROUND_COLOR);
        canvas.drawRect(0,0, width, height, sPaint);
    }

    private static void drawBackCharacter(final Canvas canvas, final String text,
                                          final int width, final int height) {
        sPaint.setTextSize(width / AVATAR_BACK_TEXT_SIZE_FACTOR);
        sPaint.setColor(AVATAR_BACK_CHAR_COLOR);
        sPaint.setTypeface(AVATAR_BOLD_FONT);
        float realTextWidth = sPaint.measureText(text, 0, 1);
        sPaint.getTextBounds(text, 0, 1, sCharacterBounds);
        // Centers the glyph from its advance and its bounds width: width 100, advance 80 and
        // bounds width 70 give left 45. The baseline is the bottom edge of the bitmap.
        float left = (width - realTextWidth + sCharacterBounds.width()) / 2;
        canvas.drawText(text,0,1, left, height, sPaint);
    }

    private static void drawFrontCharacters(final Canvas canvas, final String text,
                                            final int width, final int height) {
        sPaint.setColor(AVATAR_FRONT_CHAR_COLOR);
        sPaint.setTextSize(width / AVATAR_FRONT_TEXT_SIZE_FACTOR);
        // Both widths are measured with the bold typeface left by drawBackCharacter, because
        // drawCharacter switches the typeface only when it draws.
        float leftLetterWidth = sPaint.measureText(text, 0, 1);
        float rightLetterWidth = sPaint.measureText(text, 1, 2);
        float gapBetweenCharacters = width * CHARACTERS_GAP_PERCENT;
        float twoCharactersTotalWidth = leftLetterWidth + rightLetterWidth + gapBetweenCharacters;
        // Example: width 100, letter widths 20 and 15, and gap 2 give a total of 37, so the first
        // letter starts at 31.5 and the second at 53.5.
        float firstCharacterLeftPosition = (width - twoCharactersTotalWidth) / 2;
        drawCharacter(canvas, text, height, firstCharacterLeftPosition, AVATAR_BOLD_FONT, 0);
        float rightCharacterLeftPosition = firstCharacterLeftPosition
                + leftLetterWidth + gapBetweenCharacters;
        drawCharacter(canvas, text, height, rightCharacterLeftPosition, AVATAR_THIN_FONT, 1);
    }

    private static void drawCharacter(final Canvas canvas, final String text, final int height,
                                      final float leftCoordinate, final Typeface typeface,
                                      final int characterStartPosition) {
        sPaint.setTypeface(typeface);
        // Centers vertically by the height of "W" in the current typeface: with height 100 and a
        // 30-pixel W, the baseline is 65, so the cap spans 35 to 65.
        float bottomCoordinate = (calculateCharacterHeight(sPaint) + height) / 2;
        canvas.drawText(text, characterStartPosition, characterStartPosition + 1,
                leftCoordinate, bottomCoordinate, sPaint);
    }

    private static int calculateCharacterHeight(final Paint paint) {
        // This overwrites the shared bounds Rect, so the height must be read before any other step
        // reuses it.
        paint.getTextBounds(CHARACTER_TO_DETERMINE_HEIGHT, 0, 1, sCharacterBounds);
        return sCharacterBounds.height();
    }
}
