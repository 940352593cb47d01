/*
 * Shows one business activity from the local business_activity table and fills in lookup names for
 * its representative, connection, contact, type and priority. From this screen the user can change
 * the activity's state, edit it, delete it, open its documents, or jump to the linked customer,
 * business lead or contact. defineForm binds columns to views, and defaultValues resolves the
 * activity number, the connection type and the display names. onStart sets the title, the state
 * text, the status buttons, the zoom links and the document count. A state change writes objstate
 * locally and queues a server transaction naming a handler method, and enableStatus then hides the
 * button for the state already held.
 */
package com.draterio.crm.crmcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.crm_calendar.CrmCalendarManager;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.fndmob.android.designer.DesignerRow;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixRelationOperands;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.metadata.MetrixUpdateMessage;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Extends CrmObjectPreview and uses its inherited members mActivityDef, mFormDef,
 * mTextViewDocCount, zoom, dialogClickListener, collapse and expand without declaring them here.
 */
public class BusinessActivityPreview extends CrmObjectPreview {

	private TextView mTextViewActivityNo;
	private TextView mTextViewConnectionType;
	private TextView mTextViewState;
	private TextView mTextViewConnectionId;
	private TextView mTextViewMainContact;
	private TextView mTextViewLeadContactId;
	private TextView mTextViewMainRepId;
	private TextView mTextViewMainRepName;
	private TextView mTextViewMainConnectionName;
	private TextView mTextViewMainContactName;
	private TextView mTextViewActivityTypeDes;
	private TextView mTextViewPriorityDes;
	/**
	 * Current activity number, read from MetrixCurrentKeysHelper in defaultValues; most queries,
	 * transactions and navigation keys in this class are built from it.
	 */
	String mActivityNo;
	/**
	 * Stored connection type of the row. Only CUSTOMER and BUSINESS_LEAD are acted on: any other
	 * value leaves the connection name unfilled and the connection id without a zoom link.
	 */
	String mConnectioTypeDb;
	private Button mButtonCompleted;
	private Button mButtonInProgress;
	private Button mButtonNotStarted;
	/**
	 * Starts true, so the first tap on the general row collapses the section.
	 */
	Boolean businessActivityGeneralRowExpanded = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initializeLayout, because every findViewById call there
		// reads from it.
		setContentView(R.layout.business_activity_preview);
		initializeLayout();
	}

	@Override
	@SuppressLint("ParserError")
	protected void initializeLayout() {
		super.initializeLayout();
		mTextViewActivityNo = (TextView) findViewById(R.id.business_activity__activity_no);
		mTextViewState = (TextView) findViewById(R.id.business_activity__state);
		mTextViewConnectionId = (TextView) findViewById(R.id.business_activity__connection_id);
		mTextViewMainContact = (TextView) findViewById(R.id.business_activity__main_contact_id);
		mTextViewMainRepId = (TextView) findViewById(R.id.business_activity__main_representative_id);
		mTextViewMainRepName = (TextView) findViewById(R.id.business_activity__main_rep_name);
		mTextViewMainConnectionName = (TextView) findViewById(R.id.business_activity__connection_name);
		mTextViewMainContactName = (TextView) findViewById(R.id.business_activity__contact_name);
		mTextViewActivityTypeDes = (TextView) findViewById(R.id.business_activity__activity_type_description);
		mTextViewPriorityDes = (TextView) findViewById(R.id.business_activity__priority_description);
		mTextViewConnectionType = (TextView) findViewById(R.id.business_activity__connection_type);
		mTextViewLeadContactId = (TextView) findViewById(R.id.business_activity__lead_contact_id);
		// The connection type is shown but cannot be changed on this preview.
		mTextViewConnectionType.setEnabled(false);
		//Not started Button
		mButtonNotStarted = (Button) findViewById(R.id.setNotStarted);
		//In progress Button
		mButtonInProgress = (Button) findViewById(R.id.setInProgress);
		//Completed Button
		mButtonCompleted = (Button) findViewById(R.id.setCompleted);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title is taken from the activity number view, so it shows whatever the form placed
		// there.
		setTitle(mTextViewActivityNo.getText().toString());
		// required to enable the status buttons based on activity state
		enableStatus();
		// Reads objstate fresh from the database rather than from the bound view, then shows its
		// client value from the BusinessActivityStates enumeration; if that lookup throws, the raw
		// stored value is shown instead.
		String currentState = MetrixDatabaseManager.getFieldStringValue(
				"business_activity", "objstate", "activity_no = " + sqlValue(mActivityNo));
		try{
			mTextViewState.setText(IfsEnumeration.getClientValue(
					"BusinessActivityStates", currentState));	
		}catch(Exception e){
			mTextViewState.setText(currentState);
		}
		// The connection id becomes a zoom link only when the user may open the matching screen:
		// CUSTOMER needs CustomerManagement and BUSINESS_LEAD needs BusinessLeadManagement. The
		// zoom icon is drawn at the right end of the text.
		if((mConnectioTypeDb.equals("CUSTOMER") && IfsMobileSecurity.getInstance().isActivityAuthorized("CustomerManagement")) || (mConnectioTypeDb.equals("BUSINESS_LEAD") 
				&& IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessLeadManagement"))){
			mTextViewConnectionId.setOnClickListener(this);
			mTextViewConnectionId.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
					R.drawable.ic_action_zoom, 0);
		}

		// Both contact fields are enabled by one permission; which of them holds a value depends
		// on the connection type.
		if (IfsMobileSecurity.getInstance().isActivityAuthorized("ContactsManagement")) {
			mTextViewMainContact.setOnClickListener(this);
			mTextViewMainContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
					R.drawable.ic_action_zoom, 0);
			mTextViewLeadContactId.setOnClickListener(this);
			mTextViewLeadContactId.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
					R.drawable.ic_action_zoom, 0);
		}


		// Counts current document revisions for this activity. For activity 42 the filter is
		// key_ref like '%ACTIVITY_NO=42^' AND old_doc_rev_rec = 'FALSE', so key_ref must end in
		// ACTIVITY_NO=42^ and old revisions are skipped. This key format must match the one
		// onDocumentsClick passes on.
		StringBuilder where = new StringBuilder();
		where.append("key_ref").append(" like ")
		.append(sqlValue("%" + "ACTIVITY_NO" + "=" + mActivityNo + "^")).append(" AND ");

		where.append("old_doc_rev_rec").append(" = '").append("FALSE").append("'");			
		int count = MetrixDatabaseManager 
				.getCount("mobile_document_revision", where.toString());
		// Shown in parentheses, for example (3).
		mTextViewDocCount.setText("("+count+")");
	}	

	/**
	 * Resolves the activity number and connection type, then fills the read-only name and
	 * description fields with single-value lookups keyed on ids already shown in the bound views.
	 */
	@Override
	protected void defaultValues() {
		super.defaultValues();
		// The activity number comes from MetrixCurrentKeysHelper rather than from the intent; the
		// connection type is then read from the row with that number.
		mActivityNo = MetrixCurrentKeysHelper.getKeyValue("business_activity", "activity_no");
		mConnectioTypeDb = MetrixDatabaseManager.getFieldStringValue("business_activity", "connection_type", 
				"activity_no = " + sqlValue(mActivityNo));
		// The contact name row is made visible first and hidden again only when the connection has
		// no contact id, so one row serves both customer contacts and lead contacts.
		DesignerRow ContactName = (DesignerRow)findViewById(R.id.business_activity_detail__section_0_row_15_);
		ContactName.setVisibility(View.VISIBLE);
		mTextViewMainRepName.setText(MetrixDatabaseManager.getFieldStringValue("business_representative", "name", 
				"representative_id=" + sqlValue(mTextViewMainRepId.getText().toString())));
		// Customer connections take their names from customer_info and person_info, keyed on
		// main_contact_id. Business leads take theirs from business_lead and
		// business_lead_contact, keyed on lead_contact_id.
		if(mConnectioTypeDb.equals("CUSTOMER")){
			mTextViewMainConnectionName.setText(MetrixDatabaseManager.getFieldStringValue("customer_info", "name", 
					"customer_id=" + sqlValue(mTextViewConnectionId.getText().toString())));
			if(!MetrixStringHelper.isNullOrEmpty(mTextViewMainContact.getText().toString())){
				mTextViewMainContactName.setText(MetrixDatabaseManager.getFieldStringValue("person_info", "name", 
						"person_id=" + sqlValue(mTextViewMainContact.getText().toString())));
			}else{
				ContactName.setVisibility(View.GONE);
			}
		}else if(mConnectioTypeDb.equals("BUSINESS_LEAD")){
			mTextViewMainConnectionName.setText(MetrixDatabaseManager.getFieldStringValue("business_lead", "name", 
					"lead_id=" + sqlValue(mTextViewConnectionId.getText().toString())));
			if(!MetrixStringHelper.isNullOrEmpty(mTextViewLeadContactId.getText().toString())){
				mTextViewMainContactName.setText(MetrixDatabaseManager.getFieldStringValue("business_lead_contact", "name", 
						"contact_id=" + sqlValue(mTextViewLeadContactId.getText().toString())));
			}else{
				ContactName.setVisibility(View.GONE);
			}
		}
		// The activity type description is a two-step lookup: first the type code from the
		// activity row, then its description from business_activity_type.
		String activityType = MetrixDatabaseManager.getFieldStringValue(
				"business_activity", "activity_type", "activity_no=" + sqlValue(mActivityNo));
		String activityTypeDescription = MetrixDatabaseManager.getFieldStringValue(
				"business_activity_type", "description", "activity_type=" + sqlValue(activityType));
		mTextViewActivityTypeDes.setText(activityTypeDescription);
		// Priority is optional. Its row is made visible and filled only when a priority id is
		// stored; otherwise the row keeps its layout visibility.
		String priorityId = MetrixDatabaseManager.getFieldStringValue(
				"business_activity", "priority", "activity_no=" + sqlValue(mTextViewActivityNo.getText().toString()));
		if(!MetrixStringHelper.isNullOrEmpty(priorityId)){
			DesignerRow priorityDesc = (DesignerRow)findViewById(R.id.business_activity_detail__section_0_row_12_);
			priorityDesc.setVisibility(View.VISIBLE);
			String priorityIdDescription = MetrixDatabaseManager.getFieldStringValue(
					"BUSINESS_ACTIVITY_PRIORITY", "description", "priority_id=" + sqlValue(priorityId));
			mTextViewPriorityDes.setText(priorityIdDescription);
		}
	}

	/**
	 * Builds the form definition that binds business_activity columns to view ids, limited to the
	 * current activity number, and joins customer_info to fetch the customer category.
	 */
	@Override
	protected void defineForm() {
		ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();
		MetrixTableDef businessActivityDef = null;
		// The transaction type and the activity_no constraint come from the inherited
		// mActivityDef. The constraint is added only when keys were supplied.
		if (mActivityDef != null) {
			businessActivityDef = new MetrixTableDef("business_activity", mActivityDef.TransactionType);
			if (mActivityDef.Keys != null) {
				businessActivityDef.constraints.add(new MetrixConstraintDef("activity_no", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("activity_no")), String.class));
			}
			businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));	
		}

		// The connection type spinner offers only the CUSTOMER and BUSINESS_LEAD entries of the
		// BusinessObjectType enumeration, matched on the stored spinner value rather than the
		// displayed text.
		ArrayList<SpinnerKeyValuePair> connectionTypeLookUpValues =  new ArrayList<SpinnerKeyValuePair>();
		for( SpinnerKeyValuePair pair : IfsEnumeration.getSpinnerList("BusinessObjectType")){
			if(pair.spinnerValue.equals("CUSTOMER") || pair.spinnerValue.equals("BUSINESS_LEAD"))
				connectionTypeLookUpValues.add(pair);
		}

		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__obj_id,	"obj_id", false, String.class, getDisplayText(R.string.ObjId)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__activity_no, "activity_no", true, String.class, true, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__description, "description", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__connection_type, "connection_type", true, String.class, connectionTypeLookUpValues, ""));
		// Date columns carry the UTC time zone.
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__start_date, "start_date", true, Date.class, TimeZone.getTimeZone("UTC"), ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__end_date, "end_date", true, Date.class, TimeZone.getTimeZone("UTC"), ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__connection_id, "connection_id", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__company, "company", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__activity_type, "activity_type", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__calendar_activity_type, "calendar_activity_type", false, String.class, IfsEnumeration.getSpinnerList("CalendarActivityType"), ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__main_representative_id, "main_representative_id", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__obj_state, "objstate", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__priority, "priority", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__completed_date, "completed_date", true, Date.class, TimeZone.getTimeZone("UTC"), ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__note, "note", true, String.class, ""));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__lead_contact_id, "lead_contact_id", false, String.class, getDisplayText(R.string.lead_contact)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__main_contact_id, "main_contact_id", false, String.class, getDisplayText(R.string.main_contact)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__main_contact_address, "customer_address", false, String.class, getDisplayText(R.string.main_contact)));

		// Left outer join on business_activity.connection_id = customer_info.customer_id, so an
		// activity linked to a lead, which has no customer row, still loads, just without a
		// customer category.
		MetrixRelationDef customerRelationDef = new MetrixRelationDef("business_activity", "connection_id", "customer_id", MetrixRelationOperands.LEFT_OUTER);
		MetrixTableDef customerTableDef = new MetrixTableDef("customer_info", MetrixTransactionTypes.SELECT, customerRelationDef);
		customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__customer_category, "customer_category", false, String.class, getDisplayText(R.string.customer_category)));

		tableDefs.add(businessActivityDef);
		tableDefs.add(customerTableDef);
		mFormDef = new MetrixFormDef(tableDefs);
	}

	/**
	 * Routes taps on the three zoom ids; these views receive clicks only when onStart registered
	 * this class as their listener. Any other view goes to the base handler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.business_activity__connection_id:
			onClickConnectionId();
			break;
		case R.id.business_activity__main_contact_id:
			onClickMainContactId();
			break;
		case R.id.business_activity__lead_contact_id:
			onClickLeadMainContactId();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Opens the customer contact for the connection's customer and main contact. This screen
	 * finishes first, and the activity number and this class are left in ContactPreview.zoom. The
	 * same two keys go into the intent and into MetrixCurrentKeysHelper under
	 * customer_info_contact, with filter names cached as column_Filter.
	 */
	private void onClickMainContactId() {
		finish();
		ContactPreview.zoom.lastActivity = getClass();
		ContactPreview.zoom.keyValues[0] = mActivityNo;

		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", mTextViewConnectionId.getText().toString());
		keys.put("person_id", mTextViewMainContact.getText().toString());
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact", "customer_id", mTextViewConnectionId.getText().toString());
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact", "person_id", mTextViewMainContact.getText().toString());
		MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
		MetrixPublicCache.instance.addItem("person_id_Filter", "person_id");
		Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactPreview.class, MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);
	}

	/**
	 * The lead contact keys are stored under the "business_lead_contact" table name, and the
	 * screen opened is BusinessLeadContactPreview.
	 */
	private void onClickLeadMainContactId() {
		// As in onClickMainContactId, this screen finishes before the next one starts, and
		// ContactPreview.zoom receives this class and the activity number.
		finish();
		ContactPreview.zoom.lastActivity = getClass();
		ContactPreview.zoom.keyValues[0] = mActivityNo;

		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("lead_id", mTextViewConnectionId.getText().toString());
		keys.put("contact_id", mTextViewLeadContactId.getText().toString());
		MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "lead_id", mTextViewConnectionId.getText().toString());
		MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "contact_id", mTextViewLeadContactId.getText().toString());
		MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");
		MetrixPublicCache.instance.addItem("contact_id_Filter", "contact_id");
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactPreview.class, MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);

	}

	/**
	 * Opens the linked customer or business lead according to the stored connection type, passing
	 * the connection id text as the only key. With any other type, only finish runs.
	 */
	private void onClickConnectionId() {
		finish();
		String connectionId = mTextViewConnectionId.getText().toString();
		// BusinessLeadPreview.zoom receives this class and the activity number in both branches.
		BusinessLeadPreview.zoom.lastActivity = getClass();
		BusinessLeadPreview.zoom.keyValues[0] = mActivityNo;
		if(mConnectioTypeDb.equals("CUSTOMER")){
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("customer_id", connectionId);
			// Customers get their current key and filter under customer_info; leads get theirs
			// under business_lead in the branch below.
			MetrixCurrentKeysHelper.setKeyValue("customer_info", "customer_id", connectionId);
			MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
			Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class, MetrixTransactionTypes.SELECT, keys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);
		}else if(mConnectioTypeDb.equals("BUSINESS_LEAD")){
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("lead_id", connectionId);
			MetrixCurrentKeysHelper.setKeyValue("business_lead", "lead_id", connectionId);
			MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.SELECT, keys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);
		}
	}

	/**
	 * @param v Set the Business Activity Status to NotStarted
	 * On Click of the Not Started button
	 * The status is changed to NotStarted
	 */
	public void setNotStarted(View v) {
		// Set_Not_Started__ is the handler name sent to the server, and NotStarted is written
		// locally to objstate; the toast and the button refresh follow that local write.
		SetBusinessActivityStatus("Set_Not_Started__", "NotStarted");
		Toast.makeText(this, getString(R.string.status_set_to_not_started), Toast.LENGTH_LONG).show();
		// Re-reading the state hides Not Started and shows the other two buttons.
		enableStatus();
	}

	public void onDocumentsClick(View v) {
		// Opens the attachment list for this activity. The key ref ACTIVITY_NO=<no>^ is stored as
		// the current key and passed as EXTRA_KEY_REF; for activity 42 it is ACTIVITY_NO=42^, the
		// same string that the document count in onStart matches.
		MetrixCurrentKeysHelper.setKeyValue(
				"mobile_document_revision",
				"key_ref",
				"ACTIVITY_NO=" + mActivityNo + "^");
		Intent intent = MetrixActivityHelper.createActivityIntent(this,
				DocAttachmentList.class);
		// The logical unit name BusinessActivity and a translated label are passed along with the
		// key ref.
		intent.putExtra(
				"EXTRA_LU_NAME",
				"BusinessActivity");
		intent.putExtra(
				"EXTRA_KEY_REF",
				"ACTIVITY_NO=" + mActivityNo + "^");
		intent.putExtra("EXTRA_LU_TRANSLATABLE", 
				getString(R.string.business_activity));
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	/**
	 * @param v Set the Business Activity Status to In Progress
	 * On Click of the In Progress button
	 * The status is changed to In Progress
	 */
	public void setInProgress(View v) {
		// Same sequence as setNotStarted, using the In Progress handler and state.
		SetBusinessActivityStatus("Set_In_Progress__", "InProgress");
		Toast.makeText(this, getString(R.string.status_set_to_in_progress), Toast.LENGTH_LONG).show();
		enableStatus();
	}

	/**
	 * @param v Set the Business Activity Status to Completed
	 * On Click of the Completed button
	 * The status is changed to Completed
	 */
	public void setCompleted(View v) {
		// Same sequence as setNotStarted, using the Completed handler and state.
		SetBusinessActivityStatus("Set_Completed__", "Completed");
		Toast.makeText(this, getString(R.string.status_set_to_completed), Toast.LENGTH_LONG).show();
		enableStatus();
	}

	/**
	 * Shows and enables the Not Started, In Progress and Completed buttons,
	 * then hides the button matching the current activity state.
	 * If activity is in any of the other states then all the buttons are shown.
	 */
	public void enableStatus() {
		// All three buttons are reset to shown and enabled before one is hidden, so a button
		// hidden for the previous state reappears after a change. For example, after InProgress is
		// stored, Not Started and Completed are visible and In Progress is gone.
		mButtonNotStarted.setVisibility(View.VISIBLE);
		mButtonInProgress.setVisibility(View.VISIBLE);
		mButtonCompleted.setVisibility(View.VISIBLE);
		mButtonNotStarted.setEnabled(true);
		mButtonInProgress.setEnabled(true);
		mButtonCompleted.setEnabled(true);
		String currentState = MetrixDatabaseManager.getFieldStringValue(
				"business_activity", "objstate", "activity_no = " + sqlValue(mActivityNo));
		// Matching ignores case, so a stored value of completed also hides the Completed button;
		// any other state leaves all three buttons shown.
		if (currentState.equalsIgnoreCase("NotStarted")) {
			mButtonNotStarted.setVisibility(View.GONE);
		} else if (currentState.equalsIgnoreCase("InProgress")) {
			mButtonInProgress.setVisibility(View.GONE);
		} else if (currentState.equalsIgnoreCase("Completed")) {
			mButtonCompleted.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for each item handled here; unknown items go to the base class, and its
		// result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_delete:
			// Delete is only confirmed here; the inherited dialogClickListener handles both dialog
			// buttons.
			new AlertDialog.Builder(this).setMessage(R.string.business_activity_delete)
			.setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
			.setNegativeButton(R.string.action_cancel_dialog, dialogClickListener).show();
			break;
		// The three status items repeat the status button handlers step for step.
		case R.id.action_not_started:
			SetBusinessActivityStatus("Set_Not_Started__", "NotStarted");
			Toast.makeText(this, getString(R.string.status_set_to_not_started), Toast.LENGTH_LONG).show();
			enableStatus();
			break;
		case R.id.action_in_progress:
			SetBusinessActivityStatus("Set_In_Progress__", "InProgress");
			Toast.makeText(this, getString(R.string.status_set_to_in_progress), Toast.LENGTH_LONG).show();
			enableStatus();
			break;
		case R.id.action_completed:
			SetBusinessActivityStatus("Set_Completed__", "Completed");
			Toast.makeText(this, getString(R.string.status_set_to_completed), Toast.LENGTH_LONG).show();
			enableStatus();
			break;
		case R.id.action_edit:
			onEditAction();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDeleteAction() {
		// Saves a Delete message for this activity number before the local row is removed. On
		// success, the calendar event for the activity is removed and the activity list is opened;
		// either way, this screen is finished.
		MetrixUpdateMessage message = new MetrixUpdateMessage("business_activity", "Business Activity",
				MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);
		message.values.put("activity_no", mActivityNo);
		message.save(this, BusinessActivityPreview.class);
		boolean success = MetrixDatabaseManager.deleteRow("business_activity", "activity_no=" + sqlValue(mActivityNo));
		if (success) {
			Toast.makeText(this, R.string.business_activity_delete_SUCCESS, Toast.LENGTH_LONG).show();
			CrmCalendarManager crm=new CrmCalendarManager(this.getApplicationContext());
			crm.deleteEvent(this, mActivityNo);
			finish();
			MetrixActivityHelper.startNewActivityAndFinish(this, BusinessActivityList.class);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else {
			Toast.makeText(this, R.string.business_activity_delete_ERROR, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Changes the state in two places: objstate is updated in the local table at once, and an
	 * OTHER transaction is queued that names handlerMethod, for example Set_Completed__, together
	 * with the row's obj_id, obj_version, metrix_row_id and activity number. Callers pass matching
	 * pairs, such as Set_In_Progress__ with InProgress. Afterwards the state view is refreshed
	 * from the database.
	 */
	private void SetBusinessActivityStatus(String handlerMethod, String objState) {
		MetrixTransaction transactionInfo;
		// Transaction info is keyed on business_activity.activity_no.
		transactionInfo = MetrixTransaction.getTransaction("business_activity", "activity_no");
		// These three values come from the local row; the UPDATE below touches only objstate, so
		// reading them first gives the same values.
		String rowId = MetrixDatabaseManager.getFieldStringValue("business_activity",
				"metrix_row_id", "activity_no = " + sqlValue(mActivityNo));
		String objId = MetrixDatabaseManager.getFieldStringValue("business_activity",
				"obj_id", "activity_no = " + sqlValue(mActivityNo));
		String objVersion = MetrixDatabaseManager.getFieldStringValue("business_activity",
				"obj_version", "activity_no = " + sqlValue(mActivityNo));
		MetrixDatabaseManager.executeSql("UPDATE business_activity " +
				"SET objstate = " + sqlValue(objState) + " WHERE activity_no = " + sqlValue(mActivityNo));
		ArrayList<MetrixSqlData> transactions = new ArrayList<MetrixSqlData>();
		MetrixSqlData businessActivity = new MetrixSqlData("business_activity",
				MetrixTransactionTypes.OTHER, "activity_no = " + sqlValue(mActivityNo));
		businessActivity.dataFields.add(new DataField("obj_id", objId));
		businessActivity.dataFields.add(new DataField("obj_version", objVersion));
		businessActivity.dataFields.add(new DataField("metrix_row_id", rowId));
		// The handler name travels as an ordinary data field next to the row identity.
		businessActivity.dataFields.add(new DataField("__handler_method", handlerMethod));
		businessActivity.dataFields.add(new DataField("activity_no", mActivityNo));
		transactions.add(businessActivity);
		MetrixUpdateManager.update(transactions, true, transactionInfo,
				"Change business activity state", this);

		// Assigning objState text to the TextView UI: get client value from object state enum:
		String currentState = MetrixDatabaseManager.getFieldStringValue(
				"business_activity", "objstate", "activity_no = " + sqlValue(mActivityNo));
		// Falls back to the raw stored value when the enumeration lookup throws, as onStart does.
		try{
			mTextViewState.setText(IfsEnumeration.getClientValue(
					"BusinessActivityStates", currentState));	
		}catch(Exception e){
			mTextViewState.setText(currentState);
		}
	}

	private static String sqlValue(String value) {
		// DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles any quote
		// inside it, so 12'3 becomes '12''3'. String.valueOf turns null into the text null, so a
		// null id gives 'null' rather than an exception.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override
	protected void onEditAction() {
		// Opens the edit screen in UPDATE mode for the activity number shown in the view; the
		// static isNew flag on BusinessActivityUpdate is cleared before the screen starts.
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("activity_no", mTextViewActivityNo.getText().toString());
		MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", mTextViewActivityNo.getText().toString());
		MetrixPublicCache.instance.addItem("activity_no_Filter", "activity_no");
		BusinessActivityUpdate.isNew = false;
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityUpdate.class, MetrixTransactionTypes.UPDATE, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	@Override
	public void onBackPressed() {
		// In design mode the base back handling is kept. Otherwise this screen finishes and the
		// activity list reopens, filtered by the customerId or leadId extra, with ConnectionType
		// passed along. customerId wins when both are set, and with neither the unfiltered list
		// opens.
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
			finish();
			BusinessActivityList.lastActivity = getClass();
			String customerId = getIntent().getExtras().getString("customerId");
			String leadId = getIntent().getExtras().getString("leadId");
			if (!MetrixStringHelper.isNullOrEmpty(customerId)) {
				Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
				intent.putExtra("customerId", customerId);
				intent.putExtra("ConnectionType", getIntent().getExtras().getString("ConnectionType"));
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else if (!MetrixStringHelper.isNullOrEmpty(leadId)) {
				Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
				intent.putExtra("leadId", leadId);
				intent.putExtra("ConnectionType", getIntent().getExtras().getString("ConnectionType"));
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else {
				MetrixActivityHelper.startNewActivity(this, BusinessActivityList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			}

			// Clears the inherited zoom return target once navigation back has started.
			zoom.lastActivity = null;
		}
	}
	
	/**
	 * Collapses or expands the general section and its separator together. The icon shows expand
	 * while the section is collapsed and collapse while it is open. The flag flips only for the
	 * general row; other ids fall through unchanged.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconActivity = (ImageView) findViewById(R.id.expander_business_activity_general);
		switch (view.getId()) {
		case R.id.business_activity_general_row:
			if (businessActivityGeneralRowExpanded) {
				collapse(findViewById(R.id.business_activity_detail__section_0));
				collapse(findViewById(R.id.tbl_row_separator1));
				expanderIconActivity.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.business_activity_detail__section_0));
				expand(findViewById(R.id.tbl_row_separator1));
				expanderIconActivity.setImageResource(R.drawable.ic_action_collapse);
			}
			businessActivityGeneralRowExpanded = !businessActivityGeneralRowExpanded;
			break;
		default:
			break;
		}

	}
}
