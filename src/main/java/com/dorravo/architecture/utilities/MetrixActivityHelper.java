package com.dorravo.architecture.utilities;

import android.app.Activity;
import android.content.Intent;

import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.metadata.MetrixActivityDef;

import java.util.HashMap;

public class MetrixActivityHelper {

	/** The intent always carries an extras bundle, even an empty one, as the lists read their filters from it. */
	public static Intent createActivityIntent(Activity activity, Class<?> activityClass) {
		return new Intent(activity, activityClass).putExtras(new android.os.Bundle());
	}

	/** The intent carries the transaction and keys as a MetrixActivityDef under "MetrixActivityDef". */
	public static Intent createActivityIntent(Activity activity, Class<?> activityClass, MetrixTransactionTypes transactionType,
			HashMap<String, String> keys) {
		Intent intent = new Intent(activity, activityClass);
		intent.putExtra("MetrixActivityDef", new MetrixActivityDef(transactionType, keys));
		return intent;
	}

	public static void startNewActivity(Activity activity, Class<?> activityClass) {
		activity.startActivity(createActivityIntent(activity, activityClass));
	}

	public static void startNewActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	/** Starts the activity with one key value as an extra. */
	public static void startNewActivity(Activity activity, Class<?> activityClass, String keyName, String keyValue) {
		Intent intent = new Intent(activity, activityClass);
		intent.putExtra(keyName, keyValue);
		activity.startActivity(intent);
	}

	public static void startNewActivityAndFinish(Activity activity, Class<?> activityClass) {
		startNewActivityAndFinish(activity, createActivityIntent(activity, activityClass));
	}

	public static void startNewActivityAndFinish(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.finish();
	}
}
