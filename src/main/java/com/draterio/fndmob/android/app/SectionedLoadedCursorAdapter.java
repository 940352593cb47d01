/*
 * Extends a cursor-backed list adapter with grouped sections. Alongside the item loader it runs a
 * second loader whose rows are (header, count) pairs. It turns those rows into header labels and
 * cumulative start offsets, which serve both SectionIndexer fast scrolling and a separator header
 * drawn above the first row of each section. start, stop and reQuery each call the base class
 * first and then init, destroy or restart the section loader, so the two loaders stay paired. The
 * section query is either passed in directly or derived by SectionedQueryGenerator from the item
 * query.
 */
package com.draterio.fndmob.android.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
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

public abstract class SectionedLoadedCursorAdapter extends LoadedCursorAdapter implements SectionIndexer {
	/**
	 * Both view types must stay in the range 0 to getViewTypeCount() - 1, which Android requires
	 * for view recycling.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	
	private final int sectionLoaderId;
	private final String sectionQuery;
	private final SectionLoaderCallback sectionLoaderCallback = new SectionLoaderCallback();
	private final String[] queryParams;
	private final Context context;
	/**
	 * Parallel with sectionStart: both are null until the first section load and after a reset,
	 * and onLoadFinished replaces them together.
	 */
	private String[] sectionHeaders;
	private int[] sectionStart;

	private final SectionedQueryGenerator sectionedQueryGenerator;

	public SectionedLoadedCursorAdapter(Context context, @LayoutRes int listItemLayout, String query, String sectionQuery, String[] queryParams) {
		super(context, listItemLayout, query, queryParams);
		
		this.sectionedQueryGenerator = null;
		// Random id in 0–999 that the callback compares against, so it only acts on the section
		// loader.
		this.sectionLoaderId = (int) (Math.random() * 1000);
		this.sectionQuery = sectionQuery;
		this.queryParams = queryParams;
		this.context = context;
	}

	public SectionedLoadedCursorAdapter(Context context, @LayoutRes int listItemLayout, SectionedQueryGenerator queryGenerator) {
		super(context, listItemLayout, queryGenerator);

		this.sectionedQueryGenerator = queryGenerator;
		this.sectionLoaderId = (int) (Math.random() * 1000);
		this.sectionQuery = null;
		this.queryParams = null;
		this.context = context;
	}
	
	@Override
	public void start(LoaderManager loaderManager) {
		super.start(loaderManager);
		loaderManager.initLoader(sectionLoaderId, Bundle.EMPTY, sectionLoaderCallback);
	}
	
	@Override
	public void stop(LoaderManager loaderManager) {
		super.stop(loaderManager);
		loaderManager.destroyLoader(sectionLoaderId);
	}
	
	@Override
	public void reQuery(LoaderManager loaderManager) {
		super.reQuery(loaderManager);
		loaderManager.restartLoader(sectionLoaderId, Bundle.EMPTY, sectionLoaderCallback);
	}

	public String[] getSections() {
		// With no section data yet, one blank section is reported so the indexer always has an
		// entry.
		return sectionHeaders != null ? sectionHeaders : new String[] { " " };
	}

	public int getPositionForSection(int section) {
		// Clamped to the last row, e.g. starts {0,3,7} with 5 rows gives section 2 → min(7,4) = 4;
		// a section past the array gives 0.
		return sectionStart != null && sectionStart.length > section ? Math.min(sectionStart[section], getCount() - 1) : 0;
	}

