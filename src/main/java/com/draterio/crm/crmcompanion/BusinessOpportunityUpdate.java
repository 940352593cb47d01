/*
 * Screen for creating or editing a business opportunity record. defineForm binds layout views to
 * columns of business_opportunity and chooses insert or update based on whether an activity
 * definition exists. That choice, held in isNew, then decides which lookup fields are enabled in
 * initializeLayout, defaultValues and onStart. Taps on the lookup fields open a shared Lookup
 * activity through invokeLookup, and the wanted delivery date comes from a DatePickerDialog.
 * onAcceptAction saves through MetrixUpdateManager, and onCancelAction chooses the screen to
 * return to from a cached customer_id and isNew.
 */
package com.draterio.crm.crmcompanion;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.date_time.datepicker.date.DatePickerDialog;
import com.draterio.crm.opportunity_type.OpportunityType;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.DateTimeHelper;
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
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Handles clicks on its own lookup fields and the date-set callback of the picker; a click on any
 * other view is passed to the parent's onClick.
 */
public class BusinessOpportunityUpdate extends CrmObjectUpdate implements View.OnClickListener,View.OnFocusChangeListener,DatePickerDialog.OnDateSetListener {

	/**
	 * Label that shows the chosen delivery date in device format; setDateTimePicker makes a tap on
	 * it open the date picker.
	 */
	private TextView mTextSelectWantedDeliveryDate;
	/**
	 * EditText bound to the wanted_delivery_date column; it holds the date in the UI format that
	 * DateTimeHelper reads and writes.
	 */
	private TextView mTextWantedDeliveryDate;
	private TextView mTextViewCompany;
	private TextView mTextViewMainRep;
	private TextView mTextViewMainContact;
	private TextView mTextViewCustomerId;
	private TextView mTextViewRepId;
	private TextView mTextViewMainContactAddress;
	/**
	 * Bound to opportunity_type. For an existing record, onStart replaces its text with the client
	 * value for display, and onAcceptAction overwrites it with the selector's bind string just
	 * before saving.
	 */
	private TextView mTextViewOpportunityTypeBinded;
	private TextView mTextViewCurrencyCode;
	private TextView mTextViewOpportunityNo;
	/**
	 * Opportunity number taken from the activity definition in defineForm. It stays unset for a
	 * new record, and the customer text watcher uses it to read the customer stored for this
	 * opportunity.
	 */
	private String mOpportunityNo;
	/**
	 * Set true only in defineForm, when no activity definition exists, so it must run before the
	 * methods that read this flag. It is cleared after a successful save so that onCancelAction
	 * opens the preview instead of the list.
	 */
	public boolean isNew = false;
	
	/**
	 * Whether the general section is currently shown; onExpanderClick flips it on each click of
	 * the header row.
	 */
	Boolean businessOpportunityGeneralRowExpanded = true;
	ArrayList<MetrixTableDef> tableDefs;
	/**
	 * Chosen wanted delivery date. defaultValues seeds it from the stored text for existing
	 * records, setDateTimeToCalender opens the picker on it, and onDateSet replaces it.
	 */
	Date deliveryDateResult = null;
	/**
	 * Fragment tag used both to show the picker and to find it again after the activity is
	 * recreated.
	 */
	public static final String DATEPICKER_TAG = "datepicker";
    DatePickerDialog datePickerDialog;
	   /**
	    * Kept from onCreate so that defaultValues can pass it on to setDateTimePicker.
	    */
	   private Bundle savedInstanceState_;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nextActivity = BusinessOpportunityPreview.class;
		
