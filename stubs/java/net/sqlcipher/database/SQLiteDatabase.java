/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native library
 * cannot load on the JVM. It hands every call on to android.database.sqlite and does not encrypt,
 * but it keeps the key (as a digest in the database file's header, its application id, so that a
 * copy of the file carries it): opening with another key than the
 * one the database was created or last rekeyed with fails as SQLCipher does, with
 * "file is encrypted or is not a database". See stubs/README.md.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	private static final Pattern REKEY = Pattern.compile("(?is)\\s*PRAGMA\\s+rekey\\s*=\\s*'(.*)'\\s*;?\\s*");

	private final android.database.sqlite.SQLiteDatabase db;

	private static class SQLCipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
		SQLCipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}

	/** Loads the native libraries; the stand-in has none. */
	public static void loadLibs(Context context) {
	}

	/** Opens or creates the file and checks the key against the one it was keyed with. */
	static SQLiteDatabase open(File file, String key) {
		try {
			file.getParentFile().mkdirs();
			SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
			long kept = android.database.DatabaseUtils.longForQuery(database.db, "PRAGMA application_id", null);
			if (kept == 0)
				database.writeKey(key);
			else if (kept != digest(key)) {
				database.close();
				throw new SQLiteException("file is encrypted or is not a database");
			}
			return database;
		} catch (IOException e) {
			throw new SQLiteException(e.getMessage(), e);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** 31 bits of the key's SHA-256, never 0 (a header without a key). */
	private static int digest(String key) throws IOException {
		try {
			byte[] sha = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes("UTF-8"));
			return (ByteBuffer.wrap(sha).getInt() & 0x7fffffff) | 1;
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The header's application id keeps the key's digest; a pragma takes no bound value. */
	private void writeKey(String key) throws IOException {
		db.execSQL("PRAGMA application_id = " + digest(key));
	}

	int getVersion() {
		return db.getVersion();
	}

	void setVersion(int version) {
		db.setVersion(version);
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public boolean isReadOnly() {
		return db.isReadOnly();
	}

	public void close() {
		db.close();
	}

	/** "PRAGMA rekey = '...'" changes the key; every other statement goes to SQLite. */
	public void execSQL(String sql) {
		Matcher rekey = REKEY.matcher(sql);
		try {
			if (rekey.matches())
				writeKey(rekey.group(1).replace("''", "'"));
			else
				db.execSQL(sql);
		} catch (IOException e) {
			throw new SQLiteException(e.getMessage(), e);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public void execSQL(String sql, Object[] args) {
		try {
			db.execSQL(sql, args);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
		try {
			return new SQLCipherCursor(db.rawQuery(sql, args));
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		try {
			return new SQLCipherCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String where, String[] whereArgs) {
		try {
			return db.update(table, values, where, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public int delete(String table, String where, String[] whereArgs) {
		try {
			return db.delete(table, where, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
}
