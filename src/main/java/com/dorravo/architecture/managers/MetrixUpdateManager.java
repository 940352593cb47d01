/*
 * Applies a batch of row changes inside one local database transaction and, when asked, records
 * each one for upload. The list overload opens the transaction and passes each MetrixSqlData to
 * apply. apply inserts, updates or deletes the row and collects the values for the log. queue then
 * writes those values to <table>_LOG, plus a READY mm_message_out row that points at the log row
 * through metrix_log_id. The form overload builds MetrixSqlData from a layout's controls, compared
 * with the original values cached in MetrixPublicCache, and sends them down the same path, so all
 * changes of one call share one transaction id.
 */
package com.dorravo.architecture.managers;

import android.app.Activity;
import android.database.Cursor;
import android.view.ViewGroup;

import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixSaveResult;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.superclasses.MetrixBaseActivity;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDatabases;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.User;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Saves changes locally and queues them for the server: each change is applied to its table,
 * copied into <table>_LOG and announced by a READY row in mm_message_out, which the upload reads.
 */
public class MetrixUpdateManager {

	/**
	 * Row columns that go into the log of an update or delete, next to the primary keys, when the
	 * table has them.
	 */
	private static final String[] ROW_IDENTITY = { "obj_id", "obj_version" };

	public static boolean update(ArrayList<MetrixSqlData> dataList, boolean writeLog, MetrixTransaction transactionInfo,
			String friendlyName, MetrixBaseActivity activity) {
		// Same as the six-argument update with showErrors true, so a failure shows the error
		// dialog when an activity is given.
		return update(dataList, writeLog, transactionInfo, friendlyName, activity, true);
	}

	/**
	 * Applies the changes in one local transaction; with writeLog each is also queued for the
	 * server. Nothing is kept when one of them fails.
	 */
	public static boolean update(ArrayList<MetrixSqlData> dataList, boolean writeLog, MetrixTransaction transactionInfo,
			String friendlyName, MetrixBaseActivity activity, boolean showErrors) {
		// A caller's MetrixTransaction is changed in place: a zero transactionId is replaced here,
		// so the caller can read the generated id afterwards.
		if (transactionInfo == null)
			transactionInfo = new MetrixTransaction();
		if (transactionInfo.transactionId == 0)
			transactionInfo.transactionId = MetrixDatabaseManager.generateTransactionId(null);
		// Every failure path returns before setTransactionSuccessful, so the endTransaction in
		// finally closes the transaction without marking it successful.
		MetrixDatabaseManager.begintransaction();
		try {
			for (MetrixSqlData data : dataList) {
				// The first change that fails stops the loop; later changes are not tried.
				if (!apply(data, writeLog, transactionInfo, friendlyName))
					return false;
			}
			MetrixDatabaseManager.setTransactionSuccessful();
			return true;
		} catch (RuntimeException e) {
			// Only RuntimeExceptions are caught; the stack trace is logged before the optional
			// dialog shows the exception message.
			LogManager.getInstance().error(e);
			if (showErrors && activity != null)
				activity.showIgnoreErrorDialog(e.getMessage(), null, false);
			return false;
		} finally {
			MetrixDatabaseManager.endTransaction();
		}
	}

