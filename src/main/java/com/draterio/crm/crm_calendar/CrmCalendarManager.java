/*
 * Mirrors business activities into a device calendar through the Android CalendarContract provider
 * and pulls edits made in that calendar back into the business_activity table. Each public entry
 * point except setCalItemNotDirty first checks both read and write calendar permissions. Most then
 * get the calendar row from createOrGetDeviceCalendarIDForSalesCompanion, which inserts or
 * refreshes the calendar keyed by the fixed account name and LOCAL account type. Event ids are
 * converted to and from activity numbers with the companion utilities. Events edited by the user
 * are flagged dirty by the provider; the scan methods read those rows, write known activities back
 * through MetrixUpdateManager and clear the flag.
 */
package com.draterio.crm.crm_calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.draterio.fndmob.android.system.DateTimeHelper;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.superclasses.MetrixBaseActivity;
import com.dorravo.architecture.utilities.DataField;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar work uses the Context passed to each method, not this Activity; most methods are static
 * and the instance methods touch no instance state.
 */
public class CrmCalendarManager extends Activity {

	/**
	 * Paired with ACCOUNT_NAME in every calendar query, insert and update; the LOCAL type lets the
	 * app own a calendar without a sync account.
	 */
	private static final String CALENDAR_TYPE = "LOCAL";
	/**
	 * Set only when a new calendar row is inserted; callers use the string id returned by
	 * createOrGetDeviceCalendarIDForSalesCompanion instead.
	 */
	private static Long CAL_ID;
	public static final String SYNC_STAT = "SYNC_STAT";

	/**
	 * When ACCOUNT_NAME is null, getUri returns the plain provider URI and
	 * createOrGetDeviceCalendarIDForSalesCompanion returns null.
	 */
	private static String ACCOUNT_NAME = "ifsapp", CALENDAR_NAME = "CRM Companion";

	private static CrmCompanionUtils crmCompanionUtils = new CrmCompanionUtils();

	/**
	 * Columns read from dirty event cursors; DIRTY and DELETED let the sync loop tell user edits
	 * apart from user deletions.
	 */
	private final static String[] EVENT_PROJECTION = new String[] { Events._ID, Events._SYNC_ID, Events.DIRTY, Events.DELETED, Events.DESCRIPTION,
			Events.DTSTART, Events.DTEND, Events.TITLE };

	private static final Uri CAL_URI = Calendars.CONTENT_URI;
	private static final Uri EVENT_URI = Events.CONTENT_URI;

