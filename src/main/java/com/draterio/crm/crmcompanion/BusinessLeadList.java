/*
 * Shows business leads from the business_lead table in a searchable list sorted by lead ID,
 * grouped under letter headers, with a country flag on each row. A tap on a row stores the lead ID
 * as the current key and opens BusinessLeadPreview, while the "new" action opens
 * BusinessLeadUpdate in add mode and finishes this list. The nested adapter builds the query from
 * the form definition, the search filter and the sort order, and binds each row. onItemClick saves
 * the scroll position in the fields index and top, and onDataLoaded restores it once after a
 * return.
 */
package com.draterio.crm.crmcompanion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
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
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.HashMap;

public class BusinessLeadList extends CrmObjectList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is set before the listeners and title, so the list is wired when they are
		// attached.
		setListAdapter(new BusinessLeadListAdapter(this));
		setListeners();
		setTitle(mResources.getString(R.string.business_leads));
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.business_lead_list;
	}

	@Override
	protected void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_business_lead_list);
		mDrawerList = (ExpandableListView) mDrawerLayout.findViewById(R.id.navigation_drawer_business_lead_list);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The "new" item is left out while the navigation drawer is open.
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		
		boolean retValue = true;
		if (!isDrawerOpen) {
			getMenuInflater().inflate(R.menu.menu_new_item, menu);
			retValue = super.onCreateOptionsMenu(menu);
		}
		return retValue;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		// The drawer toggle handles the item first; other items are handled only when it returns
		// false.
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.action_new:
					onAddAction();
					break;
				default:
					retValue = super.onOptionsItemSelected(item);
					break;
			}
		}
		return retValue;
	}
	
	private void onAddAction() {
		// BusinessLeadUpdate reads this static flag, so it must be set before that activity
		// starts.
		BusinessLeadUpdate.isNew = true;
		MetrixActivityHelper.startNewActivityAndFinish(this, BusinessLeadUpdate.class);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Remember the scroll position so the list can be restored on return
		index = getListView().getFirstVisiblePosition();
		v = getListView().getChildAt(0);
		// The offset of the first visible child from the list's top padding is saved, or 0 if no
		// child is shown, so setSelectionFromTop can restore the exact scroll.
		top = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();

		// The adapter item is the cursor moved to the tapped row, and its columns are aliased as
		// table__column.
		Cursor c = (Cursor)getListAdapter().getItem(position);
		
		String lead_id = c.getString(c.getColumnIndex("business_lead__lead_id"));

		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("lead_id", lead_id);
		
		// The lead ID goes both into the current-key store and into the intent keys given to the
		// preview screen.
		MetrixCurrentKeysHelper.setKeyValue("business_lead", "lead_id", lead_id);
		MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");
		
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
	
	class BusinessLeadListAdapter extends CustomizableListAdapter {

		public BusinessLeadListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.business_lead_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			// The three columns are bound to the row views with matching IDs, and the query
			// aliases them as business_lead__lead_id and so on.
			MetrixTableDef tableDef = new MetrixTableDef("business_lead", MetrixTransactionTypes.SELECT);
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead__lead_id, "lead_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead__name, "name", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead__country, "country", false, String.class, false, ""));
			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {
			String filterValue = mSearchCriteria.getText().toString();
			String[] splitFilterValue = null;
			// The split runs on the raw text, before quotes are doubled, so each piece is escaped
			// on its own below.
			if (filterValue.contains(" ")) {
				splitFilterValue = filterValue.split("\\s+");
			}
			String filterStmt = null;
			if (!TextUtils.isEmpty(filterValue)) {
				// Single quotes are doubled so the text stays inside the SQL string literal.
				filterValue = filterValue.replaceAll("'", "''");
				StringBuilder filter = new StringBuilder();
				filter.append("(");
				filter.append("business_lead").append("__").append("lead_id").append(" like '").append(filterValue).append("%'");
				if (splitFilterValue == null) {
					filter.append(" or ");
					filter.append("business_lead").append("__").append("name").append(" like '").append(filterValue).append("%'");
					filter.append(")");
				} else if (splitFilterValue.length == 1) {
					filter.append(" or ");
					filter.append("business_lead").append("__").append("name").append(" like '").append(splitFilterValue[0].replaceAll("'", "''")).append("%'");
					filter.append(")");
				} else if (splitFilterValue.length == 0) {
					filter.append(" or ");
					filter.append("business_lead").append("__").append("name").append(" like '").append(filterValue).append("%'");
					filter.append(")");
				} else {
					filter.append(" or ");
					filter.append("business_lead").append("__").append("name").append(" like '").append(splitFilterValue[0].replaceAll("'", "''")).append("%")
																			.append(" ").append(splitFilterValue[1].replaceAll("'", "''")).append("%'");
					filter.append(")");
				}
				filterStmt = filter.toString();	
			}
			return filterStmt;
		}
		
		@Override
		protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor) {
			super.customBindView(view, fieldMap, context, cursor);
			
			String leadId = cursor.getString(cursor.getColumnIndex("business_lead__lead_id"));
			
			TextView countryTextView = (TextView)fieldMap.get(R.id.business_lead__country);		
			// The country value is lower-cased and used as a drawable name. getIdentifier returns
			// 0 when no such drawable exists, and "do" is looked up as "dom".
			String isoCountryCode = countryTextView.getText().toString().toLowerCase();
			int id;
			if (isoCountryCode.equals("do")) {
				id = getResources().getIdentifier("dom", "drawable", getPackageName());
			} else {
				id = getResources().getIdentifier(isoCountryCode, "drawable", getPackageName());
			}			
			// The text is cleared so only the flag shows, and the background is set to 0 when no
			// flag is found, so a reused row does not keep an earlier flag.
			countryTextView.setText("");
			if(id != 0) {
				countryTextView.setBackgroundResource(id);
			} else {
				countryTextView.setBackgroundResource(0);
			}

			TextView tvHeader = (TextView) fieldMap.get(R.id.tv_header);

			// Rows are sorted by lead ID, so a header showing the upper-cased first letter appears
			// only on the first row of each letter.
			if (isFirstAccountOfLetter(leadId, cursor)) {
				tvHeader.setText(leadId.substring(0, 1).toUpperCase());
				tvHeader.setVisibility(View.VISIBLE);
			} else {
				tvHeader.setText("");
				tvHeader.setVisibility(View.GONE);
			}
		}

		private boolean isFirstAccountOfLetter(String currentCustId, Cursor cursor) {

			boolean isFirst;
			// This moves the cursor back one row. The current row's lead ID was already read by
			// the caller. Before the first row there is no previous row, so that row always gets a
			// header.
			cursor.moveToPrevious();

			if (cursor.isBeforeFirst()) {
				isFirst = true;
			} else {
				String previousCustId = cursor.getString(cursor.getColumnIndex("business_lead__lead_id"));

				String letter1 = "";
				String letter2 = "";

				// If either ID is null or empty, both letters stay "", so they compare equal and
				// no header is shown.
				if (!MetrixStringHelper.isNullOrEmpty(currentCustId) && !MetrixStringHelper.isNullOrEmpty(previousCustId)) {
					letter1 = currentCustId.substring(0, 1).toUpperCase();
					letter2 = previousCustId.substring(0, 1).toUpperCase();
				}

				if (!letter1.equals(letter2)) {
					isFirst = true;
				} else
					isFirst = false;
			}

			return isFirst;
		}
		
		@Override
		protected String getCustomOrder() {
			// Sorting on the lead ID alias keeps rows with the same first letter together, which
			// the letter headers rely on.
			return "business_lead" + "__" + "lead_id";
		}
		
		@Override
		protected void onDataLoaded() {
			displayRowCount(getCount());
			// lastActivity is cleared after the scroll restore, so later reloads do not jump back
			// to the saved position.
			if (lastActivity != null) {
				getListView().setSelectionFromTop(index, top);
				lastActivity = null;
			}
		}
	}
}
