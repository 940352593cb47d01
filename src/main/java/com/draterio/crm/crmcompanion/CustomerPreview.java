/*
 * Shows one customer's details on a read-only preview screen. defineForm binds the customer_info
 * row to the form, and binds crm_cust_info and a chosen customer_info_address row only when they
 * exist locally. Any missing section is hidden. onStart fills related-record counts from the local
 * database using mCustomerId, which only defineForm assigns. Clicks on the counts, the floating
 * buttons, the menu and Back open related lists, new-record forms, the edit screen or the previous
 * screen. They pass the customer id through intents, MetrixPublicCache, MetrixCurrentKeysHelper or
 * static lastActivity fields.
 */
package com.draterio.crm.crmcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.draterio.crm.R;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.fndmob.android.system.IfsEnumeration;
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
import java.util.HashMap;
import java.util.Hashtable;

public class CustomerPreview extends CrmObjectPreview implements View.OnClickListener {

	/**
	 * Checked in onStart from the text of mKeyAccountValue, so it mirrors the key_account column
	 * rather than being bound itself.
	 */
	private CheckBox mKeyAccountCheckBox;
	TextView mTextViewCustomerId;
	/**
	 * Set in defineForm from the activity's "customer_id" key and reused by every count query and
	 * navigation method below.
	 */
	private String mCustomerId;

	/**
	 * Bound to crm_cust_info.key_account in defineForm; its text ("TRUE" or anything else) drives
	 * the checkbox.
	 */
	private TextView mKeyAccountValue;

	private TextView mTextViewMainRepId;
	private TextView mTextViewMainRepName;
	
	/**
	 * Receive "(n)" counts of related records in onStart.
	 */
	private TextView mTextViewActivityCount;
	private TextView mTextViewContactCount;
	private TextView mTextViewOpportunityCount;
	
	String mCustomerName;

