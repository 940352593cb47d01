/*
 * Lists the addresses in customer_info_address with their id and two address lines, filtered as
 * the user types. onCreate attaches the adapter and the listeners; onStart then starts the adapter
 * and sets the bar title, so the search field is already in place when the first query reads it.
 * Each text change requeries the adapter, which builds a prefix match from the search text, and
 * every load updates the record count. Starting a touch scroll hides the keyboard.
 */
package com.draterio.crm.crmcompanion;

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

public class CustomerAddressesList extends CustomizableActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, AbsListView.OnScrollListener {
	
	private EditText mSearchCriteria;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customer_addresses_list);
		setListAdapter(new CustomerAddressesListAdapter(this));
		setListeners();
	}

	@Override
	public void onStart() {
		super.onStart();

		getListAdapter().start();
		setupActionBar();
	}

	@Override
	protected void setListeners() {
		mSearchCriteria = (EditText) findViewById(R.id.search_criteria);
		mSearchCriteria.addTextChangedListener(this);		
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}

	/**
	 * Fills the RecordsFound format with the count; if the layout has no row count view nothing is
	 * shown, and any error is traced rather than thrown.
	 */
	private void displayRowCount(int rowCount) {
		try {
			TextView rowCountView = (TextView) findViewById(R.id.row_count);
			if (rowCountView != null) {
				rowCountView.setText(String.format(getString(R.string.RecordsFound), rowCount));
			}
		} catch (Exception e) {
			traceError(e);
		}
	}
	
	class CustomerAddressesListAdapter extends CustomizableListAdapter {

		public CustomerAddressesListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.customer_addresses_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			// A SELECT on customer_info_address that binds each column to a view id in the item
			// layout.
			MetrixTableDef tableDef = new MetrixTableDef("customer_info_address", MetrixTransactionTypes.SELECT);
			tableDef.columns.add(new MetrixColumnDef(R.id.customer_addresses__address_id, "address_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.customer_addresses__address1, "address1", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.customer_addresses__address2, "address2", false, String.class, false, ""));
			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {
			String searchCriteria = mSearchCriteria.getText().toString();
			String where = null;

			// Empty text gives a null where, so no search condition is built.
			if ( !TextUtils.isEmpty(searchCriteria) ) {
				// Escape single quotes for the SQL literal
				searchCriteria = searchCriteria.replaceAll("'", "''");

				StringBuilder stmt = new StringBuilder();
				stmt.append("(");
				// Columns are named table__column. Typing O'Br gives
				// (customer_info_address__address_id like 'O''Br%' or
				// customer_info_address__address1 like 'O''Br%'), a prefix match on either column.
				stmt.append("customer_info_address").append("__").append("address_id").append(" like '").append(searchCriteria).append("%'");
				stmt.append(" or ");
				stmt.append("customer_info_address").append("__").append("address1").append(" like '").append(searchCriteria).append("%'");
				stmt.append(")");
				where = stmt.toString();
			}

			return where;
		}

		@Override
		protected void onDataLoaded() {
			// Runs after each load, so the count follows every new search.
			displayRowCount(this.getCount());
		}

	}

	public void setupActionBar() {
		
		TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
		
		// The title view may be absent from the layout, so it is only set when found.
		if (actionBarTitle != null) {
			actionBarTitle.setText(getResources().getString(R.string.CustomerAddress));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit reruns the query with the where clause built from the current text.
		getListAdapter().reQuery();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Hide the keyboard as soon as the user starts scrolling the list
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// Only the touch-scroll state acts; the fling and idle states do nothing.
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mLayout.getApplicationWindowToken(), 0);
		}
	}

}
