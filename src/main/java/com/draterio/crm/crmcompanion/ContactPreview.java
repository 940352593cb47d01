/*
 * Shows one customer contact read-only. It binds a person_info row and a customer_info_contact row
 * through a form definition, shows a count of current attached documents and lists the person's
 * communication methods through an inner adapter. The keys person_id, customer_id and an optional
 * guid are read from the activity definition in defineForm and kept in fields. onStart, the click
 * handlers, edit, delete and the adapter's where clause all reuse those fields. Moving to another
 * screen works by filling key maps, MetrixCurrentKeysHelper entries, "_Filter" cache items and
 * static fields on the target classes before starting the next activity.
 */
package com.draterio.crm.crmcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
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

public class ContactPreview extends CrmObjectPreview {
	
	/**
	 * Bound to the contact's customer_id column. When the CustomerManagement check passes, it also
	 * acts as a zoom link to the customer.
	 */
	private TextView mCustomerCustomerId; 
	/**
	 * Bound to the guid column. Its displayed text, not mGuidConstraint, supplies the guid key for
	 * the document filter, delete, edit and comm-method insert.
	 */
	private TextView mGuid;
	private TextView mTextViewCustomerName;
	private TextView mTextViewContactRole;
	private String mPersonId;
	private String mCustomerId;
	/**
	 * The guid from the activity keys. When it is null, customer_info_contact is filtered only by
	 * person_id and customer_id.
	 */
	private String mGuidConstraint;
	ListView listViewCommMethod;
	CommMethodListAdapter commMethodListadapter;
	ImageView expanderIconCommMethod;
	/**
	 * Each flag records whether its section is currently expanded. onExpanderClick flips the flag
	 * on every header click, and onDataLoaded sets the comm-method flag to false when the list is
	 * empty.
	 */
	Boolean contactPersonRowExpanded = true;
	Boolean contactCustomerContactRowExpanded = true;
	Boolean contactCommMethodRowExpanded = true;
	/**
	 * Set to true by customBindView whenever a row with a non-empty method id is bound; nothing
	 * here sets it back to false.
	 */
	private boolean isCommMethodAvailable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initializeLayout, because that method looks up its
		// views with findViewById.
		setContentView(R.layout.contact_preview);	
		
		initializeLayout();
		
		//initialize Comm Method list view and adapter
		listViewCommMethod = (ListView) findViewById(R.id.listViewCommMethod);
		// The adapter reads mPersonId only when it builds its where clause, so the list is
		// filtered by the person loaded for this screen.
		commMethodListadapter = new CommMethodListAdapter(this);
		listViewCommMethod.setAdapter(commMethodListadapter);
		
