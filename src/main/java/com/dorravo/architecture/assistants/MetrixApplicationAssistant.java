/*
 * Reads the app's manifest meta-data, its installed version name and the name of its logs folder.
 * Each meta-data getter asks the package manager for the bundle anew, and a missing key gives
 * false, 0 or null. The logs folder name comes from the application object that
 * MobileApplication.onCreate puts in MetrixPublicCache.
 */
package com.dorravo.architecture.assistants;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.MetrixPublicCache;

/**
 * The application's manifest meta-data, version and logs folder.
 */
public class MetrixApplicationAssistant {

	private static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A manifest with no meta-data gives null here; the empty bundle lets the getters fall
			// back to their defaults.
			return ai.metaData != null ? ai.metaData : new Bundle();
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean getMetaBooleanValue(Context context, String key) {
		return getMetaData(context).getBoolean(key, false);
	}

	public static int getMetaIntValue(Context context, String key) {
		return getMetaData(context).getInt(key, 0);
	}

	public static String getMetaStringValue(Context context, String key) {
		return getMetaData(context).getString(key);
	}

	public static String getAppVersion(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The logs folder, relative to external storage. */
	public static String getApplicationLogsDirectory() {
		// Null until MobileApplication.onCreate has stored itself; with a package named a.b the
		// result is "a.b.logs", otherwise the fixed fallback name is used.
		Context context = (Context) MetrixPublicCache.instance.getItem(Global.MobileApplication);
		return (context != null ? context.getPackageName() : "metrix") + ".logs";
	}
}
