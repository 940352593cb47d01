/*
 * Drives the CRM companion's lead, lead contact, activity and opportunity screens end to end on a
 * simulated device. Each outcome is checked against the local database, the calendar provider, the
 * shown dialogs and toasts, and the test server's rows after a sync. Every test starts from a
 * freshly activated device, either directly or through a private helper that calls
 * activateAndInitialize. It reaches a screen through the navigation drawer by position, or through
 * an intent built by MetrixActivityHelper from key values, and waits for each activity before
 * acting on it. Private helpers bundle the recurring steps: opening seeded records, picking dates
 * and times in dialogs, choosing spinner entries and working the layout designer. The assertions
 * depend on seeded rows such as lead L100, customer C1000 and activities 1, 2 and 3.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.crm.crmcompanion.BusinessActivityList;
import com.draterio.crm.crmcompanion.BusinessActivityPreview;
import com.draterio.crm.crmcompanion.BusinessActivityUpdate;
import com.draterio.crm.crmcompanion.BusinessLeadContactList;
import com.draterio.crm.crmcompanion.BusinessLeadContactPreview;
import com.draterio.crm.crmcompanion.BusinessLeadContactUpdate;
import com.draterio.crm.crmcompanion.BusinessLeadList;
import com.draterio.crm.crmcompanion.BusinessLeadPreview;
import com.draterio.crm.crmcompanion.BusinessLeadUpdate;
import com.draterio.crm.crmcompanion.BusinessOpportunityList;
import com.draterio.crm.crmcompanion.BusinessOpportunityPreview;
import com.draterio.crm.crmcompanion.BusinessOpportunityUpdate;
import com.draterio.crm.crmcompanion.CustomerPreview;
import com.draterio.crm.device.ActivatedDevice;
import com.draterio.crm.device.Device;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.draterio.fndmob.android.services.SyncManager;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Inherits device, server and the drawer, list and delete helpers from ActivatedDevice. The tests
 * share no state with one another, because each one activates again before it does anything else.
 */
public class CrmLeadsAndActivitiesTest extends ActivatedDevice {

	@Test
	public void activitiesAreFilteredByTheirDates() {
		// The seeded data must be loaded before any screen is opened; the counts asserted below
		// depend on it.
		activateAndInitialize();
		// Drawer position 5 opens the activity list, as the wait on the next line confirms.
		openDrawerEntry("navigation_drawer", 5);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		// Settling lets the list's query finish; reading the adapter earlier could give a count of
		// zero.
		device.settle(1000);
		// Under the default filter all three seeded activities are listed.
		assertEquals(3, list().getAdapter().getCount());
		// the first activity of a day carries the day's header
		TextView header = (TextView) list().getChildAt(0).findViewById(R.id.tv_date);
		assertTrue(header.isShown() && header.getText().length() > 0);
		Spinner filter = (Spinner) device.menuItem("spinner").getActionView();
		// Changing the spinner's selection requeries the list. Of the three activities, only the
		// follow-up call counts as overdue.
		filter.setSelection(BusinessActivityList.OVERDUE_ACTIVITIES);
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		assertTrue(device.describe(), device.describe().contains("Follow-up call"));
		filter.setSelection(BusinessActivityList.UPCOMING_ACTIVITIES);
		device.settle(1000);
		// The upcoming filter must show the introduction and must drop the overdue follow-up call,
		// so both halves are checked on the same description.
		assertTrue(device.describe(), device.describe().contains("Introduction") && !device.describe().contains("Follow-up call"));
	}

