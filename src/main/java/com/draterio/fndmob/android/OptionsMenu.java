/*
 * Builds and handles a title-based options menu shared by activities through static calls.
 * onPrepareOptionsMenu rebuilds the menu from string constants, depending on demo, dev and debug
 * flags, a query parameter and whether the activity can be customized. onOptionsItemSelected
 * matches the chosen item's title against the same constants to start the matching screen. The
 * designer entry is the one item given an item id, and it is routed by that id only when no title
 * branch matches. copyDatabaseToMemory reports its outcome through a static flag, which the
 * selection handler reads right after calling it.
 */
package com.draterio.fndmob.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableTabActivity;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.About;
import com.draterio.fndmob.android.system.ApplicationSettings;
import com.draterio.fndmob.android.system.DatabaseViewer;
import com.draterio.fndmob.android.system.IfsMobileSecurityList;
import com.draterio.fndmob.android.system.Login;
import com.draterio.fndmob.android.system.Query;
import com.draterio.fndmob.android.system.SyncServiceMonitor;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * @deprecated
 */
@Deprecated
public class OptionsMenu {
	/**
	 * These titles are also the match keys, because selection tests each branch in order with
	 * contains() on the item title, so the first constant found anywhere in a title wins.
	 */
	private static final String HOME = "Home";
	private static final String SYNC = "Sync";
	private static final String ADMIN = "Admin";
	private static final String RECEIVING = "Receiving";
	private static final String ABOUT = "About";
	private static final String PROFILE = "My Profile";
	private static final String QUERY = "Query";
	private static final String OUT_QUEUE_TEST = "Out Queue Load Test";
	private static final String DATABASE_VIEWER = "Database Viewer";
	private static final String SIGN_OUT = "Sign out";
	private static final String DEMO = "Demo";
	private static final String MOBILE_SECURITY_LIST = "View Mobile Security";
	private static final String COPY_DATABASE = "Copy Database";
	
	/**
	 * Item id for the designer entry, which is added with a string resource title rather than one
	 * of the constants above.
	 */
	private static final int CUSTOMIZE_MENU = 101;
	
	/**
	 * Outcome of the most recent copyDatabaseToMemory call. It is set true before each attempt and
	 * set false only when the copy throws.
	 */
	private static boolean databaseCopied;
	
	public static void onPrepareOptionsMenu(Activity activity, Menu menu)
	{
		// Add the common menu options
		menu.clear();
		// Clearing first lets this method run repeatedly on the same menu without piling up
		// duplicate items.
		menu.add(HOME);
		
		// Do not show certain items if in demo mode
		if (!MobileGlobal.isDemoBuild(activity))
		{			
			menu.add(ADMIN);
			menu.add(SYNC);
			menu.add(PROFILE);
			
		}
		menu.add(MOBILE_SECURITY_LIST);
		// Show query unless disabled
		String enableQuery = MobileApplication.getParameterReader().getStringParamValue("ENABLE_QUERY_SCREEN");
		// Query is shown when the parameter is null, empty or "Y" in any case. For example, "y"
		// shows it and "N" hides it.
		if (MetrixStringHelper.isNullOrEmpty(enableQuery) || (enableQuery.compareToIgnoreCase("Y") == 0))
		{
			MenuItem oQueryMenu = menu.add(QUERY);
			oQueryMenu.setIcon(R.drawable.options_admin);
			
		}
		
		if (MobileGlobal.isDevMode(activity))
		{  
			
			menu.add(DEMO);
			
		}

		// Add any other menu items
		if (MobileGlobal.isDebugMode()) 
		{
			if (!MobileGlobal.isDemoBuild(activity)) 
				menu.add(DATABASE_VIEWER);
			
			// Copy Database is added in debug mode even in demo builds, while Database Viewer is
			// left out of them.
			MenuItem copyDatabase = menu.add(COPY_DATABASE);
	        copyDatabase.setIcon(R.drawable.options_admin);
		}
	
		// Designer
		if (activity instanceof CustomizableActivity && ((CustomizableActivity)activity).canCustomize()) {
			// The explicit id lets onOptionsItemSelected find this entry in its id switch after no
			// title has matched.
			menu.add(Menu.NONE, CUSTOMIZE_MENU, Menu.NONE, R.string.designer_title);
		}

		// About
		menu.add(ABOUT);
	}
	
