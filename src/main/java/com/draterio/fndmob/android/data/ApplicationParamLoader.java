/*
 * Singleton loader that reads every parameter/value row of mobile_application_param into a map and
 * delivers the entries as a list to the registered observer, if there is one.
 */
package com.draterio.fndmob.android.data;

import android.database.Cursor;

import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplicationParamLoader extends CachedDataLoader<Map.Entry<String, String>> {
	private static final ApplicationParamLoader instance = new ApplicationParamLoader();
	
	private ApplicationParamLoader() { }

	public static ApplicationParamLoader getInstance() {
		return instance;
	}

	@Override
	protected void load() {
		// A map keyed by parameter: a repeated name keeps its last value, and entry order follows
		// the hash map rather than the table.
		HashMap<String, String> appParams = new HashMap<String, String>();
		
		Cursor cursor = null;
		try {
			cursor = MetrixDatabaseManager.rawQuery("select parameter, value from mobile_application_param", new String[0]);
			if (cursor != null && cursor.moveToFirst()) {
				final int keyColIx = cursor.getColumnIndex("parameter");
				final int valColIx = cursor.getColumnIndex("value");
				while (!cursor.isAfterLast()) {
					appParams.put(cursor.getString(keyColIx), cursor.getString(valColIx));
					cursor.moveToNext();
				}
			}
		} finally {
			// Closing in finally releases the cursor even when the query or a read throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		ArrayList<Map.Entry<String, String>> appParamList = new ArrayList<Map.Entry<String, String>>();
		appParamList.addAll(appParams.entrySet());
		// An empty table delivers an empty list; with no observer registered, deliver drops the
		// list.
		deliver(appParamList);
	}
}
