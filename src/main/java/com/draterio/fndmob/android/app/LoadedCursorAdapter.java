/*
 * Feeds list rows from a cursor that a support LoaderManager delivers. start, reQuery and stop
 * create, restart and destroy the loader under this instance's id. CursorLoaderCallback builds a
 * MetrixCursorLoader and hands each result to swapCursor, which updates the cursor, the validity
 * flag and the row id column index, then notifies observers. getView inflates the item layout only
 * for views that are not recycled, caches a map from view id to view as the view's tag, and leaves
 * binding to the subclass's bindView.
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
import android.widget.BaseAdapter;

import com.dorravo.architecture.database.MetrixCursorLoader;

/**
 * An adapter that runs its query through a loader apart from the main UI thread.
 */
public abstract class LoadedCursorAdapter extends BaseAdapter {
	/**
	 * Truncating Math.random() * 1000 gives an id from 0 to 999.
	 */
	private final int loaderId = (int)(Math.random() * 1000d);
	private final Context context;
	@LayoutRes
	private final int listItemLayout;
	private final CursorLoaderCallback loaderCallback;
	private final String query;
	private final String[] queryParams;
	private final MetrixCursorLoader.QueryGenerator queryGenerator;

	private Cursor cursor;
	private boolean dataValid;
	private int metrixRowIdColumnIndex;

	private LoadedCursorAdapter(Context context, @LayoutRes int listItemLayout, String query, String[] queryParams, MetrixCursorLoader.QueryGenerator queryGenerator) {
		this.context = context;
		this.listItemLayout = listItemLayout;
		this.query = query;
		this.queryParams = queryParams;
		this.queryGenerator = queryGenerator;
		loaderCallback = new CursorLoaderCallback();
		// -1 means no usable row id column, so getItemId falls back to the row position.
		metrixRowIdColumnIndex = -1;
	}
	
	public LoadedCursorAdapter(Context context, @LayoutRes int listItemLayoutId, String query, String[] queryParams) {
		this(context, listItemLayoutId, query, queryParams, null);
	}
	
	public LoadedCursorAdapter(Context context, @LayoutRes int listItemLayoutId, MetrixCursorLoader.QueryGenerator queryGenerator) {
		this(context, listItemLayoutId, null, null, queryGenerator);
	}
	
	public void start(LoaderManager loaderManager) {
		// initLoader reuses a running loader with this id, while reQuery's restartLoader discards
		// it and runs the query again; the empty Bundle is ignored by onCreateLoader.
		loaderManager.initLoader(loaderId, Bundle.EMPTY, loaderCallback);
	}

	public void stop(LoaderManager loaderManager) {
		loaderManager.destroyLoader(loaderId);
	}
	
	public void reQuery(LoaderManager loaderManager) {
		loaderManager.restartLoader(loaderId, Bundle.EMPTY, loaderCallback);
	}
	
	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public Cursor getItem(int position) {
		// Returns the cursor itself moved to the row, so a later call for another position moves
		// the same object.
		return dataValid && cursor != null && !cursor.isClosed() && cursor.moveToPosition(position) ? cursor : null;
	}

	@Override
	public long getItemId(int position) {
		if (dataValid && cursor != null && !cursor.isClosed()) {
			// With no row id column, row 4 gets id 4; with one, it gets that column's long value,
			// or 0 if the move fails.
			if (metrixRowIdColumnIndex < 0) {
				return position;
			}
			return cursor.moveToPosition(position) ? cursor.getLong(metrixRowIdColumnIndex) : 0;
		}
		else {
			return 0;
		}
	}

	@Override
	public boolean hasStableIds() {
		// Ids count as stable only when exactly one metrix_row_id column was found.
		return metrixRowIdColumnIndex >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!dataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

		View v;
		// The id-to-view map is built once per inflated view and travels with it when the list
		// recycles it.
		if (convertView == null) {
			v = newView(context, parent, position);
			SparseArray<View> fieldMap = new SparseArray<View>();
			mapFields(fieldMap, v);
			v.setTag(fieldMap);
		} else {
			v = convertView;
		}
		@SuppressWarnings("unchecked")
		SparseArray<View> fieldMap = (SparseArray<View>)v.getTag();
		bindView(context, v, cursor, position, fieldMap);
		return v;
	}
	
	protected View newView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(context).inflate(listItemLayout, parent, false);
	}
	
	protected abstract void bindView(Context context, View view, Cursor cursor, int position, SparseArray<View> viewMap);
	
	protected void onDataLoaded() {
		
	}

	class CursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// A query generator takes precedence over the fixed query and parameters; an unknown
			// id gets no loader.
			return id == loaderId ? queryGenerator != null ? new MetrixCursorLoader(context, queryGenerator) : new MetrixCursorLoader(context, query, queryParams) : null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (loader.getId() == loaderId) {
				swapCursor(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (loader.getId() == loaderId) {
				swapCursor(null);
			}
		}
	};

	protected Cursor swapCursor(Cursor newCursor) {
		Cursor oldCursor;
		// Passing the current cursor changes nothing and returns null; otherwise the previous
		// cursor is returned to the caller and is not closed here.
		if (newCursor == cursor) {
			oldCursor = null;
		} else {
			oldCursor = cursor;
			cursor = newCursor;
			if (cursor != null) {
				dataValid = true;
				// onDataLoaded runs after observers are told of the change, so subclass code sees
				// the new cursor.
				metrixRowIdColumnIndex = findMetrixRowIdColumnIndex(cursor);
				notifyDataSetChanged();
				onDataLoaded();
			} else {
				dataValid = false;
				metrixRowIdColumnIndex = -1;
				notifyDataSetInvalidated();
			}
		}
		return oldCursor;
	}
	
	private void mapFields(SparseArray<View> fieldMap, View v) {
		if (v instanceof ViewGroup) {
			for (int i = 0, count = ((ViewGroup)v).getChildCount(); i < count; i++) {
				mapFields(fieldMap, ((ViewGroup)v).getChildAt(i));
			}
		}
		// View.NO_ID is -1; children are added before their parent, so id lookups also reach
		// nested views.
		if (v.getId() != -1) {
			fieldMap.append(v.getId(), v);
		}
	}
	
	private int findMetrixRowIdColumnIndex(Cursor cursor) {
		int metrixRowIdIndex = -1;
		String[] columnNames = cursor.getColumnNames();
		for (int i = 0; i < columnNames.length; i++) {
			// The match is case-insensitive and by substring, so columns a, TASK_METRIX_ROW_ID
			// give index 1, while two matching columns give -1.
			if (columnNames[i].toLowerCase().contains("metrix_row_id")) {
				if (metrixRowIdIndex < 0) {
					metrixRowIdIndex = i;
				}
				else { // more than one metrix row id column, so the ids are not unique; ignore them
					metrixRowIdIndex = -1;
					break;
				}
			}
		}
		return metrixRowIdIndex;
	}
}
