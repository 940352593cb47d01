/*
 * Shows customers from the customer_crm_cust_info table as a searchable list that can be narrowed
 * by a filter spinner in the action bar, and opens a preview or a new-customer screen from it. The
 * inner adapter builds its SQL condition from the search text and the static filter position,
 * orders rows by customer id, and decorates each row with a key-account marker, a category label,
 * a country flag and a letter header. Picking a spinner entry stores the position in the shared
 * static field and re-queries the adapter. Clicking a row stores the scroll position, which
 * onDataLoaded restores after the next load when lastActivity is set.
 */
package com.draterio.crm.crmcompanion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.User;

import java.util.HashMap;
import java.util.Locale;

public class CustomerList extends CrmObjectList {
	
    protected int getLayoutResourceId() {return R.layout.customer_list;}
	
	/**
	 * These constants are compared with the spinner position in getCustomWhere, so their values
	 * must follow the order of the entries in customer_spinner_list.
	 */
	public static final int ALL = 0;
	public static final int Main_Rep = 1;
	public static final int KEY_ACCOUNT = 2;
	public static final int CUSTOMER = 3;
	public static final int PROSPECT = 4;
	public static final int END_CUSTOMER=5;
	/**
	 * Static, so the chosen filter is shared by every instance and survives the activity being
	 * recreated; onCreateOptionsMenu re-selects it in the spinner.
	 */
	public static int mSelectedFilterPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new CustomerListAdapter(this));
		setListeners();
		setTitle(mResources.getString(R.string.Customers));
	}

	@Override
	public void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_customer_list);
		mDrawerList = (ExpandableListView) mDrawerLayout.findViewById(R.id.navigation_drawer_customer_list);
	}

	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the navigation drawer is open no items are inflated and true is returned, which
		// leaves the action bar without the new and filter actions.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		if (!drawerOpen) {
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate(R.menu.menu_new_item, menu);
			inflater.inflate(R.menu.menu_common_list, menu);

			MenuItem item = menu.findItem(R.id.spinner);

			Spinner spinner = (Spinner) item.getActionView();
			if (Build.VERSION.SDK_INT >= 21) {
				spinner.setPopupBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);
			}

	    	SpinnerAdapter mSpinnerAdapter = ArrayAdapter
					.createFromResource(this, R.array.customer_spinner_list, R.layout.simple_spinner_dropdown_item);
	    	spinner.setAdapter(mSpinnerAdapter);
	    	if (mSelectedFilterPosition != 0) {
				spinner.setSelection(mSelectedFilterPosition);
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The view can be null, so styling is skipped then; otherwise the selected
					// entry is shown in upper case and white to match the action bar menu text.
					CheckedTextView ctv = (CheckedTextView) view;
					if (ctv != null) {
						ctv.setTextAppearance(view.getContext(),
								R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu);
						ctv.setText(ctv.getText().toString()
								.toUpperCase(Locale.getDefault()));
						ctv.setTextColor(getResources().getColor(
								android.R.color.white));

					}
					
			    	// Storing the position before reQuery is required because getCustomWhere reads
			    	// mSelectedFilterPosition when it builds the filter condition.
			    	mSelectedFilterPosition = position;
			    	getListAdapter().reQuery();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			return super.onCreateOptionsMenu(menu);
		} else {
			return true;
		}
	}

	// ================================================
	// Handle menu selections
	// ================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item; when it handles it, true is
		// returned without checking the other actions.
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.action_new:
				onAddAction();
				return true;
			}
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}

	}

	// ================================================
	// Add
	// ================================================
	private void onAddAction() {
		// The static flag is set before the update screen starts so that it opens for a new
		// customer; this list is finished rather than kept on the back stack.
		CustomerUpdate.isNew = true;
		MetrixActivityHelper.startNewActivityAndFinish(this,
				CustomerUpdate.class);
		this.overridePendingTransition(R.anim.animation_front_enter,
				R.anim.animation_front_leave);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Remember the scroll position to restore it when coming back
		index = getListView().getFirstVisiblePosition();
		v = getListView().getChildAt(0);
		top = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());

		Cursor cursor = getListAdapter().getItem(position);
		// Columns in the cursor are named table, two underscores, then column, the same form used
		// in getCustomWhere and getCustomOrder.
		String customer_id = cursor.getString(cursor.getColumnIndex("customer_crm_cust_info__customer_id"));

		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", customer_id);
		// The selected id is stored both in the intent keys and as the current key of
		// customer_crm_cust_info, with the key column name cached under customer_id_Filter.
		MetrixCurrentKeysHelper.setKeyValue("customer_crm_cust_info", "customer_id", customer_id);
		MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");

		Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class,
				MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		this.overridePendingTransition(R.anim.animation_front_enter,
				R.anim.animation_front_leave);
	}

	// ================================================
	// ListAdapter
	// ================================================
	class CustomerListAdapter extends CustomizableListAdapter {

		public CustomerListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.customer_list_item);
		}

		@Override
        protected MetrixFormDef defineForm() {
            // Each column binds a view id in customer_list_item to a field of
            // customer_crm_cust_info; customer_id is the only one passed true as the third
            // argument.
            MetrixTableDef table = new MetrixTableDef("customer_crm_cust_info", MetrixTransactionTypes.SELECT);
            table.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class, false, ""));
            table.columns.add(new MetrixColumnDef(R.id.customer__name, "name", false, String.class, false, ""));
            table.columns.add(new MetrixColumnDef(R.id.customer__customer_category, "customer_category", false, String.class, false, ""));
            table.columns.add(new MetrixColumnDef(R.id.customer__country, "country", false, String.class, false, ""));
            table.columns.add(new MetrixColumnDef(R.id.customer__key_account, "key_account", false, String.class, false, ""));
            table.columns.add(new MetrixColumnDef(R.id.customer__main_representative, "main_representative_id", false, String.class, false, ""));
            return new MetrixFormDef(table);
        }
		
		@Override
        protected String getCustomWhere() {
			// The id is always matched as a substring of the search text; for the name, text that
			// contains a space is split on whitespace and only the first two words are used.
			String handleInjection = mSearchCriteria.getText().toString();
			String[] splited = null;
			if (handleInjection.contains(" ")) {
				splited = handleInjection.split("\\s+");
				
			}
			String search = handleInjection;
			if (!MetrixStringHelper.isNullOrEmpty(handleInjection)) {
				//Replace " ' " with " '' "
				handleInjection = handleInjection.replaceAll("'", "''");
				search = "%" + handleInjection + "%";
			} else {
				search = "%";
			}
						
			StringBuilder builder = new StringBuilder();
			// Example: for "ab c" the result is (customer_crm_cust_info__customer_id like '%ab c%'
			// or customer_crm_cust_info__name like 'ab% c%'), so the name must start with "ab" and
			// contain " c" later.
			final String startWithComparator = " like '%s'";

			builder.append("(");
			builder.append("customer_crm_cust_info").append("__").append("customer_id")
					.append(String.format(startWithComparator, search));
			// Without a space the name uses search plus a trailing percent sign; empty text gives
			// '%' and '%%', which match every row.
			if (splited == null) {
				builder.append(" or ");
				builder.append("customer_crm_cust_info").append("__").append("name").append(" like '")
						.append(search).append("%'");
				builder.append(")");
			} else {
				// A trailing space leaves one word after the split, for example "ab " gives name
				// like 'ab%'.
				if (splited.length == 1) {
					builder.append(" or ");
					builder.append("customer_crm_cust_info").append("__").append("name").append(" like '")
							.append(splited[0].replaceAll("'", "''")).append("%'");
					builder.append(")");
				} else if (splited.length == 0) {
					builder.append(" or ");
					builder.append("customer_crm_cust_info").append("__").append("name").append(" like '")
							.append(search).append("%'");
					builder.append(")");
				} else {
					builder.append(" or ");
					builder.append("customer_crm_cust_info").append("__").append("name").append(" like '")
							.append(splited[0].replaceAll("'", "''")).append("%").append(" ")
							.append(splited[1].replaceAll("'", "''")).append("%'");
					builder.append(")");
				}
			}
			
			// The filter is appended directly after the closing parenthesis; the Main_Rep filter
			// is added only when a user exists and has a non-empty person_id.
			if (mSelectedFilterPosition == Main_Rep) {
				User currentUser = User.getUser();
				if (null != currentUser) {
					String mainRep = currentUser
							.get("person_id");
					if (!MetrixStringHelper.isNullOrEmpty(mainRep)) {
						builder.append("AND (");
						builder.append("customer_crm_cust_info").append("__").append("main_representative_id").append(" = '")
								.append(mainRep);
						builder.append("')");
					}
				}
			} else if (mSelectedFilterPosition == KEY_ACCOUNT) {
				builder.append("AND (");
				builder.append("customer_crm_cust_info").append("__").append("key_account").append(" = 'TRUE')");
			} else if (mSelectedFilterPosition == CUSTOMER) {
				builder.append("AND (");
				builder.append("customer_crm_cust_info").append("__").append("customer_category").append(" = '")
						.append("CUSTOMER");
				builder.append("')");
			} else if (mSelectedFilterPosition == PROSPECT) {
				builder.append("AND (");
				builder.append("customer_crm_cust_info").append("__").append("customer_category").append(" = '")
						.append("PROSPECT");
				builder.append("')");
			} else if (mSelectedFilterPosition == END_CUSTOMER) {
				builder.append("AND (");
				builder.append("customer_crm_cust_info").append("__").append("customer_category").append(" = '")
						.append("END_CUSTOMER");
				builder.append("')");
			}

			return builder.toString();
		}
		
        protected String getCustomOrder() {
            // Ordering by customer id keeps ids with the same first letter next to each other,
            // which the letter headers in customBindView depend on.
            return "customer_crm_cust_info" + "__" + "customer_id";
        }

		@Override
        protected void onDataLoaded() {
			// When lastActivity is set the saved scroll position is restored once, then cleared so
			// later reloads keep the current scroll.
			CustomerList.this.displayRowCount(getCount());
			if(lastActivity != null) {
				getListView().setSelectionFromTop(index, top);
				lastActivity = null;
			}
		}

		@Override
        protected void customBindView(View view, SparseArray<View> activityViews, Context context, Cursor cursor) {
			super.customBindView(view, activityViews, context, cursor);
			String customer_id = cursor.getString(cursor.getColumnIndex("customer_crm_cust_info" + "__" + "customer_id"));
			
			// key_account is read from crm_cust_info with a separate query for each bound row,
			// with quotes in the id doubled.
			String keyAccount = MetrixDatabaseManager.getFieldStringValue("crm_cust_info", "key_account", "customer_id" + "='" + (customer_id == null ? null : customer_id.replaceAll("'", "''")) + "'");
			TextView txtKeyAccount = (TextView) activityViews.get((R.id.customer__key_account));
			// Only the exact value TRUE makes the marker visible, with its text cleared; any other
			// value, empty or null hides it while keeping its space.
			if((!MetrixStringHelper.isNullOrEmpty(keyAccount)) && (keyAccount.equals("TRUE"))) {
				txtKeyAccount.setText("");
				txtKeyAccount.setVisibility(View.VISIBLE);
			} else {
				txtKeyAccount.setVisibility(View.INVISIBLE);
			}
			
			TextView customerCategory = (TextView) activityViews.get((R.id.customer__customer_category));
			try {
				// The stored category is replaced by its client display value; if the lookup
				// throws, the stack trace is printed and the raw value stays shown.
				String cusCat = IfsEnumeration.getClientValue("CustomerCategory", customerCategory.getText().toString());
				customerCategory.setText(cusCat);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			TextView tvCountry = (TextView) activityViews.get(R.id.customer__country);
			// The lower-cased country code is used as a drawable name; do is a Java keyword and
			// cannot be a resource name, so that code maps to dom.
			String code = tvCountry.getText().toString().toLowerCase();
			int countryLogoResource;
			if(code.equals("do")) {
				countryLogoResource = getResources().getIdentifier("dom", "drawable", getPackageName());
			} else {
				countryLogoResource = getResources().getIdentifier(code, "drawable", getPackageName());
			}
			
			tvCountry.setText("");
			// getIdentifier returns 0 when no drawable has that name, and then no background is
			// set although the code text is still cleared.
			if (countryLogoResource != 0) {
				tvCountry.setBackgroundResource(countryLogoResource);
			}

			TextView tvHeader = (TextView) activityViews.get(R.id.tv_header);
			// Example: for ids A10, A20, B05 in order, A10 shows header A, A20 hides it and B05
			// shows B.
			if (isFirstAccountOfLetter(customer_id, cursor)) {
				String header = customer_id.substring(0, 1).toUpperCase();
				tvHeader.setText(header);
				tvHeader.setVisibility(View.VISIBLE);
			} else {
				tvHeader.setText("");
				tvHeader.setVisibility(View.GONE);
			}
		}

		private boolean isFirstAccountOfLetter(String currentCustId, Cursor cursor) {
			boolean isFirst = false;
			// Moves the cursor back one row to read the previous id; being before the first row
			// means the current row is the first, which always gets a header.
			cursor.moveToPrevious();
			if (!cursor.isBeforeFirst()) {
				String lastCustId = cursor.getString(
						cursor.getColumnIndex("customer_crm_cust_info" + "__" + "customer_id"));
				String currentHeader = "";
				String lastHeader = "";
				// If either id is null or empty, both headers stay empty and compare equal, so no
				// header is shown.
				if (!MetrixStringHelper.isNullOrEmpty(currentCustId)
						&& !MetrixStringHelper.isNullOrEmpty(lastCustId)) {
					currentHeader = currentCustId.substring(0, 1).toUpperCase();
					lastHeader = lastCustId.substring(0, 1).toUpperCase();
				}
				// Both first letters are upper-cased, so ids differing only in the case of the
				// first letter share one header.
				if (!currentHeader.equals(lastHeader)) {
					isFirst = true;  
				}
			} else {
				isFirst = true;
			}
			return isFirst;
		}

	}

}