		/*
		 * Place proper scrolling behaviour
		 * Disable the on Touch on the List view
		 */
		listViewCommMethod.setOnTouchListener(new View.OnTouchListener() {
			
			// Taps and other actions return false, so item clicks still reach the list.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//consume move events so the list view itself does not scroll
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		
	}
	@SuppressLint("ParserError")
	@Override
	protected void initializeLayout() {
		super.initializeLayout();
		mCustomerCustomerId = (TextView) findViewById(R.id.customer_info_contact__customer_id);
		mGuid = (TextView) findViewById(R.id.customer_info_contact__guid);
		mTextViewCustomerName = (TextView) findViewById(R.id.customer_info_contact__customer_name);
		mTextViewContactRole = (TextView) findViewById(R.id.customer_info_contact__contact_role);

		// Only when this security check passes does the customer id view get a click listener and
		// a zoom icon; otherwise onClick never receives that view's id.
		if (IfsMobileSecurity.getInstance().isActivityAuthorized("CustomerManagement")) {
			mCustomerCustomerId.setOnClickListener(this);
			mCustomerCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_zoom, 0);
		}
		
		// Kept as a field because both onDataLoaded and onExpanderClick change this icon; the
		// other two expander icons are looked up on each click.
		expanderIconCommMethod = (ImageView) findViewById(R.id.expanderContactCommMethod);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title is the person id, which is set only in defineForm.
		setTitle(mPersonId);
		commMethodListadapter.start();

		// Builds a LIKE filter on key_ref with the keys in a fixed order, each followed by ^. For
		// example, customer C1, guid G1 and person P1 give key_ref like
		// '%CUSTOMER_ID=C1^GUID=G1^PERSON_ID=P1^' AND old_doc_rev_rec = 'FALSE'. The pattern has %
		// only at the start, so key_ref must end with the PERSON_ID part. onDocumentsClick uses
		// the same layout.
		StringBuilder where = new StringBuilder();
		where.append("key_ref").append(" like '%");
		where.append("CUSTOMER_ID").append("=").append(escapeSqlLiteral(mCustomerId)).append("^");
		where.append("GUID").append("=").append(escapeSqlLiteral(mGuid.getText().toString())).append("^");
		where.append("PERSON_ID").append("=").append(escapeSqlLiteral(mPersonId)).append("^' AND ");
		where.append("old_doc_rev_rec").append(" = '")
				.append("FALSE").append("'");

		// Only revisions whose old_doc_rev_rec is FALSE are counted, and the number is shown in
		// brackets, for example "(3)".
		int count = MetrixDatabaseManager.getCount("mobile_document_revision", where.toString());

		mTextViewDocCount.setText("(" + count + ")");
		// The role column holds ^-separated server values, and they are replaced in place by their
		// client display text.
		if(!MetrixStringHelper.isNullOrEmpty(mTextViewContactRole.getText().toString())){
			String clientValue = mTextViewContactRole.getText().toString();
			 clientValue = getContactRoleClientValue(mTextViewContactRole.getText().toString());
			 mTextViewContactRole.setText(clientValue);
		}
	}
	
	/**
	 * Returns the empty string for null or empty input, and also when every entry's lookup throws.
	 */
	public static String getContactRoleClientValue(String serverValue) {
		String contactRoles = "";
		if(!MetrixStringHelper.isNullOrEmpty(serverValue)){
			// String.split drops trailing empty parts, so "A^B^" yields two entries. A separator
			// goes between non-empty entries. For example, "A^B" becomes
			// "a; b". An entry whose lookup throws is left out.
			String [] serverValueTypes  = serverValue.split("\\^");
			for(int i=0;i<serverValueTypes.length;i++){
				if(!MetrixStringHelper.isNullOrEmpty(serverValueTypes[i]))
				{
					String clientValue;
					try{
						clientValue = IfsEnumeration.getClientValue("ContactRoleLookup", serverValueTypes[i]);
					}catch(Exception ex){
						continue;
					}
					// The separator is added only once something is already collected, so skipped
					// or failed entries leave no stray "; ".
					if(contactRoles.length() > 0)
						contactRoles+="; ";
					contactRoles+=clientValue;
				}
			}
		}
		return contactRoles;
	}

