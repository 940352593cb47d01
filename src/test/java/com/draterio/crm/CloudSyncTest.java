/*
 * Drives an activated test device against a stub cloud server to check activation, sign-in,
 * password changes and the two-way sync of customer rows. Tests use ActivatedDevice's device and
 * server and mostly begin with activateAndInitialize. They act through the device's typing, clicks
 * and menus. Back-office changes are injected with uploadAs as JSON messages, and local changes
 * are written through MetrixUpdateManager. syncAndWait starts a sync and polls until a condition
 * holds, and results are read from the local database, the server's rows and dialogs or toasts.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draterio.crm.device.ActivatedDevice;
import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.system.ActivateDevice;
import com.draterio.fndmob.android.system.ChangePassword;
import com.draterio.fndmob.android.system.Login;
import com.draterio.fndmob.android.system.ReAuthenticate;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.dorravo.architecture.assistants.MetrixMessageAssistant;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.utilities.DataField;
import com.google.gson.JsonObject;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.SettingsHelper;

import org.junit.Test;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.CrmCloudServer;

public class CloudSyncTest extends ActivatedDevice {

	@Test
	public void activationDownloadsTheDataAndOpensTheMainActivity() {
		activateAndInitialize();
		assertEquals(3, MetrixDatabaseManager.getCount("customer_info", null));
		assertEquals("Alain Smith", MetrixDatabaseManager.getFieldStringValue("mobile_user_info", "user_name", "directory_id='ALAIN'"));
		assertTrue(MetrixDatabaseManager.getCount("mobile_client_security", "activity='CustomerManagement' and granted='true'") == 1);
	}

	@Test
	public void aWrongPasswordIsRefusedByTheServerAndActivatesNothing() {
		activate("wrong");
		assertTrue(errorShown().contains("Invalid user name or password"));
		assertTrue(device.isAt(ActivateDevice.class));
		// A refused activation records no activated user in the settings.
		assertEquals("", SettingsHelper.getActivatedUser(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void activationNeedsADirectoryIdAndAServerThatListens() throws Exception {
		assertTrue(device.waitForActivity(ActivateDevice.class, 5000));
		device.type("directoryId", "");
		device.type("password", "secret");
		device.type("serviceUrl", "http://127.0.0.1:" + server.port() + "/");
		device.type("systemId", "CRM");
		device.click("activate");
		String missingUser = errorShown();
		assertTrue(missingUser, missingUser != null && missingUser.length() > 0);
		assertTrue(device.isAt(ActivateDevice.class));
		// The first error dialog is dismissed before the second attempt, so the next error read
		// belongs to that attempt.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Binding to port 0 takes a free port, and the socket closes at once, leaving a port where
		// nothing listens, so activation cannot connect.
		int closed;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		device.type("directoryId", "ALAIN");
		device.type("serviceUrl", "http://127.0.0.1:" + closed + "/");
		device.click("activate");
		String unreachable = errorShown();
		// The unreachable-server error must differ from the missing-user error, which shows that
		// the second attempt failed for another reason.
		assertTrue(unreachable, unreachable != null && !unreachable.equals(missingUser));
		assertTrue(device.isAt(ActivateDevice.class));
	}

	/**
	 * Starts ChangePassword directly for ALAIN, passed as the DIRECTORY_ID extra, and waits until
	 * it is on top.
	 */
	private void openChangePassword() {
		Intent intent = new Intent(device.current(), ChangePassword.class);
		intent.putExtra(ChangePassword.DIRECTORY_ID, "ALAIN");
		device.current().startActivity(intent);
		assertTrue(device.waitForActivity(ChangePassword.class, 5000));
	}

	/**
	 * The sync runs asynchronously, so done is polled for up to 20 seconds, and the test fails if
	 * it never holds.
	 */
	private void syncAndWait(BooleanSupplier done) {
		SyncManager.syncNow(device.current());
		assertTrue(device.waitFor(done, 20000));
	}

	/**
	 * Builds a server change message with the CRUD operation and message id, then column/value
	 * pairs read two at a time; ("customer_id","C1001","name","X") gives two columns. pairs must
	 * have even length.
	 */
	private static JsonObject change(long messageId, String operation, String... pairs) {
		JsonObject message = new JsonObject();
		message.addProperty("__crud_operation", operation);
		message.addProperty("__message_id", messageId);
		for (int i = 0; i < pairs.length; i += 2)
			message.addProperty(pairs[i], pairs[i + 1]);
		return message;
	}

	/**
	 * Returns the column of the first server row whose key column equals keyValue. It returns null
	 * when no row matches, the column is absent or it holds JSON null.
	 */
	private static String serverValue(CrmCloudServer server, String table, String key, String keyValue, String column) {
		for (JsonObject row : server.rows(table))
			if (keyValue.equals(row.get(key).getAsString()))
				return row.has(column) && !row.get(column).isJsonNull() ? row.get(column).getAsString() : null;
		return null;
	}

	/**
	 * Writes one UPDATE of the rows matching filter, with the pairs read two at a time as columns.
	 * The sync tests then expect it to leave through mm_message_out, and update must report
	 * success.
	 */
	private static void saveLocally(String table, String filter, String... pairs) {
		ArrayList<MetrixSqlData> changes = new ArrayList<MetrixSqlData>();
		MetrixSqlData data = new MetrixSqlData(table, MetrixTransactionTypes.UPDATE, filter);
		for (int i = 0; i < pairs.length; i += 2)
			data.dataFields.add(new DataField(pairs[i], pairs[i + 1]));
		changes.add(data);
		assertTrue(MetrixUpdateManager.update(changes, true, null, table, null, false));
	}

	@Test
	public void signInIsLocalAndTheNextSyncAuthenticatesToTheServer() throws Exception {
		activateAndInitialize();
		device.menu("system_menu_log_off");
		assertTrue(device.waitForActivity(Login.class, 5000));
		device.type("password", "wrong");
		device.click("signIn");
		// A wrong password is refused at sign-in with an error dialog, and the device stays on
		// Login.
		assertTrue(errorShown().length() > 0);
		assertTrue(device.isAt(Login.class));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		device.type("password", "secret");
		device.click("signIn");
		assertTrue(device.waitForActivity(HomeNavDrawer.class, 10000));
		// This back-office change can only come down if the sync after sign-in reaches the server,
		// and the final assertion checks that the session is authenticated.
		server.uploadAs("ALAIN", "back-office", "customer_info", change(1, "update", "customer_id", "C1001", "name", "Borealis Foods AB"));
		syncAndWait(() -> "Borealis Foods AB".equals(MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='C1001'")));
		assertTrue(IfsServices.getSession().isAuthenticated());
	}

	@Test
	public void aChangeTravelsUpOnceAndChangesFromElsewhereComeDown() throws Exception {
		activateAndInitialize();
		saveLocally("customer_info", "customer_id='C1000'", "name", "Acme Industries Inc");
		// An empty mm_message_out means the local update was sent; the server then holds the new
		// name and the local obj_version is 2.
		syncAndWait(() -> MetrixDatabaseManager.getCount("mm_message_out", null) == 0);
		assertEquals("Acme Industries Inc", serverValue(server, "customer_info", "customer_id", "C1000", "name"));
		assertEquals("2", MetrixDatabaseManager.getFieldStringValue("customer_info", "obj_version", "customer_id='C1000'"));

		// The same message, id 7, is uploaded twice, and obj_version ends at 2, which shows the
		// second upload of that id changed nothing.
		JsonObject twice = change(7, "update", "customer_id", "C1002", "name", "Cascade", "obj_version", "1");
		server.uploadAs("ALAIN", "back-office", "customer_info", twice);
		server.uploadAs("ALAIN", "back-office", "customer_info", twice);
		assertEquals("2", serverValue(server, "customer_info", "customer_id", "C1002", "obj_version"));
		syncAndWait(() -> "Cascade".equals(MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='C1002'")));
	}

	@Test
	public void aStaleUpdateIsRefusedAsABusinessErrorAndLaterUploadsWait() throws Exception {
		activateAndInitialize();
		// The back office changes C1000 first, so the local update that follows is stale and is
		// refused.
		server.uploadAs("ALAIN", "back-office", "customer_info", change(1, "update", "customer_id", "C1000", "name", "Acme Elsewhere", "obj_version", "1"));
		saveLocally("customer_info", "customer_id='C1000'", "name", "Acme Here");
		// The refusal is kept as one ERROR row in mm_message_out, carrying the server's "changed
		// by another user" text.
		syncAndWait(() -> MetrixDatabaseManager.getCount("mm_message_out", "status='ERROR'") == 1);
		assertTrue(MetrixDatabaseManager.getFieldStringValue("mm_message_out", "error_message", "status='ERROR'").contains("changed by another user"));
		assertTrue(MetrixMessageAssistant.errorMessagesExist());
		// While that error exists, this later change to C1001 is not sent, since the server still
		// holds "Borealis Foods" after the next sync, yet the back-office change to C1000 still
		// comes down.
		saveLocally("customer_info", "customer_id='C1001'", "name", "Waits");
		syncAndWait(() -> "Acme Elsewhere".equals(MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='C1000'")));
		assertEquals("Borealis Foods", serverValue(server, "customer_info", "customer_id", "C1001", "name"));
	}

	@Test
	public void aPasswordChangedOnTheServerAsksToSignInAgain() {
		activateAndInitialize();
		// Changing the password only on the server makes the next sync set the session's
		// re-authentication flag.
		server.setPassword("ALAIN", "second");
		SyncManager.syncNow(device.current());
		assertTrue(device.waitFor(() -> IfsServices.getSession().reAuthRequired(), 20000));
		// With that flag set, the sync menu opens ReAuthenticate, where the server's new password
		// is accepted.
		device.menu("system_menu_sync");
		assertTrue(device.waitForActivity(ReAuthenticate.class, 10000));
		device.type("password", "second");
		device.click("signIn");
		assertTrue(device.waitForActivity(HomeNavDrawer.class, 10000));

		// The server already holds "third" when the form sends old "second" and new "third", and
		// saving still returns to the home screen.
		server.setPassword("ALAIN", "third");
		openChangePassword();
		device.type("oldPassword", "second");
		device.type("newPassword", "third");
		device.type("confirmPassword", "third");
		device.click("save");
		assertTrue(device.waitForActivity(HomeNavDrawer.class, 10000));
	}

	@Test
	public void changePasswordRefusesAWrongOldPasswordAndAnUnconfirmedNewOne() {
		activateAndInitialize();
		openChangePassword();
		device.type("oldPassword", "secret");
		device.type("newPassword", "one");
		device.type("confirmPassword", "two");
		device.click("save");
		// The mismatched confirmation is reported first, by toast, before the old password is
		// checked.
		assertEquals("New passwords do not match.", ShadowToast.getTextOfLatestToast());
		// With matching new passwords, a wrong old password is refused and the screen stays open.
		device.type("oldPassword", "not the password");
		device.type("confirmPassword", "one");
		device.click("save");
		assertEquals("The user name or password you entered is incorrect.", ShadowToast.getTextOfLatestToast());
		assertTrue(device.isAt(ChangePassword.class));
	}
}
