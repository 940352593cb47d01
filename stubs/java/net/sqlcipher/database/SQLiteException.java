/*
 * Stand-in for SQLCipher for Android (net.sqlcipher). See stubs/README.md.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

	public SQLiteException(String message) {
		super(message);
	}

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
