/*
 * Gives the path of the app's SQLite database file and copies a byte stream from one stream to
 * another.
 */
package com.dorravo.architecture.utilities;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MetrixFileHelper {

	/** The file every database adapter shares. */
	public static String getMetrixDatabasePath(Context context) {
		return context.getDatabasePath("metrix.sqlite").getPath();
	}

	/**
	 * Copies in 1024-byte chunks until read reports no more data; neither stream is flushed or
	 * closed here, so the caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
	}
}
