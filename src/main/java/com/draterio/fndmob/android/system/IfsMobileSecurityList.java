/*
 * Shows each cached activity-security entry as a list row, with a checkbox for its granted state
 * and a count line below. onCreate sets the layout and looks up the list view. It then copies the
 * map from IfsMobileSecurity into a list of string maps, which the inner adapter turns into rows.
 * Row order follows the map's case-insensitive key order.
 */
package com.draterio.fndmob.android.system;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class IfsMobileSecurityList extends IfsActivity {

	// Ifw quick Security list Activity

	private EfficientAdapter mEfficientAdapter;

	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifs_security_list);
		initializeLayouts();
		populateList();
	}

	private void initializeLayouts() {
		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		mListView = (ListView) findViewById(R.id.listview);
		registerForContextMenu(mListView);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The security menu item is hidden while this screen is showing.
		MenuItem viewSecurityMenuItem = menu
				.findItem(R.id.system_menu_security);
		if (viewSecurityMenuItem != null) {
			viewSecurityMenuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		helpText = getResources().getString(R.string.SecurityListTitleDesc);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reports every context item as handled without acting on it.
		return true;
	}

	private void populateList() {
		try {
			// A local lookup of the same list view that the field already holds.
			ListView mListView = (ListView) findViewById(R.id.listview);

			TreeMap<String, Boolean> appSecurityMap = IfsMobileSecurity.getInstance().getSecurityList();
			// Create List of HashMaps
			List<HashMap<String, String>> table = new ArrayList<HashMap<String, String>>();
			int actCount = 0;
			for (String act : appSecurityMap.keySet()) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("object_name", act);
				// The Boolean becomes "true" or "false", which getView later compares against
				// "false".
				row.put("object_state", appSecurityMap.get(act).toString());
				table.add(row);
				actCount++;
			}

			mEfficientAdapter = new EfficientAdapter(this);
			mEfficientAdapter.listData = table;

			mListView.setAdapter(mEfficientAdapter);

			// For example, three entries show "3 activities found."; an empty map shows "0
			// activities found."
			displayRowCount(actCount);

		} catch (SQLException ex) {
			traceError(ex);
		} catch (Exception e) {
			traceError(e);
		}
	}

	private void displayRowCount(int actCount) {
		try {
			TextView rowCount = (TextView) findViewById(R.id.row_count);
			// Layouts without a row_count view skip the count silently.
			if (rowCount != null) {
				rowCount.setText(actCount + " activities found.");
			}
		} catch (Exception e) {
			traceError(e);
		}
	}

	/**
	 * Serves rows from listData, which populateList assigns right after construction; it must be
	 * set before the list asks for rows.
	 */
	public class EfficientAdapter extends BaseAdapter implements ListAdapter {

		private LayoutInflater mInflater;

		public List<HashMap<String, String>> listData;

		private Context context;

		public EfficientAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
			context = c;
		}

		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			String objectState = (String) listData.get(position).get(
					"object_state");
			// A new row view is inflated on each call rather than reusing convertView, and the
			// holder is attached as the view's tag.
			v = mInflater
					.inflate(R.layout.ifs_security_list_item, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.granted = (CheckBox) v
					.findViewById(R.id.mobile_security_granted);
			holder.objectName = (TextView) v
					.findViewById(R.id.mobile_security_object_name);

			v.setTag(holder);

			// Only a stored "false" greys the name and leaves the box unchecked; any other state,
			// including a missing one, checks the box.
			if ((objectState != null) && (objectState.equalsIgnoreCase("false"))) {
				holder.objectName.setTextColor(Color.LTGRAY); 
			} else {
				holder.granted.setChecked(true);
			}

			String objectName = (String) listData.get(position).get(
					"object_name");

			// For "a.b.Screen", lastIndexOf gives 3, so "Screen" is shown; a name without a dot
			// gives -1, so the whole name is shown.
			if (objectName != null) {
				// Show only the part after the last dot
				holder.objectName.setText(objectName.substring(objectName
						.lastIndexOf(".") + 1));
			}

			return v;
		}

		class ViewHolder {
			CheckBox granted;
			TextView objectName;
		}
	}
}
