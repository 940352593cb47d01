/*
 * Creates or edits a business activity linked to either a customer or a business lead, on top of
 * the CrmObjectUpdate base screen. defineForm declares the business_activity columns plus a left
 * outer join to customer_info, initializeLayout binds views and listeners, and defaultValues fills
 * fields according to how the screen was opened: new, existing, from a customer or lead cached in
 * MetrixPublicCache, or from the static calendarItem. Start and end times are picked with a date
 * dialog followed by a time dialog, and the isStartDate flag routes both to the shared onDateSet
 * and onTimeSet callbacks. onAcceptAction validates and saves through MetrixUpdateManager, then
 * mirrors the activity into the device calendar. onCancelAction returns to the screen that matches
 * where the user came from.
 */
package com.draterio.crm.crmcompanion;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.crm_calendar.BusinessActivityItem;
import com.draterio.crm.crm_calendar.CrmCalendarManager;
import com.draterio.crm.date_time.datepicker.date.DatePickerDialog;
import com.draterio.crm.date_time.timepicker.time.RadialPickerLayout;
import com.draterio.crm.date_time.timepicker.time.TimePickerDialog;
import com.draterio.fndmob.android.designer.DesignerRow;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.DateTimeHelper;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.Lookup;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixRelationOperands;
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
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;
import com.dorravo.architecture.utilities.User;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Implements both picker listener interfaces, so one instance receives date and time results for
 * the start and the end alike; isStartDate decides which value each result updates.
 */
