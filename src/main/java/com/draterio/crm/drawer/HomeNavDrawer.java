/*
 * Runs the CRM companion dashboard: an expandable navigation drawer, counters for overdue and
 * upcoming business activities, and a list of today's activities. onCreate looks up the views,
 * then wires listeners, the drawer and the today adapter; onStart calls start() on that adapter,
 * recounts both cards, and requests calendar and storage permissions when they are missing. Drawer
 * clicks go through selectDrawerItem, which either puts a fragment in the container or starts an
 * activity for result, using the DrawerItem list built by initMenuItems. The title field is shared
 * by setTitle and the drawer toggle, so closing the drawer brings back the last page title.
 */
package com.draterio.crm.drawer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.crm.crmcompanion.BusinessActivityList;
import com.draterio.crm.crmcompanion.BusinessActivityPreview;
import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.draterio.crm.crmcompanion.CustomerList;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.system.DateTimeHelper;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Handles drawer child clicks, dashboard card clicks, and a touch-to-drag plus drop pair that
 * moves a view from its parent into a LinearLayout target.
 */
public class HomeNavDrawer extends CustomizableActivity implements ExpandableListView.OnChildClickListener, TextView.OnTouchListener, View.OnDragListener, View.OnClickListener {
	/**
	 * Intent extra key under which the overdue and upcoming card handlers pass a numeric filter
	 * value to BusinessActivityList.
	 */
	public static final String FILTER_BUSINESS_ACTIVITY = "FILTER_BUSINESS_ACTIVITY";

	/**
	 * Last title passed to setTitle; the drawer toggle shows it again when the drawer closes.
	 */
	private CharSequence title;
	/**
	 * Title shown while the drawer is open; it is assigned in onCreate before initDrawer creates
	 * the toggle that reads it.
	 */
	private CharSequence drawerTitle;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ExpandableListView mDrawerList;
	/**
	 * Group items behind the drawer adapter; selectDrawerItem indexes into it with adapter
	 * positions, which match because initMenuItems builds the adapter from this same list.
	 */
	private ArrayList<DrawerItem> mDrawerItems;
	private Resources mResources;
	private TodaysActivityListAdapter todaysActivityListadapter;
	private TextView textViewOverdueActivitiesCount;
	private TextView textViewUpcomingActivitiesCount;
	private FragmentManager mFragmentManager;
	private TextView textViewNoItemsFoundTodaysActivities;
	private CrmCompanionUtils crmCompanion;
	private Context context = this;

