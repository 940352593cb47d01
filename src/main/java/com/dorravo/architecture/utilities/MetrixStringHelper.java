/*
 * Small string helpers: null/empty and number checks, Base64 in both directions, reading a whole
 * file into bytes, reading one cell from query results held as a list of row maps, building a
 * lookup title, and turning camel case into snake case.
 */
package com.dorravo.architecture.utilities;

import android.app.Activity;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class MetrixStringHelper {

	public static boolean isNullOrEmpty(String value) {
		// Whitespace counts as content, so " " is not empty.
		return value == null || value.length() == 0;
	}

	/** The help text of a lookup with the looked-up item's name in its place holder. */
	public static String formatLookupTitle(Activity activity, int helpResId, int nameResId) {
		// helpResId must name a format string with a place holder; the second string fills it.
		return activity.getString(helpResId, activity.getString(nameResId));
	}

	public static String encodeBase64(byte[] data) {
		// NO_WRAP gives one line with no line breaks; decodeBase64 with DEFAULT reads that form as
		// well as the wrapped one.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static byte[] load(String fileName) throws IOException {
		File file = new File(fileName);
		// The array is sized from the file length up front; if the stream ends early, the
		// remaining bytes stay zero.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/** The column's value in the given row, or "" when there is no such row. */
	public static String getValueFromSqlResults(ArrayList<Hashtable<String, String>> results, String column, int row) {
		// A null column value and a row past the end both give "".
		if (results == null || row >= results.size() || results.get(row).get(column) == null)
			return "";
		return results.get(row).get(column);
	}

	public static boolean isInteger(String value) {
		try {
			// Parsing as long accepts values beyond int range, such as "3000000000"; null or ""
			// give false.
			Long.parseLong(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isDouble(String value) {
		try {
			// Double.parseDouble also accepts forms such as "1e3", "NaN" and text padded with
			// spaces; null gives false through the caught exception.
			Double.parseDouble(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** CustomerInfo gives customer_info. */
	public static String toLowercaseUnderscore(String value) {
		if (value == null)
			return null;
		// Only a lowercase letter or digit followed by an uppercase letter gets an underscore:
		// "Task2Id" gives task2_id, while "HTTPRequest" gives httprequest.
		return value.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}
}
