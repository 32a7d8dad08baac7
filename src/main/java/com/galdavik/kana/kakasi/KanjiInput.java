package com.galdavik.kana.kakasi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * Lookahead buffer over a Reader. Index 0 holds the character from get(), and mNextIndex marks the
 * next character that more() returns.
 */
public class KanjiInput {
	private final StringBuffer mBuffer = new StringBuffer();
	private final char[] mOneCharacter = new char[1];
	private int mNextIndex;
	private Reader mReader;

	KanjiInput() {
	}
	
	public void setInputString(String strIn) {
	    setmReader(new StringReader(strIn));
	}
	
	public synchronized void setmReader(Reader r){
		this.mReader = r;
		// Drops characters buffered from the previous reader.
		mBuffer.setLength(0);
	}
	
	/**
	 * If the buffer is not empty get the contents of the buffer,
	 * or get the next character and add it into the buffer.
	 * 
	 * @return the next character or EOF on error.
	 * @throws IOException
	 */
	synchronized int get() throws IOException {
		if (mReader == null) {
			// Default to System.in.
			setmReader(new BufferedReader(new InputStreamReader(System.in)));
		}
		// Repeated calls return the same character until consume removes it. Each call rewinds
		// lookahead to just after it.
		if (mBuffer.length() == 0) {
			int bufferNextVal = mReader.read();
			if (bufferNextVal >= 0) {
				mBuffer.append((char) bufferNextVal);
			} else {
				return -1;
			}
		}
		mNextIndex = 1;
		return mBuffer.charAt(0);
	}
	
	/**
	 * A string whose length may possibly be more than one, following the
	 * character returned by the previous call of {@code get()} and used to
	 * search the dictionary for the beginning of the input string, is built by
	 * consecutive calls of this method. Whitespace characters are excluded.
	 * 
	 * @return the next character, or {@code -1} if there is none or it is a
	 *         whitespace character.
	 * @throws IOException
	 */
	synchronized int more() throws IOException {
		return more(mOneCharacter) > 0 ? (int) mOneCharacter[0] : -1;
	}

	/**
	 * Indicate that we are done with the previous read(s).
	 * 
	 * @param n the number of characters to skip.
	 */
	synchronized void consume(int n) {
		// n counts the kanji plus the accepted lookahead; characters past n stay buffered for
		// later calls.
		mBuffer.delete(0, n);
		mNextIndex = 0;
	}
	
	/**
	 * Fill the buffer with the characters following the characters given by
	 * {@code more()}.
	 * 
	 * @param buf the buffer into which to put characters.
	 * @return the number of characters placed in the buffer, or zero if EOF.
	 * @throws IOException
	 */
	synchronized int more(char[] buf) throws IOException {
		int limit = buf.length;
		int bufferLength = mBuffer.length();
		int i;
		for (i = 0; i < limit; i++) {
			// Reads from the reader only past what is already buffered, so lookahead after a
			// rewind reuses earlier characters.
			if (bufferLength <= mNextIndex) {
				int next = mReader.read();
				if (next < 0) {
					return i;
				}
				mBuffer.append((char) next);
				bufferLength++;
			}
			char c = mBuffer.charAt(mNextIndex);
			// Whitespace stops the fill without being passed, so it stays at mNextIndex.
			if (Character.isWhitespace(c)) {
				break;
			}
			buf[i] = c;
			mNextIndex++;
		}
		// Fewer than buf.length means EOF or whitespace was reached.
		return i;
	}
}
