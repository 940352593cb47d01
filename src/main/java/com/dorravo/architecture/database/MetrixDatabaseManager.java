package com.dorravo.architecture.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.dorravo.architecture.utilities.DataField;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The local database, metrix.sqlite, for the whole application: every call is handed on to the
 * one open adapter.
 */
public class MetrixDatabaseManager {

	private static MetrixDatabaseAdapter adapter;

	/** Opens the database without a key. */
	public static void createDatabaseAdapters(Context context, int databaseVersion) {
		createEncryptedDatabaseAdapters(context, databaseVersion, "");
	}

	/** Opens the database with its key; a wrong key throws SQLiteException ("file is encrypted"). */
	public static void createEncryptedDatabaseAdapters(Context context, int databaseVersion, String key) {
		closeDatabase();
		adapter = new MetrixSQLCipherDatabaseAdapter(context, databaseVersion, key);
		MobileApplication.DatabaseLoaded = true;
	}

	public static boolean isOpen() {
		return adapter != null;
	}

	public static void closeDatabase() {
		if (adapter != null) {
			MetrixDatabaseAdapter closing = adapter;
			adapter = null;
			MobileApplication.DatabaseLoaded = false;
			closing.close();
		}
	}

	public static void begintransaction() {
		adapter.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		adapter.setTransactionSuccessful();
	}

	public static void endTransaction() {
		adapter.endTransaction();
	}

	public static boolean executeSql(String statement) {
		return adapter.executeSql(statement);
	}

	public static boolean executeSql(String statement, Object[] args) {
		return adapter.executeSql(statement, args);
	}

	/**
	 * Runs the statements in order and stops at the first that fails. Without ownTransaction they
	 * run in the caller's transaction.
	 */
	public static boolean executeSqlArray(ArrayList<String> statements, boolean relatedMessage, boolean ownTransaction) {
		if (ownTransaction)
			return adapter.executeSqlArray(statements);
		for (String statement : statements) {
			if (!adapter.executeSql(statement))
				return false;
		}
		return true;
	}

	/** null when the statement fails. */
	public static Cursor rawQuery(String sql, String[] args) {
		return adapter.rawQuery(sql, args);
	}

	public static Cursor getRows(String table, String[] columns, String where) {
		return adapter.getRows(table, columns, where, null);
	}

	public static Cursor getRows(String table, String[] columns, String where, String orderBy) {
		return adapter.getRows(table, columns, where, orderBy);
	}

	public static Cursor getRow(String table, String[] columns, String where) {
		return adapter.getRow(table, columns, where);
	}

	/** The row id, or -1 when the insert failed. */
	public static long insertRow(String table, ArrayList<DataField> fields) {
		return adapter.insertRow(table, fields);
	}

	public static boolean updateRow(String table, ArrayList<DataField> fields, String where) {
		return adapter.updateRow(table, fields, where);
	}

	public static boolean deleteRow(String table, String where) {
		return adapter.deleteRow(table, where);
	}

	public static int getCount(String table, String where, String... args) {
		int count = 0;
		Cursor cursor = adapter.rawQuery("select count(*) from " + table + (where == null || where.length() == 0 ? "" : " where " + where), args);
		if (cursor != null) {
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/** "" when no row matches, null when the value is NULL. */
	public static String getFieldStringValue(String table, String column, String where) {
		return adapter.getFieldStringValue(false, table, column, where, null, null, null, null, null);
	}

	public static Hashtable<String, String> getFieldStringValues(String table, String[] columns, String where) {
		return adapter.getFieldStringValues(table, columns, where);
	}

	/** null when there are no rows. */
	public static ArrayList<Hashtable<String, String>> getFieldStringValuesList(String table, String[] columns, String where) {
		return adapter.getFieldStringValuesList(table, columns, where, null, null, null, null);
	}

	public static ArrayList<Hashtable<String, String>> getFieldStringValuesList(String table, String[] columns, String where,
			String[] args, String groupBy, String orderBy, String limit) {
		return adapter.getFieldStringValuesList(table, columns, where, args, groupBy, orderBy, limit);
	}

	/** The rows of a query, a NULL as ""; null when there are no rows. */
	public static ArrayList<Hashtable<String, String>> getFieldStringValuesList(String sql) {
		Cursor cursor = adapter.rawQuery(sql, null);
		if (cursor == null)
			return null;
		ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
		try {
			while (cursor.moveToNext()) {
				Hashtable<String, String> row = new Hashtable<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String value = cursor.getString(i);
					row.put(cursor.getColumnName(i), value == null ? "" : value);
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows.isEmpty() ? null : rows;
	}

	public static boolean isNullValue(Cursor cursor, int columnIndex) {
		return adapter.isNullValue(cursor, columnIndex);
	}

	/** One of Cursor.FIELD_TYPE_*. */
	public static int getType(Cursor cursor, int columnIndex) {
		return adapter.getType(cursor, columnIndex);
	}

	/** The declared defaults of the table's columns that have one, by column name. */
	public static ArrayMap<String, String> getTableDefaultValues(String table) {
		ArrayMap<String, String> defaults = new ArrayMap<String, String>();
		Cursor cursor = adapter.rawQuery("pragma table_info(" + table + ")", null);
		if (cursor != null) {
			int name = cursor.getColumnIndex("name");
			int value = cursor.getColumnIndex("dflt_value");
			while (cursor.moveToNext()) {
				String defaultValue = cursor.getString(value);
				if (defaultValue != null)
					defaults.put(cursor.getString(name), defaultValue.replaceAll("^'(.*)'$", "$1"));
			}
			cursor.close();
		}
		return defaults;
	}

	/** The next transaction id, counted in mm_counter_and_id; ids are unique across tables. */
	public static int generateTransactionId(String table) {
		return nextCounterValue("transaction_id", "select 0");
	}

	/**
	 * The next number for a key column of new rows: above the last one given out and above every
	 * number the table holds.
	 */
	public static int generatePrimaryKey(String table, String column) {
		return nextCounterValue(table + "." + column, "select max(cast(" + column + " as integer)) from " + table);
	}

	/** One more than both the counter's last value and what the query finds in use; kept as the counter's last value. */
	private static int nextCounterValue(String counter, String highestInUse) {
		adapter.beginTransaction();
		try {
			int next = 1;
			Cursor last = adapter.rawQuery("select max(coalesce((select last_value_used from mm_counter_and_id where counter_name=?), 0), "
					+ "coalesce((" + highestInUse + "), 0)) + 1", new String[] { counter });
			if (last.moveToFirst())
				next = last.getInt(0);
			last.close();
			adapter.executeSql("insert or replace into mm_counter_and_id (counter_name, starting_value, minimum_value, last_value_used)"
					+ " values (?, 1, 1, ?)", new Object[] { counter, next });
			adapter.setTransactionSuccessful();
			return next;
		} finally {
			adapter.endTransaction();
		}
	}
}
