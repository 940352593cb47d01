package com.dorravo.architecture.managers;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixDropDownDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a form: its spinners from their values or tables, and the controls of each table that is
 * not being inserted from the row its constraints and relations select. A screen without a form
 * has nothing to fill. The values shown are kept
 * under "MetrixLayoutOriginalValues" as table.column, so that a save can tell what changed.
 */
public class MetrixFormManager {

	public static void setupForm(Activity activity, ViewGroup layout, MetrixFormDef formDef) {
		if (formDef == null)
			return;
		HashMap<String, String> original = new HashMap<String, String>();
		HashMap<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
		for (MetrixTableDef table : formDef.tables) {
			for (MetrixColumnDef column : table.columns) {
				column.tableName = table.tableName;
				View control = MetrixControlAssistant.getControl(column, layout);
				if (control instanceof Spinner) {
					if (column.lookupValues != null)
						MetrixControlAssistant.populateSpinnerFromPair(activity, control, column.lookupValues);
					else if (column.lookupDef != null)
						MetrixControlAssistant.populateSpinnerFromPair(activity, control, lookupValues(column.lookupDef));
				}
			}
			if (table.transactionType == MetrixTransactionTypes.INSERT) {
				// A required key of the new row that the user can neither type nor look up (shown in
				// a plain TextView, or a hidden field) is numbered by the device.
				for (MetrixColumnDef column : table.columns) {
					View control = MetrixControlAssistant.getControl(column, layout);
					if (column.primaryKey && column.required && control instanceof TextView && ((TextView) control).length() == 0
							&& !control.hasOnClickListeners() && (!(control instanceof EditText) || control.getVisibility() != View.VISIBLE))
						((TextView) control).setText(String.valueOf(MetrixDatabaseManager.generatePrimaryKey(table.tableName, column.columnName)));
				}
				continue;
			}
			Map<String, String> row = readRow(table, rows);
			if (row == null)
				continue;
			rows.put(table.tableName, row);
			original.put(table.tableName + ".metrix_row_id", row.get("metrix_row_id"));
			for (MetrixColumnDef column : table.columns) {
				if (MetrixControlAssistant.getControl(column, layout) == null)
					continue;
				String value = row.get(column.columnName);
				if (value != null && column.dataType == Date.class && column.getClass() == MetrixColumnDef.class)
					value = MetrixDateTimeHelper.convertDateTimeFromDBToUI(value, column.formatter, column.timeZone);
				MetrixControlAssistant.setValue(column, layout, value);
				original.put(table.tableName + "." + column.columnName, MetrixControlAssistant.getValue(column, layout));
			}
		}
		MetrixPublicCache.instance.addItem(MetrixManagerConstants.METRIX_LAYOUT_ORIGINAL_VALUES, original);
	}

	/** The row of the table, selected by its constraints and by its relations to rows read before. */
	private static Map<String, String> readRow(MetrixTableDef table, HashMap<String, Map<String, String>> rows) {
		StringBuilder where = new StringBuilder();
		ArrayList<String> values = new ArrayList<String>();
		MetrixQueryManager.appendConstraints(where, table.tableName, table.constraints);
		for (MetrixRelationDef relation : table.relations) {
			if (relation.customCondition != null || !rows.containsKey(relation.parentTable))
				continue;
			String parentValue = rows.get(relation.parentTable).get(relation.parentColumn);
			if (where.length() > 0)
				where.append(" and ");
			where.append(table.tableName).append('.').append(relation.childColumn).append(" = ?");
			values.add(parentValue == null ? "" : parentValue);
		}
		return where.length() == 0 ? null : MetrixUpdateManager.readRow(table.tableName, where.toString(), values.toArray(new String[0]));
	}

	private static ArrayList<SpinnerKeyValuePair> lookupValues(MetrixDropDownDef lookup) {
		ArrayList<SpinnerKeyValuePair> values = new ArrayList<SpinnerKeyValuePair>();
		values.add(new SpinnerKeyValuePair("", ""));
		String sql = "select " + lookup.displayColumn + ", " + lookup.valueColumn + " from " + lookup.tableName
				+ (lookup.filterColumn != null ? " where " + lookup.filterColumn + " = ?" : "")
				+ (lookup.orderBy != null ? " order by " + lookup.orderBy.columnName + " " + lookup.orderBy.sortOrder : " order by 1");
		Cursor cursor = MetrixDatabaseManager.rawQuery(sql, lookup.filterColumn != null ? new String[] { lookup.filterValue } : null);
		if (cursor != null) {
			while (cursor.moveToNext())
				values.add(new SpinnerKeyValuePair(cursor.getString(0), cursor.getString(1)));
			cursor.close();
		}
		return values;
	}
}
