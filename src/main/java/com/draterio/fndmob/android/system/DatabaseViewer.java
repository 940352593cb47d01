package com.draterio.fndmob.android.system;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixTableStructure;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixDatabases;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DatabaseViewer extends IfsActivity implements AdapterView.OnItemSelectedListener {

	private Spinner mTable;
	private ListView mListView;
	private SimpleAdapter mSimpleAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.database_viewer);
		initializeLayout();

	}

	private void initializeLayout() {
		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		mTable = (Spinner) findViewById(R.id.database_viewer__tables);
		mListView = (ListView) findViewById(R.id.database_viewer__listview);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the menu entry that opens this viewer, since this screen is already the viewer.
		MenuItem menuItem = menu.findItem(R.id.system_menu_dbviewer);
		if (menuItem != null)
			menuItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// only repopulate the tables if we need to, it will save a tiny bit of
		// time
		if (mTable.getCount() == 0)
			populateTables();

		helpText = getResources().getString(R.string.ScreenDescriptionDBViewer);
	}

	// /<summary>Populates the list of tables in alphabetical order</summary>
	@SuppressWarnings("unchecked")
	private void populateTables() {
		try {
			List<String> tableNameList = new ArrayList<String>();
			ArrayAdapter<SpinnerKeyValuePair> adapter = new ArrayAdapter<SpinnerKeyValuePair>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The cached table definitions are keyed by table name. Views are not in that cache,
			// so they are read from sqlite_master and merged before sorting.
			HashMap<String, MetrixTableStructure> columnCache = (HashMap<String, MetrixTableStructure>) MetrixPublicCache.instance.getItem(MetrixDatabases.METRIXTABLEDEFINITION);
			// add the cache items to the list
			if (columnCache != null)
				for (String key : columnCache.keySet())
					tableNameList.add(key);

			// get any views in the database and add them to the list
			List<String> viewNameList = this.getViews();
			if (viewNameList != null)
				for (String viewName : viewNameList)
					tableNameList.add(viewName);

			// sort the list
			Collections.sort(tableNameList);

			// add the items to the adapter
			for (String tableName : tableNameList) {
				SpinnerKeyValuePair item = new SpinnerKeyValuePair(tableName, tableName);
				adapter.add(item);
			}

			// set the adapter
			mTable.setAdapter(adapter);
		} catch (Exception e) {
			this.traceError(e);
		}
	}

	// /<summary>Gets a list of the views in the database</summary>
	// /<returns>A list of view names, or null if there are none</returns>
	private List<String> getViews() {
		List<String> viewNameList = new ArrayList<String>();
		Cursor cursor = null;

		try {
			// get the list of view names
			cursor = MetrixDatabaseManager.rawQuery("select name from sqlite_master where type ='view'", null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			while (cursor.isAfterLast() == false) {
				viewNameList.add(cursor.getString(0));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			this.traceError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// return the list
		return viewNameList;
	}

	@Override
	protected void setListeners() {

		// Each selection in the table spinner, including its first one after the adapter is set,
		// reruns performQuery.
		mTable.setOnItemSelectedListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				try {
					// get the row_id for the selected item
					@SuppressWarnings("unchecked")
					HashMap<String, String> selectedItem = (HashMap<String, String>) mSimpleAdapter.getItem(position);
					String metrixRowIdStr = selectedItem.get("metrix_row_id");
					// -999 marks a row with no parsed metrix_row_id. Such a row is handed to the
					// item viewer as its displayed values instead of an id.
					int metrixRowId = -999;
					// List cells hold "column: value", so the "metrix_row_id: " prefix is stripped
					// before parsing. A value is found only when metrix_row_id is one of the five
					// displayed columns.
					if (metrixRowIdStr != null)
						metrixRowId = Integer.parseInt(metrixRowIdStr.replace("metrix_row_id: ", ""));

					// get the table name
					String tableName = mTable.getSelectedItem().toString();

					// open the item viewer for the selected row
					Intent intent = MetrixActivityHelper.createActivityIntent(DatabaseViewer.this, DatabaseViewerItem.class);
					intent.putExtra("table_name", tableName);
					// A row with an id is re-read in full by the item viewer. Any other row, such
					// as one from a view, passes only the up to five values shown in the list.
					if (metrixRowId != -999)
						intent.putExtra("metrix_row_id", String.valueOf(metrixRowId));
					else
						intent.putExtra("view_row", selectedItem);
					MetrixActivityHelper.startNewActivity(DatabaseViewer.this, intent);
				} catch (Exception e) {
					traceError(e);
				}

			}
		});

	}

	// /<summary>Executes the raw query</summary>
	private void performQuery() {
		Cursor cursor = null;
		List<HashMap<String, String>> table = new ArrayList<HashMap<String, String>>();

		try {
			// clear the listview
			mListView.setAdapter(null);

			// get the table name and column names
			String columnNames = "";
			String tableName = mTable.getSelectedItem().toString();

			if (!MetrixStringHelper.isNullOrEmpty(tableName)) {
				// The list item layout has five value fields, so only the first five non-key
				// columns are selected. Example: eight columns, less obj_id and obj_version,
				// leaves six, of which five are shown.
				int columnCount = 5;
				List<String> columnNameList = getColumnNames(tableName);
				
				// remove the obj_id and obj_version columns from the list
				columnNameList = this.removeKeyColumns(columnNameList);
				
				if (columnNameList.size() < 5)
					columnCount = columnNameList.size();

				// dynamically create the simpleadapter columns and column name text
				String[] mFrom = new String[columnCount];
				int i = 0;
				
				for (String columnName : columnNameList) {
					// Stops after columnCount names so mFrom and the select list keep the same
					// length and order.
					if (i == columnCount)
						break;
					mFrom[i++] = columnName;
					if (!MetrixStringHelper.isNullOrEmpty(columnNames))
						columnNames = columnNames + ", " + columnName;
					else
						columnNames = columnNames + columnName;
				}

				// SimpleAdapter pairs mFrom and mTo one to one, so both need the same length. If
				// no columns remain, mFrom is empty and mTo stays null.
				int[] mTo = null;
				if (mFrom.length == 1)
					mTo = new int[] { R.id.itemdescription };
				else if (mFrom.length == 2)
					mTo = new int[] { R.id.itemdescription, R.id.item1 };
				else if (mFrom.length == 3)
					mTo = new int[] { R.id.itemdescription, R.id.item1, R.id.item2 };
				else if (mFrom.length == 4)
					mTo = new int[] { R.id.itemdescription, R.id.item1, R.id.item2, R.id.item3 };
				else if (mFrom.length == 5)
					mTo = new int[] { R.id.itemdescription, R.id.item1, R.id.item2, R.id.item3, R.id.item4 };

				// execute the query
				String query = "select " + columnNames + " from " + tableName;
				cursor = MetrixDatabaseManager.rawQuery(query, null);

				if (cursor != null && cursor.moveToFirst()) {
					// create the table
					while (cursor.isAfterLast() == false) {
						// add the rows
						HashMap<String, String> row = new HashMap<String, String>();
						for (i = 0; i < mFrom.length; i++)
							row.put(mFrom[i], columnNameList.get(i)+ ": " + cursor.getString(i));
						table.add(row);
						cursor.moveToNext();
					}

					// set the listview adapter
					mSimpleAdapter = new SimpleAdapter(this, table, R.layout.database_viewer_lookup_item, mFrom, mTo);
					mListView.setAdapter(mSimpleAdapter);
				}
			}
		} catch (Exception e) {
			// Query errors are shown as a toast as well as logged. The finally block still shows
			// the count, which is 0 when nothing was read.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			this.traceError(e);
		} finally {
			// display the result count
			this.displayRowCount(table.size());

			// close the cursors
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns a new list without obj_id and obj_version and leaves the input list as it is.
	 */
	private List<String> removeKeyColumns(List<String> columnNameList) {
		List<String> returnColumnList = new ArrayList<String>();
		for (String columnName : columnNameList) {
			// These columns are left out of the list only. The item viewer still shows them when
			// it reads a row by metrix_row_id.
			if (!"obj_id".equals(columnName) && !"obj_version".equals(columnName))
				returnColumnList.add(columnName);
		}
		
		return returnColumnList;
	}

	// /<summary>Retrieves a list of columns in a table</summary>
	// /<param name="tableName">the table or view name</param>
	// /<returns>the list of columns in the table or view, or null if none were found</returns>
	private List<String> getColumnNames(String tableName) {
		List<String> columnNameList = new ArrayList<String>();
		Cursor cursor = null;

		try {
			// get the column names and count
			cursor = MetrixDatabaseManager.rawQuery("pragma table_info (" + tableName + ")", null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			int columnIndex = 1;
			while (cursor.isAfterLast() == false) {
				// the column name is the second field of the pragma result
				String columnName = cursor.getString(1);
				columnNameList.add(columnName);
				cursor.moveToNext();
				columnIndex++;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// return the list
		return columnNameList;
	}

	// /<summary>Displays the current rowcount for the query</summary>
	private void displayRowCount(int rowCount) {
		try {
			TextView tview = (TextView) findViewById(R.id.row_count);
			if (tview != null)
				tview.setText(String.format(getString(R.string.RecordsFound), rowCount));
		} catch (Exception e) {
			this.traceError(e);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		this.performQuery();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		this.performQuery();
	}

}
