package com.galdavik.kana.kakasi;

import java.io.IOException;
import java.io.Writer;

/**
 * The converter that converts input String to output Writer.
 */
interface Converter {
    /**
     * Converts the first sequence of the input and writes the result to the
     * output.
     * 
     * @param input The given input. Could be null.
     * @param output The given output.
     * @return Whether this converter converts this sequence or not. If not, the
     *         position of input should not be changed.
     * @throws IOException
     */
    boolean convert(KanjiInput input, Writer output) throws IOException;
}