	/**
	 * Track whether each of the three collapsible sections is open; all start true, so every
	 * section begins expanded and the first header click collapses it.
	 */
	Boolean customerGeneralRowExpanded = true;
	Boolean customerCrmRowExpanded = true;
	Boolean customerMainAddressRowExpanded = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initializeLayout, because every findViewById call
		// there would otherwise return null.
		setContentView(R.layout.customer_preview);
		initializeLayout();
	}

    @SuppressLint("ParserError")
	@Override
	protected void initializeLayout() {
		
		// The base setup runs first so that the base class's views exist before the
		// customer-specific ones are looked up.
		super.initializeLayout();
		mTextViewCustomerId = (TextView) findViewById(R.id.customer__customer_id);
		mKeyAccountCheckBox = (CheckBox) findViewById(R.id.crm_cust_info__key_account);
		mKeyAccountValue = (TextView) findViewById(R.id.crm_cust_info__key_account_value);
		mTextViewMainRepId = (TextView) findViewById(R.id.crm_cust_info__main_representative);
		mTextViewMainRepName = (TextView) findViewById(R.id.crm_cust_info__main_rep_name);
		mTextViewActivityCount = (TextView) findViewById(R.id.textView_activities_count);
		mTextViewContactCount = (TextView) findViewById(R.id.textView_contacts_count);
		mTextViewOpportunityCount = (TextView) findViewById(R.id.textView_opportunities_count);


		final FloatingActionsMenu menu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);

		// Each of the three floating buttons opens a new-record form pre-filled for this customer,
		// differing only in the target activity.
		final FloatingActionButton actionAddActivity = (FloatingActionButton) findViewById(R.id.action_add_activity);
		actionAddActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The id is read from the bound text view at click time and put in the shared
				// cache as well as the intent extra, so the target form can find it either way.
				MetrixPublicCache.instance.addItem("customer_id", mTextViewCustomerId.getText().toString());
				MetrixActivityHelper.startNewActivity(CustomerPreview.this, BusinessActivityUpdate.class, "customer_id",
						mTextViewCustomerId.getText().toString());
				// Animates the new form growing from the top-right corner, where the floating menu
				// sits.
				overridePendingTransition(R.anim.grow_from_topright_to_bottomleft, R.anim.disappear);
			}
		});

		final FloatingActionButton actionAddOpportunity = (FloatingActionButton) findViewById(R.id.action_add_opportunity);
		actionAddOpportunity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MetrixPublicCache.instance.addItem("customer_id", mTextViewCustomerId.getText().toString());
				MetrixActivityHelper.startNewActivity(CustomerPreview.this, BusinessOpportunityUpdate.class, "customer_id",
						mTextViewCustomerId.getText().toString());
				overridePendingTransition(R.anim.grow_from_topright_to_bottomleft, R.anim.disappear);
			}
		});

		final FloatingActionButton actionAddContact = (FloatingActionButton) findViewById(R.id.action_add_contact);
		actionAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MetrixPublicCache.instance.addItem("customer_id", mTextViewCustomerId.getText().toString());
				MetrixActivityHelper.startNewActivity(CustomerPreview.this, ContactUpdate.class, "customer_id",
						mTextViewCustomerId.getText().toString());
				overridePendingTransition(R.anim.grow_from_topright_to_bottomleft, R.anim.disappear);
			}
		});
	}
    
    @Override
    public void onStart() {
    	
    	super.onStart();
    	// Cached from the current keys of customer_info; it is read here but used nowhere else in
    	// this class.
    	mCustomerName = MetrixCurrentKeysHelper.getKeyValue("customer_info", "name");
    	// The screen title shows the customer id rather than the name.
    	this.setTitle(mTextViewCustomerId.getText().toString());
    	
		// Compares case-insensitively, so "true", "True" and "TRUE" all check the box; empty or
		// any other text unchecks it.
		if(mKeyAccountValue.getText().toString().equalsIgnoreCase("TRUE")) {
			mKeyAccountCheckBox.setChecked(true);
		}
		else {
			mKeyAccountCheckBox.setChecked(false);	
		}
		
		// For customer C100 this builds key_ref like '%CUSTOMER_ID=C100^' AND old_doc_rev_rec =
		// 'FALSE'. There is no trailing wildcard, so it counts current document revisions whose
		// key_ref ends with the same "CUSTOMER_ID=C100^" text that onDocumentsClick passes on.
		StringBuilder where = new StringBuilder();
		where.append("key_ref").append(" like '%").append("CUSTOMER_ID").append("=").append(escapeSqlLiteral(mCustomerId))
				.append("^' AND ");
		where.append("old_doc_rev_rec").append(" = '").append("FALSE").append("'");
		int count = MetrixDatabaseManager.getCount("mobile_document_revision", where.toString());
		mTextViewDocCount.setText("(" + count + ")");
		
		StringBuilder whereContactCount = new StringBuilder();
		whereContactCount.append("customer_id").append("='").append(escapeSqlLiteral(mCustomerId)).append("'");
		// Counts every contact row whose customer_id equals the customer id; each matching row
		// adds one.
		int contactCount = MetrixDatabaseManager.getCount("customer_info_contact_comm", whereContactCount.toString());
		mTextViewContactCount.setText("(" + contactCount + ")");
		
		// For C100 the filter is connection_id='C100' AND (connection_type='CUSTOMER'), so
		// activities tied to other object types with the same id are not counted.
		StringBuilder whereActivityCount = new StringBuilder();
		whereActivityCount.append("connection_id").append("='").append(escapeSqlLiteral(mCustomerId)).append("'");
		whereActivityCount.append(" AND (");
		whereActivityCount.append("connection_type").append("='").append("CUSTOMER")
				.append("'");
		whereActivityCount.append(")");		
		int activityCount = MetrixDatabaseManager.getCount("business_activity", whereActivityCount.toString());
		mTextViewActivityCount.setText("(" + activityCount + ")");

		StringBuilder whereOpportunityCount = new StringBuilder();
		whereOpportunityCount.append("customer_id").append("='").append(escapeSqlLiteral(mCustomerId)).append("'");
		// Counts opportunities by customer_id alone, with no status filter.
		int opportunityCount = MetrixDatabaseManager.getCount("business_opportunity", whereOpportunityCount.toString());
		mTextViewOpportunityCount.setText("(" + opportunityCount + ")");

    }
	
	// show the name of the main representative
	@Override
	protected void defaultValues() {
		
		super.defaultValues();
		// Looks up the representative's name by the id already bound to mTextViewMainRepId. It
		// therefore relies on the base defaults having filled that view first, which is why
		// super.defaultValues() runs before it.
		mTextViewMainRepName.setText(MetrixDatabaseManager.getFieldStringValue("business_representative", "name", "representative_id" + "='" + escapeSqlLiteral(mTextViewMainRepId.getText().toString())+"'"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here, telling the framework the selection was consumed;
		// other items defer to the base class result.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_edit:
			onEditAction();
			break;
			// delete a customer
		case R.id.action_delete:
			// Nothing is deleted here; the shared dialogClickListener receives the OK or Cancel
			// choice.
			new AlertDialog.Builder(this)
			.setMessage(R.string.customer_delete)
			.setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
			.setNegativeButton(R.string.action_cancel_dialog, dialogClickListener)
			.show();
			break;
		case android.R.id.home:
			// The Up arrow always returns to the customer list, unlike onBackPressed, which may
			// return to a zoom origin.
			MetrixActivityHelper.startNewActivity(this, CustomerList.class);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	public void onDocumentsClick(View v) {
		
		// The key_ref format "CUSTOMER_ID=<id>^" must match the pattern counted in onStart,
		// otherwise the list would show different documents than the count. It is stored both as a
		// current key and as an intent extra.
		MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "key_ref", "CUSTOMER_ID" + "=" + mCustomerId + "^");
		Intent intent = MetrixActivityHelper.createActivityIntent(this, DocAttachmentList.class);
		// Tells the attachment list which entity and which translated label the documents belong
		// to.
		intent.putExtra("EXTRA_LU_NAME", "CustomerInfo");
		intent.putExtra("EXTRA_KEY_REF", "CUSTOMER_ID" + "=" + mCustomerId + "^");
		intent.putExtra("EXTRA_LU_TRANSLATABLE", getString(R.string.customer));
		
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);		
	}
	
	public void onContactsClick(View v) {

		// Closes this preview and records it as the caller, so the contact list can return here;
		// the list is filtered by the "customerId" extra.
		finish();
		ContactList.lastActivity = this.getClass();
		Intent intentContact = MetrixActivityHelper.createActivityIntent(this, ContactList.class);
		intentContact.putExtra("customerId", mCustomerId);
		MetrixActivityHelper.startNewActivity(this, intentContact);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	public void onActivitiesClick(View v) {
		
		finish();
		BusinessActivityList.lastActivity = this.getClass();
		Intent intentBusinessActivity = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
		intentBusinessActivity.putExtra("customerId", mCustomerId);
		// Sends "CUSTOMER" as the connection type, matching the filter used for the activity count
		// in onStart.
		intentBusinessActivity.putExtra("ConnectionType", "CUSTOMER");
		MetrixActivityHelper.startNewActivity(this, intentBusinessActivity);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	public void onOpportunitiesClick(View v) {
		
		finish();
		// Same pattern as contacts: finish, record this class as the caller, and filter the
		// opportunity list by customer id.
		BusinessOpportunityList.lastActivity = this.getClass();
		Intent intentBusinessOpportunity = MetrixActivityHelper.createActivityIntent(this, BusinessOpportunityList.class);
		intentBusinessOpportunity.putExtra("customerId", mCustomerId);
		MetrixActivityHelper.startNewActivity(this, intentBusinessOpportunity);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	/**
	 * Finds the address_id that is marked as default ('TRUE') in the
	 * customer_info_address_type table. If there is none, it picks the
	 * smallest address_id of type "VISIT".
	 *
	 * @param customerId
	 *            customer id shown in the preview.
	 * @return the default address_id, a visit address_id with the smallest
	 *         value, or an empty string if none is found.
	 */
	private String getAddressId(final String customerId) {

		// Quotes inside the id are doubled, so O'Neil becomes customer_id = 'O''Neil'.
		String filterByCustomerId = "customer_id" + " = " + "'" + escapeSqlLiteral(customerId) + "'";

		// UPPER makes the default flag match "TRUE", "true" or "True".
		ArrayList<Hashtable<String, String>> resultAddress = MetrixDatabaseManager
				.getFieldStringValuesList("SELECT " + "address_id" + " FROM "
						+ "customer_info_address_type" + " WHERE " + filterByCustomerId + " AND UPPER("
						+ "def_address" + ")" + " = 'TRUE'");
		// A null or empty result means no default address, so the lookup falls back to addresses
		// that carry a VISIT type row for the same customer and address.
		if (resultAddress == null || resultAddress.size() == 0) {

			// The correlated subquery keeps only customer_info_address rows with a matching VISIT
			// entry. ORDER BY address_id makes the first row the lowest address_id in the
			// database's ordering for that column.
			resultAddress = MetrixDatabaseManager
					.getFieldStringValuesList("SELECT " + "address_id" + " FROM "
							+ "customer_info_address" + " cia WHERE " + filterByCustomerId + " " + "AND "
							+ "address_id" + " IN " + "(SELECT " + "address_id"
							+ " from " + "customer_info_address_type" + " cdt WHERE cia."
							+ "customer_id" + " = " + "cdt." + "customer_id" + " AND cia."
							+ "address_id" + " = " + "cdt." + "address_id" + " AND cdt."
							+ "address_type_code" + " = 'VISIT')" + " " + " ORDER BY "
							+ "address_id");

		}

		// Takes the first row of whichever query produced results. If both are empty it returns
		// "", which defineForm treats as "no address section".
		return (resultAddress != null && resultAddress.size() > 0) ? resultAddress.get(0).get("address_id") : "";
	}

	/**
	 * Doubles every single quote so a value can be embedded between quotes in the hand-built SQL
	 * filters; null passes through unchanged.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void defineForm() {

		ArrayList<MetrixFormDef> formDef = new ArrayList<MetrixFormDef>();
		ArrayList<MetrixTableDef> tables = new ArrayList<MetrixTableDef>();

		Boolean isCrmInfoAvailable = false, isVisitAddressAvailable = false;

		// customer section table definitions
		MetrixTableDef customertable = new MetrixTableDef("customer_info", MetrixTransactionTypes.SELECT);
		// crm_cust_info section table definitions
		MetrixTableDef crminfo = new MetrixTableDef("crm_cust_info", MetrixTransactionTypes.SELECT);
		// customer_info_address section table definitions
		MetrixTableDef mainVisitAddress = new MetrixTableDef("customer_info_address",
				MetrixTransactionTypes.SELECT);
		// String.valueOf turns a missing key into the text "null", so the constraint then matches
		// no real customer rather than throwing.
		customertable.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS,
				String.valueOf(mActivityDef.Keys.get("customer_id")), String.class));
		customertable.columns.add(new MetrixColumnDef(R.id.customer__obj_id, "obj_id", false, String.class,
				true, getDisplayText(R.string.ObjId)));
		customertable.columns.add(new MetrixColumnDef(R.id.customer__obj_version, "obj_version", false,
				String.class, getDisplayText(R.string.ObjVersion)));
		// The same customer__customer_id view is declared in all three tables; onStart,
		// onDeleteAction and the floating buttons read this view for the current id.
		customertable.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true,
				String.class, getDisplayText(R.string.customer_id)));
		customertable.columns.add(new MetrixColumnDef(R.id.customer__name, "name", true, String.class,
				getDisplayText(R.string.customer_name)));
		customertable.columns.add(new MetrixColumnDef(R.id.customer__default_language, "default_language",
				false, String.class, IfsEnumeration.getSpinnerList("IsoLanguageLookup"),
				getDisplayText(R.string.customer_default_language)));
		customertable.columns.add(new MetrixColumnDef(R.id.customer__country, "country", false, String.class,
				IfsEnumeration.getSpinnerList("IsoCountryLookup"), getDisplayText(R.string.customer_country)));
		customertable.columns.add(new MetrixColumnDef(R.id.customer__customer_category, "customer_category",
				true, String.class, IfsEnumeration.getSpinnerList("CustomerCategory"),
				getDisplayText(R.string.customer_customer_category)));

		// Assigned here, before the existence checks that depend on it, and before onStart uses it
		// for the counts.
		mCustomerId = mActivityDef.Keys.get("customer_id");
		String customerIdInCrmInfo = MetrixDatabaseManager.getFieldStringValue("crm_cust_info",
				"customer_id", "customer_id" + " = '" + escapeSqlLiteral(mCustomerId) + "'");
		// Any non-empty customer_id coming back means a crm_cust_info row exists for this
		// customer.
		isCrmInfoAvailable = MetrixStringHelper.isNullOrEmpty(customerIdInCrmInfo) ? false : true;

		// An empty address id means neither a default nor a visit address was found.
		String addressIdInVisitAddress = getAddressId(mCustomerId);
		isVisitAddressAvailable = MetrixStringHelper.isNullOrEmpty(addressIdInVisitAddress) ? false : true;

		crminfo.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS,
				mCustomerId, String.class));
		mainVisitAddress.constraints.add(new MetrixConstraintDef("customer_id",
				MetrixConstraintOperands.EQUALS, mCustomerId, String.class));
		// Pins the address table to the single address chosen by getAddressId, so only one address
		// row is shown.
		mainVisitAddress.constraints.add(new MetrixConstraintDef("address_id",
				MetrixConstraintOperands.EQUALS, addressIdInVisitAddress, String.class));

		crminfo.columns.add(new MetrixColumnDef(R.id.crm_cust_info__obj_id, "obj_id", false, String.class, true,
				getDisplayText(R.string.ObjId)));
		crminfo.columns.add(new MetrixColumnDef(R.id.crm_cust_info__obj_version, "obj_version", false,
				String.class, getDisplayText(R.string.ObjVersion)));
		crminfo.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true,
				String.class, getDisplayText(R.string.customer_id)));
		// Binds key_account to the view that onStart reads to set the checkbox.
		crminfo.columns.add(new MetrixColumnDef(R.id.crm_cust_info__key_account_value, "key_account", false,
				String.class, getDisplayText(R.string.key_account)));
		// Fills the representative id view, which defaultValues then uses to look up the name.
		crminfo.columns.add(new MetrixColumnDef(R.id.crm_cust_info__main_representative, "main_representative_id",
				true, String.class, getDisplayText(R.string.main_representative)));
		crminfo.columns.add(new MetrixColumnDef(R.id.crm_cust_info__note, "note", false, String.class,
				getDisplayText(R.string.Note)));

		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__obj_id, "obj_id", false,
				String.class, true, getDisplayText(R.string.ObjId)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true,
				String.class, getDisplayText(R.string.customer_id)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__obj_version,
				"obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__address_id, "address_id",
				true, String.class, getDisplayText(R.string.address_identity)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__address1, "address1",
				true, String.class, getDisplayText(R.string.address1)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__address2, "address2",
				false, String.class, getDisplayText(R.string.address2)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__city, "city", false,
				String.class, getDisplayText(R.string.city)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__state, "state", false,
				String.class, getDisplayText(R.string.state)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__zip_code, "zip_code",
				true, String.class, getDisplayText(R.string.zip_code)));
		mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__country, "country", false,
				String.class, IfsEnumeration.getSpinnerList("IsoCountryLookup"),
				getDisplayText(R.string.customer_country)));

		// model tables are added in here
		tables.add(customertable);
		// Only existing sections are registered with the form; a missing crm or address row hides
		// its layout instead. Tables are added in the order customer, crm, address.
		if (isCrmInfoAvailable)
			tables.add(crminfo);
		else
			findViewById(R.id.customerCrmInfoLayout).setVisibility(View.GONE);
		if (isVisitAddressAvailable)
			tables.add(mainVisitAddress);
		else
			findViewById(R.id.customerDeliveryAddressLayout).setVisibility(View.GONE);

		// Handing the table list to the form definition is what lets the base class load and bind
		// the rows.
		mFormDef = new MetrixFormDef(tables);
	}

	@Override
	protected void onDeleteAction() {
		
		// Builds a Delete transaction for the customer_info table, keyed by the id currently shown
		// in the form.
		MetrixUpdateMessage message = new MetrixUpdateMessage("customer_info", "Customer",
				MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);
		message.values.put("customer_id", mTextViewCustomerId.getText().toString());

		// Saves the queued message first; the local row is removed afterwards.
		message.save(this, CustomerPreview.class);

		// remove the customer from the local database
		boolean success = MetrixDatabaseManager.deleteRow("customer_info",
				"customer_id" + "='" + escapeSqlLiteral(mTextViewCustomerId.getText().toString()) + "'");

			// On success the user is told, and the customer list is opened in place of this
			// preview; on failure only an error toast appears and the screen stays open.
			if (success) {
				Toast.makeText(this,R.string.customer_remove_customerSUCCESS,  Toast.LENGTH_LONG).show();
				finish();
				MetrixActivityHelper.startNewActivityAndFinish(this, CustomerList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			}
			else Toast.makeText(this, R.string.customer_remove_customerERROR,  Toast.LENGTH_LONG).show();
		
	}
	
	@Override
	protected void onEditAction() {
		try {

			// Get the customer id from the form
			HashMap<String, String> keys = new HashMap<String, String>();
			// The key is read from the form control rather than from mCustomerId, so the edit
			// screen gets the id as currently displayed.
			keys.put("customer_id",
					MetrixControlAssistant.getValue(R.id.customer__customer_id, mLayout));
			finish();
			// A static flag that CustomerUpdate reads; it is set before the intent starts so the
			// form opens in update mode rather than as a new customer.
			CustomerUpdate.isNew = false;
			Intent updateOrNewActivityIntent = MetrixActivityHelper.createActivityIntent(this, CustomerUpdate.class,
					MetrixTransactionTypes.UPDATE, keys);
			MetrixActivityHelper.startNewActivity(CustomerPreview.this, updateOrNewActivityIntent);
			overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
		} catch (Exception ex) {
			// Any failure while building or starting the edit intent is traced, and this screen is
			// not reopened.
			traceError(ex);
		}
	}

	@Override
	public void onBackPressed() {

		// In design mode the default Back behaviour applies and no navigation below runs.
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
			finish();
			// Marks this preview as the caller for the customer list before choosing where to go.
			CustomerList.lastActivity = this.getClass();

			// Zoom.lastActivity records which preview opened this customer through a zoom. With
			// none recorded, Back returns to the customer list.
			if (Zoom.lastActivity == null) {
				MetrixActivityHelper.startNewActivity(this, CustomerList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else if (Zoom.lastActivity.equals(BusinessActivityPreview.class)) {
				HashMap<String, String> keys = new HashMap<String, String>();
				// Zoom.keyValues[0] holds the activity number of the originating activity preview;
				// it is set both as a current key and in the intent keys.
				keys.put("activity_no", Zoom.keyValues[0]);
				MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no",
						Zoom.keyValues[0]);
				MetrixPublicCache.instance.addItem("activity_no_Filter", "activity_no");
				Intent updateOrNewActivityIntent = MetrixActivityHelper.createActivityIntent(this,
						BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys);
				MetrixActivityHelper.startNewActivity(this, updateOrNewActivityIntent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else if (Zoom.lastActivity.equals(BusinessOpportunityPreview.class)) {
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("opportunity_no", Zoom.keyValues[0]);
				MetrixCurrentKeysHelper.setKeyValue("business_opportunity", "opportunity_no",
						Zoom.keyValues[0]);
				// The "_Filter" cache entry names the key column that the opportunity preview
				// filters on.
				MetrixPublicCache.instance.addItem("opportunity_no_Filter", "opportunity_no");
				Intent updateOrNewActivityIntent = MetrixActivityHelper.createActivityIntent(this,
						BusinessOpportunityPreview.class, MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(this, updateOrNewActivityIntent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else if (Zoom.lastActivity.equals(ContactPreview.class)) {
				HashMap<String, String> keys = new HashMap<String, String>();
				// For a contact, keyValues[0] is the person id and keyValues[1] the customer id;
				// both are needed to identify one contact row.
				keys.put("person_id", Zoom.keyValues[0]);
				keys.put("customer_id", Zoom.keyValues[1]);
				MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "person_id", Zoom.keyValues[0]);
				MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "customer_id",
						Zoom.keyValues[1]);
				MetrixPublicCache.instance.addItem("person_id_Filter", "person_id");
				MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
				Intent updateOrNewActivityIntent = MetrixActivityHelper.createActivityIntent(this, ContactPreview.class,
						MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(this, updateOrNewActivityIntent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else {
				// Any other recorded origin falls back to the customer list.
				MetrixActivityHelper.startNewActivity(this, CustomerList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			}

			// Cleared after every non-design Back, so the zoom origin is used only once and a
			// later Back goes to the customer list.
			Zoom.lastActivity = null;
		}
	}

	public void loadMaps(View v) {
		TextView tv_address1 = (TextView) findViewById(R.id.customer_info_address__address1);
		TextView tv_address2 = (TextView) findViewById(R.id.customer_info_address__address2);
		TextView tv_city = (TextView) findViewById(R.id.customer_info_address__city);
		TextView tv_state = (TextView) findViewById(R.id.customer_info_address__state);
		TextView tv_zip = (TextView) findViewById(R.id.customer_info_address__zip_code);
		TextView tv_country = (TextView) findViewById(R.id.customer_info_address__country);

		// Builds one address string from the shown address fields in the order address1, address2,
		// zip, city, country, then opens it in a map.
		String address = crmCompanion.formatAddress(tv_address1.getText().toString(),
				tv_address2.getText().toString(),
				tv_zip.getText().toString(),
				tv_city.getText().toString(),
				tv_country.getText().toString());

		crmCompanion.openMap(address, this);
	}
	
	/**
	 * Each header click toggles only its own section and separator line, swaps the icon to expand
	 * or collapse, and then flips the matching flag.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconGeneral = (ImageView) findViewById(R.id.expanderCustomerGeneral);
		ImageView expanderIconCRM = (ImageView) findViewById(R.id.expanderCrmInfo);
		ImageView expanderIconAddress = (ImageView) findViewById(R.id.expanderDeliveryAddress);
		switch (view.getId()) {
			
			case R.id.customerGeneralRow:
				// When the flag is true the section is open, so this click collapses it and shows
				// the expand icon.
				if (customerGeneralRowExpanded) {
					collapse(findViewById(R.id.customer_detail__section_1));
					collapse(findViewById(R.id.tblrowSeperator1));
					expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);
				} else {
					expand(findViewById(R.id.customer_detail__section_1));
					expand(findViewById(R.id.tblrowSeperator1));
					expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);
				}
				customerGeneralRowExpanded = !customerGeneralRowExpanded;
				break;
			// Same toggle for the CRM section, using its own flag so that the sections open and
			// close independently.
			case R.id.customerCrmInfoRow:
				if (customerCrmRowExpanded) {
					collapse(findViewById(R.id.customer_detail__section_2));
					collapse(findViewById(R.id.tblrowSeperator2));
					expanderIconCRM.setImageResource(R.drawable.ic_action_expand);
				} else {
					expand(findViewById(R.id.customer_detail__section_2));
					expand(findViewById(R.id.tblrowSeperator2));
					expanderIconCRM.setImageResource(R.drawable.ic_action_collapse);
				}
				customerCrmRowExpanded = !customerCrmRowExpanded;
				break;
			// Same toggle for the address section; the view ids use "DeliveryAddress" while the
			// flag is named for the main address.
			case R.id.customerDeliveryAddressRow:
				if (customerMainAddressRowExpanded) {
					collapse(findViewById(R.id.customer_detail__section_3));
					collapse(findViewById(R.id.tblrowSeperator3));
					expanderIconAddress.setImageResource(R.drawable.ic_action_expand);
				} else {
					expand(findViewById(R.id.customer_detail__section_3));
					expand(findViewById(R.id.tblrowSeperator3));
					expanderIconAddress.setImageResource(R.drawable.ic_action_collapse);
				}
				customerMainAddressRowExpanded = !customerMainAddressRowExpanded;
				break;
		}
	}
}