	@Override
	protected void defaultValues() {
		super.defaultValues();
		
		// Reads the customer id from the bound text view rather than from mCustomerId, doubles its
		// quotes and puts the matching customer_info name into the customer name view.
		mTextViewCustomerName.setText(MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='"+escapeSqlLiteral(mCustomerCustomerId.getText().toString())+"'"));
		
	}

	/**
	 * Doubles single quotes so a value can sit inside a '...' SQL literal; for example O'Neil
	 * becomes O''Neil. A null value is returned as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	 /**
	  * Opens CommMethodUpdate as an INSERT, keeping this screen open. The person id is passed
	  * under the key "identity", the same column the adapter filters comm_method rows on. The
	  * static isNew and lastActivity fields are set before the intent is built.
	  */
	 public void onAddContactCommMethodClick(View view) {		
		 CommMethodUpdate.isNew = true;
		 HashMap<String, String> keys = new HashMap<String, String>();
		 keys.put("identity", mPersonId);
		 keys.put("customer_id", mCustomerId);
		 keys.put("guid", mGuid.getText().toString());
		 CommMethodUpdate.lastActivity = this.getClass();
		 Intent intent = MetrixActivityHelper.createActivityIntent(this, CommMethodUpdate.class, MetrixTransactionTypes.INSERT, keys);
		 MetrixActivityHelper.startNewActivity(this, intent);
		 overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	 }
	

	@Override
	protected void defineForm() {

		ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();

		// These three fields are the only source of the contact keys for the rest of the class.
		mPersonId = (String) mActivityDef.Keys.get("person_id");
		mCustomerId = (String) mActivityDef.Keys.get("customer_id");
		mGuidConstraint = (String) mActivityDef.Keys.get("guid");

		MetrixTableDef tablePersonInfo = new MetrixTableDef("person_info", MetrixTransactionTypes.SELECT);
		MetrixTableDef tableCustomerContact = new MetrixTableDef("customer_info_contact", MetrixTransactionTypes.SELECT);

		// String.valueOf turns a missing key into the text "null" rather than a null value.
		tablePersonInfo.constraints.add(new MetrixConstraintDef("person_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys
				.get("person_id")), String.class));

		tableCustomerContact.constraints.add(new MetrixConstraintDef("person_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys
				.get("person_id")), String.class));