	private static boolean apply(MetrixSqlData data, boolean writeLog, MetrixTransaction transaction, String friendlyName) {
		String table = data.tableName;
		// Insertion order is kept, so the log row's columns come out as keys and row identity
		// first, then changed fields; a changed field named like a key overwrites that entry in
		// place.
		Map<String, String> logValues = new LinkedHashMap<String, String>();
		String rowId;
		if (data.transactionType == MetrixTransactionTypes.INSERT) {
			ArrayList<DataField> fields = new ArrayList<DataField>();
			for (DataField field : data.dataFields) {
				// metrix_row_id is never taken from the caller; for an insert the database assigns
				// it, and insertRow's return value becomes the row id.
				if (!"metrix_row_id".equals(field.name)) {
					fields.add(field);
					logValues.put(field.name, field.value);
				}
			}
			long id = MetrixDatabaseManager.insertRow(table, fields);
			if (id < 0)
				return false;
			rowId = String.valueOf(id);
		} else {
			// Only the first row the filter selects is changed, even when it selects several.
			Map<String, String> row = readRow(table, data.filter, data.filterArgs);
			if (row == null) {
				LogManager.getInstance().error("No row of " + table + " matches " + data.filter);
				return false;
			}
			rowId = row.get("metrix_row_id");
			// Each primary key except metrix_row_id goes into the log with the row's current
			// value, so the record can be identified even when the change does not touch its keys.
			for (String key : MetrixDatabases.getMetrixTablePrimaryKeys(table).keyInfo)
				if (!"metrix_row_id".equals(key))
					logValues.put(key, row.get(key));
			for (String column : ROW_IDENTITY)
				if (row.containsKey(column))
					logValues.put(column, row.get(column));
			if (data.transactionType == MetrixTransactionTypes.DELETE) {
				// Deletes by the metrix_row_id read above, not by the filter; a non-numeric row id
				// makes Long.parseLong throw NumberFormatException, which update catches as a
				// RuntimeException.
				if (!MetrixDatabaseManager.executeSql("delete from " + table + " where metrix_row_id=?", new Object[] {Long.parseLong(rowId)}))
					return false;
			} else {
				StringBuilder set = new StringBuilder();
				ArrayList<Object> values = new ArrayList<Object>();
				for (DataField field : data.dataFields) {
					if (!"metrix_row_id".equals(field.name)) {
						// Builds the SET list: for row 42, fields name=A and city=null give
						// "name=?, city=?" with values [A, null, 42]; the row id goes last to
						// match the where placeholder.
						set.append(set.length() == 0 ? "" : ", ").append(field.name).append("=?");
						values.add(field.value);
						logValues.put(field.name, field.value);
					}
				}
				values.add(Long.parseLong(rowId));
				// With no fields to set, no update runs, but the change is still queued with the
				// keys alone.
				if (set.length() > 0 && !MetrixDatabaseManager.executeSql("update " + table + " set " + set + " where metrix_row_id=?", values.toArray()))
					return false;
			}
		}
		if (!writeLog)
			return true;
		return queue(table, rowId, logValues, data.transactionType, transaction, friendlyName);
	}

	/** The first row the filter selects, by column name; null when none does. */
	static Map<String, String> readRow(String table, String filter, String... args) {
		// A null or empty filter selects the whole table, and its first row is returned.
		Cursor cursor = MetrixDatabaseManager.rawQuery("select * from " + table
				+ (MetrixStringHelper.isNullOrEmpty(filter) ? "" : " where " + filter), args);
		if (cursor == null)
			return null;
		try {
			if (!cursor.moveToFirst())
				return null;
			Map<String, String> row = new HashMap<String, String>();
			// Every column is read as text with getString; the finally block closes the cursor on
			// every path.
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row.put(cursor.getColumnName(i), cursor.getString(i));
			return row;
		} finally {
			cursor.close();
		}
	}

	/** The change's row in <table>_LOG and its READY message in mm_message_out. */
	private static boolean queue(String table, String rowId, Map<String, String> logValues, MetrixTransactionTypes type,
			MetrixTransaction transaction, String friendlyName) {
		ArrayList<DataField> log = new ArrayList<DataField>();
		log.add(new DataField("metrix_row_id", rowId));
		for (Map.Entry<String, String> value : logValues.entrySet())
			log.add(new DataField(value.getKey(), value.getValue()));
		// The new log row's id links the message to it through metrix_log_id.
		long logId = MetrixDatabaseManager.insertRow(table + "_LOG", log);
		if (logId < 0)
			return false;

		String now = MetrixDateTimeHelper.getCurrentDate(MetrixDateTimeHelper.DATE_TIME_FORMAT_WITH_SECONDS, true);
		ArrayList<DataField> message = new ArrayList<DataField>();
		message.add(new DataField("directory_id", User.getUser().directoryId));
		// The enum name in lower case, e.g. UPDATE becomes "update".
		message.add(new DataField("transaction_type", type.name().toLowerCase(Locale.ROOT)));
		message.add(new DataField("table_name", table));
		message.add(new DataField("metrix_log_id", String.valueOf(logId)));
		message.add(new DataField("transaction_id", transaction.transactionId));
		// keyName starts as an empty string in MetrixTransaction, so these two fields are added
		// unless a caller sets it to null; transaction_key_id is null when the change did not
		// carry that column.
		if (transaction.keyName != null) {
			message.add(new DataField("transaction_key_name", transaction.keyName));
			message.add(new DataField("transaction_key_id", logValues.get(transaction.keyName)));
		}
		message.add(new DataField("transaction_desc", friendlyName));
		message.add(new DataField("status", "READY"));
		message.add(new DataField("created_dttm", now));
		message.add(new DataField("modified_dttm", now));
		return MetrixDatabaseManager.insertRow("mm_message_out", message) >= 0;
	}

