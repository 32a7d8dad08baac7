package com.galdavik.kana.kakasi;

import java.io.IOException;
import java.io.Writer;

/**
 * The fallback converter, which directly writes the leading run of characters
 * of the same Unicode block to the output.
 */
class DefaultConverter implements Converter {

    @Override
    public boolean convert(KanjiInput input, Writer output) throws IOException {
        int curr = input == null ? 0 : input.get();
        // A negative value marks the end of input; nothing is written and false is returned.
        if (curr < 0) {
            return false;
        }
        // The first character fixes the block, so the run stops at the first character from
        // another block. For example, "abc漢" writes "abc".
        Character.UnicodeBlock currBlock = Character.UnicodeBlock.of((char) curr);
        // At least one character is always written, so a true return always consumed input.
        do {
            if (input != null) {
                input.consume(1);
            }
            output.write((char) curr);
            curr = input == null ? -1 : input.get();
            // Iteration marks and small katakana ka/ke are treated as kanji.
        } while (curr >= 0 && currBlock.equals(curr != '\u3005' && curr != '\u3006'
                && curr != '\u30f5' && curr != '\u30f6'
                ? Character.UnicodeBlock.of((char) curr) : Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS));
        return true;
    }

    private static final boolean flag = true;

}
