/*
 * Delays opening a file until the first read or an explicit open call, then hands each read to one
 * FileInputStream created at that point.
 */
package zdb.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Обёртка для <code>FileInputStream</code> с возможностью при конструировании не открывать файл на
 * чтение.
 * 
 */
public class LocalInputStream extends InputStream {
	private FileInputStream realStream = null;
	private File file;

	public LocalInputStream(File file) {
		this.file = file;
	}

	public void open() throws IOException {
		// The null check makes later calls reuse the first stream instead of opening the file
		// again.
		if (realStream == null) {
			realStream = new FileInputStream(file);
		}
	}

	public void close() throws IOException {
		// Closing before any read or open call does nothing, because no stream exists yet.
		if (realStream != null)
			realStream.close();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		open();
		return realStream.read(b, off, len);
	}

	public int read(byte[] b) throws IOException {
		open();
		return realStream.read(b);
	}

	public int read() throws IOException {
		open();
		return realStream.read();
	}
}
