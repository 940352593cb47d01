/*
 * Reads the system's memory state and writes the available memory and the low-memory flag to the
 * debug log.
 */
package com.dorravo.architecture.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryTracker {
	public static void getMemoryInfo(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Dividing by 1024*1024 gives whole MiB, truncated; 3,221,225,472 bytes logs as 3072.
		long availableMegs = mi.availMem / 1048576L;
		LogManager.getInstance().debug("Available memory is " + availableMegs + "meg and memory low is " + mi.lowMemory);
	}
}
