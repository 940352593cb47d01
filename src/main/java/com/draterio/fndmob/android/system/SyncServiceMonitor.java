/*
 * Runs the synchronization screen. Its Sync tab shows a newest-first timeline of sync events, and
 * its Ready, Sent and Error tabs list outgoing mm_message_out rows filtered by status. onCreate
 * restores any saved timeline and builds the tabs and lists. onStart binds the sync service and
 * onStop unbinds it, and on connection the binder is told to start initialization or a sync,
 * guarded by syncStarted. Status callbacks from the binder add timeline rows on the UI thread and
 * refresh tab counts. Long-pressing an error row stores its position, and the context menu then
 * corrects, resends or deletes that message.
 */
package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DataObjectDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.services.SyncService;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.services.MessageHandler;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class SyncServiceMonitor extends IfsActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = SyncServiceMonitor.class.getSimpleName();

	/**
	 * Static, so every instance shares it and getIsInitializing reads it. Only the TimelineEntry
	 * constructor changes it: it is set when an InitializationStarted entry is built and cleared
	 * for InitializationEnded or InitializationFailed.
	 */
	private static boolean mIsInitializing = false;
	/**
	 * Keys for the saved-state bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SYNC_STARTED = "sync_started";
	private static final String TIMELINE_ENTRIES = "timeline_entries";
	/**
	 * Intent extra keys written by getInitializationIntent and read in onCreate.
	 */
	private static final String DO_INIT_EXTRA = "do_initialization";
	private static final String DO_START_MAIN = "do_go_home";
	private boolean doInitialization;
	private boolean doStartMainActivity;
	/**
	 * Saved and restored across recreation so a recreated screen does not start a second run. It
	 * is volatile so a write made in the service callback is seen by later reads on other threads.
	 */
	private volatile boolean syncStarted;
	private SyncServiceConnection syncServiceConnection;
	/**
	 * Backing list of TimelineAdapter. The adapter inserts at index 0, so the list runs newest
	 * first. onSaveInstanceState writes it into the bundle.
	 */
	private List<TimelineEntry> timeline = new ArrayList<>();
	private TimelineAdapter adapter = null;

	/**
	 * Row counts shown in tab labels. Each populate method resets its count to 0 before counting
	 * rows.
	 */
	private int mReadyCount = 0;
	private int mSentCount = 0;
	private int mErrorCount = 0;
	private TabHost mTabHost;
	private TabHost.TabSpec mReady, mSent, mError;
	private ListView mListView;
	private SimpleAdapter mReadySimpleAdapter, mSentSimpleAdapter, mErrorSimpleAdapter;
	/**
	 * Position of the last long-pressed row in the error list. listItemClicked sets it, and
	 * onContextItemSelected uses it to fetch the row from mErrorSimpleAdapter.
	 */
	private int mSelectedPosition; 
	/**
	 * Keys and view ids handed to each SimpleAdapter. They pair by index, so the value under key i
	 * is bound to view i.
	 */
	private String[] mReadyFrom, mSentFrom, mErrorFrom;
	private int[] mReadyTo, mSentTo, mErrorTo;

	/**
	 * Check if the application is initializing or not
	 */
	public static boolean getIsInitializing() {
		return mIsInitializing;
	}
	
	/**
	 * Builds the intent that opens this screen in initialization mode. DO_INIT_EXTRA is always
	 * true. startMainActivity decides whether onInitializationEnded launches the application's
	 * initial activity before finishing.
	 */
	public static Intent getInitializationIntent(Activity fromActivity, boolean startMainActivity) {
		Intent intent = new Intent(fromActivity, SyncServiceMonitor.class);
		intent.putExtra(DO_INIT_EXTRA, true);
		intent.putExtra(DO_START_MAIN, startMainActivity);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Resources res = getResources();

		setContentView(R.layout.sync_monitor);

		// Both flags default to false, so a plain intent gives sync mode with no follow-up
		// activity.
		doInitialization = getIntent().getBooleanExtra(DO_INIT_EXTRA, false);
		doStartMainActivity = getIntent().getBooleanExtra(DO_START_MAIN, false);

		// On recreation, syncStarted is restored so onServiceConnected does not start another run,
		// and the saved timeline entries are copied back.
		if (savedInstanceState != null) {
			syncStarted = savedInstanceState.getBoolean(SYNC_STARTED);
			Parcelable[] parcelableArray = savedInstanceState.getParcelableArray(TIMELINE_ENTRIES);
			if (parcelableArray != null && parcelableArray.length > 0) {
				// getParcelableArray returns a Parcelable[], which cannot be cast to
				// TimelineEntry[]. System.arraycopy copies each element into a properly typed
				// array, checking each element's type at runtime.
				TimelineEntry[] timelineEntries = new TimelineEntry[parcelableArray.length]; 
				System.arraycopy(parcelableArray, 0, timelineEntries, 0, parcelableArray.length);
				timeline.addAll(Arrays.asList(timelineEntries));
			}
		}
		
		// Must run before the populate calls, because they set indicators on mReady, mSent and
		// mError, which addTabs creates.
		addTabs(res);

		populateReadyList();
		populateSentList();
		populateErrorList();

		// On each tab switch, the newly chosen list is re-queried by matching text in the tab tag.
		// Selecting the tab tagged "sync" matches none of the three tests, so no list is reloaded;
		// the indicator calls still run.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{

				if(mTabHost.getCurrentTabTag().toLowerCase().contains("ready"))
				{
					populateReadyList();
				}
				else if(mTabHost.getCurrentTabTag().toLowerCase().contains("sent"))
				{
					populateSentList();
				}
				else if(mTabHost.getCurrentTabTag().toLowerCase().contains("error"))
				{
					populateErrorList();
				}

				Resources res = getResources();

				mReady.setIndicator(getResources().getString(R.string.Ready) + " (" + mReadyCount + ")",res.getDrawable(R.drawable.tab_ready));
				mSent.setIndicator(getResources().getString(R.string.Sent) + " (" + mSentCount + ")",res.getDrawable(R.drawable.tab_sent));
				mError.setIndicator(getResources().getString(R.string.Error) + " (" + mErrorCount + ")",res.getDrawable(R.drawable.tab_error));
			}
		});

		// The adapter wraps the timeline list itself, so entries restored above show at once.
		adapter = new TimelineAdapter();
		ListView list = (ListView)findViewById(R.id.listview);
		list.setAdapter(adapter);

		// Index from the optional default_tab extra. addTabs adds Sync first, so 0 is Sync, 1
		// Ready, 2 Sent and 3 Error.
		int defaultTab = getIntent().getIntExtra("default_tab", 0);
		mTabHost.setCurrentTab(defaultTab);
		mCurrentActivity = this;
		
		// Created once per instance but bound only in onStart, so every start/stop cycle binds and
		// unbinds this same object.
		syncServiceConnection = new SyncServiceConnection();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The timeline is written only when it has entries. onCreate accepts a missing or empty
		// array to match.
		outState.putBoolean(SYNC_STARTED, syncStarted);
		if (timeline != null && timeline.size() > 0) {
			outState.putParcelableArray(TIMELINE_ENTRIES, timeline.toArray(new Parcelable[timeline.size()]));	
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * The tags given here are what the tab change listener matches on. The order of addTab calls
	 * fixes the tab indices that default_tab and updateCountOnTabs rely on.
	 */
	private void addTabs(Resources res) {
		// A TabHost found with findViewById needs setup() before tabs can be added.
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec specSync = mTabHost.newTabSpec("sync");
		specSync.setContent(R.id.table_layout);
		specSync.setIndicator(getResources().getString(R.string.Sync),res.getDrawable(R.drawable.tab_sync));

		mReady = mTabHost.newTabSpec("ready");
		mReady.setContent(R.id.ready_messages_layout);
		// The counts are still 0 at this point. The populate methods called afterwards update the
		// labels when rows are found.
		mReady.setIndicator(getResources().getString(R.string.Ready) + " (" + mReadyCount + ")",res.getDrawable(R.drawable.tab_ready));

		mSent = mTabHost.newTabSpec("sent");
		mSent.setContent(R.id.sent_messages_layout);
		mSent.setIndicator(getResources().getString(R.string.Sent) + " (" + mSentCount + ")",res.getDrawable(R.drawable.tab_sent));

		mError = mTabHost.newTabSpec("error");
		mError.setContent(R.id.error_messages_layout);
		mError.setIndicator(getResources().getString(R.string.Error) + " (" + mErrorCount + ")",res.getDrawable(R.drawable.tab_error));

		mTabHost.addTab(specSync);
		mTabHost.addTab(mReady);
		mTabHost.addTab(mSent);
		mTabHost.addTab(mError);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start. It sets the error list's click, long-click and context-menu
		// handling again.
		setListeners();

		helpText = getResources().getString(R.string.ScreenDescriptionSyncMonitor);

		// In initialization mode, a loading dialog covers the screen until a status callback or
		// onStop dismisses it.
		if (doInitialization) {
			mUIHelper.showLoadingDialog(getString(R.string.Initializing));
		}
		
		// Binding leads to onServiceConnected, which decides whether to start initialization, a
		// sync or nothing.
		SyncManager.bindSyncService(this, syncServiceConnection);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart, so the service is held only while the screen is started.
		SyncManager.unbindSyncService(this, syncServiceConnection);
		if (doInitialization) {
			mUIHelper.dismissLoadingDialog();
		}
	}

	@Override
	protected void setListeners() {
		// Only the error list gets long-click tracking and a context menu. The ready and sent
		// lists get neither.
		mListView = (ListView) findViewById(R.id.error_messages);
		mListView.setOnItemClickListener(this);

		listItemClicked();

		registerForContextMenu(mListView);
	}

	//Create contextual menu 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_system_monitor, menu);
	}

	//Hide Sync menu button
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Any sync item in the options menu is hidden on this screen, which starts sync through
		// its own service connection.
		MenuItem item = menu.findItem(R.id.system_menu_sync);
		if(item != null)
		{
			item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}		


	/**
	 * Looks up the row at mSelectedPosition in the error adapter, then acts on the chosen item.
	 * Correct opens CorrectErrorMessage, resend sets the row back to READY, and delete asks for
	 * confirmation first. The lists and counts are refreshed at the end; for delete this happens
	 * before the user answers, so deleteError refreshes again afterwards.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean onContextItemSelected(final MenuItem item) 
	{
		//Retrieve context menu values from the list
		Object listItem = mErrorSimpleAdapter.getItem(mSelectedPosition);
		HashMap<String, String> selectedItem = (HashMap<String, String>) listItem;
		// Keys use the mm_message_out.* names that populateErrorList stores in each row map.
		final int message_id = Integer.parseInt(selectedItem.get("mm_message_out.message_id"));
		String activityName = selectedItem.get("mm_message_out.activity_name");
		String transactionDesc = selectedItem.get("mm_message_out.transaction_desc");
		String transactionType = selectedItem.get("mm_message_out.transaction_type");
		String error_message = selectedItem.get("mm_message_out.error_message");
		final String table_name = selectedItem.get("mm_message_out.table_name");

		final int log_id;

		// metrix_log_id can be null in a row. In that case log_id is -1, which tells deleteError
		// to skip the transaction-log delete.
		if (selectedItem.get("mm_message_out.metrix_log_id") != null)
		{
			log_id = Integer.parseInt(selectedItem.get("mm_message_out.metrix_log_id"));
		}
		else
		{
			log_id = -1;
		}

		if(item.getItemId() == R.id.action_correct)
		{
			correctError(message_id, error_message, table_name, log_id);
		}

		else if(item.getItemId() == R.id.action_resend)
		{
			try{

				// Resend sets status to READY with a fresh modified time, so after the refresh
				// below the row appears under Ready instead of Error.
				ArrayList<DataField> updateFields = new ArrayList<DataField>();
				updateFields.add(new DataField("status",Global.MessageStatus.READY.toString()));
				updateFields.add(new DataField("modified_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format", true)));

				MetrixDatabaseManager.updateRow("mm_message_out", updateFields, "message_id=" + message_id);

				// A sync starts at once only when the connection is bound and the binder reports
				// status 0. Otherwise the row just waits in READY.
				if (syncServiceConnection.isBound() && syncServiceConnection.getBinder().getSyncStatus() == 0) {
					syncServiceConnection.getBinder().startSync();
				}
			}
			catch(Exception ex){
				LogManager.getInstance(this).error(ex.getMessage());
			}
		}

		else if(item.getItemId() == R.id.action_delete)
		{
			// Only the positive button deletes. The negative button just lets the dialog close.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						deleteError(message_id, table_name, log_id);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.DeleteTransactionWarning)).setPositiveButton(getString(R.string.Proceed), dialogClickListener)
			.setNegativeButton(getString(R.string.Cancel), dialogClickListener).show();
		}

		//Perform required refreshes.
		populateReadyList();
		populateSentList();
		populateErrorList();
		updateCountOnTabs();

		return true;
	}

	//Activity to correct an error message
	private void correctError(int message_id,String error_message, String table_name, int log_id)
	{
		// Passes the message id, the log id (-1 when none), the table name and the error text as
		// extras to CorrectErrorMessage.
		Intent intent = MetrixActivityHelper.createActivityIntent(this, CorrectErrorMessage.class);

		intent.putExtra("MESSAGE_ID", message_id);  		
		intent.putExtra("LOG_ID", log_id);
		intent.putExtra("TABLE_NAME", table_name);
		intent.putExtra("ERROR_MESSAGE", error_message);


		MetrixActivityHelper.startNewActivity(this, intent);
	}

	//Method to clear an error message
	private void deleteError(int message_id, String table_name, int log_id)
	{
		try
		{
			// The outgoing message is removed first. The log row, identified by table_name and
			// metrix_log_id, is removed only when a log id was present.
			MessageHandler.deleteMessage("mm_message_out", message_id);

			if (log_id != -1 )
			{		
				Hashtable<String, String> messageOutFields = new Hashtable<String, String>();

				messageOutFields.put("table_name", table_name);
				messageOutFields.put("metrix_log_id", Integer.toString(log_id)); 

				MessageHandler.deleteTransLog(messageOutFields);
			}

			// Needed because this runs from the dialog, after onContextItemSelected has already
			// done its own refresh.
			populateErrorList();
			updateCountOnTabs();
		}
		catch(Exception ex)
		{
			LogManager.getInstance(this).error(ex.getMessage());
		}	
	}

	//Method to set mSelectedPosition variable on long click of a row in the list
	private void listItemClicked()
	{
		// Returning false leaves the long click unconsumed, so the context menu registered in
		// setListeners still opens after the position is stored.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long arg3) {

				mSelectedPosition = position;
				return false;
			}
		});
	}

	//Populate ready messages list
	private void populateReadyList()
	{
		// The list is cleared first, so an empty result leaves it blank. The adapter, the key
		// arrays and the indicator are set only when the query returns at least one row.
		mReadyCount = 0;
		ListView listView = (ListView) findViewById(R.id.ready_messages);
		listView.setAdapter(null);

		String where = " where mm_message_out.status = '" + Global.MessageStatus.READY.toString()+"'";

		String sqlStatement = "select mm_message_out.message_id, mm_message_out.transaction_desc, mm_message_out.created_dttm, mm_message_out.transaction_type, mm_message_out.transaction_key_name, mm_message_out.transaction_key_id from mm_message_out" +  where;

		Cursor cursor = MetrixDatabaseManager.rawQuery(sqlStatement,null);

		if (cursor != null)
		{
			try
			{
				if(cursor.moveToFirst())
				{
					// The key mm_message_out.table_name carries the transaction description built
					// below, not a table name.
					mReadyTo = new int[] {R.id.mm_message_out__message_id,R.id.mm_message_out__table_name, R.id.mm_message_out__created_dttm, R.id.mm_message_out__transaction_type};
					mReadyFrom = new String[] {"mm_message_out.message_id", "mm_message_out.table_name", "mm_message_out.created_dttm", "mm_message_out.transaction_type"};

					List<HashMap<String, String>> table = new ArrayList<HashMap<String, String>>();

					while (!cursor.isAfterLast()) 
					{
						HashMap<String, String> row = new HashMap<String, String>();

						row.put(mReadyFrom[0], cursor.getString(0));

						String value = cursor.getString(1);

						if (MetrixStringHelper.isNullOrEmpty(value))
						{
							row.put(mReadyFrom[1], "");
						}
						else
						{
							value = value.toUpperCase();

							// Example: desc "task", key name "task_id" and key id "42" give "TASK
							// (task id 42)". If either key column is null, only "TASK" is shown.
							if(cursor.getString(4) != null && cursor.getString(5) != null)
							{
								value = value + " (" + cursor.getString(4).replace("_", " ") + " " + cursor.getString(5) + ")";
							}

							row.put(mReadyFrom[1], value);
						}

						row.put(mReadyFrom[2], cursor.getString(2));
						// A null transaction_type becomes an empty string; any other value is
						// upper-cased.
						row.put(mReadyFrom[3], cursor.getString(3) == null ? "" : cursor.getString(3).toUpperCase());

						mReadyCount += 1;

						table.add( row );
						cursor.moveToNext();
					}

					mReadySimpleAdapter = new SimpleAdapter(this, table, R.layout.message_list_item_ready, mReadyFrom, mReadyTo);

					listView.setAdapter(mReadySimpleAdapter);
					listView.setFocusable(true);
					listView.setFocusableInTouchMode(true);
					listView.requestFocus();
					listView.setSelection(0);

					mReady.setIndicator(getString(R.string.Ready) + " (" + mReadyCount + ")",getResources().getDrawable(R.drawable.tab_ready));
				}
			}
			catch(Exception ex)
			{
				// Any error is logged and the list keeps whatever was set before it. The finally
				// block closes the cursor in every case.
				LogManager.getInstance().error(ex.getMessage());
			} 
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	//Populate sent list
	private void populateSentList()
	{
		mSentCount = 0;
		ListView listView = (ListView) findViewById(R.id.sent_messages);
		listView.setAdapter(null);

		// Sent rows exclude messages that have an ERROR reply in mm_message_in linked through
		// related_message_id. The not-exists clause opens in where and is closed by subquery, so
		// the two strings only form valid SQL together.
		String where = " where mm_message_out.status = '" + Global.MessageStatus.SENT.toString()+"'" + " and not exists (select message_id from mm_message_in where mm_message_out.message_id = mm_message_in.related_message_id";
		String subquery = " and mm_message_in.status = '" + Global.MessageStatus.ERROR.toString()+"')";

		String sqlStatement = "select mm_message_out.message_id, mm_message_out.transaction_desc, mm_message_out.created_dttm, mm_message_out.transaction_type, mm_message_out.transaction_key_name, mm_message_out.transaction_key_id from mm_message_out" + where + subquery;

		Cursor cursor = MetrixDatabaseManager.rawQuery(sqlStatement,null);

		if (cursor != null)
		{
			try
			{
				if(cursor.moveToFirst())
				{
					// Five key/view pairs, but the loop puts no value under
					// mm_message_out.message.
					mSentTo = new int[] {R.id.mm_message_out__message_id, R.id.mm_message_out__table_name, R.id.mm_message_out__message, R.id.mm_message_out__created_dttm, R.id.mm_message_out__transaction_type};
					mSentFrom = new String[] {"mm_message_out.message_id", "mm_message_out.table_name", "mm_message_out.message", "mm_message_out.created_dttm", "mm_message_out.transaction_type"};

					List<HashMap<String, String>> table = new ArrayList<HashMap<String, String>>();

					while (!cursor.isAfterLast()) 
					{
						HashMap<String, String> row = new HashMap<String, String>();

						row.put(mSentFrom[0], cursor.getString(0));

						String value = cursor.getString(1);

						if (MetrixStringHelper.isNullOrEmpty(value))
						{
							row.put(mSentFrom[1], "");
						}
						else
						{
							value = value.toUpperCase();

							if(cursor.getString(4) != null && cursor.getString(5) != null)
							{
								value = value + " (" + cursor.getString(4).replace("_", " ") + " " + cursor.getString(5) + ")";
							}

							row.put(mSentFrom[1], value);
						}

						// Indices 3 and 4 are used because index 2 is the message key, which the
						// loop leaves without a value.
						row.put(mSentFrom[3], cursor.getString(2));
						row.put(mSentFrom[4], cursor.getString(3) == null ? "" : cursor.getString(3).toUpperCase());

						mSentCount += 1;

						table.add( row );
						cursor.moveToNext();
					}

					mSentSimpleAdapter = new SimpleAdapter(this, table, R.layout.message_list_item_sent, mSentFrom, mSentTo);

					listView.setAdapter(mSentSimpleAdapter);
					listView.setFocusable(true);
					listView.setFocusableInTouchMode(true);
					listView.requestFocus();
					listView.setSelection(0);

					mSent.setIndicator(getString(R.string.Sent) + " (" + mSentCount + ")",getResources().getDrawable(R.drawable.tab_sent));
				}
			}
			catch(Exception ex)
			{
				LogManager.getInstance().error(ex.getMessage());
			} 
			finally 
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	// Populate error message list
	private void populateErrorList()
	{
		mErrorCount = 0;
		ListView listView = (ListView) findViewById(R.id.error_messages);
		listView.setAdapter(null);

		StringBuilder sql = new StringBuilder();
		// The cursor indices read below follow this column order: 0 message_id, 1 metrix_log_id, 2
		// table_name, 3 error_message, 4 created_dttm, 5 transaction_type.
		sql.append("select msout.message_id, msout.metrix_log_id, msout.table_name, msout.error_message, msout.created_dttm, msout.transaction_type, msout.transaction_desc, msout.activity_name, msout.transaction_key_name, msout.transaction_key_id");
		sql.append(" from mm_message_out msout");
		sql.append(" where msout.status = '").append(Global.MessageStatus.ERROR.toString()).append("'");			

		Cursor cursor = MetrixDatabaseManager.rawQuery(sql.toString(), null);

		if (cursor != null)
		{				
			try
			{

				if(cursor.moveToFirst())
				{
					mErrorTo = new int[] {R.id.mm_message_out__message_id, R.id.mm_message_out__metrix_log_id,R.id.mm_message_out__table_name, R.id.mm_message_out__message, R.id.mm_message_out__created_dttm, R.id.mm_message_out__transaction_type, 
							R.id.mm_message_out__transaction_desc, R.id.mm_message_out__activity_name};
					mErrorFrom = new String[] {"mm_message_out.message_id", "mm_message_out.metrix_log_id", "mm_message_out.table_name", "mm_message_out.error_message", "mm_message_out.created_dttm", "mm_message_out.transaction_type",
							"mm_message_out.transaction_desc", "mm_message_out.activity_name"};

					List<HashMap<String, String>> table = new ArrayList<HashMap<String, String>>();

					while (!cursor.isAfterLast()) 
					{
						HashMap<String, String> row = new HashMap<String, String>();

						// Keys 0 to 5 map one-to-one onto the first six selected columns.
						row.put(mErrorFrom[0], cursor.getString(0));
						row.put(mErrorFrom[1], cursor.getString(1));
						row.put(mErrorFrom[2], cursor.getString(2));
						row.put(mErrorFrom[3], cursor.getString(3));
						row.put(mErrorFrom[4], cursor.getString(4));
						row.put(mErrorFrom[5], cursor.getString(5));

						String transactionType = cursor.getString(5) == null ? "" : cursor.getString(5).toLowerCase();
						// Example: "INSERT" becomes "Insert". A null or empty transaction_type
						// is left empty.
						if (transactionType.length() > 0)
							transactionType = transactionType.substring(0, 1).toUpperCase() + transactionType.substring(1);

						// The description key gets a built text rather than the stored column.
						// Example: type "INSERT" and table "work_order" give "Insert", the
						// FailedIn string, then "Work Order " with a trailing space from
						// getDisplayTable.
						row.put(mErrorFrom[6], transactionType + " " + getString(R.string.FailedIn) + " " + getDisplayTable(cursor.getString(2)));

						mErrorCount += 1;

						table.add( row );
						cursor.moveToNext();
					}


					mErrorSimpleAdapter = new SimpleAdapter(this, table, R.layout.message_list_item_error, mErrorFrom, mErrorTo);

					listView.setAdapter(mErrorSimpleAdapter);
					listView.setFocusable(true);
					listView.setFocusableInTouchMode(true);
					listView.requestFocus();
					listView.setSelection(0);

					mError.setIndicator(getString(R.string.Error) + " (" + mErrorCount + ")",getResources().getDrawable(R.drawable.tab_error));
				}
			}
			catch(Exception ex)
			{
				LogManager.getInstance().error(ex.getMessage());
			} 
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}					
		}
	}

	/**
	 * Turns underscores into spaces, upper-cases the first letter of each space-separated word,
	 * and appends a space after every word. For example, "work_order" becomes "Work Order " with a
	 * trailing space.
	 */
	private String getDisplayTable(String table){

		List<String> words = Arrays.asList(table.replace('_', ' ').split(" "));
		StringBuffer errorTable = new StringBuffer();

		for(String word : words){

			char[] stringArray = word.trim().toCharArray();
			stringArray[0] = Character.toUpperCase(stringArray[0]);
			word = new String(stringArray);

			errorTable.append(word).append(" ");
		}

		return errorTable.toString();
	}

	/**
	 * Update the number/count of Message Out objects on each Tab
	 */
	private void updateCountOnTabs()
	{
		// Loop indices 1 to 3 are the Ready, Sent and Error tab views, since Sync is index 0. Each
		// count uses the same conditions as the matching populate query. The title update goes
		// through runOnUiThread, which runs it at once when already on the UI thread.
		for(int i = 1; i < 4; i++)
		{
			String whereClause = "";
			String statusName = "";

			switch (i)
			{
			case 1: // Ready
				whereClause = "mm_message_out.status = '" + Global.MessageStatus.READY.toString()+"'";
				statusName = getString(R.string.Ready);							
				break;
			case 2: // Sent
				whereClause = "mm_message_out.status = '" + Global.MessageStatus.SENT.toString()+"'" + " and not exists (select message_id from mm_message_in where mm_message_out.message_id = mm_message_in.related_message_id and mm_message_in.status = '" + Global.MessageStatus.ERROR.toString()+"')";
				statusName = getString(R.string.Sent);					
				break;
			case 3: // Error
				whereClause = "mm_message_out.status = '" + Global.MessageStatus.ERROR.toString()+"'";
				statusName = getString(R.string.Error);	
				break;
			}

			// Edits the title TextView of the tab view that already exists. Only the text changes,
			// not the icon.
			final TextView title = (TextView)mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			final String theStatusName = statusName;
			final int count = MetrixDatabaseManager.getCount("mm_message_out", whereClause);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					title.setText(theStatusName + " (" + count + ")");									
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Caches the three TextViews of one sync_monitor_item row. It is stored as the row's tag, so a
	 * recycled row reuses it, and each getter looks its view up only on first use.
	 */
	class TimelineEntryWrapper {
		private TextView mDataType = null;
		private TextView mCreatedAt = null;
		private TextView mMessage = null;
		private View mRow = null;

		TimelineEntryWrapper(View row) {
			this.mRow = row;
		}
		/**
		 * The getters run first because mDataType, mCreatedAt and mMessage stay null until looked
		 * up. Error entries turn red and all others black, which also resets the colour on
		 * recycled rows.
		 */
		void populateFrom(TimelineEntry timelineEntry) {
			getDateType().setText(timelineEntry.mDatatype);
			getCreatedAt().setText(timelineEntry.mCreatedAt);
			getMessage().setText(timelineEntry.mMessage);

			if (timelineEntry.isError())
				mDataType.setTextColor(Color.RED);
			else
				mDataType.setTextColor(Color.BLACK);

			if (timelineEntry.isError())
				mCreatedAt.setTextColor(Color.RED);
			else
				mCreatedAt.setTextColor(Color.BLACK);

			if (timelineEntry.isError())
				mMessage.setTextColor(Color.RED);
			else
				mMessage.setTextColor(Color.BLACK);
		}

		TextView getDateType() {
			if (mDataType == null)
				mDataType = (TextView) this.mRow.findViewById(R.id.sync__datatype);
			return (mDataType);
		}

		TextView getCreatedAt() {
			if (mCreatedAt == null)
				mCreatedAt = (TextView) this.mRow.findViewById(R.id.sync__datetime);
			return (mCreatedAt);
		}

		TextView getMessage() {
			if (mMessage == null)
				mMessage = (TextView) this.mRow.findViewById(R.id.sync__message);
			return (mMessage);
		}
	}

	/**
	 * Backed by the activity's timeline list, so adapter.insert changes that same list and getView
	 * reads it by position.
	 */
	class TimelineAdapter extends ArrayAdapter<TimelineEntry> {
		TimelineAdapter() {
			super(SyncServiceMonitor.this, R.layout.sync_monitor_item, timeline);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			TimelineEntryWrapper wrapper;
			// A row is inflated only when no recycled view is offered. Otherwise its wrapper is
			// taken back from the tag.
			if (row == null) {
				LayoutInflater inflater=getLayoutInflater();
				row=inflater.inflate(R.layout.sync_monitor_item, parent, false);
				wrapper = new TimelineEntryWrapper(row);
				row.setTag(wrapper);
			}
			else {
				wrapper = (TimelineEntryWrapper)row.getTag();
			}
			TimelineEntry timelineEntry = timeline.get(position);
			wrapper.populateFrom(timelineEntry);
			return (row);
		}
	}

	/**
	 * Starts at most one run per instance, guarded by syncStarted. Initialization mode always
	 * starts initialization. Otherwise a sync starts only when the binder reports status 0; for
	 * any other status syncStarted stays false and the next connection tries again.
	 */
	private class SyncServiceConnection extends SyncManager.SyncServiceConnection {
		@Override
		protected void onServiceConnected(SyncService.SyncServiceBinder serviceBinder) {			
			if (!syncStarted) {
				if (doInitialization) {
					serviceBinder.startInitialization();
					syncStarted = true;
				}
				else if (serviceBinder.getSyncStatus() == 0) {
					serviceBinder.startSync();
					syncStarted = true;
				}
			}
		}

		@Override
		public void onSyncStatus(int syncStatus, @Nullable String activityName, int numRows) {
			switch (syncStatus) {
			case 1:
				addToTimeline(Global.ActivityType.SyncStarted, getString(R.string.SyncStarted));
				updateCountOnTabs();
				break;
			case 2:
				addToTimeline(Global.ActivityType.SyncEnded, getString(R.string.SyncEnded));
				if (doInitialization) {
					onInitializationEnded();
				}
				else {
					updateCountOnTabs();
				}
				break;
			case 4:
				addToTimeline(Global.ActivityType.Upload, getString(R.string.Upload));
				break;
			case 5:
				addToTimeline(Global.ActivityType.Upload, getString(R.string.NoMessagesToUpload));
				break;
			case 7:
				// getLabel swaps the logical object name for its display label when a definition
				// exists. numRows fills the count in the ReceivedData format string.
				addToTimeline(Global.ActivityType.Download, getString(R.string.ReceivedData, getLabel(activityName), numRows));
				break;
			case 8:
				mUIHelper.dismissLoadingDialog();
				addToTimeline(Global.ActivityType.Error, IfsHelper.formatSyncErrorMessage(activityName));
				break;
			case 9:
				addToTimeline(Global.ActivityType.Error, IfsHelper.formatSyncErrorMessage(activityName));
				mUIHelper.dismissLoadingDialog();
				break;
			case 10:
				addToTimeline(Global.ActivityType.Error, IfsHelper.formatSyncErrorMessage(activityName));
				mUIHelper.dismissLoadingDialog();
				break;
			case 11:
				addToTimeline(Global.ActivityType.Error, IfsHelper.formatSyncErrorMessage(activityName));
				mUIHelper.dismissLoadingDialog();
				break;
			case 12:
				addToTimeline(Global.ActivityType.InitializationStarted, getString(R.string.InitializationStarted));
				break;
			case 13:
				addToTimeline(Global.ActivityType.InitializationEnded, getString(R.string.InitializationEnded));
				mUIHelper.dismissLoadingDialog();
				break;
			case 14:
				// The failure text comes from activityName when it is non-empty; otherwise the
				// generic InitializationFailed string is used.
				if (TextUtils.isEmpty(activityName)) {
					addToTimeline(Global.ActivityType.InitializationFailed, getString(R.string.InitializationFailed));					
				}
				else {
					addToTimeline(Global.ActivityType.InitializationFailed, IfsHelper.formatSyncErrorMessage(activityName));					
				}
				mUIHelper.dismissLoadingDialog();
				break;
			case 15:
				addToTimeline(Global.ActivityType.InitializationRequested, getString(R.string.InitializationRequested));
				break;
			case 16:
				addToTimeline(Global.ActivityType.Information, IfsHelper.formatSyncErrorMessage(activityName));
				break;
			case 17:
				// The record count appears only when numRows is positive. Zero or less uses the
				// name-only message.
				if (numRows > 0) {
					addToTimeline(Global.ActivityType.Upload, getString(R.string.SentWithNameAndRecordCount, getLabel(activityName), numRows));
				}
				else {
					addToTimeline(Global.ActivityType.Upload, getString(R.string.SentWithName, getLabel(activityName)));
				}
				break;
			case 20:
				addToTimeline(Global.ActivityType.Information, getString(R.string.SendingInitializationRequest));
				break;
			case 21:
				mUIHelper.dismissLoadingDialog();
				break;
			case 22:
				addToTimeline(Global.ActivityType.Error, IfsHelper.formatSyncErrorMessage(activityName));
				mUIHelper.dismissLoadingDialog();
				break;
			}
		}

		/**
		 * Inserts at index 0 so the newest event is on top, stamped with the current local time in
		 * the device's medium localized format. Posting through runOnUiThread keeps adapter
		 * changes on the UI thread.
		 */
		private void addToTimeline(final Global.ActivityType activityType, final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.insert(new TimelineEntry(SyncServiceMonitor.this, activityType,
							LocalTime.now().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)),
							message), 0);
					adapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Returns the DatabaseDefinition label when the name is non-empty and a definition is
		 * found. Otherwise it returns the name unchanged, including null or empty.
		 */
		private String getLabel(String logicalName) {
			String objectLabel = logicalName;			
			if (!TextUtils.isEmpty(logicalName)) {
				DataObjectDefinition <AttributeDefinition> objDef = DatabaseDefinition.getInstance().getDataObjectDefinition(logicalName);
				if (objDef != null) {
					objectLabel = objDef.getLabel();
				}
			}
			return objectLabel;
		}

		/**
		 * In initialization mode the screen closes when sync ends. When doStartMainActivity is
		 * set, it first starts the application's initial activity with FLAG_ACTIVITY_CLEAR_TOP.
		 */
		private void onInitializationEnded() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (doStartMainActivity) {
						Intent intent = ((MobileApplication)getApplicationContext()).getInitialActivityIntent(SyncServiceMonitor.this);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					finish();			
				}
			});
		}
	}

	/**
	 * Public, static and Parcelable so entries can go into the saved-state bundle. mDatatype holds
	 * the localized label for the type, computed once when the entry is built.
	 */
	public static class TimelineEntry implements Parcelable {

		Global.ActivityType mType;
		String mDatatype = "";
		String mCreatedAt = "";
		String mMessage = "";

		TimelineEntry(Context ctx, Global.ActivityType type, String createdAt, String message) {
			mType = type;
			// A type with no case here keeps mDatatype as an empty string.
			switch (type) {
			case Upload:
				mDatatype = ctx.getString(R.string.Upload);
				break;
			case Download:
				mDatatype = ctx.getString(R.string.Download);
				break;
			case Information:
				mDatatype = ctx.getString(R.string.Information);
				break;
			case SyncStarted:
				mDatatype = ctx.getString(R.string.SyncStarted);
				break;
			case SyncEnded:
				mDatatype = ctx.getString(R.string.SyncEnded);
				break;
			case InitializationStarted:
				// Building an entry changes the static initializing flag, so the flag follows the
				// initialization entries added to the timeline.
				mIsInitializing = true;
				mDatatype = ctx.getString(R.string.InitializationStarted);
				break;
			case InitializationEnded:
				mIsInitializing = false;
				mDatatype = ctx.getString(R.string.InitializationEnded);
				break;
			case InitializationFailed:
				mIsInitializing = false;
				mDatatype = ctx.getString(R.string.InitializationFailed);
				break;
			case Error:
				mDatatype = ctx.getString(R.string.Error);
				break;
			case InitializationRequested:
				mDatatype = ctx.getString(R.string.InitializationRequested);
				break;
			}
			mCreatedAt = createdAt;
			mMessage = message;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them; changing one order
		 * without the other swaps the fields. mIsInitializing is not touched on this path.
		 */
		protected TimelineEntry(Parcel in) {
			mDatatype = in.readString();
			mCreatedAt = in.readString();
			mMessage = in.readString();
			mType = (Global.ActivityType) in.readSerializable();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mDatatype);
			dest.writeString(mCreatedAt);
			dest.writeString(mMessage);
			dest.writeSerializable(mType);
		}

		@Override
		public int describeContents() {
			// Nothing the entry writes includes file descriptors, so it reports 0.
			return 0;
		}

		/**
		 * Android uses CREATOR to rebuild entries from a Parcel, such as when onCreate reads the
		 * saved array.
		 */
		public static final Parcelable.Creator<TimelineEntry> CREATOR = new Parcelable.Creator<TimelineEntry>() {
		    @Override
		    public TimelineEntry createFromParcel(Parcel in) {
		        return new TimelineEntry(in);
		    }
		    
		    @Override
		    public TimelineEntry[] newArray(int size) {
		        return new TimelineEntry[size];
		    }
		};

		public boolean isError() {
			// InitializationFailed counts as an error here, so those entries are also drawn in
			// red.
			return mType == Global.ActivityType.Error || mType == Global.ActivityType.InitializationFailed;
		}
	}
}
