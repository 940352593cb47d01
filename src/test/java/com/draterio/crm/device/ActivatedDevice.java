package com.draterio.crm.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.fndmob.android.system.ActivateDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.CrmCloudServer;

/**
 * Tests that start from a device activated against the stand-in server, as a user would leave it
 * after activation.
 */
@RunWith(AppProcessRunner.class)
public abstract class ActivatedDevice {
	protected CrmCloudServer server;
	protected Device device;

	@Before
	public void startDevice() throws Exception {
		server = new CrmCloudServer(new File("../stubs/server/seed.json")).start(0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		device = new Device();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void activate(String password) {
		assertTrue(device.waitForActivity(ActivateDevice.class, 5000));
		device.type("directoryId", "ALAIN");
		device.type("password", password);
		device.type("serviceUrl", "http://127.0.0.1:" + server.port() + "/");
		device.type("systemId", "CRM");
		device.click("activate");
	}

	protected void activateAndInitialize() {
		activate("secret");
		assertTrue(device.waitForActivity(HomeNavDrawer.class, 30000));
	}

	/** The message of the error dialog the app shows. */
	protected String errorShown() {
		device.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		}, 15000);
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The screen's list, laid out so its rows exist. */
	protected ListView list() {
		ListView list = (ListView) device.current().findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** Taps the list's first row whose column holds the value. */
	protected void openListRow(String column, String value) {
		ListView list = list();
		int position = 0;
		Cursor row = (Cursor) list.getAdapter().getItem(position);
		while (!value.equals(row.getString(row.getColumnIndex(column))))
			row = (Cursor) list.getAdapter().getItem(++position);
		shadowOf(list).performItemClick(position);
	}

	/** Deletes the previewed record, confirmed, and waits for the list the app goes back to. */
	protected void deleteOnPreview(Class<? extends android.app.Activity> list) {
		device.menu("action_delete");
		device.click(device.current().getString(com.draterio.crm.R.string.action_ok_dialog));
		assertTrue(device.waitForActivity(list, 5000));
	}

	/** Taps the drawer's entry at the position. */
	/** Ticks the check boxes of the rows at the positions in the list of the popup shown last, and closes the popup. */
	protected void tickInLatestPopup(int listId, int checkBoxId, int... positions) {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView rows = (ListView) popup.getContentView().findViewById(listId);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1000);
		for (int position : positions)
			rows.getChildAt(position).findViewById(checkBoxId).performClick();
		popup.dismiss();
	}

	protected void openDrawerEntry(String drawerId, int position) {
		ExpandableListView drawer = (ExpandableListView) device.view(drawerId);
		drawer.measure(0, 0);
		drawer.layout(0, 0, 280, 2000);
		View entry = drawer.getChildAt(position);
		entry.performClick();
		device.settle(500);
	}
}
