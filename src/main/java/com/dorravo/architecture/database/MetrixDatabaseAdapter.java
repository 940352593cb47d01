/*
 * Declares the operations of a local database that MetrixDatabaseManager hands its static calls on
 * to; the manager creates a MetrixSQLCipherDatabaseAdapter and holds one at a time. Callers of the
 * transaction methods begin, mark successful, then end the transaction in a finally block, as the
 * manager's counter code does.
 */
package com.dorravo.architecture.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.dorravo.architecture.utilities.DataField;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The operations of a local database; MetrixDatabaseManager hands its calls on to one.
 */
public abstract class MetrixDatabaseAdapter {

	/**
	 * The context is not kept here; a subclass stores what it needs.
	 */
	protected MetrixDatabaseAdapter(Context context) {
	}

	public abstract MetrixDatabaseAdapter open(boolean foreignKeysEnabled) throws SQLException;

	public abstract void close();

	public abstract long insertRow(String table, ArrayList<DataField> fields);

	public abstract boolean deleteRow(String table, String where);

	public abstract Cursor getRows(String tableOrViewName, String[] columns, String selection, String orderBy);

	public abstract boolean executeSql(String statement);

	/** A statement whose values are parameters. */
	public abstract boolean executeSql(String statement, Object[] args);

	public abstract Cursor rawQuery(String statement, String[] statementArgs);

	/**
	 * The manager calls this only when the statements should run in a transaction of their own;
	 * otherwise it runs them one by one through executeSql.
	 */
	public abstract boolean executeSqlArray(ArrayList<String> statements);

	public abstract boolean executeSqlArray(String[] statements);

	public abstract void beginTransaction();

	public abstract void endTransaction();

	public abstract void setTransactionSuccessful();

	public abstract Cursor getRow(String tableOrViewName, String[] columns, String selection) throws SQLException;

	public abstract String getFieldStringValue(boolean distinct, String table, String columnName, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

	public abstract Hashtable<String, String> getFieldStringValues(String tableOrViewName, String[] columns, String selection) throws SQLException;

	public abstract ArrayList<Hashtable<String, String>> getFieldStringValuesList(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String orderBy, String limit) throws SQLException;

	public abstract boolean updateRow(String table, ArrayList<DataField> fields, String where);

	/**
	 * Package-private, so only code in this package, such as MetrixDatabaseManager, can call it.
	 */
	abstract int getType(Cursor c, int columnIndex);

	abstract boolean isNullValue(Cursor c, int columnIndex);
}
