package com.galdavik.kana.kakasi;

import java.io.IOException;
import java.io.Writer;

/**
 * Copies runs of Hiragana from the input to the output.
 */
class HiraganaConverterImpl {
    /**
     * When input starts from Hiragana. The next number of Hiragana would be
     * consumed and written to the output..
     * 
     * @return Whether this converter converts this sequence or not.
     * @throws IOException
     */
    boolean toHiragana(KanjiInput input, Writer output) throws IOException {
        // Nothing is consumed before this check, so a false return leaves the input position
        // unchanged.
        int head = input.get();
        if (!isHiragana(head)) {
            return false;
        }

        output.write((char) head);
        int length = 1;

        // A leading を forms a run of its own.
        if (head == WO) {
            input.consume(length);
            return true;
        }

        int ahead = -1;
        // The run stops before を, so を always starts a new run: "これをみる" is written as "これ", then
        // "を", then "みる".
        while ((ahead = input.more()) != WO && isHiragana(ahead)) {
            output.write((char) ahead);
            length++;
        }
        input.consume(length);

        return true;
    }

    private static boolean isHiragana(int codePoint) {
        if (codePoint < 0) {
            return false;
        }
        // The long sound mark lies in the Katakana block but counts as hiragana, so "らーめん" stays
        // one run.
        if (codePoint == LONG_SOUND) {
            return true;
        }
        if (Character.UnicodeBlock.of((char) codePoint).equals(Character.UnicodeBlock.HIRAGANA)) {
            return true;
        }
        return false;
    }

    private static final char WO = '\u3092';
    private static final char LONG_SOUND = '\u30fc';

}
