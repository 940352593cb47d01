/*
 * Shows rows from a cursor loaded in the background as list items whose layout can be built by
 * designer layouts. The subclass supplies a form definition. A loader with this adapter's cursorId
 * runs a query generated from that form plus optional custom where and order clauses, and hands
 * the finished cursor to swapCursor, which marks the data valid and refreshes the list. Each row
 * view is bound by copying cursor columns named table__column into the views whose IDs match the
 * column IDs. Call start to begin loading, reQuery to run the query again, and stop to drop the
 * loader.
 */
package com.draterio.fndmob.android.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.draterio.fndmob.android.designer.Customizable;
import com.draterio.fndmob.android.designer.DesignerLayout;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.database.MetrixCursorLoader;
import com.dorravo.architecture.managers.MetrixQueryManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixFloatHelper;

import java.math.BigDecimal;
import java.util.Date;

public abstract class CustomizableListAdapter extends BaseAdapter implements Customizable {
	
	private MetrixFormDef formDef;
	private CustomizableActivity activity;
	/**
	 * Set once any inflated view tree contains a DesignerLayout and never cleared afterwards;
	 * canCustomize reports it.
	 */
	private boolean hasCustomizableLayouts;
	
	private int listItemLayoutId;
	
	/**
	 * Current loader cursor, read only while dataValid is true, which swapCursor sets when it
	 * receives a non-null cursor.
	 */
	Cursor cursor;
	int metrixRowIdColumnIndex;
	boolean dataValid;
	final int cursorId;
	/**
	 * Shared by all instances, so successive adapters get -1, -2, -3 and so on.
	 */
	private static int nextCursorId = -1;
	
	
	public CustomizableListAdapter(CustomizableActivity activity, int listItemLayoutId) {
		super();
		this.activity = activity;
		this.dataValid = false;
		this.metrixRowIdColumnIndex = -1;
		this.listItemLayoutId = listItemLayoutId;
		// Also used as the loader ID, so callbacks for other loaders in the same activity are
		// ignored. Each adapter takes the next negative value, apart from the usual non-negative IDs.
		this.cursorId = nextCursorId--; // Pick a cursor ID that is unique in this process
		
		// Runs while a subclass is still in its superclass constructor call, so the subclass's own
		// field initializers have not run yet when defineForm is called. formDef is set before the
		// layout below is loaded, so it is already available when buildLayout receives this
		// adapter.
		formDef = defineForm();
		
		// Inflate a new view from the layout ID - then load its customizable views
		LayoutInflater inflater = activity.getLayoutInflater();
		// This throwaway row is inflated only to find DesignerLayouts, so canCustomize is correct
		// before any row is shown.
		View layout = inflater.inflate(listItemLayoutId, null);
		loadCustomizableViews(layout);
	}

	public void start() {
		// In design mode no loader is started, so dataValid stays false and getCount returns 0.
		if (!activity.isInDesignMode()) {
			// initLoader reuses a loader already registered under cursorId rather than querying
			// again.
			activity.getSupportLoaderManager().initLoader(cursorId, Bundle.EMPTY, new CursorLoaderCallback());
		}
	}
	
	@Override
	public MetrixFormDef getFormDef() {
		return formDef;
	}
	
	@Override
	public String getLayoutName() {
		return activity.getResources().getResourceEntryName(listItemLayoutId);
	}

	int getListItemLayoutId() {
		return listItemLayoutId;
	}
	
	@Override
	public int getCapabilityFlags() {
		return 1;
	}
	
	public boolean canCustomize() {
		return hasCustomizableLayouts;
	}

	protected abstract MetrixFormDef defineForm();

