/*
 * A Writer that forwards each character to a target writer and flushes at every newline. When no
 * target has been set, it falls back to a buffered System.out.
 */
package com.galdavik.kana.kakasi;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class KanjiOutput extends Writer {
	private Writer writer;

	KanjiOutput() {
		// Should not be instantiated outside the package.
	}

	public synchronized void setWriter(Writer w) {
		writer = w;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Routes each character through write(int) so the default target and newline flushing also
		// apply to array writes.
		int limit = off + len;
		for (; off < limit; off++) {
			write(cbuf[off]);
		}
	}

	@Override
	public synchronized void write(int c) throws IOException {
		if (writer == null) {
			setWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
		}
		writer.write(c);
		// Pushes each completed line through the buffered target right away.
		if (c == '\n') {
			flush();
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (writer != null) {
			writer.close();
		}
	}
}
