/*
 * Receives GCM messages and hands the sender and payload to the application's onNotification; if
 * the application is not a MobileApplication, the message is dropped.
 */
package com.draterio.fndmob.android.system;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.dorravo.architecture.database.MobileApplication;

public class NotificationListenerService extends GcmListenerService
{
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		if (getApplication() instanceof MobileApplication)
		{
			((MobileApplication) getApplication()).onNotification(from, data);
		}
	}
}
