package com.draterio.crm.crmcompanion;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;

public class CommMethodList extends CustomizableActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, AbsListView.OnScrollListener {

	private EditText mSearchCriteria;

	/**
	 * OnCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comm_method_list);
		// The adapter is created here but started in onStart. By then setListeners has set
		// mSearchCriteria, which getCustomWhere reads.
		setListAdapter(new CommMethodListAdapter(this));
		setListeners();
	}

	/**
	 * Starts the adapter and sets up the action bar
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Starting in onStart reloads the list each time the screen becomes visible.
		getListAdapter().start();
		setupActionBar();
	}

	/**
	 * Gets a reference to the search bar and wires up the list listeners
	 */
	@Override
	protected void setListeners() {
		// Add a reference to the search criteria and hook up the listeners
		mSearchCriteria = (EditText) findViewById(R.id.search_criteria );
		mSearchCriteria.addTextChangedListener(this);
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}
	
	/**
	 * Display the number of rows
	 */
	private void displayRowCount(int rowCount) { 
		try {
			// The row_count view may be absent from the layout, in which case nothing is shown.
			// Errors are traced and not raised.
			TextView rc = (TextView) findViewById(R.id.row_count);
			if (rc != null) {
				rc.setText(String.format(getString(R.string.RecordsFound), rowCount));
			}				
		} catch (Exception ex){
			traceError(ex);
		}			
	}
	
	/**
	 * Action bar customization for the title
	 */
	public void setupActionBar() {
		TextView title = (TextView)findViewById(R.id.action_bar_title);

		if ((title != null)) {
			title.setText(getResources().getString(R.string.CommMethod));
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Do nothing, for now
	}

	/**
	 * Methods required by the TextWatcher interface
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// The list is requeried after every edit of the search text.
		getListAdapter().reQuery();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Methods required by SCROLLLISTENER interface
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The keyboard is hidden only when the user drags the list, not on flings or when
		// scrolling stops.
		if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
			// Close keyboard on scroll
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mLayout.getApplicationWindowToken(), 0); 
		}
	}

	// Private classes
	/**
	 * This is the adapter class which loads a section of the database into the
	 * list view at the appropriate time.
	 */
	class CommMethodListAdapter extends CustomizableListAdapter {

		/**
		 * The constructor
		 */
		public CommMethodListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.comm_method_list_item);
		}

		/**
		 * Override the defineForm method, requesting columns from the database.
		 */
		@Override
		protected MetrixFormDef defineForm() {

			// Creates the form definition object
			MetrixTableDef table = new MetrixTableDef("comm_method", MetrixTransactionTypes.SELECT);
			table.columns.add(new MetrixColumnDef(R.id.comm_method__party_type, "party_type", false, String.class, false, ""));
			table.columns.add(new MetrixColumnDef(R.id.comm_method__value, "value", false, String.class, false, ""));
			
			MetrixFormDef formDef = new MetrixFormDef(table);
			return formDef;
		}

		/**
		 * Constructs the where clause associated with the search field
		 */
		@Override
		protected String getCustomWhere() {
			// Prefix match on either column: "ab" gives "(comm_method__party_type like 'ab%' or
			// comm_method__value like 'ab%')". Quotes are doubled. An empty box returns null
			// instead of a clause.
			String searchCriteria = mSearchCriteria.getText().toString();			
			return !TextUtils.isEmpty(searchCriteria)			
				? "(" + "comm_method" + "__" + "party_type" + " like '" + searchCriteria.replaceAll("'", "''") + "%'"
				+ " or " + "comm_method" + "__" + "value" + " like '" + searchCriteria.replaceAll("'", "''") + "%'"
				+ ")"
				: null;
		}
		
		/**
		 * Record count display
		 */
		@Override
		protected void onDataLoaded(){
			// Runs after each load, so the count follows every search.
			displayRowCount(getCount());
		}
	}
}
