/*
 * Keeps a per-filter history of searched texts. populateAutoCompleteTextView loads the stored
 * values into a view's drop-down adapter. saveAutoCompleteFilter records the view's current text
 * after a search, either as a new row or by raising its count. The two share only the table, so
 * the order of rows in the drop-down follows the counts that the saves have built up.
 */
package com.dorravo.architecture.utilities;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.util.ArrayList;

/**
 * The texts a user has searched a filter for, kept in mm_filter_history and offered again, most
 * used first.
 */
public class MetrixAutoCompleteHelper {

	public static void populateAutoCompleteTextView(String filterName, AutoCompleteTextView view, Activity activity) {
		ArrayList<String> values = new ArrayList<String>();
		// When the query returns no cursor, the list stays empty and the view still gets an
		// adapter, just one with no suggestions.
		Cursor cursor = MetrixDatabaseManager.rawQuery(
				"select filter_value from mm_filter_history where filter_name=? order by usage_count desc", new String[] { filterName });
		if (cursor != null) {
			while (cursor.moveToNext())
				values.add(cursor.getString(0));
			cursor.close();
		}
		view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, values));
	}

	public static void saveAutoCompleteFilter(String filterName, AutoCompleteTextView view) {
		// Trimming makes "abc " and "abc" the same entry, and text that is blank after trimming is
		// never stored.
		String value = view.getText().toString().trim();
		if (value.length() == 0)
			return;
		int used = 0;
		Cursor cursor = MetrixDatabaseManager.rawQuery("select count(*) from mm_filter_history where filter_name=? and filter_value=?",
				new String[] { filterName, value });
		if (cursor != null) {
			if (cursor.moveToFirst())
				used = cursor.getInt(0);
			cursor.close();
		}
		// The count query decides between insert and update; a value searched twice ends as one
		// row with usage_count 2.
		if (used == 0)
			MetrixDatabaseManager.executeSql("insert into mm_filter_history (filter_name, filter_value, usage_count) values (?, ?, 1)",
					new Object[] { filterName, value });
		else
			MetrixDatabaseManager.executeSql("update mm_filter_history set usage_count=usage_count+1 where filter_name=? and filter_value=?",
					new Object[] { filterName, value });
	}
}
