package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.crm.device.ActivatedDevice;
import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.fndmob.android.system.About;
import com.draterio.fndmob.android.system.ApplicationSettings;
import com.draterio.fndmob.android.system.DatabaseViewer;
import com.draterio.fndmob.android.system.DatabaseViewerItem;
import com.draterio.fndmob.android.system.IfsMobileSecurityList;
import com.draterio.fndmob.android.system.Login;
import com.draterio.fndmob.android.system.MobileLogList;
import com.draterio.fndmob.android.system.MobileLogPreview;
import com.draterio.fndmob.android.system.Query;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.SettingsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SystemScreensTest extends ActivatedDevice {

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
		interval.setSelection(interval.getAdapter().getCount() - 1);
		Spinner level = (Spinner) device.view("appsetting__logLevel");
		level.setSelection(1);
		device.settle(300);
		int seconds = SettingsHelper.getSyncInterval(RuntimeEnvironment.getApplication());
		String logLevel = SettingsHelper.getLogLevel(RuntimeEnvironment.getApplication());
		assertEquals(LogManager.Level.DEBUG.name(), logLevel);
		device.back();
		device.menu("system_menu_admin");
		assertTrue(device.waitForActivity(ApplicationSettings.class, 5000));
		assertEquals(interval.getAdapter().getCount() - 1, ((Spinner) device.view("appsetting__sync_interval")).getSelectedItemPosition());
		assertEquals(1, ((Spinner) device.view("appsetting__logLevel")).getSelectedItemPosition());
		assertTrue(seconds > 60);
	}

	@Test
	public void databaseViewerAndQueryShowTheData() {
		activateAndInitialize();
		device.menu("system_menu_dbviewer");
		assertTrue(device.waitForActivity(DatabaseViewer.class, 5000));
		Spinner tables = (Spinner) device.view("database_viewer__tables");
		int customer = -1;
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
		device.back();

		device.menu("system_menu_query");
		assertTrue(device.waitForActivity(Query.class, 5000));
		device.type("search_criteria", "select customer_id, name from customer_info where country = 'SE'");
		device.click("search");
		assertEquals(1, list("listview").getAdapter().getCount());
		device.type("search_criteria", "");
		device.click("search");
		assertEquals(1, list("listview").getAdapter() == null ? 1 : list("listview").getAdapter().getCount());
		device.click("dbExport");
		File copy = new File(Environment.getExternalStorageDirectory(), "metrix_copy.sqlite");
		assertTrue(copy.length() > 0);
	}

	@Test
	public void securityListAboutAndLogOff() {
		activateAndInitialize();
		device.menu("system_menu_security");
		assertTrue(device.waitForActivity(IfsMobileSecurityList.class, 5000));
		assertTrue(device.describe(), device.describe().contains("BusinessLeadManagement"));
		device.back();
		device.menu("system_menu_about");
		device.click("show_licenses");
		String about = device.describe();
		assertTrue(about, about.contains("Version") && about.contains("Apache License"));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		device.menu("system_menu_log_off");
		assertTrue(device.waitForActivity(Login.class, 5000));
	}

	@Test
	public void mobileLogListsNewestFirstPreviewsAndClears() {
		activateAndInitialize();
		LogManager.getInstance().error("the newest entry");
		device.current().startActivity(new android.content.Intent(device.current(), MobileLogList.class));
		assertTrue(device.waitForActivity(MobileLogList.class, 5000));
		ListView logs = list("listview");
		assertTrue(logs.getAdapter().getCount() > 1);
		assertTrue(device.describe().indexOf("the newest entry") < device.describe().indexOf("Signed in"));
		shadowOf(logs).performItemClick(0);
		assertTrue(device.waitForActivity(MobileLogPreview.class, 5000));
		assertEquals("the newest entry", ((TextView) device.view("mobile_log_message")).getText().toString());
		device.back();
		assertTrue(device.waitForActivity(MobileLogList.class, 5000));
		device.click("save");
		device.click(RuntimeEnvironment.getApplication().getString(android.R.string.yes));
		assertEquals(0, MetrixDatabaseManager.getCount("mm_mobile_log", null));
		assertTrue(((ListView) device.view("listview")).getAdapter() == null);
	}
}