	/**
	 * Call this from within onOptionsItemSelected()
	 * @param activity
	 * @param item The item that was selected from the menu
	 * @return Always true
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getTitle().toString().contains(ABOUT)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, About.class);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(SYNC)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, SyncServiceMonitor.class);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(HOME)) {
			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing main activity and removes the
			// activities above it, instead of stacking a new copy.
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, MobileGlobal.getMainActivity(activity));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(RECEIVING)) {

		} else if (item.getTitle().toString().contains(QUERY)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, Query.class);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(MOBILE_SECURITY_LIST)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, IfsMobileSecurityList.class);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(DATABASE_VIEWER)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, DatabaseViewer.class);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(COPY_DATABASE) ) {
			// The copy runs synchronously on the calling thread, so the flag read next already
			// holds this call's result.
			copyDatabaseToMemory();
			if (databaseCopied)
				Toast.makeText(activity, "Database copied to 'ShareViaWifi'.", Toast.LENGTH_LONG ).show();
			else
				Toast.makeText(activity, "Database could not be copied.", Toast.LENGTH_LONG ).show();
		} else if (item.getTitle().toString().contains(ADMIN)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, ApplicationSettings.class);
			MetrixActivityHelper.startNewActivity(activity, intent);
		} else if (item.getTitle().toString().contains(SIGN_OUT)) {
			Intent intent = MetrixActivityHelper.createActivityIntent(activity, Login.class);
			// Login receives the SIGN_OUT extra, and the current activity is finished rather than
			// left on the back stack.
			intent.putExtra("SIGN_OUT", true);
			MetrixActivityHelper.startNewActivityAndFinish(activity, intent);
		} else if (item.getTitle().toString().contains(OUT_QUEUE_TEST)) {

		}

		// Designer
		else {
			// Reached only when no title branch matched, so the item's id is checked instead.
			int itemId = item.getItemId();
			switch (itemId) {
			case CUSTOMIZE_MENU:
				if (activity instanceof CustomizableActivity) {
					// The activity's own launch intent is reused with the designer flag and the
					// current tab added. Finishing and then starting it reopens the same screen in
					// designer mode at the same tab.
					Intent intent = activity.getIntent();
					
					// Pass extra params to reload in Designer mode
					intent.putExtra("DESIGNER_", Boolean.TRUE);
					
					// Pass the current tab to restore position
					if (activity instanceof CustomizableTabActivity) {
						intent.putExtra("ACTIVE_TAB_", ((CustomizableTabActivity)activity).getCurrentTab());
					}
					
					// Restart the activity
					activity.finish();				
					activity.startActivity(intent);
				}
				return true;
			}
		}
		
		// Every item, matched or not, is reported as handled.
		return true;
	}
	
	@SuppressLint("SdCardPath")
	public static void copyDatabaseToMemory() {
		databaseCopied = true;
		try {
	        // The source is a fixed path. If it does not exist, nothing is written and the flag
	        // stays true.
	        File f = new File("/data/data/com.draterio.demoapp/databases/metrix.sqlite");

			if (f.exists()) {
	            // createNewFile does not create the ShareViaWifi folder. If the folder is missing,
	            // an IOException is thrown, the catch below runs and the flag ends up false.
	            File dbFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ShareViaWifi/MetrixDatabase.db");
	            dbFile.createNewFile();

	            // The file is copied in 1024-byte chunks until read returns -1. The nested finally
	            // blocks close the output stream and then the input stream, even when a write
	            // fails.
	            byte[] read_buf = new byte[1024];
	            int read_len = 0;
	            FileInputStream inStream = new FileInputStream(f);
	            try {
	            	FileOutputStream outStream = new FileOutputStream(dbFile);
	            	try {
	            		while ( (read_len = inStream.read(read_buf)) > 0) {
	            			outStream.write(read_buf, 0, read_len);
	            		}
	            	} finally {
	            		outStream.close();
	            	}
	            } finally {
	            	inStream.close();
	            }
			} 
			
    	} catch(Exception e) {
			databaseCopied = false;
			e.printStackTrace();
		}
	}

	private static void DisplayAnalyticsMenu(Activity activity) {
		
	}
	
	private static int getMeasurementRecCount() {
		StringBuilder sbQuery = new StringBuilder();
		int recCount = 0;
		Cursor c = null;
		String strRecCount = null;
		
		try {
			// This counts equipment_object rows that have at least one equipment_object_param row
			// with the same contract and mch_code.
			sbQuery.append("select count(*) from equipment_object  ");
			sbQuery.append(" where EXISTS (select 1 from equipment_object_param where equipment_object_param.contract = equipment_object.contract and equipment_object_param.mch_code = equipment_object.mch_code)");
			
			c = MetrixDatabaseManager.rawQuery(sbQuery.toString(), null);
			if (c != null) {
				if(c.moveToFirst()) {
					// The loop keeps the last row's value. A count query yields a single row, so
					// that row is the count.
					while (!c.isAfterLast()) {
						strRecCount = c.getString(0);
						c.moveToNext();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}	
		}
		
		// A null or empty result leaves the count at 0. Otherwise the text is parsed, for example
		// "12" becomes 12.
		if (!(MetrixStringHelper.isNullOrEmpty(strRecCount)))
			recCount = Integer.parseInt(strRecCount);
		
		return recCount;
	}

	
}
