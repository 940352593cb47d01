/*
 * Handles the result of each completed sync. It mirrors synced business activities into the device
 * calendar through CrmCalendarManager. Before that, it clears the calendar once if
 * AndoridApplication.isIntitilaized was set by the sync monitor screen. It then posts one
 * notification that lists the recognized entity types that synced, starts a document sync when
 * document revisions arrived, and deletes the local copy of each modified edm_file. All of this
 * work runs on the Context passed to the constructor.
 */
package com.draterio.crm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.draterio.crm.crm_calendar.BusinessActivityItem;
import com.draterio.crm.crm_calendar.CrmCalendarManager;
import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.draterio.crm.doc_man.DocumentSyncService;
import com.draterio.fndmob.android.system.DateTimeHelper;
import com.draterio.fndmob.android.system.IfsSyncResult;
import com.draterio.fndmob.android.system.IfsSyncResultCallback;
import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class CrmSyncResultCallback extends AndoridApplication implements IfsSyncResultCallback {
	

	int customersCount = 0;
	int customerContactsCount =0;
	int businessLeadsCount =0;
	int leadContactsCount =0;
	int activitiesCount =0;
	int opportunitiesCount =0;
	int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS;
	
	/**
	 * Set only by the Context constructor. onSyncCompleted uses it and mResources throughout, and
	 * the no-argument constructor leaves both null.
	 */
	private Context context;
	
	private Activity currentActicity;
	private Resources mResources;
	
	String notificationString = "";

	public CrmSyncResultCallback() {
		super();
	}
	
	public CrmSyncResultCallback(Context mContext) {
		super();
		context = mContext;
		mResources = context.getResources();
	}

	@Override
	public void onSyncCompleted(IfsSyncResult syncResult) {
		CrmCalendarManager mCCM = new CrmCalendarManager(context);

		new CrmCompanionUtils();

		BusinessActivityItem activityItem = new BusinessActivityItem();

		

		// The flag is cleared right after the delete, so the full calendar wipe happens once per
		// creation of the sync monitor screen, on the first sync completed after it.
		if(AndoridApplication.isIntitilaized){
			mCCM.deleteCalendar(context);
			AndoridApplication.isIntitilaized=false;
			
		}

		if(syncResult.getItems("business_activity")!= null) // business_activity entity has data
		{
			for(IfsSyncResult.SyncedItem item : syncResult.getItems("business_activity"))
			{
				businessLeadsCount++;
				// Uses the first key value as the activity number; an item with no key values
				// makes next() throw NoSuchElementException. The single activityItem is reused, so
				// each pass overwrites its fields.
				activityItem.activityNo = item.getKeyValues().iterator().next().getValue();

				// Items without an activity number are skipped and leave the calendar untouched.
				if(activityItem.activityNo != null && !activityItem.activityNo.isEmpty()) {
					Log.d("-----------","------------"+ activityItem.activityNo);

					// escape quotes so the key can be used inside a SQL string literal
					String activityNoSql = activityItem.activityNo.replace("'", "''");

					activityItem.description = MetrixDatabaseManager.getFieldStringValue				("business_activity", "description", 	"activity_no= '"+activityNoSql+"'");
					activityItem.notes 		 = MetrixDatabaseManager.getFieldStringValue				("business_activity", "note",   	 	"activity_no= '"+activityNoSql+"'");

					// Dates are read from the local database as UTC. When a conversion returns
					// null, that time stays at 0 milliseconds since the epoch.
					Date startDateTime = DateTimeHelper.convertDateTimeFromDBToDate(MetrixDatabaseManager.getFieldStringValue	("business_activity", "start_date", 	"activity_no= '"+activityNoSql+"'"), TimeZone.getTimeZone("UTC"));
					Date endDateTime   = DateTimeHelper.convertDateTimeFromDBToDate(MetrixDatabaseManager.getFieldStringValue	("business_activity", "end_date", 		"activity_no= '"+activityNoSql+"'"), TimeZone.getTimeZone("UTC"));

					long startTime = 0;
					long endTime = 0;

					if(startDateTime!=null){
						startTime = startDateTime.getTime();
					}

					if(endDateTime!=null){
						endTime = endDateTime.getTime();
					}


					// NEW adds, MODIFIED updates and REMOVED deletes the calendar event keyed by
					// the activity number; any other state changes nothing.
					switch(item.getState()){
						case NEW:
							mCCM.addEvent(context, activityItem.activityNo, activityItem.description, activityItem.notes, startTime, endTime );
							break;
						case MODIFIED:
							mCCM.updateEvent(context, activityItem.activityNo, activityItem.description, activityItem.notes, startTime, endTime );
							break;
						case REMOVED:
							mCCM.deleteEvent(context, activityItem.activityNo );
							break;
						default:
							break;
					}
				}
			}
		}


		// Builds a comma-separated list of localized names for the six recognized entity types, in
		// the order syncedEntities returns them. Any other entity name adds nothing.
		Iterator<String> syncIter = syncResult.syncedEntities().iterator();
		while(syncIter.hasNext()){
			String syncedE = syncIter.next();


			businessLeadsCount=0;
			if (syncedE.equals("business_activity")) {
				notificationString += mResources.getString(R.string.business_activities) + ", ";
			}
			else if (syncedE.equals("customer_info")) {
				notificationString += mResources.getString(R.string.customers) + ", ";
			}
			else if (syncedE.equals("customer_info_contact")) {
				notificationString += mResources.getString(R.string.customer_contacts) + ", ";
			}
			else if (syncedE.equals("business_lead")) {
				notificationString += mResources.getString(R.string.business_leads) + ", ";
			}
			else if (syncedE.equals("business_lead_contact")) {
				notificationString += mResources.getString(R.string.business_lead_contacts) + ", ";
			}
			else if (syncedE.equals("business_opportunity")) {
				notificationString += mResources.getString(R.string.opportunities) + ", ";
			}
		}

		// Runs only when at least one recognized entity synced. For example, "A, B, " loses its
		// last two characters to become "A, B", which is shown as "A, B synced."
		if(notificationString != ""){

			// Remove last ", "
			notificationString = notificationString.substring(0, notificationString.length()-2);

			// Prepare intent which is triggered if the
			// notification is selected

			Intent intent = new Intent(context, LauncherActivity.class);
			// Tapping the notification opens LauncherActivity; the request code and flags are both
			// 0.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

			Notification notification;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// There are three builds by API level. Up to 20 uses the older getNotification() call
			// with no color. 26 and above creates a low-importance channel before building with
			// its id. 21 to 25 builds with color but no channel.
			if (android.os.Build.VERSION.SDK_INT <= 20 ) {
				notification = new Notification.Builder(context)
						.setContentTitle(mResources.getString(R.string.notifications_title))
						.setContentText(notificationString + " synced.")
						.setSmallIcon(R.drawable.ic_notification)
						.setContentIntent(pIntent)
						.setAutoCancel(true)
						.getNotification();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(DocumentSyncService.channelId, DocumentSyncService.channelName, NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setVibrationPattern(new long[]{ 0L });
				notificationChannel.enableVibration(true);

				notificationManager.createNotificationChannel(notificationChannel);
				notification = new Notification.Builder(context)
						.setContentTitle(mResources.getString(R.string.notifications_title))
						.setContentText(notificationString + " synced.")
						.setSmallIcon(R.drawable.ic_notification)
						.setContentIntent(pIntent)
						.setColor(0xFF873E8D)
						.setChannelId(DocumentSyncService.channelId)
						.setAutoCancel(true).build();
			} else {
				notification = new Notification.Builder(context)
						.setContentTitle(mResources.getString(R.string.notifications_title))
						.setContentText(notificationString + " synced.")
						.setSmallIcon(R.drawable.ic_notification)
						.setContentIntent(pIntent)
						.setColor(0xFF873E8D)
						.setAutoCancel(true).build();
			}


			// The fixed id 0 makes each sync replace the previous sync notification instead of
			// adding another one.
			notificationManager.notify(0, notification);
		}

		if (syncResult.hasSynced("mobile_document_revision")) {
			// Starts a document sync whenever document revision rows were part of this sync.
			DocumentSyncService.triggerSync(getAppContext(), null, true);
		}

		// Loop over the synced edm_file items and delete the local copy of each modified one
		if (syncResult.hasSynced("edm_file"))
		{
			Iterator<IfsSyncResult.SyncedItem> iter = syncResult.getItems("edm_file").iterator();
			while (iter.hasNext())
			{
				IfsSyncResult.SyncedItem item = iter.next();
				// Only modified files are handled; new and removed edm_file items are left alone.
				// The first key value is the file key passed to DocumentSyncService.
				if (item.getState() == IfsSyncResult.SyncedItemState.MODIFIED)
				{
					Iterator<Map.Entry<String,String>> iterKeys = item.getKeyValues().iterator();
					String key = iterKeys.next().getValue();
					DocumentSyncService.deleteLocalCopyOfFile(key);
				}
			}
		}
	}
}
