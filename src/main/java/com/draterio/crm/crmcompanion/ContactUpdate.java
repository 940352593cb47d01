/*
 * Drives the screen for creating or editing a customer contact. The contact is a
 * customer_info_contact row plus a person_info row, and person_info is saved when editing or when
 * New Person is ticked. defineForm builds the table metadata from the activity keys, or switches
 * to insert mode when there are none, and initializeLayout wires the lookups and the New Person
 * toggle. onAcceptAction fills derived fields and hands the form to MetrixUpdateManager. The
 * person, customer and guid keys are kept in fields and reused to load the person's communication
 * methods, to open CommMethodUpdate, and to navigate back to a preview or list. The static isNew
 * flag, MetrixPublicCache entries and MetrixCurrentKeysHelper values are state shared with the
 * screens it opens and returns to.
 */
package com.draterio.crm.crmcompanion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.contact_role.ContactRole;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.Lookup;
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
import com.dorravo.architecture.metadata.MetrixLookupFilterDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.math.NumberUtils;

/**
 * mPersonId, mCustomerId and mGuid identify the contact being edited. They are set from the
 * activity keys in defineForm, reread from the fields after a successful save, and passed to each
 * screen this activity opens.
 */
public class ContactUpdate extends CrmObjectUpdate implements View.OnClickListener, View.OnFocusChangeListener {
	private String mPersonId;
	private String mCustomerId;
	private String mGuid;
	private EditText mEditTextPersonInfoPersonId;
	private EditText mEditTextContactInfoPersonId;
	private EditText mEditTextPersonInfoUserPersonId;
	private EditText mEditTextContactInfoUserPersonId;
	private EditText mEditTextCustomerId;
	private EditText mEditTextGuid;
	private EditText mEditTextCustomerAddress;
	/**
	 * Assigned only in insert mode, inside initializeLayout, so it stays null when an existing
	 * contact is edited.
	 */
	private CheckBox mCheckBoxNewPerson;
	private TextView	mTextViewContactRoleBinded;
	/**
	 * Tables handed to MetrixFormDef in defineForm. In insert mode the New Person checkbox later
	 * adds or removes personInfoTableDef from this list.
	 */
	ArrayList<MetrixTableDef> tableDefs;
	MetrixTableDef personInfoTableDef;
	/**
	 * Static, so every instance shares it and callers can set it before launching. defineForm also
	 * sets it true when there is no activity definition, and a successful save sets it false.
	 */
	public static boolean isNew = false;
	/**
	 * Expanded state of each collapsible section. Each starts expanded and onExpanderClick flips
	 * it; the comm method flag is also cleared when its list loads empty.
	 */
	Boolean contactPersonRowExpanded = true;
	Boolean contactCustomerContactRowExpanded = true;
	Boolean	contactCommMethodRowExpanded = true;
	ListView listViewCommMethod;
	ImageView expanderIconCommMethod;
	CommMethodListAdapter commMethodListadapter;
	/**
	 * Mirrors the New Person checkbox. It starts true and changes only when the box is clicked,
	 * and onAcceptAction copies the typed person id into the contact row only while it is true.
	 */
	Boolean mIsChecked = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nextActivity = ContactPreview.class;

		listViewCommMethod = (ListView) findViewById(R.id.listViewCommMethod);
		
