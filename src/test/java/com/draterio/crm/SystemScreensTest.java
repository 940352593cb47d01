/*
 * Tests of the system screens on an activated device: settings, database viewer and query,
 * security list, about, log off, mobile log, the sync monitor's tabs with correcting and deleting
 * a refused message, full-text editing and lookups. Each test initializes the device, opens a
 * screen from the system menu or by intent, and checks the screen, the local tables and, where
 * sync is involved, the outgoing message queue. Refused messages come from existsOnTheServer
 * putting a customer id on the server before insertLocally queues the same id from the device. The
 * list, contextItem and findData helpers lay out list views and locate views, so rows and fields
 * can be clicked, chosen or edited without touch input.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.crm.device.ActivatedDevice;
import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.fndmob.android.system.About;
import com.draterio.fndmob.android.system.ApplicationSettings;
import com.draterio.fndmob.android.system.CorrectErrorMessage;
import com.draterio.fndmob.android.system.SyncServiceMonitor;
import com.draterio.fndmob.android.system.DatabaseViewer;
import com.draterio.fndmob.android.system.DatabaseViewerItem;
import com.draterio.fndmob.android.system.IfsMobileSecurityList;
import com.draterio.fndmob.android.system.Login;
import com.draterio.fndmob.android.system.MobileLogList;
import com.draterio.fndmob.android.system.MobileLogPreview;
import com.draterio.fndmob.android.system.Query;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.SettingsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class SystemScreensTest extends ActivatedDevice {

	/**
	 * Measuring and laying out the list at 480 by 4000 pixels makes it create its row views; item
	 * clicks and contextItem's getChildAt(0) need them.
	 */
	private ListView list(String id) {
		ListView list = (ListView) device.view(id);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		activateAndInitialize();
		device.menu("system_menu_admin");
		assertTrue(device.waitForActivity(ApplicationSettings.class, 5000));
		Spinner interval = (Spinner) device.view("appsetting__sync_interval");
		// Picks the last interval entry, which the later check expects to mean more than 60
		// seconds.
		interval.setSelection(interval.getAdapter().getCount() - 1);
		Spinner level = (Spinner) device.view("appsetting__logLevel");
		level.setSelection(1);
		device.settle(300);
		int seconds = SettingsHelper.getSyncInterval(RuntimeEnvironment.getApplication());
		String logLevel = SettingsHelper.getLogLevel(RuntimeEnvironment.getApplication());
		// Position 1 of the log level spinner maps to DEBUG.
		assertEquals(LogManager.Level.DEBUG.name(), logLevel);
		device.back();
		device.menu("system_menu_admin");
		assertTrue(device.waitForActivity(ApplicationSettings.class, 5000));
		// The reopened screen shows both saved positions, so the values come back from storage
		// rather than from the old views.
		assertEquals(interval.getAdapter().getCount() - 1, ((Spinner) device.view("appsetting__sync_interval")).getSelectedItemPosition());
		assertEquals(1, ((Spinner) device.view("appsetting__logLevel")).getSelectedItemPosition());
		assertTrue(seconds > 60);

		// The customer is removed only locally; answering yes to Init reloads the data, and
		// waiting up to 30 s for the home screen covers the reload before the row is counted
		// again.
		MetrixDatabaseManager.executeSql("delete from customer_info where customer_id='C1002'");
		device.click("Init");
		device.click(RuntimeEnvironment.getApplication().getString(R.string.dialog_yes));
		assertTrue(device.waitForActivity(HomeNavDrawer.class, 30000));
		assertEquals(1, MetrixDatabaseManager.getCount("customer_info", "customer_id='C1002'"));
	}

	@Test
	public void databaseViewerAndQueryShowTheData() {
		activateAndInitialize();
		device.menu("system_menu_dbviewer");
		assertTrue(device.waitForActivity(DatabaseViewer.class, 5000));
		Spinner tables = (Spinner) device.view("database_viewer__tables");
		int customer = -1;
		// Finds the table by name instead of a fixed position; customer stays -1 if it is missing,
		// which the assert catches.
		for (int i = 0; i < tables.getAdapter().getCount(); i++)
			if (tables.getAdapter().getItem(i).toString().equals("customer_info"))
				customer = i;
		assertTrue(customer >= 0);
		tables.setSelection(customer);
		device.settle(300);
		ListView rows = list("database_viewer__listview");
		assertEquals(3, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		assertTrue(device.waitForActivity(DatabaseViewerItem.class, 5000));
		assertTrue(device.describe().contains("Acme Industries"));
		device.back();
		// The first back leaves the item, the second leaves the viewer.
		device.back();

		device.menu("system_menu_query");
		assertTrue(device.waitForActivity(Query.class, 5000));
		device.type("search_criteria", "select customer_id, name from customer_info where country = 'SE'");
		device.click("search");
		assertEquals(1, list("listview").getAdapter().getCount());
		device.type("search_criteria", "");
		device.click("search");
		// After an empty search the list either has no adapter, which yields 1, or must still show
		// one row; both pass.
		assertEquals(1, list("listview").getAdapter() == null ? 1 : list("listview").getAdapter().getCount());
		// a query without rows empties the list
		device.type("search_criteria", "select customer_id, name from customer_info where country = 'XX'");
		device.click("search");
		assertEquals(0, list("listview").getAdapter().getCount());
		// The export writes the copy into the app's own external files directory, not the root of
		// external storage.
		device.click("dbExport");
		File copy = new File(device.current().getExternalFilesDir(null), "metrix_copy.sqlite");
		assertTrue(copy.length() > 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "metrix_copy.sqlite").exists());
	}

	@Test
	public void securityListAboutAndLogOff() {
		activateAndInitialize();
		device.menu("system_menu_security");
		assertTrue(device.waitForActivity(IfsMobileSecurityList.class, 5000));
		assertTrue(device.describe(), device.describe().contains("BusinessLeadManagement"));
		device.back();
		device.menu("system_menu_about");
		String about = device.describe();
		// The licenses stay hidden until show_licenses is clicked; they then appear in a dialog
		// that is dismissed before logging off.
		assertTrue(about, about.contains("about_app_title: CRM Companion") && about.contains("Version") && !about.contains("Licenses"));
		device.click("show_licenses");
		about = device.describe();
		assertTrue(about, about.contains("app_licenses_label: Licenses") && about.contains("Apache License 2.0\nAndroid Architecture"));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		device.menu("system_menu_log_off");
		assertTrue(device.waitForActivity(Login.class, 5000));
	}

	@Test
	public void mobileLogListsNewestFirstPreviewsAndClears() {
		activateAndInitialize();
		// Logged just before the list opens, so it is the newest entry.
		LogManager.getInstance().error("the newest entry");
		device.current().startActivity(new android.content.Intent(device.current(), MobileLogList.class));
		assertTrue(device.waitForActivity(MobileLogList.class, 5000));
		ListView logs = list("listview");
		assertTrue(logs.getAdapter().getCount() > 1);
		// The newest entry comes before the older sign-in entry in the screen text, showing
		// newest-first order.
		assertTrue(device.describe().indexOf("the newest entry") < device.describe().indexOf("Signed in"));
		shadowOf(logs).performItemClick(0);
		assertTrue(device.waitForActivity(MobileLogPreview.class, 5000));
		assertEquals("the newest entry", ((TextView) device.view("mobile_log_message")).getText().toString());
		device.back();
		assertTrue(device.waitForActivity(MobileLogList.class, 5000));
		device.click("save");
		device.click(RuntimeEnvironment.getApplication().getString(android.R.string.yes));
		assertEquals(0, MetrixDatabaseManager.getCount("mm_mobile_log", null));
		// After clearing, the list is left with no adapter at all.
		assertTrue(((ListView) device.view("listview")).getAdapter() == null);
	}

	/**
	 * Opens the sync monitor from the menu and switches tabs; the tests use tab 1 for ready
	 * messages, 3 for errors and 0 for the sync log.
	 */
	private void openMonitorTab(int tab) {
		device.menu("system_menu_sync");
		assertTrue(device.waitForActivity(SyncServiceMonitor.class, 5000));
		((TabHost) device.current().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		device.settle(300);
	}

	/**
	 * Takes column names and values in alternating pairs and saves them as one customer insert
	 * through the update manager, which also queues the outgoing message.
	 */
	private static void insertLocally(String... pairs) {
		ArrayList<MetrixSqlData> changes = new ArrayList<MetrixSqlData>();
		MetrixSqlData data = new MetrixSqlData("customer_info", MetrixTransactionTypes.INSERT);
		// An odd number of arguments throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < pairs.length; i += 2)
			data.dataFields.add(new DataField(pairs[i], pairs[i + 1]));
		changes.add(data);
		assertTrue(MetrixUpdateManager.update(changes, true, null, "Customer", null, false));
	}

	private void existsOnTheServer(String customerId) throws Exception {
		com.google.gson.JsonObject elsewhere = new com.google.gson.JsonObject();
		// Uploads the insert from another source, so the server already holds the id when the
		// device sends its own insert; the message id is the id's hash code.
		elsewhere.addProperty("__crud_operation", "insert");
		elsewhere.addProperty("__message_id", customerId.hashCode());
		elsewhere.addProperty("customer_id", customerId);
		server.uploadAs("ALAIN", "back-office", "customer_info", elsewhere);
	}

	@Test
	public void syncMonitorShowsMessagesThroughTheirStatesAndCorrectsAnError() throws Exception {
		activateAndInitialize();
		existsOnTheServer("C1500");
		insertLocally("customer_id", "C1500", "name", "Duplicate");
		// The port is saved so the server can restart at the same address after being stopped.
		int port = server.port();
		server.stop();
		openMonitorTab(1);
		device.settle(2000);
		// With the server down, the queued insert waits as one ready message.
		assertEquals(1, list("ready_messages").getAdapter().getCount());
		device.back();
		server.start(port);
		device.menu("system_menu_sync");
		// After the restart a sync sends the duplicate, which the server refuses, leaving one
		// message in ERROR.
		assertTrue(device.waitFor(() -> MetrixDatabaseManager.getCount("mm_message_out", "status='ERROR'") == 1, 20000));
		device.back();
		openMonitorTab(3);
		ListView errors = list("error_messages");
		assertEquals(1, errors.getAdapter().getCount());
		assertTrue(device.describe(), device.describe().contains("already exists"));
		TabHost tabs = (TabHost) device.current().findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(0);
		// Tab 0 is expected to show the log line "Sync ended" within 10 s.
		assertTrue(device.describe(), device.waitFor(() -> device.describe().contains("Sync ended"), 10000));
		tabs.setCurrentTab(3);

		// Chooses Correct from the context menu of the first error row.
		device.current().onContextItemSelected(contextItem(R.id.action_correct, errors));
		assertTrue(device.waitForActivity(CorrectErrorMessage.class, 5000));
		((EditText) findData(device.current().getWindow().getDecorView(), "C1500")).setText("C1999");
		device.menu("action_accept");
		assertEquals(1, MetrixDatabaseManager.getCount("customer_info", "customer_id='C1999'"));
		assertEquals(0, MetrixDatabaseManager.getCount("customer_info", "customer_id='C1500'"));
		// Accepting renames the local row and puts the message back in READY for the next sync.
		assertEquals(1, MetrixDatabaseManager.getCount("mm_message_out", "status='READY'"));
	}

	/**
	 * Depth-first search for the first EditText whose text equals the value; returns null if none
	 * matches.
	 */
	private static android.view.View findData(android.view.View view, String value) {
		if (view instanceof EditText && value.equals(((EditText) view).getText().toString()))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = findData(((android.view.ViewGroup) view).getChildAt(i), value);
				if (found != null)
					return found;
			}
		return null;
	}

	private static android.view.MenuItem contextItem(int id, ListView list) {
		// Row 0's view and position 0 are handed over as the context menu's target, so the list
		// must already be laid out.
		final android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
		return new org.robolectric.fakes.RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void aLongTextEditedInFullTextEditComesBackIntoItsField() {
		activateAndInitialize();
		java.util.HashMap<String, String> keys = new java.util.HashMap<String, String>();
		keys.put("customer_id", "C1000");
		device.current().startActivity(com.dorravo.architecture.utilities.MetrixActivityHelper.createActivityIntent(device.current(),
				com.draterio.crm.crmcompanion.CustomerUpdate.class, MetrixTransactionTypes.UPDATE, keys));
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CustomerUpdate.class, 5000));
		android.view.View note = device.view("crm_cust_info__note");
		((com.draterio.fndmob.android.app.IfsActivity) device.current()).onClick(note);
		assertTrue(device.waitForActivity(com.draterio.fndmob.android.system.FullTextEdit.class, 5000));
		assertEquals("Key account since 2019", ((EditText) device.view("column_value")).getText().toString());
		// A 24-character prefix plus 40 copies of a 22-character sentence gives 904 characters;
		// the char array of NULs is only a way to repeat the sentence.
		String longText = "Key account since 2019. " + new String(new char[40]).replace("\0", "Visited twice a year. ");
		device.type("column_value", longText);
		device.click("save");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CustomerUpdate.class, 5000));
		// Saving returns the whole text, unchanged, into the note field.
		assertEquals(longText, ((TextView) device.view("crm_cust_info__note")).getText().toString());
	}

	@Test
	public void lookupFiltersByTheTextTypedAndWritesThePickedRowBack() {
		activateAndInitialize();
		java.util.HashMap<String, String> keys = new java.util.HashMap<String, String>();
		keys.put("customer_id", "C1001");
		device.current().startActivity(com.dorravo.architecture.utilities.MetrixActivityHelper.createActivityIntent(device.current(),
				com.draterio.crm.crmcompanion.CustomerUpdate.class, MetrixTransactionTypes.UPDATE, keys));
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CustomerUpdate.class, 5000));
		device.click("crm_cust_info__main_representative");
		assertTrue(device.waitForActivity(com.draterio.fndmob.android.system.Lookup.class, 5000));
		// The lookup opens with two rows before any filter is applied.
		assertEquals(2, list("listview").getAdapter().getCount());
		// The search text differs in letter case from the value written back, and the filter must
		// still leave that row.
		device.type("search_criteria", "Alain");
		device.click("search");
		// Polls because the filtered list may not refresh at once.
		assertTrue(device.waitFor(() -> list("listview").getAdapter().getCount() == 1, 5000));
		ListView rows = list("listview");
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CustomerUpdate.class, 5000));
		assertEquals("ALAIN", ((TextView) device.view("crm_cust_info__main_representative")).getText().toString());
	}

	@Test
	public void aRefusedMessageIsDeletedFromTheErrorTab() throws Exception {
		activateAndInitialize();
		existsOnTheServer("C1500");
		insertLocally("customer_id", "C1500", "name", "Duplicate");
		device.menu("system_menu_sync");
		assertTrue(device.waitFor(() -> MetrixDatabaseManager.getCount("mm_message_out", "status='ERROR'") == 1, 20000));
		device.back();
		openMonitorTab(3);
		device.current().onContextItemSelected(contextItem(R.id.action_delete, list("error_messages")));
		// Confirming the delete removes the message and the customer_info_LOG rows that belong to
		// it.
		device.click(RuntimeEnvironment.getApplication().getString(R.string.Proceed));
		assertEquals(0, MetrixDatabaseManager.getCount("mm_message_out", null));
		assertEquals(0, MetrixDatabaseManager.getCount("customer_info_LOG", null));
		device.settle(300);
		// The error tab's title count drops to zero once the list is refreshed.
		assertTrue(device.describe(), device.describe().contains(RuntimeEnvironment.getApplication().getString(R.string.Error) + " (0)"));
	}
}
