/*
 * End-to-end tests of the customer screens on an activated device: each test calls
 * activateAndInitialize, opens a customer list, preview or update screen, and drives it through
 * the device's menu, click and type calls. Results are checked in the local database through
 * MetrixDatabaseManager, on the screen text from device.describe, and for the new and deleted
 * customers on the server's rows after SyncManager.syncNow. The counts assume the initialized data
 * holds three customers.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.draterio.crm.crmcompanion.CustomerList;
import com.draterio.crm.crmcompanion.CustomerPreview;
import com.draterio.crm.crmcompanion.CustomerUpdate;
import com.draterio.crm.device.ActivatedDevice;
import com.draterio.fndmob.android.services.SyncManager;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.google.gson.JsonObject;

import org.junit.Test;

public class CrmNewCustomerTest extends ActivatedDevice {

	/**
	 * Sets the spinner's position, then gives the screen 100 ms to act on the change before the
	 * next step reads or fills dependent fields.
	 */
	private void select(String spinnerId, int position) {
		((Spinner) device.view(spinnerId)).setSelection(position);
		device.settle(100);
	}

	@Test
	public void aNewCustomerNeedsItsNameAndIsSavedAndSyncedWithIt() {
		activateAndInitialize();
		device.current().startActivity(new android.content.Intent(device.current(), CustomerList.class));
		assertTrue(device.waitForActivity(CustomerList.class, 5000));
		device.menu("action_new");
		assertTrue(device.waitForActivity(CustomerUpdate.class, 5000));
		// Accepting the empty form must not save: the screen stays on CustomerUpdate and the table
		// still holds the three initialized customers.
		device.menu("action_accept");
		assertTrue(device.isAt(CustomerUpdate.class));
		assertEquals(3, MetrixDatabaseManager.getCount("customer_info", null));
		// The name field's hint is expected to turn the app's red colour, which marks the required
		// value left empty.
		assertEquals(device.current().getResources().getColor(R.color.IFSRed), ((android.widget.EditText) device.view("customer__name")).getCurrentHintTextColor());

		device.type("customer__customer_id", "C2000");
		device.type("customer__name", "Delta Works");
		select("customer__default_language", 1);
		select("customer__country", 1);
		select("customer__customer_category", 0);
		// the CRM info and visit address sections are opened for the new rows, as a person taps their rows
		device.click("customerCrmInfoRow");
		device.type("crm_cust_info__main_representative", "ALAIN");
		device.click("customerDeliveryAddressRow");
		device.type("customer_info_address__address1", "1 River Road");
		select("customer_info_address__country", 1);
		device.menu("action_accept");
		// The row is written locally with the typed id and name before the preview opens.
		assertEquals(1, MetrixDatabaseManager.getCount("customer_info", "customer_id='C2000' and name='Delta Works'"));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		// The screen text is passed as the failure message, so a failed check shows what the
		// preview held.
		assertTrue(device.describe(), device.describe().contains("1 River Road") && device.describe().contains("crm_cust_info__main_representative: ALAIN"));
		device.back();
		assertTrue(device.waitForActivity(CustomerList.class, 5000));
		// The list reloads after returning; the second of waiting lets it fill before its rows are
		// counted.
		device.settle(1000);
		// Four rows are the three initialized customers plus the one just saved.
		assertEquals(4, list().getAdapter().getCount());
		assertFalse(device.describe().contains("No items found"));
		SyncManager.syncNow(device.current());
		// Sync runs in the background, so this polls for up to 20 s until the server holds an
		// address row with both the new id and the typed street.
		assertTrue(device.waitFor(() -> {
			for (JsonObject row : server.rows("customer_info_address"))
				if (row.get("customer_id").getAsString().equals("C2000") && row.get("address1").getAsString().equals("1 River Road"))
					return true;
			return false;
		}, 20000));
	}

	@Test
	public void aCustomerDeletedOnThePreviewIsGoneHereAndAfterSyncOnTheServer() {
		activateAndInitialize();
		java.util.HashMap<String, String> keys = new java.util.HashMap<String, String>();
		keys.put("customer_id", "C1002");
		device.current().startActivity(com.dorravo.architecture.utilities.MetrixActivityHelper.createActivityIntent(device.current(),
				CustomerPreview.class, com.dorravo.architecture.constants.MetrixTransactionTypes.SELECT, keys));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		deleteOnPreview(CustomerList.class);
		// The delete takes effect locally at once, before any sync.
		assertEquals(0, MetrixDatabaseManager.getCount("customer_info", "customer_id='C1002'"));
		SyncManager.syncNow(device.current());
		// The check is inverted: any server row still carrying the id returns false, so this
		// passes only once the delete has reached the server.
		assertTrue(device.waitFor(() -> {
			for (JsonObject row : server.rows("customer_info"))
				if (row.get("customer_id").getAsString().equals("C1002"))
					return false;
			return true;
		}, 20000));
	}

	@Test
	public void aCustomerEditedFromThePreviewIsSaved() {
		activateAndInitialize();
		java.util.HashMap<String, String> keys = new java.util.HashMap<String, String>();
		keys.put("customer_id", "C1000");
		device.current().startActivity(com.dorravo.architecture.utilities.MetrixActivityHelper.createActivityIntent(device.current(),
				CustomerPreview.class, com.dorravo.architecture.constants.MetrixTransactionTypes.SELECT, keys));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		device.menu("action_edit");
		assertTrue(device.waitForActivity(CustomerUpdate.class, 5000));
		device.type("customer__name", "Acme Holdings");
		device.menu("action_accept");
		assertEquals(1, MetrixDatabaseManager.getCount("customer_info", "customer_id='C1000' and name='Acme Holdings'"));
		// The edit also queues exactly one outgoing update message for customer_info, which is
		// what a later sync would send.
		assertEquals(1, MetrixDatabaseManager.getCount("mm_message_out", "table_name='customer_info' and transaction_type='update'"));
	}
}