		if (listViewCommMethod != null) {
			// On touch down the parent is asked not to intercept events, so the list can scroll
			// inside its scrolling container; on touch up scrolling is handed back. The event is
			// then passed to the list and reported as consumed.
			listViewCommMethod.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					// Handle ListView touch events.
					v.onTouchEvent(event);
					return true;
				}
			});
		}

		commMethodListadapter = new CommMethodListAdapter(this);

		listViewCommMethod.setAdapter(commMethodListadapter);
		// Opens the tapped communication method for editing, keyed by its comm_id and this
		// contact's person, customer and guid.
		listViewCommMethod.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Cursor cursor = commMethodListadapter.getItem(position);
				// The adapter's cursor columns carry the table name as a prefix, hence
				// comm_method__comm_id.
				String commId = cursor.getString(cursor.getColumnIndex("comm_method__comm_id"));
				
				// ==================================================
				// Initialize the activity
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("comm_id", commId);
				keys.put("identity", mPersonId);
				keys.put("party_type", "PERSON");
				keys.put("customer_id", mCustomerId);
				keys.put("guid", mGuid);
				
				// set current row filter
				MetrixCurrentKeysHelper.setKeyValue("comm_method", "comm_id", commId);
				MetrixCurrentKeysHelper.setKeyValue("comm_method", "identity", mPersonId);
				MetrixCurrentKeysHelper.setKeyValue("comm_method", "party_type", "PERSON");

				// add to public cache for current list filter
				MetrixPublicCache.instance.addItem("comm_id_Filter", "comm_id");
				MetrixPublicCache.instance.addItem("identity_Filter", "identity");
				MetrixPublicCache.instance.addItem("party_type_Filter", "party_type");

				// Create the comm method update activity
				CommMethodUpdate.isNew = false;
				Intent intent = MetrixActivityHelper.createActivityIntent(mCurrentActivity, CommMethodUpdate.class,
						MetrixTransactionTypes.UPDATE, keys);

				// start new activity
				MetrixActivityHelper.startNewActivity(mCurrentActivity, intent);
				}
		});

		// A view holds one touch listener, so this one replaces the listener set above. It returns
		// true for ACTION_MOVE, consuming drag events, and false for everything else, so taps
		// still reach the list.
		listViewCommMethod.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});

	ArrayList<SpinnerKeyValuePair>	rolesList = IfsEnumeration.getSpinnerList("ContactRoleLookup");
	// The stored role string is read from customer_info_contact using the current keys saved under
	// customer_info_contact_comm, which onCancelAction sets. Single quotes are doubled so a key
	// such as O'NEIL stays inside its SQL literal.
	String selectedBindValues = MetrixDatabaseManager.getFieldStringValue("customer_info_contact",
			"role",
			"guid ='"+ String.valueOf(MetrixCurrentKeysHelper.getKeyValue("customer_info_contact_comm", "guid")).replace("'", "''")+
			"' and customer_id ='"+String.valueOf(MetrixCurrentKeysHelper.getKeyValue("customer_info_contact_comm", "customer_id")).replace("'", "''")+
			"' and person_id ='"+ String.valueOf(MetrixCurrentKeysHelper.getKeyValue("customer_info_contact_comm", "person_id")).replace("'", "''")+"'");
	// A new contact has no stored roles, so the role picker starts with nothing selected.
	if(isNew){
		selectedBindValues = null;
	}	
	ContactRole.initialize(this, R.id.customer_info_contact__contact_role, rolesList, selectedBindValues);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_update;
	}

	@Override
	protected void initializeLayout() {
		// These two rows are kept as finals so the New Person click listener can hide or show
		// them.
		final View customerContactRowPersonId = findViewById(R.id.contact_detail__section_row_person_id);
		final View customerContactRowPersonName = findViewById(R.id.contact_detail__section_row_person_name);
		expanderIconCommMethod = (ImageView)findViewById(R.id.expanderContactCommMethod);

		// Get access to necessary edit fields to enable / disable
		mEditTextGuid = (EditText)findViewById(R.id.customer_info_contact__guid);
		
		mEditTextContactInfoPersonId = (EditText)findViewById(R.id.customer_info_contact__person_id);
		mEditTextContactInfoPersonId.setOnClickListener(this);
		final EditText editTextContactInfoPersonName = (EditText)findViewById(R.id.customer_info_contact__name);
		mEditTextPersonInfoPersonId = (EditText)findViewById(R.id.person_info__person_id);
		// Person ids typed for a new person are forced to upper case, and the field accepts input
		// only in insert mode.
		mEditTextPersonInfoPersonId.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		mEditTextPersonInfoPersonId.setEnabled(isNew);
		mEditTextContactInfoUserPersonId = (EditText)findViewById(R.id.customer_info_contact__user_person_id);
		mEditTextPersonInfoUserPersonId= (EditText)findViewById(R.id.person_info__user_person_id);
		final EditText editTextPersonInfoPersonName = (EditText)findViewById(R.id.person_info__name);
		mTextViewContactRoleBinded = (TextView)findViewById(R.id.customer_info_contact__contact_role);
		
		mEditTextCustomerId = (EditText)findViewById(R.id.customer_info_contact__customer_id);
		mEditTextCustomerId.setOnClickListener(this);
		mEditTextCustomerId.setEnabled(isNew);
		// An existing contact's customer cannot change, so the lookup icon is swapped for its
		// disabled form.
		if (!isNew) {
			mEditTextCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);

		}

		mEditTextCustomerAddress = (EditText)findViewById(R.id.customer_info_contact__customer_address);
		mEditTextCustomerAddress.setOnClickListener(this);

		if (isNew) {
			// Add a click listener to the "New Person" checkbox control
			// This click listener will hide the Customer Contact details
			// in case this is a new person on the contact entity
			findViewById(R.id.contact_detail__row_new_person).setVisibility(View.VISIBLE);
			mCheckBoxNewPerson = (CheckBox)findViewById(R.id.customer_contact__new_person);
			// Ticking the box swaps the rows for picking an existing person for the person_info
			// section and adds person_info to the saved tables. Unticking reverses both steps, and
			// the two name fields are cleared either way.
			mCheckBoxNewPerson.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Clear the old values in the Contact Info/Person data as that should be entered
					// by the user if this is a new person
					editTextContactInfoPersonName.setText("");
					editTextPersonInfoPersonName.setText("");
					mIsChecked = mCheckBoxNewPerson.isChecked();
					if (mIsChecked) {
						customerContactRowPersonId.setVisibility(View.GONE);
						customerContactRowPersonName.setVisibility(View.GONE);
						findViewById(R.id.contactPersonLayout).setVisibility(View.VISIBLE);
						tableDefs.add(personInfoTableDef);
					}
					else {
						customerContactRowPersonId.setVisibility(View.VISIBLE);
						customerContactRowPersonName.setVisibility(View.VISIBLE);
						findViewById(R.id.contactPersonLayout).setVisibility(View.GONE);
						tableDefs.remove(personInfoTableDef);
					}
				}
			});

			// Any change to the customer id clears the chosen address, because the address lookup
			// is filtered by customer. The lookup stays enabled only while the id is non-empty, so
			// clearing the id to "" disables it again.
			mEditTextCustomerId.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					// enable the customer address lookup whenever the customer id changes
					mEditTextCustomerAddress.setEnabled(true);
					mEditTextCustomerAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov, 0);
					mEditTextCustomerAddress.setText(null);

					if (mEditTextCustomerId.getText().toString().equals("")) {
						mEditTextCustomerAddress.setEnabled(false);
						mEditTextCustomerAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		CrmCompanionUtils.hideSoftKeyboard(this);	
		
		// Set the activity title (new or update)
		if (isNew)
			setTitle(R.string.contact_new);
		else {
			// In update mode the title is the person id, and the stored role bind string is
			// replaced by its display text.
			setTitle(mPersonId);
			// render and bind values with user friendly text.
			if (!MetrixStringHelper.isNullOrEmpty(mTextViewContactRoleBinded.getText().toString())) 
				mTextViewContactRoleBinded.setText(ContactPreview.getContactRoleClientValue(mTextViewContactRoleBinded.getText().toString()));
		}
		// Loads the comm method list, which getCustomWhere filters by mPersonId.
		commMethodListadapter.start();
	}

	@Override
	protected void defaultValues() {
			super.defaultValues();

			// When the public cache holds a customer_id, that customer is filled in and locked
			// behind a disabled lookup icon. onCancelAction later removes the entry.
			if(MetrixPublicCache.instance.getItem("customer_id") != null) {
				mEditTextCustomerId.setText(MetrixPublicCache.instance.getItem("customer_id").toString());
				mEditTextCustomerId.setEnabled(false);
				mEditTextCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
		}
	}

	/**
	 * Builds the table metadata for the form. It also decides new versus update mode, since it
	 * sets isNew when no activity definition exists.
	 */
	protected void defineForm() {
		tableDefs = new ArrayList<MetrixTableDef>();

		MetrixTableDef customerInfoContactTableDef;

		// check if new
		if (mActivityDef != null) {
			// With an activity definition, the keys select the existing rows. person_info is
			// matched by person_id, customer_info_contact by person_id, customer_id and guid, and
			// both tables use the definition's transaction type.
			mPersonId = mActivityDef.Keys.get("person_id");
			mCustomerId = mActivityDef.Keys.get("customer_id");
			mGuid = mActivityDef.Keys.get("guid");

			personInfoTableDef = new MetrixTableDef("person_info", mActivityDef.TransactionType);
			customerInfoContactTableDef = new MetrixTableDef("customer_info_contact", mActivityDef.TransactionType);
			personInfoTableDef.constraints.add(new MetrixConstraintDef("person_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("person_id")), String.class));
			customerInfoContactTableDef.constraints.add(new MetrixConstraintDef("person_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("person_id")), String.class));
			customerInfoContactTableDef.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("customer_id")), String.class));
			customerInfoContactTableDef.constraints.add(new MetrixConstraintDef("guid", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("guid")), String.class));

			// mandatory fields
			personInfoTableDef.columns.add(new MetrixColumnDef(R.id.person_info__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));
			customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));
		}
		else {
			// Without an activity definition both tables are inserts and the screen switches to
			// new-contact mode.
			personInfoTableDef = new MetrixTableDef("person_info", MetrixTransactionTypes.INSERT);
			customerInfoContactTableDef = new MetrixTableDef("customer_info_contact", MetrixTransactionTypes.INSERT);
			isNew = true;
		}

		// mandatory Fields
		personInfoTableDef.columns.add(new MetrixColumnDef(R.id.person_info__obj_id, "obj_id", false, String.class, true, getDisplayText(R.string.ObjId)));
		personInfoTableDef.columns.add(new MetrixColumnDef(R.id.person_info__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		personInfoTableDef.columns.add(new MetrixColumnDef(R.id.person_info__person_id, "person_id", true, String.class, true, getDisplayText(R.string.PersonID)));
		personInfoTableDef.columns.add(new MetrixColumnDef(R.id.person_info__name, "name", true, String.class, getDisplayText(R.string.person_name)));
		personInfoTableDef.columns.add(new MetrixColumnDef(R.id.person_info__user_person_id, "user_person_id", false, String.class, false, getDisplayText(R.string.PersonID)));
		
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__obj_id, "obj_id", false, String.class, true, getDisplayText(R.string.ObjId)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__person_id, "person_id", true, String.class, getDisplayText(R.string.PersonID)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__customer_id, "customer_id", true, String.class, getDisplayText(R.string.CustomerID)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__guid, "guid", true, String.class, true, getDisplayText(R.string.contact_guid)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__customer_address, "customer_address", false, String.class, getDisplayText(R.string.CustomerAddress)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__user_person_id, "user_person_id", false, String.class, false, getDisplayText(R.string.PersonID)));
		customerInfoContactTableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__contact_role, "role", false, String.class,  getDisplayText(R.string.contact_role)));

		// A new contact's person_info joins the form when New Person is ticked (see
		// initializeLayout).
		if (!isNew)
			tableDefs.add(personInfoTableDef);
		// customer_info_contact is always saved, and person_info is included from the start only
		// for existing contacts.
		tableDefs.add(customerInfoContactTableDef);

		// Bind the Comm Method layout to the ui based on new or update.
		if (isNew) {
			// The comm method section is shown only when editing, because its list and add button
			// depend on mPersonId, which a new contact lacks until it is saved.
			findViewById(R.id.contactCommMethodLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.contactCommMethodLayout).setVisibility(View.VISIBLE);
		}
		
		// Instantiate the MetrixFormDef with the list of table metadata
		mFormDef = new MetrixFormDef(tableDefs);
	}

	@Override
	public void onClick(View view)
	{
		// The three lookup fields are handled here, and any other view goes to the base class
		// handler.
		switch (view.getId())
		{
		case R.id.customer_info_contact__person_id: onClickPersonId(); break;
		case R.id.customer_info_contact__customer_id: onClickCustomerId(); break;
		case R.id.customer_info_contact__customer_address: onClickCustomerAddress(); break;
		default: 
			super.onClick(view);
			break;

		}
	}

	/**
	 * Offers customer_info rows and writes the picked customer_id into the contact field. In
	 * insert mode, that write clears and re-enables the address field through the text watcher.
	 */
	private void onClickCustomerId() {
		// Create the lookup definition
		MetrixLookupDef lookupDef = new MetrixLookupDef("customer_info");

		// Add column names that should be selected
		lookupDef.columnNames.add(new MetrixLookupColumnDef("customer_id", R.id.customer_info_contact__customer_id));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));

		// Set lookup title 
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.customer);

		invokeLookup(lookupDef);
	}

	/**
	 * Filters addresses by the customer id currently in the field, and the same step refreshes
	 * mCustomerId. With no customer the filter is skipped and every address is offered.
	 */
	private void onClickCustomerAddress() {

		// Create the lookup definition
		MetrixLookupDef lookupDef = new MetrixLookupDef("customer_info_address");

		// Add column names that should be selected
		lookupDef.columnNames.add(new MetrixLookupColumnDef("address_id", R.id.customer_info_contact__customer_address));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("customer_id"));

		// Set lookup title 
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.customer_address);

		// add filter
		mCustomerId = mEditTextCustomerId.getText().toString();
		if (!MetrixStringHelper.isNullOrEmpty(mCustomerId))
			lookupDef.filters.add(new MetrixLookupFilterDef("customer_id", "=", mCustomerId));

		invokeLookup(lookupDef);
	}

	/**
	 * Fills both the contact's person id and name fields from the chosen person_info row.
	 */
	private void onClickPersonId() {
		// Create the lookup definition
		MetrixLookupDef lookupDef = new MetrixLookupDef("person_info");

		// Add column names that should be selected
		lookupDef.columnNames.add(new MetrixLookupColumnDef("person_id", R.id.customer_info_contact__person_id));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name", R.id.customer_info_contact__name));

		// Set lookup title 
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.person);

		invokeLookup(lookupDef);
	}

	/**
	 * The lookup definition and this layout travel through the public cache rather than the
	 * intent. The result comes back under the GET_LOOKUP_RESULT request code.
	 */
	private void invokeLookup(MetrixLookupDef lookupDef) {
		// Create Intent to navigate to the generic lookup
		Intent intent = MetrixActivityHelper.createActivityIntent(this, Lookup.class);

		// Add the lookup definition to the PublicCache for further processing by the lookup
		MetrixPublicCache.instance.addItem("lookupDef", lookupDef);

		// Add reference to current parent layout - the lookup will inflate in 
		// this layout and use it to display the search content
		MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);

		// Invoke the lookup activity
		startActivityForResult(intent, MobileGlobal.GET_LOOKUP_RESULT);
	}

	/**
	 * Validates and saves the form, then leaves the screen through onCancelAction on success. If
	 * the save fails or required fields are missing, the screen stays open.
	 */
	protected void onAcceptAction() {
		MetrixSaveResult result = null;
		
		// Accepting an unchanged existing contact behaves like cancel, while a new contact always
		// goes on to the save path.
		if (!anyOnStartValuesChanged() && !isNew) {
			onCancelAction();
			return;
		}	 else {	
			// The role picker's selection is written into the bound role view before saving, so it
			// is stored in the role column.
			mTextViewContactRoleBinded.setText(ContactRole.getSelectedItemsBindString());
			String personInfoPersonId = mEditTextPersonInfoPersonId.getText().toString();
			// For a new person, the contact row takes the typed person_info id, so both rows refer
			// to the same person.
			if (mIsChecked && isNew && !MetrixStringHelper.isNullOrEmpty(personInfoPersonId)) {
				mEditTextContactInfoPersonId.setText(personInfoPersonId);
			}

			MetrixTransaction transactionInfo	= MetrixTransaction.getTransaction("person_info", "person_id");

			// The save runs only when checkRequiredFields returns false; otherwise result stays
			// null and the success branch below is skipped.
			if (!checkRequiredFields(mFormDef, mLayout)) {
				// add user_person_id based on field values
				if (NumberUtils.isNumber(mEditTextPersonInfoPersonId.getText().toString())) {
					if (NumberUtils.toDouble(mEditTextPersonInfoPersonId.getText().toString())>0) {
						mEditTextPersonInfoUserPersonId.setText(mEditTextPersonInfoPersonId.getText().toString());
						mEditTextContactInfoUserPersonId.setText(mEditTextPersonInfoPersonId.getText().toString());	
					}
				} else {
					mEditTextPersonInfoUserPersonId.setText(mEditTextPersonInfoPersonId.getText().toString());
					mEditTextContactInfoUserPersonId.setText(mEditTextPersonInfoPersonId.getText().toString());
				}

				// commit changes to the metrix client database
				result = MetrixUpdateManager.update(this, mLayout, mFormDef, transactionInfo, false, nextActivity, true, getDisplayText(R.string.customer));

			}

			// After a successful save the keys are reread from the fields, so the preview opened
			// next shows the stored row. isNew is cleared so onCancelAction takes its update
			// branch.
			if (result == MetrixSaveResult.SUCCESSFUL) {

				Toast.makeText(this, getString(R.string.customer_contact_saved), Toast.LENGTH_SHORT).show();
				// reset keys
				mPersonId = mEditTextContactInfoPersonId.getText().toString();
				mCustomerId = mEditTextCustomerId.getText().toString();
				mGuid = mEditTextGuid.getText().toString();
				isNew = false;

				// execute cancel action to return to previous activity
				onCancelAction();
			}
		}
	}

	/**
	 * Chooses where to return. A cached customer_id leads back to that customer's preview;
	 * otherwise insert mode opens the contact list, and update mode opens this contact's preview.
	 */
	protected void onCancelAction() {
		finish();
		if(MetrixPublicCache.instance.getItem("customer_id") != null) {
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("customer_id", MetrixPublicCache.instance.getItem("customer_id").toString());
				// The entry is removed so a later contact screen does not inherit the locked
				// customer.
				MetrixPublicCache.instance.removeItem("customer_id");

				finish();

				// Return to the customer preview screen
				Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class,
						MetrixTransactionTypes.OTHER, keys);
				// start new activity
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter,R.anim.animation_back_leave);
		}
		else {
			// go to corresponding list or preview screen based on if we are in insert or update mode
			if (isNew) {
				// insert mode
				// launch the list screen
				Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactList.class);
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter,R.anim.animation_back_leave);
			}
			else {
				// update mode
				// launch the contact preview screen
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("person_id", mPersonId);
				keys.put("customer_id", mCustomerId);
				keys.put("guid", mGuid);

				// set current row filter
				MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "person_id", mPersonId);
				MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "customer_id", mCustomerId);
				MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "guid", mGuid);

				// add to public cache for current list filter
				MetrixPublicCache.instance.addItem("person_id_Filter", "person_id");
				MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
				MetrixPublicCache.instance.addItem("guid_Filter", "guid");

				Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactPreview.class, MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter,R.anim.animation_back_leave);
			}
		}
	}

	/**
	 * Starts CommMethodUpdate in insert mode for this contact, with the person id passed as the
	 * identity key.
	 */
	public void onAddContactCommMethodClick(View view) {
		CommMethodUpdate.isNew = true;
		// Create new Intent instance and send parameters to it
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("identity", mPersonId);
		keys.put("customer_id", mCustomerId);
		keys.put("guid", mGuid);

		// Return is set
		CommMethodUpdate.lastActivity = this.getClass();

		Intent intent = MetrixActivityHelper.createActivityIntent(this, CommMethodUpdate.class,
				MetrixTransactionTypes.INSERT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
	}


	/**
	 * Each header row toggles its own section and separator and swaps the expander icon. The
	 * section state lives in the matching Boolean field.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconPerson = (ImageView)findViewById(R.id.expanderContactPerson);
		ImageView expanderIconCustomer = (ImageView)findViewById(R.id.expanderContactCustomer);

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
			// The flag is flipped after the section changes, so a section that was expanded (true)
			// is collapsed and its flag becomes false.
			contactPersonRowExpanded = (contactPersonRowExpanded? false: true);
			break;			

		case R.id.contactCustomerRow:
			if (contactCustomerContactRowExpanded) {
				collapse(findViewById(R.id.contact_detail__section_0));
				collapse(findViewById(R.id.tblrowSeperator2));
				expanderIconCustomer.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.contact_detail__section_0));
				expand(findViewById(R.id.tblrowSeperator2));
				expanderIconCustomer.setImageResource(R.drawable.ic_action_collapse);
			}
			contactCustomerContactRowExpanded = (contactCustomerContactRowExpanded? false: true);
			break;
		case R.id.contactCommMethodRow:
			// Set Visibility
			if (contactCommMethodRowExpanded) {
				collapse(findViewById(R.id.tblrowCommMethod));
				collapse(findViewById(R.id.tblrowSeperator3));
				expanderIconCommMethod.setImageResource(R.drawable.ic_action_expand);
			} else {
				expand(findViewById(R.id.tblrowCommMethod));
				expand(findViewById(R.id.tblrowSeperator3));
				expanderIconCommMethod.setImageResource(R.drawable.ic_action_collapse);
			}

			contactCommMethodRowExpanded = (contactCommMethodRowExpanded? false: true);
			break;
		}
	}

	/**
	 * Lists the comm_method rows of the current person. It shares the outer activity's fields for
	 * its filter, its expander state and its height calculation.
	 */
	class CommMethodListAdapter extends CustomizableListAdapter {

		public CommMethodListAdapter(CustomizableActivity customizable) {
			super(customizable, R.layout.comm_method_list_item);
		}

		@Override
		protected MetrixFormDef defineForm() {
			// Read-only definition; the cursor exposes each column as comm_method__<column>, which
			// the click handler and customBindView rely on.
			MetrixTableDef tableDef = new MetrixTableDef("comm_method", MetrixTransactionTypes.SELECT);
			// Define all columns that are available on this activity/form
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__comm_id, "comm_id", false, String.class, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__identity, "identity", false, String.class, ""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__party_type, "party_type", false, String.class, ""));
			// method_id is tied to the CommMethodCode enumeration, which customBindView uses to
			// turn stored codes into display text.
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__method_id, "method_id", false, String.class, IfsEnumeration.getSpinnerList("CommMethodCode"),""));
			tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__value, "value", false, String.class, ""));

			// Instantiate the MetrixFormDef with the list of table metadata
			return new MetrixFormDef(tableDef);
		}

		@Override
		protected String getCustomWhere() {
			// Limits rows to the person's comm methods. For example, mPersonId O'NEIL yields
			// "(comm_method__identity = 'O''NEIL' AND comm_method__party_type = 'PERSON')".
			StringBuilder stmt = new StringBuilder();
			String searchCriteria = mPersonId;

			if (!TextUtils.isEmpty(searchCriteria)) {
				searchCriteria = searchCriteria.replaceAll("'", "''");

				stmt = new StringBuilder();
				stmt.append("(");
				stmt.append("comm_method").append("__").append("identity");
				stmt.append(" = '").append(searchCriteria).append("'");
				stmt.append(" AND ");
				stmt.append("comm_method").append("__").append("party_type");
				stmt.append(" = 'PERSON'");
				stmt.append(")");

			} else {
				// With no person id the filter compares with NULL using =, which is never true in
				// SQL, so the list loads no rows.
				stmt.append("(").append("comm_method").append("__").append("identity").append(" = NULL)");
			}
			return stmt.toString(); 
		}

		@Override
		protected void onDataLoaded() {
			// With no rows the section is collapsed and its flag cleared, so the next header click
			// expands it. Otherwise the row is given the list's full height so the nested list
			// shows every entry without scrolling.
			super.onDataLoaded();

			View rowCommMethod = findViewById(R.id.tblrowCommMethod);
			if (commMethodListadapter.getCount() == 0 ) {
				collapse(rowCommMethod);
				collapse(findViewById(R.id.tblrowSeperator3));
				expanderIconCommMethod.setImageResource(R.drawable.ic_action_expand);
				contactCommMethodRowExpanded = false;
			} else {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowCommMethod.getLayoutParams();
				params.height = getTotalHeightofListView();
				rowCommMethod.setLayoutParams(params);
			}
			
		}

		/**
		 * Sums the measured height of every row plus one divider per row. For example, three rows
		 * of 60 px with a 1 px divider give 183 px.
		 */
		private int getTotalHeightofListView() {
			int listviewElementheight = 0;
            for (int i = 0; i < commMethodListadapter.getCount(); i++) {
                View mView = commMethodListadapter.getView(i, null, listViewCommMethod);
                mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
                listviewElementheight += mView.getMeasuredHeight()+listViewCommMethod.getDividerHeight();
            }

            return listviewElementheight;
		}
		
		@Override
		protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor) {
			super.customBindView(view, fieldMap, context, cursor);

			String methodId = cursor.getString(cursor.getColumnIndex("comm_method__method_id"));
			
			if (!MetrixStringHelper.isNullOrEmpty(methodId)) {
				TextView tvCommMethodValue = (TextView)fieldMap.get(R.id.comm_method__value);
				TextView tvContactCall = (TextView)fieldMap.get(R.id.comm_method__method_id);
				ImageView imageCommMethodIcon = (ImageView) fieldMap.get(R.id.comm_method__icon);
				tvCommMethodValue.setVisibility(View.VISIBLE);
				tvContactCall.setVisibility(View.VISIBLE);
				imageCommMethodIcon.setVisibility(View.GONE);
				try{
					// The view already holds the stored code from the base binding, and it is
					// replaced here by the enumeration's client value.
					String commMethodIdClientValue = IfsEnumeration.getClientValue("CommMethodCode", tvContactCall.getText().toString());
					tvContactCall.setText(commMethodIdClientValue);
				}catch(Exception e){
					tvContactCall.setVisibility(View.GONE);
					imageCommMethodIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
