/*
 * Opens a URI in the com.skype.raider app, or sends the user to that app's store listing when the
 * app is not installed.
 */
package com.dorravo.architecture.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class SkypeCommunicator {
	public static void initiateSkypeUri(Context myContext, String mySkypeUri) {

		if (!isSkypeClientInstalled(myContext)) {
			// Opens the store page and returns without handling the URI.
			goToMarket(myContext);
			return;

		}

		Uri uri = Uri.parse(mySkypeUri);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Targets the app's Main activity explicitly, so only that app handles the URI.
		myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
		// Lets the activity start from a non-Activity context, such as the application context.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myContext.startActivity(myIntent);
	}

	public static boolean isSkypeClientInstalled(Context myContext) {
		PackageManager myPackageMgr = myContext.getPackageManager();
		try {
			// Lookup throws NameNotFoundException when the package is absent, which is the
			// not-installed result.
			myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
			return (false);
		}
		return (true);
	}

	public static void goToMarket(Context myContext) {

		Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
		Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myContext.startActivity(myIntent);
		return;
	}

}
