/*
 * Shows one business opportunity as a read-only preview and lets the user open related records
 * from it. defineForm binds the record's columns to views, and initializeLayout then looks up
 * those views. defaultValues turns the bound IDs into names by querying local tables, and it
 * reformats the delivery date and the probability. onStart sets the title, translates the state
 * and the opportunity types into client text, and counts attached documents. Clicks zoom to the
 * customer or contact preview, the menu leads to edit or delete, and back returns to the
 * opportunity list, carrying any customerId extra.
 */
package com.draterio.crm.crmcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.fndmob.android.designer.DesignerRow;
import com.draterio.fndmob.android.system.DateTimeHelper;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixUpdateMessage;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A CrmObjectPreview subclass that overrides its form hooks and also acts as the click listener
 * for the customer and contact zoom fields.
 */
public class BusinessOpportunityPreview extends CrmObjectPreview implements View.OnClickListener {

	// Declare all textviews as member variables
	TextView mTextViewOpportunityNo;
	/**
	 * Every view field below is assigned in initializeLayout, so methods that read them depend on
	 * the layout having been set up first.
	 */
	TextView mTextWantedDeliveryDate;
	TextView mTextViewCustomerId;
	TextView mTextViewMainContact;
	TextView mTextViewOpportunityState;
	TextView mTextViewProbability;

	// Here they are just used to show the name not just id
	private TextView mTextViewMainRepName;
	private TextView mTextViewMainRepId;
	private TextView mTextViewMainCustomerName;
	private TextView mTextViewMainContactName;
	private TextView mTextViewOpportunitytype;

