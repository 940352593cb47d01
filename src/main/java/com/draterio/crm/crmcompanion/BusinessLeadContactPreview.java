/*
 * An Android screen that shows one business lead contact read-only and lets the user call, email,
 * edit, delete, open documents or jump to the owning lead. defineForm binds the form to the
 * business_lead_contact row matching the lead_id and contact_id activity keys and copies those
 * keys into mLeadId and mContactId, which onStart, onDocumentsClick, onEditAction and
 * onDeleteAction all rely on. defaultValues then replaces the contact fields with the linked
 * person's communication methods and fills in the lead name. The static Zoom state, written by
 * onClickLeadId and read by onBackPressed, decides which screen Back returns to.
 */
package com.draterio.crm.crmcompanion;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.doc_man.DocAttachmentList;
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
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements View.OnClickListener so the lead id, phone, mobile and email fields can route their
 * taps to onClick.
 */
public class BusinessLeadContactPreview extends CrmObjectPreview implements View.OnClickListener {
	private TextView mTextViewName;
    private TextView mTextViewLeadName;    
    private TextView mTextViewPhone;
    private TextView mTextViewMobile;
    private TextView mTextViewEmail;
    private TextView mTextViewFax;
    private TextView mLeadIdTextView;
    private TextView mTextViewPersonId;
    private String mContactId;
    private String mLeadId;
    private String mName;
    private CheckBox mCheckBoxNewPerson;    
	
