/*
 * Shows rows of the business_activity table as a filterable, searchable list on a screen with a
 * navigation drawer, and offers to bring in calendar changes when the screen opens. onCreate
 * installs BusinessActivityListAdapter, which builds its query from defineForm, getCustomWhere and
 * getCustomOrder and then fills each row in customBindView with looked-up names, status colours
 * and day headers. The static mSelectedFilterPosition is shared by the action-bar spinner and
 * getCustomWhere, and each spinner change calls reQuery. onCreate records where today's activities
 * begin in firstTodayPositionOn and foundToday, and onDataLoaded reads these to scroll there.
 * Tapping a row, or Accept in the calendar dialog, hands off to preview or update screens through
 * MetrixActivityHelper.
 */
package com.draterio.crm.crmcompanion;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.crm.crm_calendar.BusinessActivityItem;
import com.draterio.crm.crm_calendar.CrmCalendarManager;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.system.DateTimeHelper;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List of business activities.
 * Backbone of the business activity list is {@link BusinessActivityListAdapter} that is responsible
 * for customizing data returned from {@link MetrixFormDef} and displaying them in views defined 
 * through {@link CustomizableActivity}.
 */
public class BusinessActivityList extends CrmObjectList {

	/**
	 * Filter codes equal the positions in business_activity_spinner_list. The selected position is
	 * stored in mSelectedFilterPosition and compared with these codes in getCustomWhere, where 0
	 * (all) adds no date condition.
	 */
	public static final int ALL_ACTIVITIES = 0;
	public static final int TODAYS_ACTIVITIES = 1;
	public static final int OVERDUE_ACTIVITIES = 2;
	public static final int UPCOMING_ACTIVITIES = 3;
	/**
	 * Static, so the chosen filter outlives a single instance of this activity.
	 * onCreateOptionsMenu restores the spinner from it, and getCustomWhere reads it on every
	 * requery.
	 */
	public static int mSelectedFilterPosition = 0;
	private ListView list;
	private CrmCalendarManager calendarManager;
	/**
	 * Dialog that lists new calendar items. showPopUp builds it, and setListDialogAdapter
	 * dismisses it when no items are left.
	 */
	Dialog newItemsListDialog;
	ArrayList<BusinessActivityItem> newItems;
	int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS;
	/**
	 * Set once onDataLoaded has scrolled to today's first row or restored a saved position, so
	 * later reloads do not jump the list back to today.
	 */
	private boolean alreadyScrolled;
	/**
	 * Start-time text of the row most recently bound in customBindView. It is only used as a
	 * scratch value there.
	 */
	private String startDateString;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The adapter must be installed before the calendar checks below, because the update
		// branch calls getListAdapter().reQuery().
		setListAdapter(new BusinessActivityListAdapter(this));
		setListeners();
		setTitle(mResources.getString(R.string.activities));
		calendarManager = new CrmCalendarManager(getApplicationContext());
		alreadyScrolled = false;
		// Updated calendar items are offered before new ones. The dialog is shown without
		// blocking, so reQuery runs right away, not after the user answers.
		if (calendarManager.isCalendarUpdatedItemsAvailable(this)) {
			showAlertForCalendarUpdateItems();
			getListAdapter().reQuery();
		}
		if (calendarManager.isCalendarNewItemsAvailable(this)) {
			showAlertForCalendarNewItems();
		}
		// Only when lastActivity is null: scan activities in start_date order, the same order the
		// list uses, to find the first one dated today for the scroll in onDataLoaded. The scan
		// ignores the search text and the filter.
		if (lastActivity == null) {
			Cursor c = MetrixDatabaseManager
					.getRows(
							"business_activity",
							new String[] { "activity_no", "start_date" },
							null, "start_date");
			// On a fresh cursor, moveToNext lands on the first row. A false result means the table
			// is empty and the scan is skipped.
			boolean moveNext = c.moveToNext();
			if (moveNext) {
				c.moveToFirst();
				do {
					String date = c.getString(1);
					Date startDate = DateTimeHelper
							.convertDateTimeFromDBToDate(date);
					// At the first row dated today, its position is saved and the cursor is pushed
					// past the end (last, then next), so isAfterLast ends the loop. For example,
					// rows dated yesterday, today and today give position 1.
					if (isToday(startDate)) {
						firstTodayPositionOn = c.getPosition();
						c.moveToLast();
						c.moveToNext();
						foundToday = true;
					} else {
						c.moveToNext();
					}
				} while (!c.isAfterLast());
			}
			c.close();

		}

	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.business_activity_list;
	}

	/**
	 * Cursor position of today's first activity, found in onCreate. It stays 0 when none is found,
	 * in which case foundToday stays false and onDataLoaded does not use it.
	 */
	int firstTodayPositionOn = 0;
	private Boolean foundToday = false;

	@Override
	protected void findViews() {
	
		// The drawer views come from this screen's own layout ids. onCreateOptionsMenu uses them
		// to check whether the drawer is open.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_business_activities);
		mDrawerList = (ExpandableListView)mDrawerLayout.findViewById(R.id.navigation_drawer_business_activities);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// While the drawer is open no menu is inflated, so the filter spinner, New and Calendar
		// entries are hidden.
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		boolean onCreateOptionsMenu;
		if (!isDrawerOpen) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_new_item, menu);
			inflater.inflate(R.menu.menu_common_list, menu);
			// The FILTER_BUSINESS_ACTIVITY extra is applied after the saved static position, so a
			// non-zero extra wins. Either one is skipped when it is 0 (all activities).
			int filter = getIntent().getIntExtra("FILTER_BUSINESS_ACTIVITY", 0);
			Spinner spinner = (Spinner) menu.findItem(R.id.spinner).getActionView();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				spinner.setPopupBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);
			}

			SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(
					this, R.array.business_activity_spinner_list,
					R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(mSpinnerAdapter);
			if (mSelectedFilterPosition != BusinessActivityList.ALL_ACTIVITIES) {
				spinner.setSelection(mSelectedFilterPosition);
			}

			if (filter != BusinessActivityList.ALL_ACTIVITIES) {
				spinner.setSelection(filter);
			}

			// Each selection restyles the shown spinner text as a white, upper-case action-bar
			// label. It then stores the position in the static field and requeries, so
			// getCustomWhere rebuilds the date condition.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// The selected view may be null, so styling only happens when there is one;
					// the stored position and requery do not depend on it.
					CheckedTextView ctv = (CheckedTextView) view;
					if (ctv != null) {
						ctv.setTextAppearance(view.getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu);
						ctv.setText(ctv.getText().toString().toUpperCase(Locale.getDefault()));
						ctv.setTextColor(getResources().getColor(android.R.color.white));
					}
					mSelectedFilterPosition = position;
					
					getListAdapter().reQuery();

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			onCreateOptionsMenu = super.onCreateOptionsMenu(menu);
			// The calendar entry is added with no item id, so onOptionsItemSelected recognises it
			// by comparing its title with the action_calendar string.
			menu.add(R.string.action_calendar);
		} else {
			onCreateOptionsMenu = true;
		}
		return onCreateOptionsMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean mSelection = true;
		// The drawer toggle gets the item first. If it handles the item, nothing else runs and
		// true is returned.
		if (mDrawerToggle.onOptionsItemSelected(item)) {

		} else if (item.getTitle() != null && mResources.getString(R.string.action_calendar).contentEquals(item.getTitle())) {
			// Opens the device calendar at the current moment. It appends "time" and the current
			// epoch milliseconds to CalendarContract's content URI and sends an ACTION_VIEW
			// intent.
			long startMillis = System.currentTimeMillis();
			Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
			builder.appendPath("time");
			ContentUris.appendId(builder, startMillis);
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
			startActivity(intent);
		} else {
			switch (item.getItemId()) {
			case R.id.action_new:
				onAddAction();
				break;
			default:
				mSelection = super.onOptionsItemSelected(item);
			}
		}
		return mSelection;

	}

	/**
	 * Starts BusinessActivityUpdate and finishes this list. The calendar Accept button also comes
	 * through here, after it has set static fields on BusinessActivityUpdate.
	 */
	private void onAddAction() {
		MetrixActivityHelper.startNewActivityAndFinish(this, BusinessActivityUpdate.class);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	/**
	 * Asks whether calendar changes should be applied to activities. Yes calls
	 * updateCalendarChangesToActivity, No only dismisses. Any exception while building or showing
	 * the dialog is swallowed, so opening the list goes on.
	 */
	public void showAlertForCalendarUpdateItems() {

		try {
			new AlertDialog.Builder(this)
					.setTitle(R.string.calendar_dialog_title_update)
					.setMessage(R.string.calendar_dialog_message_update)
					.setPositiveButton(R.string.action_yes_dialog,
							new  DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									calendarManager
											.updateCalendarChangesToActivity(
													BusinessActivityList.this,
													BusinessActivityList.this);
								}
							})
					.setNegativeButton(R.string.action_no_dialog,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Same Yes/No prompt for new calendar items. Yes opens showPopUp with the list of items, and
	 * exceptions are swallowed here too.
	 */
	public void showAlertForCalendarNewItems() {

		try {
			new AlertDialog.Builder(this)
					.setTitle(R.string.calendar_dialog_title)
					.setMessage(R.string.calendar_dialog_message)
					.setPositiveButton(R.string.action_yes_dialog,
							new  DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showPopUp();
								}
							})
					.setNegativeButton(R.string.action_no_dialog,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Builds a cancelable dialog around view_calendar_list. The list field must be set before
	 * setListDialogAdapter runs, because that method puts its adapter on this ListView.
	 */
	private void showPopUp() {


		newItemsListDialog = new Dialog(this);
		newItemsListDialog.setTitle(R.string.calendar_list_dialog_title);
		newItemsListDialog.setCancelable(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_calendar_list, null, false);
		newItemsListDialog.setContentView(v);
		newItemsListDialog.setCancelable(true);
		list = (ListView) newItemsListDialog.findViewById(R.id.listview);
		setListDialogAdapter();

		newItemsListDialog.show();

	}

	/**
	 * Fetches the pending calendar items from the calendar manager and shows them. When none are
	 * returned, the dialog is dismissed. Discard calls this again, so the list is rebuilt after
	 * each discard.
	 */
	private void setListDialogAdapter() {
		newItems = calendarManager.updateCalendarChangesToActivity(this, this);

		if (!newItems.isEmpty()) {
			list.setAdapter(new CalActivityListAdapter(this, newItems));
		} else {
			newItemsListDialog.dismiss();
		}

	}

	/**
	 * Array adapter over calendar items. The layout resource is 0 because getView inflates
	 * view_activity_item_list_from_cal itself for each position.
	 */
	private class CalActivityListAdapter extends ArrayAdapter<BusinessActivityItem> {
		public CalActivityListAdapter(Context context, ArrayList<BusinessActivityItem> activityItem) {
			super(context, 0, activityItem);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is never reused, so each row's
			// buttons are bound to that row's own item.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.view_activity_item_list_from_cal, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvHeaderDate = (TextView) itemView.findViewById(R.id.tv_date_cal);
			viewHolder.tvActivityItemGUID = (TextView) itemView.findViewById(R.id.activity_item_guid_cal);
			viewHolder.tvStartDate = (TextView) itemView.findViewById(R.id.activity_start_date_cal);
			viewHolder.tvDescription = (TextView) itemView.findViewById(R.id.activity_description_cal);
			viewHolder.tvActivityType = (TextView) itemView.findViewById(R.id.activity_type_cal);
			viewHolder.tvResponsible = (TextView) itemView.findViewById(R.id.activity_responsible_cal);

			viewHolder.bAccept = (Button) itemView.findViewById(R.id.buttonAccept);
			// Button labels are fixed English strings set in code, not string resources.
			viewHolder.bAccept.setText("Accept");
			viewHolder.bDiscard = (Button) itemView.findViewById(R.id.buttonDiscard);
			viewHolder.bDiscard.setText("Discard");

			itemView.setTag(viewHolder);

			final BusinessActivityItem activityItem = getItem(position);

			Date startDate = DateTimeHelper.convertDateTimeFromDBToDate(activityItem.startDate);
			crmCompanion.convertUTCtoLocal(startDate);
			Format fromat = new SimpleDateFormat("dd MMM yyyy");
			try {
				// The header shows the start date as "dd MMM yyyy", converted with UTC as the time
				// zone. If the conversion throws, the header is hidden and the stack trace
				// printed, and the rest of the row is still filled.
				viewHolder.tvHeaderDate.setText(DateTimeHelper.convertDateTimeFromDBToUI(activityItem.startDate, fromat, TimeZone.getTimeZone("UTC")));
				viewHolder.tvHeaderDate.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				viewHolder.tvHeaderDate.setText("");
				viewHolder.tvHeaderDate.setVisibility(View.GONE);
				e.printStackTrace();

			}
			// The start time uses the device's 12- or 24-hour time format, also converted with UTC
			// as the time zone.
			DateFormat dateFormat = android.text.format.DateFormat
					.getTimeFormat(getApplicationContext());
			viewHolder.tvStartDate.setText(DateTimeHelper
					.convertDateTimeFromDBToUI(activityItem.startDate, dateFormat, TimeZone.getTimeZone("UTC")));
			viewHolder.tvDescription.setText(activityItem.description);
			viewHolder.bAccept.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Accept passes the item through static fields on BusinessActivityUpdate.
					// These must be set before onAddAction starts that screen and finishes this
					// one.
					BusinessActivityUpdate.isFromCalendar = true;
					BusinessActivityUpdate.calendarItem = activityItem;
					onAddAction();

				}
			});

			viewHolder.bDiscard.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Discard marks the item through setCalItemNotDirty, then rebuilds the dialog
					// list from the calendar manager.
					calendarManager.setCalItemNotDirty(getContext(), activityItem);
					setListDialogAdapter();
				}
			});

			return itemView;

		}

		/**
		 * Holds the row's views. It is stored as the row tag, but getView always inflates a new
		 * row and never reads the tag back.
		 */
		private class ViewHolder {

			TextView tvHeaderDate;
			TextView tvActivityItemGUID;
			TextView tvStartDate;
			TextView tvDescription;
			TextView tvActivityType;
			TextView tvResponsible;
			Button bAccept;
			Button bDiscard;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The adapter item is a cursor placed on the clicked row. Its columns are named
		// table__column, as elsewhere in this list.
		Cursor cursor = getListAdapter().getItem(position);
		String activityNo = cursor.getString(cursor.getColumnIndex("business_activity__activity_no"));
		// Saves the first visible position and its pixel offset from the list top, so onDataLoaded
		// can restore the scroll with setSelectionFromTop.
		index = getListView().getFirstVisiblePosition();
		v = getListView().getChildAt(0);
		top = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("activity_no", activityNo);
		// The activity key goes into the intent key map and also into MetrixCurrentKeysHelper and
		// MetrixPublicCache for the preview screen to read.
		MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", activityNo);
		MetrixPublicCache.instance.addItem("activity_no_Filter", "activity_no");
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys);
		// When the list was opened for a customer or a lead, that id and ConnectionType are passed
		// on, and Zoom.lastActivity is set to this class. getIntent().getExtras() is dereferenced
		// here, in onBackPressed and in getCustomWhere.
		if (!MetrixStringHelper.isNullOrEmpty(getIntent().getExtras().getString("customerId"))) {
			intent.putExtra("customerId", getIntent().getExtras().getString("customerId"));
			intent.putExtra("ConnectionType", getIntent().getExtras().getString("ConnectionType"));
			Zoom.lastActivity = this.getClass();
		} else if (!MetrixStringHelper.isNullOrEmpty(getIntent().getExtras().getString("leadId"))) {
			intent.putExtra("leadId", getIntent().getExtras().getString("leadId"));
			intent.putExtra("ConnectionType", getIntent().getExtras().getString("ConnectionType"));
			Zoom.lastActivity = this.getClass();
		}
		MetrixActivityHelper.startNewActivity(this, intent);

		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	/**
	 * Compares calendar days by formatting both dates as yyyyMMdd in the default time zone. For
	 * example, 02:00 and 23:30 on the start-of-day date from crmCompanion both count as today.
	 */
	public boolean isToday(Date currentStartDate) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		Date today = crmCompanion.getStartOfDay();
		return fmt.format(today).equals(fmt.format(currentStartDate));
	}

	@Override
	public void onBackPressed() {
		// In design mode the normal back behaviour applies.
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
			// Back returns to the customer or lead preview this list was opened for, selected with
			// SELECT keys. lastActivity is cleared first, so the next visit to the list scans for
			// today's activities again. Without either id, the default back behaviour applies.
			String customerId = getIntent().getExtras().getString("customerId");
			String leadId = getIntent().getExtras().getString("leadId");
			if (!MetrixStringHelper.isNullOrEmpty(customerId)) {
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("customer_id", customerId);
				lastActivity = null;
				Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class, MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else if (!MetrixStringHelper.isNullOrEmpty(leadId)) {
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("lead_id", leadId);
				lastActivity = null;
				Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * List adapter over business_activity. Its overrides supply the columns, filter and sort order
	 * of the query, and adjust each bound row and each completed load.
	 */
	class BusinessActivityListAdapter extends CustomizableListAdapter {

		public BusinessActivityListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.business_activity_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			// start_date is mapped twice: as plain text for the day header tv_date, and as a UTC
			// Date for the start-time field, which customBindView turns into local time. Columns
			// reach the cursor as business_activity__<column>.
			MetrixTableDef tableDef = new MetrixTableDef("business_activity",
					MetrixTransactionTypes.SELECT);
			tableDef.columns.add(new MetrixColumnDef(R.id.tv_date, "start_date",
					false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__activity_no, "activity_no", false,
					String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__description, "description", false,
					String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__start_date, "start_date", false,
					Date.class, TimeZone.getTimeZone("UTC"), ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__customer_id, "connection_id", false,
					String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__main_representative_id,
					"main_representative_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__activity_type, "activity_type",
					false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__objstate, "objstate", false,
					String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(
					R.id.business_activity__connection_type, "connection_type",
					false, String.class, false, ""));
			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {
			// The search text is matched against activity_no as a whole, and against description
			// as the whole text, the first word, or the first two words. For example, "call acme
			// corp" gives activity_no like '%call acme corp%%' or description like 'call% acme%'.
			// Empty text gives '%%' for both.
			String searchText = mSearchCriteria.getText().toString();
			String[] splited = null;
			
			// Splitting uses the raw text before quotes are doubled, so each word used below is
			// quote-doubled on its own.
			if (searchText.contains(" ")) {
				splited = searchText.split("\\s+");
			}

			if (MetrixStringHelper.isNullOrEmpty(searchText)) {
				searchText = "%";
			} else {
				// Single quotes are doubled so the text stays inside the SQL string literal.
				searchText = searchText.replaceAll("'", "''");
				searchText = "%" + searchText + "%";
			}			
			
			StringBuilder stmt = new StringBuilder();
			stmt.append("(");
			stmt.append("business_activity").append("__").append("activity_no")
			.append(" like '").append(searchText).append("%'");
			if (splited == null) {
				stmt.append(" or "); 
				stmt.append("business_activity").append("__").append("description")
					.append(" like '").append(searchText).append("%'");
				stmt.append(")");
			} else if(splited.length == 1) {
				stmt.append(" or "); 
				stmt.append("business_activity").append("__").append("description")
					.append(" like '").append(splited[0].replaceAll("'", "''")).append("%'"); 
					stmt.append(")");
			} else if(splited.length == 0) {
				stmt.append(" or "); 
				stmt.append("business_activity").append("__").append("description")
					.append(" like '").append(searchText).append("%'"); 
					stmt.append(")");	
			} else {
				stmt.append(" or ");
				stmt.append("business_activity").append("__").append("description")
					.append(" like '").append(splited[0].replaceAll("'", "''"))
					.append("%").append(" ").append(splited[1].replaceAll("'", "''")).append("%'");
			
				stmt.append(")");
			}
			
			
			String customerId = getIntent().getExtras().getString("customerId");
			String type = getIntent().getExtras().getString("ConnectionType");
			// With a customer id or lead id plus ConnectionType in the intent extras, rows are
			// limited to that connection. The values are quote-doubled through quoteLiteral.
			if (!MetrixStringHelper.isNullOrEmpty(customerId) & !MetrixStringHelper.isNullOrEmpty(type)) {
				stmt.append(" AND ((");
				stmt.append("connection_id").append("='")
						.append(quoteLiteral(customerId)).append("'");
				stmt.append(")");
				stmt.append(" AND (");
				stmt.append("connection_type").append("='")
						.append(quoteLiteral(type)).append("'");
				stmt.append("))");
			}

			String leadId = getIntent().getExtras().getString("leadId");
			if (!MetrixStringHelper.isNullOrEmpty(leadId) & !MetrixStringHelper.isNullOrEmpty(type)) {
				stmt.append(" AND ((");
				stmt.append("connection_id").append("='").append(quoteLiteral(leadId)).append("'");
				stmt.append(")");
				stmt.append(" AND (");
				stmt.append("connection_type").append("='").append(quoteLiteral(type)).append("'");
				stmt.append("))");
			}
			// Today: start_date between formatDateToCompare of the start and the end of today,
			// excluding rows whose objstate is Completed.
			if (mSelectedFilterPosition == BusinessActivityList.TODAYS_ACTIVITIES) {
				stmt.append(" AND ").append("business_activity")
						.append("__").append("start_date");
				stmt.append(" BETWEEN '")
						.append(crmCompanion.formatDateToCompare(crmCompanion.getStartOfDay()))
						.append("' AND '")
						.append(crmCompanion.formatDateToCompare(crmCompanion.getEndOfDay()))
						.append("' AND ");
				stmt.append("objstate").append(" != '").append("Completed")
						.append("'");

			} else if (mSelectedFilterPosition == BusinessActivityList.OVERDUE_ACTIVITIES) {
				// Overdue: start_date before the start of today, and objstate either NotStarted or
				// anything other than Completed.
				stmt.append(" AND ((").append("business_activity").append("__")
						.append("start_date");
				stmt.append(" < '")
						.append(crmCompanion.formatDateToCompare(crmCompanion.getStartOfDay()))
						.append("' AND ");
				stmt.append("business_activity").append("__").append("objstate")
						.append(" = '").append("NotStarted").append("')");
				stmt.append(" OR (").append("start_date");
				stmt.append(" < '")
						.append(crmCompanion.formatDateToCompare(crmCompanion.getStartOfDay()))
						.append("' AND ");
				stmt.append("objstate").append(" != '").append("Completed")
						.append("'))");

			} else if (mSelectedFilterPosition == BusinessActivityList.UPCOMING_ACTIVITIES) {
				// Upcoming: start_date from the end of today through getEndOf7Days, excluding
				// Completed rows.
				stmt.append(" AND (").append("business_activity").append("__")
						.append("start_date");
				stmt.append(" BETWEEN '")
						.append(crmCompanion.formatDateToCompare(crmCompanion.getEndOfDay()))
						.append("' AND '")
						.append(crmCompanion.formatDateToCompare(crmCompanion.getEndOf7Days()))
						.append("') AND ");
				stmt.append("objstate").append(" != '").append("Completed")
						.append("'");
			}

			return stmt.toString();
		}

		/**
		 * Doubles single quotes for values placed in SQL string literals in this adapter. Null is
		 * passed through as null.
		 */
		private String quoteLiteral(String value) {
			return value == null ? null : value.replace("'", "''");
		}

		@Override
		protected String getCustomOrder() {
			// Ascending start date keeps each day's rows together, which isFirstRecordOfDay relies
			// on for day headers. It also matches the order of the scan in onCreate.
			return "business_activity" + "__" + "start_date" + " ASC ";
		}

		@Override
		protected void onDataLoaded() {
			// After each load the row count is shown. Then the list scrolls once to today's first
			// activity, if onCreate found one.
			displayRowCount(getCount());
			boolean booleanValue = foundToday.booleanValue();
			if (!alreadyScrolled & booleanValue) {
				getListView().setSelection(firstTodayPositionOn);
				alreadyScrolled = true;
			}
			// When lastActivity is set, the position saved in onItemClick is restored after the
			// jump to today. lastActivity is then cleared, so this happens only once.
			if (CrmObjectList.lastActivity != null) {
				getListView().setSelectionFromTop(index, top);
				lastActivity = null;
				alreadyScrolled = true;
			}
		}

		@Override
		protected void customBindView(View view,
				SparseArray<View> fieldMap, Context context, Cursor cursor) {
			super.customBindView(view, fieldMap, context, cursor);

			// The status is read again from the table by activity_no instead of the cursor, and
			// sets the status bar colour: NotStarted grey, InProgress orange, Completed green.
			// Other states leave the background unchanged.
			String activityNo = cursor.getString(cursor.getColumnIndex("business_activity__activity_no"));
			String objState = MetrixDatabaseManager.getFieldStringValue("business_activity", "objstate", "activity_no='" + quoteLiteral(activityNo) + "'");
			TextView tvStatusBar = (TextView) fieldMap.get(R.id.business_activity__objstate);
			tvStatusBar.setText("");
			if (objState != null) {
				if (objState.equals("NotStarted")) {
					tvStatusBar.setBackgroundColor(BusinessActivityList.this.getResources().getColor(R.color.IfsGrayMedium));
				} else if (objState.equals("InProgress")) {
					tvStatusBar.setBackgroundColor(BusinessActivityList.this.getResources().getColor(R.color.IFSDarkOrange));
				} else if (objState.equals("Completed")) {
					tvStatusBar.setBackgroundColor(BusinessActivityList.this.getResources().getColor(R.color.IFSDarkGreen));
				}
			}

			// The start-time text already bound by the superclass is parsed back to a Date,
			// shifted from UTC to local time and formatted again with formatTime. The unshifted
			// startDate is also used for the day header below.
			TextView tvStartTime = (TextView) fieldMap.get(R.id.business_activity__start_date);
			startDateString = tvStartTime.getText().toString();
			
			Date startDate = DateTimeHelper.convertDateTimeFromUIToDate(startDateString);
			
			Date startDateLocal = crmCompanion.convertUTCtoLocal(startDate);
			tvStartTime.setText(crmCompanion.formatTime(startDateLocal,getApplicationContext()));		
			
			String custLeadID = cursor.getString(cursor.getColumnIndex("business_activity__connection_id"));
			String connectionType = cursor.getString(cursor.getColumnIndex("business_activity__connection_type"));

			String name = "";
			// connection_type chooses the lookup table: CUSTOMER reads customer_info,
			// BUSINESS_LEAD reads business_lead. For other types, or an empty name, the text bound
			// by the superclass stays.
			if (connectionType.equals("CUSTOMER")) {
				name = MetrixDatabaseManager.getFieldStringValue("customer_info", "name","customer_id='" + quoteLiteral(custLeadID) + "'");
			} else if (connectionType.equals("BUSINESS_LEAD")) {
				name = MetrixDatabaseManager.getFieldStringValue("business_lead", "name", "lead_id='" + quoteLiteral(custLeadID) + "'");
			}
			TextView tvCustLeadName = (TextView) fieldMap.get(R.id.business_activity__customer_id);
			if (!name.equals("")) {
				tvCustLeadName.setText(name);
			}

			String repID = cursor.getString(cursor.getColumnIndex("business_activity__main_representative_id"));
			// The representative's name from business_representative replaces the bound id.
			String repName = MetrixDatabaseManager.getFieldStringValue("business_representative", "name", "representative_id='" + quoteLiteral(repID) + "'");
			TextView tvRep = (TextView) fieldMap.get(R.id.business_activity__main_representative_id);
			tvRep.setText(repName);

			String activityType = cursor.getString(cursor.getColumnIndex("business_activity__activity_type"));
			// Only the first character of the activity type's description is shown, as a
			// one-letter badge. Rows without an activity type skip this step.
			String activityTypeDescription = MetrixDatabaseManager.getFieldStringValue("business_activity_type", "description", "activity_type='" + quoteLiteral(activityType) + "'");
			if (!MetrixStringHelper.isNullOrEmpty(activityType)) {
				TextView tvActivityType = (TextView) fieldMap.get(R.id.business_activity__activity_type);
				tvActivityType.setText(activityTypeDescription.substring(0, 1));
			}

			// The day header is shown only on the first row of each day. A ParseException hides
			// it.
			TextView tvHeaderDate = (TextView) fieldMap.get(R.id.tv_date);
			try {
				Date currentStartDate = startDate;
				if (isFirstRecordOfDay(currentStartDate, cursor)) {
					tvHeaderDate.setText(crmCompanion.formatDate(currentStartDate));
					tvHeaderDate.setVisibility(View.VISIBLE);
				} else {
					tvHeaderDate.setText("");
					tvHeaderDate.setVisibility(View.GONE);
				}
			} catch (ParseException e) {
				tvHeaderDate.setText("");
				tvHeaderDate.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}

		/**
		 * Moves the cursor back one row and compares that row's start_date with the current date
		 * by year, month and day in the default time zone. Before-first means this is the first
		 * row, which always gets a header. For example, rows at 09:00 and 14:00 on one day show a
		 * header only above 09:00. The cursor is left one row back.
		 */
		private boolean isFirstRecordOfDay(Date currentStartDate, Cursor cursor) throws ParseException {
			boolean isFirst;
			cursor.moveToPrevious();
			if (!cursor.isBeforeFirst()) {
				Date previousBusinessActivty = new Date();
				Date previousStartDate = previousBusinessActivty;
				previousStartDate = DateTimeHelper.convertDateTimeFromDBToDate(cursor.getString(cursor.getColumnIndex("business_activity__start_date")));
				GregorianCalendar dayOne = new GregorianCalendar();
				GregorianCalendar dayTwo = new GregorianCalendar();

				// When either date is null, both calendars keep the current time and compare as
				// the same day, so no header is shown.
				if (previousStartDate != null && currentStartDate != null) {
					dayOne.setTimeInMillis(currentStartDate.getTime());
					dayTwo.setTimeInMillis(previousStartDate.getTime());
				}
				if ((dayOne.get(Calendar.MONTH) == dayTwo.get(Calendar.MONTH))
						&& (dayOne.get(Calendar.DATE) == dayTwo
								.get(Calendar.DATE))
						&& (dayOne.get(Calendar.YEAR) == dayTwo
								.get(Calendar.YEAR))) {
					isFirst = false;
				} else {
					isFirst = true;
				}
			} else {
				isFirst = true;
			}
			return isFirst;
		}
	}

}
