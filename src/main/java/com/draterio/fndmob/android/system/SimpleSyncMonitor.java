package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DataObjectDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.services.SyncService;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * An IFS Activity / Dialog from where it is possible to start synchronization from.
 * This activity displays an indeterminate progress that doesn't show specific progress.
 * 
 */
public class SimpleSyncMonitor extends IfsActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The descriptive counts below are per file; the fields here hold per-window state that is
	 * rebuilt in onCreate.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = SimpleSyncMonitor.class.getSimpleName();
	/**
	 * Absent extra reads as false, so a plain intent opens the window for an ordinary sync.
	 */
	private static final String DO_INIT_EXTRA = "do_initialization";
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private ArrayList<HashMap<String, String>> messages;
	private SimpleAdapter adapter;
	private SyncManager.SyncServiceConnection syncServiceConnection;
	private boolean doInitialization;
	
	/**
	 * Returns an intent for explicit activation of {@link SimpleSyncMonitor}
	 * as a synchronization with initialization window.
	 * <p>
	 * Synchronization is immediately started when the window is revealed.
	 * 
	 * @param fromActivity - the activity starting the window
	 * @return an {@link Intent} instance
	 */
	public static Intent getInitializationIntent(Activity fromActivity) {
		Intent intent = new Intent(fromActivity, SimpleSyncMonitor.class);
		intent.putExtra(DO_INIT_EXTRA, true);
		return intent;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before the connection is created, because its callbacks decide between
		// initialization and sync from this flag.
		doInitialization = getIntent().getBooleanExtra(DO_INIT_EXTRA, false);
		
		// inflate layout view structure
		setContentView(R.layout.simple_sync_monitor);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sync_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		ListView list = (ListView) findViewById(R.id.sync_events_list);
		
		messages = new ArrayList<HashMap<String,String>>();
		// The keys here must match the keys put into each row by addToTimeline, or the row shows
		// empty text.
		adapter = new SimpleAdapter(this, messages, android.R.layout.simple_list_item_2,
				new String[] { "timestamp", "message" }, new int [] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(adapter);
		
		// Bound in onStart and unbound in onStop, so each time the window becomes visible a new
		// connection requests another sync or initialization.
		syncServiceConnection = new SyncManager.SyncServiceConnection() {
			
			@Override
			protected void onServiceConnected(SyncService.SyncServiceBinder serviceBinder) {
				// initialize the indeterminate state of the progress indicator
				setIsSyncing(serviceBinder.getSyncStatus() != 0);
				// start synchronization or initialization
				if (doInitialization)
					serviceBinder.startInitialization();
				else 
					serviceBinder.startSync();
			}

			@Override
			public void onSyncStatus(int status, String data, int recordCount) {
				switch(status) {
				case 0:
					setIsSyncing(false);
					break;
				case 1:
					addToTimeline(getString(R.string.SyncStarted));
					setIsSyncing(true);
					break;
				case 2:
					addToTimeline(getString(R.string.SyncEnded));
					// In initialization mode the end of the run hands over to the main activity
					// and closes this window.
					if (doInitialization)
						startMainActivity();
					break;
				case 3:
					addToTimeline(getString(R.string.Download));
					break;
				case 4:
					addToTimeline(getString(R.string.Upload));
					break;
				case 5:
					addToTimeline(getString(R.string.NoMessagesToUpload));
					break;
				case 7:
					addToTimeline(getString(R.string.ReceivedData, getLabel(data), recordCount));
					break;
				// Both codes carry an error text in data that is formatted the same way.
				case 8:
				case 16:
					addToTimeline(IfsHelper.formatSyncErrorMessage(data));
					break;
				case 12:
					addToTimeline(getString(R.string.InitializationStarted));
					break;
				case 13:
					addToTimeline(getString(R.string.InitializationEnded));
					break;
				case 14:
					addToTimeline(getString(R.string.InitializationFailed));
					break;
				case 15:
					addToTimeline(getString(R.string.InitializationRequested));
					break;
				case 17:
					// A zero or negative count uses the message without a record count.
					if (recordCount > 0) {
						addToTimeline(getString(R.string.SentWithNameAndRecordCount, getLabel(data), recordCount));
					}
					else {
						addToTimeline(getString(R.string.SentWithName, getLabel(data)));
					}
					break;
				default:
					break;
				}
			}
			
			/**
			 * Fetches the label from the Data Object Definition by the record
			 * @param data Data object definition Name
			 * @return Label of the Data Object. If label is not found in Data Object definition Name, the method will return back the data which was sent over
			 */
			private String getLabel(String data) {
				// Null or empty names and names with no matching definition are returned
				// unchanged.
				String label = data;
				if(!TextUtils.isEmpty(data)){
					DataObjectDefinition<AttributeDefinition> objDef = DatabaseDefinition.getInstance().getDataObjectDefinition(data);
					if(objDef != null) {
						label = objDef.getLabel();
					}
				}
				return label;
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see com.draterio.fndmob.android.app.IfsActivity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Short-circuits, so during initialization the menu is hidden and the base class is never
		// asked.
		return !doInitialization && super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see com.draterio.fndmob.android.app.IfsActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		SyncManager.bindSyncService(this, syncServiceConnection);
	}

	@Override
    protected void onStop() {
        super.onStop();
		SyncManager.unbindSyncService(this, syncServiceConnection);
    }
	
	/**
	 * Posts to the UI thread so service callbacks can call it from any thread; the list is only
	 * changed there, and the adapter shares this same list.
	 */
	void addToTimeline(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {			
				HashMap<String, String> tmp = new HashMap<String, String>();
				
				String time = LocalTime.now().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
				tmp.put("timestamp", time);
				tmp.put("message", message);
				
				messages.add(tmp);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Same UI-thread rule as addToTimeline, since the refresh indicator is a view.
	 */
	void setIsSyncing(final boolean isSyncing) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(isSyncing);
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Pull-to-refresh always starts a plain sync, even in initialization mode.
		syncServiceConnection.getBinder().startSync();
	}
	
	private void startMainActivity() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SimpleSyncMonitor.this, MobileGlobal.getMainActivity(SimpleSyncMonitor.this));
				startActivity(intent);
				// Finishing removes this window from the back stack so Back does not return to it.
				finish();
			}
		});
	}
}