	/**
	 * Whether the general section is currently shown; it starts expanded and only onExpanderClick
	 * flips it.
	 */
	Boolean businessLeadContactGeneralRowExpanded = true;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The layout must be set before initializeLayout, because every findViewById there
		// searches this layout.
		setContentView(R.layout.business_lead_contact_preview);
		initializeLayout();
    }
    
    @Override
    protected void initializeLayout() {
    	super.initializeLayout();    		
		mLeadIdTextView = (TextView)findViewById(R.id.business_lead_contact__lead_id);
    	mTextViewLeadName = (TextView)findViewById(R.id.business_lead_contact__lead_name);    			
    	mCheckBoxNewPerson = (CheckBox)findViewById(R.id.business_lead_contact__new_person);
    	// The lead id becomes a tappable zoom link only for users authorized for
    	// BusinessLeadManagement; otherwise it gets no listener, so the lead id case in onClick is
    	// never reached.
    	if(IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessLeadManagement")){
    		mLeadIdTextView.setOnClickListener(this);
    		mLeadIdTextView.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_action_zoom, 0);
    	}	
    	mTextViewPersonId = (TextView)findViewById(R.id.business_lead_contact__person_id);
    	mTextViewName = (TextView)findViewById(R.id.business_lead_contact__name);
    	mTextViewPhone = (TextView)findViewById(R.id.business_lead_contact__phone);    	 
    	mTextViewPhone.setOnClickListener(this);
    	mTextViewPhone.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.call_small, 0);
    	mTextViewMobile = (TextView)findViewById(R.id.business_lead_contact__mobile);
    	mTextViewMobile.setOnClickListener(this);
    	mTextViewMobile.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.call_small, 0);
    	mTextViewEmail = (TextView)findViewById(R.id.business_lead_contact__email);
    	mTextViewEmail.setOnClickListener(this);
    	mTextViewEmail.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.email_small, 0);
    	// Fax is display-only: it gets no click listener or icon, so onClick has no case for it.
    	mTextViewFax = (TextView)findViewById(R.id.business_lead_contact__fax);    	
	}
    
    @Override
    public void onStart() {
    	super.onStart();
		// The title is taken from the current lead_id key of business_lead_contact held by
		// MetrixCurrentKeysHelper, not from the contact's name.
		mName = MetrixCurrentKeysHelper.getKeyValue("business_lead_contact", "lead_id");
		setTitle(mName);
		
		// Counts the current document revisions attached to this contact. For contact C1 on lead
		// L9 the filter becomes key_ref like '%CONTACT_ID=C1^LEAD_ID=L9^' AND old_doc_rev_rec =
		// 'FALSE'. Single quotes in the ids are doubled, and a null id becomes the text null.
		StringBuilder where = new StringBuilder();
		where.append("key_ref").append(" like '%").append("CONTACT_ID").append("=").append(String.valueOf(mContactId).replace("'", "''")).append("^");
		where.append("LEAD_ID").append("=").append(String.valueOf(mLeadId).replace("'", "''")).append("^' AND ");
		where.append("old_doc_rev_rec").append(" = '").append("FALSE").append("'");
		int count = MetrixDatabaseManager.getCount("mobile_document_revision", where.toString());
		// The count is shown in brackets, for example (3), in the inherited document count view.
		mTextViewDocCount.setText("("+count+")");
	}
    
    @Override
	protected void defaultValues() {
		super.defaultValues();
		// In a preview the new-person flag is read-only.
		mCheckBoxNewPerson.setEnabled(false);
		
		// For an existing person, the contact details come from that person's comm_method rows and
		// overwrite the values the form loaded.
		if (!mCheckBoxNewPerson.isChecked()) {
			setValuesWhenExistingPerson(mTextViewPersonId.getText().toString());
		}
		
		// The lead name is looked up in business_lead using the lead id currently shown, with its
		// quotes doubled.
		mTextViewLeadName.setText(MetrixDatabaseManager.getFieldStringValue("business_lead", "name", "lead_id='" + mLeadIdTextView.getText().toString().replace("'", "''") + "'"));		
	}
    
    /**
     * Does nothing for a null or empty personId, leaving the fields as loaded. Otherwise it sets
     * all four fields, using an empty string for any method kind the person lacks.
     */
    private void setValuesWhenExistingPerson(final String personId) { 	
    	if (!MetrixStringHelper.isNullOrEmpty(personId)) {
    		String identityText = "identity = '" + personId.replace("'", "''") + "'";
    		String phone = "";
    		String mobile = "";
    		String email = "";
    		String fax = "";

    		// Only the four method kinds are fetched, ordered by comm_id, so the loop below sees
    		// each kind's rows in that order.
    		ArrayList<Hashtable<String, String>> commMethodsList = MetrixDatabaseManager.getFieldStringValuesList(
    				  "SELECT method_id, value, method_default FROM comm_method WHERE " + identityText
    				+ " AND "
    				+ "( method_id = 'PHONE' OR method_id = 'MOBILE' OR method_id = 'E_MAIL' OR method_id = 'FAX') ORDER BY comm_id");
    		
    		if (commMethodsList != null) {
    			Iterator<Hashtable<String, String>> iterator = commMethodsList.iterator();
    			Hashtable<String, String> rowHash;

    			while (iterator.hasNext()) {
    				rowHash = iterator.next();
    				
    				String methodId = rowHash.get("method_id");
    				String value = rowHash.get("value");
    				String methodDefault = rowHash.get("method_default");

    				// For each kind the first non-empty value is a fallback, and any row marked
    				// method_default TRUE overrides it. If several rows are defaults, the last in
    				// comm_id order wins. Example: PHONE rows 1 "111" FALSE, 2 "222" TRUE and 3
    				// "333" FALSE give "222".
    				if (methodId.equals("PHONE")) {
    					if (MetrixStringHelper.isNullOrEmpty(phone)) {
    						phone = value;
    					}

    					if (methodDefault.equals("TRUE")) {
    						phone = value;
    					}
    				} else if (methodId.equals("MOBILE")) {
    					if (MetrixStringHelper.isNullOrEmpty(mobile)) {
    						mobile = value;
    					}

    					if (methodDefault.equals("TRUE")) {
    						mobile = value;
    					}
    				} else if (methodId.equals("E_MAIL")) {
    					if (MetrixStringHelper.isNullOrEmpty(email)) {
    						email = value;
    					}

    					if (methodDefault.equals("TRUE")) {
    						email = value;                    	
    					}
    				} else if (methodId.equals("FAX")) {
    					if (MetrixStringHelper.isNullOrEmpty(fax)) {
    						fax = value;
    					}

    					if (methodDefault.equals("TRUE")) {
    						fax = value;                    	
    					}
    				}
    			}
    		}

    		// Each field is set even when no row matched, so it is cleared to an empty string.
    		mTextViewPhone.setText(phone);
    		mTextViewMobile.setText(mobile);
    		mTextViewEmail.setText(email);
    		mTextViewFax.setText(fax);        
    	} 
    }
    
    public void onDocumentsClick(View v) {
		// The key_ref built here has the same CONTACT_ID=...^LEAD_ID=...^ form as the pattern
		// counted in onStart, so the attachment list shows the documents behind that count.
		MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "key_ref", "CONTACT_ID=" + mContactId + "^LEAD_ID=" + mLeadId + "^");
    	Intent intent = MetrixActivityHelper.createActivityIntent(this, DocAttachmentList.class);
		intent.putExtra("EXTRA_LU_NAME", "BusinessLeadContact");
		intent.putExtra("EXTRA_KEY_REF", "CONTACT_ID="+mContactId+"^LEAD_ID="+mLeadId+"^");
		intent.putExtra("EXTRA_LU_TRANSLATABLE", getString(R.string.business_lead_contact));
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
    
    @Override
	public void onClick(View v) {
		// Ids not handled here, such as views wired up by the superclass, fall through to
		// super.onClick.
		switch (v.getId()) {
			case R.id.business_lead_contact__lead_id:
				onClickLeadId();
				break;							
			case (R.id.business_lead_contact__mobile):
	    		crmCompanion.openPhoneDialler(mTextViewMobile.getText().toString(), this);
				break;
			case (R.id.business_lead_contact__phone):
	    		crmCompanion.openPhoneDialler(mTextViewPhone.getText().toString(), this);
				break;
			case (R.id.business_lead_contact__email):
	    		crmCompanion.openEmail(mTextViewEmail.getText().toString(), this);
				break;
			default:
				super.onClick(v);
				break;
		}
	}
    
    private void onClickLeadId() {
    	// finish() only marks this preview to close; the rest of the method still runs and opens
    	// the lead preview in its place.
    	finish();
    	String leadId = mLeadIdTextView.getText().toString();
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("lead_id", leadId);
		// The lead preview is given its current lead_id key and the lead_id filter entry in the
		// public cache before it starts.
		MetrixCurrentKeysHelper.setKeyValue("business_lead", "lead_id", leadId);
		MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");

		// Zoom records this class, with the lead id at index 0 and the contact id at index 1, so
		// the screen being opened can tell where it came from.
		Zoom.lastActivity = getClass();
		Zoom.keyValues[0] = leadId; 
		Zoom.keyValues[1] = mContactId;
		
		Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadPreview.class, MetrixTransactionTypes.SELECT, keys);
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.grow_from_bottomright_to_topleft, R.anim.disappear);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            result = true;
	            break;
	        case R.id.action_edit:
				onEditAction();
	            result = true;
	            break;
	        case R.id.action_delete:
				// Deletion needs confirmation; both dialog buttons go to the inherited
				// dialogClickListener.
				new AlertDialog.Builder(this)
					.setMessage(R.string.business_lead_contact_delete)
					.setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
					.setNegativeButton(R.string.action_cancel_dialog, dialogClickListener)
					.show();
	            result = true;
	            break;	            
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
   
	@Override
	protected void defineForm() {
		ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();
		// The table's transaction type comes from the activity definition that started this
		// screen.
		MetrixTableDef businessLeadContactTableDef = new MetrixTableDef("business_lead_contact", mActivityDef.TransactionType);		
		// Both constraints come from the activity keys; a missing key becomes the text null
		// through String.valueOf and so matches no row.
		businessLeadContactTableDef.constraints.add(new MetrixConstraintDef("lead_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("lead_id")), String.class));
		businessLeadContactTableDef.constraints.add(new MetrixConstraintDef("contact_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("contact_id")), String.class));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__obj_id, "obj_id", false, String.class, getDisplayText(R.string.ObjId)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__obj_version, "obj_version", false, String.class, getDisplayText(R.string.ObjVersion)));
		// Only lead_id and contact_id pass true as the third argument, matching the two
		// constraints above.
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__lead_id, "lead_id", true, String.class, getDisplayText(R.string.business_lead_id))); 
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__contact_id, "contact_id", true, String.class, getDisplayText(R.string.business_lead_contact_id)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__new_person, "new_person", false, String.class, getDisplayText(R.string.business_lead_contact_new_person)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__person_id, "person_id", false, String.class, getDisplayText(R.string.PersonID)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__name, "name", false, String.class, getDisplayText(R.string.business_lead_name)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__phone, "phone", false, String.class, getDisplayText(R.string.business_lead_contact_phone)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__mobile, "mobile", false, String.class, getDisplayText(R.string.business_lead_contact_mobile)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__email, "email", false, String.class, getDisplayText(R.string.business_lead_contact_email)));
		businessLeadContactTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_contact__fax, "fax", false, String.class, getDisplayText(R.string.business_lead_contact_fax)));
		
		// These two fields are set only here. The later actions and onStart read them, so they are
		// null until the form has been defined.
		mLeadId = mActivityDef.Keys.get("lead_id");
		mContactId = mActivityDef.Keys.get("contact_id");

		tableDefs.add(businessLeadContactTableDef);
		mFormDef = new MetrixFormDef(tableDefs);
	}
	
	@Override
	protected void onDeleteAction() {
		// A Delete update message is saved first with the two key values, and only then is the
		// local row removed. The message is saved whatever the local delete returns.
		MetrixUpdateMessage updateMessage = new MetrixUpdateMessage("business_lead_contact", "Delete Business Lead Contact", MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);
		updateMessage.values.put("lead_id", mLeadId);
		updateMessage.values.put("contact_id", mContactId);
		updateMessage.save(this, BusinessLeadContactPreview.class);
		
		boolean isDeleted = MetrixDatabaseManager.deleteRow("business_lead_contact", "lead_id='"+String.valueOf(mLeadId).replace("'", "''")+"' AND contact_id='"+String.valueOf(mContactId).replace("'", "''")+"'");
				
		// On success the user returns to the contact list. On failure the screen stays open and
		// shows an error toast.
		if (isDeleted) {
			Toast.makeText(this, R.string.business_lead_contact_remove_SUCCESS, Toast.LENGTH_LONG).show();
			finish();
			MetrixActivityHelper.startNewActivityAndFinish(this,BusinessLeadContactList.class);
		    overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);	
		}
		else {
			Toast.makeText(this, R.string.business_lead_contact_remove_ERROR, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onEditAction() {		
		try {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("lead_id", mLeadId);
			keys.put("contact_id", mContactId);
			// The static flag tells the update screen that it edits an existing contact. It must
			// be set before the screen starts.
			BusinessLeadContactUpdate.isNew = false;
	        Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactUpdate.class, MetrixTransactionTypes.UPDATE, keys);
	        MetrixActivityHelper.startNewActivity(this, intent);
	        overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
		} 
		catch (Exception e) {
			traceError(e);
		}
	}
	
	@Override
	public void onBackPressed() {			
		// In design mode Back keeps its default behaviour and the Zoom routing below is skipped.
		if(isInDesignMode()) {
			super.onBackPressed();
		}
		else {
			// With no recorded origin, Back opens the contact list and marks this class as the
			// list's last activity.
			if (Zoom.lastActivity == null){
				finish();
				BusinessLeadContactList.lastActivity = getClass();
				MetrixActivityHelper.startNewActivity(this, BusinessLeadContactList.class);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} 
			else if (Zoom.lastActivity.equals(BusinessActivityPreview.class)){
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("activity_no", Zoom.keyValues[0]);
				MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", Zoom.keyValues[0]);
				MetrixPublicCache.instance.addItem("activity_no_Filter", "activity_no");
				Zoom.lastActivity = null;
							
				Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys);
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} 
			else if (Zoom.lastActivity.equals(BusinessLeadContactList.class)){
				
				// A leadId extra returns to that lead's contact list. Without it, back goes to the
				// list of all lead contacts.
				String leadId = getIntent().getExtras().getString("leadId");
				if(!MetrixStringHelper.isNullOrEmpty(leadId))
				{
					Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactList.class);
					intent.putExtra("leadId",leadId);
					MetrixActivityHelper.startNewActivity(this, intent);
					overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
				}
				else
				{
					MetrixActivityHelper.startNewActivity(this,BusinessLeadContactList.class);
					overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
				}
			}	

			// Zoom is cleared after every branch so a stale origin cannot redirect a later Back.
			// If lastActivity is some other class, no branch matches, nothing is started and this
			// screen stays open.
			Zoom.lastActivity = null;
		}
	}
	
	/**
	 * Only the general header row is handled; taps on any other view are ignored.
	 */
	public void onExpanderClick(View view) {
		ImageView expanderIconGeneral = (ImageView)findViewById(R.id.expanderBusinessLeadContactGeneral);
		
		switch(view.getId()) {
		 	case R.id.businessLeadContactGeneralRow:
		 		if(businessLeadContactGeneralRowExpanded) {
		 			// Collapsing hides both the section and its separator row, and the icon
		 			// switches to the expand arrow.
		 			collapse(findViewById(R.id.business_lead_contact_detail__section_1));
		 			collapse(findViewById(R.id.tblrowSeperator1));
					expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);
		 		}
		 		else {
		 			expand(findViewById(R.id.business_lead_contact_detail__section_1));
		 			expand(findViewById(R.id.tblrowSeperator1));
					expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);		 			
		 		}
		 		// The flag is flipped after the views change, so the next tap reverses this one.
		 		businessLeadContactGeneralRowExpanded = !businessLeadContactGeneralRowExpanded;
		 		break;
		 	default:
    			break;			
		}
	}
}