	/**
	 * Tracks whether the general section is open; it starts true, so the first click on that row
	 * collapses it.
	 */
	Boolean businessOpportunityGeneralRowExpanded = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before initializeLayout, because findViewById returns views
		// from the current content view.
		setContentView(R.layout.business_opportunity_preview);
		initializeLayout();
	}

	@SuppressLint("ParserError")
	@Override
	protected void initializeLayout() {
		// Base class setup runs first, and only then does this class look up its own views.
		super.initializeLayout();

		mTextViewOpportunityNo = (TextView) findViewById(R.id.business_opportunity__opportunity_no);
		mTextWantedDeliveryDate = (TextView) findViewById(R.id.business_opportunity__wanted_delivery_date);
		mTextViewCustomerId = (TextView) findViewById(R.id.business_opportunity__customer_id);
		mTextViewMainContact = (TextView) findViewById(R.id.business_opportunity__main_contact_id);

		mTextViewMainRepId = (TextView) findViewById(R.id.business_opportunity__representative_id);
		mTextViewMainRepName = (TextView) findViewById(R.id.business_opportunity__rep_name);

		mTextViewMainCustomerName = (TextView) findViewById(R.id.business_opportunity__customer_name);

		mTextViewMainContactName = (TextView) findViewById(R.id.business_opportunity__main_contact_name);

		mTextViewOpportunitytype = (TextView) findViewById(R.id.business_opportunity__opportunity_type);

		// The customer ID only becomes a clickable zoom when the user is authorized for
		// CustomerManagement; otherwise it stays plain text and never reaches onClickCustomerId.
		if (IfsMobileSecurity.getInstance().isActivityAuthorized("CustomerManagement")) {
			mTextViewCustomerId.setOnClickListener(this);
			// Puts the zoom icon at the right edge so that authorized users can see the field is
			// tappable.
			mTextViewCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_zoom, 0);
		}

		if (IfsMobileSecurity.getInstance().isActivityAuthorized("ContactsManagement")) {
			mTextViewMainContact.setOnClickListener(this);
			mTextViewMainContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_zoom, 0);
		}

		mTextViewOpportunityState = (TextView) findViewById(R.id.business_opportunity__objstate);
		mTextViewProbability = (TextView) findViewById(R.id.business_opportunity__probability);
	}

	@Override
	protected void defaultValues() {
		super.defaultValues();
		// The contact-name row starts visible and is hidden further down when there is no contact
		// ID.
		String whereStmt = "";

		DesignerRow ContactName = (DesignerRow) findViewById(R.id.business_opportunity_detail__section_0_row_9_);
		ContactName.setVisibility(View.VISIBLE);

		// get representative name from the representative id
		whereStmt = "representative_id" + "=" + "'" + mTextViewMainRepId.getText().toString().replaceAll("'", "''") + "'";
		// Single quotes are doubled to escape the ID inside the SQL literal, so AB'1 becomes
		// representative_id='AB''1'.
		mTextViewMainRepName.setText(MetrixDatabaseManager.getFieldStringValue("business_representative", "name",
				whereStmt));

		// get customer name from the customer id
		mTextViewMainCustomerName.setText(MetrixDatabaseManager.getFieldStringValue("customer_info", "name",
				"customer_id" + "=" + "'" + mTextViewCustomerId.getText().toString().replaceAll("'", "''") + "'"));

		// get contact name from the contact id
		if (!MetrixStringHelper.isNullOrEmpty(mTextViewMainContact.getText().toString())) {
			// The contact name is looked up only when a contact ID exists; with no ID, the whole
			// contact-name row is hidden.
			mTextViewMainContactName.setText(MetrixDatabaseManager.getFieldStringValue("person_info", "name",
					"person_id" + "=" + "'" + mTextViewMainContact.getText().toString().replaceAll("'", "''") + "'"));
		} else {
			ContactName.setVisibility(View.GONE);
		}

		// set Delivery Date in correct device format
		if (!mTextWantedDeliveryDate.getText().toString().equals("")) {
			// A non-empty date is parsed from its UI text and written back in the device's date
			// format, and an empty date is left as it is.
			Date deliveryDateResult = DateTimeHelper.convertDateTimeFromUIToDate(mTextWantedDeliveryDate.getText()
					.toString());
			mTextWantedDeliveryDate.setText(crmCompanion.formatDateToDeviceFormat(deliveryDateResult, this));
		}

		// add % to the number
		if (!mTextViewProbability.getText().toString().equals("")) {
			// The contains check keeps this repeatable: a value of 50 becomes 50%, and 50% is
			// never changed to 50%%.
			if (!mTextViewProbability.getText().toString().contains("%")) {
				mTextViewProbability.setText(mTextViewProbability.getText().toString() + "%");
			}
		}
	}

	/**
	 * Handles the onClick event for the customer and contact zoom fields.
	 */
	@Override
	public void onClick(View v) {
		// Routes clicks by view ID, and only the two zoom fields are handled here.
		switch (v.getId()) {
		case R.id.business_opportunity__customer_id:
			onClickCustomerId();
			break;
		case R.id.business_opportunity__main_contact_id:
			onClickMainContactId();
			break;
		default:
			// Any other view is passed to the base class's click handling.
			super.onClick(v);
		}
	}

	/**
	 * Closes this preview and opens CustomerPreview for the shown customer ID. It records this
	 * class and the opportunity number in Zoom first, so the zoom knows its caller.
	 */
	private void onClickCustomerId() {
		// Finish this activity and go to the customer preview screen
		finish();

		// Get the customer ID
		String connectionId = mTextViewCustomerId.getText().toString();

		// lastActivity tells the system what module called this zoom,
		// and the keyValues tells the zoom which record is in focus.
		Zoom.lastActivity = getClass();
		Zoom.keyValues[0] = mTextViewOpportunityNo.getText().toString();

		// Zoom to the Customer's Preview Activity
		// Create a Hashmap and place the connection id in it
		HashMap<String, String> keys = new HashMap<String, String>();
		// This key map becomes the intent keys of the SELECT transaction that CustomerPreview is
		// launched with.
		keys.put("customer_id", connectionId);

		// Adding key to parent cache
		MetrixCurrentKeysHelper.setKeyValue("customer_info", "customer_id", connectionId);

		// now add the data to the public cache
		MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");

		// Launch the customer preview
		Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class,
				MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);
	}

	/**
	 * Closes this preview and opens ContactPreview. The customer ID and the person ID are both
	 * passed as intent keys, and both are also set as parent keys of customer_info_contact.
	 */
	private void onClickMainContactId() {
		// Finish this activity and go to the contact preview screen
		finish();

		// lastActivity tells the system what module called this zoom,
		// and the keyValues tells the zoom which record is in focus.
		Zoom.lastActivity = getClass();
		Zoom.keyValues[0] = mTextViewOpportunityNo.getText().toString();

		// Zoom to the Contact's Preview Activity
		// Create a Hashmap and place the contact ID in it
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", mTextViewCustomerId.getText().toString());
		keys.put("person_id", mTextViewMainContact.getText().toString());

		// Adding key to parent cache
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact", "customer_id", mTextViewCustomerId.getText().toString());

		// Adding key to parent cache
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact", "person_id", mTextViewMainContact.getText().toString());

		// now add the data to the public cache's
		MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
		// Registers both filter entries, one for each key column placed in the intent.
		MetrixPublicCache.instance.addItem("person_id_Filter", "person_id");

		// Launch the contact preview
		Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactPreview.class,
				MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);
	}

	/**
	 * Runs each time the screen starts, after the form fields hold the record's values, because
	 * the title, state, document count and type are all derived from those values.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The opportunity number is used as the screen title.
		setTitle(mTextViewOpportunityNo.getText().toString());
		// Translate State to client value
		String currentState = MetrixDatabaseManager.getFieldStringValue("business_opportunity", "objstate",
				"opportunity_no = '" + mTextViewOpportunityNo.getText().toString().replaceAll("'", "''") + "'");
		// If translating the state throws, the catch shows the raw server state instead.
		try {
			if (!MetrixStringHelper.isNullOrEmpty(currentState)) {
				// A non-empty state is shown as its client value, and an empty state hides the
				// whole parent row.
				mTextViewOpportunityState.setText(IfsEnumeration.getClientValue("BusinessOpportunityStates", currentState));
			} else {
				((View) mTextViewOpportunityState.getParent()).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Falls back to the untranslated value so that the field is never left blank when
			// there is a state.
			mTextViewOpportunityState.setText(currentState);
		}

		// Build up document query
		StringBuilder where = new StringBuilder();
		where.append("key_ref").append(" like '%").append("OPPORTUNITY_NO")
				.append("=").append(mTextViewOpportunityNo.getText().toString().replaceAll("'", "''")).append("^' AND ");
		where.append("old_doc_rev_rec").append(" = '")
				.append("FALSE").append("'");
		// Get the document count
		int c = MetrixDatabaseManager.getCount("mobile_document_revision", where.toString());
		// For opportunity OP1 the filter is key_ref like '%OPPORTUNITY_NO=OP1^' AND
		// old_doc_rev_rec = 'FALSE', and the result shows as, for example, (3). mTextViewDocCount
		// is inherited from the base class.
		mTextViewDocCount.setText("(" + c + ")");

		// The type is translated only when non-empty. It is read from the same field it is written
		// back to, so the raw ^-joined value must be in that field at this point.
		if (!MetrixStringHelper.isNullOrEmpty(mTextViewOpportunitytype.getText().toString())) {
			mTextViewOpportunitytype.setText(getOpportunityTypeClientValue(mTextViewOpportunitytype.getText().toString()));
		}
	}

	/**
	 * Splits a ^-separated list of server values, translates each non-empty entry through
	 * BusinessOpportunityTypeLookup, and joins the results with "; ". For A^^B, the empty middle
	 * entry is skipped and the result is the client text of A, then "; ", then the client text of
	 * B. An empty input gives "".
	 */
	public static String getOpportunityTypeClientValue(String serverValue) {
		String opportunityTypes = "";
		String[] serverValueTypes = serverValue.split("\\^");
		for (int i = 0; i < serverValueTypes.length; i++) {
			// Each entry has its own try, so an entry that fails to translate is dropped silently
			// and the rest are still processed.
			try {
				if (!MetrixStringHelper.isNullOrEmpty(serverValueTypes[i])) {
					String clientValue = IfsEnumeration.getClientValue("BusinessOpportunityTypeLookup", serverValueTypes[i]);
					// The separator is added only when something is already appended, so the
					// result never starts with "; ".
					if (opportunityTypes.length() > 0) {
						opportunityTypes += "; ";
					}
					opportunityTypes += clientValue;
				}
			} catch (Exception e) {
			}
		}
		return opportunityTypes;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items handled here; otherwise it takes the base class's answer.
		boolean result = true;
		// First evaluate the menu items added locally
		switch (item.getItemId()) {
		case R.id.action_edit:
			onEditAction();
			break;
		// Delete only asks for confirmation here. Both dialog buttons use the inherited
		// dialogClickListener.
		case R.id.action_delete:
			// Launch message box
			new AlertDialog.Builder(this).setMessage(R.string.business_opportunity_delete)
					.setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
					.setNegativeButton(R.string.action_cancel_dialog, dialogClickListener).show();
			break;
		case android.R.id.home:
			// The Up button behaves the same as the back button.
			onBackPressed();
			break;
		default:
			// Not one of the locally evaluated menu item. Pass to the super
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Defines the form definition.
	 */
	@Override
	protected void defineForm() {
		// Create a collection of mTableDef objects
		ArrayList<MetrixTableDef> tables = new ArrayList<MetrixTableDef>();

		// The table uses the transaction type of this activity's definition, and one constraint
		// limits it to the opportunity_no key.
		MetrixTableDef table = new MetrixTableDef("business_opportunity", mActivityDef.TransactionType);
		table.constraints.add(new MetrixConstraintDef("opportunity_no", MetrixConstraintOperands.EQUALS,
				String.valueOf(mActivityDef.Keys.get("opportunity_no")), String.class));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__obj_id, "obj_id", false, String.class, false,
				getDisplayText(R.string.ObjId)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__obj_version, "obj_version", false, String.class,
				getDisplayText(R.string.ObjVersion)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__opportunity_no, "opportunity_no", true,
				String.class, getDisplayText(R.string.business_opportunity_no)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__description, "description", true, String.class,
				getDisplayText(R.string.business_opportunity_description)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__customer_id, "customer_id", true, String.class,
				getDisplayText(R.string.customer_id)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__company, "company", true, String.class,
				getDisplayText(R.string.company)));
		// business_type is bound with a spinner list built from the BusinessType enumeration.
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__business_type, "business_type", false, String.class,
				IfsEnumeration.getSpinnerList("BusinessType"), "Business Type"));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__probability, "probability", false, String.class,
				getDisplayText(R.string.business_opportunity_probability)));
		// est_opportunity_value is declared as double, unlike the string columns around it.
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__est_opportunity_value, "est_opportunity_value",
				false, double.class, getDisplayText(R.string.business_opportunity_est_opportunity_value)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__currency_code, "currency_code", false,
				String.class, getDisplayText(R.string.business_opportunity_currency_code)));
		// The main_representative_id column fills the view that defaultValues reads as
		// mTextViewMainRepId to look up the representative's name.
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__representative_id, "main_representative_id",
				false, String.class, getDisplayText(R.string.main_representative)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__main_contact_id, "main_contact_id", false,
				String.class, getDisplayText(R.string.main_contact)));
		// The customer_address column is bound to the main contact address view.
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__main_contact_address, "customer_address", false,
				String.class, getDisplayText(R.string.main_customer_address)));
		// The delivery date is bound as a Date and then reformatted for the device in
		// defaultValues.
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__wanted_delivery_date, "wanted_delivery_date",
				true, Date.class, getDisplayText(R.string.business_opportunity_wanted_delivery_date)));
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__note, "note", false, String.class,
				getDisplayText(R.string.Note)));
		// The raw opportunity_type value is bound here and later replaced with translated text in
		// onStart.
		table.columns.add(new MetrixColumnDef(R.id.business_opportunity__opportunity_type, "opportunity_type", false,
				String.class, getDisplayText(R.string.business_opportunity_opportunity_type)));
		tables.add(table);
		// Create our mFormDef object
		mFormDef = new MetrixFormDef(tables);
	}

	/**
	 * Deletes the actual business opportunity record
	 */
	@Override
	protected void onDeleteAction() {
		// Create a new business opportunity delete message
		MetrixUpdateMessage msg = new MetrixUpdateMessage("business_opportunity", "Delete Business Opportunity",
				MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);

		// Set the values collection
		msg.values.put("opportunity_no", mTextViewOpportunityNo.getText().toString());

		// Save the message
		msg.save(this, BusinessOpportunityPreview.class);

		// Now update locally
		boolean result = MetrixDatabaseManager.deleteRow("business_opportunity", "opportunity_no='"
				+ mTextViewOpportunityNo.getText().toString().replaceAll("'", "''") + "'");
		// A Delete update message keyed by opportunity_no is saved before the local row is
		// removed. When the local delete succeeds, a toast is shown and the user returns to the
		// list; when it fails, only an error toast is shown and the screen stays open.
		if (result == true) {
			// Display a success message
			Toast.makeText(this, R.string.business_opportunity_remove_SUCCESS, Toast.LENGTH_LONG).show();
			// Finish this activity
			finish();
			// Return to the business opportunity list
			MetrixActivityHelper.startNewActivityAndFinish(this, BusinessOpportunityList.class);
			// Uses the back animation, since the user is leaving the deleted record.
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else {
			// Display an error message
			Toast.makeText(this, R.string.business_opportunity_remove_ERROR, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Launches the BusinessOpportunityUpdate Activity
	 */
	@Override
	protected void onEditAction() {
		// Opens BusinessOpportunityUpdate as an UPDATE transaction keyed by the opportunity
		// number. Any exception is traced instead of being thrown.
		try {
			// Simply navigate to the update activity
			// passes the key of the business opportunity to update
			HashMap<String, String> keys = new HashMap<String, String>();
			// The key is read through MetrixControlAssistant from the view bound to opportunity_no
			// in defineForm.
			keys.put("opportunity_no", MetrixControlAssistant.getValue(R.id.business_opportunity__opportunity_no, mLayout));

			// Launch BusinessOpportunityUpdate
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessOpportunityUpdate.class,
					MetrixTransactionTypes.UPDATE, keys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);

		} catch (Exception ex) {
			// On failure the screen stays on the preview, with only a trace of the error.
			traceError(ex);
		}

	}

	// Opens the document attachments of this business opportunity
	public void onDocumentsClick(View v) {

		// Adding key to parent cache
		MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "key_ref",
				"OPPORTUNITY_NO" + "=" + mTextViewOpportunityNo.getText().toString() + "^");

		// The key_ref set above and the EXTRA_KEY_REF below use the same OPPORTUNITY_NO=<no>^ form
		// that onStart counts documents by, so for OP1 both are OPPORTUNITY_NO=OP1^.
		Intent intent = MetrixActivityHelper.createActivityIntent(this, DocAttachmentList.class);

		// Setting the result list values
		intent.putExtra("EXTRA_LU_NAME", "BusinessOpportunity");
		// This value is passed as an intent extra rather than used in SQL, so the quotes are not
		// escaped here.
		intent.putExtra("EXTRA_KEY_REF", "OPPORTUNITY_NO" + "=" + mTextViewOpportunityNo.getText().toString() + "^");
		intent.putExtra("EXTRA_LU_TRANSLATABLE", getString(R.string.business_opportunity));

		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);

	}

	// ---------------------------------------------------------------------------------------------------------------------------
	// life cycle management

	/**
	 * Handles the back button
	 */
	@Override
	public void onBackPressed() {
		// If in design mode, simulate the back being pressed
		if (isInDesignMode()) {
			// In design mode, normal back handling is used instead of rebuilding the list.
			super.onBackPressed();
		} else {
			// Finish this activity
			finish();

			// Tells the list screen which activity it is returning from.
			BusinessOpportunityList.lastActivity = getClass();
			// customerId comes from the extras this preview was started with; when present, the
			// list is reopened with the same customerId extra.
			String customerId = getIntent().getExtras().getString("customerId");

			if (!MetrixStringHelper.isNullOrEmpty(customerId)) {
				Intent intentBusinessOpportunity = MetrixActivityHelper.createActivityIntent(this,
						BusinessOpportunityList.class);
				intentBusinessOpportunity.putExtra("customerId", customerId);
				MetrixActivityHelper.startNewActivity(this, intentBusinessOpportunity);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else {
				MetrixActivityHelper.startNewActivity(this, BusinessOpportunityList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			}
			// Clears the Zoom caller so a later return from a zoom does not lead back to this
			// closed preview.
			Zoom.lastActivity = null;
		}
	}

	/**
	 * Toggles section 1 and its separator together and swaps the expander icon. The flag is
	 * flipped only after the views have changed.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconGeneral = (ImageView) findViewById(R.id.expanderBusinessOpportunityGeneral);

		// Only the general row is handled; any other view ID is ignored.
		switch (view.getId()) {
		case R.id.businessOpportunityPreviewGeneralRow:

			if (businessOpportunityGeneralRowExpanded) {

				collapse(findViewById(R.id.business_opportunity_detail__section_1));

				collapse(findViewById(R.id.tblrowSeperator1));

				expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.business_opportunity_detail__section_1));

				expand(findViewById(R.id.tblrowSeperator1));

				expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);
			}
			businessOpportunityGeneralRowExpanded = !businessOpportunityGeneralRowExpanded;
			break;

		default:
			break;
		}
	}

}
