package com.dorravo.architecture.utilities;

import android.database.Cursor;

import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.util.ArrayList;

/**
 * The keys of the record the user has selected, per table, kept in mm_current_keys.
 */
public class MetrixCurrentKeysHelper {

	public static void setKeyValue(String tableName, String keyName, String keyValue) {
		MetrixDatabaseManager.executeSql("insert or replace into mm_current_keys (table_name, key_name, key_value) values (?, ?, ?)",
				new Object[] { tableName, keyName, keyValue });
	}

	/** "" when no key is set. */
	public static String getKeyValue(String tableName, String keyName) {
		String value = "";
		Cursor cursor = MetrixDatabaseManager.rawQuery("select key_value from mm_current_keys where table_name=? and key_name=?",
				new String[] { tableName, keyName });
		if (cursor != null) {
			if (cursor.moveToFirst())
				value = cursor.getString(0);
			cursor.close();
		}
		return value;
	}

	/** The key columns of the table (mm_keys); null when it has none. */
	public static ArrayList<String> getKeyNames(String tableName) {
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = MetrixDatabaseManager.rawQuery("select key from mm_keys where table_name=?", new String[] { tableName });
		if (cursor != null) {
			while (cursor.moveToNext())
				names.add(cursor.getString(0));
			cursor.close();
		}
		return names.isEmpty() ? null : names;
	}

	/**
	 * The server has given a record its real key: every current key that held the client's value
	 * takes the server's.
	 */
	public static void setKeyValueFromSync(String tableName, String keyName, String newValue, String oldValue) {
		MetrixDatabaseManager.executeSql("update mm_current_keys set key_value=? where key_name=? and key_value=?",
				new Object[] { newValue, keyName, oldValue });
	}
}
