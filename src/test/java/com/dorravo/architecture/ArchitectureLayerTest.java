/*
 * Tests the storage layer on a Robolectric application: the encrypted database and its rekeying,
 * rows, transactions and counts, settings kept apart from the database, date conversion between
 * database, UI and time zones, the level-filtered log, and current keys. After each test the
 * database is closed so the next one opens afresh.
 */
package com.dorravo.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.SettingsHelper;

import net.sqlcipher.database.SQLiteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draterio.crm.device.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@RunWith(AppProcessRunner.class)
public class ArchitectureLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void close() {
		MetrixDatabaseManager.closeDatabase();
	}

	/**
	 * Takes names and values in turns: fields("a", "1", "b", "2") gives two fields; an odd count
	 * throws on the last name.
	 */
	private static ArrayList<DataField> fields(String... pairs) {
		ArrayList<DataField> fields = new ArrayList<DataField>();
		for (int i = 0; i < pairs.length; i += 2)
			fields.add(new DataField(pairs[i], pairs[i + 1]));
		return fields;
	}

	@Test
	public void databaseOpensKeyedRefusesAnotherKeyAndKeepsItsRows() {
		// Opens the database with the key "first"; the schema check shows its tables were created.
		MetrixDatabaseManager.createEncryptedDatabaseAdapters(context, 1, "first");
		assertEquals(1, MetrixDatabaseManager.getCount("sqlite_master", "type='table' and name='mm_message_out'"));
		long id = MetrixDatabaseManager.insertRow("mm_filter_history", fields("filter_name", "f", "filter_value", "a", "usage_count", "1"));
		assertTrue(id > 0);
		assertTrue(MetrixDatabaseManager.updateRow("mm_filter_history", fields("filter_value", "b"), "filter_name='f'"));
		assertEquals("b", MetrixDatabaseManager.getFieldStringValue("mm_filter_history", "filter_value", "filter_name='f'"));
		// A filter that matches no row gives "", while a row found with a null column gives null.
		assertEquals("", MetrixDatabaseManager.getFieldStringValue("mm_filter_history", "filter_value", "filter_name='none'"));
		MetrixDatabaseManager.insertRow("mm_mobile_log", fields("log_type", "INFO", "log_date", "d", "class", "c"));
		assertNull(MetrixDatabaseManager.getFieldStringValue("mm_mobile_log", "title", "class='c'"));

		// The transaction is ended without being marked successful, so the test expects the insert
		// of "g" to be rolled back.
		MetrixDatabaseManager.begintransaction();
		MetrixDatabaseManager.insertRow("mm_filter_history", fields("filter_name", "g", "filter_value", "x", "usage_count", "1"));
		MetrixDatabaseManager.endTransaction();
		assertEquals(0, MetrixDatabaseManager.getCount("mm_filter_history", "filter_name='g'"));
		assertTrue(MetrixDatabaseManager.deleteRow("mm_filter_history", "filter_name='f'"));
		// A null where clause counts every row, so none is left once "f" is deleted.
		assertEquals(0, MetrixDatabaseManager.getCount("mm_filter_history", null));

		MetrixDatabaseManager.closeDatabase();
		try {
			// A key other than the one the file was made with must fail on opening, with
			// SQLCipher's "file is encrypted" message.
			MetrixDatabaseManager.createEncryptedDatabaseAdapters(context, 1, "second");
			fail("opened with the wrong key");
		} catch (SQLiteException e) {
			assertTrue(e.getMessage().contains("file is encrypted"));
		}
		MetrixDatabaseManager.createEncryptedDatabaseAdapters(context, 1, "first");
		MetrixDatabaseManager.executeSql("PRAGMA rekey = 'second';");
		MetrixDatabaseManager.closeDatabase();
		MetrixDatabaseManager.createEncryptedDatabaseAdapters(context, 1, "second");
		assertEquals(1, MetrixDatabaseManager.getCount("mm_mobile_log", null));
	}

	@Test
	public void settingsSurviveTheDatabase() throws Exception {
		// These settings live outside metrix.sqlite, so they must still be read once that file is
		// deleted, through a newly made package context.
		SettingsHelper.saveServiceAddress(context, "http://127.0.0.1:1/");
		SettingsHelper.saveSyncInterval(context, 300);
		MetrixDatabaseManager.createDatabaseAdapters(context, 1);
		MetrixDatabaseManager.closeDatabase();
		assertTrue(context.deleteDatabase("metrix.sqlite"));
		Context fresh = context.createPackageContext(context.getPackageName(), 0);
		assertEquals("http://127.0.0.1:1/", SettingsHelper.getServiceAddress(fresh));
		assertEquals(300, SettingsHelper.getSyncInterval(fresh));
	}

	@Test
	public void dateTimesConvertBetweenDatabaseDateAndUi() {
		Date date = MetrixDateTimeHelper.convertDateTimeFromDBToDate("2026-03-04T13:45:10");
		// The database text has a "T" and seconds; the UI text drops the seconds, to minutes.
		assertEquals("2026-03-04 13:45", MetrixDateTimeHelper.convertDateTimeFromDateToUI(date));
		assertEquals(date, MetrixDateTimeHelper.convertDateTimeFromUIToDate("2026-03-04 13:45:10"));
		TimeZone utc = TimeZone.getTimeZone("UTC");
		TimeZone local = TimeZone.getDefault();
		try {
			// With the default zone at GMT+2 and the database in UTC, 13:45 UTC shows as 15:45,
			// and 13:45 local is written back as 11:45.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			assertEquals("2026-03-04 15:45:10",
					MetrixDateTimeHelper.convertDateTimeFromDBToUI("2026-03-04T13:45:10", MetrixDateTimeHelper.getDateTimeFormat("date_time_format_with_seconds"), utc));
			assertEquals("2026-03-04T11:45:10", MetrixDateTimeHelper.convertDateTimeFromUIToDB("2026-03-04 13:45:10", utc));
		} finally {
			// The default zone is restored even on failure, so later tests see the old zone.
			TimeZone.setDefault(local);
		}
		assertNull(MetrixDateTimeHelper.convertDateTimeFromDBToDate("not a date"));
	}

	@Test
	public void logKeepsEntriesAtItsLevelInTheFileAndTheTable() throws Exception {
		MetrixDatabaseManager.createDatabaseAdapters(context, 1);
		LogManager log = LogManager.getInstance(context);
		// At INFO the debug entry is kept out of both the table and the file.
		log.setLevel(LogManager.Level.INFO);
		log.debug("a debug entry");
		log.info("an info entry");
		log.error("an error entry");
		assertEquals(1, MetrixDatabaseManager.getCount("mm_mobile_log", "message='an info entry' and log_type='INFO'"));
		assertEquals(1, MetrixDatabaseManager.getCount("mm_mobile_log", "message='an error entry'"));
		assertEquals(0, MetrixDatabaseManager.getCount("mm_mobile_log", "message='a debug entry'"));
		// The log file lies in external storage under a folder named for the package plus ".logs";
		// only the first file is read.
		File[] logs = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + ".logs").listFiles();
		String text = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(text.contains("an error entry") && text.contains("an info entry") && !text.contains("a debug entry"));
	}

	@Test
	public void currentKeysReadBackAndTakeTheServerKey() {
		MetrixDatabaseManager.createDatabaseAdapters(context, 1);
		// Both tables get the placeholder key -1 for customer_id.
		MetrixCurrentKeysHelper.setKeyValue("customer_info", "customer_id", "-1");
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact", "customer_id", "-1");
		assertEquals("-1", MetrixCurrentKeysHelper.getKeyValue("customer_info", "customer_id"));
		// Syncing the server key C2000 over -1 must change the key in each table that held -1, the
		// contact table included.
		MetrixCurrentKeysHelper.setKeyValueFromSync("customer_info", "customer_id", "C2000", "-1");
		assertEquals("C2000", MetrixCurrentKeysHelper.getKeyValue("customer_info", "customer_id"));
		assertEquals("C2000", MetrixCurrentKeysHelper.getKeyValue("customer_info_contact", "customer_id"));
		// A key that was never set reads back as "".
		assertEquals("", MetrixCurrentKeysHelper.getKeyValue("business_lead", "lead_id"));
	}
}
