/*
 * Shows business opportunities in a searchable list ordered by wanted delivery date, limited to
 * one customer when the customerId extra is set. onCreate scans the same table once to find the
 * first row dated today. The adapter's onDataLoaded scrolls to that row on the first load, or
 * restores the position saved in onItemClick when the screen comes back. Each bound row gets a
 * date header when it starts a new day or the run of undated rows, plus the customer name and the
 * client form of its state. Tapping a row opens its preview, and back goes to the customer preview
 * when a customer is set.
 */
package com.draterio.crm.crmcompanion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.system.DateTimeHelper;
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

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Business opportunity list. All customer opportunities can be viewed using the inbuilt search facility. 
 * Click on a opportunity in the table to open up its details in the BusinessOpportunityPreview.
 */

public class BusinessOpportunityList extends CrmObjectList {
	/**
	 * Set after the list has scrolled to today's first row, so later reloads keep the user's
	 * position.
	 */
	private boolean alreadyScrolled;
	/**
	 * True when the scan in onCreate found a row dated today; onDataLoaded reads it.
	 */
	private Boolean foundToday = false;
	/**
	 * Zero-based position of the first row dated today, in wanted_delivery_date order; stays 0
	 * when none is found.
	 */
	int firstTodayPositionOn = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new BusinessOpportunityListAdapter(this));
		setListeners();
		setTitle(mResources.getString(R.string.opportunities));
		this.alreadyScrolled = false;
		
		// The scan runs only when lastActivity is null, because in that case onDataLoaded restores
		// the saved index and top instead of jumping to today.
		if(lastActivity == null)
		{
			String table = "business_opportunity"; 
			String[] fields = new String[] { "opportunity_no","wanted_delivery_date"}; 
			String groupBy = null;
			String orderBy = "wanted_delivery_date";
			// Opened from a customer, the list holds only that customer's rows, and so does this count.
			String customerId = getIntent().getExtras().getString("customerId");
			Cursor cursor = MetrixStringHelper.isNullOrEmpty(customerId) ? MetrixDatabaseManager.getRows(table, fields, groupBy, orderBy)
					: MetrixDatabaseManager.rawQuery("select opportunity_no, wanted_delivery_date from business_opportunity where customer_id=? order by wanted_delivery_date", new String[] { customerId });
			// On a fresh cursor moveToNext lands on row 0 if any row exists; moveToFirst repeats
			// that before the loop starts.
			boolean cursorHasRows = cursor.moveToNext();
			if(cursorHasRows){	
				cursor.moveToFirst();
				do {
					String date = cursor.getString(1);
					if(!MetrixStringHelper.isNullOrEmpty(date))
					{
						Date startDate = DateTimeHelper.convertDateTimeFromDBToDate(date);
						if(isToday(startDate)){
							// The position counts rows in wanted_delivery_date order. It matches
							// the list only while getCustomOrder uses the same order and no search
							// term drops earlier rows.
							firstTodayPositionOn = cursor.getPosition();
							// Moving past the last row makes isAfterLast true and ends the loop,
							// so only the earliest row dated today is kept. Rows with an empty
							// date only advance.
							cursor.moveToLast();
							cursor.moveToNext();
							foundToday = true;
						} else {
							cursor.moveToNext();
						}
					}
					else 
					{
						cursor.moveToNext();
					}
				}while(!cursor.isAfterLast());
			}	
		}
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.business_opportunity_list;
	}

	@Override
	protected void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_business_opportunity_list);
		mDrawerList = (ExpandableListView)mDrawerLayout.findViewById(R.id.navigation_drawer_business_opportunity_list);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled;
		// While the navigation drawer is open, the new-item action is not inflated, and true is
		// still returned so a menu is shown.
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		if (!isDrawerOpen)
		{
			getMenuInflater().inflate(R.menu.menu_new_item, menu);
			handled = super.onCreateOptionsMenu(menu);	
		}
		else 
		{
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		// The drawer toggle sees the app-icon tap first; only items it does not consume reach the
		// switch.
		if (!mDrawerToggle.onOptionsItemSelected(item))
		{
			switch (item.getItemId()) {	
				case R.id.action_new:
					onAddAction();
					break;
				default:
					handled = super.onOptionsItemSelected(item);
					break;
			}
		}
		
		return handled;
	}

	private void onAddAction() {
		// The list is finished as the new-opportunity screen starts.
		MetrixActivityHelper.startNewActivityAndFinish(this, BusinessOpportunityUpdate.class);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
	
	public boolean isToday(Date currentStartDate) {
		// Comparing yyyyMMdd strings ignores the time of day: a row at 23:59 and the start of that
		// same day format to the same eight digits, so the row counts as today.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		Date today = crmCompanion.getStartOfDay();
		return fmt.format(today).equals(fmt.format(currentStartDate));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unused")
		Zoom zoom = null;
		// Saves the first visible row in index and its pixel offset below the list padding in top;
		// onDataLoaded hands both to setSelectionFromTop when lastActivity is set.
		index = getListView().getFirstVisiblePosition();
		
		v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop()-getListView().getPaddingTop();
		
		Cursor opportunityRow = (Cursor) getListAdapter().getItem(position);
		
		// pass the opportunity no of the selected opportunity to the BusinessOpportunityPreview screen
		int opportunityNoColumnIndex = opportunityRow.getColumnIndex("business_opportunity"+"__"+"opportunity_no");
		String opportunityNo = opportunityRow.getString(opportunityNoColumnIndex);
		
		HashMap<String, String> primaryKeys = new HashMap<String, String>();
		primaryKeys.put("opportunity_no", opportunityNo);
		
		//set keys in the keys helper for next transaction(screen)
		MetrixCurrentKeysHelper.setKeyValue("business_opportunity", "opportunity_no", opportunityNo);
		
		//add the key value to the public cache (for header printing)
		MetrixPublicCache.instance.addItem("opportunity_no_Filter", "opportunity_no");
		
		Class<?> screenToShow = BusinessOpportunityPreview.class;
		MetrixTransactionTypes transactionType = MetrixTransactionTypes.SELECT;
		Intent intent = MetrixActivityHelper.createActivityIntent(this, screenToShow, transactionType, primaryKeys);
		
		// When the list is scoped to a customer, the id is passed on to the preview, and
		// Zoom.lastActivity records this class.
		if( !MetrixStringHelper.isNullOrEmpty(getIntent().getExtras().getString("customerId")))
		{
			intent.putExtra("customerId", getIntent().getExtras().getString("customerId"));
			zoom = BusinessOpportunityPreview.zoom;
			Zoom.lastActivity = getClass();
		}
		
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
	
	@Override
	public void onBackPressed() {
		
		// In design mode the default back handling runs and the customer navigation is skipped.
		if (isInDesignMode()) {
			super.onBackPressed();
			return;
		}
			
		
		String customerId = getIntent().getExtras().getString("customerId");

		// Scoped to a customer: back opens that customer's preview, keyed by customer_id, with the
		// back animation.
		if ( !MetrixStringHelper.isNullOrEmpty(customerId))
		{
			HashMap<String, String> primaryKeys = new HashMap<String, String>();
			primaryKeys.put("customer_id", customerId);
			lastActivity =null;
			Class<?> screenToShow = CustomerPreview.class;
			MetrixTransactionTypes transactionType = MetrixTransactionTypes.SELECT;
			Intent intent = MetrixActivityHelper.createActivityIntent(this, screenToShow, transactionType, primaryKeys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
		else
			super.onBackPressed();

	}
	
	/**
	 * Supplies the columns, filter and order for the list cursor, then adjusts each bound row in
	 * customBindView.
	 */
	class BusinessOpportunityListAdapter extends CustomizableListAdapter {
		
		public BusinessOpportunityListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.business_opportunity_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {

			// wanted_delivery_date is defined twice: as plain text for the tv_date header view,
			// and as a Date in UTC for the row's date view, whose text customBindView parses back.
			MetrixTableDef table = new MetrixTableDef("business_opportunity", MetrixTransactionTypes.SELECT);
			table.columns.add(new MetrixColumnDef(R.id.tv_date, "wanted_delivery_date", false, String.class, false, ""));
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__opportunity_no, "opportunity_no", false, String.class, false, ""));
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__description, "description", false, String.class, false, ""));
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__customer_id, "customer_id", false, String.class, false, ""));
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__objstate, "objstate", false, String.class, false, ""));
			// The estimated value is bound as a double with a display-text label; customBindView
			// later rewrites it in plain notation.
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__est_opportunity_value, "est_opportunity_value", false, double.class, BusinessOpportunityList.this.getDisplayText(R.string.business_opportunity_est_opportunity_value)));
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__currency_code, "currency_code", false, String.class, false, ""));
			table.columns.add(new MetrixColumnDef(R.id.business_opportunity__wanted_delivery_date, "wanted_delivery_date", false, java.util.Date.class, java.util.TimeZone.getTimeZone("UTC"), ""));
			return new MetrixFormDef(table);
		}
		
		@Override
		protected String getCustomWhere() {
			
			// Builds the filter as literal SQL text, so single quotes in the search term and in
			// the customer id are doubled before they are inserted.
			String searchTerm = mSearchCriteria.getText().toString();

			String[] splited = null;
			// With a space, the term is also split on whitespace. Example: "big deal" gives
			// opportunity_no like '%big deal%%' or description like 'big% deal%', so the
			// description must start with the first word and contain the second one later. Without
			// a space, both columns use '%term%%'.
			if(searchTerm.contains(" "))
			{
			    splited = searchTerm.replaceAll("'", "''").split("\\s+");
			}
			
			if (MetrixStringHelper.isNullOrEmpty(searchTerm)) {
				// Empty text becomes '%', so both columns use like '%%', which matches every row
				// whose value is not null.
				searchTerm = "%";
			} else {
				// prepare the search term for safe query
				searchTerm = searchTerm.replaceAll("'", "''");
				searchTerm = "%" + searchTerm + "%";
			}

			StringBuilder stmt = new StringBuilder();

			stmt.append("(");
			stmt.append("business_opportunity").append("__").append("opportunity_no").append(" like '").append(searchTerm).append("%'");
			
			if (splited == null)
			{
				stmt.append(" or ");
				stmt.append("business_opportunity").append("__").append("description").append(" like '").append(searchTerm).append("%'");
				stmt.append(")");	
			}
			else if (splited.length == 1)
			{
				stmt.append(" or ");
				stmt.append("business_opportunity").append("__").append("description").append(" like '").append(splited[0]).append("%'");
				stmt.append(")");	
			} 
			else if (splited.length == 0)
			{
				stmt.append(" or ");
				stmt.append("business_opportunity").append("__").append("description").append(" like '").append(searchTerm).append("%'");
				stmt.append(")");	
			}
			else
			{
				stmt.append(" or ");
				stmt.append("business_opportunity").append("__").append("description").append(" like '").append(splited[0]).append("%").append(" ").append(splited[1]).append("%'");
				stmt.append(")");	
			}
			
			String customerId = getIntent().getExtras().getString("customerId");

			if ( !MetrixStringHelper.isNullOrEmpty(customerId))
			{
				// The customer condition is ANDed after the parenthesized search, so the or inside
				// the parentheses cannot widen it.
				stmt.append(" AND (");
				stmt.append("customer_id").append("='").append(customerId.replaceAll("'", "''")).append("'");
				stmt.append(")");
			}
			
			return stmt.toString();
		}
		
		@Override
		protected String getCustomOrder() {
			StringBuilder order = new StringBuilder();
			// Ascending wanted delivery date: the date headers in customBindView and the today
			// position from onCreate both depend on this order.
			order.append("business_opportunity").append("__").append("wanted_delivery_date").append(" ASC ");
			return order.toString();
		}
		
		@Override
		protected void onDataLoaded()
		{
			displayRowCount(getCount());
			boolean found = foundToday.booleanValue();	
			// Scrolls to today's first row only once, on the first load after one was found; later
			// reloads are left alone.
			if (!alreadyScrolled & found) {
				getListView().setSelection(firstTodayPositionOn);
				alreadyScrolled = true;
			}
			
			// Coming back from a preview restores the saved row and offset once, then clears
			// lastActivity so later loads do not jump back there.
			if (lastActivity != null) {
				getListView().setSelectionFromTop(index,top);
				lastActivity = null;
			}			
		}
		
		@Override
		protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor) {
			super.customBindView(view, fieldMap, context, cursor);
			
			TextView tvStartTime = (TextView)fieldMap.get(R.id.business_opportunity__wanted_delivery_date);
			TextView tvCustomerId = (TextView)fieldMap.get(R.id.business_opportunity__customer_id);
			TextView tvCustomerName = (TextView)fieldMap.get(R.id.business_opportunity__customer_name);
			
			// The date view already holds the UI-formatted text from the base binding; that text
			// is parsed back to a Date, and null means the row has no wanted delivery date.
			String startDateString = tvStartTime.getText().toString();
			Date startDate = DateTimeHelper.convertDateTimeFromUIToDate(startDateString);
			
			TextView tvHeaderDate = (TextView) fieldMap.get(R.id.tv_date);
							
			try {
				// Exactly one of the two header checks runs for each row, and each steps the
				// cursor back one row. Example: rows dated A, A, B, then two undated rows, get
				// headers on rows 0, 2 and 3.
				if(startDate!= null && isFirstRecordOfDay(startDate, cursor))
				{
					//Show current date in the header row
					tvHeaderDate.setText(crmCompanion.formatDate(startDate));
					tvHeaderDate.setVisibility(View.VISIBLE);	
				}
				else if(startDate == null && isFirstNoWantedDeliveryDate(cursor))
				{
					//Show No wanted delivery date in the header row
					tvHeaderDate.setText(getString(R.string.no_wanted_delivery_date));
					tvHeaderDate.setVisibility(View.VISIBLE);	
				}
				else
				{
					// hide the header row
					tvHeaderDate.setText("");
					tvHeaderDate.setVisibility(View.GONE);	
				}							    
			} catch (ParseException e) {
				tvHeaderDate.setText("");
				tvHeaderDate.setVisibility(View.GONE);
				e.printStackTrace();
			}
			
			//look up the customer name
			String customerName = MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='"+tvCustomerId.getText().toString().replaceAll("'", "''")+"'");
			tvCustomerName.setText(customerName);
			
			//show the estimated opportunity value in plain notation
			if(!cursor.isBeforeFirst())
			{
				cursor.moveToNext();
				TextView textViewEstOppValue=((TextView)fieldMap.get(R.id.business_opportunity__est_opportunity_value));
				Double estimatedValue = cursor.getDouble(cursor.getColumnIndex("business_opportunity__est_opportunity_value"));
				
				// toPlainString drops exponent notation: 1.5E7 is shown as 15000000.
				String estOppValue = BigDecimal.valueOf(estimatedValue).toPlainString();
				BigDecimal.valueOf(estimatedValue).round(new MathContext(2, RoundingMode.CEILING)); 
				
				textViewEstOppValue.setText(estOppValue);
			}			
			
			//convert state to client state
			TextView textViewState=((TextView)fieldMap.get(R.id.business_opportunity__objstate));
		    String currentState = textViewState.getText().toString();
		    
		    try
			{
		    	// Maps the stored state to its client display value; if the mapping throws, the
		    	// raw state is shown.
		    	textViewState.setText(IfsEnumeration.getClientValue("BusinessOpportunityStates", currentState));
			}
			catch (Exception e)
			{
				textViewState.setText(currentState);
			}		    
		}
		
		/**
		 * Compares the bound row's date with the previous row's date by year, month and day in the
		 * default calendar. Returns true for the list's first row and when the previous row's date
		 * is null. Leaves the cursor one row back, which customBindView relies on.
		 */
		private boolean isFirstRecordOfDay(Date currentStartDate, Cursor cursor) throws ParseException {
			boolean firstRecordOfDay = true;
			cursor.moveToPrevious();
			if(!cursor.isBeforeFirst())
			{
				Date previousStartDate = new Date();
				String previousVisitDateTime  = cursor.getString(cursor.getColumnIndex("business_opportunity__wanted_delivery_date"));
				previousStartDate = DateTimeHelper.convertDateTimeFromDBToDate(previousVisitDateTime);

				GregorianCalendar currentCal = new GregorianCalendar();
				GregorianCalendar previousCal = new GregorianCalendar();
				
				// Both calendars stay at the current time if either date is null; the check below
				// excludes the case where the previous date is null.
				if(previousStartDate != null && currentStartDate != null) {
					currentCal.setTimeInMillis(currentStartDate.getTime());
					previousCal.setTimeInMillis(previousStartDate.getTime());
				}
				
				// When the previous row has no parseable date, this row is the first of its day.
				if(previousStartDate != null &&
				   currentCal.get(GregorianCalendar.MONTH) == previousCal.get(GregorianCalendar.MONTH) &&
				   currentCal.get(GregorianCalendar.DATE) == previousCal.get(GregorianCalendar.DATE) &&
				   currentCal.get(GregorianCalendar.YEAR) == previousCal.get(GregorianCalendar.YEAR)) {
					// Example: a 09:00 row after a 17:00 row on the same day is not the first of
					// its day, so its header is hidden.
					firstRecordOfDay = false;
				}
			}
			return firstRecordOfDay;
		}
		
		/**
		 * Returns true for the list's first row, or when the previous row has a date, which marks
		 * where the run of undated rows starts. Also leaves the cursor one row back.
		 */
		private boolean isFirstNoWantedDeliveryDate(Cursor cursor) throws ParseException {
			boolean firstRecordOfDay = false;
			
			cursor.moveToPrevious();

			if(!cursor.isBeforeFirst())
			{
				Date previousStartDate = new Date();
				String previousVisitDateTime  = cursor.getString(cursor.getColumnIndex("business_opportunity__wanted_delivery_date"));
				previousStartDate = DateTimeHelper.convertDateTimeFromDBToDate(previousVisitDateTime);

				// the previous row still had a date, so this is the first row without one
				if(previousStartDate != null)
					firstRecordOfDay = true;
			}
			else
			{
				firstRecordOfDay = true;
			}
			return firstRecordOfDay;
		}
	}
}
