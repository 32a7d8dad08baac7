package com.galdavik.ext;

import com.android.providers.contacts.HanziToPinyin;
import com.android.providers.contacts.MapStroke28;
import com.android.providers.contacts.MapStroke3;
import com.android.providers.oppoExt.OppoContactPolyphoneLookupSupport;

import java.util.ArrayList;

/**
 * Readings of single Chinese characters for the search tables: the one reading of a character,
 * the readings of a polyphone (from the polyphone table of OppoContactPolyphoneLookupSupport) and
 * the first strokes of a name (from the stroke tables).
 */
public class PinyinHelper {

    /**
     * The upper-case pinyin of the first character of the string, or null when it has none.
     */
    public static String getSinglePinyinStr(String source) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().getTokens(source);
        if (tokens.isEmpty() || tokens.get(0).type != HanziToPinyin.Token.PINYIN) {
            return null;
        }
        return tokens.get(0).target;
    }

    /**
     * The index of the character in the polyphone table, or -1 when it has one reading.
     */
    public static int isPolyphone(char c) {
        return OppoContactPolyphoneLookupSupport.IsPolyphone(c);
    }

    public static String[] getPolyPinyinsByIndex(int index) {
        return OppoContactPolyphoneLookupSupport.POLYPHONEPINYINS[index];
    }

    /**
     * The first stroke of every character of the name that the stroke tables know, as stroke
     * characters (the ones convertDigitsToStrokes gives); other characters are left out.
     */
    public static String getFirstStrokesStr(String name) {
        StringBuilder sb = new StringBuilder();
        if (name == null) {
            return "";
        }
        for (int i = 0; i < name.length(); i++) {
            int[] strokes = findStrokes(MapStroke3.HANZI_TO_STROKE_MAP_3, name.charAt(i));
            if (strokes == null) {
                strokes = findStrokes(MapStroke28.HANZI_TO_STROKE_MAP_28, name.charAt(i));
            }
            if (strokes != null && strokes.length > 0) {
                sb.append((char) strokes[0]);
            }
        }
        return sb.toString();
    }

    /** Binary search of a stroke table sorted by code point: the strokes of c, or null. */
    private static int[] findStrokes(int[][][] table, char c) {
        int low = 0;
        int high = table.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int code = table[middle][0][0];
            if (code == c) {
                return table[middle][1];
            } else if (code < c) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return null;
    }
}
