/*
 * Receives the repeating alarm broadcast scheduled by SyncManager.startScheduledSync and starts a
 * sync at once through SyncManager.syncNow, each time it fires.
 */
package com.draterio.fndmob.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduledTaskAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = ScheduledTaskAlarmReceiver.class.getSimpleName();

    public ScheduledTaskAlarmReceiver() {
    	super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SyncManager.syncNow(context);
	}
}
