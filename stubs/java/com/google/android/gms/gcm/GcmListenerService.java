/*
 * Stand-in for Google Cloud Messaging's listener service, a messaging service that can't be had
 * here (see stubs/README.md). A message reaches it as the service's start intent: the sender under
 * the extra "from", the message's data as the intent's extras.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			onMessageReceived(intent.getStringExtra("from"), intent.getExtras() != null ? intent.getExtras() : new Bundle());
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}
}