	@Override
	public int getCount() {
		// No cursor, a cursor not yet loaded, or a closed cursor all make the list empty.
		if (dataValid && cursor != null && !cursor.isClosed()) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	@Override
	public Cursor getItem(int position) {
		if (dataValid && cursor != null && !cursor.isClosed()) {
			// Returns the shared cursor positioned at the row, not a copy, so it is only
			// meaningful until the next move.
			cursor.moveToPosition(position);
			return cursor;
		} else {
			return null;
		}		
	}

	@Override
	public long getItemId(int position) {
		if (dataValid && cursor != null && !cursor.isClosed()) {
			if (metrixRowIdColumnIndex < 0) { // Metrix row ID column will be less than 0 if the cursor does not contain exactly one column with metrix_row_id in the name
				// Without a unique row ID column the position serves as the ID, which is why
				// hasStableIds returns false in that case.
				return position;
			} else if (cursor.moveToPosition(position)) {
				return cursor.getLong(metrixRowIdColumnIndex);
			}
		} 
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return (metrixRowIdColumnIndex >= 0); 
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (!dataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}

		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

		View v;
		SparseArray<View> fields;

		// first try to use the passed view if there is one
		if (convertView == null) {
			// no, have to create a new one
			v = newView(activity, parent, position);
			fields = new SparseArray<View>();
			mapFields(fields, v);
			v.setTag(fields);
		} else {
			// yes, so reuse it, saving us another findViewById().
			v = convertView;
			fields = (SparseArray<View>)v.getTag();
		}
		
		// Base binding runs first, so customBindView can override or add to the values it set.
		bindView(v, fields, activity, cursor, position);
		customBindView(v, fields, activity, cursor);
		
		return v;
	}
	
	public void reQuery() {
		// restartLoader discards the current result and creates a new loader, so the custom where
		// and order clauses are read again.
		activity.getSupportLoaderManager().restartLoader(cursorId, Bundle.EMPTY, new CursorLoaderCallback());
	}
	
	public void stop() {
		activity.getSupportLoaderManager().destroyLoader(cursorId);
	}
	
	View newView(Context context, ViewGroup parent, int position) {
		
		View v = LayoutInflater.from(context).inflate(listItemLayoutId, parent, false);
		// Each new row gets its DesignerLayouts built, just like the probe row in the constructor.
		loadCustomizableViews(v);
		
		return v;		
	}

	protected void bindView(View view, SparseArray<View> fields, Context context, Cursor cursor, int position) {
		
		for (MetrixTableDef tableDef : this.getFormDef().tables) {
			for (MetrixColumnDef colDef : tableDef.columns) {
				// Null when the row layout has no view with this column's ID.
				View fldview = fields.get(colDef.id);

				if (colDef.lookupValues != null) {
					if (fldview instanceof Spinner) {
						// Static lookup pairs refill a Spinner on every bind, before its value is
						// set below.
						MetrixControlAssistant.populateSpinnerFromPair(activity, fldview, colDef.lookupValues);
					}
				}
				
				if (colDef.lookupDef != null) {
					// Any column with a query-backed lookup fails the whole bind, whether or not
					// it has a view.
					throw new RuntimeException("Spinners backed by database queries are not supported in list views");
				}
				
				// Cursor columns are named table, two underscores, column: table task and column
				// status give task__status. A missing column gives -1 and the field is left
				// untouched.
				int colIx = cursor.getColumnIndex(tableDef.tableName + "__" + colDef.columnName);
				if (fldview != null && colIx >= 0) {					
					String dataValue = cursor.getString(colIx);
					try {
						if (colDef.dataType == int.class || colDef.dataType == double.class) {
							dataValue = MetrixFloatHelper.convertNumericFromDBToUI(dataValue, colDef.formatter); 
						} else if (colDef.dataType == Date.class) {
							dataValue = MetrixDateTimeHelper.convertDateTimeFromDBToUI(dataValue, colDef.formatter);
						}
						
							if(dataValue!=null){
								try {
								    // A value that parses to a number with a fraction is replaced
								    // by the cursor's raw double with trailing zeros stripped, so
								    // a stored 12.50 shows as 12.5. Whole numbers and text keep
								    // the converted string.
								    Double d = Double.parseDouble(dataValue);
								    if (d % 1.0 != 0) {
								    	//if a decimal number
								    	BigDecimal  myBD = BigDecimal.valueOf(cursor.getDouble(colIx));
								    	myBD  = myBD.stripTrailingZeros();
									    dataValue = myBD.toPlainString();						    
								    }
								}
								catch(NumberFormatException e) {
									// Not a number - the data value is set in the view as it is
								}							
							}							 
							MetrixControlAssistant.setValue(fldview, dataValue);						 
					} catch (Exception e) {
						// A failed conversion or assignment is shown as a toast and the loop
						// continues with the next column.
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	protected void customBindView(View view, SparseArray<View> fields, Context context, Cursor cursor) {
		// Do nothing in the base-class
	}

	/**
	 * Called after each non-null cursor is installed and the activity has restored list states.
	 */
	protected void onDataLoaded() {
		// Do nothing in the base class
	}
	
	/**
	 * The clauses are read when the loader is created, so changes take effect only on the next
	 * start or reQuery.
	 */
	protected String getCustomWhere() {
		return null;
	}
	
	protected String getCustomOrder() {
		return null;
	}
	
	void loadCustomizableViews(View view) {
		
		// Descent stops at a DesignerLayout; its children are left to buildLayout.
		if (view instanceof DesignerLayout) {
			((DesignerLayout)view).buildLayout(this);
			hasCustomizableLayouts = true;
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View v = ((ViewGroup)view).getChildAt(i);
				loadCustomizableViews(v);
			}
		}
		
	}
	
	
	/**
	 * Depth-first, with children before their parent; views without an ID are skipped.
	 */
	private void mapFields(SparseArray<View> fields, View v) {
		if (v instanceof ViewGroup) {
			int count = ((ViewGroup)v).getChildCount();
			for (int i = 0; i < count; i++) {
				mapFields(fields, ((ViewGroup) v).getChildAt(i));
			}
		}
		
		if (v.getId() != View.NO_ID) {
			fields.append(v.getId(), v);
		}
	}
	
	void swapCursor(Cursor newCursor) {
		// Passing in the current cursor again does nothing, so there is no refresh and no
		// onDataLoaded call.
		if (newCursor != cursor) {
			cursor = newCursor;
			if (cursor != null) {
				dataValid = true;
				metrixRowIdColumnIndex = findMetrixRowIdColumnIndex(cursor);
				// The row ID column is found before the list is told to refresh and may call
				// getItemId, and list states are restored only after the new rows are announced.
				notifyDataSetChanged();
				
				// Let the activity restore the list view states after the data has been reloaded
				if (activity != null) {
					activity.restoreListViewStates();
				}
				onDataLoaded();
			} else {
				dataValid = false;
				metrixRowIdColumnIndex = -1;
				notifyDataSetInvalidated();
			}
		}
	}
	
	int findMetrixRowIdColumnIndex(Cursor cursor) {
		String[] columnNames = cursor.getColumnNames();
		int metrixRowIdColumnIx = -1;
		
		for (int i = 0; i < columnNames.length; i++) {
			// Matching is case-insensitive and by substring: columns [task__metrix_row_id,
			// task__name] give 0, while two matching columns give -1.
			if (columnNames[i].toLowerCase().contains("metrix_row_id")) {
				if (metrixRowIdColumnIx >= 0) {
					return -1; /* Found two columns with metrix_row_id? Let's not - return -1, which is the index used when the column can't be found */
				} else {
					metrixRowIdColumnIx = i;
				}
			} 
		}
		
		return metrixRowIdColumnIx; 
	}

	class CursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Callbacks for other loaders sharing the activity's LoaderManager are ignored by
			// comparing IDs.
			if (id == cursorId) {
				return new MetrixCursorLoader(activity.getApplicationContext(), new ListQueryGenerator(activity.getApplicationContext(), getFormDef(), getCustomWhere(), getCustomOrder()));
			}
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (loader.getId() == cursorId) {
				swapCursor(cursor);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (loader.getId() == cursorId) {
				swapCursor(null);
			}
		}
	};
	
	/**
	 * Builds the SQL text for the loader; makeQuery stores the result in the inherited query
	 * field.
	 */
	static class ListQueryGenerator extends MetrixCursorLoader.QueryGenerator {
		
		private final MetrixFormDef formDef;
		private final Context context;
		private final String whereStmt;
		private final String orderByStmt;
		
		public ListQueryGenerator(Context context, MetrixFormDef formDef, String whereStmt, String orderByStmt) {
			this.context = context;
			this.formDef = formDef;
			this.whereStmt = whereStmt;
			this.orderByStmt = orderByStmt;
		}

		@Override
		public void makeQuery() {
			// buildQuery is given a fresh empty LinearLayout instead of a row layout.
			String query = MetrixQueryManager.buildQuery(new LinearLayout(context), formDef);

			query = sanitizeQuery(query);
			
			if (!TextUtils.isEmpty(whereStmt)) {
				boolean whereStmtIsFirst = !query.toLowerCase().contains(" where ");

				// Add the custom where-statement
				int orderByIx = query.toLowerCase().indexOf(" order by ");
				// Example: "select ... from task order by task.name" with custom where
				// "task.status = 1" becomes "select ... from task where task.status = 1 order by
				// task.name".
				if (orderByIx >= 0) {
					query = query.substring(0, orderByIx) + (whereStmtIsFirst ? " where " : " and ") + whereStmt + " " + query.substring(orderByIx);
				} else {
					query = query + (whereStmtIsFirst ? " where " : " and ") + whereStmt;
				}
			}

			if (!TextUtils.isEmpty(orderByStmt)) {
				// Determine if we need "order by" or "," between the original order by and the custom order by
				boolean hasDefaultOrder = query.toLowerCase().contains("order by");
				
				query = query + (hasDefaultOrder ? ", " : " order by ") + orderByStmt;
			}
			
			this.query = query;
		}


		// This will clean up the query and remove an empty where-statement
		private String sanitizeQuery(String query) {

			// Addressed situation: The query ends with "where"
			if (query.trim().toLowerCase().endsWith(" where")) {
				// Removes the trailing " where", which is six characters: "select a from t where"
				// becomes "select a from t".
				query = query.trim().substring(0, query.trim().length() - 6);
			// Addressed situation: Nothing between "where" and "order by"
			} else if (query.toLowerCase().indexOf(" where ") >= 0) {
				int wIx = query.toLowerCase().indexOf(" where ");
				int oIx = query.toLowerCase().indexOf(" order by");
				
				// Only when the text between where and order by is blank: "from t where  order by
				// a" becomes "from t  order by a".
				if (oIx > wIx && query.substring(wIx + 6, oIx).trim().length() == 0) {
					query = query.substring(0, wIx) + " " + query.substring(oIx);
				}
			}
			
			return query;
		}
	}


}
