/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): opens the keyed database file, creating or
 * upgrading it as the version asks. See stubs/README.md.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final int version;
	private SQLiteDatabase database;

	/**
	 * The cursor factory is ignored here, unlike SQLCipher, which passes it to the database it
	 * opens.
	 */
	public SQLiteOpenHelper(Context context, String name, Object cursorFactory, int version) {
		this.context = context;
		this.name = name;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (database != null && database.isOpen())
			return database;
		SQLiteDatabase db = SQLiteDatabase.open(context.getDatabasePath(name), password);
		int current = db.getVersion();
		if (current != version) {
			db.beginTransaction();
			try {
				if (current == 0)
					onCreate(db);
				else
					onUpgrade(db, current, version);
				db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		database = db;
		return db;
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return getWritableDatabase(password);
	}

	public synchronized void close() {
		if (database != null && database.isOpen())
			database.close();
		database = null;
	}
}
