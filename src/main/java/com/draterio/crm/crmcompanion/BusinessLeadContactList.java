/*
 * Shows a searchable, name-sorted list of business lead contacts, with letter headers, a call
 * button on each row and an optional restriction to one lead passed in the "leadId" intent extra.
 * onCreate installs the inner adapter, which defines the queried columns, builds the WHERE clause
 * from the search box and binds each row. Tapping a row stores the contact's keys and opens its
 * preview, and Back returns to the lead's preview when a "leadId" is present. The index, top and
 * lastActivity fields carry the list's scroll position into onDataLoaded.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.HashMap;

public class BusinessLeadContactList extends CrmObjectList {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setListAdapter(new BusinessLeadContactListAdapter(this));
		setListeners();

		setTitle(mResources.getString(R.string.business_lead_contacts));
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.business_lead_contact_list;
	}

	@Override
	protected void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.business_lead_contact_list);
		mDrawerList = (ExpandableListView) mDrawerLayout.findViewById(R.id.navigation_drawer_business_lead_contact_list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The "new item" action is added only while the navigation drawer is closed; with the
		// drawer open the menu is left without it.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

		if (!drawerOpen) {

			// Inflate the menu; this adds items to the action bar if it
			// is present.
			getMenuInflater().inflate(R.menu.menu_new_item, menu);

			return super.onCreateOptionsMenu(menu);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the click first, so the home button opens or closes the drawer
		// instead of reaching the switch below.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_new:
			onAddAction();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void onAddAction() {
		// isNew is a static flag, so it must be set before the update screen starts for that
		// screen to see it.
		BusinessLeadContactUpdate.isNew = true;
		MetrixActivityHelper.startNewActivityAndFinish(this, BusinessLeadContactUpdate.class);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	/**
	 * Opens the preview of the clicked lead contact, remembering the current scroll position of the list.
	 *
	 * @param parent
	 *            AdapterView which triggered this event.
	 * @param view
	 *            View which was clicked.
	 * @param position
	 *            Position (index) of item in adapter.
	 * @param id
	 *            Id of item in adapter.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The first visible position and its pixel offset are saved for setSelectionFromTop in
		// onDataLoaded; for example, a first child at top 40 with padding 10 gives top 30, and an
		// empty list gives 0.
		index = getListView().getFirstVisiblePosition();

		v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();

		// The adapter item is the cursor moved to this row, and its columns are named
		// table__column, as defined in defineForm.
		final Cursor cursor = (Cursor) this.getListAdapter().getItem(position);

		final String lead_id = cursor.getString(cursor.getColumnIndex("business_lead_contact__lead_id"));
		final String contact_id = cursor.getString(cursor.getColumnIndex("business_lead_contact__contact_id"));

		final HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("lead_id", lead_id);
		keys.put("contact_id", contact_id);

		// The same two keys go both into the intent map and into the current-keys store under the
		// business_lead_contact table.
		MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "lead_id", lead_id);
		MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "contact_id", contact_id);

		MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");
		MetrixPublicCache.instance.addItem("contact_id_Filter", "contact_id");

		final Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactPreview.class, MetrixTransactionTypes.SELECT, keys);

		// zoom
		if (!MetrixStringHelper.isNullOrEmpty(getIntent().getExtras().getString("leadId"))) {
			intent.putExtra("leadId", getIntent().getExtras().getString("leadId"));

			BusinessLeadContactPreview.zoom.lastActivity = this.getClass();
		}

		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);

	}

	@Override
	public void onBackPressed() {
		// In design mode the normal Back behaviour is kept.
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
			// zoom
			final String leadId = getIntent().getExtras().getString("leadId");
			if (!MetrixStringHelper.isNullOrEmpty(leadId)) {
				final HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("lead_id", leadId);
				// Clearing lastActivity here means the saved scroll position is not restored by
				// onDataLoaded.
				lastActivity = null;
				final Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.SELECT, keys);

				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else {
				super.onBackPressed();
			}
		}
	};

	class BusinessLeadContactListAdapter extends CustomizableListAdapter {

		public BusinessLeadContactListAdapter(final CustomizableActivity activity) {
			super(activity, R.layout.business_lead_contact_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			// Five business_lead_contact columns are queried, each bound to the view with the
			// matching id in the item layout.
			final MetrixTableDef tableDef = new MetrixTableDef("business_lead_contact", MetrixTransactionTypes.SELECT);
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__lead_id, "lead_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__contact_id, "contact_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__name, "name", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__mobile, "mobile", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__phone, "phone", false, String.class, false, ""));

			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {

			// Grab the search criteria to use in LIKE filter
			String filter = mSearchCriteria.getText().toString();

			// The words are split out only when the text contains a space; otherwise split stays
			// null and the whole text is used.
			String split[] = null;
			if (filter.contains((" "))) {
				split = filter.split("\\s+");
			}

			// Build the SQL statement
			if (MetrixStringHelper.isNullOrEmpty(filter)) {
				filter = "%";
			} else {
				// Single quotes are doubled so the text stays inside its SQL string literal.
				filter = filter.replaceAll("'", "''");
				filter = "%" + filter + "%";
			}

			final StringBuilder stmt = new StringBuilder();
			stmt.append("(");

			// The lead id clause is a contains match on the whole text: an empty box gives like
			// '%%', which matches every non-null id.
			stmt.append("business_lead_contact").append("__").append("lead_id").append(" like '").append(filter).append("%'");

			if (split == null) {
				stmt.append(" or ");
				stmt.append("business_lead_contact").append("__").append("name").append(" like '").append(filter).append("%'");

				stmt.append(")");
			} else {
				// A single word arises from text such as "ann ", because split drops trailing
				// empty strings; the name must then start with "ann".
				if (split.length == 1) {
					stmt.append(" or ");
					stmt.append("business_lead_contact").append("__").append("name").append(" like '").append(split[0].replaceAll("'", "''")).append("%'");

					stmt.append(")");
				} else if (split.length == 0) {
					stmt.append(" or ");
					stmt.append("business_lead_contact").append("__").append("name").append(" like '").append(filter).append("%'");

					stmt.append(")");
				} else {
					// With two or more words only the first two are used: "ann smith jr" gives
					// name like 'ann% smith%', a prefix match on each word.
					stmt.append(" or ");
					stmt.append("business_lead_contact").append("__").append("name").append(" like '").append(split[0].replaceAll("'", "''")).append("%").append(" ").append(split[1].replaceAll("'", "''")).append("%'");

					stmt.append(")");
				}
			}

			// zoom
			final String leadId = getIntent().getExtras().getString("leadId");
			// In zoom mode the results are limited to the given lead, combined with AND after the
			// search clause.
			if (!MetrixStringHelper.isNullOrEmpty(leadId)) {
				stmt.append(" AND (");
				stmt.append("lead_id").append("='").append(leadId.replaceAll("'", "''")).append("'");
				stmt.append(")");
			}
			return stmt.toString();
		}

		@Override
		protected void customBindView(final View view, final SparseArray<View> fieldMap, final Context context, final Cursor cursor) {

			super.customBindView(view, fieldMap, context, cursor);

			final String leadId = cursor.getString(cursor.getColumnIndex("business_lead_contact__lead_id"));

			// The lead name is not in the row's columns, so it is looked up in business_lead by
			// this row's lead id, once for each bound row.
			final String leadName = MetrixDatabaseManager.getFieldStringValue("business_lead",
					"name",
					"lead_id='" + (leadId == null ? null : leadId.replaceAll("'", "''")) + "'");
			final TextView leadNameTextView = (TextView) fieldMap.get(R.id.business_lead__name);
			leadNameTextView.setText(leadName);

			// added to call the lead number from its list
			final String mobile = cursor.getString(cursor.getColumnIndex("business_lead_contact__mobile"));
			final String phone = cursor.getString(cursor.getColumnIndex("business_lead_contact__phone"));

			final ImageView tvContactCall = (ImageView) fieldMap.get(R.id.contact__call);
			final TextView leadMobileTextView = (TextView) fieldMap.get(R.id.business_lead_contact__mobile);
			final TextView leadPhoneTextView = (TextView) fieldMap.get(R.id.business_lead_contact__phone);
			// The mobile number is preferred for calling; the phone view is shown alongside it
			// only when a phone number exists.
			if (!MetrixStringHelper.isNullOrEmpty(mobile)) {

				tvContactCall.setVisibility(View.VISIBLE);
				leadMobileTextView.setVisibility(View.VISIBLE);
				leadPhoneTextView.setVisibility(MetrixStringHelper.isNullOrEmpty(phone) ? View.GONE : View.VISIBLE);
				// The listener captures this row's number, so each recycled view dials the number
				// of the row it currently shows.
				tvContactCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						crmCompanion.openPhoneDialler(mobile, BusinessLeadContactList.this);
					}
				});
			} else if (!MetrixStringHelper.isNullOrEmpty(phone)) {
				tvContactCall.setVisibility(View.VISIBLE);
				leadPhoneTextView.setVisibility(View.VISIBLE);
				tvContactCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						crmCompanion.openPhoneDialler(phone, BusinessLeadContactList.this);
					}
				});
			} else {
				// With no number at all, the call button and both number views are hidden.
				tvContactCall.setVisibility(View.GONE);
				leadMobileTextView.setVisibility(View.GONE);
				leadPhoneTextView.setVisibility(View.GONE);
			}

			final String leadContactName = cursor.getString(cursor.getColumnIndex("business_lead_contact__name"));

			final TextView tvHeader = (TextView) fieldMap.get(R.id.tv_header);
			// The letter header relies on getCustomOrder sorting by name, so rows with the same
			// first letter are adjacent and only the first of them shows it.
			if (isFirstAccountOfLetter(leadContactName, cursor) && !MetrixStringHelper.isNullOrEmpty(leadContactName)) {
				tvHeader.setText(leadContactName.substring(0, 1).toUpperCase());
				tvHeader.setVisibility(View.VISIBLE);
			} else {
				tvHeader.setText("");
				tvHeader.setVisibility(View.GONE);
			}
		}

		/**
		 * Method which holds true if the current contact name starts with a different letter than the previous cursor row
		 *
		 * @param currentLeadContactName
		 * @param cursor
		 * @return true/false
		 */
		private boolean isFirstAccountOfLetter(final String currentLeadContactName, final Cursor cursor) {
			boolean isFirst;
			// The shared cursor is moved back one row to read the previous name; on the first row
			// this lands before the first row, which counts as a new letter.
			cursor.moveToPrevious();
			if (!cursor.isBeforeFirst()) {
				// Extract the name of the previous contact
				final String previousLeadContactName = cursor.getString(cursor.getColumnIndex("business_lead_contact__name"));
				// Get the first letter of each contact
				String currentLetter = "";
				String previousLetter = "";
				// If either name is empty both letters stay "", which compare equal, so the result
				// is false.
				if (!MetrixStringHelper.isNullOrEmpty(currentLeadContactName) && !MetrixStringHelper.isNullOrEmpty(previousLeadContactName)) {
					currentLetter = currentLeadContactName.substring(0, 1).toUpperCase();
					previousLetter = previousLeadContactName.substring(0, 1).toUpperCase();
				}
				// Check to see if the letters are different
				if (!currentLetter.equals(previousLetter)) {
					isFirst = true;
				} else {
					isFirst = false;
				}
			} else {
				isFirst = true;
			}
			return isFirst;
		}

		@Override
		protected String getCustomOrder() {
			// Sorting by name is what keeps the letter headers grouped.
			return "business_lead_contact" + "__" + "name";
		}

		@Override
		protected void onDataLoaded() {
			displayRowCount(getCount());
			// The saved position is restored only when lastActivity is non-null, and it is then
			// cleared so later reloads keep the user's own scrolling.
			if (lastActivity != null) {
				getListView().setSelectionFromTop(index, top);
				lastActivity = null;
			}
		}

	}
}
