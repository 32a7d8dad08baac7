/*
 * Converts the kanji at the head of a KanjiInput into a dictionary reading and writes it out. get
 * peeks at the kanji, more(char[]) gathers the characters that follow, and consume drops the kanji
 * together with every matched character.
 */
package com.galdavik.kana.kakasi;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class KanjiConverterImpl {

    private final KanwaDictionary mKanwaDictionary;
    
    /**
     * When the matched span ends in this small tsu and a hiragana follows, that hiragana is taken
     * as well and written after the reading.
     */
    private static final char TU = 'っ';
    
    KanjiConverterImpl(KanwaDictionary kdic){
        mKanwaDictionary = kdic;
    }
    
    /**
     * If it is a kanji, convert it to string of kana. The string is
     * the longest beginning of the input possible.
     * 
     * @param in input reader.
     * @param out output writer.
     * @return true if a kanji is found, otherwise false.
     * @throws IOException
     */
	boolean toHiragana(KanjiInput in, Writer out) throws IOException {
		// Peeks only; the character stays buffered until consume.
		char kanji = (char) in.get();
        Set<String> results = new HashSet<>();

        Iterator<KanjiYomi> yomis = mKanwaDictionary.lookup(kanji);
        // Kanji not in the dictionary: nothing is consumed.
        if (yomis==null)
        	return false;
        int next;
        String gogen = null;
        int len = 0;
        int matchableLen = 0;
        while (yomis.hasNext()) {
        	KanjiYomi yomi = yomis.next();
        	if (yomi!=null)
        		len = yomi.getLength();
            // Lookahead is read once, sized from the first entry's length plus one, and later
            // entries are tested against the same string. matchableLen stops early at whitespace
            // or end of input.
            if (gogen == null) {
                char[] gogenChars = new char[len + 1];
                matchableLen = in.more(gogenChars);
                gogen = new String(gogenChars, 0, matchableLen);
            }
            if (len < 0) {
                break;
            }
            // Skips entries that need more following characters than were read.
            if (len > matchableLen) {
                continue;
            }
            String result = yomi.getYomiFor(gogen);
            if (result != null) {
                results.add(result);
                break;
            }
        }
        if (results.isEmpty()) {
            return false;
        }
        // Example: the entry length is 1, gogen is "って", and matchableLen is 2. 'て' is hiragana,
        // so len becomes 2 and consume(3) removes the kanji plus both characters.
        if (len > 0 &&
        		gogen.charAt(len - 1) == TU &&
        		matchableLen > len) {
        	next = gogen.charAt(len);
        	Character.UnicodeBlock block = Character.UnicodeBlock.of((char) next);
        	if (Character.UnicodeBlock.HIRAGANA.equals(block)) {
        		len = len + 1;
        	} else {
        		next = 0;
        	}
        } else {
        	next = 0;
        }
        // The +1 accounts for the kanji itself.
        in.consume(len + 1);
        if (results.size() == 1) {
        	out.write(results.iterator().next());
        	if (next > 0) {
        		out.write((char) next);
        	}
        }
        return true;
	}
}
