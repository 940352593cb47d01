package com.draterio.fndmob.android.system;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows every column of one row as label and value pairs. The row is either re-read by
 * metrix_row_id or taken from the values passed in from the list.
 */
public class DatabaseViewerItem extends IfsActivity implements View.OnClickListener {

  private TextView mTitle;
  private LinearLayout mTableLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.database_viewer_item);
    initializeLayout();
  }

  private void initializeLayout() {
    mTitle = (TextView) findViewById(R.id.database_viewer_item__title);
    mTableLayout = (LinearLayout) findViewById(R.id.database_viewer__table_layout);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Hides the menu entry that opens the database viewer from this screen.
    MenuItem menuItem = menu.findItem(R.id.system_menu_dbviewer);
    if (menuItem != null)
      menuItem.setVisible(false);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void setListeners() {
  }

  @Override
  public void onStart() {
    super.onStart();

    // get the item and add it to the layout
    String tableName = getIntent().getExtras().getString("table_name");
    String metrixRowIdStr = getIntent().getExtras().getString("metrix_row_id");
    // The list sends metrix_row_id only when it could parse one. Otherwise the displayed row map
    // arrives under "view_row".
    if (metrixRowIdStr != null) {
      int metrixRowId = Integer.valueOf(metrixRowIdStr).intValue();
      mTitle.setText(tableName + " (" + metrixRowId + ")");
      performQuery(tableName, metrixRowId);
    } else {
      mTitle.setText(tableName + " (view row)");
      @SuppressWarnings("unchecked")
      HashMap<String, String> viewRow = (HashMap<String, String>) getIntent().getExtras().get("view_row");
      performQuery(tableName, viewRow);
    }

    // set up the command buttons
    setupCommandButtons(false, false, false);
  }

  // /<summary>Displays the values of a row passed in from the list</summary>
  // /<param name="tableName">the table or view the row belongs to</param>
  // /<param name="viewRow">the column values of the row</param>
  private void performQuery(String tableName, HashMap<String, String> viewRow) {
    // get the column names and count for the specified table
    String columnNames = "";
    if (!MetrixStringHelper.isNullOrEmpty(tableName)) {
      List<String> columnNameList = getColumnNames(tableName);
      for (String columnName : columnNameList) {
        if (!MetrixStringHelper.isNullOrEmpty(columnNames))
          columnNames = columnNames + ", " + columnName;
        else
          columnNames = columnNames + columnName;
      }

      try {
        // add a record for each of the columns to the layout
        for (int i = 0; i < columnNameList.size(); i++) {
          LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.database_viewer_item_layout, null);

          // set the label
          TextView labelField = (TextView) layout.findViewById(R.id.database_viewer_item_layout__label);
          String columnName = (String) columnNameList.get(i);
          labelField.setText(columnName);

          // set the field
          TextView valueField = (TextView) layout.findViewById(R.id.database_viewer_item_layout__value);
          // viewRow holds only the columns shown in the list, at most five. Any other column gets
          // a null value and an empty field.
          String value = (String) viewRow.get(columnName);
          if (value != null)
            value = value.replace(columnName + ":", "");
          valueField.setText(value);

          // add the item layout to the desc layout
          mTableLayout.addView(layout);
        }
      } catch (Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  // /<summary>Performs a static query on the metrix_row_id</summary>
  // /<param name="tableName">the table to query</param>
  // /<param name="rowId">the metrix_row_id to query on</param>
  private void performQuery(String tableName, int rowId) {
    // get the column names and count for the specified table
    String columnNames = "";
    if (!MetrixStringHelper.isNullOrEmpty(tableName)) {
      List<String> columnNameList = getColumnNames(tableName);
      for (String columnName : columnNameList) {
        if (!MetrixStringHelper.isNullOrEmpty(columnNames))
          columnNames = columnNames + ", " + columnName;
        else
          columnNames = columnNames + columnName;
      }

      String query = "select " + columnNames + " from " + tableName + " where metrix_row_id = " + rowId;
      Cursor cursor = null;
      try {
        // query the row
        cursor = MetrixDatabaseManager.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
          // add a record for each of the columns to the layout
          while (cursor.isAfterLast() == false) {
            for (int i = 0; i < columnNameList.size(); i++) {
              LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.database_viewer_item_layout, null);

              // set the label
              TextView labelField = (TextView) layout.findViewById(R.id.database_viewer_item_layout__label);
              labelField.setText(columnNameList.get(i));

              // set the field
              TextView valueField = (TextView) layout.findViewById(R.id.database_viewer_item_layout__value);
              valueField.setText(cursor.getString(i));

              // add the item layout to the desc layout
              mTableLayout.addView(layout);
            }

            cursor.moveToNext();
          }
        }
      } catch (Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      } finally {
        // close the cursor
        if (cursor != null)
          cursor.close();
      }
    }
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
}
