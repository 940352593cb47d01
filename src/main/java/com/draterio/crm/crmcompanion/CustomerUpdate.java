/*
 * Edits an existing customer or creates a new one through a single form bound to three tables:
 * customer_info, crm_cust_info and customer_info_address. defineForm checks whether an activity
 * definition with a customer_id key exists and whether CRM and visit-address rows exist, then
 * builds the table definitions as updates or inserts. onStart collapses the CRM and address
 * sections that have no row, and onExpanderClick lets the user open them to add a new row.
 * onAcceptAction adds or drops table definitions according to those section flags, saves through
 * MetrixUpdateManager, and for a new visit address also inserts an address-type row. Every method
 * reads the static isNew flag.
 */
package com.draterio.crm.crmcompanion;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.fndmob.android.designer.DesignerSpinnerField;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.Lookup;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixLookupFormat;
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
import com.dorravo.architecture.metadata.MetrixOrderByDef;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang.math.NumberUtils;

public class CustomerUpdate extends CrmObjectUpdate implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Static, so the value is shared by every instance and outlives this screen. defineForm sets
	 * it when there is no activity definition and clears it otherwise, and a successful save clears it.
	 */
	public static boolean isNew = false;
	/**
	 * Taken from the activity keys in defineForm and used for the title and queries;
	 * onAcceptAction overwrites it with the typed customer id before inserting the address-type
	 * row.
	 */
	private String mCustomerId;
	/**
	 * Holds the text "TRUE" or "FALSE" that defineForm binds to the key_account column; the
	 * checkbox listener writes it and onStart copies it back into the checkbox.
	 */
	private TextView mTextViewKeyAccountValue;
	private EditText mEditTextCustomerId;
	private EditText mEditTextMainRep;
	private CheckBox mCheckBoxKeyAccount;
	private TextView mTextViewAddressId;
	private DesignerSpinnerField mSpinnerGeneralCountry;
	private DesignerSpinnerField mSpinnerVisitAddressCountry;
	private DesignerSpinnerField mSpinnerCustomerCategory;	
	private TextView mTextViewUserCustomerId;
	/**
	 * Section icons switch between expand/collapse for sections with an existing row and
	 * new/remove for sections without one.
	 */
	ImageView expanderIconCRM;
	ImageView expanderIconAddress;
	/**
	 * Each section's height, recorded just before it collapses and passed to expand when it
	 * reopens.
	 */
	private int heightAddress, heightCRM, heightGeneral;
	/**
	 * Expanded state of each section; starts true because the sections begin visible, and is
	 * flipped on every collapse or expand.
	 */
	Boolean customerGeneralRowExpanded = true;
	Boolean customerCrmRowExpanded = true;
	Boolean customerMainAddressRowExpanded = true;
	/**
	 * Set in defineForm from whether an address row or CRM row was found for the customer;
	 * isCrmInfoAvailable is also set for a new customer when isNew was already true.
	 */
	Boolean isVisitAddressAvailable = false;
	Boolean isCrmInfoAvailable = false;
	MetrixTableDef crmInfoTableDef = null;
	MetrixTableDef mainVisitAddress = null;
	/**
	 * Country of the existing visit address; the address country listener compares the selection
	 * with it to decide whether to clear the state code.
	 */
	String CountryInVisitAddressAvailable = "";
    /**
     * Makes onStart collapse an empty section only once, not on every restart of the screen.
     */
    private boolean isAddressClosed = false;
    private boolean isCrmClosed = false;
    /**
     * True while the user has opened an empty section to add a row; onAcceptAction saves that
     * table only while this is set.
     */
    private boolean isNewVisitAddressAvailable = false;
    private boolean isNewCrmInfoAvailable = false;
    /**
     * Stops the customer_id column from being added twice to a new row's table when accept runs
     * more than once; defineForm resets these guards because it builds fresh definitions.
     */
    private boolean isVisitAddressCustomerIdAdded = false;
    private boolean isCrmInfoCustomerIdAdded = false;
    /**
     * Built in defineForm with the customer table first; onAcceptAction removes entries or
     * re-appends them before saving.
     */
    ArrayList<MetrixTableDef> tableDefs;
	TextView mTextViewStateCode;
	  
    /**
     * nextActivity is later passed to MetrixUpdateManager.update as the screen to continue to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	nextActivity = CustomerPreview.class;
    }    

	@Override
	protected int getLayoutResourceId() {
		return (R.layout.customer_update);
	}

	/**
	 * The enabled state of the key fields depends on isNew and the availability flags at the
	 * moment this runs, so it relies on those values already being set.
	 */
	@Override
	protected void initializeLayout() {
		mTextViewKeyAccountValue = (TextView) findViewById(R.id.crm_cust_info__key_account_value);
		mTextViewAddressId = (TextView) findViewById(R.id.customer_info_address__address_id);
		// AllCaps turns typed letters into upper case, so address ids are always entered in
		// capitals.
		mTextViewAddressId.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		mTextViewUserCustomerId = (TextView) findViewById(R.id.user_customer_id);
		mEditTextMainRep = (EditText) findViewById(R.id.crm_cust_info__main_representative);
		mEditTextMainRep.setOnClickListener(this);
		mCheckBoxKeyAccount = (CheckBox) findViewById(R.id.crm_cust_info__key_account);
		// Only the text view is bound to a column, so each click mirrors the checkbox into it.
		mCheckBoxKeyAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCheckBoxKeyAccount.isChecked()) {
					mTextViewKeyAccountValue.setText("TRUE");
				} else {
					mTextViewKeyAccountValue.setText("FALSE");
				}
			}
		});
		mEditTextCustomerId = (EditText) findViewById(R.id.customer__customer_id);
		mEditTextCustomerId.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		mSpinnerVisitAddressCountry = (DesignerSpinnerField) findViewById(R.id.customer_info_address__country);

		// Key fields can be edited only for a new customer. For an existing customer, the address
		// id and representative are locked only when their rows exist, so a newly added address or
		// CRM row can still receive values.
		if (isNew) {
			mEditTextCustomerId.setEnabled(true);
			mTextViewAddressId.setEnabled(true);			
			mEditTextMainRep.setEnabled(true);
		} else {
			mEditTextCustomerId.setEnabled(false);
			if (isVisitAddressAvailable)
				mTextViewAddressId.setEnabled(false);
			if (isCrmInfoAvailable) {
				mEditTextMainRep.setEnabled(false);			
				// Replaces the right-hand lookup icon with the disabled version so the locked
				// field no longer looks like a lookup.
				mEditTextMainRep.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
			}
		}		
		mSpinnerGeneralCountry = (DesignerSpinnerField) findViewById(R.id.customer__country);

		// Both country spinners are built from the same countries list in defineForm, so copying
		// the position picks the same country. For example, position 5 in the general spinner
		// selects position 5 in the address spinner.
		mSpinnerGeneralCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (isNew) {
					mSpinnerVisitAddressCountry.setSelection(position);
				}					
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
		});

		mSpinnerCustomerCategory= (DesignerSpinnerField) findViewById(R.id.customer__customer_category);
		// The category can be chosen only when creating a customer.
		mSpinnerCustomerCategory.setEnabled(isNew);

		expanderIconCRM = (ImageView) findViewById(R.id.expanderCrmInfo);
		expanderIconAddress = (ImageView) findViewById(R.id.expanderDeliveryAddress);
		
	    mTextViewStateCode = (TextView) findViewById(R.id.customer_info_address__state);		
		mTextViewStateCode.setOnClickListener(this);
		// With no existing address, any selection clears the state code. With an existing address,
		// the state code is cleared only if the stored country is non-empty and differs, ignoring
		// case, from the selected value, so choosing the stored country again keeps the state.
		mSpinnerVisitAddressCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {				
				if(!isVisitAddressAvailable){
					mTextViewStateCode.setText("");
				}else {
					if(!MetrixStringHelper.isNullOrEmpty(CountryInVisitAddressAvailable)){
						if(!CountryInVisitAddressAvailable.equalsIgnoreCase(((SpinnerKeyValuePair)mSpinnerVisitAddressCountry.getSelectedItem()).spinnerValue)){
							mTextViewStateCode.setText("");
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
    }

	/**
	 * Runs after the form is filled, so the key_account text now reflects the saved value and can
	 * drive the checkbox.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		crmCompanion.hideSoftKeyboard(this);
		
		if (mTextViewKeyAccountValue.getText().toString().equalsIgnoreCase("TRUE")) {
			mCheckBoxKeyAccount.setChecked(true);
		} else {
			mCheckBoxKeyAccount.setChecked(false);
		}
        if (!isVisitAddressAvailable && !isAddressClosed) {
        	// The height is read before collapse, because a view set to GONE is laid out with no
        	// height.
        	heightAddress = getHeight(findViewById(R.id.customer_detail__section_3));
    		collapse(findViewById(R.id.customer_detail__section_3),findViewById(R.id.tblrowSeperator3));
    		expanderIconAddress.setImageResource(R.drawable.ic_button_new);
    		// Flipped so the next click on this row takes the expand branch and shows it as a new
    		// row.
    		customerMainAddressRowExpanded = !customerMainAddressRowExpanded;
    		setFieldsNull(R.id.customer_detail__section_3);
    		isAddressClosed = true;
        }
        
        if (!isCrmInfoAvailable && !isCrmClosed) {
        	heightCRM = getHeight(findViewById(R.id.customer_detail__section_2));
    		collapse(findViewById(R.id.customer_detail__section_2),findViewById(R.id.tblrowSeperator2));
    		expanderIconCRM.setImageResource(R.drawable.ic_button_new);    		
    		customerCrmRowExpanded = !customerCrmRowExpanded;
    		setFieldsNull(R.id.customer_detail__section_2);
    		// Reset to FALSE so that opening the section later shows the checkbox unchecked.
    		mTextViewKeyAccountValue.setText("FALSE");
    		isCrmClosed = true;
        }
        
	}
	
	/**
	 * For a new customer, the representative is prefilled with the user's person_id only when at
	 * least one business_representative row has that id. A count of 0 leaves the field empty. An
	 * existing customer gets its id as the title.
	 */
	@Override
	protected void defaultValues() {
		super.defaultValues();
		if (isNew) {
			User user = User.getUser();
			setTitle (R.string.customer_new);
			if (user != null){
				String personId = user.get("person_id");
				// sqlLiteral quotes personId; a null person_id becomes the quoted text 'null' and
				// matches nothing sensible, so the count is 0.
				int count = MetrixDatabaseManager.getCount("business_representative", "representative_id=" + sqlLiteral(personId));
				EditText repEditText = (EditText) findViewById(R.id.crm_cust_info__main_representative);
				if (count != 0) {
					repEditText.setText(user.get("person_id"));
				}
			}
			mCheckBoxKeyAccount.setChecked(false);
			mTextViewKeyAccountValue.setText("FALSE");
		}
		else {
			setTitle(mCustomerId);
		}
	}
	
	/**
	 * String.valueOf turns null into "null", so sqlEscapeString never receives null. It wraps the
	 * value in single quotes and doubles any inner quote, for example it's becomes 'it''s'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	//find the customer's default address, otherwise its first visit address
	private String getAddressId(String mCustomerId){
		ArrayList<Hashtable<String, String>> addresses = null;		
		String filterByCustomerId = "customer_id = " + sqlLiteral(mCustomerId);
		// First looks for an address-type row flagged as default; UPPER makes "true", "True" and
		// "TRUE" all match. When several rows match, the first one returned is used.
		addresses = MetrixDatabaseManager.getFieldStringValuesList("SELECT address_id FROM customer_info_address_type WHERE " + filterByCustomerId + " AND UPPER(def_address) = 'TRUE'");
				
		if(addresses == null || addresses.size() == 0) {
		// Falls back to addresses that have a VISIT type row, sorted by address_id as text, so
		// "A10" comes before "A2" and the first in that order wins.
		addresses = MetrixDatabaseManager.getFieldStringValuesList("SELECT address_id FROM customer_info_address cia WHERE " + filterByCustomerId + 
						" AND address_id IN (SELECT address_id from customer_info_address_type cdt WHERE cia.customer_id = cdt.customer_id AND cia.address_id = cdt.address_id AND cdt.address_type_code = 'VISIT')  ORDER BY address_id");
		}
		// An empty string means no address; defineForm treats it as no visit address available.
		return addresses != null && addresses.size() > 0 ? addresses.get(0).get("address_id") : "";		
	}

	/**
	 * Rebuilds every table definition and the form definition, and sets the availability flags and
	 * isNew, which the other methods read afterwards.
	 */
	@Override
	protected void defineForm() {
		MetrixTableDef customerTableDef = null;
		tableDefs = new ArrayList<MetrixTableDef>();
		// Fresh table definitions do not yet carry the customer_id column that onAcceptAction may
		// add, so the guards start false.
		isVisitAddressCustomerIdAdded = false;
		isCrmInfoCustomerIdAdded = false;
		
        // An activity definition means an existing customer whose keys supply customer_id. Each
        // table that has a row is loaded with that definition's transaction type, and a missing
        // row becomes an INSERT definition.
        if (mActivityDef != null) {
        	isNew = false;
        	mCustomerId = mActivityDef.Keys.get("customer_id");
        	String customerIdInCrmInfo = MetrixDatabaseManager.getFieldStringValue("crm_cust_info", "customer_id", "customer_id = " + sqlLiteral(mCustomerId));
        	// A CRM row exists when a customer_id value can be read back from crm_cust_info for
        	// this customer.
        	isCrmInfoAvailable = MetrixStringHelper.isNullOrEmpty(customerIdInCrmInfo) ? false : true;
         	String addressIdInVisitAddress = getAddressId(mCustomerId);
         	isVisitAddressAvailable = MetrixStringHelper.isNullOrEmpty(addressIdInVisitAddress) ? false : true;
        	
	        customerTableDef = new MetrixTableDef("customer_info", mActivityDef.TransactionType);
	        customerTableDef.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, 
	        		String.valueOf(mActivityDef.Keys.get("customer_id")), String.class));	        
	        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__metrix_row_id, "metrix_row_id", false, double.class,
	        		getDisplayText(R.string.MetrixRowId)));
	        
	        if (isCrmInfoAvailable) {
	        	// The existing CRM row is picked out by customer_id and carries its metrix_row_id.
	        	crmInfoTableDef = new MetrixTableDef("crm_cust_info", mActivityDef.TransactionType);	        
	        	crmInfoTableDef.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, 
		        		String.valueOf(mActivityDef.Keys.get("customer_id")), String.class));	        
		        crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.crm_cust_info__metrix_row_id, "metrix_row_id", false, double.class,
		        		getDisplayText(R.string.MetrixRowId)));
	        }else{
	        	// No constraint is added because the row does not exist yet; it is saved only if
	        	// the user opens the section.
	        	crmInfoTableDef = new MetrixTableDef("crm_cust_info", MetrixTransactionTypes.INSERT);
	        }
	                
	        if (isVisitAddressAvailable) {
				mainVisitAddress = new MetrixTableDef("customer_info_address",  mActivityDef.TransactionType); 						
		        mainVisitAddress.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, 
			        		String.valueOf(mActivityDef.Keys.get("customer_id")), String.class));	        
		        // The address row is picked by both customer_id and the address id chosen in
		        // getAddressId.
		        mainVisitAddress.constraints.add(new MetrixConstraintDef("address_id", MetrixConstraintOperands.EQUALS, 
			        		addressIdInVisitAddress, String.class));		        
		        mainVisitAddress.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, 
			        	String.valueOf(mActivityDef.Keys.get("customer_id")), String.class));	

		    	mainVisitAddress.constraints.add(new MetrixConstraintDef("address_id", MetrixConstraintOperands.EQUALS, 
				    	addressIdInVisitAddress, String.class));		            
		    	mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));
		    	mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_visit_address__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));		    
		    	// Stored for the visit-address country listener.
		    	CountryInVisitAddressAvailable = MetrixDatabaseManager.getFieldStringValue("customer_info_address", "country", "customer_id = " + sqlLiteral(mCustomerId) + " and address_id = " + sqlLiteral(addressIdInVisitAddress));						
	        }
	        else {
	        	mainVisitAddress = new MetrixTableDef("customer_info_address", MetrixTransactionTypes.INSERT);
	        }	         
	        
	        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__metrix_row_id, "metrix_row_id", false, double.class,
	        		getDisplayText(R.string.MetrixRowId)));
        } else {	    	
	        // Without an activity definition, all three tables are inserts and the screen is in
	        // new-customer mode.
	        customerTableDef = new MetrixTableDef("customer_info", MetrixTransactionTypes.INSERT);
	        // This reads isNew before the next statements set it. It is true only when the static
	        // flag was already set, for example by an earlier pass through here. In that case the
	        // CRM section is treated as present and is not collapsed on start.
	        if (isNew) {
	        	isCrmInfoAvailable = true;
	        }
	        crmInfoTableDef = new MetrixTableDef("crm_cust_info", MetrixTransactionTypes.INSERT);
	        mainVisitAddress = new MetrixTableDef("customer_info_address", MetrixTransactionTypes.INSERT);
	        // isNew is static, so this also affects any later instance until a successful save
	        // clears it.
	        isNew = true;
        }                 
        
        //customer_info table
        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__obj_id, "obj_id", false, String.class,
        		getDisplayText(R.string.ObjId)));
        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__obj_version,"obj_version", false, String.class,
        		getDisplayText(R.string.ObjVersion)));                
        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class, true,
        		getDisplayText(R.string.customer_id)));
        // user_customer_id is not shown for editing; onAcceptAction copies the typed customer id
        // into it before saving.
        customerTableDef.columns.add(new MetrixColumnDef(R.id.user_customer_id, "user_customer_id", false,
        		String.class, false, getDisplayText(R.string.customer_id)));         
        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__name, "name", true, String.class,
        		getDisplayText(R.string.customer_name)));
		// The languages are sorted, and for a new customer a placeholder labelled Required with an
		// empty value goes at position 0, so no real language starts selected.
		ArrayList<SpinnerKeyValuePair> languages = IfsEnumeration.getSpinnerList("IsoLanguageLookup");
		languages = crmCompanion.sortAlphabetical(languages);
		if (isNew)
			languages.add(0, new SpinnerKeyValuePair(getString(R.string.Required), ""));

        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__default_language, "default_language", true, String.class,
        		languages, getDisplayText(R.string.customer_default_language)));
		// This same list is reused for the address country column, which keeps positions aligned
		// between the two country spinners.
		ArrayList<SpinnerKeyValuePair> countries = IfsEnumeration.getSpinnerList("IsoCountryLookup");
		countries = crmCompanion.sortAlphabetical(countries);
		if (isNew)
			countries.add(0, new SpinnerKeyValuePair(getString(R.string.Required), ""));        

        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__country, "country", true, String.class,
        		countries, getDisplayText(R.string.customer_country)));
        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__customer_category, "customer_category", true, String.class, 
				IfsEnumeration.getSpinnerList("CustomerCategory"), getDisplayText(R.string.customer_customer_category)));

        //crm_cust_info table
        crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.crm_cust_info__obj_id, "obj_id", false, String.class,
        		getDisplayText(R.string.ObjId)));
        crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.crm_cust_info__obj_version,"obj_version", false, String.class,
        		getDisplayText(R.string.ObjVersion)));
        // The CRM table gets customer_id here only when the row exists or the new-customer path
        // marked it available; otherwise onAcceptAction adds it once the user opens the section.
        if (isCrmInfoAvailable)
        	crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class, true,
           		getDisplayText(R.string.customer_id)));                        
        crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.crm_cust_info__key_account_value, "key_account", false, String.class,
        		getDisplayText(R.string.key_account)));        
        crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.crm_cust_info__main_representative, "main_representative_id", true, String.class,
        		getDisplayText(R.string.main_representative)));
        crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.crm_cust_info__note, "note", false, String.class,
        		getDisplayText(R.string.Note)));
        
		//customer_info_address table
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__obj_id, "obj_id", false, String.class,
        		getDisplayText(R.string.ObjId)));
        // The address table gets customer_id here only for an existing address; a new address gets
        // it in onAcceptAction.
        if(isVisitAddressAvailable)
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class, true,
           		getDisplayText(R.string.customer_id)));
        
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__obj_version,"obj_version", false, String.class,
        		getDisplayText(R.string.ObjVersion)));                
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__address_id, "address_id", true, String.class, true,
        		getDisplayText(R.string.address_identity)));
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__address1, "address1", true, String.class,
        		getDisplayText(R.string.address1)));        
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__address2, "address2", false, String.class,
        		getDisplayText(R.string.address2)));
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__city, "city", false, String.class,
        		getDisplayText(R.string.city)));
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__state, "state", false, String.class,
        		getDisplayText(R.string.state)));
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__zip_code, "zip_code", false, String.class,
        		getDisplayText(R.string.zip_code)));
        mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer_info_address__country, "country", true, String.class,
        		countries, getDisplayText(R.string.customer_country)));
       
        // The customer table comes first, and onAcceptAction re-appends the other tables behind
        // it, so the customer row keeps first place.
        tableDefs.add(customerTableDef);
        tableDefs.add(crmInfoTableDef);
        tableDefs.add(mainVisitAddress);
        mFormDef = new MetrixFormDef(tableDefs);	        	        	        
	}
	/**
	 * The representative and state fields open lookups; every other click is handled by the base
	 * class.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crm_cust_info__main_representative :
			onClickRepresentative();
			break;
		case R.id.customer_info_address__state :
			onClickStateCode();
			break;
		default :
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * The lookup writes state_code into the state field, shows state_name as a second row and
	 * sorts by code. allowValueNotInList lets a typed code be kept even when it is not in the
	 * list.
	 */
	private void onClickStateCode(){
    	MetrixLookupDef stateCodeLookupDef = new MetrixLookupDef("state_codes");
        stateCodeLookupDef.columnNames.add(new MetrixLookupColumnDef("state_code",R.id.customer_info_address__state));
        stateCodeLookupDef.columnNames.add(new MetrixLookupColumnDef("state_name"));        
        stateCodeLookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.StateCode);
        stateCodeLookupDef.orderBys.add(new MetrixOrderByDef("state_code", "ASC"));
        stateCodeLookupDef.format = MetrixLookupFormat.OneColumnTwoRows ;          
        stateCodeLookupDef.allowValueNotInList = true;
        // getSelectedItemPosition returns -1 when nothing is selected, which the check below rules
        // out before the selected item is read.
        int mCountryIndex=mSpinnerVisitAddressCountry.getSelectedItemPosition();
        // The state lookup is filtered by country only when a country with a value is selected.
        // Otherwise every state code is offered.
        if(mCountryIndex >= 0 && !MetrixStringHelper.isNullOrEmpty(((SpinnerKeyValuePair)mSpinnerVisitAddressCountry.getSelectedItem()).spinnerValue))
        	stateCodeLookupDef.filters.add(new MetrixLookupFilterDef("country_code","=",((SpinnerKeyValuePair)mSpinnerVisitAddressCountry.getSelectedItem()).spinnerValue));
		invokeLookup(stateCodeLookupDef);
	}
	
	/**
	 * The chosen representative_id is written into the main representative field, and the name is
	 * shown alongside it.
	 */
	private void onClickRepresentative() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("business_representative");
		lookupDef.columnNames.add(new MetrixLookupColumnDef("representative_id", R.id.crm_cust_info__main_representative));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
		lookupDef.title =  MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.BusinessRepresentative);
		invokeLookup(lookupDef);
	}
	
    /**
     * The definition and parent layout are passed through the shared public cache, not intent
     * extras. The result comes back under the GET_LOOKUP_RESULT request code.
     */
    private void invokeLookup(MetrixLookupDef lookupDef) {
		Intent lookupIntent = MetrixActivityHelper.createActivityIntent(this, Lookup.class);
		MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
		MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);
		startActivityForResult(lookupIntent, MobileGlobal.GET_LOOKUP_RESULT);
    }

	/**
	 * Saves the customer and any CRM or address section that exists or was opened. Nothing is
	 * saved when required fields are missing, and the screen is left only after a successful save
	 * or when an existing customer is unchanged.
	 */
	@Override
	protected void onAcceptAction() {
		MetrixSaveResult result = null;
		
		// An existing customer with no changed values is not saved; onCancelAction takes the user
		// back to the preview.
		if (!anyOnStartValuesChanged() && !isNew) {
			onCancelAction();
		} else {
			// A newly opened address is removed and appended again so it is listed once and placed
			// last. It gets customer_id exactly once across repeated accepts.
			if (isNewVisitAddressAvailable) {
				tableDefs.remove(mainVisitAddress);
				if (!isVisitAddressCustomerIdAdded) {
					mainVisitAddress.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class,
		           		getDisplayText(R.string.customer_id)));
					isVisitAddressCustomerIdAdded = true;
				}
				tableDefs.add(mainVisitAddress);	
			} else if (!isVisitAddressAvailable && !isNewVisitAddressAvailable) {
				tableDefs.remove(mainVisitAddress);
			}
			// The CRM table follows the same rules as the address: an opened new section is
			// re-added with customer_id, and an unopened empty one is dropped.
			if(isNewCrmInfoAvailable) {
				tableDefs.remove(crmInfoTableDef);
				if (!isCrmInfoCustomerIdAdded) {
					crmInfoTableDef.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class,
		           		getDisplayText(R.string.customer_id)));
					isCrmInfoCustomerIdAdded = true;
				}
				tableDefs.add(crmInfoTableDef);	
			} else if (!isCrmInfoAvailable && !isNewCrmInfoAvailable) {
				tableDefs.remove(crmInfoTableDef);
			}
			
			MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("customer_info", "customer_id");
			// Saving continues only when checkRequiredFields returns false. Otherwise result stays
			// null, and neither the address-type insert nor the success handling runs.
			if(!checkRequiredFields(mFormDef, mLayout)) {
				// A numeric id is copied into user_customer_id only if it is above zero, while any
				// non-numeric id is always copied. For example, "42" and "ABC" are copied, but "0"
				// and "-5" leave the field as it was.
				if(NumberUtils.isNumber(mEditTextCustomerId.getText().toString())){
					if(NumberUtils.toDouble(mEditTextCustomerId.getText().toString()) > 0){
						mTextViewUserCustomerId.setText(mEditTextCustomerId.getText().toString());
					}
				} else {
					mTextViewUserCustomerId.setText(mEditTextCustomerId.getText().toString());
				}
				result = MetrixUpdateManager.update(this, mLayout, mFormDef, transactionInfo, false, nextActivity, true, getDisplayText(R.string.customer));
			}			
			// The typed id is used, because for a new customer no key existed before this save.
			mCustomerId = mEditTextCustomerId.getText().toString();
			
			// After a successful save of a new address, a VISIT address-type row marked as default
			// is inserted for it, so getAddressId finds it as the default address next time.
			if(isNewVisitAddressAvailable && result == MetrixSaveResult.SUCCESSFUL) {
				MetrixTransaction transactionInfo1 = MetrixTransaction.getTransaction("customer_info_address_type", "customer_id");
				ArrayList<MetrixSqlData> transactions = new ArrayList<MetrixSqlData>();
				MetrixSqlData customerVisitAddressData = new MetrixSqlData("customer_info_address_type", MetrixTransactionTypes.INSERT);
				customerVisitAddressData.dataFields.add(new DataField("customer_id", mCustomerId));
				EditText mVisitAddressId = (EditText) findViewById(R.id.customer_info_address__address_id);
				customerVisitAddressData.dataFields.add(new DataField("address_id", mVisitAddressId.getText().toString()));
				customerVisitAddressData.dataFields.add(new DataField("address_type_code", "VISIT"));
				customerVisitAddressData.dataFields.add(new DataField("def_address", "TRUE"));
				transactions.add(customerVisitAddressData);
				if (!checkRequiredFields(mFormDef, mLayout)) {
					MetrixUpdateManager.update(transactions, true, transactionInfo1, "Insert Address Type", this);	
				} 
			} 			
			
			// isNew is cleared before onCancelAction so it opens the preview of the saved customer
			// rather than the list.
			if(result == MetrixSaveResult.SUCCESSFUL) {
				Toast.makeText(this, getString(R.string.customer_saved), Toast.LENGTH_SHORT).show();
				isNew = false;
				onCancelAction();
			}
		}
	}
	
	/**
	 * Closes this screen, then opens the customer list for a new customer or the preview of the
	 * typed customer id otherwise. The id is also stored as the current key and registered as a
	 * filter in the public cache.
	 */
	@Override
	protected void onCancelAction() {	
		finish();
		if (isNew) {
			Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerList.class);
			MetrixActivityHelper.startNewActivity(this, intent);// Open New Activity
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("customer_id", mEditTextCustomerId.getText().toString());
			MetrixCurrentKeysHelper.setKeyValue("customer_info", "customer_id", mEditTextCustomerId.getText().toString());
			MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
			Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class, MetrixTransactionTypes.UPDATE, keys);
			MetrixActivityHelper.startNewActivity(this, intent);// Open New Activity
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
	}	
	
	/**
	 * Returns the laid-out height, which is 0 if the view has not been laid out yet.
	 */
	public int getHeight(View v) {
		return v.getHeight();
	}
	
	/**
	 * Each row toggles its own section. For the CRM and address sections with no existing row,
	 * collapsing discards the entered values and cancels the new row, while expanding starts a new
	 * row and shows the remove icon.
	 */
	public void onExpanderClick(View v) {
		ImageView expanderIconGeneral = (ImageView) findViewById(R.id.expanderCustomerGeneral);
		switch (v.getId()) {  		
			case R.id.customerGeneralRow:		
			if (customerGeneralRowExpanded) {        		
				heightGeneral = getHeight(findViewById(R.id.customer_detail__section_1));
	    		collapse(findViewById(R.id.customer_detail__section_1),findViewById(R.id.tblrowSeperator1));    		
	    		expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);	    		
			} else {
			    expand(findViewById(R.id.customer_detail__section_1),findViewById(R.id.tblrowSeperator1),heightGeneral);    			
			    expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);
			}
			customerGeneralRowExpanded = !customerGeneralRowExpanded;
			break;		
			case R.id.customerCrmInfoRow :	
				if(customerCrmRowExpanded) {        		
					heightCRM = getHeight(findViewById(R.id.customer_detail__section_2));
					collapse(findViewById(R.id.customer_detail__section_2),findViewById(R.id.tblrowSeperator2));					
					if(!isCrmInfoAvailable){
						expanderIconCRM.setImageResource(R.drawable.ic_button_new);
						// With this false, onAcceptAction drops the CRM table so nothing is
						// inserted for it.
						isNewCrmInfoAvailable = false;
						setFieldsNull(R.id.customer_detail__section_2);
						mTextViewKeyAccountValue.setText("FALSE");
					}				
					else  {
						expanderIconCRM.setImageResource(R.drawable.ic_action_expand);
					}
				} else {
				    expand(findViewById(R.id.customer_detail__section_2),findViewById(R.id.tblrowSeperator2),heightCRM);    			
				    if(!isCrmInfoAvailable) {
				    	expanderIconCRM.setImageResource(R.drawable.ic_button_remove);
				    	// With this true, onAcceptAction keeps the CRM table and adds customer_id
				    	// to it as a new row.
				    	isNewCrmInfoAvailable = true;				    	
				    	}
				    else
				    	expanderIconCRM.setImageResource(R.drawable.ic_action_collapse);
				}
				customerCrmRowExpanded = !customerCrmRowExpanded;
			break;		
			case R.id.customerDeliveryAddressRow :					
				if(customerMainAddressRowExpanded) {        		
					heightAddress = getHeight(findViewById(R.id.customer_detail__section_3));
					collapse(findViewById(R.id.customer_detail__section_3),findViewById(R.id.tblrowSeperator3));					
					if(!isVisitAddressAvailable){
						expanderIconAddress.setImageResource(R.drawable.ic_button_new);
						isNewVisitAddressAvailable = false;
						// Clears what the user typed into the address, so reopening the section
						// starts empty.
						setFieldsNull(R.id.customer_detail__section_3);
					}
					else  expanderIconAddress.setImageResource(R.drawable.ic_action_expand);
				} else {
				    expand(findViewById(R.id.customer_detail__section_3),findViewById(R.id.tblrowSeperator3),heightAddress);    			
				    if(!isVisitAddressAvailable) {
				    	expanderIconAddress.setImageResource(R.drawable.ic_button_remove);
				    	// With this true, onAcceptAction inserts the address and then its VISIT
				    	// address-type row.
				    	isNewVisitAddressAvailable = true;
				    	// A new address starts with the general country, since both spinners share
				    	// one list and positions match.
				    	mSpinnerVisitAddressCountry.setSelection(mSpinnerGeneralCountry.getSelectedItemPosition());				    	
				    	}
				    else
				    	expanderIconAddress.setImageResource(R.drawable.ic_action_collapse);
				}
				customerMainAddressRowExpanded = !customerMainAddressRowExpanded;
			break;
		}          	
	}

	/**
	 * Shows the section and its separator row again by making them visible.
	 */
	public void expand(final View v,View row,int height) {
		v.setVisibility(View.VISIBLE);
		row.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE takes the section and its separator out of the layout entirely, rather than just hiding
	 * them.
	 */
	public void collapse(final View v,View row) {
		v.setVisibility(View.GONE);
		row.setVisibility(View.GONE);
	}
}