	@Test
	public void leadsAreListedPreviewedWithTheirAddressAndDeleted() {
		activateAndInitialize();
		// Drawer position 3 opens the lead list, which holds the single seeded lead.
		openDrawerEntry("navigation_drawer", 3);
		assertTrue(device.waitForActivity(BusinessLeadList.class, 5000));
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		// The search box filters as text is typed. The longer settle gives the requery time to
		// finish before the count is read.
		device.type("search_criteria", "Orbit");
		device.settle(1500);
		// "Orbit" matches no seeded lead, so the list empties. Typing "Delta" afterwards must
		// bring the lead back.
		assertEquals(0, list().getAdapter().getCount());
		device.type("search_criteria", "Delta");
		device.settle(1500);
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessLeadPreview.class, 5000));
		String preview = device.describe();
		// The preview joins the lead's name with its address row, so both must appear in the
		// described view tree.
		assertTrue(preview, preview.contains("Delta Logistics") && preview.contains("7 Harbor Road"));
		// deleteOnPreview is given the list class expected after the delete. The database check
		// that follows proves the row is gone and not just hidden.
		deleteOnPreview(BusinessLeadList.class);
		assertEquals(0, MetrixDatabaseManager.getCount("business_lead", "lead_id='L100'"));
	}

	@Test
	public void aCustomersActivitiesStayFilteredAfterComingBackFromOne() {
		activateAndInitialize();
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", "C1000");
		// A SELECT intent keyed on customer_id C1000 opens the customer's preview directly,
		// without going through the drawer.
		device.current().startActivity(MetrixActivityHelper.createActivityIntent(device.current(),
				CustomerPreview.class, MetrixTransactionTypes.SELECT, keys));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		((CustomerPreview) device.current()).onActivitiesClick(null);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		// Only one of the three seeded activities belongs to C1000, so a count of 1 shows the
		// customer filter is applied.
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		device.back();
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		// After returning from the preview the count is still 1 and not 3, so the customer filter
		// survives recreating the list.
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void anActivitysLeadContactOpensThatContactAndLeadsBack() {
		activateAndInitialize();
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("activity_no", "3");
		// An UPDATE intent keyed on activity_no 3 opens that activity's preview. Activity 3 is
		// linked to a lead contact.
		device.current().startActivity(MetrixActivityHelper.createActivityIntent(device.current(),
				BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys));
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		device.click("business_activity__lead_contact_id");
		assertTrue(device.waitForActivity(BusinessLeadContactPreview.class, 5000));
		// The contact preview's title is the id of the lead the contact belongs to.
		assertEquals("L100", device.title());
		assertTrue(device.describe(), device.describe().contains("Tom Delta"));
		// Going back must land on the activity preview again, not on a list.
		device.back();
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
	}

	/** Activates, and opens the seeded activity 2 in its preview. */
	private void previewActivityTwo() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 5);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.settle(1000);
		openListRow("business_activity__activity_no", "2");
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
	}

	@Test
	public void anActivitysStateChangeIsKeptAndSyncedToTheServer() {
		previewActivityTwo();
		// The setInProgress button writes the new objstate to the local row at once, before any
		// sync runs.
		device.click("setInProgress");
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "activity_no='2' and objstate='InProgress'"));
		com.draterio.fndmob.android.services.SyncManager.syncNow(device.current());
		// The condition is polled for up to 20 seconds. It answers with activity 2's server state
		// once that row arrives and with false while the row is absent, so a stale state keeps the
		// wait going.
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
		// Drawer position 6 opens the opportunity list. One opportunity, "Conveyor upgrade", is
		// seeded.
		openDrawerEntry("navigation_drawer", 6);
		assertTrue(device.waitForActivity(BusinessOpportunityList.class, 5000));
		device.settle(1000);
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
		assertTrue(device.describe(), device.describe().contains("Conveyor upgrade"));
	}

	@Test
	public void anOpportunityWithoutAWantedDateIsListedFirstAndTheNextDatedOneKeepsItsDayHeader() {
		activateAndInitialize();
		// The row is inserted straight into the table with no wanted_delivery_date, so its date is
		// null.
		MetrixDatabaseManager.executeSql("insert into business_opportunity (opportunity_no, description, customer_id, objstate) values ('O200', 'Spare parts', 'C1000', 'Open')");
		openDrawerEntry("navigation_drawer", 6);
		assertTrue(device.waitForActivity(BusinessOpportunityList.class, 5000));
		device.settle(1000);
		String shown = device.describe();
		// (?s) lets .* cross line breaks. The pattern needs the no-date header first, then "Spare
		// parts", then a header starting with a digit, and only then "Conveyor upgrade". Without
		// the second header the dated row would appear to share the undated group.
		assertTrue(shown, shown.matches("(?s).*tv_date: No wanted delivery date.*Spare parts.*tv_date: \\d.*Conveyor upgrade.*"));
	}

	@Test
	public void aNewLeadNeedsItsIdAndNameIsSyncedAndCanBeEdited() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 3);
		assertTrue(device.waitForActivity(BusinessLeadList.class, 5000));
		// Cancel leaves the new lead as the home button does
		device.menu("action_new");
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
		device.menu("action_cancel");
		assertTrue(device.waitForActivity(BusinessLeadList.class, 5000));
		device.menu("action_new");
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
		// Accepting with an empty id and name must leave the update screen open and save nothing.
		device.menu("action_accept");
		assertTrue(device.isAt(BusinessLeadUpdate.class));
		device.type("business_lead__lead_id", "L200");
		device.type("business_lead__name", "Orbit Freight");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessLeadPreview.class, 5000));
		// Both typed values must reach the local row before the preview's data is trusted.
		assertEquals(1, MetrixDatabaseManager.getCount("business_lead", "lead_id='L200' and name='Orbit Freight'"));
		SyncManager.syncNow(device.current());
		// Waits up to 20 seconds for the server's business_lead rows to include L200.
		assertTrue(device.waitFor(() -> server.rows("business_lead").stream().anyMatch(row -> row.get("lead_id").getAsString().equals("L200")), 20000));

		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
		device.type("business_lead__name", "Orbit Freight Ltd");
		device.menu("action_accept");
		// Editing updates the same row: exactly one L200 row now carries the longer name.
		assertEquals(1, MetrixDatabaseManager.getCount("business_lead", "lead_id='L200' and name='Orbit Freight Ltd'"));
		// the new lead's contacts: none, though another lead has one
		assertTrue(device.waitForActivity(BusinessLeadPreview.class, 5000));
		// Tapping the contacts count opens the contact list for this lead only. An empty list
		// proves the seeded lead's contact is filtered out.
		device.click("textView_contacts_count");
		assertTrue(device.waitForActivity(BusinessLeadContactList.class, 5000));
		device.settle(1000);
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void aNewLeadContactForANewPersonIsSavedEditedAndDeleted() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 4);
		assertTrue(device.waitForActivity(BusinessLeadContactList.class, 5000));
		device.menu("action_new");
		assertTrue(device.waitForActivity(BusinessLeadContactUpdate.class, 5000));
		device.click("business_lead_contact__new_person");
		// The new_person box starts ticked. The first tap clears it and makes person_id the
		// required field.
		assertEquals(Arrays.asList("Required", ""), Arrays.asList(hint("business_lead_contact__person_id"), hint("business_lead_contact__name")));
		device.click("business_lead_contact__new_person");
		// The second tap ticks it again, which moves "Required" to the name. That is why the saved
		// row has new_person='TRUE'.
		assertEquals(Arrays.asList("", "Required"), Arrays.asList(hint("business_lead_contact__person_id"), hint("business_lead_contact__name")));
		device.type("business_lead_contact__lead_id", "L100");
		device.type("business_lead_contact__contact_id", "EVA");
		// The name is still empty, so accepting must keep the update screen open.
		device.menu("action_accept");
		assertTrue(device.isAt(BusinessLeadContactUpdate.class));
		device.type("business_lead_contact__name", "Eva North");
		device.type("business_lead_contact__email", "eva@delta.example");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessLeadContactPreview.class, 5000));
		assertEquals(1, MetrixDatabaseManager.getCount("business_lead_contact", "contact_id='EVA' and name='Eva North' and new_person='TRUE'"));

		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessLeadContactUpdate.class, 5000));
		device.type("business_lead_contact__phone", "+46 8 123 45");
		device.menu("action_accept");
		// Exactly one EVA row holds the added phone number, so the edit changed the existing
		// contact and did not add a second one.
		assertEquals(1, MetrixDatabaseManager.getCount("business_lead_contact", "contact_id='EVA' and phone='+46 8 123 45'"));
		assertTrue(device.waitForActivity(BusinessLeadContactPreview.class, 5000));
		deleteOnPreview(BusinessLeadContactList.class);
		assertEquals(0, MetrixDatabaseManager.getCount("business_lead_contact", "contact_id='EVA'"));
	}

	private String hint(String id) {
		// String.valueOf turns a null hint into the text "null", so a field with no hint fails the
		// comparison with "" instead of throwing.
		return String.valueOf(((android.widget.EditText) device.view(id)).getHint());
	}

	/** Picks a date and then a time in the dialogs that the label opens. */
	private void pick(String label, int year, int month, int day, int hour, int minute) {
		device.click(label);
		// Tapping the label opens the date dialog first, so it is the latest dialog at this point.
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero based, as DatePicker expects: 11 is December.
		date.getDatePicker().updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling lets the time dialog appear. It is opened only after the date dialog's positive
		// button, and getLatestDialog would otherwise still return the date dialog.
		device.settle(200);
		android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle(200);
	}

	@Test
	public void anActivityWithoutAnEndTakesOneFromTheEndDialogs() {
		previewActivityTwo();
		// The end date is cleared directly in the table, so the edit screen opens with no end date
		// to start from.
		MetrixDatabaseManager.executeSql("update business_activity set end_date = null where activity_no = '2'");
		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessActivityUpdate.class, 5000));
		java.util.Calendar today = java.util.Calendar.getInstance();
		// Today's date at 23:00 is picked as the end, which keeps the end after the activity's
		// start.
		pick("business_activity_select_end_date", today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DATE), 23, 0);
		device.menu("action_accept");
		// The stored end_date text must contain 23:00, the time picked in the dialogs.
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "activity_no = '2' and end_date like '%23:00%'"));
	}

	@Test
	public void aNewActivityTakesItsTimesFromTheDialogsRefusesAnEndBeforeItsStartIsAddedToTheCalendarAndDeletedFromBoth() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 5);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		device.menu("action_new");
		assertTrue(device.waitForActivity(BusinessActivityUpdate.class, 5000));
		// a lead's activity shows the lead contact in place of the customer's fields, a customer's the other way round
		Spinner connection = (Spinner) device.view("business_activity__connection_type");
		// choose selects by the spinner's shown text and throws if the entry is missing.
		choose(connection, "Business lead");
		device.settle(200);
		assertEquals(Arrays.asList(false, true), Arrays.asList(device.view("business_activity__customer_id").isShown(), device.view("business_activity__lead_contact_id").isShown()));
		choose(connection, "Customer");
		device.settle(200);
		assertEquals(Arrays.asList(true, false), Arrays.asList(device.view("business_activity__customer_id").isShown(), device.view("business_activity__lead_contact_id").isShown()));
		device.type("business_activity__description", "Site visit");
		device.type("business_activity__customer_id", "C1000");
		device.type("business_activity__activity_type", "MEETING");
		device.type("business_activity__activity_type_description", "Meeting");
		// The start is December 21, 2026 at 10:00. The end at 9:30 on the same day lies before it.
		pick("business_activity_select_start_date", 2026, 11, 21, 10, 0);
		pick("business_activity_select_end_date", 2026, 11, 21, 9, 30);
		device.menu("action_accept");
		// The refusal is reported in a toast with the app's date error text, and the screen stays
		// open for a correction.
		assertEquals(device.current().getString(R.string.business_activity_date_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(device.isAt(BusinessActivityUpdate.class));

		// A new end at 11:00 replaces the refused one. Only the end dialogs are used again, so the
		// start is kept.
		pick("business_activity_select_end_date", 2026, 11, 21, 11, 0);
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		// The customer id typed into customer_id is stored as the activity's connection_id.
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "description='Site visit' and connection_id='C1000'"));
		Cursor event = device.current().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.DTSTART,
				CalendarContract.Events.DTEND}, CalendarContract.Events.TITLE + "=?", new String[] {"Site visit"}, null);
		assertTrue(event.moveToFirst());
		// The event runs from 10:00 to 11:00, and one hour is 3,600,000 milliseconds between DTEND
		// and DTSTART.
		assertEquals(3600000L, event.getLong(1) - event.getLong(0));

		deleteOnPreview(BusinessActivityList.class);
		assertEquals(0, MetrixDatabaseManager.getCount("business_activity", "description='Site visit'"));
		// deleted as a person deletes it: marked, until the calendar's sync removes it
		Cursor deleted = device.current().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.DELETED},
				CalendarContract.Events.TITLE + "=?", new String[] {"Site visit"}, null);
		assertTrue(deleted.moveToFirst());
		// A DELETED value of 1 shows the calendar event is flagged and not removed.
		assertEquals(1, deleted.getInt(0));
	}

	/** Activates, and opens the first opportunity of the list in its preview. */
	private void previewTheFirstOpportunity() {
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 6);
		assertTrue(device.waitForActivity(BusinessOpportunityList.class, 5000));
		// Unlike the other openers, this helper clicks the first row without settling. Callers may
		// only rely on the preview being reached.
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
	}

	@Test
	public void aNewOpportunityWithTwoTypesAndAWantedDateIsSyncedEditedAndDeleted() {
		previewTheFirstOpportunity();
		device.back();
		assertTrue(device.waitForActivity(BusinessOpportunityList.class, 5000));
		device.menu("action_new");
		assertTrue(device.waitForActivity(BusinessOpportunityUpdate.class, 5000));
		// A new opportunity starts with no type text.
		assertEquals("", ((TextView) device.view("business_opportunity__opportunity_type")).getText().toString());
		device.type("business_opportunity__description", "Dock doors");
		// the customer and currency lookups' answers
		((TextView) device.view("business_opportunity__customer_id")).setText("C1000");
		((TextView) device.view("business_opportunity__currency_code")).setText("EUR");
		device.click("business_opportunity__opportunity_type");
		// Popup positions 0 and 2 are ticked. The saved value joins their keys between carets,
		// which gives '^NEW^SERVICE^'.
		tickInLatestPopup(R.id.oppportunity_type_dropdown_list, R.id.opportunity_type_check_box, 0, 2);
		device.click("business_opportunity__wanted_delivery_select_date");
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so the wanted delivery date is stored as 2027-01-15.
		date.getDatePicker().updateDate(2027, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle(200);
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
		assertEquals(1, MetrixDatabaseManager.getCount("business_opportunity",
				"description='Dock doors' and opportunity_type='^NEW^SERVICE^' and wanted_delivery_date like '2027-01-15%'"));
		SyncManager.syncNow(device.current());
		// Waits up to 20 seconds for the server to hold an opportunity described "Dock doors".
		assertTrue(device.waitFor(() -> server.rows("business_opportunity").stream().anyMatch(row -> row.get("description").getAsString().equals("Dock doors")), 20000));
		// listed by wanted delivery date: the new one is wanted a day before the other
		device.back();
		assertTrue(device.waitForActivity(BusinessOpportunityList.class, 5000));
		device.settle(1000);
		// The list adapter yields cursors, and its columns are named table__column.
		android.database.Cursor first = (android.database.Cursor) list().getAdapter().getItem(0);
		assertEquals("Dock doors", first.getString(first.getColumnIndex("business_opportunity__description")));
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));

		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessOpportunityUpdate.class, 5000));
		device.type("business_opportunity__description", "Dock doors and gates");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
		// The edit keeps both ticked types while it changes the description.
		assertEquals(1, MetrixDatabaseManager.getCount("business_opportunity", "description='Dock doors and gates' and opportunity_type='^NEW^SERVICE^'"));
		deleteOnPreview(BusinessOpportunityList.class);
		assertEquals(0, MetrixDatabaseManager.getCount("business_opportunity", "description like 'Dock doors%'"));
	}

	@Test
	public void anOpportunityTypeRenamedByTheServerShowsItsNewNameOnTheNextEdit() {
		previewTheFirstOpportunity();
		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessOpportunityUpdate.class, 5000));
		// The edit screen shows a type's client value, here "New business", and not its stored
		// key.
		assertEquals("New business", ((TextView) device.view("business_opportunity__opportunity_type")).getText().toString());
		// finish() closes the edit screen without the back handling, so nothing is saved.
		device.current().finish();
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
		// a sync brings the type under a new name
		MetrixDatabaseManager.executeSql("update app_enumeration_values set client_value='Fresh business^Upgrade^Service' where enumeration='BusinessOpportunityTypeLookup'");
		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessOpportunityUpdate.class, 5000));
		device.click("business_opportunity__opportunity_type");
		String offered = device.describe();
		// The popup must offer the new name and must no longer offer the old one.
		assertTrue(offered, offered.contains("Fresh business") && !offered.contains("New business"));
	}

	/** Types the characters one by one, as a keyboard would. */
	@Test
	public void theEstimatedValueTakesTwoDecimalsAndNoSign() {
		previewTheFirstOpportunity();
		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessOpportunityUpdate.class, 5000));
		// The characters go in one at a time. The field drops the leading minus and refuses a
		// third decimal, so "-1250.505" ends up as "1250.50".
		device.type("business_opportunity__est_opportunity_value", "-1250.505");
		assertEquals("1250.50", ((TextView) device.view("business_opportunity__est_opportunity_value")).getText().toString());
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessOpportunityPreview.class, 5000));
		// The value is stored as a number, so 1250.50 matches 1250.5.
		assertEquals(1, MetrixDatabaseManager.getCount("business_opportunity", "est_opportunity_value=1250.5"));
	}

	@Test
	public void calendarChangesAreOfferedOnTheActivityListAndTakenOverOrDiscarded() {
		activateAndInitialize();
		ContentResolver calendar = device.current().getContentResolver();
		// Finds the calendar event of the seeded "Quarterly review" activity by its title, with
		// the calendar that holds it.
		Cursor review = calendar.query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID},
				CalendarContract.Events.TITLE + "=?", new String[] {"Quarterly review"}, null);
		// Without a matching event the test fails here, before any id or calendar is read from the
		// cursor.
		assertTrue(review.moveToFirst());
		// the person moves one activity's event and adds two events in the calendar app
		ContentValues moved = new ContentValues();
		moved.put(CalendarContract.Events.TITLE, "Quarterly review (moved)");
		// The change to the activity's own event is a new title.
		calendar.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, review.getLong(0)), moved, null, null);
		for (String title : new String[] {"Lunch with Tom", "Dentist"}) {
			ContentValues event = new ContentValues();
			// Both new events go into the same calendar as the seeded event, and each lasts
			// 3,600,000 ms, one hour.
			event.put(CalendarContract.Events.CALENDAR_ID, review.getLong(1));
			event.put(CalendarContract.Events.TITLE, title);
			event.put(CalendarContract.Events.DTSTART, 1893492000000L);
			event.put(CalendarContract.Events.DTEND, 1893495600000L);
			calendar.insert(CalendarContract.Events.CONTENT_URI, event);
		}

		openDrawerEntry("navigation_drawer", 5);
		assertTrue(device.waitForActivity(BusinessActivityList.class, 5000));
		// Opening the list shows two questions, one about the changed event and one about the new
		// events. They are the last two dialogs shown.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		List<Dialog> asked = shown.subList(shown.size() - 2, shown.size());
		((AlertDialog) asked.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle(200);
		// Accepting the first question copies the event's new title into activity 1.
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "activity_no='1' and description='Quarterly review (moved)'"));
		((AlertDialog) asked.get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle(200);
		// Accepting the second question opens a dialog listing the two new events.
		ListView offered = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Measuring and laying out make the ListView build its row views; getChildAt returns null
		// until that has happened.
		offered.measure(0, 0);
		offered.layout(0, 0, 480, 2000);
		assertEquals(2, offered.getAdapter().getCount());
		offered.getChildAt(1).findViewById(R.id.buttonDiscard).performClick();
		// Discarding the second event leaves one entry to offer.
		assertEquals(1, offered.getAdapter().getCount());
		// The layout is repeated because the adapter changed, and row 0 must be rebuilt before its
		// accept button is tapped.
		offered.measure(0, 0);
		offered.layout(0, 0, 480, 2000);
		offered.getChildAt(0).findViewById(R.id.buttonAccept).performClick();
		assertTrue(device.waitForActivity(BusinessActivityUpdate.class, 5000));
		// Accepting an event opens a new activity whose description is taken from the event's
		// title.
		assertEquals("Lunch with Tom", ((TextView) device.view("business_activity__description")).getText().toString());
		// The event supplies no customer or type, so they are typed before the save.
		device.type("business_activity__customer_id", "C1000");
		device.type("business_activity__activity_type", "MEETING");
		device.type("business_activity__activity_type_description", "Meeting");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(BusinessActivityPreview.class, 5000));
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "description='Lunch with Tom'"));
		// The discarded event never becomes an activity.
		assertEquals(0, MetrixDatabaseManager.getCount("business_activity", "description='Dentist'"));
	}

	/** Activates, and opens the seeded lead's edit screen from its preview. */
	private void editTheSeededLead() {
		// Leads open here from the list's first row, which is the seeded lead L100.
		activateAndInitialize();
		openDrawerEntry("navigation_drawer", 3);
		assertTrue(device.waitForActivity(BusinessLeadList.class, 5000));
		device.settle(1000);
		shadowOf(list()).performItemClick(0);
		assertTrue(device.waitForActivity(BusinessLeadPreview.class, 5000));
		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
	}

	@Test
	public void aLeadsAddressInDesignerRowsShowsItsValuesAndSavesThemBack() {
		editTheSeededLead();
		android.view.View street = device.view("business_lead_address__address1");
		// On the edit screen the address field sits inside a DesignerRow, so its layout comes from
		// the designer.
		assertTrue(street.getParent() instanceof com.draterio.fndmob.android.designer.DesignerRow);
		assertEquals("7 Harbor Road", ((TextView) street).getText().toString());
		device.type("business_lead_address__address1", "9 Harbor Road");
		device.menu("action_accept");
		// The save writes the address back to the lead's address row and not to the lead.
		assertEquals(1, MetrixDatabaseManager.getCount("business_lead_address", "lead_id='L100' and address1='9 Harbor Road'"));
	}

	/** Taps the handles that design mode draws over the field, in the field's row. */
	private void select(String id) {
		android.view.View field = device.view(id);
		// The field's parent is assumed to be a ViewGroup; a different parent would fail the cast.
		android.view.ViewGroup row = (android.view.ViewGroup) field.getParent();
		// Only the siblings after the field are searched. If no DesignerOverlay follows it, the
		// method returns without clicking anything.
		for (int i = row.indexOfChild(field) + 1; i < row.getChildCount(); i++)
			if (row.getChildAt(i).getClass().getSimpleName().equals("DesignerOverlay")) {
				row.getChildAt(i).performClick();
				device.settle(200);
				return;
			}
	}

	private void customize() {
		// Rebuilding the options menu first makes the customize item available to device.menu.
		device.current().invalidateOptionsMenu();
		device.settle(200);
		device.menu("system_menu_customize");
		device.settle(1000);
		// The screen title switches to the designer title once design mode is on.
		assertEquals(device.current().getString(R.string.designer_title), device.title());
	}

	@Test
	public void customizeMovesAndHidesFieldsAddsALabelTheSavedDesignShowsOnReopeningAndClearBringsBackTheLayoutFile() {
		editTheSeededLead();
		customize();
		// the zip code moved up into the city's row, the city hidden
		select("business_lead_address__zip_code");
		// With the zip code selected, the toolbox's up arrow moves it into the row above, which
		// holds the city.
		device.current().getWindow().getDecorView().findViewById(R.id.custom_toolbox_up_arrow).performClick();
		device.settle(200);
		select("business_lead_address__city");
		device.menu("designer_action_bar_item_hide");
		// and a label added in a row of its own
		device.menu("designer_action_bar_item_label");
		android.app.Dialog labelDialog = ShadowDialog.getLatestDialog();
		((TextView) labelDialog.findViewById(R.id.designer_text_type_text_label)).setText("Visit address");
		labelDialog.findViewById(R.id.designer_apply_attrs).performClick();
		device.settle(200);
		// Saving the design writes exactly one client_profile_value row.
		device.menu("designer_action_bar_item_save");
		assertEquals(1, MetrixDatabaseManager.getCount("client_profile_value", null));
		device.back();
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
		assertFalse(device.current().findViewById(R.id.business_lead_address__city).isShown());
		// Sharing a parent with the zip code shows the city's row now holds both fields, even
		// though the city is hidden.
		assertEquals(device.view("business_lead_address__city").getParent(), device.view("business_lead_address__zip_code").getParent());
		assertTrue(device.describe(), device.describe().contains("Visit address"));

		customize();
		// Clearing removes the saved design, and on reopening the screen falls back to its layout
		// file.
		device.menu("designer_action_bar_item_clear");
		device.back();
		device.settle(500);
		// With the design row gone, the city is visible again, it no longer shares a row with the
		// zip code, and the added label is gone.
		assertEquals(0, MetrixDatabaseManager.getCount("client_profile_value", null));
		assertTrue(device.current().findViewById(R.id.business_lead_address__city).isShown());
		assertFalse(device.view("business_lead_address__city").getParent() == device.view("business_lead_address__zip_code").getParent());
		assertFalse(device.describe().contains("Visit address"));

		// without the grant the screen offers no Customize
		MetrixDatabaseManager.executeSql("update mobile_client_security set granted='false' where activity='EnableLayoutDesigner'");
		IfsMobileSecurity.getInstance().clear();
		device.current().invalidateOptionsMenu();
		device.settle(200);
		assertFalse(device.menuItem("system_menu_customize").isVisible());
	}

	private static void choose(android.widget.Spinner spinner, String item) {
		// Entries are compared by their exact toString text, and the first match is selected.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				return;
			}
		// When no entry matches, the error lists every offered entry with a semicolon after each
		// one, to make the failure easy to read.
		StringBuilder offered = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++)
			offered.append(spinner.getItemAtPosition(i)).append(';');
		throw new AssertionError(item + " not offered: " + offered);
	}

	private static float weight(android.view.View field) {
		// The field must sit in a LinearLayout; any other layout params fail the cast.
		return ((android.widget.LinearLayout.LayoutParams) field.getLayoutParams()).weight;
	}

	@Test
	public void customizeNarrowsAndWidensAFieldWhichKeepsItsWidthOnReopening() {
		editTheSeededLead();
		customize();
		select("business_lead_address__address1");
		// The width is recorded while design mode is on, after the field has been selected.
		float before = weight(device.view("business_lead_address__address1"));
		// narrowed twice and widened once; a row's weights never pass 1.0
		android.view.View toolBox = device.current().getWindow().getDecorView();
		toolBox.findViewById(R.id.designer_toolbox_weight_minus).performClick();
		toolBox.findViewById(R.id.designer_toolbox_weight_minus).performClick();
		toolBox.findViewById(R.id.designer_toolbox_weight_plus).performClick();
		device.settle(200);
		// Two narrowing taps and one widening tap change the weight by a net -0.05, so each step
		// is 0.05. A weight of 0.5, for example, would end at 0.45. The 0.001 tolerance absorbs
		// float rounding.
		assertEquals(before - 0.05f, weight(device.view("business_lead_address__address1")), 0.001f);
		device.menu("designer_action_bar_item_save");
		device.back();
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
		device.settle(500);
		// The same weight after reopening proves the saved design carries the width.
		assertEquals(before - 0.05f, weight(device.view("business_lead_address__address1")), 0.001f);
	}

	@Test
	public void aCheckBoxAddedFromTheColumnsWritesTheValuesOfItsEnumeration() {
		editTheSeededLead();
		customize();
		select("business_lead_address__city");
		// The column is added as an editable field from the "Business lead address" table, in a
		// row of its own.
		addFieldAndSave("Business lead address", "default_address_db", false);
		device.back();
		assertTrue(device.waitForActivity(BusinessLeadUpdate.class, 5000));
		device.settle(500);
		// Device.first finds the first CheckBox inside section 2, where the added column lands.
		android.widget.CheckBox defaultAddress = Device.first(device.view("business_lead_detail__section_2"), android.widget.CheckBox.class);
		// The check box starts ticked. Tapping it must store 'FALSE', the enumeration's value for
		// an unticked box.
		assertTrue(defaultAddress.isChecked());
		defaultAddress.performClick();
		device.menu("action_accept");
		assertEquals(1, MetrixDatabaseManager.getCount("business_lead_address", "lead_id='L100' and default_address_db='FALSE'"));
	}

	/** In design mode: adds the table's column in a row of its own, read only or editable, and saves the design. */
	private void addFieldAndSave(String table, String column, boolean readOnly) {
		device.menu("designer_action_bar_item_add_field");
		android.app.Dialog addField = ShadowDialog.getLatestDialog();
		// The table and the column are chosen by their shown text.
		choose((android.widget.Spinner) addField.findViewById(R.id.designer_addfield_table), table);
		// Settling after the table choice lets the column spinner refill for that table before a
		// column is picked.
		device.settle(200);
		choose((android.widget.Spinner) addField.findViewById(R.id.designer_addfield_column), column);
		device.settle(200);
		((android.widget.CheckBox) addField.findViewById(R.id.designer_addfield_readonly)).setChecked(readOnly);
		addField.findViewById(R.id.designer_addfield_apply).performClick();
		device.settle(200);
		// Saving here, inside the helper, is what makes the added field part of the design.
		device.menu("designer_action_bar_item_save");
	}

	@Test
	public void addFieldOffersNoColumnTheScreenShowsAndAnAddedDateFieldWritesThePickedDateWhichSyncsAfterTheDesign() {
		previewActivityTwo();
		device.menu("action_edit");
		assertTrue(device.waitForActivity(BusinessActivityUpdate.class, 5000));
		customize();
		// A field is selected first, so the added field has a position to go to.
		select("business_activity__customer_id");
		device.menu("designer_action_bar_item_add_field");
		android.app.Dialog offer = ShadowDialog.getLatestDialog();
		choose((Spinner) offer.findViewById(R.id.designer_addfield_table), "Business activity");
		device.settle(200);
		Spinner columns = (Spinner) offer.findViewById(R.id.designer_addfield_column);
		for (int i = 0; i < columns.getCount(); i++)
			assertFalse(Arrays.asList("note", "description", "start_date", "main_representative_id").contains(columns.getItemAtPosition(i).toString()));
		// The first dialog is dismissed so addFieldAndSave can open the dialog again and read it
		// as the latest one.
		offer.dismiss();
		addFieldAndSave("Business activity", "completed_date", false);
		device.back();
		assertTrue(device.waitForActivity(BusinessActivityUpdate.class, 5000));
		device.settle(500);
		// The added completed_date field is the first date-time field in section 0.
		android.view.View completed = Device.first(device.view("business_activity_detail__section_0"), com.draterio.fndmob.android.designer.DesignerDateTimeField.class);
		completed.performClick();
		device.settle(200);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		com.draterio.fndmob.android.widget.DateTimePicker picker = (com.draterio.fndmob.android.widget.DateTimePicker) dialog.findViewById(R.id.DateTimePicker);
		// This picker also counts months from zero: 1 is February, so the stored date begins
		// 2027-02-03.
		picker.updateDate(2027, 1, 3);
		picker.updateTime(16, 30);
		dialog.findViewById(R.id.SetDateTime).performClick();
		device.settle(200);
		device.type("business_activity__note", "Bring the price list");
		device.menu("action_accept");
		// One save writes both the picked date and the typed note to activity 2.
		assertEquals(1, MetrixDatabaseManager.getCount("business_activity", "activity_no='2' and completed_date like '2027-02-03%' and note='Bring the price list'"));
		// the design goes first and the activity's change follows it
		SyncManager.syncNow(device.current());
		// Waits up to 20 seconds for the server row to carry the note.
		assertTrue(device.waitFor(() -> server.rows("business_activity").stream().anyMatch(row -> row.has("note") && row.get("note").getAsString().equals("Bring the price list")), 20000));
		// The server holds exactly one design row.
		assertEquals(1, server.rows("client_profile_value").size());
		// The outgoing message table must empty within 20 seconds, meaning every queued change was
		// sent.
		assertTrue(device.waitFor(() -> MetrixDatabaseManager.getCount("mm_message_out", null) == 0, 20000));
	}
}
