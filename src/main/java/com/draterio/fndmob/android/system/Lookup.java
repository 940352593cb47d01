package com.draterio.fndmob.android.system;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.draterio.fndmob.android.app.SectionedLoadedCursorAdapter;
import com.dorravo.architecture.assistants.MetrixBarcodeAssistant;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixLookupFormat;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.metadata.MetrixLookupColumnDef;
import com.dorravo.architecture.metadata.MetrixLookupDef;
import com.dorravo.architecture.metadata.MetrixLookupFilterDef;
import com.dorravo.architecture.metadata.MetrixLookupTableDef;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixAutoCompleteHelper;
import com.dorravo.architecture.utilities.MetrixBarcodeScanResult;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Search screen for a lookup definition taken from the public cache. Picking a row writes its
 * column values into the matching controls of the parent layout and finishes.
 */
public class Lookup extends IfsActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, AbsListView.OnScrollListener {

	private static String LOOKUP_INITIAL_PASS = "LOOKUP_INITIAL_PASS";
	private AutoCompleteTextView mSearchCriteria;
	private MetrixLookupDef mLookupDef;
	private Button mAdd;
	private ViewGroup mParentLayout;
	private LookupCursorAdapter adapter;
	private Timer mTextChangedTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup);

		// The flag toggles on every creation: the first lookup sets it, and a lookup opened while
		// it is set clears it. onStart reads this to decide when the barcode flag can be dropped.
		if (MetrixPublicCache.instance.containsKey(LOOKUP_INITIAL_PASS)){
			MetrixPublicCache.instance.removeItem(LOOKUP_INITIAL_PASS);
		}
		else{
			MetrixPublicCache.instance.addItem(LOOKUP_INITIAL_PASS, true);
		}

		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		// Both the parent layout and the lookup definition must be in the public cache before this
		// activity starts. mLookupDef is used below without a null check.
		mParentLayout = (ViewGroup) MetrixPublicCache.instance.getItem("lookupParentLayout");
		mAdd = (Button) findViewById(R.id.add);
		mLookupDef = (MetrixLookupDef) MetrixPublicCache.instance.getItem("lookupDef");

		// The adapter must exist before onStart calls adapter.start. setListeners assigns
		// mSearchCriteria, which onStart reads.
		initializeListAdapter();
		setListeners();
	}

	private void initializeListAdapter() {
		
		// There are eleven target views, so a definition with more than eleven columns makes the
		// adapter constructor throw IllegalArgumentException. Column i is shown in to[i], so the
		// second column lands in itemdescription.
		int[] to = new int[]{R.id.item1, R.id.itemdescription, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8, 
				R.id.item9, R.id.item10};
		MetrixLookupColumnDef[] columnDefs = mLookupDef.columnNames.toArray(new MetrixLookupColumnDef[mLookupDef.columnNames.size()]); 
		int layout = R.layout.lookup_item;
		// Any format not matched here falls back to lookup_item.
		if (mLookupDef.format == MetrixLookupFormat.OneColumnThreeRows){
			layout = R.layout.lookup_item_one_column_three_rows;
		}
		else if (mLookupDef.format == MetrixLookupFormat.OneColumnTwoRows){
			layout = R.layout.lookup_item_one_column_two_rows;
		}
		else if (mLookupDef.format == MetrixLookupFormat.TwoColumnsFourRows){
			layout = R.layout.lookup_item_two_columns_four_rows;
		}
		else if (mLookupDef.format == MetrixLookupFormat.TwoColumnsThreeRows){
			layout = R.layout.lookup_item_two_columns_three_rows;
		}
		else if (mLookupDef.format == MetrixLookupFormat.TwoColumnsFourRowsPlusOne){
			layout = R.layout.lookup_item_two_columns_four_rows_plus_one;
		}
		
		adapter = new LookupCursorAdapter(this, 
				layout, 
				new LookupQueryGenerator(columnDefs.length != 1 ? 1 : 0), 
				columnDefs, 
				to);
		
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);		
	}

	@Override
	public void onStart() {
		super.onStart();

		adapter.start(getSupportLoaderManager());
		
		//setup title
		if (MetrixStringHelper.isNullOrEmpty(mLookupDef.title)) {
			setTitle(MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpAn, R.string.Item));
		}
		else {
			setTitle(mLookupDef.title);				
		}

		//setup help text
		helpText = getResources().getString(R.string.ScreenDescriptionLookup);

		try {
			// The history key includes the title, so this has to run after setTitle. The same key
			// is used when saving history in onClick and onItemClick.
			MetrixAutoCompleteHelper.populateAutoCompleteTextView(Lookup.class.getName() + "-" + getTitle(), mSearchCriteria, this);
		} 
		catch (Exception e) {
			LogManager.getInstance(this).error(e);
		}
		
		try{
			//When a barcode scan was selected and the search criteria is still empty, use the initial search criteria of the lookup definition
			if(MetrixStringHelper.isNullOrEmpty(mLookupDef.initialSearchCriteria) == false && 
				MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(mSearchCriteria)) &&
				MetrixPublicCache.instance.containsKey("BARCODE_SCAN_SELECTED")){

				MetrixControlAssistant.setValue(mSearchCriteria, mLookupDef.initialSearchCriteria);

			}
			//Scanning is considered over once the initial pass flag is gone (lookups can be done recursively)
			if(MetrixPublicCache.instance.containsKey(LOOKUP_INITIAL_PASS) == false){
				MetrixPublicCache.instance.removeItem("BARCODE_SCAN_SELECTED");
			}
		}
		catch(Exception ex){
			LogManager.getInstance(this).error(ex);
		}	

	}


	@Override
	protected void setListeners() {
		mSearchCriteria = (AutoCompleteTextView) findViewById(R.id.search_criteria);
		mSearchCriteria.addTextChangedListener(this);		

		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		mAdd.setOnClickListener(this);
		
		//If barcode scanning is enabled, register the search text view for context menu (this enables long-pressing on the text view)
		String barcodingEnabled = MobileApplication.getParameterReader().getStringParamValue("ENABLE_BARCODE_SCANNING");
		// Only a case-insensitive "Y" enables it. A missing or empty parameter leaves the context
		// menu unregistered.
		if (!MetrixStringHelper.isNullOrEmpty(barcodingEnabled) && barcodingEnabled.compareToIgnoreCase("Y") == 0){
			this.registerForContextMenu(mSearchCriteria);
		}	
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.search) {
			adapter.reQuery(getSupportLoaderManager());
		}
		else if (viewId == R.id.add) {
			try {
				MetrixAutoCompleteHelper.saveAutoCompleteFilter(Lookup.class.getName() + "-" + getTitle(), mSearchCriteria);
			} 
			catch (Exception e) {
				LogManager.getInstance(this).error(e);
			}

			String value = mSearchCriteria.getText().toString();
			try{
				// The typed text goes only to the control of the first column, which lets a value
				// not in the list be returned.
				MetrixControlAssistant.setValue(mLookupDef.columnNames.get(0).controlId, mParentLayout, value);
			}
			catch(Exception ex){
				LogManager.getInstance(this).error(ex);
			}
			
			// set the return value
			setResult(RESULT_OK, getIntent());
			finish();			
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.lookup, menu);
	    
	    super.onCreateOptionsMenu(menu);

	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		
	    if (item.getItemId() == R.id.item_lookup_barcode){
	    	//raise a flag marking lookup is running after a Barcode scan
	    	MetrixPublicCache.instance.addItem("BARCODE_SCAN_SELECTED", true);

	    	//initiate barcoding operation
	    	MetrixBarcodeAssistant barcodeAssistant = new MetrixBarcodeAssistant(this);
	    	// The scan result comes back through onActivityResult.
	    	barcodeAssistant.initiateScan();
	    }
	    else{
	    	handled = super.onOptionsItemSelected(item);
	    }
	    
	    return handled;
	}
	
	//This is called when the OS is creating a context menu
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		
		//If context menu is for search Criteria, then add barcoding operations to it
		if (v == mSearchCriteria){
			String barcodingEnabled = MobileApplication.getParameterReader().getStringParamValue("ENABLE_BARCODE_SCANNING");
			if (!MetrixStringHelper.isNullOrEmpty(barcodingEnabled) && barcodingEnabled.compareToIgnoreCase("Y") == 0){
		    	// The menu item reuses the search field's view id as its item id.
		    	menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.ScanBarcode));			
			}
		}
	}
	
	//Receives the result of a barcode scan
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// Results for any other request code are ignored here.
		if (requestCode == 49374){
			MetrixBarcodeScanResult barcodeResult = MetrixBarcodeAssistant.parseActivityResult(requestCode, resultCode, data);

			// Put barcode contents into search criteria
			if (barcodeResult != null && mSearchCriteria != null){
				// setText fires afterTextChanged, so the list is re-queried after the usual delay.
				mSearchCriteria.setText(barcodeResult.getContents());
			}
		}
	}

	private void displayRowCount(int rowCount) {
		try {
			TextView rowCountView = (TextView) findViewById(R.id.row_count);
			if(rowCountView != null) {
				rowCountView.setText(String.format(getString(R.string.RecordsFound), rowCount));
			}
		} 
		catch(Exception ex) {
			LogManager.getInstance(this).error(ex);
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean noerrors = true;
		Cursor cursor = adapter.getItem(position);
		try {
			MetrixAutoCompleteHelper.saveAutoCompleteFilter(Lookup.class.getName() + "-" + getTitle(), mSearchCriteria);
		}
		catch (Exception e) {
			LogManager.getInstance(this).error(e);
		}

		for (int i = 0; i < mLookupDef.columnNames.size(); i++){
			int controlId = mLookupDef.columnNames.get(i).controlId;
			// A controlId of 0 means the column is shown but not written back to the parent.
			if (controlId != 0){
				try{
					// Cursor column i is columnNames[i], because makeQuery selects the columns in
					// that order.
					MetrixControlAssistant.setValue(controlId, mParentLayout, cursor.getString(i));
				}
				catch(Exception ex){
					noerrors = false;
					LogManager.getInstance(this).error(ex);
				}
			}
		}
		
		// If any write fails the result is RESULT_CANCELED. Controls already written before the
		// failure keep their new values.
		if (noerrors)
			setResult(RESULT_OK, getIntent());
		else
			setResult(RESULT_CANCELED, getIntent());

		finish();
	}

	class LookupCursorAdapter extends SectionedLoadedCursorAdapter { 
		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_ITEM = 1;

		private MetrixLookupColumnDef[] fromLookupFields; 
		private @IdRes int[] toViewId;  

		/** 
		 * Constructor.
		 * 
		 * @param context The context where the ListView associated with this adapter is running 
		 * @param layout resource identifier of a layout file that defines the views for this list item. 
		 * The layout file should include at least those named views defined in "to" 
		 * @param queryGenerator The generator of the query that loads the data
		 * @param from The lookup column definitions representing the data to bind to the UI.
		 * @param to The views that should display column in the "from" parameter.
		 * @throws IllegalArgumentException if there are more columns in "from" than views in "to"
		 */ 
		public LookupCursorAdapter(Context context, @LayoutRes int layout, SectionedLoadedCursorAdapter.SectionedQueryGenerator queryGenerator, 
				MetrixLookupColumnDef[] from, @IdRes int[] to) { 

			super(context, layout, queryGenerator);

			if (from.length > to.length) { 
				throw new IllegalArgumentException("The number of column names to bind to views must not be larger than the number of fields to map to"); 
			} 

			this.fromLookupFields = from;
			this.toViewId = to; 
		}

		@Override 
		protected void bindItemView(Context context, View itemView, Cursor c, int position, SparseArray<View> viewCache) { 
			for (int i = 0; i < fromLookupFields.length; i++) { 
				// viewCache is keyed by view id. Ids missing from the chosen layout are skipped,
				// so a smaller layout simply drops those columns.
				View view = viewCache.get(toViewId[i]);
				if (view != null) {
					try {
						String value = c.getString(i);
						MetrixControlAssistant.setValue(view, value, fromLookupFields[i].formatter);
						// The value is set even when the view is then hidden.
						if (fromLookupFields[i].alwaysHide || TextUtils.isEmpty(value)) {
							view.setVisibility(View.GONE);
						}
						else {
							view.setVisibility(View.VISIBLE);
						}
					} 
					catch (Exception ex){
						// A failure is reported per column, and the remaining columns are still
						// bound.
						Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
					}
				} 
			}
			
			//Make sure views at the tail end of the itemView that are not used are set to View.Gone
			for (int i = fromLookupFields.length; i < toViewId.length; i++){
				View view = viewCache.get(toViewId[i]);
				if (view != null){
					view.setVisibility(View.GONE);
				}
			}
		} 

		@Override
		protected void onDataLoaded() {
			displayRowCount(getCount());
		}
	} 

	class LookupQueryGenerator extends SectionedLoadedCursorAdapter.SectionedQueryGenerator 
	{
		public LookupQueryGenerator(int headerColumnIndex) {
			super(headerColumnIndex);
		}

		@Override
		public void makeQuery() {
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			
			//Loop through and add all lookup field names
			boolean distinctAdded = false;
			int mLookupDefColCount = mLookupDef.columnNames.size();
			String[] from = new String[mLookupDefColCount];
			for (int i = 0; i < mLookupDefColCount; i++) {
				if (i > 0) {
					sql.append(", ");
				}
				
				MetrixLookupColumnDef metrixLookupColumnDef = mLookupDef.columnNames.get(i);
				from[i] = metrixLookupColumnDef.columnName;
				
				//If this is distinct, then add it as distinct
				if (MetrixLookupColumnDef.UNIQUENESS.DISTINCT == metrixLookupColumnDef.uniqueness && !distinctAdded){
					sql.insert("select ".length(), metrixLookupColumnDef.uniqueness.toString() + " ").append(metrixLookupColumnDef.columnName);
					distinctAdded = true;
				}
				else{
					sql.append(metrixLookupColumnDef.columnName);
				}
			}
			
			//Add all tables involved in the operation, using left joins when necessary
			sql.append(" from ");
			for (int i = 0; i < mLookupDef.tableNames.size(); i++){
				MetrixLookupTableDef metrixLookupTableDef = mLookupDef.tableNames.get(i);
				// Tables without a parent are listed with commas. Child tables are added as left
				// joins on parentKeyColumns[j]=childKeyColumns[j], and both lists are read by the
				// same index.
				if (MetrixStringHelper.isNullOrEmpty(metrixLookupTableDef.parentTableName)){
					if (i > 0) {
						sql.append(", ");
					}
					sql.append(metrixLookupTableDef.tableName);
				}
				else{
					sql.append(" left join ");
					sql.append(metrixLookupTableDef.tableName);
					sql.append(" on ");
					for (int j = 0; j < metrixLookupTableDef.parentKeyColumns.size(); j++){
						if (j > 0) {
							sql.append(" and ");
						}
						sql.append(metrixLookupTableDef.parentKeyColumns.get(j));
						sql.append("=");
						sql.append(metrixLookupTableDef.childKeyColumns.get(j));
					}
					sql.append(" ");
				}
			}
			
			//Add filters and search criteria
			boolean addedWhere = false;
			// The text is read through mLayout by view id, not from mSearchCriteria.
			String searchCriteria = MetrixControlAssistant.getValue(R.id.search_criteria, mLayout);
			if (!MetrixStringHelper.isNullOrEmpty(searchCriteria)){
				//escape quotes so the criteria stays inside the string literal
				searchCriteria = searchCriteria.replace("'", "''");
				// The criteria are OR-ed across every lookup column.
				sql.append(" where (");
				addedWhere = true; 
				for (int i = 0; i < mLookupDefColCount; i++){
					if (i > 0){
						sql.append(" or ");
					}
					sql.append(mLookupDef.columnNames.get(i).columnName);
					
					//Surround the criteria with % signs so that it matches anywhere in the column
					sql.append(" LIKE '%");
					
					//spaces in between text are treated as wildcards
					if (searchCriteria.contains(" ")){
						// For example, "pump 12" becomes LIKE '%pump%12%'. The replaced value
						// carries over to the later columns, which gives the same result each
						// time.
						searchCriteria = searchCriteria.replace(" ", "%");
					}

					sql.append(searchCriteria);
					sql.append("%'");
				}
				sql.append(")");
			}

			//Populate filters
			if (mLookupDef.filters != null && mLookupDef.filters.size() > 0)
			{
				// When search criteria are present, the filters are wrapped as "and ( ... )" so
				// the OR group stays separate.
				if (!addedWhere)
				{
					sql.append(" where ");			
				}
				else
				{
					sql.append(" and (");
				}
				
				for (int i = 0; i < mLookupDef.filters.size(); i++)
				{
					MetrixLookupFilterDef filter = mLookupDef.filters.get(i);
					if (i > 0)
					{
						// Filters without a logicalOperator are joined with " and ".
						if (MetrixStringHelper.isNullOrEmpty(filter.logicalOperator)){
							sql.append(" and ");
						}
						else{
							sql.append(" ").append(filter.logicalOperator).append(" ");
						}
					}
					sql.append(filter.leftOperand);
					sql.append(" ").append(filter.operator).append(" ");
					if (!MetrixStringHelper.isNullOrEmpty(filter.rightOperand))
					{
						// IN operands are wrapped in parentheses and all others in single quotes.
						// rightOperand is inserted as given, so operator "IN" with "'A','B'"
						// produces IN ('A','B'). An empty rightOperand appends nothing after the
						// operator.
						boolean isInCondition = "IN".equalsIgnoreCase(filter.operator);
						sql.append(isInCondition ? "(" : "'");
						sql.append(filter.rightOperand);
						sql.append(isInCondition ? ")" : "'");
					}
				}				

				if (addedWhere)
				{
					sql.append(")");
				}				
			}

			//specify order by clause
			if (mLookupDefColCount > 1) {
				sql.append(" order by ").append(mLookupDef.columnNames.get(1).columnName);
			} 
			else {
				sql.append(" order by ").append(mLookupDef.columnNames.get(0).columnName);
			}
			if (mLookupDef.orderBys.size() > 0){
				for (int i=0; i< mLookupDef.orderBys.size(); i++){
					// Only the first non-empty sortOrder is used, and it applies to the column
					// chosen above.
					if (!MetrixStringHelper.isNullOrEmpty(mLookupDef.orderBys.get(i).sortOrder)){
						//sorting should be non-case sensitive
						sql.append(" ").append("COLLATE NOCASE");
						sql.append(" ").append(mLookupDef.orderBys.get(i).sortOrder);
						break;
					}
				}
			}
			else{
				//sorting should be non-case sensitive and defaulted to be ascending
				sql.append(" ").append("COLLATE NOCASE ASC");
			}
			
			// The built SQL is handed to the generator base through the inherited query field.
			query = sql.toString();
		}


	}

	public void afterTextChanged(Editable s) {
		// Each change cancels the pending re-query, so the query runs only 750 ms after the last
		// keystroke.
		if(mTextChangedTimer != null) {
			mTextChangedTimer.cancel();
		}

		// create one new after cancelling the old one
		mTextChangedTimer = new Timer();
		mTextChangedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer thread, so the re-query is posted to the UI thread.
				Lookup.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.reQuery(getSupportLoaderManager());
					}
				});
			}
		}, 750);

		//only display add button if allowed and the criteria value is set
		if (s.length() > 0 && mLookupDef.allowValueNotInList){
			mAdd.setVisibility(View.VISIBLE);
		}
		else{
			mAdd.setVisibility(View.GONE);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// no-op				
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// no-op
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//no-op
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//hide the keyboard if the search results are scrolled. 
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			//dismiss the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mLayout.getApplicationWindowToken(), 0);
		}

	}
}
