/*
 * Stand-in for the device calendar's content provider (CalendarContract, authority
 * com.android.calendar), which belongs to the host and which Robolectric does not have. It keeps
 * the calendars and events it is given in an in-memory SQLite database and answers queries,
 * inserts, updates and deletes on content://com.android.calendar/calendars[/id] and /events[/id].
 * As on a device, an event that a person (not a sync adapter) adds or changes is marked dirty,
 * and one that a person deletes is marked deleted and dirty until a sync adapter removes it.
 * The start command and the tests register it. See stubs/README.md.
 */
package stubcalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProviderStandIn extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars (_id integer primary key autoincrement, " + Calendars.ACCOUNT_NAME + ", " + Calendars.ACCOUNT_TYPE
				+ ", " + Calendars.NAME + ", " + Calendars.CALENDAR_DISPLAY_NAME + ", " + Calendars.CALENDAR_COLOR + ", "
				+ Calendars.CALENDAR_ACCESS_LEVEL + ", " + Calendars.OWNER_ACCOUNT + ", " + Calendars.VISIBLE + ", " + Calendars.SYNC_EVENTS + ")");
		db.execSQL("create table events (_id integer primary key autoincrement, " + Events.CALENDAR_ID + ", " + Events.TITLE + ", "
				+ Events.DESCRIPTION + ", " + Events.DTSTART + ", " + Events.DTEND + ", " + Events.EVENT_TIMEZONE + ", " + Events.ALL_DAY + ", "
				+ Events._SYNC_ID + ", " + Events.DIRTY + " integer default 0, " + Events.DELETED + " integer default 0)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection of the uri's row id, if it names one, joined to the caller's. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		String id = "_id = " + ContentUris.parseId(uri);
		return selection == null ? id : "(" + selection + ") and " + id;
	}

	/** Columns are added as the app first names them. */
	private void addColumns(String table, Iterable<String> columns) {
		for (String column : columns) {
			try (Cursor c = db.rawQuery("select * from " + table + " limit 0", null)) {
				if (c.getColumnIndex(column) >= 0)
					continue;
			}
			db.execSQL("alter table " + table + " add column " + column);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection != null)
			addColumns(table(uri), java.util.Arrays.asList(projection));
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	/** True for a change that a person makes, through a uri without the sync adapter flag. */
	private static boolean byPerson(Uri uri) {
		return table(uri).equals("events") && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (byPerson(uri))
			values.put(Events.DIRTY, 1);
		addColumns(table(uri), values.keySet());
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (byPerson(uri))
			values.put(Events.DIRTY, 1);
		addColumns(table(uri), values.keySet());
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (byPerson(uri)) {
			ContentValues deleted = new ContentValues();
			deleted.put(Events.DELETED, 1);
			return update(uri, deleted, selection, selectionArgs);
		}
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