	/**
	 * Scans from the last section backwards for the first start not after position, e.g. starts
	 * {0,3,7}, position 5 → skips 7, returns 1.
	 */
	public int getSectionForPosition(int position) {
		if (sectionStart != null) {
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
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int itemViewType = VIEW_TYPE_HEADER;
		// A row is a header when it is row 0 or its section differs from the previous row's, e.g.
		// starts {0,3}: row 3 is section 1 and row 2 is section 0, so row 3 gets a header.
		if (position != 0 && getSectionForPosition(position - 1) == getSectionForPosition(position)) {
			itemViewType = VIEW_TYPE_ITEM;
		}

		return itemViewType;
	}

	@Override
	protected View newView(Context context, ViewGroup parent, int position) {
		if (getItemViewType(position) == VIEW_TYPE_ITEM) {
			return super.newView(context, parent, position);
		} else {
			// Header rows stack the separator layout above a normal item view, so their layout
			// differs from plain rows; the two view types keep them from being recycled into each
			// other.
			LinearLayout superView = new LinearLayout(context);
			superView.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater inflater = LayoutInflater.from(context);

			superView.addView(inflater.inflate(R.layout.list_item_seperator, parent, false));
			superView.addView(super.newView(context, parent, position));
			return superView;
		}
	}
	
	@Override
	protected final void bindView(Context context, View view, Cursor cursor, int position, SparseArray<View> fieldMapping) {
		if (getItemViewType(position) == VIEW_TYPE_HEADER) {
			// For header rows, fieldMapping must hold the separator's header TextView, which is
			// then set to the label of this row's section.
			TextView textView = (TextView) fieldMapping.get(R.id.list_item_seperator__header);
			textView.setText(getSections()[getSectionForPosition(position)]);
		}

		bindItemView(context, view, cursor, position, fieldMapping);
	}
	
	/** Bind the items of the view
	 */
	protected abstract void bindItemView(Context context, View view, Cursor cursor, int position, SparseArray<View> fieldMapping);

	public static abstract class SectionedQueryGenerator extends MetrixCursorLoader.QueryGenerator {
		protected String sectionQuery;
		protected final int headerColumnIndex;

		/**
		 * @param headerColumnIndex The index of the column you want the headings to be generated from. 0 is the first column.
		 */
		public SectionedQueryGenerator(int headerColumnIndex) {
			super();
			this.headerColumnIndex = headerColumnIndex;
		}

		/**
		 * Precondition: query starts with a 7-character "select " prefix and contains " from ".
		 * Example with column 0: "select name, code from t order by name" becomes "select
		 * upper(substr(ifnull(trim( name), ' '), 1, 1)) header, count(...) from t group by header
		 * order by header". If headerColumnIndex exceeds the select list, sectionQuery is left
		 * unchanged.
		 */
		public void makeSectionQuery() {
			if (query != null) {
                //take the query and replace all newlines with spaces for processing (otherwise we do not find elements)
                String queryStr = query.replace('\n', ' ');

				String[] resultParams = queryStr.substring(7, queryStr.toLowerCase().indexOf(" from "))
						.split(",");

				if (resultParams.length > headerColumnIndex) {
					String headingColumnDefinition = "ifnull(trim(" + resultParams[headerColumnIndex] + "), ' ')";
					String qText = new StringBuilder().append(
							"select upper(substr(" + headingColumnDefinition + ", 1, 1)) header, ").append(
							"count(upper(substr(" + headingColumnDefinition + ", 1, 1)))").append(
							queryStr.toLowerCase().indexOf(" order by ") > 0 ?
									queryStr.substring(queryStr.toLowerCase().indexOf(" from "),
											queryStr.toLowerCase().indexOf(" order by ")) :
									queryStr.substring(queryStr.toLowerCase().indexOf(" from ")))
							.append(" group by header order by header").toString();
					sectionQuery = qText;
				}
			}
		}

		public String getSectionQuery() {
			return sectionQuery;
		}

		/**
		 * Lets the section loader reuse this generator: makeQuery rebuilds the item query and then
		 * the section query from it, and the section query runs with the item query's parameters.
		 */
		MetrixCursorLoader.QueryGenerator getPassThroughGenerator() {
			return new MetrixCursorLoader.QueryGenerator() {
				@Override
				public void makeQuery() {
					SectionedQueryGenerator.this.makeQuery();
					SectionedQueryGenerator.this.makeSectionQuery();
				}

				@Override
				public String getQuery() {
					return SectionedQueryGenerator.this.sectionQuery;
				}

				@Override
				public String[] getParams() {
					return SectionedQueryGenerator.this.queryParams;
				}
			};
		}
	}

	/**
	 * Loader Callback for headers/sections
	 */
	class SectionLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if (id == sectionLoaderId) {
				// A generator-built adapter derives its section query through the pass-through
				// generator, otherwise the fixed sectionQuery and queryParams are used.
				return sectionedQueryGenerator != null ?
						new MetrixCursorLoader(context, sectionedQueryGenerator.getPassThroughGenerator()) :
						new MetrixCursorLoader(context, sectionQuery, queryParams);
			}

			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Offsets accumulate counts, e.g. rows (A,3),(B,4),(C,2) give headers {A,B,C} and
			// starts {0,3,7}. They only match item rows when the item cursor lists rows grouped in
			// the same header order. An empty or null cursor leaves the previous sections in
			// place.
			if (loader.getId() == sectionLoaderId && data != null && data.moveToFirst()) {
				String[] sectionHeaders = new String[data.getCount()];
				int[] sectionStart = new int[data.getCount()];
				int sectionStartTotal = 0;
				for (int i = 0; i < data.getCount(); i++) {
					// If a move fails partway, the method returns without replacing the current
					// arrays or notifying.
					if (!data.moveToPosition(i)) {
						return;
					}

					sectionHeaders[i] = data.getString(0);
					sectionStart[i] = sectionStartTotal;
					sectionStartTotal += data.getInt(1);
				}

				SectionedLoadedCursorAdapter.this.sectionHeaders = sectionHeaders;
				SectionedLoadedCursorAdapter.this.sectionStart = sectionStart;
				notifyDataSetChanged();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (loader.getId() == sectionLoaderId) {
				// Clearing both arrays drops the adapter back to the single blank section and to
				// treating only row 0 as a header.
				SectionedLoadedCursorAdapter.this.sectionHeaders = null;
				SectionedLoadedCursorAdapter.this.sectionStart = null;
				notifyDataSetChanged();
			}
		}
	}
}