	/**
	 * Saves a form: a new row for each INSERT table, the changed values of each UPDATE table (as
	 * MetrixFormManager read them). A failure is offered to the user with nextActivity as the way
	 * on when showErrors is set; on success the activity is finished when finishActivity is set.
	 */
	@SuppressWarnings("unchecked")
	public static MetrixSaveResult update(Activity activity, ViewGroup layout, MetrixFormDef formDef, MetrixTransaction transactionInfo,
			boolean finishActivity, Class<?> nextActivity, boolean showErrors, String friendlyName) {
		// Original values are keyed "table.column"; without a cached "table.metrix_row_id", an
		// UPDATE table is skipped.
		HashMap<String, String> original = (HashMap<String, String>) MetrixPublicCache.instance.getItem(MetrixManagerConstants.METRIX_LAYOUT_ORIGINAL_VALUES);
		if (original == null)
			original = new HashMap<String, String>();
		ArrayList<MetrixSqlData> dataList = new ArrayList<MetrixSqlData>();
		for (MetrixTableDef table : formDef.tables) {
			if (table.transactionType != MetrixTransactionTypes.INSERT && table.transactionType != MetrixTransactionTypes.UPDATE)
				continue;
			String rowId = original.get(table.tableName + ".metrix_row_id");
			if (table.transactionType == MetrixTransactionTypes.UPDATE && MetrixStringHelper.isNullOrEmpty(rowId))
				continue;
			MetrixSqlData data = table.transactionType == MetrixTransactionTypes.INSERT
					? new MetrixSqlData(table.tableName, MetrixTransactionTypes.INSERT)
					: new MetrixSqlData(table.tableName, MetrixTransactionTypes.UPDATE, "metrix_row_id=?", String.valueOf(Long.parseLong(rowId)));
			for (MetrixColumnDef column : table.columns) {
				// Columns whose control is not in the layout are left out, as is metrix_row_id.
				if ("metrix_row_id".equals(column.columnName) || MetrixControlAssistant.getControl(column, layout) == null)
					continue;
				String value = MetrixControlAssistant.getValue(column, layout);
				String key = table.tableName + "." + column.columnName;
				// An unchanged UPDATE value is skipped; a column with no original value counts as
				// empty, so leaving it empty writes nothing.
				if (table.transactionType == MetrixTransactionTypes.UPDATE && value.equals(original.containsKey(key) ? original.get(key) : ""))
					continue;
				if (table.transactionType == MetrixTransactionTypes.INSERT && value.length() == 0)
					continue;
				// An empty INSERT value is left out so the column is not written; an UPDATE value
				// emptied by the user is written as null.
				data.dataFields.add(new DataField(column.columnName, value.length() == 0 ? null : toDatabase(column, value)));
			}
			// A table with nothing changed adds no MetrixSqlData; when no table changes, no
			// transaction or message is created, yet the result is SUCCESSFUL.
			if (!data.dataFields.isEmpty())
				dataList.add(data);
		}
		MetrixBaseActivity screen = activity instanceof MetrixBaseActivity ? (MetrixBaseActivity) activity : null;
		// A null activity and showErrors false keep the inner update from showing its own dialog;
		// this overload shows its dialog itself, with friendlyName as the text.
		if (!dataList.isEmpty() && !update(dataList, true, transactionInfo, friendlyName, null, false)) {
			if (showErrors && screen != null)
				screen.showIgnoreErrorDialog(friendlyName, nextActivity, false);
			return MetrixSaveResult.ERROR;
		}
		if (finishActivity)
			activity.finish();
		return MetrixSaveResult.SUCCESSFUL;
	}

	/** A date a plain column shows as UI text goes back to database text. */
	static String toDatabase(MetrixColumnDef column, String value) {
		// Only plain MetrixColumnDef objects of type Date are converted; subclasses and other
		// types return the value unchanged.
		if (column.dataType != Date.class || column.getClass() != MetrixColumnDef.class)
			return value;
		Format formatter = column.formatter;
		try {
			// The column's formatter parses the UI text when one is set; otherwise
			// MetrixDateTimeHelper's UI conversion does.
			Date date = formatter != null ? (Date) formatter.parseObject(value) : MetrixDateTimeHelper.convertDateTimeFromUIToDate(value);
			java.text.DateFormat db = MetrixDateTimeHelper.getDateTimeFormat(MetrixDateTimeHelper.DATE_TIME_FORMAT_WITH_SECONDS,
					MetrixDateTimeHelper.ISO8601.Yes);
			if (column.timeZone != null)
				db.setTimeZone(column.timeZone);
			return date == null ? value : db.format(date);
		} catch (Exception e) {
			// Any failure, including a ClassCastException from a formatter that does not yield a
			// Date, returns the UI text unchanged.
			return value;
		}
	}
}
