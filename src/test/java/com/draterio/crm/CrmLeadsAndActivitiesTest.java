package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.draterio.crm.crmcompanion.BusinessActivityList;
import com.draterio.crm.crmcompanion.BusinessActivityPreview;
import com.draterio.crm.crmcompanion.BusinessLeadContactPreview;
import com.draterio.crm.crmcompanion.BusinessLeadList;
import com.draterio.crm.crmcompanion.BusinessLeadPreview;
import com.draterio.crm.crmcompanion.BusinessOpportunityList;
import com.draterio.crm.crmcompanion.BusinessOpportunityPreview;
import com.draterio.crm.crmcompanion.CustomerPreview;
import com.draterio.crm.device.ActivatedDevice;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

import org.junit.Test;

import java.util.HashMap;

public class CrmLeadsAndActivitiesTest extends ActivatedDevice {

	@Test
	public void activitiesAreFilteredByTheirDates() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 5);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		assertEquals(3, list().getAdapter().getCount());
		Spinner filter = (Spinner) device.menuItem("spinner").getActionView();
		filter.setSelection(BusinessActivityList.OVERDUE_ACTIVITIES);
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		assertTrue(device.describe(), device.describe().contains("Follow-up call"));
		filter.setSelection(BusinessActivityList.UPCOMING_ACTIVITIES);
		device.settle(1000);
		assertTrue(device.describe(), device.describe().contains("Introduction") && !device.describe().contains("Follow-up call"));
	}

	@Test
	public void leadsAreListedPreviewedWithTheirAddressAndDeleted() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 3);
		assertTrue(device.waitForActivity(BusinessLeadList.class, 5000));
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessLeadPreview.class, 5000));
		String preview = device.describe();
		assertTrue(preview, preview.contains("Delta Logistics") && preview.contains("7 Harbor Road"));
		device.menu("action_delete");
		device.click(device.current().getString(R.string.action_ok_dialog));
		assertTrue(device.waitForActivity(BusinessLeadList.class, 5000));
		assertEquals(0, MetrixDatabaseManager.getCount("business_lead", "lead_id='L100'"));
	}

	@Test
	public void aCustomersActivitiesStayFilteredAfterComingBackFromOne() {
		activateAndInitialize();
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", "C1000");
		device.current().startActivity(MetrixActivityHelper.createActivityIntent(device.current(),
				CustomerPreview.class, MetrixTransactionTypes.SELECT, keys));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		((CustomerPreview) device.current()).onActivitiesClick(null);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		device.back();
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void anActivitysLeadContactOpensThatContactAndLeadsBack() {
		activateAndInitialize();
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("activity_no", "3");
		device.current().startActivity(MetrixActivityHelper.createActivityIntent(device.current(),
				BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys));
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		device.click("business_activity__lead_contact_id");
		assertTrue(device.waitForActivity(BusinessLeadContactPreview.class, 5000));
		assertEquals("L100", device.title());
		assertTrue(device.describe(), device.describe().contains("Tom Delta"));
		device.back();
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
	}

	@Test
	public void anActivitysStateChangeIsKeptAndSyncedToTheServer() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 5);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		openListRow("business_activity__activity_no", "2");
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		device.click("setInProgress");
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "activity_no='2' and objstate='InProgress'"));
		com.draterio.fndmob.android.services.SyncManager.syncNow(device.current());
		assertTrue(device.waitFor(() -> {
			for (com.google.gson.JsonObject row : server.rows("business_activity"))
				if (row.get("activity_no").getAsString().equals("2"))
					return row.get("objstate").getAsString().equals("InProgress");
			return false;
		}, 20000));
	}

	@Test
	public void opportunitiesAreListedAndPreviewed() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 6);
		assertTrue(device.waitForActivity(BusinessOpportunityList.class, 5000));
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
		assertTrue(device.describe(), device.describe().contains("Conveyor upgrade"));
	}
}
