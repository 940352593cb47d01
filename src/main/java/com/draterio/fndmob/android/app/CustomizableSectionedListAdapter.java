/*
 * Adds alphabetical sections to the list adapter. A second loader runs a grouping query over the
 * same rows that counts them per uppercase first letter of the header column, and its results
 * become section headers and start positions. The main list is ordered by that column ignoring
 * case, so rows fall into those sections. The first row of each section is drawn with a separator
 * above it.
 */
package com.draterio.fndmob.android.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.database.MetrixCursorLoader;
import com.dorravo.architecture.metadata.MetrixFormDef;

public abstract class CustomizableSectionedListAdapter extends CustomizableListAdapter implements SectionIndexer {
	
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	
	/**
	 * Row position where each section begins, parallel to sectionHeaders.
	 */
	private int[] sectionStart;
	private String[] sectionHeaders; // First letter of the header column for each section
	private String headerColumn;
	
	private final int sectionLoaderId;
	private final CustomizableActivity activity; // Just a convenience for the cursorloader callback
	
	public CustomizableSectionedListAdapter(CustomizableActivity activity, int listItemLayoutId, String headerColumn) {
		super(activity, listItemLayoutId);
		this.headerColumn = headerColumn.replace("__", "."); // Compensate for the fact that the sectioning query will be run including table names.
		this.sectionLoaderId = (int)(Math.random() * 1000); // Pick a cursor ID that should be unique in this activity
		this.activity = activity;
	}
	
	@Override
	public void start() {
		super.start();
		if (!activity.isInDesignMode()) {
			activity.getSupportLoaderManager().initLoader(sectionLoaderId, Bundle.EMPTY, new SectionCursorLoaderCallback());
		}
	}

	@Override
	public void stop() {
		super.stop();
		activity.getSupportLoaderManager().destroyLoader(sectionLoaderId);
	}

	@Override
	public void reQuery() {
		super.reQuery();
		activity.getSupportLoaderManager().restartLoader(sectionLoaderId, Bundle.EMPTY, new SectionCursorLoaderCallback());
	}

	@Override
	protected String getCustomOrder() {
		// Used by both the list query and the section query: header column task__name gives
		// "task.name COLLATE NOCASE".
		return headerColumn + " COLLATE NOCASE";
	}

	@Override
	public String[] getSections() {
		// Without section data, a single blank section is reported.
		return sectionHeaders != null ? sectionHeaders : new String[] { " " };
	}

	@Override
	public int getPositionForSection(int section) {
		// The result is clamped to the last row, and an unknown section maps to position 0.
		return sectionStart != null && sectionStart.length > section ? Math.min(sectionStart[section], getCount() - 1) : 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (sectionStart != null) {
			// Scans from the last section down: with starts [0, 3, 5], position 4 gives section 1.
			for (int i = sectionStart.length - 1; i >= 0; i--) {
				if (position >= sectionStart[i]) {
					return i;
				}
			}
		}
		
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2; // One index/section seperator and one for regular items
	}
	
	@Override
	public int getItemViewType(int position) {		
		// With starts [0, 3, 5], positions 0, 3 and 5 are headers because each begins a new
		// section.
		return (position == 0 || getSectionForPosition(position - 1) != getSectionForPosition(position)) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}
	
	@Override
	View newView(Context context, ViewGroup parent, int position) {

		View convertedView;
		// ListView only hands back convertViews of the same view type, so a header row always
		// reuses a header view.
		if (getItemViewType(position) == VIEW_TYPE_ITEM) {
			convertedView = super.newView(context, parent, position);
		} else {
			// Header views stack the separator above a normal row, and mapFields later finds the
			// separator's TextView by ID.
			LinearLayout v = new LinearLayout(context); 
			convertedView = v;
			v.setOrientation(LinearLayout.VERTICAL);
			v.addView(LayoutInflater.from(context).inflate(R.layout.list_item_seperator, parent, false));
			v.addView(super.newView(context, parent, position)); 
		}	
		
		return convertedView;		
	}	

	@Override
	protected void bindView(View view, SparseArray<View> fields, Context context, Cursor cursor, int position) {
		if (getItemViewType(position) == VIEW_TYPE_HEADER) {
			// The section's letter goes into the separator before the row fields are bound.
			TextView tv = (TextView) fields.get(R.id.list_item_seperator__header);
			tv.setText(getSections()[getSectionForPosition(position)]);
		}
		
		super.bindView(view, fields, context, cursor, position);
	}	
	
	class SectionCursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if (id == sectionLoaderId) {
				return new MetrixCursorLoader(activity.getApplicationContext(), new SectionQueryGenerator(activity.getApplicationContext(), getFormDef(), getCustomWhere(), getCustomOrder()));
			}
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// An empty result or another loader's callback leaves the current sections untouched.
			if (loader.getId() != sectionLoaderId || cursor == null || !cursor.moveToFirst()) return;
			
			String tempSectionHeaders[] = new String[cursor.getCount()];
			int tempSectionStart[] = new int[cursor.getCount()];
			int sectionPos = 0;
			for (int i = 0; i < cursor.getCount(); i++) {
				// A failed move abandons the update and keeps the previous sections.
				if (!cursor.moveToPosition(i)) return;
				tempSectionHeaders[i] = cursor.getString(0);
				tempSectionStart[i] = sectionPos;
				// Running total of the per-letter counts: A 3, B 2, D 4 give starts 0, 3, 5.
				sectionPos += cursor.getInt(1);
			}
			sectionHeaders = tempSectionHeaders;
			sectionStart = tempSectionStart;
			
			notifyDataSetChanged(); // Ensure the headers are set
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (loader.getId() == sectionLoaderId) {
				sectionHeaders = null;
				sectionStart = null;
				notifyDataSetChanged(); // Empty headers is displayed as one empty
			}
		}
	};	
	
	/**
	 * An inner class, so it can read headerColumn.
	 */
	class SectionQueryGenerator extends ListQueryGenerator {
		
		public SectionQueryGenerator(Context context, MetrixFormDef formDef, String whereStmt, String orderByStmt) {
			super(context, formDef, whereStmt, orderByStmt);
		}
		
		@Override
		public void makeQuery() {
			super.makeQuery();
			
			if (query != null) {
				// Count the rows per first letter of the header column ("A", "B", "C" etc)
				final String q = query.replace('\n', ' ');
				// Blank or null values fall under the header " ". The base query's from, joins and
				// where clause are kept and its order by is dropped, then rows are grouped by
				// letter in ascending order.
				query = "select upper(substr(ifnull(nullif(trim(" + headerColumn + "), ''), ' '), 1, 1)) header, " +
						"count(upper(substr(ifnull(trim(" + headerColumn + "), ' '), 1, 1)))" +
						(q.toLowerCase().indexOf(" order by ") > 0 ? // The base query might have order by clause
								q.substring(q.toLowerCase().indexOf(" from "), q.toLowerCase().indexOf(" order by ")) :
								q.substring(q.toLowerCase().indexOf(" from ")))
						+ " group by header order by header";
			}
		}
	}
}