		ArrayList<SpinnerKeyValuePair> opportunityTypes = IfsEnumeration.getSpinnerList("BusinessOpportunityTypeLookup");
		// A new record (no activity definition, as defineForm decides later) gets no preselected
		// opportunity type.
		String opportunityType = MetrixDatabaseManager.getFieldStringValue("business_opportunity", "opportunity_type", "opportunity_no=" + sqlLiteral(MetrixCurrentKeysHelper.getKeyValue("business_opportunity","opportunity_no")));
		if(mActivityDef == null){
			opportunityType = null;
		}
		OpportunityType.initialize(this, R.id.business_opportunity__opportunity_type, opportunityTypes, opportunityType);	
		savedInstanceState_ = savedInstanceState;
	}

	/**
	 * Turns a value into a quoted SQL string literal with embedded quotes doubled, so O'Brien
	 * becomes 'O''Brien'. String.valueOf turns a null value into the quoted text null.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	    
	@Override
	protected int getLayoutResourceId() {
		return R.layout.business_opportunity_update;
	}

	@Override
	protected void initializeLayout() {
		// The form root; it is also handed to the Lookup activity, to the required-field check and
		// to the update manager.
		mLayout = (ViewGroup) findViewById(R.id.table_layout);
				
		mTextViewOpportunityTypeBinded = (TextView) findViewById(R.id.business_opportunity__opportunity_type);
		
		mTextViewCompany = (TextView) findViewById(R.id.business_opportunity__company);
		mTextViewCompany.setOnClickListener(this);
		
		mTextViewCustomerId = (TextView) findViewById(R.id.business_opportunity__customer_id);
		mTextViewCustomerId.setOnClickListener(this);
		// The customer can be picked only for a new record; an existing record shows the disabled
		// lookup icon instead.
		mTextViewCustomerId.setEnabled(isNew);
		if (!isNew){
			mTextViewCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);	
		}
		mTextViewRepId = (TextView) findViewById(R.id.business_opportunity__representative_id);
		mTextViewRepId.setOnClickListener(this);
		
		mTextViewMainContactAddress = (TextView) findViewById(R.id.business_opportunity__main_contact_address);
				
		mTextViewMainContact = (TextView) findViewById(R.id.business_opportunity__main_contact_id);
		mTextViewMainContact.setOnClickListener(this);
		
		mTextViewCurrencyCode = (TextView) findViewById(R.id.business_opportunity__currency_code);
		mTextViewCurrencyCode.setOnClickListener(this);
		
		mTextViewMainRep = (TextView) findViewById(R.id.business_opportunity__representative_id);
		mTextViewOpportunityNo = (TextView) findViewById(R.id.business_opportunity__opportunity_no);
		mTextSelectWantedDeliveryDate = (TextView) findViewById(R.id.business_opportunity__wanted_delivery_select_date);
		mTextWantedDeliveryDate = (EditText) findViewById(R.id.business_opportunity__wanted_delivery_date);
		
		// On every change of the customer, the customer's currency from customer_info is copied
		// into the currency field and the main contact is cleared. The contact lookup is filtered
		// by customer, so the earlier contact may not match the new customer.
		mTextViewCustomerId.addTextChangedListener(new TextWatcher() {
			  public void afterTextChanged(Editable s) {
				  String customerId = mTextViewCustomerId.getText().toString();
				  String currencyCode = MetrixDatabaseManager.getFieldStringValue("customer_info", "currency_code", "customer_id=" + sqlLiteral(customerId));
				  mTextViewCurrencyCode.setText(currencyCode);
					String currentCustomer = MetrixDatabaseManager.getFieldStringValue("business_opportunity", "customer_id", "opportunity_no="+sqlLiteral(mOpportunityNo));
					// Currency stays editable only while the entered customer differs from the one
					// stored for this opportunity; going back to the stored customer locks it
					// again.
					mTextViewCurrencyCode.setEnabled(!currentCustomer.equals(customerId));
					mTextViewMainContact.setText(null);					
					// With no customer the contact cannot be picked. With a customer, the contact
					// is enabled only for a new record, and the icon matches that state.
					if(mTextViewCustomerId.getText().toString().equals("")){
						mTextViewMainContact.setEnabled(false);
						mTextViewMainContact.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_lov_disabled,0);
					}else {
						mTextViewMainContact.setEnabled(isNew);
						if (isNew){
							mTextViewMainContact.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_lov,0);
						}else {
							mTextViewMainContact.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_lov_disabled,0);
						}
					}
		          }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

			public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
	        });
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The title is the generic new-opportunity string for an insert; otherwise it is the
		// opportunity number from the current keys.
		CrmCompanionUtils.hideSoftKeyboard(this);
		if (isNew) {
			setTitle(R.string.business_opportunity_new);
		} else {
			setTitle(MetrixCurrentKeysHelper.getKeyValue("business_opportunity","opportunity_no"));
			
			// Shows the client value of the stored type for display only; onAcceptAction writes
			// the bind string back before any save.
			if(!MetrixStringHelper.isNullOrEmpty(mTextViewOpportunityTypeBinded.getText().toString()))
			{
				mTextViewOpportunityTypeBinded.setText(BusinessOpportunityPreview.getOpportunityTypeClientValue(mTextViewOpportunityTypeBinded.getText().toString()));
			}
		}
	}
	
	
	@Override
	protected void defaultValues() {
		super.defaultValues();
		User user = User.getUser();
		if (user != null && isNew) {
			String loggedInUser = user.get("person_id");
			int i = MetrixDatabaseManager.getCount("business_representative", "representative_id=" + sqlLiteral(loggedInUser));
			if( i!= 0){
				mTextViewRepId.setText(user.get("person_id"));
			}
			
			mTextViewCompany.setText(user.get("default_company"));
		}

		// Company and currency are editable only on insert.
		mTextViewCompany.setEnabled(isNew);
		mTextViewCurrencyCode.setEnabled(isNew);

		// A cached customer_id means the screen was opened for that customer, so the customer is
		// fixed and its lookup is disabled. The same cache entry later makes onCancelAction return
		// to that customer's preview.
		if(MetrixPublicCache.instance.getItem("customer_id") != null){
			mTextViewCustomerId.setText(MetrixPublicCache.instance.getItem("customer_id").toString());
			mTextViewCustomerId.setEnabled(false);
			mTextViewCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);	
		}else if(!isNew){
			
			mTextViewCompany.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);	
			mTextViewCurrencyCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
			// For an existing record with a stored date, the UI-format text is parsed into
			// deliveryDateResult and shown in device format, so the picker later opens on that
			// date.
			if(!(mTextWantedDeliveryDate.getText().toString().equals("")))
			{
				deliveryDateResult =  DateTimeHelper.convertDateTimeFromUIToDate(mTextWantedDeliveryDate.getText().toString());
				mTextSelectWantedDeliveryDate.setText(crmCompanion.formatDateToDeviceFormat(deliveryDateResult, this));
			}
		}
		// Runs after the date is parsed above, so the picker is created on the stored date, or on
		// today when there is none.
		setDateTimePicker(savedInstanceState_);
	}
	@Override
	protected void defineForm() {
        ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();
        
        MetrixTableDef businessOpportunityTableDef;
       
        if (mActivityDef != null) {
			mOpportunityNo = mActivityDef.Keys.get("opportunity_no");
			businessOpportunityTableDef = new MetrixTableDef("business_opportunity",mActivityDef.TransactionType);
			if (mActivityDef.Keys != null) {
				businessOpportunityTableDef.constraints.add(new MetrixConstraintDef("opportunity_no",MetrixConstraintOperands.EQUALS,String.valueOf(mActivityDef.Keys.get("opportunity_no")),String.class));
        	}
			businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));
        } else {
        	businessOpportunityTableDef = new MetrixTableDef("business_opportunity",MetrixTransactionTypes.INSERT);
        	isNew = true;
        }
               
        // Each column definition ties a layout view id to a column name and a display label.
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__obj_id, "obj_id", false, String.class, false, getDisplayText(R.string.ObjId)));
		businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__obj_version, "obj_version", false, String.class, getDisplayText( R.string.ObjVersion)));                
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__opportunity_no, "opportunity_no", true, String.class, true, getDisplayText( R.string.business_opportunity_no)));                
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__description, "description", true, String.class,getDisplayText( R.string.business_opportunity_description)));     
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__customer_id, "customer_id", true, String.class, getDisplayText( R.string.customer_id)));        
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__company, "company", true, String.class,getDisplayText( R.string.company)));  
        // The business type and probability spinners take their value lists from the named
        // enumerations.
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__business_type, "business_type", false, String.class, IfsEnumeration.getSpinnerList("BusinessType"), getDisplayText(R.string.business_opportunity_business_type)));
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__probability, "probability", false, String.class, IfsEnumeration.getSpinnerList("BusinessOppProbabilityLookup"), getDisplayText(R.string.business_opportunity_probability)));
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__est_opportunity_value, "est_opportunity_value", false, double.class, getDisplayText(R.string.business_opportunity_est_opportunity_value)));                
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__currency_code, "currency_code", true, String.class, getDisplayText(R.string.business_opportunity_currency_code)));       
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__representative_id, "main_representative_id", true, String.class, getDisplayText( R.string.main_representative)));       
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__opportunity_type, "opportunity_type", false, String.class, getDisplayText( R.string.business_opportunity_opportunity_type)));       
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__main_contact_id, "main_contact_id", false, String.class, getDisplayText( R.string.main_contact)));       
        // The contact address view maps to the customer_address column, which the contact lookup
        // also fills.
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__main_contact_address, "customer_address", false, String.class, getDisplayText( R.string.main_customer_address)));
        // Bound to the EditText that onDateSet fills in UI format.
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__wanted_delivery_date, "wanted_delivery_date", false, Date.class, getDisplayText( R.string.business_opportunity_wanted_delivery_date)));
        businessOpportunityTableDef.columns.add(new MetrixColumnDef(R.id.business_opportunity__note, "note", false, String.class, getDisplayText(R.string.Note)));

				
		tableDefs.add(businessOpportunityTableDef);
        
           
        mFormDef = new MetrixFormDef(tableDefs);
	}
	
	/**
	 * Sends each lookup field to its lookup builder by view id; any other view goes to the
	 * parent's handler.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.business_opportunity__customer_id:
				onClickCustomerId();
				break;
			case R.id.business_opportunity__currency_code:
				onClickCurrencyCode();
				break;
			case R.id.business_opportunity__company:
				onClickCompany();
				break;
			case R.id.business_opportunity__representative_id:
				onClickRepresentative();
				break;
			case R.id.business_opportunity__main_contact_id:
				onClickMainContact();
				break;
			default:
				super.onClick(v);
		}
	}

	/**
	 * Lists company and description from company_finance and writes the chosen company into the
	 * company field.
	 */
	private void onClickCompany() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("company_finance");        
        lookupDef.columnNames.add(new MetrixLookupColumnDef("company", R.id.business_opportunity__company));
        lookupDef.columnNames.add(new MetrixLookupColumnDef("description"));
        lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.company);

		invokeLookup(lookupDef);
	}
	
	/**
	 * Fills both the contact id and the contact address. The list is filtered to the entered
	 * customer, or unfiltered when the customer field is empty.
	 */
	private void onClickMainContact() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("customer_contact_lov");
		lookupDef.columnNames.add(new MetrixLookupColumnDef("person_id", R.id.business_opportunity__main_contact_id));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));	
		lookupDef.columnNames.add(new MetrixLookupColumnDef("customer_address", R.id.business_opportunity__main_contact_address));
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.customer_contact);
		if (!MetrixStringHelper.isNullOrEmpty(mTextViewCustomerId.getText().toString()))
		{
			lookupDef.filters.add(new MetrixLookupFilterDef("customer_id", "=", mTextViewCustomerId.getText().toString()));
		}
		invokeLookup(lookupDef);
	}	
	
	/**
	 * Lists customers whose category is not END_CUSTOMER. The chosen id is written into the
	 * customer field, which fires the text watcher set up in initializeLayout.
	 */
	private void onClickCustomerId() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("customer_info");        
        lookupDef.columnNames.add(new MetrixLookupColumnDef("customer_id", R.id.business_opportunity__customer_id));
        lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
        lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.customer);
        lookupDef.filters.add(new MetrixLookupFilterDef("customer_category", "!=", "END_CUSTOMER"));
		invokeLookup(lookupDef);
	}
	/**
	 * Lists business representatives and writes the chosen id into the representative field.
	 */
	private void onClickRepresentative() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("business_representative");
		lookupDef.columnNames
				.add(new MetrixLookupColumnDef("representative_id",
						R.id.business_opportunity__representative_id));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this,R.string.LookupHelpA, R.string.BusinessRepresentative);
		invokeLookup(lookupDef);
	}	
	/**
	 * Lists currencies from ISO_CURRENCY and writes the chosen code into the currency field.
	 */
	private void onClickCurrencyCode() {
		MetrixLookupDef lookupDef = new MetrixLookupDef("ISO_CURRENCY");
		lookupDef.columnNames.add(new MetrixLookupColumnDef("currency_code",R.id.business_opportunity__currency_code));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("description"));
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.business_opportunity_currency_code);

		invokeLookup(lookupDef);
	}
	
	/**
	 * Passes the lookup definition and the form layout to the Lookup activity through the public
	 * cache rather than the intent, then starts it for a result under GET_LOOKUP_RESULT.
	 */
	private void invokeLookup(MetrixLookupDef lookupDef) {		
		Intent lookupIntent = MetrixActivityHelper.createActivityIntent(this, Lookup.class);
        
        MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
        MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);
		startActivityForResult(lookupIntent, MobileGlobal.GET_LOOKUP_RESULT);
	}
	
	
	@Override
	protected void onAcceptAction() {
		MetrixSaveResult result = null;
		
		if(!anyOnStartValuesChanged() && !isNew) {
			onCancelAction();
		} else {
			// The selector's bind string must be in the bound view before the required-field check
			// and the save read the layout.
			mTextViewOpportunityTypeBinded.setText(OpportunityType.getSelectedItemsBindString());
			if(mTextViewMainContactAddress.getText().toString().equals("")){
				mTextViewMainContactAddress.setText("");
			}
			
			boolean requiredLeft = checkRequiredFields(mFormDef, mLayout);
			if(!requiredLeft) {
				MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("business_opportunity","opportunity_no");
				result = MetrixUpdateManager.update(this, mLayout, mFormDef,transactionInfo, false, nextActivity, true,getDisplayText(R.string.business_opportunities));
			}
			
			if(result == MetrixSaveResult.SUCCESSFUL) {
				Toast.makeText(this, getString( R.string.business_opportunity_saved), Toast.LENGTH_SHORT).show();
				// Cleared before navigating, so onCancelAction opens the preview of the saved
				// record rather than the list.
				isNew = false;
				onCancelAction();
			}
		}
	}
	
	@Override
	protected void onCancelAction() {
		finish();
		if(MetrixPublicCache.instance.getItem("customer_id") != null)
		{
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("customer_id", MetrixPublicCache.instance.getItem("customer_id").toString()); 
			MetrixPublicCache.instance.removeItem("customer_id");
			finish();
			Intent intent = MetrixActivityHelper.createActivityIntent(
					BusinessOpportunityUpdate.this, CustomerPreview.class, MetrixTransactionTypes.OTHER,keys);
			MetrixActivityHelper.startNewActivity(BusinessOpportunityUpdate.this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
		else if(isNew) 
		{
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessOpportunityList.class);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
		else	
		{
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("opportunity_no", mTextViewOpportunityNo.getText().toString());
			// The number is stored as the current key as well as passed in the intent keys.
			MetrixCurrentKeysHelper.setKeyValue("business_opportunity", "opportunity_no", mTextViewOpportunityNo.getText().toString());
			MetrixPublicCache.instance.addItem("opportunity_no_Filter", "opportunity_no"); //save the key for the filter
			Intent intent = MetrixActivityHelper.createActivityIntent(BusinessOpportunityUpdate.this,  BusinessOpportunityPreview.class, MetrixTransactionTypes.SELECT, keys);
			MetrixActivityHelper.startNewActivity(this, intent);
			overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
	}
	
	 /**
	  * Creates the picker on deliveryDateResult and opens it, under the fragment tag, when the
	  * date label is tapped.
	  */
	 public void setDateTimePicker(Bundle savedInstanceState){

			setDateTimeToCalender(deliveryDateResult);

              findViewById(R.id.business_opportunity__wanted_delivery_select_date).setOnClickListener(new View.OnClickListener() {
        @Override
                      public void onClick(View v) {
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1985, 2028);
                            datePickerDialog.setCloseOnSingleTapDay(false);
                            datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
                      }
              });

              // Reattach the listener to a date picker restored after recreation
              if (savedInstanceState != null) {

                      DatePickerDialog dpd = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
                      if (dpd != null) {
                             dpd.setOnDateSetListener(this);
                      }
              }
       }
       
       @Override
       public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {                   
              Calendar.getInstance();
       
              GregorianCalendar cal = new GregorianCalendar(year, month, day);
              deliveryDateResult = new Date(cal.getTimeInMillis()+1);

              mTextWantedDeliveryDate.setText(DateTimeHelper.convertDateTimeFromDateToUI(deliveryDateResult));
              mTextSelectWantedDeliveryDate.setText(crmCompanion.formatDateToDeviceFormat(deliveryDateResult, this));
       }
       /**
        * Replaces datePickerDialog with a new instance set to the year, month and day of
        * startDate, or of the current time when startDate is null.
        */
       public void setDateTimeToCalender(final Date startDate) {
              final Date date = startDate == null ? new Date() : startDate;      
              Calendar calendarStart = Calendar.getInstance();
              calendarStart.setTime(date);
              datePickerDialog =  DatePickerDialog.newInstance(this, calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), true);
       }
	/**
	 * A click on the general header row toggles the section and its separator and swaps the icon
	 * to match; clicks from other views change nothing.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconGeneral = (ImageView) findViewById(R.id.expanderBusinessOpportunityGeneral);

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
		}
	}
}
