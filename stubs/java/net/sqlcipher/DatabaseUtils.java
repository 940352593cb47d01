/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its DatabaseUtils, handed on to Android's.
 * See stubs/README.md.
 */
package net.sqlcipher;

public class DatabaseUtils {

	public static String sqlEscapeString(String value) {
		return android.database.DatabaseUtils.sqlEscapeString(value);
	}
}
