/*
 * Runs the create and edit form for one business_lead_contact row. defineForm builds the form
 * metadata and sets isNew. It is an edit with constraints on lead_id and contact_id when an
 * activity definition exists, and an INSERT otherwise. defaultValues and onStart then set up the
 * new-person checkbox from isNew and the hidden new_person text. The checkbox switches between
 * typing a new person's details and picking an existing person, whose phone, mobile, e-mail and
 * fax are read from comm_method. onAcceptAction checks required fields and saves through
 * MetrixUpdateManager, and onCancelAction closes the screen and opens the lead preview, the
 * contact list or the contact preview.
 */
package com.draterio.crm.crmcompanion;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.Lookup;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixSaveResult;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixLookupColumnDef;
import com.dorravo.architecture.metadata.MetrixLookupDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class BusinessLeadContactUpdate extends CrmObjectUpdate implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Starts true to match the expanded general section; onExpanderClick flips it on each click of
	 * that row.
	 */
	Boolean businessLeadContactGeneralRowExpanded = true;

	private TextView mTextViewContactId;
	private TextView mTextViewLeadId;
	/**
	 * Hidden field bound to the new_person column, holding "TRUE" or "FALSE"; defaultValues,
	 * onStart and onAcceptAction read it instead of the checkbox.
	 */
	private TextView mTextViewNewPersonValue;
	private TextView mTextViewPersonId;
	private TextView mTextViewName;
	private TextView mTextViewPhone;
	private TextView mTextViewMobile;
	private TextView mTextViewEmail;
	private TextView mTextViewFax;
	private CheckBox mCheckBoxNewPerson;
	private String mLeadId;
	private String mContactId;
	/**
	 * Row holding the person id field; it is hidden whenever the person id must not be chosen.
	 */
	private View mRowPersonId;
	
	/**
	 * The list the form definition is built from; onAcceptAction removes and re-adds the table
	 * definition in it.
	 */
	ArrayList<MetrixTableDef> tableDefs;
	MetrixTableDef businessLeadContactTableDef;
	/**
	 * Kept as fields so the checkbox can swap the required flags and onAcceptAction can remove the
	 * contact columns by reference.
	 */
	MetrixColumnDef mMetrixColumnDefPersonId;
	MetrixColumnDef mMetrixColumnDefName;
	MetrixColumnDef mMetrixColumnDefEmail;
	MetrixColumnDef mMetrixColumnDefFax;
	MetrixColumnDef mMetrixColumnDefMobile;
	MetrixColumnDef mMetrixColumnDefPhone;

	/**
	 * Static, so the value is shared by every instance and outlives the activity. The shown code
	 * sets it true when the form opens without an activity definition, false when it opens with
	 * one, and false after a successful save.
	 */
	public static boolean isNew = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed to MetrixUpdateManager.update as the screen to follow a save.
		nextActivity = BusinessLeadContactPreview.class;

	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.business_lead_contact_update;
	}

	@Override
	protected void initializeLayout() {
		// Container that control lookups, the lookup screen and the save all search for the bound
		// views.
		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		
		mTextViewLeadId = (TextView) findViewById(R.id.business_lead_contact__lead_id);
		mTextViewLeadId.setOnClickListener(this);
		mTextViewContactId = (TextView) findViewById(R.id.business_lead_contact__contact_id);
		mTextViewPersonId = (TextView) findViewById(R.id.business_lead_contact__person_id);
		mTextViewPersonId.setOnClickListener(this);
		
		mTextViewName = (TextView) findViewById(R.id.business_lead_contact__name);
		// The person lookup writes the chosen name here, so watching Name lets the contact fields
		// reload for the selected person id; in new-person mode the user types them, so nothing is
		// loaded.
		mTextViewName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!mCheckBoxNewPerson.isChecked())
					setValuesWhenExistingPerson(mTextViewPersonId.getText().toString());
			}
		});
		
		mRowPersonId = (View) findViewById(R.id.business_lead_contact_detail__section_0_row_3);
		
		mTextViewNewPersonValue = (TextView) findViewById(R.id.business_lead_contact__new_person_value);
		mCheckBoxNewPerson = (CheckBox) findViewById(R.id.business_lead_contact__new_person);
		mCheckBoxNewPerson.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checked means a new person: Name becomes required, person_id optional, and the
				// contact fields editable; unchecked reverses all three.
				if (mCheckBoxNewPerson.isChecked()) {
					
					mTextViewNewPersonValue.setText("TRUE");
					
					mMetrixColumnDefPersonId.required = false;
					mMetrixColumnDefName.required = true;
					
					mRowPersonId.setVisibility(View.GONE);
										
					enableDisableFieldsWhenExistingPerson(true);
					
					// Drops any earlier chosen person id so it is not saved with a new person.
					mTextViewPersonId.setText("");
					
					// On a new record the values copied from a previously chosen person are wiped
					// as well.
					if(isNew)
						clearFieldsWhenExistingPerson();
					
				} else {
					
					mTextViewNewPersonValue.setText("FALSE");
					
					mMetrixColumnDefPersonId.required = true;
					mMetrixColumnDefName.required = false;
					
					mRowPersonId.setVisibility(View.VISIBLE);
										
					// Existing person: the contact fields are locked because their values come
					// from comm_method.
					enableDisableFieldsWhenExistingPerson(false);
				}
				
				// set or unset the hint "Required"
				for (MetrixTableDef tableDef : mFormDef.tables) {
					
					for (MetrixColumnDef columnDef : tableDef.columns) {
						
						View view = MetrixControlAssistant.getControl(columnDef, mLayout);
						
						if (columnDef.isEntryRequired()) {
							
							// Only EditText controls get or lose the hint; other control types are
							// left unchanged.
							if (view instanceof EditText)
								((EditText) view).setHint("Required");
							
						} else {
							
							if (view instanceof EditText)
								((EditText) view).setHint("");
						}
					}
				}
			}
		});
		
		mTextViewPhone = (TextView) findViewById(R.id.business_lead_contact__phone);
		mTextViewMobile = (TextView) findViewById(R.id.business_lead_contact__mobile);
		mTextViewEmail = (TextView) findViewById(R.id.business_lead_contact__email);
		mTextViewFax = (TextView) findViewById(R.id.business_lead_contact__fax);
		
		mTextViewPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		mTextViewMobile.setInputType(InputType.TYPE_CLASS_PHONE);
		mTextViewEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Fax uses a numeric keyboard while phone and mobile use the phone keyboard.
		mTextViewFax.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * Empties the person id, the name and all four contact fields.
	 */
	private void clearFieldsWhenExistingPerson() {
		
		mTextViewPersonId.setText(null);
		mTextViewName.setText(null);
		mTextViewPhone.setText(null);
		mTextViewMobile.setText(null);
		mTextViewEmail.setText(null);
		mTextViewFax.setText(null);		
	}
	
	/**
	 * True unlocks Name and the four contact fields for a new person; false locks them for an
	 * existing one.
	 */
	private void enableDisableFieldsWhenExistingPerson(boolean action) {
		
		mTextViewName.setEnabled(action);
		mTextViewPhone.setEnabled(action);
		mTextViewMobile.setEnabled(action);
		mTextViewEmail.setEnabled(action);
		mTextViewFax.setEnabled(action);
	}
	
	/**
	 * For each of the four methods, the first row by comm_id is taken and then replaced by any row
	 * flagged method_default TRUE, so the last default row wins. Example: PHONE rows comm_id 1 "A"
	 * FALSE and comm_id 2 "B" TRUE give phone "B". An empty person id changes nothing.
	 */
	private void setValuesWhenExistingPerson(String personId) {

		if (!MetrixStringHelper.isNullOrEmpty(personId)) {
			
			// escape quotes so the id cannot break out of the SQL literal
			String filterByPersonId = "identity = '" + personId.replace("'", "''") + "'";

			// Empty starting values let the first matching row fill each field.
			String phone = "";
			String mobile = "";
			String email = "";
			String fax = "";

			ArrayList<Hashtable<String, String>> result = MetrixDatabaseManager.getFieldStringValuesList("SELECT method_id, value, method_default FROM comm_method WHERE "
					+ filterByPersonId
					+ " AND ( method_id = 'PHONE' OR method_id = 'MOBILE' OR method_id = 'E_MAIL' OR method_id = 'FAX') ORDER BY comm_id");

			// With a null result all four stay empty and are still written below.
			if (result != null) {

				for (Hashtable<String, String> row : result) {

					String methodId = row.get("method_id");
					String value = row.get("value");
					String methodDefault = row.get("method_default");

					if (methodId.equals("PHONE")) {

						if (MetrixStringHelper.isNullOrEmpty(phone))
							phone = value;

						// A default row overrides the first-found value even when one is already
						// set.
						if (methodDefault.equals("TRUE"))
							phone = value;

					} else if (methodId.equals("MOBILE")) {

						if (MetrixStringHelper.isNullOrEmpty(mobile))
							mobile = value;

						if (methodDefault.equals("TRUE"))
							mobile = value;

					} else if (methodId.equals("E_MAIL")) {

						if (MetrixStringHelper.isNullOrEmpty(email))
							email = value;

						if (methodDefault.equals("TRUE"))
							email = value;

					} else if (methodId.equals("FAX")) {

						if (MetrixStringHelper.isNullOrEmpty(fax))
							fax = value;

						if (methodDefault.equals("TRUE"))
							fax = value;
					}
				}
			}

			// Written even when empty, so picking a person with no rows clears the previous
			// person's values.
			mTextViewPhone.setText(phone);
			mTextViewMobile.setText(mobile);
			mTextViewEmail.setText(email);
			mTextViewFax.setText(fax);		
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		CrmCompanionUtils.hideSoftKeyboard(this);
		// The hidden new_person text decides the checkbox state each time the screen starts.
		mCheckBoxNewPerson.setChecked(mTextViewNewPersonValue.getText().toString().equalsIgnoreCase("TRUE") ? true : false);

		if (isNew)
			setTitle(R.string.business_lead_contact_new);
		else {
			// An edit is titled with the current lead_id key rather than a fixed string.
			setTitle(MetrixCurrentKeysHelper.getKeyValue("business_lead_contact", "lead_id"));
			// Editability follows the checkbox: new person editable, existing person locked.
			enableDisableFieldsWhenExistingPerson(mCheckBoxNewPerson.isChecked());
		}
		
	}

	@Override
	protected void defaultValues() {
		super.defaultValues();

		// Set the lead_id if get it from preview
		if (MetrixPublicCache.instance.getItem("lead_id") != null) {

			// The lead came from the preview, so it is fixed and its lookup icon shows as
			// disabled.
			mTextViewLeadId.setText(MetrixPublicCache.instance.getItem("lead_id").toString());
			mTextViewLeadId.setEnabled(false);
			mTextViewLeadId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
		}

		// setChecked does not fire the click listener, so the required flags stay as defineForm
		// set them: Name required, person_id not.
		if (isNew) {

			mCheckBoxNewPerson.setChecked(true);
			mTextViewNewPersonValue.setText("TRUE");
			mRowPersonId.setVisibility(View.GONE);
			
		} else {

			// New is determined by checkbox datafield new_person
			mCheckBoxNewPerson.setEnabled(false);

			if (mTextViewNewPersonValue.getText().equals("TRUE")) {
				
				mCheckBoxNewPerson.setChecked(true);
				mRowPersonId.setVisibility(View.GONE);
				enableDisableFieldsWhenExistingPerson(true);
				
			} else {
				
				mCheckBoxNewPerson.setChecked(false);
				// On edit the person id row is hidden in both branches, so the person cannot be
				// re-picked.
				mRowPersonId.setVisibility(View.GONE);
				enableDisableFieldsWhenExistingPerson(false);
				// Loads the stored person's current contact values into the locked fields.
				setValuesWhenExistingPerson(mTextViewPersonId.getText().toString());				
			}

			// Disable changing the lead_id if modify
			mTextViewLeadId.setEnabled(false);
			mTextViewLeadId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
		}
	}

	@Override
	protected void defineForm() {
		// A present activity definition means editing an existing row selected by its lead_id and
		// contact_id keys, with metrix_row_id added. Otherwise the table is set up for INSERT and
		// isNew becomes true.
		tableDefs = new ArrayList<MetrixTableDef>();

		if (mActivityDef != null) {
			mLeadId = mActivityDef.Keys.get("lead_id");
			mContactId = mActivityDef.Keys.get("contact_id");
			// The transaction type comes from the activity definition, so the same form serves
			// whatever type the caller passes.
			businessLeadContactTableDef = new MetrixTableDef("business_lead_contact", mActivityDef.TransactionType);
			isNew = false;

			if (mActivityDef.Keys != null) {
				businessLeadContactTableDef.constraints.add(new MetrixConstraintDef("lead_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("lead_id")), String.class));
				businessLeadContactTableDef.constraints.add(new MetrixConstraintDef("contact_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("contact_id")), String.class));
			}
			businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));
		} else {
			businessLeadContactTableDef = new MetrixTableDef("business_lead_contact", MetrixTransactionTypes.INSERT);
			isNew = true;
		}

		// Initial flags match new-person mode; the checkbox listener swaps them.
		mMetrixColumnDefPersonId = new MetrixColumnDef(R.id.business_lead_contact__person_id, "person_id", false, String.class, getDisplayText(R.string.PersonID));
		mMetrixColumnDefName = new MetrixColumnDef(R.id.business_lead_contact__name, "name", true, String.class, getDisplayText(R.string.business_lead_name));
		
		mMetrixColumnDefEmail = new MetrixColumnDef(R.id.business_lead_contact__email, "email", false, String.class, getDisplayText(R.string.business_lead_contact_email));
		mMetrixColumnDefFax = new MetrixColumnDef(R.id.business_lead_contact__fax, "fax", false, String.class, getDisplayText(R.string.business_lead_contact_fax));
		mMetrixColumnDefMobile = new MetrixColumnDef(R.id.business_lead_contact__mobile, "mobile", false, String.class, getDisplayText(R.string.business_lead_contact_mobile));
		mMetrixColumnDefPhone = new MetrixColumnDef(R.id.business_lead_contact__phone, "phone", false, String.class, getDisplayText(R.string.business_lead_contact_phone));
		
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__obj_id, "obj_id", false, String.class, getDisplayText(R.string.ObjId)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__lead_id, "lead_id", true, String.class, getDisplayText(R.string.business_lead_id)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__contact_id, "contact_id", true, String.class, true, getDisplayText(R.string.business_lead_contact_id)));
		// new_person is saved from the hidden text view, not from the checkbox.
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__new_person_value, "new_person", false, String.class, getDisplayText(R.string.business_lead_contact_new_person)));
		// The same instances are added here that onAcceptAction later removes by reference.
		businessLeadContactTableDef.columns.add(mMetrixColumnDefPersonId);
		businessLeadContactTableDef.columns.add(mMetrixColumnDefName);
		businessLeadContactTableDef.columns.add(mMetrixColumnDefPhone);
		businessLeadContactTableDef.columns.add(mMetrixColumnDefMobile);
		businessLeadContactTableDef.columns.add(mMetrixColumnDefEmail);
		businessLeadContactTableDef.columns.add(mMetrixColumnDefFax);
		
		tableDefs.add(businessLeadContactTableDef);

		mFormDef = new MetrixFormDef(tableDefs);
	}

	/************ Lookup section ***********/

	@Override
	public void onClick(View v) {

		// Lead and person id fields open lookups; any other clicked view goes to the base class.
		switch (v.getId()) {

		case R.id.business_lead_contact__lead_id:
			onClickLeadId();
			break;

		case R.id.business_lead_contact__person_id:
			onClickPersonId();
			break;
			
		default:
			super.onClick(v);
			break;
		}
	}

	private void onClickPersonId() {
		
		// The person lookup fills both person_id and name; filling name fires the watcher that
		// loads contact values.
		MetrixLookupDef lookupDef = new MetrixLookupDef("person_info");
		lookupDef.columnNames.add(new MetrixLookupColumnDef("person_id", R.id.business_lead_contact__person_id));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name", R.id.business_lead_contact__name));
		
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.person);
		
		invokeLookup(lookupDef);
	}
	
	private void onClickLeadId() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("business_lead");
		lookupDef.columnNames.add(new MetrixLookupColumnDef("lead_id", R.id.business_lead_contact__lead_id));
		// The lead name is listed in the lookup but has no target view, so only lead_id is written
		// back.
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
		
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.business_lead);
		
		invokeLookup(lookupDef);
	}
	
	private void invokeLookup(MetrixLookupDef lookupDef) {
		
		// The lookup definition and layout travel through MetrixPublicCache, and the screen is
		// started with the GET_LOOKUP_RESULT request code.
		Intent intent = MetrixActivityHelper.createActivityIntent(this, Lookup.class);
		
		MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
		MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);
		startActivityForResult(intent, MobileGlobal.GET_LOOKUP_RESULT);
	}

	/**************** End Lookup section **********/

	@Override
	protected void onAcceptAction() {
		// Stays null when required fields are left empty, so the success branch is skipped and the
		// screen stays open.
		MetrixSaveResult result = null;

		// An unchanged edit is not saved; it just leaves through onCancelAction.
		if (anyOnStartValuesChanged() || isNew) {
			
			// For an existing person the four contact columns are dropped so they are not saved.
			// They stay removed for the rest of this activity, including a retry after a failed
			// check.
			if(mTextViewNewPersonValue.getText().equals("FALSE")){
				
				tableDefs.remove(businessLeadContactTableDef);
				
				businessLeadContactTableDef.columns.remove(mMetrixColumnDefEmail);
				businessLeadContactTableDef.columns.remove(mMetrixColumnDefMobile);
				businessLeadContactTableDef.columns.remove(mMetrixColumnDefPhone);
				businessLeadContactTableDef.columns.remove(mMetrixColumnDefFax);
				
				tableDefs.add(businessLeadContactTableDef);
			}
			
			// The save is grouped under business_lead_contact keyed by lead_id.
			MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("business_lead_contact", "lead_id");

			// The update runs only when this returns false.
			boolean requiredLeft = checkRequiredFields(mFormDef, mLayout);

			if (!requiredLeft)
				result = MetrixUpdateManager.update(this, mLayout, mFormDef, transactionInfo, false, nextActivity, true, getDisplayText(R.string.business_lead_contacts));

			if (result == MetrixSaveResult.SUCCESSFUL) {

				Toast.makeText(this, getString(R.string.business_lead_contact_saved), Toast.LENGTH_SHORT).show();

				// Cleared before leaving so onCancelAction treats the saved row as existing and
				// opens its preview, unless a cached lead_id sends it back to the lead preview.
				isNew = false;
				onCancelAction();
			}
		} else
			onCancelAction();
	}

	@Override
	protected void onCancelAction() {
		// Three exits. A cached lead_id returns to that lead's preview and removes the cache
		// entry. A new record with no cached lead returns to the contact list. Otherwise the saved
		// or viewed contact's preview opens.
		finish();

		if (MetrixPublicCache.instance.getItem("lead_id") != null) {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("lead_id", MetrixPublicCache.instance.getItem("lead_id").toString());
			MetrixPublicCache.instance.removeItem("lead_id");

			finish();
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.OTHER, keys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else if (isNew) {
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactList.class);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("lead_id", mTextViewLeadId.getText().toString());
			keys.put("contact_id", mTextViewContactId.getText().toString());

			// The preview also gets the keys as current keys and the filter column names through
			// the cache.
			MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "lead_id", mTextViewLeadId.getText().toString());
			MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "contact_id", mTextViewContactId.getText().toString());
			MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");
			MetrixPublicCache.instance.addItem("contact_id_Filter", "contact_id");

			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactPreview.class, MetrixTransactionTypes.SELECT, keys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
	}

	/**
	 * Only the general row is handled: it hides or shows section 1 and its separator and swaps the
	 * expander icon.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconGeneral = (ImageView) findViewById(R.id.expanderBusinessLeadContactGeneral);

		switch (view.getId()) {

		case R.id.businessLeadContactGeneralRow:
			if (businessLeadContactGeneralRowExpanded) {
				collapse(findViewById(R.id.business_lead_contact_detail__section_1));
				collapse(findViewById(R.id.tblrowSeperator1));
				expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.business_lead_contact_detail__section_1));
				expand(findViewById(R.id.tblrowSeperator1));
				expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);
			}
			// Flipped after the switch so the next click does the opposite.
			businessLeadContactGeneralRowExpanded = !businessLeadContactGeneralRowExpanded;
			break;
		}
	}
}
