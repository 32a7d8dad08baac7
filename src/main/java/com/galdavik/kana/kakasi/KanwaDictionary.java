/*
 * Loads kanji, reading and type records per character from a random-access dictionary file,
 * reading each character's records only on its first lookup. The first lookup calls initialize,
 * which reads a header and an index mapping each character to a file offset and record count.
 * Later lookups seek to that offset, read the records into a TreeSet cached per character, and
 * mark the character as loaded. lookup and close are synchronized and share mFile, so a closed
 * dictionary still serves what was already cached.
 */
package com.galdavik.kana.kakasi;

import android.util.Log;

import com.galdavik.ext.ContactLogUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class KanwaDictionary {
    public static final String TAG = "KanwaDictionary";
    public static final int MAX_WORDS_NUMBER = 2000;
    public static final int MAX_KEY_NUMBER = 15000;

    class KanwaEntry {
        KanwaEntry(int offset, int words) {
            mOffset = offset;
            mNumberOfWords = words;
        }

        int getOffset() {
            return mOffset;
        }

        int getNumberOfWords() {
            return mNumberOfWords;
        }

        private final int mOffset;
        private final int mNumberOfWords;
    }

    /**
     * Cache of every record read so far, keyed by character; sets are created empty on first
     * lookup and only grow, with an initial capacity of 8192 buckets.
     */
    private final Map mContentsTable = new HashMap<Character, Set>(32 * 256);
    private RandomAccessFile mFile;
    private Set mLoadedKeys;
    private Map mEntryTable;

    /**
     * Returns an iterator over the cached set for ch, filling it from the file the first time ch
     * is seen; for example an index entry claiming 2500 records reads only the first 2000.
     */
    synchronized Iterator lookup(char ch) throws IOException {
        if (mEntryTable == null) {
            initialize();
        }
        Character charObject = new Character(ch);
        Set contents = (Set) mContentsTable.get(charObject);

        if (contents == null) {
            contents = new TreeSet();
            mContentsTable.put(charObject, contents);
        }

        // After close mFile is null, so only already-cached records are returned and nothing is
        // read.
        if (mFile == null || mLoadedKeys.contains(charObject)) {
            // no dictionary file or the key was loaded
            return contents.iterator();
        } else {
            // lazy load for the character
            KanwaEntry entry = (KanwaEntry) mEntryTable.get(charObject);
            if (entry != null) {
                mFile.seek(entry.getOffset());
                int numWords = entry.getNumberOfWords();
                if (numWords > MAX_WORDS_NUMBER) {
                    numWords = MAX_WORDS_NUMBER;
                }
                if (ContactLogUtil.DEBUG) Log.d(TAG, "numWords =" + numWords);

                for (int counter = 0; counter < numWords; counter++) {
                    // Each record is two modified-UTF strings followed by one byte, read strictly
                    // in that order from the sought offset.
                    String kanji = mFile.readUTF();
                    String yomi = mFile.readUTF();
                    char type = (char) mFile.readByte();
                    contents.add(new KanjiYomi(kanji, yomi, type));
                }
            }
            // The key is marked loaded even when it has no index entry, so later lookups never
            // consult the file for it again.
            mLoadedKeys.add(charObject);
            return contents.iterator();
        }
    }

    private void initialize() throws IOException {
        if (mFile == null) {
            mFile = new RandomAccessFile(KakasiHelper.DICTIONARY_PATH, "r");
        }

        // Header is a 4-byte version then a 4-byte key count; a negative version or more than
        // 15000 keys aborts and leaves mEntryTable null.
        final int version = mFile.readInt();
        final int numKanji = mFile.readInt();
        if (ContactLogUtil.DEBUG) Log.d(TAG, "initialize version " + version + " numKanji " + numKanji);
        if (version < 0 || numKanji > MAX_KEY_NUMBER) {
            Log.e(TAG, "initialize error ");
            return;
        }

        mEntryTable = new HashMap(numKanji);
        mLoadedKeys = new HashSet(numKanji);

        for (int idx = 0; idx < numKanji; idx++) {
            // Each index record is 8 bytes: a 2-byte char, a 4-byte offset and a 2-byte count,
            // read in this order.
            Character key = new Character(mFile.readChar());
            // read 4 bytes offset
            int offset = mFile.readInt();
            // read 2 bytes words cnt
            short numWords = mFile.readShort();
            // Records with a non-positive offset or count, including counts that read as negative
            // shorts, are left out of the table.
            if (offset > 0 && numWords > 0) {
                mEntryTable.put(key, new KanwaEntry(offset, numWords));
            }
        }
    }

    /**
     * Only opens the file if needed; it returns true whenever no exception is thrown.
     */
    public boolean isLoadedDircFile() throws IOException {
        if (mFile == null) {
            mFile = new RandomAccessFile(KakasiHelper.DICTIONARY_PATH, "r");
        }
        return true;
    }

    public synchronized void close() throws IOException {
        if (mFile != null) {
            mFile.close();
            mFile = null;
        }
    }

    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
