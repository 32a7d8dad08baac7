/*
 * Converts a run of katakana at the input position into hiragana written to output, consuming
 * characters as it goes. It returns false without consuming anything when the first character is
 * not katakana; otherwise it stops at the first non-katakana character, leaving it unconsumed, and
 * returns true.
 */
package com.galdavik.kana.kakasi;

import java.io.IOException;
import java.io.Writer;

class KatakanaConverterImpl {
    private static final char ITERATION_MARK = 0x30fd;
    private static final char VOICED_ITERATION_MARK = 0x30fe;
    private static final char VOICED_SOUND_MARK = 0x309b;
    private static final char SEMI_VOICED_SOUND_MARK = 0x309c;
    private static final char U = 0x3046;
    private static final char VU = 0x30f4;
    private static final char SMALL_A = 0x30a1;
    private static final char SMALL_N = 0x30f3;

    /**
     * Negative values are rejected; the voiced and semi-voiced sound marks sit in the Hiragana
     * block but are treated as katakana here.
     */
    private static boolean isKatakana(int ch) {
        if (ch < 0) {
            return false;
        } else if (ch == VOICED_SOUND_MARK || ch == SEMI_VOICED_SOUND_MARK) {
            return true;
        }
        //KANA Type
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of((char) ch);
        return (unicodeBlock.equals(Character.UnicodeBlock.KATAKANA));
    }

    boolean toHiragana(KanjiInput input, Writer output) throws IOException {
        if (!isKatakana(input.get())) {
            return false;
        }

        for (; ; ) {
            int cpOutput = input.get();
            // Small A through N and both iteration marks shift down by 96 to their hiragana
            // counterparts, for example 0x30a1 becomes 0x3041 and 0x30fd becomes 0x309d.
            if (cpOutput >= SMALL_A && cpOutput <= SMALL_N
                    || cpOutput == ITERATION_MARK
                    || cpOutput == VOICED_ITERATION_MARK) {
                input.consume(1);
                output.write((char) (cpOutput - 96));
            } else if (cpOutput == VU) {
                input.consume(1);
                // VU is written as U followed by the voiced sound mark
                output.write(U);
                output.write(VOICED_SOUND_MARK);
            } else if (!isKatakana(cpOutput)) {
                break;
            } else {
                input.consume(1);
                output.write((char) cpOutput);
            }
        }
        return true;
    }
}