public class BusinessActivityUpdate extends CrmObjectUpdate implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	// ====================================================================================================================
	// Fields
	// ====================================================================================================================
	
	private TextView mTextViewActivityNo;
	private Spinner mConnectionType;
	private EditText mEditTextCustomerId;
	private TextView mEditTextActivityTypeDes;
	private EditText mEditTextPriorityDesc;
	private EditText mEditTextMainContact;
	private EditText mEditTextLeadContact;
	private EditText mEditTextRepresentative;
	private EditText mEditTextCompanyID;
	private TextView mTextViewSelectStartDate;
	/**
	 * Bound to start_date in defineForm; it is only written from the label just before saving or
	 * from a calendar item, so the label next to it holds the live value while editing.
	 */
	private EditText mEditTextStartDate;
	private TextView mTextViewSelectEndDate;
	private EditText mEditTextEndDate;
	private EditText mEditTextDescription;
	private EditText mEditTextNotes;
	/**
	 * Shows the category of the customer whose id is in the id field; it is filled by the
	 * customer_info join declared in defineForm and again by the id field's text watcher.
	 */
	private TextView mTextViewCustomerCategory;
	/**
	 * Kept from onCreate so that setDateTimePicker, called at the end of defaultValues, can
	 * reattach listeners to picker fragments restored after recreation.
	 */
	private Bundle savedInstanceState_;
	/**
	 * Tracks whether the general section is shown; it starts true and is flipped on each
	 * onExpanderClick for that row.
	 */
	Boolean businessActivityGeneralRowExpanded = true;
	/**
	 * Set by the connection type spinner's selection listener. onClickCustomerId and
	 * onClickMainContactId read it to choose their lookup, so it stays null until a selection
	 * event has fired.
	 */
	private String selectedConnectionTypeKey;
	/**
	 * Filled in defineForm with only the CUSTOMER and BUSINESS_LEAD entries of the
	 * BusinessObjectType enumeration. A spinner position indexes this list directly, and
	 * defaultValues selects position 1 for a lead, which needs the lead entry to come second.
	 */
	private ArrayList<SpinnerKeyValuePair> connectionTypeLookUpValues = new ArrayList<SpinnerKeyValuePair>();
	
	/**
	 * Static, so the value outlives this instance; onCancelAction resets it to false. While true,
	 * defaultValues copies dates and texts from calendarItem for a new activity.
	 */
	public static boolean isFromCalendar = false;
	
	/**
	 * Must be non-null whenever isFromCalendar is true for a new activity, because
	 * setValuesFromCalendarItem reads its fields without a check.
	 */
	public static BusinessActivityItem calendarItem;
	/**
	 * Static. defineForm sets it true when there is no activity definition, and a successful save
	 * sets it false before leaving. It decides field enablement, prefills, the window title, and
	 * whether the calendar event is added or updated.
	 */
	public static boolean isNew;

	public String customerIdFromConnections;
	/**
	 * Set true in defaultValues when a customer_id or lead_id is cached; it locks the id field and
	 * connection type and stops spinner selection from clearing them.
	 */
	public boolean isFromConnection = false;
	
	/**
	 * Routes the shared onDateSet and onTimeSet callbacks: true after the start label was clicked,
	 * false after the end label.
	 */
	private boolean isStartDate = false;
    /**
     * Fragment tags used to show the dialogs and, after recreation, to find the restored dialogs
     * in the fragment manager.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    /**
     * Rebuilt by setDateTimeToCalender whenever a new start or end is known, so each dialog opens
     * preset to the current value.
     */
    DatePickerDialog datePickerDialogStart;
    TimePickerDialog timePickerDialogStart;
    DatePickerDialog datePickerDialogEnd;
    TimePickerDialog timePickerDialogEnd;
	/**
	 * Working start and end values. onDateSet replaces them with midnight of the picked day, and
	 * onTimeSet then sets the hour and minute on that same object.
	 */
	Date startDateResult = null;
	Date endDateResult = null;
	
	// ====================================================================================================================
	// Lifecycle Overrides
	// ====================================================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The views bound in initializeLayout are dereferenced right after this call, so the base
		// onCreate must already have run initializeLayout.
		super.onCreate(savedInstanceState);
		// Passed to MetrixUpdateManager.update in onAcceptAction as the screen to go to after
		// saving.
		nextActivity = BusinessActivityPreview.class;
		savedInstanceState_ = savedInstanceState;
		
        mEditTextCustomerId.setEnabled(true);
        mConnectionType.setEnabled(true);
	}
	
	@Override
	protected int getLayoutResourceId() {
		// The layout must contain every view id referenced in initializeLayout, defineForm and
		// onExpanderClick.
		return R.layout.business_activity_update;
	}
	
	@Override
	protected void initializeLayout() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.table_layout);
		registerForContextMenu(layout);  //Context menu: paste events
        mTextViewActivityNo = (TextView) findViewById(R.id.business_activity__activity_no);
        mConnectionType = (Spinner) findViewById(R.id.business_activity__connection_type);
        // The listener is attached before mEditTextCustomerId and the contact fields are bound
        // further down, so it relies on the first selection event arriving after this method has
        // finished.
        mConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Clearing those values that are set based on the connection type should occur only if a brand new Business Activity is being created
				if (isNew && !isFromCalendar && !isFromConnection) {
					mEditTextCustomerId.setText(null);
					mEditTextMainContact.setText(null);
					mEditTextLeadContact.setText(null);
				}
				
				//Getting the Connection Type dropdown value
				SpinnerKeyValuePair selectedKeyValue = connectionTypeLookUpValues.get(position);
				selectedConnectionTypeKey = selectedKeyValue.spinnerValue;

				// Layout rows are switched to match the connection type; any other key leaves the
				// rows as they are.
				if (selectedConnectionTypeKey.equals("BUSINESS_LEAD")) {
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_6)).setVisibility(View.GONE);
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_12)).setVisibility(View.GONE);
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_13)).setVisibility(View.GONE);
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_11)).setVisibility(View.VISIBLE);
				} else if (selectedConnectionTypeKey.equals("CUSTOMER")) {
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_6)).setVisibility(View.VISIBLE);
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_12)).setVisibility(View.VISIBLE);
					((DesignerRow) findViewById(R.id.business_activity_detail__section_0_row_11)).setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
        mTextViewCustomerCategory = (EditText) findViewById(R.id.customer__customer_category);
        mEditTextCustomerId = (EditText) findViewById(R.id.business_activity__customer_id);
        mEditTextCustomerId.setOnClickListener(this);
        // Every change to the id, whether typed, picked from a lookup or set in code, reloads the
        // category and resets the contacts.
        mEditTextCustomerId.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			  // Quotes are doubled so the typed id cannot break out of the SQL literal
			  String customerCategory = MetrixDatabaseManager.getFieldStringValue("customer_info","customer_category","customer_id='"+mEditTextCustomerId.getText().toString().replace("'", "''")+"'");
			  mTextViewCustomerCategory.setText(customerCategory);
			  // Contacts belong to the previous customer or lead, so any change to the id clears
			  // them.
			  mEditTextMainContact.setText(null);
			  mEditTextLeadContact.setText(null);
			  
			  // An empty id leaves nothing to filter contacts by, so both pickers are disabled and
			  // get the greyed icon. For a non-empty id they are enabled only while creating a new
			  // activity.
			  if (mEditTextCustomerId.getText().toString().equals("")) {
				  mEditTextMainContact.setEnabled(false);
				  mEditTextMainContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
				  mEditTextLeadContact.setEnabled(false);
				  mEditTextLeadContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
			  } else {
				  mEditTextMainContact.setEnabled(isNew);
				  mEditTextLeadContact.setEnabled(isNew);
				  
				  if (isNew) {
					  mEditTextMainContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov, 0);
					  mEditTextLeadContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov, 0);
				  }  else {
					  mEditTextMainContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
					  mEditTextLeadContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
				  }
			  }
			}
		});
        mEditTextActivityTypeDes = (EditText) findViewById(R.id.business_activity__activity_type_description);
        mEditTextActivityTypeDes.setOnClickListener(this);
        mEditTextMainContact = (EditText) findViewById(R.id.business_activity__main_contact_id);
        mEditTextMainContact.setOnClickListener(this);
        mEditTextLeadContact = (EditText) findViewById(R.id.business_activity__lead_contact_id);
        mEditTextLeadContact.setOnClickListener(this);
        mEditTextRepresentative = (EditText) findViewById(R.id.business_activity__representative_id);
        mEditTextRepresentative.setOnClickListener(this);
        mEditTextPriorityDesc = (EditText) findViewById(R.id.business_activity__priority_description);
        mEditTextPriorityDesc.setOnClickListener(this);
        mEditTextCompanyID = (EditText) findViewById(R.id.business_activity__company);
        mEditTextCompanyID.setOnClickListener(this);
        
        // The connection type can only be chosen while creating; an existing activity keeps its
        // stored type.
        if (isNew) {
            mConnectionType.setEnabled(true);
        } else {
        	mConnectionType.setEnabled(false);
        }
        
        mTextViewSelectStartDate = (TextView) findViewById(R.id.business_activity_select_start_date);
        mEditTextStartDate = (EditText) findViewById(R.id.business_activity__start_date);
        mTextViewSelectEndDate = (TextView) findViewById(R.id.business_activity_select_end_date);
        mEditTextEndDate = (EditText) findViewById(R.id.business_activity__end_date);
        mEditTextDescription = (EditText) findViewById(R.id.business_activity__description);
        mEditTextNotes = (EditText) findViewById(R.id.business_activity__note);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void defaultValues() {
		super.defaultValues();
		
		// When User.getUser returns null, neither the representative nor the company is prefilled.
		User user = User.getUser();
		if (user != null) {
			if (isNew) {
				// Check if the user is a business representative first
				String loggedInUser = user.get("person_id");
				// A count above zero means the logged-in person is listed in
				// business_representative. Only then is the representative field prefilled;
				// otherwise it stays empty for the lookup.
				int i =  MetrixDatabaseManager.getCount("business_representative", "representative_id='"+loggedInUser+"'");
				
				if(i != 0)  //user is a business representative
					mEditTextRepresentative.setText(user.get("person_id"));
				
				mEditTextCompanyID.setText(user.get("default_company"));
			}
		}
		
		// Cached keys come from the screen that opened this one. customer_id wins over lead_id
		// when both are present, and onCancelAction removes the cached key when leaving.
		if (MetrixPublicCache.instance.getItem("customer_id") != null) {
			mEditTextCustomerId.setText(MetrixPublicCache.instance.getItem("customer_id").toString());
			isFromConnection = true;
		} else if (MetrixPublicCache.instance.getItem("lead_id") != null) {
			mEditTextCustomerId.setText(MetrixPublicCache.instance.getItem("lead_id").toString());
			// Selects the second spinner entry so the connection type matches the cached lead id.
			mConnectionType.setSelection(1);
			isFromConnection = true;
		}
		
		// An activity opened from a customer or lead is tied to it, so the id field and connection
		// type are locked.
		if (isFromConnection) {
			mEditTextCustomerId.setEnabled(false);
			mEditTextCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
			mConnectionType.setEnabled(false);
			
			// The default slot starts at the current time rounded by truncateToNearest30Minutes.
			// The end is computed from that already rounded start rather than read from the clock
			// again.
			Date currentStartDateTime = new Date(System.currentTimeMillis());
			currentStartDateTime = crmCompanion.truncateToNearest30Minutes(currentStartDateTime);
			startDateResult = currentStartDateTime;
			
			Date currentEndDateTime = crmCompanion.truncateToNearest30Minutes(currentStartDateTime);
			endDateResult = currentEndDateTime;
		} else {
			// Existing record: values already in the form are read back, the dates are parsed from
			// their fields, and the two descriptions are looked up by code.
			if (!isNew) {
				mEditTextCustomerId.setEnabled(false);
				mEditTextCustomerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_lov_disabled, 0);
				mConnectionType.setEnabled(false);
				
				startDateResult = DateTimeHelper.convertDateTimeFromUIToDate(mEditTextStartDate.getText().toString());
				endDateResult = DateTimeHelper.convertDateTimeFromUIToDate(mEditTextEndDate.getText().toString());
				// Type and priority are stored as codes, so each description takes two queries:
				// first the code from business_activity by activity_no, then the description from
				// its own table.
				String activityType = MetrixDatabaseManager.getFieldStringValue("business_activity","activity_type","activity_no='"+mTextViewActivityNo.getText().toString()+"'");
				String activityTypeDescription = MetrixDatabaseManager.getFieldStringValue("business_activity_type", "description", "activity_type='"+activityType+"'");
				mEditTextActivityTypeDes.setText(activityTypeDescription);
				String priorityId = MetrixDatabaseManager.getFieldStringValue("business_activity","priority","activity_no='"+mTextViewActivityNo.getText().toString()+"'");
				String priorityIdDescription = MetrixDatabaseManager.getFieldStringValue("BUSINESS_ACTIVITY_PRIORITY","description","priority_id='"+priorityId+"'");
				mEditTextPriorityDesc.setText(priorityIdDescription);
			} else {
				// isNew is always true on this branch. A new activity without a calendar item gets
				// the rounded current time; one started from the calendar takes its values from
				// calendarItem.
				if (isNew && !isFromCalendar) {
					Date currentStartDateTime = new Date(System.currentTimeMillis());
					currentStartDateTime = crmCompanion.truncateToNearest30Minutes(currentStartDateTime);
					startDateResult = currentStartDateTime;
					
					// Same rounding as the connection case above.
					Date currentEndDateTime = crmCompanion.truncateToNearest30Minutes(currentStartDateTime);
					endDateResult = currentEndDateTime;
				} else if (isFromCalendar) {
					setValuesFromCalendarItem();
				}
			}
		}
		
		// The labels, not the bound date fields, show the chosen values; onAcceptAction copies
		// them into the fields before saving.
		mTextViewSelectStartDate.setText(DateTimeHelper.convertDateTimeFromDateToUI(startDateResult));
		mTextViewSelectEndDate.setText(DateTimeHelper.convertDateTimeFromDateToUI(endDateResult));

		// Runs last so the dialogs are built from the final start and end values chosen above.
		setDateTimePicker(savedInstanceState_);
	}
	
	/**
	 * Precondition: calendarItem is set. The date strings are read as UTC, the same zone that
	 * start_date and end_date are declared with in defineForm.
	 */
	private void setValuesFromCalendarItem() {
		mTextViewActivityNo.setText(calendarItem.activityNo);
		mEditTextDescription.setText(calendarItem.description);
		mEditTextNotes.setText(calendarItem.notes);
		// Create it without a mask - it will give the locale's default date format
		Format format = new SimpleDateFormat();
		// The calendar item dates are parsed as UTC
		startDateResult = DateTimeHelper.convertDateTimeFromDBToDate(calendarItem.startDate, TimeZone.getTimeZone("UTC"));
		endDateResult = DateTimeHelper.convertDateTimeFromDBToDate(calendarItem.endDate, TimeZone.getTimeZone("UTC"));
		// The fields get text produced with a default-pattern SimpleDateFormat, while the labels
		// set afterwards in defaultValues come from convertDateTimeFromDateToUI.
		mEditTextStartDate.setText(DateTimeHelper.convertDateTimeFromDBToUI(calendarItem.startDate, format, TimeZone.getTimeZone("UTC")));
		mEditTextEndDate.setText(DateTimeHelper.convertDateTimeFromDBToUI(calendarItem.endDate, format, TimeZone.getTimeZone("UTC")));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		crmCompanion.hideSoftKeyboard(BusinessActivityUpdate.this);
		
		// For an existing record, the title shows the activity number read from its bound field.
		if(isNew){
			setTitle(R.string.business_activity_new);
		}else{
			setTitle(mTextViewActivityNo.getText().toString());
		}
	}
	
	// ====================================================================================================================
	// Initialization
	// ====================================================================================================================
	
	@SuppressWarnings("deprecation")
	@Override
	protected void defineForm() {		
		ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();
		MetrixTableDef businessActivityDef;
		
		// A non-null mActivityDef means the screen was opened for an existing record, with a
		// transaction type and keys. Otherwise the table is set up for insert and isNew is forced
		// true.
		if (mActivityDef != null) {
			//For the edit mode
            businessActivityDef = new MetrixTableDef("business_activity", mActivityDef.TransactionType);

            // Without keys, no activity_no constraint is added.
            if(mActivityDef.Keys != null)
                businessActivityDef.constraints.add(new MetrixConstraintDef("activity_no", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("activity_no")), String.class));
            
            // metrix_row_id is declared only in edit mode.
            businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__metrix_row_id, "metrix_row_id", false, double.class, getDisplayText(R.string.MetrixRowId)));
        } else {
			businessActivityDef = new MetrixTableDef("business_activity", MetrixTransactionTypes.INSERT);
			isNew = true;
		}

		// Only the two connection types this screen supports are kept, in enumeration order; the
		// same list backs the spinner column below.
		for (SpinnerKeyValuePair l : IfsEnumeration.getSpinnerList("BusinessObjectType")) {
			if (l.spinnerValue.equals("CUSTOMER") || l.spinnerValue.equals("BUSINESS_LEAD"))
				connectionTypeLookUpValues.add(l);
		}

		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__obj_id, "obj_id", false, String.class, getDisplayText(R.string.ObjId)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__activity_no, "activity_no", true, String.class, true, "Activity No"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__description, "description", true, String.class, "Description"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__connection_type, "connection_type", true, String.class, connectionTypeLookUpValues, "Connection Type"));
		// Both dates are declared with UTC, the zone also used when parsing calendarItem dates.
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__start_date, "start_date", true, Date.class, TimeZone.getTimeZone("UTC"), "Start Date"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__end_date, "end_date", false, Date.class, TimeZone.getTimeZone("UTC"), "End Date"));
		// The id field is stored as connection_id and holds either a customer id or a lead id,
		// depending on connection_type.
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__customer_id, "connection_id", true, String.class, "Customer / Lead ID"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__company, "company", true, String.class, "Company"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__activity_type, "activity_type", true, String.class, "Activity Type"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__calendar_activity_type, "calendar_activity_type", false, String.class, IfsEnumeration.getSpinnerList("CalendarActivityType"), "Calendar Activity Type"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__representative_id, "main_representative_id", true, String.class, "Main Representative"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__objstate, "objstate", false, String.class, "Objstate"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__priority, "priority", false, String.class, "Priority"));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__note, "note", false, String.class, getDisplayText(R.string.Note)));
        businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__lead_contact_id, "lead_contact_id", false, String.class, getDisplayText(R.string.main_contact)));
		businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__main_contact_id, "main_contact_id", false, String.class, getDisplayText(R.string.main_contact)));
        businessActivityDef.columns.add(new MetrixColumnDef(R.id.business_activity__main_contact_address, "customer_address", false, String.class, getDisplayText(R.string.main_customer_address)));
		
        // Left outer join from business_activity.connection_id to customer_info.customer_id, so an
        // activity without a matching customer row still loads, with an empty category.
        MetrixRelationDef customerRelationDef = new MetrixRelationDef("business_activity", "connection_id", "customer_id", MetrixRelationOperands.LEFT_OUTER);
        MetrixTableDef customerTableDef = new MetrixTableDef("customer_info", MetrixTransactionTypes.SELECT, customerRelationDef);
        customerTableDef.columns.add(new MetrixColumnDef(R.id.customer__customer_category, "customer_category", false, String.class, getDisplayText(R.string.customer_category)));
        
        tableDefs.add(businessActivityDef);
        tableDefs.add(customerTableDef);

		mFormDef = new MetrixFormDef(tableDefs);
	}
	
	// ====================================================================================================================
	// Event Handlers
	// ====================================================================================================================
	
    @Override
    public void onClick(View v)
    {
        // Each lookup field opens its picker; any other id falls through to the base class
        // handler.
        switch (v.getId())
        {                    
            case R.id.business_activity__customer_id:
                onClickCustomerId();
                break;
            case R.id.business_activity__company:
                onClickCompany();
                break;
            case R.id.business_activity__activity_type_description:
                onClickActivityType();
                break;
            case R.id.business_activity__priority_description:
                onClickPriority();
                break;
            case R.id.business_activity__main_contact_id:
                onClickMainContactId();
                break;
            case R.id.business_activity__lead_contact_id:
                onClickLeadContactId();
                break;
            case R.id.business_activity__representative_id:
                onClickRepresentative();
				break;
            default:
            	super.onClick(v);
            	break;
        }
    }
    
	// ====================================================================================================================
	// Other Methods
	// ====================================================================================================================
           
    private void onClickCustomerId()
    {
		MetrixLookupDef lookupDef;
		
		// selectedConnectionTypeKey must already be set by the spinner listener. Any value other
		// than CUSTOMER, including BUSINESS_LEAD, opens the lead lookup. Only the id column is
		// paired with the field's view id.
		if (selectedConnectionTypeKey.equals("CUSTOMER")) {
			lookupDef = new MetrixLookupDef("customer_info");
			lookupDef.columnNames.add(new MetrixLookupColumnDef("customer_id",R.id.business_activity__customer_id));
			lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
			lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.customer);
		} else {
			lookupDef = new MetrixLookupDef("business_lead");
			lookupDef.columnNames.add(new MetrixLookupColumnDef("lead_id",R.id.business_activity__customer_id));
			lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
			lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.business_leads);
		}
		
		invokeLookup(lookupDef);
	}
    
    private void onClickMainContactId()
    {
    	// Runs only for a customer connection with a non-empty id; otherwise the click does
    	// nothing. The lookup is filtered to that customer's contacts and also pairs
    	// customer_address with its field.
    	if (!MetrixStringHelper.isNullOrEmpty(mEditTextCustomerId.getText().toString()) && selectedConnectionTypeKey.equals("CUSTOMER")) {
			MetrixLookupDef lookupDef = new MetrixLookupDef("customer_contact_lov");
			lookupDef.columnNames.add(new MetrixLookupColumnDef("person_id", R.id.business_activity__main_contact_id));
			lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
			lookupDef.columnNames.add(new MetrixLookupColumnDef("customer_address", R.id.business_activity__main_contact_address));
			lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.customer_contact);
			
			if (!MetrixStringHelper.isNullOrEmpty(mEditTextCustomerId.getText().toString()))
				lookupDef.filters.add(new MetrixLookupFilterDef("customer_id", "=", mEditTextCustomerId.getText().toString()));

			invokeLookup(lookupDef);
    	}
	}
    
    private void onClickLeadContactId()
    {
    	// Unlike the main contact picker, this does not check the connection type. Contacts are
    	// filtered by lead_id equal to the text in the id field, and only contact_id is paired
    	// with a field.
    	if (!MetrixStringHelper.isNullOrEmpty(mEditTextCustomerId.getText().toString())) {
			MetrixLookupDef lookupDef = new MetrixLookupDef("business_lead_contact");
			lookupDef.columnNames.add(new MetrixLookupColumnDef("lead_id"));
			lookupDef.columnNames.add(new MetrixLookupColumnDef("contact_id", R.id.business_activity__lead_contact_id));
			lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
			lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.business_leads);
			
			if (!MetrixStringHelper.isNullOrEmpty(mEditTextCustomerId.getText().toString()))
				lookupDef.filters.add(new MetrixLookupFilterDef("lead_id", "=", mEditTextCustomerId.getText().toString()));

			invokeLookup(lookupDef);
    	}
	}
    
    private void onClickActivityType()
    {
		MetrixLookupDef lookupDef = new MetrixLookupDef("business_activity_type");
		// The description is shown to the user, while activity_type fills the separate field that
		// is bound to the activity_type column in defineForm.
		lookupDef.columnNames.add(new MetrixLookupColumnDef("description",R.id.business_activity__activity_type_description));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("activity_type",R.id.business_activity__activity_type));
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.ActivityType);
		
		invokeLookup(lookupDef);
	}
    
    private void onClickPriority()
    {
    	MetrixLookupDef lookupDef = new MetrixLookupDef("BUSINESS_ACTIVITY_PRIORITY");
    	// Same pattern as the activity type: the description is displayed and priority_id fills
    	// the field bound to the priority column.
    	lookupDef.columnNames.add(new MetrixLookupColumnDef("description",R.id.business_activity__priority_description));
    	lookupDef.columnNames.add(new MetrixLookupColumnDef("priority_id",R.id.business_activity__priority));
    	lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.priority);
    	
    	invokeLookup(lookupDef);
    }

    private void onClickRepresentative()
    {
		MetrixLookupDef lookupDef = new MetrixLookupDef("business_representative");
		// The chosen representative_id fills the field bound to main_representative_id.
		lookupDef.columnNames.add(new MetrixLookupColumnDef("representative_id",R.id.business_activity__representative_id));
		lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
		lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.BusinessRepresentative);
		
		invokeLookup(lookupDef);
    }
    
    private void onClickCompany()
    {
    	// Companies are listed from company_finance; the chosen code fills the field bound to
    	// company.
    	MetrixLookupDef lookupDef = new MetrixLookupDef("company_finance");
    	lookupDef.columnNames.add(new MetrixLookupColumnDef("company",R.id.business_activity__company));
    	lookupDef.columnNames.add(new MetrixLookupColumnDef("description"));
    	lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.company);

        invokeLookup(lookupDef);
	}
    
    /**
     * The definition and the current layout are passed through the shared MetrixPublicCache rather
     * than the intent, and the Lookup activity is started for a result under request code
     * MobileGlobal.GET_LOOKUP_RESULT.
     */
    private void invokeLookup(MetrixLookupDef lookupDef)
    {
        Intent intent = MetrixActivityHelper.createActivityIntent(this, Lookup.class);

        MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
        MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);
        startActivityForResult(intent, MobileGlobal.GET_LOOKUP_RESULT);
    }
    
    @Override
    @SuppressWarnings("deprecation")
    protected void onAcceptAction()
    {
    	//Setting the values to be saved on table
    	mEditTextStartDate.setText(mTextViewSelectStartDate.getText().toString());
    	mEditTextEndDate.setText(mTextViewSelectEndDate.getText().toString());
    	// result stays null unless the update runs, so the success branch below is skipped for
    	// unchanged edits, empty required fields and rejected dates.
    	MetrixSaveResult result = null;
    	
    	// An existing record with no changes since the screen started is not saved; the user is
    	// just navigated away.
    	if (!anyOnStartValuesChanged() && !isNew) {
    		onCancelAction();
    	} else {
    		// checkRequiredFields returns true while a required field is still empty. In that case
    		// the only extra feedback here is a red hint on an empty activity type.
    		boolean requiredLeft = this.checkRequiredFields(mFormDef, mLayout);
    		
    		if (!requiredLeft) {
		    	MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("business_activity", "activity_no");
		    	
	    		if (isNew)
	    		{
	    			// New activities are saved with objstate NotStarted through the hidden
	    			// objstate field bound in defineForm.
	    			TextView objState = (TextView) findViewById(R.id.business_activity__objstate);
	    			objState.setText("NotStarted");
	    		}
	    		
		    	// Worked cases: start 10:00 with end 09:30 fails start.before(end) and the labels
		    	// differ, so the error toast shows. Start and end both at 10:00 also fail before,
		    	// but the equal labels let the save go on. Start 10:00 with end 11:00 saves.
		    	if (!compareDates(DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectStartDate.getText().toString()), 
		    				DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectEndDate.getText().toString()))
		    			&& !mTextViewSelectStartDate.getText().toString().equals(mTextViewSelectEndDate.getText().toString())) {
		    		Toast.makeText(this, R.string.business_activity_date_error_message, Toast.LENGTH_LONG).show();
		    		startDateResult = null;
		    	} else {
		    		this.checkRequiredFields(mFormDef, mLayout);
			    	// The returned MetrixSaveResult decides whether the calendar is updated and
			    	// the screen is left.
			    	result = MetrixUpdateManager.update(this, mLayout, mFormDef, transactionInfo, false, nextActivity, true, getDisplayText(R.string.business_activity));
		    	}
    		} else {
    			if (MetrixStringHelper.isNullOrEmpty(mEditTextActivityTypeDes.getText().toString())) {
    				mEditTextActivityTypeDes.setHintTextColor(getResources().getColor(R.color.IFSRed));
    			}
    		}
	    	
	    	if (result == MetrixSaveResult.SUCCESSFUL) {
	    		Toast.makeText(this, getString(R.string.business_activity_saved), Toast.LENGTH_SHORT).show();
	    		// After a successful save, the activity is mirrored into the device calendar,
	    		// keyed by activity number, with times parsed back from the labels. A new record
	    		// adds an event; an existing one updates it.
	    		CrmCalendarManager ch = new CrmCalendarManager(getApplicationContext());
	    		Date currentStartDate = DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectStartDate.getText().toString());
	    		Date currentEndDate =  DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectEndDate.getText().toString());
		    	if(isNew) {
	    			ch.addEvent(getApplicationContext(), mTextViewActivityNo.getText().toString(), mEditTextDescription.getText().toString(), mEditTextNotes.getText().toString(), currentStartDate.getTime(), currentEndDate.getTime());
	    		} else {
	    			ch.updateEvent(this, mTextViewActivityNo.getText().toString(), mEditTextDescription.getText().toString(), mEditTextNotes.getText().toString(), currentStartDate.getTime(), currentEndDate.getTime());
	    		}
		        
	    		// Cleared before onCancelAction so that, without a cached origin, navigation goes
	    		// to the preview of the saved activity rather than the list.
	    		isNew = false;
	    		onCancelAction();
	    	}
    	}
    } 
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCancelAction()
    {
    	// The static flags are reset so the next instance of this screen does not inherit them.
    	isFromCalendar = false;
    	isFromConnection = false;
    	
    	// The return target follows the cached origin: the customer preview, the lead preview, the
    	// activity list for a new unsaved activity, or the preview of this activity. The cached
    	// key is removed so it does not prefill the next new activity.
    	if (MetrixPublicCache.instance.getItem("customer_id") != null) {
    		HashMap<String,String> keys = new HashMap<String,String>();
    		keys.put("customer_id", MetrixPublicCache.instance.getItem("customer_id").toString());
    		MetrixPublicCache.instance.removeItem("customer_id");
    		
	    	// This screen is finished before the preview starts, so Back does not return here.
	    	this.finish();
    		Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class, MetrixTransactionTypes.OTHER, keys);
	        MetrixActivityHelper.startNewActivity(this, intent);
	        this.overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
    	} else if (MetrixPublicCache.instance.getItem("lead_id") != null) {
    		HashMap<String,String> keys = new HashMap<String,String>();
    		keys.put("lead_id", MetrixPublicCache.instance.getItem("lead_id").toString());
    		MetrixPublicCache.instance.removeItem("lead_id");
    		
	    	this.finish();
    		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.OTHER, keys);
	        MetrixActivityHelper.startNewActivity(this, intent);
	        this.overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
    	} else if (isNew) {
			// A new activity that was never saved goes back to the activity list.
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
	        MetrixActivityHelper.startNewActivity(this, intent);
	        this.overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		} else {
    		HashMap<String,String> keys = new HashMap<String,String>();
    		keys.put("activity_no", mTextViewActivityNo.getText().toString());
    		// The current key and filter are set in shared state so the preview opens on this
    		// activity number.
    		MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", mTextViewActivityNo.getText().toString());
			MetrixPublicCache.instance.addItem("activity_no_Filter", "activity_no");
			Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys);
	        MetrixActivityHelper.startNewActivity(this, intent);
	        this.overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
		}
    }
    
    public void setDateTimePicker(Bundle savedInstanceState) {
		// Builds all four dialogs from the current values; with a null end, only the start pair is
		// built.
		setDateTimeToCalender(startDateResult,endDateResult);
        
        findViewById(R.id.business_activity_select_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	isStartDate = true;
                datePickerDialogStart.setVibrate(true);
                // The year range is fixed, so dates outside it cannot be picked.
                datePickerDialogStart.setYearRange(1985, 2028);
                datePickerDialogStart.setCloseOnSingleTapDay(false);
                // Opening the start date dialog sets isStartDate, so the following onDateSet and
                // onTimeSet update the start.
                datePickerDialogStart.show(getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });
        
        findViewById(R.id.business_activity_select_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	isStartDate = false;
                // The end dialogs may not exist yet if no end value was known when they were
                // built. They are then built from the start, or from now, with a null start
                // argument so the start dialogs stay untouched.
                if (datePickerDialogEnd == null)
                    setDateTimeToCalender(null, startDateResult != null ? startDateResult : new Date());
                datePickerDialogEnd.setVibrate(true);
                datePickerDialogEnd.setYearRange(1985, 2028);
                datePickerDialogEnd.setCloseOnSingleTapDay(false);
                datePickerDialogEnd.show(getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        // Dialogs restored by the fragment manager after recreation are found by tag and given
        // this activity as their listener again.
        if (savedInstanceState != null) {
        	DatePickerDialog dpd = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);

            if (dpd != null)
                dpd.setOnDateSetListener(BusinessActivityUpdate.this);

            TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
            
            if (tpd != null)
                tpd.setOnTimeSetListener(BusinessActivityUpdate.this);
        }
    }
    
	@Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// Don't use datePickerDialog to get year, month and day. Use the params directly.
        Calendar cal = Calendar.getInstance();

        // month is zero-based as in Calendar, so day 5 with month 2 gives March 5. The new Date is
        // midnight local time of that day; the matching time dialog then opens to set the hour and
        // minute.
        if (isStartDate) {
        	GregorianCalendar startCal = new GregorianCalendar(year, month, day);
        	startDateResult = new Date(startCal.getTimeInMillis());
        
            timePickerDialogStart.setVibrate(true);
            timePickerDialogStart.setCloseOnSingleTapMinute(false);
            // The time dialog was built with the previous start time, so it opens on that hour and
            // minute.
            timePickerDialogStart.show(getSupportFragmentManager(), TIMEPICKER_TAG);
        } else {
        	GregorianCalendar endCal = new GregorianCalendar(year, month, day);
        	endDateResult = new Date(endCal.getTimeInMillis());
            timePickerDialogEnd.setVibrate(true);
            timePickerDialogEnd.setCloseOnSingleTapMinute(false);
            timePickerDialogEnd.show(getSupportFragmentManager(), TIMEPICKER_TAG);
        }
    }
    
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Applies the picked time; an end before the new start is moved up to the start
        if (isStartDate) {
        	// Mutates the Date built in onDateSet using the local time zone. For example, a day
        	// picked as midnight followed by 14:30 gives that day at 14:30.
        	startDateResult.setHours(hourOfDay);
        	startDateResult.setMinutes(minute);
        	mTextViewSelectStartDate.setText(DateTimeHelper.convertDateTimeFromDateToUI(startDateResult));
        	
        	// If the end shown is before the new start, the end label is moved to the start:
        	// setting the start to 10:00 with the end at 09:30 shows the end as 10:00. Only the
        	// label changes here, not endDateResult.
        	if (compareDates(DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectEndDate.getText().toString()), startDateResult)) {
        		mTextViewSelectEndDate.setText(DateTimeHelper.convertDateTimeFromDateToUI(startDateResult));
        	}  
        } else {
        	endDateResult.setHours(hourOfDay);
        	endDateResult.setMinutes(minute);
        	mTextViewSelectEndDate.setText(DateTimeHelper.convertDateTimeFromDateToUI(endDateResult));
        }
        
		// The labels are parsed back so the rebuilt dialogs open on exactly what is displayed.
		Date currentStartDate = DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectStartDate.getText().toString());
		Date currentEndDate = DateTimeHelper.convertDateTimeFromUIToDate(mTextViewSelectEndDate.getText().toString());
        
		setDateTimeToCalender(currentStartDate,currentEndDate);
    }
    
    /**
     * True only when start is strictly earlier than end; equal times give false.
     */
    public boolean compareDates(Date start, Date end) {
    	return (start.before(end) ? true : false);
    }
    
    public void setDateTimeToCalender(Date startDate, Date endDate) {
    	// A null argument leaves that pair of dialogs as it was. The hour is taken as HOUR_OF_DAY,
    	// from 0 to 23.
    	if (startDate != null) {
	        Calendar calendarStart = Calendar.getInstance();
	        calendarStart.setTime(startDate);
	    	datePickerDialogStart = DatePickerDialog.newInstance(this, calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), true);
	        timePickerDialogStart = TimePickerDialog.newInstance(this, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE), false,false);         
    	}
    	
    	if (endDate != null) {
	        Calendar calendarEnd = Calendar.getInstance();
	        calendarEnd.setTime(endDate);
	    	datePickerDialogEnd = DatePickerDialog.newInstance(this, calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH), true);
	        timePickerDialogEnd = TimePickerDialog.newInstance(this, calendarEnd.get(Calendar.HOUR_OF_DAY), calendarEnd.get(Calendar.MINUTE), false,false);
    	}
	}
    
    @SuppressWarnings("deprecation")
	public void onExpanderClick(View view) {
        // Only the general row is handled. The section and its separator collapse or expand
        // together, and the icon shows the action the next click will take.
        ImageView expanderIconActivity = (ImageView) findViewById(R.id.expander_business_activity_general);
        
        switch (view.getId()) {
        case R.id.business_activity_general_row : {
           if(businessActivityGeneralRowExpanded) {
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
        }
        }
    }
}