	/**
	 * Request code for both permission requests in onStart; it is never assigned, so it holds the
	 * int default 0.
	 */
	int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_drawer);

		mResources = getResources();
		// findViews must run first, because setListeners, initDrawer and setAdapters all
		// dereference the view fields it fills.
		this.findViews();
		this.setListeners();
		// Resets the static filter selection of both list screens to the first entry each time the
		// dashboard is created.
		BusinessActivityList.mSelectedFilterPosition = 0;
		CustomerList.mSelectedFilterPosition = 0;
		this.setTitle(mResources.getString(R.string.dashboard));
		drawerTitle = mResources.getString(R.string.CrmCompanion);
		crmCompanion = new CrmCompanionUtils();
		initDrawer();
		setAdapters();

		// Without the "Prerequisites" authorization a notice is shown, but the screen still loads,
		// because the dialog's button handler does nothing.
		if (!IfsMobileSecurity.getInstance().isActivityAuthorized("Prerequisites")) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.activity_prerequisites_not_granted)
					.setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
					.show();
		}

	}

	/**
	 * Positive-button handler for the prerequisites notice; its body is empty, so pressing the
	 * button only dismisses the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};


	@Override
	public void onBackPressed() {
		// Back first closes an open drawer. Otherwise the task moves to the background and the
		// dashboard finishes, so back leaves the app instead of returning to an earlier screen.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			moveTaskToBack(true);
			finish();
		}
	}

	private void setAdapters() {
		ListView listViewTodayActivity = (ListView) findViewById(R.id.listViewTodaysActivites);
		if (listViewTodayActivity != null) {
			// The list sits inside a scrolling parent: on press the parent is told not to
			// intercept, so the list scrolls itself, and on release interception is allowed again.
			listViewTodayActivity.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							v.getParent().requestDisallowInterceptTouchEvent(true);
							break;

						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
					// Forwards the event to the list's own handling, then returns true so the
					// parent never receives it.
					v.onTouchEvent(event);
					return true;
				}
			});
		}
		todaysActivityListadapter = new TodaysActivityListAdapter(this);
		listViewTodayActivity.setAdapter(todaysActivityListadapter);
		listViewTodayActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter returns a cursor positioned on the clicked row; columns are read by
				// their table__column alias.
				Cursor cursor = todaysActivityListadapter.getItem(position);
				String activityNo = cursor.getString(cursor.getColumnIndex("business_activity__activity_no"));
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("activity_no", activityNo);
				// Records the activity number as the current business_activity key and puts the
				// filter name in the public cache, then opens the preview in SELECT mode with the
				// same key map.
				MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", activityNo);
				MetrixPublicCache.instance.addItem("activity_no_Filter", "activity_no");
				Intent intent = MetrixActivityHelper.createActivityIntent(HomeNavDrawer.this, BusinessActivityPreview.class, MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(HomeNavDrawer.this, intent);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean result = false;
		// A press starts a drag that carries the touched view itself as local state and hides it;
		// onDrag reads that state back. Other actions are not consumed.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
			v.startDrag(null, shadowBuilder, v, 0);
			v.setVisibility(View.INVISIBLE);
			result = true;
		}
		return result;

	}

	@Override
	public boolean onDrag(View v, DragEvent e) {
		// On drop, moves the dragged view into the target layout
		if (e.getAction() == DragEvent.ACTION_DROP) {
			View view = (View) e.getLocalState();
			ViewGroup from = (ViewGroup) view.getParent();
			from.removeView(view);
			// The drop target is cast to LinearLayout, so this listener only works on LinearLayout
			// containers; any other type would throw ClassCastException on drop.
			LinearLayout to = (LinearLayout) v;
			to.addView(view);
			view.setVisibility(View.VISIBLE);
		}
		// Returns true for every drag event, including the start event, which the framework
		// requires before it will deliver the later drop event to this view.
		return true;
	}


	@Override
	public void onClick(View v) {
		// Ids not matched here, including the today card that also gets this listener, are passed
		// to CustomizableActivity.
		switch (v.getId()) {
			case R.id.dashboard__card_view_overdue_activities:
				onClickOverdueActivities();
				break;
			case R.id.dashboard__card_view_upcoming_activities:
				onClickUpcomingActivities();
				break;
			default:
				super.onClick(v);
				break;
		}
	}


	private void onClickUpcomingActivities() {
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
		// The upcoming card opens the activity list with filter value 3.
		intent.putExtra(FILTER_BUSINESS_ACTIVITY, 3);
		MetrixActivityHelper.startNewActivity(this, intent);
	}

	private void onClickOverdueActivities() {
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
		// The overdue card opens the activity list with filter value 2.
		intent.putExtra(FILTER_BUSINESS_ACTIVITY, 2);
		MetrixActivityHelper.startNewActivity(this, intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Counts and the today list are refreshed on every start, so returning from another screen
		// shows current numbers.
		if (IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessActivityManagement")) {
			todaysActivityListadapter.start();

			CrmCompanionUtils crmUtils = new CrmCompanionUtils();
			// Overdue Activities
			StringBuilder overdueActivitiesWhereStmt = new StringBuilder();
			// With S as the formatted start of today, this builds (start_date < 'S' AND objstate =
			// 'NotStarted') OR (start_date < 'S' AND objstate != 'Completed'), matching activities
			// that began before today and are not completed.
			overdueActivitiesWhereStmt.append("(").append("start_date");
			overdueActivitiesWhereStmt.append(" < \'").append(crmUtils.formatDateToCompare(crmUtils.getStartOfDay())).append("\' AND ");
			overdueActivitiesWhereStmt.append("objstate").append(" = \'").append("NotStarted").append("\')");
			overdueActivitiesWhereStmt.append(" OR (").append("start_date");
			overdueActivitiesWhereStmt.append(" < \'").append(crmUtils.formatDateToCompare(crmUtils.getStartOfDay())).append("\' AND ");
			overdueActivitiesWhereStmt.append("objstate").append(" != \'").append("Completed").append("\')");
			int overdueActivitiesCount = MetrixDatabaseManager.getCount("business_activity", overdueActivitiesWhereStmt.toString());
			textViewOverdueActivitiesCount.setText(Integer.toString(overdueActivitiesCount));

			// Upcomming Activities
			StringBuilder upcomingActivitiesWhereStmt = new StringBuilder();
			// With E and E7 as the formatted end of today and the end of the seven-day window,
			// this builds start_date BETWEEN 'E' AND 'E7' AND objstate != 'Completed'. BETWEEN
			// includes both ends.
			upcomingActivitiesWhereStmt.append("start_date");
			upcomingActivitiesWhereStmt.append(" BETWEEN \'").append(crmUtils.formatDateToCompare(crmUtils.getEndOfDay())).append("\' AND \'");
			upcomingActivitiesWhereStmt.append(crmUtils.formatDateToCompare(crmUtils.getEndOf7Days())).append("\' AND ");
			upcomingActivitiesWhereStmt.append("objstate").append(" != \'").append("Completed").append("\'");
			int upcomingActivitiesCount = MetrixDatabaseManager.getCount("business_activity", upcomingActivitiesWhereStmt.toString());
			textViewUpcomingActivitiesCount.setText(Integer.toString(upcomingActivitiesCount));
		}


		// Both calendar permissions are requested together when either one is missing. Because
		// this runs on every onStart, the request is issued again each time the screen starts
		// while a permission is still missing.
		if (CrmCompanionUtils.hasPermissions(mCurrentActivity.getApplicationContext(), Manifest.permission.WRITE_CALENDAR) == false ||
				CrmCompanionUtils.hasPermissions(mCurrentActivity.getApplicationContext(), Manifest.permission.READ_CALENDAR) == false) {

			ActivityCompat.requestPermissions(mCurrentActivity, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
					REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		}

		if (CrmCompanionUtils.hasPermissions(mCurrentActivity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			ActivityCompat.requestPermissions(mCurrentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		}
	}


	private void selectDrawerItem(Integer groupPosition, Integer childPosition, Bundle extras) {
		DrawerItem drawerItem = null;
		// A null childPosition means a group header was chosen rather than one of its children.
		if (childPosition != null) {
			drawerItem = mDrawerItems.get(groupPosition).getChild(childPosition);
		} else {
			drawerItem = mDrawerItems.get(groupPosition);
		}

		Class<? extends Activity> activityClass = drawerItem.getActivity();
		Class<? extends Fragment> fragmentClass = drawerItem.getFragment();
		// Extras passed by the caller take precedence over the item's own extras.
		extras = extras == null ? drawerItem.getExtras() : extras;

		// When an item defines both a fragment and an activity, only the fragment is used.
		if (fragmentClass != null) {
			try {
				Fragment fragment = fragmentClass.newInstance();
				fragment.setArguments(extras);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
				// commitAllowingStateLoss lets the swap go through even after the activity state
				// was saved, where a plain commit would throw.
				transaction.commitAllowingStateLoss();
				// The title changes only for fragment items; activity items leave it alone.
				this.setTitle(drawerItem.getActionBarTitle());
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else if (activityClass != null) {
			Intent intent = new Intent(this, activityClass);
			if (extras != null) {
				intent.putExtras(extras);
			}
			startActivityForResult(intent, drawerItem.getRequestCode());
		}

		// The drawer closes in every case, including items that define neither a fragment nor an
		// activity.
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	public void initDrawer() {
		initMenuItems();

		final ActionBar actionBar = getSupportActionBar();
		// Home-as-up makes the action bar home button show the drawer toggle, whose taps reach
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The built-in group indicator is removed; expand and collapse are handled in
		// onGroupIndicatorClick instead.
		mDrawerList.setGroupIndicator(null);
		mDrawerList.setVerticalScrollBarEnabled(false);
		mDrawerList.setHorizontalScrollBarEnabled(false);
		mDrawerList.setOnChildClickListener(this);

		// Each open or close swaps the action bar title and invalidates the options menu, so
		// onCreateOptionsMenu runs again and hides actions while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open_desc, R.string.drawer_close_desc) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(title);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(drawerTitle);
				supportInvalidateOptionsMenu();
			}
		};

		// syncState is posted so it runs after the layout has settled and the drawer's restored
		// open state is known.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	private void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer list is looked up inside the drawer layout, not the whole window.
		mDrawerList = (ExpandableListView) mDrawerLayout.findViewById(R.id.navigation_drawer);
		textViewOverdueActivitiesCount = (TextView) findViewById(R.id.overdue_activities_count);
		textViewUpcomingActivitiesCount = (TextView) findViewById(R.id.upcoming_activities_count);
		textViewNoItemsFoundTodaysActivities = (TextView) findViewById(R.id.no_items_todays_activity);
	}

	@Override
	protected void setListeners() {
		// The three dashboard cards only get click listeners when activity management is
		// authorized.
		if (IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessActivityManagement")) {
			findViewById(R.id.dashboard__card_view_today_activities).setOnClickListener(this);
			findViewById(R.id.dashboard__card_view_overdue_activities).setOnClickListener(this);
			findViewById(R.id.dashboard__card_view_upcoming_activities).setOnClickListener(this);

		}
	}

	public void initMenuItems() {
		// Each call builds a new item list and a new adapter, so any expand state held by the old
		// adapter is lost.
		mDrawerItems = new MenuItemList().getinitMenuItems(mResources);
		mDrawerList.setAdapter(new DrawerAdapter(this, mDrawerItems));
	}

	/**
	 * Overrides Activity.setTitle: it stores the title for the drawer toggle and writes it to the
	 * support action bar.
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// While the drawer is open the menu is not inflated but true is still returned, so the
		// action bar shows no actions.
		return !drawerOpen ?
				super.onCreateOptionsMenu(menu) :
				true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home button; all other items go to the base class.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its indicator after rotation or other configuration changes.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void onGroupClick(View view) {
		// The group position is read from the tag on the clicked view's first child. No child and
		// no extras are passed, so the item's own extras are used.
		int groupPosition = (Integer) ((ViewGroup) view).getChildAt(0).getTag();
		this.selectDrawerItem(groupPosition, null, null);
	}

	public void onGroupIndicatorClick(View view) {
		// Here the tag sits on the clicked indicator view itself.
		int groupPosition = (Integer) view.getTag();
		if (mDrawerList.isGroupExpanded(groupPosition)) {
			mDrawerList.collapseGroup(groupPosition);
		} else {
			// Before expanding, the menu items and adapter are rebuilt and the options menu is
			// invalidated, so the expanded group shows freshly built children.
			initMenuItems();
			supportInvalidateOptionsMenu();
			mDrawerList.expandGroup(groupPosition);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning true marks the click as handled.
		this.selectDrawerItem(groupPosition, childPosition, null);
		return true;
	}

	/**
	 * List adapter over customer_info_contact_comm rows. It maps five columns to views and turns
	 * each row's call icon into a dial action for that row's value.
	 */
	class FrequentContactsListAdapter extends CustomizableListAdapter {

		public FrequentContactsListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.frequent_contact_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			MetrixTableDef tableDef = new MetrixTableDef("customer_info_contact_comm", MetrixTransactionTypes.SELECT);
			tableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__person_id, "person_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.person_info__name, "name", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__customer_id, "customer_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__method_id, "method_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__value, "value", false, String.class, false, ""));

			return new MetrixFormDef(tableDef);
		}

		protected void customBindView(View view, final SparseArray<View> fieldMap, final Context context, Cursor cursor) {
			super.customBindView(view, fieldMap, context, cursor);

			// Held as final so the click listener reads this row's value text at click time.
			final TextView tvCommMethodValue = (TextView) fieldMap.get(R.id.comm_method__value);

			ImageView contactCall = (ImageView) fieldMap.get(R.id.contact__call);
			contactCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					crmCompanion.openPhoneDialler(tvCommMethodValue.getText().toString(), context);
				}
			});
		}

		@Override
		protected String getCustomWhere() {
			StringBuilder stmt = new StringBuilder();
			// Customer
			stmt.append("(");
			// Restricts rows to a single fixed customer_id.
			stmt.append("customer_id").append(" = \'").append("FR_AIRBUS").append("\'");
			stmt.append(")");

			return stmt.toString();
		}

		@Override
		protected String getCustomOrder() {
			// Sorts by the name column, in the same table__column alias form the adapter uses for
			// column names.
			return new StringBuilder().append("customer_info_contact_comm").append("__").append("name").toString();
		}
	}

	/**
	 * Lists business activities that start today and are not completed, showing each start time as
	 * a local time and each connection as a customer or lead name.
	 */
	class TodaysActivityListAdapter extends CustomizableListAdapter {

		CrmCompanionUtils crmUtils = new CrmCompanionUtils();

		public TodaysActivityListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.todays_activities_list_item);
		}

		public int getCount() {
			return super.getCount();
		}

		protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor) {
			super.customBindView(view, fieldMap, context, cursor);

			// The start date arrives as UI text. It is parsed back into a Date, shifted from UTC
			// to local time and shown as time only.
			TextView tvStartTime = (TextView) fieldMap.get(R.id.business_activity__start_date);
			String startDateString = tvStartTime.getText().toString();
			Date startDate = DateTimeHelper.convertDateTimeFromUIToDate(startDateString);
			Date startDateLocal = crmUtils.convertUTCtoLocal(startDate);
			tvStartTime.setText(crmUtils.formatTime(startDateLocal, getApplicationContext()));

			String custLeadID = cursor.getString(cursor.getColumnIndex("business_activity__connection_id"));
			String connectionType = cursor.getString(cursor.getColumnIndex("business_activity__connection_type"));
			// Quotes are doubled so the id cannot break out of the SQL literal
			String safeCustLeadID = custLeadID == null ? null : custLeadID.replace("'", "''");
			String name = "";
			// Customer and business lead connections are looked up in their own tables. Any other
			// type keeps an empty name, so the bound connection id text stays.
			if (connectionType.equals("CUSTOMER")) {
				name = MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id" + "=\'" + safeCustLeadID + "\'");
			} else if (connectionType.equals("BUSINESS_LEAD")) {
				name = MetrixDatabaseManager.getFieldStringValue("business_lead", "name", "lead_id" + "=\'" + safeCustLeadID + "\'");
			}

			TextView textviewCustomerLeadName = (TextView) fieldMap.get(R.id.business_activity__connection_id);
			// The bound id text is replaced only when the lookup returned a non-empty name.
			if (!name.equals("")) {
				textviewCustomerLeadName.setText(name);
			}
		}

		@Override
		protected MetrixFormDef defineForm() {
			MetrixTableDef tableDef = new MetrixTableDef("business_activity", MetrixTransactionTypes.SELECT);
			tableDef.columns.add(new MetrixColumnDef(R.id.business_activity__activity_no, "activity_no", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_activity__description, "description", false, String.class, false, ""));
			// The start date column is declared in UTC, matching the UTC-to-local conversion in
			// customBindView.
			tableDef.columns.add(new MetrixColumnDef(R.id.business_activity__start_date, "start_date", false, Date.class, TimeZone.getTimeZone("UTC"), ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_activity__customer_id, "connection_id", false, String.class, false, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.business_activity__connection_type, "connection_type", false, String.class, false, ""));

			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {
			StringBuilder stmt = new StringBuilder();
			// With S and E as the formatted start and end of today, this builds
			// business_activity__start_date BETWEEN 'S' AND 'E' AND objstate != 'Completed'.
			stmt.append("business_activity").append("__").append("start_date").append(" BETWEEN \'").append(crmUtils.formatDateToCompare(crmUtils.getStartOfDay())).append("\' AND \'");
			stmt.append(crmUtils.formatDateToCompare(crmUtils.getEndOfDay())).append("\' AND ");
			stmt.append("objstate").append(" != \'").append("Completed").append("\'");

			return stmt.toString();
		}

		@Override
		protected String getCustomOrder() {
			// Orders today's rows by their start_date alias.
			return new StringBuilder().append("business_activity").append("__").append("start_date").toString();
		}


		@Override
		protected void onDataLoaded() {
			// Shows the "no items" label when the loaded count is zero or less, and hides it
			// otherwise.
			int todaysActivitiesCount = getCount();
			if (todaysActivitiesCount <= 0) {
				textViewNoItemsFoundTodaysActivities.setVisibility(View.VISIBLE);
			} else {
				textViewNoItemsFoundTodaysActivities.setVisibility(View.GONE);
			}
		}
	}
}
