/*
 * Static entry points for synchronization. It schedules or cancels a repeating alarm that
 * broadcasts to ScheduledTaskAlarmReceiver, starts SyncService directly, and binds activities to
 * it or unbinds them. SyncServiceConnection records the binding and registers itself as a process
 * listener on the binder while connected; unbindSyncService removes that listener before
 * unbinding. OnSyncReceiver turns status broadcasts built by getOnSyncBroadcastIntent into
 * OnSyncListener callbacks.
 */
package com.draterio.fndmob.android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.dorravo.architecture.utilities.SettingsHelper;

import java.util.Date;

public final class SyncManager {
	
	private final static String TAG = SyncManager.class.getSimpleName();
	public final static String SYNC_ACTION = ".TRIGGER_SCHEDULED_SYNC";
	private static final int START_INTENT = 0;
	private static final int STOP_INTENT = 1;
  
	public static void startScheduledSync(Context context)
	{		
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// RTC uses wall-clock time and fires first right away; the interval setting is in seconds,
		// so 300 becomes 300000 ms.
		alarmMgr.setRepeating(AlarmManager.RTC, new Date().getTime(),
		SettingsHelper.getSyncInterval(context) * 1000,
		createBroadcastIntent(context, START_INTENT));
	}

	public static void stopScheduledSync(Context context)
	{		
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent built here matches the scheduled one, with the same receiver and the
		// same request code, which the alarm manager needs in order to cancel it.
		alarmMgr.cancel(createBroadcastIntent(context, STOP_INTENT));
	}

	public static void syncNow(Context context)
	{
		Intent i = new Intent(context, SyncService.class);
		// From Android 8 onward a background app must use startForegroundService, and the service
		// must then call startForeground within the platform time limit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
	}
	
	private static PendingIntent createBroadcastIntent(Context context, int action)
	{
		Intent i = new Intent(context, ScheduledTaskAlarmReceiver.class);		
		// Start reuses an existing PendingIntent and updates it, while stop cancels the current
		// one and makes a new one; both pass the same request code below, so they address the same
		// alarm.
		int flags = action == START_INTENT
						? PendingIntent.FLAG_UPDATE_CURRENT
						: PendingIntent.FLAG_CANCEL_CURRENT;
		return PendingIntent.getBroadcast(context, 19, i, flags);
	}
	
	public static void bindSyncService(Activity context, SyncServiceConnection serviceConnection)
	{
		Intent intent = new Intent(context, SyncService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected arrives
		// later, not during this call.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public static void unbindSyncService(Activity context, SyncServiceConnection serviceConnection)
	{
		// A connection that never connected or was already unbound makes this a no-op.
		if(serviceConnection != null && serviceConnection.isBound())
		{
			// The listener is removed while the binder is still held, before unbindService
			// releases it.
			serviceConnection.getBinder().removeProcessListener(serviceConnection);
			context.unbindService(serviceConnection);
			serviceConnection.setUnbound();
		}		
	}
	
	public static abstract class SyncServiceConnection implements ServiceConnection, SyncStatus.Listener
	{
		private boolean isBound;
		private SyncService.SyncServiceBinder binder;
		
		public boolean isBound()
		{
			return isBound;
		}

		public void setUnbound()
		{
			this.isBound = false;
		}
		
		public SyncService.SyncServiceBinder getBinder()
		{
			return binder;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			isBound = true;
			// The cast holds only when the service returns a SyncService.SyncServiceBinder, as for
			// a service in the same process.
			binder = (SyncService.SyncServiceBinder)service;
			binder.addProcessListener(SyncServiceConnection.this);
			// Subclasses get the binder after this connection is already registered as a listener.
			onServiceConnected(binder);
		}
		
		protected abstract void onServiceConnected(SyncService.SyncServiceBinder svcBinder);		
		
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// The system calls this when the service is lost unexpectedly, so the listener is
			// removed here too.
			isBound = false;
			binder.removeProcessListener(this);
			onServiceDisconnected();
		}

		protected void onServiceDisconnected() 
		{
			// Can be overridden by derived classes.
		}
	}
	
	public interface OnSyncListener
	{
		public void onSyncStarted();
		public void onSyncFinished();
		public void onSyncError(int errorCode, String errorMessage);
		public void onInitializationRequired();		
	}
	
	public static class OnSyncReceiver extends BroadcastReceiver
	{
		private static final String SYNC_STATUS_EXTRA = "SYNC_STATUS";
		private static final String SYNC_STATUS_MESSAGE_EXTRA = "SYNC_STATUS_MESSAGE";		
		private static final String INTENT_FILTER_NAME = "OnSyncBroadcast";		
		/**
		 * Uses the same action string as the intents from getOnSyncBroadcastIntent, so a receiver
		 * registered with this filter gets them.
		 */
		public static final IntentFilter INTENT_FILTER = new IntentFilter(INTENT_FILTER_NAME);

		private OnSyncListener listener;
		
		public OnSyncReceiver(OnSyncListener listener)
		{
			this.listener = listener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A missing extra reads as 0, which matches no branch, so the broadcast is ignored;
			// other unlisted values are ignored the same way.
			int status = intent.getIntExtra(SYNC_STATUS_EXTRA, 0);
			
			if(status == 1)
			{
				listener.onSyncStarted();
			}
			else if(status == 2)
			{
				listener.onSyncFinished();
			}
			else if(status == 8 || 
					status == 10 ||
					status == 21 ||
					status == 22)
			{
				listener.onSyncError(status, intent.getStringExtra(SYNC_STATUS_MESSAGE_EXTRA));
			}
			else if(status == 15)
			{
				listener.onInitializationRequired();
			}
		}
		
		/**
		 * Adds the message extra on top of the status-only intent.
		 */
		static Intent getOnSyncBroadcastIntent(int status, String message)
		{
			Intent intent = getOnSyncBroadcastIntent(status);
			intent.putExtra(SYNC_STATUS_MESSAGE_EXTRA, message);
			return intent;
		}
		
		static Intent getOnSyncBroadcastIntent(int status)
		{
			Intent intent = new Intent(INTENT_FILTER_NAME);
			intent.putExtra(SYNC_STATUS_EXTRA, status);
			return intent;
		}
	}
}