		tableCustomerContact.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys
				.get("customer_id")), String.class));

		// The guid constraint is added only when the activity keys carry a guid.
		if (mGuidConstraint != null) {
			tableCustomerContact.constraints.add(new MetrixConstraintDef("guid", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys
					.get("guid")), String.class));
		}

		// Each column definition ties a view id in the layout to a column of its table, with a
		// display label taken from string resources.
		tablePersonInfo.columns.add(new MetrixColumnDef(R.id.person_info__obj_id, "obj_id", false, String.class, true, getDisplayText(R.string.ObjId)));
		tablePersonInfo.columns.add(new MetrixColumnDef(R.id.person_info__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		tablePersonInfo.columns.add(new MetrixColumnDef(R.id.person_info__person_id, "person_id", true, String.class, getDisplayText(R.string.PersonID)));
		tablePersonInfo.columns.add(new MetrixColumnDef(R.id.person_info__name, "name", true, String.class, getDisplayText(R.string.person_name)));

		tableCustomerContact.columns.add(new MetrixColumnDef(R.id.customer_info_contact__obj_id, "obj_id", false, String.class, true,
				getDisplayText(R.string.ObjId)));
		tableCustomerContact.columns.add(new MetrixColumnDef(R.id.customer_info_contact__obj_version, "obj_version", false, String.class,
				getDisplayText(R.string.ObjVersion)));
		tableCustomerContact.columns.add(new MetrixColumnDef(R.id.person_info__person_id, "person_id", true, String.class, getDisplayText(R.string.PersonID)));
		tableCustomerContact.columns.add(new MetrixColumnDef(R.id.customer_info_contact__customer_id, "customer_id", true, String.class,
				getDisplayText(R.string.PersonID)));
		tableCustomerContact.columns.add(new MetrixColumnDef(R.id.customer_info_contact__guid, "guid", true, String.class, true,
				getDisplayText(R.string.contact_guid)));
		tableCustomerContact.columns.add(new MetrixColumnDef(R.id.customer_info_contact__customer_address, "customer_address", false, String.class,
				getDisplayText(R.string.person_name)));
		tableCustomerContact.columns
				.add(new MetrixColumnDef(R.id.customer_info_contact__contact_role, "role", false, String.class, getDisplayText(R.string.contact_role)));

		// person_info is added first, then customer_info_contact, and both go into one form
		// definition.
		tableDefs.add(tablePersonInfo);
		tableDefs.add(tableCustomerContact);

		mFormDef = new MetrixFormDef(tableDefs);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Delete first asks for confirmation and hands both buttons to dialogClickListener. Edit
		// goes to onEditAction, and the home button behaves like back.
		switch (item.getItemId()) {
		case R.id.action_delete: {
			new AlertDialog.Builder(ContactPreview.this).setMessage(R.string.contact_delete).setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
					.setNegativeButton(R.string.action_cancel_dialog, dialogClickListener).show();
			return true;
		}

		case R.id.action_edit: {
			onEditAction();
			return true;
		}

		case android.R.id.home: {
			onBackPressed();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onDocumentsClick(View v) {
		
		// Uses the same key_ref layout as the count filter in onStart, so the attachment list
		// works on the documents counted there. The string is both stored as the current key and
		// passed as an extra.
		MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "key_ref", 
			"CUSTOMER_ID" + "=" + mCustomerId + "^" + 
			"GUID" + "=" + mGuid.getText().toString() + "^" +
			"PERSON_ID" + "=" + mPersonId + "^");	
		
		Intent intent = MetrixActivityHelper.createActivityIntent(this, DocAttachmentList.class);

		intent.putExtra("EXTRA_LU_NAME", "CustomerInfoContact");
		intent.putExtra("EXTRA_KEY_REF", 
		"CUSTOMER_ID" + "=" + mCustomerId + "^" + 
		"GUID" + "=" + mGuid.getText().toString() + "^" +
		"PERSON_ID" + "=" + mPersonId + "^");
		intent.putExtra("EXTRA_LU_TRANSLATABLE", getString(R.string.customer_contact));

		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
	
	@Override
	protected void onDeleteAction() {

		// A delete message carrying the three keys is saved first, and then the local row is
		// removed. On success the screen closes and ContactList opens; on failure a toast is shown
		// and the screen stays open.
		MetrixUpdateMessage um = new MetrixUpdateMessage("customer_info_contact", "Contact Delete", MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);

		um.values.put("customer_id", mCustomerId);
		um.values.put("person_id", mPersonId);
		um.values.put("guid", mGuid.getText().toString());
		um.save(this, ContactPreview.class);

		// The guid comes from the view text, and all three values are escaped because they are put
		// inside quoted SQL literals.
		boolean success = MetrixDatabaseManager.deleteRow("customer_info_contact", "guid" + "='" + escapeSqlLiteral(mGuid.getText().toString()) + "' AND "+ "customer_id" + "='" + escapeSqlLiteral(mCustomerId) + "' AND "+ "person_id" + "='" + escapeSqlLiteral(mPersonId) +"'");

		if (success) {
			Toast.makeText(this, R.string.contact_remove_customerSUCCESS, Toast.LENGTH_LONG).show();
			finish();
			MetrixActivityHelper.startNewActivityAndFinish(this, ContactList.class);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else {
			Toast.makeText(this, R.string.contact_remove_customerERROR, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onEditAction() {
		// The keys go to ContactUpdate as an UPDATE. The same three values are also stored as
		// current keys for customer_info_contact_comm, and a "_Filter" cache item is added for
		// each key.
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("person_id", mPersonId);
		keys.put("customer_id", mCustomerId);
		keys.put("guid", mGuid.getText().toString());
		
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "person_id", mPersonId);
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "customer_id", mCustomerId);
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "guid", mGuid.getText().toString());
		
		MetrixPublicCache.instance.addItem("guid" + "_Filter", "guid");
		MetrixPublicCache.instance.addItem("person_id" + "_Filter", "person_id");
		MetrixPublicCache.instance.addItem("customer_id" + "_Filter", "customer_id");
		
		ContactUpdate.isNew = false;
		finish();
		
		// Recording this class lets the comm-method screen refer back to ContactPreview.
		CommMethodUpdate.lastActivity = this.getClass();
		
		Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactUpdate.class, MetrixTransactionTypes.UPDATE, keys);
		MetrixActivityHelper.startNewActivityAndFinish(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);

	}

	@Override
	public void onClick(View v) {

		// Only the customer id view is handled here; any other view goes to the base class.
		switch (v.getId()) {
		case R.id.customer_info_contact__customer_id: {
			onClickCustomerId();
			break;
		}
		default: {
			super.onClick(v);
		}
		}

	}
	/**
	 * Closes this screen and opens CustomerPreview as a SELECT keyed by the displayed customer id.
	 * Before that, it stores this class in Zoom.lastActivity, the person id in Zoom.keyValues[0]
	 * and the customer id in Zoom.keyValues[1].
	 */
	private void onClickCustomerId() {
		finish();

		String customerId = mCustomerCustomerId.getText().toString();

		Zoom.lastActivity = this.getClass();
		Zoom.keyValues[0] = mPersonId;
		Zoom.keyValues[1] = customerId;
		
		HashMap<String, String> keys = new HashMap<String,String>();
		keys.put("customer_id", customerId);
		MetrixCurrentKeysHelper.setKeyValue("customer_info", "customer_id", customerId);
		MetrixPublicCache.instance.addItem("customer_id" + "_Filter", "customer_id");
		
		Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class, MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		
		overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);

	}

	@Override
	public void onBackPressed() {
		// In design mode the base behaviour is used. Otherwise the screen closes and the next
		// screen is chosen from Zoom.lastActivity.
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
			finish();
			ContactList.lastActivity = this.getClass();
			// A null value returns to ContactList. BusinessActivityPreview or
			// BusinessOpportunityPreview is reopened with Zoom.keyValues[0] as its number key.
			// ContactList is reopened with or without the customerId extra. For any other class,
			// nothing is started.
			if (Zoom.lastActivity == null) {
				MetrixActivityHelper.startNewActivity(this, ContactList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else {
				if (Zoom.lastActivity.equals(BusinessActivityPreview.class)) {
					Intent intent;
					HashMap<String, String> keys = new HashMap<String, String>();
					keys.put("activity_no", Zoom.keyValues[0]);
					MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", Zoom.keyValues[0]);
					MetrixPublicCache.instance.addItem("activity_no" + "_Filter", "activity_no");
					Zoom.lastActivity = null;
					intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys);
					MetrixActivityHelper.startNewActivity(this, intent);
					overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
				} else if (Zoom.lastActivity.equals(BusinessOpportunityPreview.class)) {
					Intent intent;
					HashMap<String, String> keys = new HashMap<String, String>();
					keys.put("opportunity_no", Zoom.keyValues[0]);
					MetrixCurrentKeysHelper.setKeyValue("business_opportunity", "opportunity_no", Zoom.keyValues[0]);
					MetrixPublicCache.instance.addItem("opportunity_no" + "_Filter", "opportunity_no");
					Zoom.lastActivity = null;
					intent = MetrixActivityHelper.createActivityIntent(this, BusinessOpportunityPreview.class, MetrixTransactionTypes.UPDATE, keys);
					MetrixActivityHelper.startNewActivity(this, intent);
					overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
				} else if (Zoom.lastActivity.equals(ContactList.class)) {
					// With a non-empty customerId extra, the list is reopened for that customer
					// using the front animation; otherwise the plain list opens with the back
					// animation.
					String customerId = (String)getIntent().getExtras().getString("customerId");
					if(!MetrixStringHelper.isNullOrEmpty(customerId)){
						Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactList.class);
						intent.putExtra("customerId", customerId);
						MetrixActivityHelper.startNewActivity(this, intent);
						overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);		
					} else {
						MetrixActivityHelper.startNewActivity(this, ContactList.class);
						overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
					}
				}
				
			}
			// Cleared on every non-design back press, so a later back from this screen starts from
			// a clean state.
			Zoom.lastActivity = null;
		}
	}
	/**
	 * Each header id maps to its section, a separator row and an icon. A true flag means the
	 * section is open, so the click collapses it and shows the expand icon; a false flag does the
	 * reverse, and the flag is then flipped.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconPerson = (ImageView) findViewById(R.id.expanderContactPerson);
		ImageView expanderIconCustomer = (ImageView) findViewById(R.id.expanderContactCustomer);
		// Collapse or expand the section belonging to the clicked header row

		switch (view.getId()) {
		case R.id.contactPersonRow:
			if (contactPersonRowExpanded) {
				collapse(findViewById(R.id.contact_detail__section_1));
				collapse(findViewById(R.id.tblrowSeperator1));
				expanderIconPerson.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.contact_detail__section_1));
				expand(findViewById(R.id.tblrowSeperator1));
				expanderIconPerson.setImageResource(R.drawable.ic_action_collapse);
			}
			contactPersonRowExpanded = !contactPersonRowExpanded;
			break;
		case R.id.contactCustomerRow:
			if (contactCustomerContactRowExpanded) {
				collapse(findViewById(R.id.contact_detail__section_2));
				collapse(findViewById(R.id.tblrowSeperator2));
				expanderIconCustomer.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.contact_detail__section_2));
				expand(findViewById(R.id.tblrowSeperator2));
				expanderIconCustomer.setImageResource(R.drawable.ic_action_collapse);
			}
			contactCustomerContactRowExpanded = !contactCustomerContactRowExpanded;
			break;
		case R.id.contactCommMethodRow:
			if (contactCommMethodRowExpanded) {
				collapse(findViewById(R.id.tblrowCommMethod));
				collapse(findViewById(R.id.tblrowSeperator3));
				expanderIconCommMethod.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.tblrowCommMethod));
				expand(findViewById(R.id.tblrowSeperator3));
				expanderIconCommMethod.setImageResource(R.drawable.ic_action_collapse);
			}
			contactCommMethodRowExpanded = !contactCommMethodRowExpanded;
			break;
		default:
			break;
		}
	}
	/**
	 * Lists the comm_method rows of the contact's person using the comm_method_list_item layout.
	 * Each row shows an icon that opens email, the dialler or the web, depending on the method
	 * code.
	 */
	class CommMethodListAdapter extends CustomizableListAdapter {

		public CommMethodListAdapter(CustomizableActivity activity) {
			super(activity, R.layout.comm_method_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			MetrixTableDef tableDef = new MetrixTableDef("comm_method", MetrixTransactionTypes.SELECT);

			
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__comm_id, "comm_id", false, String.class, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__identity, "identity", false, String.class, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__party_type, "party_type", false, String.class, ""));
			// method_id carries the CommMethodCode enumeration's spinner list alongside its
			// binding.
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__method_id, "method_id", false, String.class,
					IfsEnumeration.getSpinnerList("CommMethodCode"), ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__value, "value", false, String.class, ""));			
			
			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {

			// Columns are written as table__column. For example, person P'1 gives
			// (comm_method__identity = 'P''1' AND comm_method__party_type = 'PERSON'). An empty
			// person id gives a comparison with NULL, which SQL never treats as true, so the list
			// stays empty.
			StringBuilder stmt = new StringBuilder();
			
			String searchCriteria = mPersonId;
		
			if (!TextUtils.isEmpty(searchCriteria)) {
				// Replace any ' with '' to avoid SQL injection.
				searchCriteria = searchCriteria.replaceAll("'", "''");

				stmt = new StringBuilder();

				stmt.append("(");
				stmt.append("comm_method").append("__").append("identity").append(" = '").append(searchCriteria).append("'");
				stmt.append(" AND ");
				stmt.append("comm_method").append("__").append("party_type").append(" = 'PERSON'");
				stmt.append(")");

			} else {
				stmt.append("(").append("comm_method").append("__").append("identity").append(" = NULL)");
			}
			return stmt.toString();
		}

		@Override
		protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor) {

			// The base class binds the fields first, and the method-id view's text is read
			// afterwards.
			super.customBindView(view, fieldMap, context, cursor);
			
			final TextView tvCommMethodValue;
			final TextView tvContactCall;
			final ImageView imageCommMethodIcon;
			// Rows with an empty method id keep the item layout's default visibility and icon.
			final String methodId = cursor.getString(cursor.getColumnIndex("comm_method" + "__" + "method_id"));
			
			if(!MetrixStringHelper.isNullOrEmpty(methodId)){
				isCommMethodAvailable = true;
				
				tvCommMethodValue = (TextView) fieldMap.get(R.id.comm_method__value);
				tvContactCall = (TextView) fieldMap.get(R.id.comm_method__method_id);
				imageCommMethodIcon = (ImageView) fieldMap.get(R.id.comm_method__icon);
				// The value and the icon are shown and the method code text is hidden, but that
				// hidden text still picks the icon and its action.
				tvCommMethodValue.setVisibility(View.VISIBLE);
				tvContactCall.setVisibility(View.GONE);
				imageCommMethodIcon.setVisibility(View.VISIBLE);
				if(tvContactCall != null){
					// E_MAIL opens email, PHONE or MOBILE opens the dialler and WWW opens a web
					// URL. Any other code gets no icon image or listener set here.
					if(tvContactCall.getText().equals("E_MAIL")) {
						imageCommMethodIcon.setImageResource(R.drawable.email);
						imageCommMethodIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener reads the value text when clicked, not when the row
								// is bound.
								crmCompanion.openEmail(tvCommMethodValue.getText().toString(), ContactPreview.this);
							}
						});
					} else if(tvContactCall.getText().equals("PHONE") || tvContactCall.getText().equals("MOBILE")) {
						imageCommMethodIcon.setImageResource(R.drawable.call);
						imageCommMethodIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								crmCompanion.openPhoneDialler(tvCommMethodValue.getText().toString(), ContactPreview.this);
							}
						});
					}else if(tvContactCall.getText().equals("WWW")){
						imageCommMethodIcon.setImageResource(R.drawable.www);
						imageCommMethodIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								crmCompanion.openWebUrl(tvCommMethodValue.getText().toString(), ContactPreview.this);
							}
						});
					}
				}
				
			}
		}

		@Override
		protected void onDataLoaded() {	
		
			// An empty list collapses the comm-method section and its separator and marks it as
			// not expanded; otherwise the row height is set to the full list height.
			super.onDataLoaded();

			View rowCommMethod = findViewById(R.id.tblrowCommMethod);

			if(commMethodListadapter.getCount() == 0){
				collapse(rowCommMethod);
				collapse(findViewById(R.id.tblrowSeperator3));
				expanderIconCommMethod.setImageResource(R.drawable.ic_action_expand);
				contactCommMethodRowExpanded  = false;
			}else{
				// Size the row so that every list item is shown
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowCommMethod.getLayoutParams();
				params.height = getTotalHeightofListView();
				rowCommMethod.setLayoutParams(params);
			}
		}

		/**
		 * Adds up each item's natural height plus one divider height per item. For example, three
		 * items of 48 px each with a 2 px divider give 3 × (48 + 2) = 150. Each item is inflated
		 * fresh through getView and measured with no size limit in either direction.
		 */
		private int getTotalHeightofListView() {
			int listviewElementheight =0;
			View mView;
			for(int i=0;i<commMethodListadapter.getCount();i++){
				mView = commMethodListadapter.getView(i, null, listViewCommMethod);
				mView.measure(android.view.View.MeasureSpec.makeMeasureSpec(0,android.view.View.MeasureSpec.UNSPECIFIED),android.view.View.MeasureSpec.makeMeasureSpec(0,android.view.View.MeasureSpec.UNSPECIFIED));
				listviewElementheight = listviewElementheight+mView.getMeasuredHeight()+listViewCommMethod.getDividerHeight();
			}

			return listviewElementheight;
		}
	}
}