	/**
	 * Flags the caller as a sync adapter, which lets it write columns ordinary callers cannot; the
	 * provider then expects the account name and type as query parameters.
	 */
	private static Uri buildCalUri() {
		return CAL_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME).appendQueryParameter(Calendars.ACCOUNT_TYPE, CALENDAR_TYPE).build();
	}

	/**
	 * Does nothing when no calendar ID is available, as when permissions are
	 * missing.
	 */
	public static void deleteCalendar(Context ctx) {
		// Resolving the id goes through the create-or-update path, so a missing calendar is first
		// inserted and then removed by the delete below.
		String calendarID = CrmCalendarManager.createOrGetDeviceCalendarIDForSalesCompanion(ctx);
		if (calendarID == null) {
			return;
		}

		Long CalID = Long.parseLong(calendarID);

		ContentResolver cr = ctx.getContentResolver();

		Uri calUri = ContentUris.withAppendedId(buildCalUri(), CalID);

		cr.delete(calUri, null, null);
	}

	/**
	 * Inserts an event whose _ID is the converted activity number, so updateEvent and deleteEvent
	 * can find it by the same converted id. Does nothing unless both calendar permissions are
	 * granted.
	 */
	public static void addEvent(Context ctx, String id, String description, String notes, long start, long end) {

		CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.WRITE_CALENDAR);

		CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.READ_CALENDAR);

		if (CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.WRITE_CALENDAR) && CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.READ_CALENDAR)) {
			// Converts the activity number into the numeric form stored as the event _ID.
			String s = crmCompanionUtils.activityNoToNumber(id);

			String calendarID = CrmCalendarManager.createOrGetDeviceCalendarIDForSalesCompanion(ctx);
			String timeZone = TimeZone.getDefault().getID();

			ContentResolver cr = ctx.getContentResolver();
			ContentValues cv = new ContentValues();

			cv.put(Events.CALENDAR_ID, calendarID);
			cv.put(Events._ID, s);
			cv.put(Events.TITLE, description);
			cv.put(Events.DTSTART, start);
			cv.put(Events.DTEND, end);
			cv.put(Events.DESCRIPTION, notes);
			// The provider requires EVENT_TIMEZONE on insert; the device default zone is used,
			// while DTSTART and DTEND are epoch milliseconds.
			cv.put(Events.EVENT_TIMEZONE, timeZone);
			// Inserting through the sync-adapter URI leaves the new row not dirty, so the dirty
			// scans do not mistake it for a user edit.
			Uri eventUri = cr.insert(buildEventUri(), cv);

			if (eventUri != null) {
				Long.parseLong(eventUri.getLastPathSegment());

				Log.v("*******", "*************************************************sent to calendar  :" + description + " id: " + s);
			}
		}
	}

	/**
	 * The argument is ignored; each method takes its own Context.
	 */
	public CrmCalendarManager(Context context) {
	}

	/**
	 * Same sync-adapter and account parameters as buildCalUri, on the events table; writes through
	 * it do not mark rows dirty.
	 */
	public static Uri buildEventUri() {
		return EVENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME).appendQueryParameter(Calendars.ACCOUNT_TYPE, CALENDAR_TYPE).build();
	}

	/**
	 * Returns the calendar _ID as a string, or null when a permission is missing, ACCOUNT_NAME is
	 * null or any exception occurs. Each call either inserts the calendar when no row matches the
	 * account, or rewrites its name, colour, access level and visibility, then re-queries to read
	 * the id.
	 */
	public static String createOrGetDeviceCalendarIDForSalesCompanion(Context mContext) {
		if (CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.WRITE_CALENDAR)
				&& CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.READ_CALENDAR)) {

			if (ACCOUNT_NAME == null) {
				return null;
			}

			Cursor c = null;

			try {
				// getUri adds the sync-adapter flag, which the provider needs before it accepts
				// inserting a calendar and setting columns such as CALENDAR_ACCESS_LEVEL.
				Uri calUri = getUri(CalendarContract.Calendars.CONTENT_URI, mContext);

				// Find an existing calendar
				c = mContext.getContentResolver().query(calUri, new String[] { CalendarContract.Calendars._ID },
						CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ",
						new String[] { ACCOUNT_NAME, CALENDAR_TYPE }, null);

				// Calendar data to insert or update.

				ContentValues cv = new ContentValues();
				cv.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
				cv.put(Calendars.ACCOUNT_TYPE, CALENDAR_TYPE);
				cv.put(Calendars.NAME, CALENDAR_NAME);
				cv.put(Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME);
				cv.put(Calendars.CALENDAR_COLOR, 0xa878ae);
				// Owner access lets events in this calendar be edited on the device.
				cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
				cv.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
				cv.put(Calendars.VISIBLE, 1);
				cv.put(Calendars.SYNC_EVENTS, 1);

				// moveToFirst returns false when no row matched the account name and type.
				if (!c.moveToFirst()) { // There is no calendar account so
										// insert a new one
					Uri newUri = mContext.getContentResolver().insert(calUri, cv);
					// The id of the inserted row is the last path segment of the returned URI.
					CAL_ID = Long.parseLong(newUri.getLastPathSegment());
					c.close();
					c = mContext.getContentResolver().query(calUri, new String[] { CalendarContract.Calendars._ID },
							CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ",
							new String[] { ACCOUNT_NAME, CALENDAR_TYPE }, null);

					// If several calendars share the account name and type, the first row returned
					// is used.
					c.moveToFirst();
				} else { // There is a calendar account so update it
					mContext.getContentResolver().update(calUri, cv,
							CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ",
							new String[] { ACCOUNT_NAME, CALENDAR_TYPE });
					c.close();
					c = mContext.getContentResolver().query(calUri, new String[] { CalendarContract.Calendars._ID },
							CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ",
							new String[] { ACCOUNT_NAME, CALENDAR_TYPE }, null);
					c.moveToFirst();
				}
				try {
					return c.getString(c.getColumnIndex(CalendarContract.Calendars._ID));
				} finally {
					if (c != null) {
						c.close();
					}
				}

			} catch (Exception Ex) {
				// Any failure, including a null cursor from the provider, ends in the null return
				// below.
				Ex.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}

			}
		}
		return null;
	}

	/**
	 * Adds account name, account type and the sync-adapter flag to a provider URI; with a null
	 * ACCOUNT_NAME the URI is returned unchanged and calls run as an ordinary caller.
	 */
	private static Uri getUri(Uri sourceUri, Context context) {
		if (ACCOUNT_NAME != null) {
			Uri accountUri = sourceUri.buildUpon().appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
					.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDAR_TYPE).build();

			// the sync adapter flag is appended on a fresh builder
			return accountUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
		}

		return sourceUri;

	}

	int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS;

	/**
	 * Looks up the event by the id as given; if no row matches, the id is converted with
	 * activityNoToNumber and the update targets that form. A SQLiteException from the lookup or
	 * the update sends the call to addEvent, so the event is created instead.
	 */
	public static void updateEvent(Context ctx, String ID, String description, String notes, long start, long end) {
		if (CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.WRITE_CALENDAR)
				&& CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.READ_CALENDAR)) {
			ContentResolver cr = ctx.getContentResolver();
			Uri calendarUri = getUri(CalendarContract.Events.CONTENT_URI, ctx);
			try {
				Cursor dirtyCursor = cr.query(calendarUri, EVENT_PROJECTION, Events._ID + " = " + ID, null, null);
				boolean moveNext = dirtyCursor.moveToNext();
				dirtyCursor.close();
				if (!moveNext) {
					ID = crmCompanionUtils.activityNoToNumber(ID);
				}

				ContentValues values = new ContentValues();
				values.put(Events.TITLE, description);
				values.put(Events.DESCRIPTION, notes);
				values.put(Events.DTSTART, start);
				values.put(Events.DTEND, end);

				String selection = "(" + Events._ID + " = ?)";
				String[] selectionArgs = { String.valueOf(ID) };

				// Updating through the sync-adapter URI leaves DIRTY unset, so this change is not
				// read back later as a calendar edit.
				cr.update(buildEventUri(), values, selection, selectionArgs);
			} catch (SQLiteException e) {
				addEvent(ctx, ID, description, notes, start, end);
			}
		}

	}

	/**
	 * Resolves the id the same way as updateEvent, but a SQLiteException from the lookup converts
	 * the id instead of ending the call, and the delete still runs.
	 */
	public static void deleteEvent(Context ctx, String ID) {
		if (CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.WRITE_CALENDAR)
				&& CrmCompanionUtils.hasPermissions(ctx, Manifest.permission.READ_CALENDAR)) {
			ContentResolver cr = ctx.getContentResolver();
			Uri calendarUri = getUri(CalendarContract.Events.CONTENT_URI, ctx);
			try {
				// check if there is an activity with the id to delete
				Cursor dirtyCursor = cr.query(calendarUri, EVENT_PROJECTION, Events._ID + " = " + ID, null, null);
				// convert the id to number id if there is no activity
				// associated
				boolean moveNext = dirtyCursor.moveToNext();
				dirtyCursor.close();
				if (!moveNext) {
					ID = crmCompanionUtils.activityNoToNumber(ID);
				}

			} catch (SQLiteException e) {
				ID = crmCompanionUtils.activityNoToNumber(ID);
			}
			String selection = "(" + Events._ID + " = ?)";
			String[] selectionArgs = { String.valueOf(ID) };

			// Without the sync-adapter flag the provider marks the event deleted and dirty instead
			// of removing the row; updateCalendarChangesToActivity later finds such rows and
			// deletes them outright.
			cr.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs);
		}
	}

	/**
	 * Returns true when at least one dirty event has no business_activity description for its
	 * converted id. Every dirty row is scanned even after a match, and an activity whose
	 * description is empty also counts as new.
	 */
	public boolean isCalendarNewItemsAvailable(Context mContext) {
		if (CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.WRITE_CALENDAR)
				&& CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.READ_CALENDAR)) {
			// call for the values from the calendar and iterate through cursor
			boolean ret = false;

			String calendarID = CrmCalendarManager.createOrGetDeviceCalendarIDForSalesCompanion(mContext);
			if (calendarID == null) {
				return false;
			}

			ContentResolver cr = mContext.getContentResolver();
			Uri calUri = getUri(CalendarContract.Events.CONTENT_URI, mContext);
			Cursor dirtyCursor = cr.query(calUri, EVENT_PROJECTION, Events.DIRTY + " = 1 ", null, null);

			boolean moveNext = dirtyCursor.moveToNext();
			String activityNo;
			while (moveNext) {

				activityNo = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events._ID));
				try {
					// If conversion throws, the raw event _ID is used as the activity number.
					activityNo = crmCompanionUtils.NumberToActivityNo(activityNo);
				} catch (Exception Ex) {

				}

				dirtyCursor.getString(dirtyCursor.getColumnIndex(Events.TITLE));
				// check if the activity associated with the calendar exists;
				// if no, then it is probably a new event
				String Confirm = MetrixDatabaseManager.getFieldStringValue("business_activity", "description", "activity_no=" + DatabaseUtils.sqlEscapeString(activityNo));
				moveNext = dirtyCursor.moveToNext();

				// A null or empty description means no known activity matched this event.
				if (Confirm == null || Confirm.equals("")) {
					ret = true;
				}
			}
			dirtyCursor.close();
			return ret;
		}
		return false;
	}

	/**
	 * Counterpart of isCalendarNewItemsAvailable: true when at least one dirty event maps to an
	 * activity with a non-empty description. Rows marked deleted are not excluded, so a pending
	 * deletion of a known activity also counts.
	 */
	public boolean isCalendarUpdatedItemsAvailable(Context mContext) {
		if (CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.WRITE_CALENDAR)
				&& CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.READ_CALENDAR)) {
			// call for the values from the calendar and iterate through cursor
			String calendarID = CrmCalendarManager.createOrGetDeviceCalendarIDForSalesCompanion(mContext);
			if (calendarID == null) {
				return false;
			}

			ContentResolver cr = mContext.getContentResolver();
			Uri calUri = getUri(CalendarContract.Events.CONTENT_URI, mContext);
			Cursor dirtyCursor = cr.query(calUri, EVENT_PROJECTION, Events.DIRTY + " = 1 ", null, null);

			boolean isValue = false;
			boolean moveNext = dirtyCursor.moveToNext();
			String activityNo;
			while (moveNext) {

				activityNo = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events._ID));
				try {
					activityNo = crmCompanionUtils.NumberToActivityNo(activityNo);
				} catch (Exception Ex) {

				}

				String activityDesc = MetrixDatabaseManager.getFieldStringValue("business_activity", "description", "activity_no=" + DatabaseUtils.sqlEscapeString(activityNo));
				moveNext = dirtyCursor.moveToNext();

				if (activityDesc != null && !activityDesc.equals("")) {
					isValue = true;
				}
			}
			dirtyCursor.close();
			return isValue;
		}
		return false;
	}

	/**
	 * Builds one UPDATE transaction for the business_activity row matching the activity number,
	 * copying dates, description and notes from the calendar item. obj_id, obj_version and
	 * metrix_row_id are read from the current local row and sent unchanged with the edited fields.
	 */
	private void UpdateDatabaseFromCalendar(MetrixBaseActivity classM, BusinessActivityItem activityItem) {

		MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("business_activity", "activity_no");

		String activityFilter = "activity_no = " + DatabaseUtils.sqlEscapeString(activityItem.activityNo);
		String rowId = MetrixDatabaseManager.getFieldStringValue("business_activity", "metrix_row_id", activityFilter);
		String objId = MetrixDatabaseManager.getFieldStringValue("business_activity", "obj_id", activityFilter);
		String objVersion = MetrixDatabaseManager.getFieldStringValue("business_activity", "obj_version", activityFilter);

		ArrayList<MetrixSqlData> transactions = new ArrayList<MetrixSqlData>();

		MetrixSqlData BusinessActivity = new MetrixSqlData("business_activity", MetrixTransactionTypes.UPDATE, activityFilter);

		BusinessActivity.dataFields.add(new DataField("obj_id", objId));
		BusinessActivity.dataFields.add(new DataField("obj_version", objVersion));
		BusinessActivity.dataFields.add(new DataField("metrix_row_id", rowId));
		BusinessActivity.dataFields.add(new DataField("start_date", activityItem.startDate));
		BusinessActivity.dataFields.add(new DataField("end_date", activityItem.endDate));
		BusinessActivity.dataFields.add(new DataField("description", activityItem.description));
		BusinessActivity.dataFields.add(new DataField("note", activityItem.notes));

		transactions.add(BusinessActivity);

		// Update the changed activity in the local database
		MetrixUpdateManager.update(transactions, true, transactionInfo, "Update Business Activity From Calendar " + activityItem.activityNo, classM); // Last argument should be your MetrixActivity

	}

	/**
	 * Processes every dirty event: rows marked deleted are removed, events whose converted id
	 * matches an existing activity are written to the database and their dirty flag cleared, and
	 * the rest are returned so the caller can create activities for them. Returns null without
	 * permissions and an empty list when no calendar id is available.
	 */
	public ArrayList<BusinessActivityItem> updateCalendarChangesToActivity(Context mContext, MetrixBaseActivity classM) {
		if (CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.WRITE_CALENDAR)
				&& CrmCompanionUtils.hasPermissions(mContext, Manifest.permission.READ_CALENDAR)) {
			ArrayList<BusinessActivityItem> newCalItems = new ArrayList<BusinessActivityItem>();

			// call for the values from the calendar and iterate through cursor
			String calendarID = CrmCalendarManager.createOrGetDeviceCalendarIDForSalesCompanion(mContext);
			if (calendarID == null) {
				return newCalItems;
			}

			ContentResolver cr = mContext.getContentResolver();
			Uri calendarUri = getUri(CalendarContract.Events.CONTENT_URI, mContext);
			Cursor dirtyCursor = cr.query(calendarUri, EVENT_PROJECTION, Events.DIRTY + " = 1 ", null, null);

			// if there are items in the dirty of the calendar iterate through
			// them
			while (dirtyCursor.moveToNext()) {

				// check if the event is set for deletion
				String deleter = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events.DELETED));
				// DELETED is read as a string, so only the exact value "1" counts as deleted.
				boolean actDeleted = "1".equals(deleter);
				String activity_no = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events._ID));
				if (actDeleted) {

					// Deleting through the sync-adapter URI removes the row itself; the raw _ID is
					// used because conversion has not happened yet.
					cr.delete(calendarUri, Events._ID + " = ? ", new String[] { activity_no });
					continue;
				}

				try {
					activity_no = crmCompanionUtils.NumberToActivityNo(activity_no);
				} catch (Exception Ex) {
				}

				BusinessActivityItem item = new BusinessActivityItem();

				// check if activity no exists associated with the calendar item
				// if no, it is probably a new event
				String Confirm = MetrixDatabaseManager.getFieldStringValue("business_activity", "activity_no", "activity_no=" + DatabaseUtils.sqlEscapeString(activity_no));

				long startTimeLong, endTimeLong;
				startTimeLong = dirtyCursor.getLong(dirtyCursor.getColumnIndex(Events.DTSTART));
				endTimeLong = dirtyCursor.getLong(dirtyCursor.getColumnIndex(Events.DTEND));

				String dbStartTime, dbEndTime;
				dbStartTime = null;
				dbEndTime = null;
				// A zero or negative time leaves the date null; for example a DTEND of 0 gives an
				// item with endDate null.
				if (startTimeLong > 0) {
					// The epoch value becomes a Date, then a UI-format string, then a
					// database-format string against UTC, with the formats defined by
					// DateTimeHelper.
					String sDate = DateTimeHelper.convertDateTimeFromDateToUI(new Date(startTimeLong));
					dbStartTime = DateTimeHelper.convertDateTimeFromUIToDB(sDate, TimeZone.getTimeZone("UTC"));
				}

				if (endTimeLong > 0) {
					String eDate = DateTimeHelper.convertDateTimeFromDateToUI(new Date(endTimeLong));
					dbEndTime = DateTimeHelper.convertDateTimeFromUIToDB(eDate, TimeZone.getTimeZone("UTC"));
				}

				// event already exist in software and calendar - update to
				// activity from calendar
				if (Confirm != null && !Confirm.equals("")) {
					MetrixDatabaseManager.getFieldStringValue("business_activity", "metrix_row_id", "activity_no="
							+ DatabaseUtils.sqlEscapeString(activity_no));

					item.activityNo = activity_no;
					// activityNo_number keeps the raw event _ID for calendar writes, while
					// activityNo holds the converted number used in the database.
					item.activityNo_number = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events._ID));
					item.startDate = dbStartTime;
					item.endDate = dbEndTime;
					item.description = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events.TITLE));
					item.notes = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events.DESCRIPTION));

					UpdateDatabaseFromCalendar(classM, item);

					// The event is rewritten with the values just read from it plus DIRTY 0; the
					// sync-adapter URI from getUri makes DIRTY writable and keeps this update from
					// flagging the row again.
					ContentValues values = getValuesForCalendar(calendarID, item.activityNo_number, item.description, item.notes, startTimeLong,
							endTimeLong);

					values.put(Events.DIRTY, 0);

					cr.update(calendarUri, values, Events._ID + " = ? ", new String[] { item.activityNo_number });
				} else {
					// event does not exist in activities - add to new item
					// array

					item = new BusinessActivityItem();
					// For unknown events both activityNo and activityNo_number hold the raw event
					// _ID, since no activity number exists yet.
					activity_no = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events._ID));
					item.activityNo = activity_no;
					item.activityNo_number = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events._ID));
					item.startDate = dbStartTime;
					item.endDate = dbEndTime;
					item.description = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events.TITLE));
					item.notes = dirtyCursor.getString(dirtyCursor.getColumnIndex(Events.DESCRIPTION));

					newCalItems.add(item);
				}

			}
			dirtyCursor.close();
			return newCalItems;
		} else {
			return null;
		}
	}

	/**
	 * Builds the full column set for an event row as a timed, not all-day, event in the device
	 * default time zone; returns null if building the values throws.
	 */
	public ContentValues getValuesForCalendar(String calendarID, String activityNo_number, String description, String notes, long start, long end) {
		ContentValues values = new ContentValues();
		try {
			values.put(Events.DTSTART, start);
			values.put(Events.DTEND, end);
			values.put(Events.TITLE, description);
			values.put(Events.DESCRIPTION, notes);
			values.put(Events.CALENDAR_ID, calendarID);
			values.put(Events._ID, activityNo_number);
			values.put(Events.ALL_DAY, 0);
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		} catch (Exception Ex) {
			values = null;
		}

		return values;
	}

	/**
	 * Writes an activity's fields back onto its calendar event and clears DIRTY, so later dirty
	 * scans skip it. The update matches on activityNo while the written _ID is activityNo_number;
	 * for items from the unknown-event branch both hold the raw event id.
	 */
	public void setCalItemNotDirty(Context context, BusinessActivityItem activityItem) {
		ContentResolver cr = context.getContentResolver();
		Uri calendarUri = getUri(CalendarContract.Events.CONTENT_URI, context);
		String calendarID = CrmCalendarManager.createOrGetDeviceCalendarIDForSalesCompanion(context);
		Date start = DateTimeHelper.convertDateTimeFromDBToDate(activityItem.startDate);
		// fall back to the start date when no end date is set
		String endDate = (activityItem.endDate != null && !activityItem.endDate.equals("")) ? activityItem.endDate : activityItem.startDate;
		Date end = DateTimeHelper.convertDateTimeFromDBToDate(endDate);
		long startTimeLong = start.getTime();
		long endTimeLong = end.getTime();
		ContentValues values = getValuesForCalendar(calendarID, activityItem.activityNo_number, activityItem.description, activityItem.notes, startTimeLong,
				endTimeLong);

		values.put(Events.DIRTY, 0);
		cr.update(calendarUri, values, Events._ID + " = ? ", new String[] { activityItem.activityNo });
		Log.v("update", "updated");
	}
}
