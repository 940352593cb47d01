/*
 * Exercises the CRM screens of an activated device seeded by the stub server. It covers dashboard
 * counts, the navigation drawer, the customer, address, communication-method and contact lists
 * with their searches, and previews, edits and deletes. It also covers the notification raised by
 * a sync that brings changes. Each test calls activateAndInitialize, moves between activities
 * through the device helper and waits for them. It then checks the shown text through describe or
 * view lookups, and stored rows through MetrixDatabaseManager.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.draterio.crm.crmcompanion.CustomerList;
import com.draterio.crm.crmcompanion.CustomerPreview;
import com.draterio.crm.device.ActivatedDevice;

import org.junit.Test;

public class CrmCustomersTest extends ActivatedDevice {

	/**
	 * Reads the shown text of the view with this id name; the cast fails if the view is not a
	 * TextView.
	 */
	private String text(String id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	@Test
	public void homeShowsTheDashboardAndTheDrawerOpensTheLists() {
		activateAndInitialize();
		assertEquals("1", text("overdue_activities_count"));
		assertEquals("1", text("upcoming_activities_count"));
		assertTrue(device.describe(), device.describe().contains("Quarterly review"));
		// Entry 1 of the home drawer opens the customer list, and entry 0 of that list's drawer
		// leads back to the dashboard, which is recognised by its title.
		openDrawerEntry("navigation_drawer", 1);
		assertTrue(device.waitForActivity(CustomerList.class, 5000));
		openDrawerEntry("navigation_drawer_customer_list", 0);
		assertEquals(device.current().getString(R.string.dashboard), device.title());
	}

	@Test
	public void customersAreListedSearchedFilteredAndPreviewed() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 1);
		assertTrue(device.waitForActivity(CustomerList.class, 5000));
		// The list loads asynchronously, so it is given time before its adapter is counted, and
		// each search is given time to apply.
		device.settle(1000);
		assertEquals(3, list().getAdapter().getCount());
		device.type("search_criteria", "Borealis");
		device.settle(1500);
		assertEquals(1, list().getAdapter().getCount());
		device.type("search_criteria", "");
		device.settle(1500);
		// With the search cleared, the first row is expected to preview Acme Industries at 100
		// Main Street.
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		String preview = device.describe();
		assertTrue(preview, preview.contains("Acme Industries") && preview.contains("100 Main Street"));
	}

	@Test
	public void aSyncThatBringsChangesNotifiesAndTheNotificationOpensTheLauncher() throws Exception {
		activateAndInitialize();
		// The change is uploaded as another user ("back-office"), so the sync brings down a row
		// the device did not send. Older notifications are cancelled so that only this sync's
		// notifications are counted.
		com.google.gson.JsonObject change = new com.google.gson.JsonObject();
		change.addProperty("__crud_operation", "update");
		change.addProperty("__message_id", 1);
		change.addProperty("customer_id", "C1001");
		change.addProperty("name", "Borealis Foods AB");
		server.uploadAs("ALAIN", "back-office", "customer_info", change);
		android.app.NotificationManager notifications = (android.app.NotificationManager) device.current()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notifications.cancelAll();
		com.draterio.fndmob.android.services.SyncManager.syncNow(device.current());
		assertTrue(device.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
		android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's text ends in " synced." and its tap intent targets LauncherActivity.
		assertTrue(shadowOf(notification).getContentText().toString().endsWith(" synced."));
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void addressAndCommunicationMethodListsShowAndSearchTheirRows() {
		activateAndInitialize();
		// Both lists are started by intent. waitFor polls until the adapter exists and holds the
		// seeded rows: 2 addresses, then 3 communication methods.
		device.current().startActivity(new android.content.Intent(device.current(), com.draterio.crm.crmcompanion.CustomerAddressesList.class));
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CustomerAddressesList.class, 5000));
		assertTrue(device.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2, 5000));
		// Each search narrows its list to a single row: "Storgatan" among the addresses and
		// "maria" among the methods.
		device.type("search_criteria", "Storgatan");
		assertTrue(device.waitFor(() -> list().getAdapter().getCount() == 1, 5000));
		assertTrue(device.describe(), device.describe().contains("Storgatan 5"));

		device.current().startActivity(new android.content.Intent(device.current(), com.draterio.crm.crmcompanion.CommMethodList.class));
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CommMethodList.class, 5000));
		assertTrue(device.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3, 5000));
		device.type("search_criteria", "maria");
		assertTrue(device.waitFor(() -> list().getAdapter().getCount() == 1, 5000));
	}

	@Test
	public void contactsAreListedPreviewedWithTheirRolesAndDeleted() {
		activateAndInitialize();
		// a contact without a name is listed first, under no letter
		com.dorravo.architecture.database.MetrixDatabaseManager.executeSql("update person_info set name = '' where person_id = 'P1003'");
		openDrawerEntry("navigation_drawer", 2);
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactList.class, 5000));
		device.settle(1000);
		int contacts = list().getAdapter().getCount();
		assertTrue(contacts > 0);
		// openListRow opens the contact whose guid field shows G-1, and its preview gives the role
		// Buyer before deleteOnPreview returns to ContactList.
		openListRow("customer_info_contact_comm__guid", "G-1");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactPreview.class, 5000));
		assertEquals("Buyer", text("customer_info_contact__contact_role"));
		deleteOnPreview(com.draterio.crm.crmcompanion.ContactList.class);
		// Deleting removes the local row and queues exactly one delete message for
		// customer_info_contact.
		assertEquals(0, com.dorravo.architecture.database.MetrixDatabaseManager.getCount("customer_info_contact", "guid='G-1'"));
		assertEquals(1, com.dorravo.architecture.database.MetrixDatabaseManager.getCount("mm_message_out",
				"table_name='customer_info_contact' and transaction_type='delete'"));
	}

	@Test
	public void aSeededContactsRoleIsTickedInTheRolesPopup() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 2);
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactList.class, 5000));
		device.settle(1000);
		openListRow("customer_info_contact_comm__guid", "G-1");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactPreview.class, 5000));
		device.menu("action_edit");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactUpdate.class, 5000));
		// Clicking the role field opens the roles popup, and describe must show the seeded Buyer
		// row with its check box ticked as "[x]".
		device.click("customer_info_contact__contact_role");
		assertTrue(device.describe(), device.describe().contains("contact_role_text_box: Buyer\n  [x] contact_role_check_box"));
	}

	@Test
	public void aPhoneNumberAddedToAContactShowsInItsPreview() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 2);
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactList.class, 5000));
		device.settle(1000);
		// The first contact row is opened, and the saved method is later expected under identity
		// P1003.
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactPreview.class, 5000));
		device.click("add_comm_method");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.CommMethodUpdate.class, 5000));
		device.type("comm_method__value", "+1 555 0999");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactPreview.class, 5000));
		device.settle(1000);
		assertEquals(1, com.dorravo.architecture.database.MetrixDatabaseManager.getCount("comm_method",
				"identity='P1003' and party_type='PERSON' and value='+1 555 0999' and comm_id<>''"));
		ListView methods = (ListView) device.view("listViewCommMethod");
		// The method list sits inside tblrowCommMethod. It is measured and laid out by hand at 480
		// by 2000 pixels so that its rows exist as child views for describe.
		assertEquals(device.view("tblrowCommMethod"), methods.getParent());
		methods.measure(0, 0);
		methods.layout(0, 0, 480, 2000);
		assertTrue(device.describe(), device.describe().contains("+1 555 0999"));
	}

	@Test
	public void aNewContactForANewPersonIsSavedWithTheTwoRolesPickedInThePopup() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 2);
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactList.class, 5000));
		device.menu("action_new");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactUpdate.class, 5000));
		// The new-person switch makes the screen take a person id and name, and saving must also
		// insert that person_info row.
		device.click("customer_contact__new_person");
		device.type("person_info__person_id", "NINA");
		device.type("person_info__name", "Nina Berg");
		device.type("customer_info_contact__customer_id", "C1000");
		device.click("customer_info_contact__contact_role");
		// Ticks rows 0 and 2 of the roles popup. They are stored in role as one string with ^
		// around each code: ^BUYER^TECHNICAL^.
		tickInLatestPopup(R.id.contact_role_dropdown_list, R.id.contact_role_check_box, 0, 2);
		device.menu("action_accept");
		assertTrue(device.waitForActivity(com.draterio.crm.crmcompanion.ContactPreview.class, 5000));
		assertEquals(1, com.dorravo.architecture.database.MetrixDatabaseManager.getCount("customer_info_contact",
				"person_id='NINA' and customer_id='C1000' and role='^BUYER^TECHNICAL^'"));
		assertEquals(1, com.dorravo.architecture.database.MetrixDatabaseManager.getCount("person_info", "person_id='NINA' and name='Nina Berg'"));
	}
}
