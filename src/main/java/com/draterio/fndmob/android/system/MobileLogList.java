/*
 * Lists the mobile log entries, newest first, and lets the user open one entry or clear the log.
 * populateList runs a raw query on mm_mobile_log, copies each row into a map keyed by column name,
 * and gives the maps to a SimpleAdapter. When a row is tapped, its log_id goes into the shared
 * public cache under "logId" before MobileLogPreview starts, so the id is passed through the cache
 * rather than through intent extras. Clearing asks for confirmation, deletes the rows and builds
 * the list again.
 */
package com.draterio.fndmob.android.system;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.dorravo.architecture.assistants.MetrixDialogAssistant;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MobileLogList extends IfsActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private String[] mFrom;
	private int[] mTo;
	private ListView mListView;
	private Button mClearButton;
	private SimpleAdapter mSimpleAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_log_list);

		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		mListView = (ListView) findViewById(R.id.listview);
		// The view with id save is relabelled "Clear Log" in onStart, and onClick sends its clicks
		// to onClearAction.
		mClearButton = (Button) findViewById(R.id.save);
		populateList();
	}

	@Override
	public void onStart() {	
		super.onStart();	

		//setup the toolbar
		setupCommandButtons(5);

		//setup button text
		mClearButton.setText("Clear Log");

		helpText = getResources().getString(R.string.ScreenDescriptionMobileLog);
	}

	@Override
	protected void setListeners() {
		mListView.setOnItemClickListener(this);
		mClearButton.setOnClickListener(this);
	}

	private void populateList() {		
		try{
			//Get a reference for the list view
			ListView listView = (ListView) findViewById(R.id.listview);

			StringBuilder query = new StringBuilder();
			query.append("select ");	
			query.append("log_id,");
			query.append("log_date,");
			query.append("class,");
			query.append("title");
			query.append(" from mm_mobile_log");
			query.append(" order by log_id desc");
			
			//Query the mobile log
			Cursor data = MetrixDatabaseManager.rawQuery(query.toString(), null);	

			// When the query returns no rows, no adapter is built, and mSimpleAdapter keeps any
			// earlier value (null on first use).
			if (data != null && data.moveToFirst())
			{
				//Column for list view
				mTo = new int[] {
						R.id.mm_mobile_log__log_id,
						R.id.mm_mobile_log__log_date, 
						R.id.mm_mobile_log__class,
						R.id.mm_mobile_log__title,
				};

				//Populated columns
				mFrom = new String[] {
						"log_id",
						"log_date",
						"class",
						"title"
				};		

				List<HashMap<String, String>> simpleAdapterList = new ArrayList<HashMap<String,String>>();

				while(!data.isAfterLast())
				{
					HashMap<String, String> m = new HashMap<String, String>();

					// The keys must match the mFrom entries, because SimpleAdapter binds each key
					// to the view at the same index in mTo. Cursor indexes follow the select
					// order, so index 2 ("class") fills R.id.mm_mobile_log__class.
					m.put(mFrom[0], data.getString(0));
					m.put(mFrom[1], data.getString(1));
					m.put(mFrom[2], data.getString(2));
					m.put(mFrom[3], data.getString(3));

					simpleAdapterList.add(m);
					data.moveToNext();
				}
				// The cursor can be closed here because the adapter keeps only the copied maps.
				data.close();

				mSimpleAdapter = new SimpleAdapter (this, simpleAdapterList, R.layout.mobile_log_list_item, mFrom, mTo);
				listView.setAdapter(mSimpleAdapter);
			}
			else if (data != null)
			{
				data.close();
			}	
		} 
		catch (Exception ex){
			// Failures are only printed, so the list may be left with no adapter.
			ex.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.save) {
			onClearAction();
		}
		else {
			super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//show the details of the selected log entry
		onItemClickedAction(position);
		
	}

	@SuppressLint("ParserError")
	private void onItemClickedAction(int position) {
		try {
			//Get the selected item we want to display
			Object obj = mSimpleAdapter.getItem(position);
			@SuppressWarnings("unchecked")
			HashMap<String, String> mapItem = (HashMap<String, String>)obj; 
			// The position indexes the map list in query order (log_id desc), so position 0 is the
			// entry with the highest log id.
			String logId = mapItem.get("log_id");
			
			//Store log ID
			MetrixPublicCache.instance.addItem("logId", logId);
			
			//Navigate to Preview Mobile log
			Intent intent = MetrixActivityHelper.createActivityIntent(this, MobileLogPreview.class);
			MetrixActivityHelper.startNewActivity(this, intent);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onClearAction() {
		//Ask for confirmation
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delete is called with a null where argument. Resetting the adapter first
				// matters because populateList sets no adapter when the table is empty, so without
				// it the old rows would stay on screen.
				MetrixDatabaseManager.deleteRow("mm_mobile_log", null);
				mListView.setAdapter(null);
				populateList();
			}
		};

		MetrixDialogAssistant.showAlertDialog(getResources().getString(R.string.MobileLogRemoveConfirm), 
				getResources().getString(R.string.MobileLogRemoveConfirmMessage),  
				getResources().getString(android.R.string.yes), yesListener, 
				getResources().getString(android.R.string.no), null, this);
	}
}
