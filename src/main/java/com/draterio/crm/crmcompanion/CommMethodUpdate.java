/*
 * Screen for creating or editing one communication method row in the comm_method table for a
 * person. defineForm reads the customer_id, identity and guid keys and builds either an update
 * form bound to an existing row or an insert form, depending on the static isNew flag. The method
 * spinner's listener changes the value field's keyboard to suit the chosen method code. Accepting
 * saves through MetrixUpdateManager only when values changed; both accept and cancel then close
 * this screen and reopen lastActivity with the person, customer and guid keys. The static isNew
 * and lastActivity are read here and must be set before this screen starts.
 */
package com.draterio.crm.crmcompanion;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.fndmob.android.designer.DesignerSpinnerField;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;

public class CommMethodUpdate extends CrmObjectUpdate {
	/**
	 * Static, so shared by every instance: copied into nextActivity in onCreate and used as the
	 * class to reopen in onCancelAction.
	 */
	public static Class lastActivity = null;

	private EditText mCommMethodValue;
	private DesignerSpinnerField mCommMethodId;
	
	private String mCustomerId;
	private String mPersonId;
	private String mGuid;
	/**
	 * Selects insert or update in defineForm and whether identity and party type are filled in on
	 * accept; nothing here resets it, so it keeps its value for later openings.
	 */
	public static boolean isNew = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate; this is the activity MetrixUpdateManager.update receives on
		// accept.
		nextActivity = lastActivity;
	}
	
	@Override
	protected int getLayoutResourceId() {
        return R.layout.comm_method_update;
    }

	@Override
	protected void initializeLayout() {
		mCommMethodValue = (EditText) findViewById(R.id.comm_method__value);
		mCommMethodId = (DesignerSpinnerField) findViewById(R.id.comm_method__method_id);
		mCommMethodId.getSelectedItem();
		mCommMethodId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				parent.getItemAtPosition(pos);
				
				// The pair's spinnerValue is the method code: "PHONE", "MOBILE" or "FAX" gives a
				// phone keypad, "E_MAIL" an email text keyboard, any other code plain text.
				SpinnerKeyValuePair kvp = (SpinnerKeyValuePair) mCommMethodId.getSelectedItem();
				if (kvp.spinnerValue.equals("PHONE") || kvp.spinnerValue.equals("MOBILE") || kvp.spinnerValue.equals("FAX"))
					mCommMethodValue.setInputType(InputType.TYPE_CLASS_PHONE);
				else if (kvp.spinnerValue.equals("E_MAIL"))
					mCommMethodValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				else
					mCommMethodValue.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();		
		setTitle("Comm. Method");
	}

	@Override
	protected void onAcceptAction() {
		// Nothing is saved when no field differs from its value at start, but the screen still
		// closes through onCancelAction below.
		if(anyOnStartValuesChanged()) {
			if (isNew) {
			// For a new row the identity and party_type views are filled before saving because the
			// insert form binds those columns to them; identity comes from the "identity" key and
			// party type is always PERSON.
			TextView tvIdentity = (TextView) findViewById(R.id.comm_method__identity);
			tvIdentity.setText(mPersonId);			
			TextView tvPartyType = (TextView) findViewById(R.id.comm_method__party_type);
			tvPartyType.setText("PERSON");
			}
			
			MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("comm_method", "identity");
			MetrixUpdateManager.update(this, mLayout, mFormDef, transactionInfo, false, nextActivity, true, getDisplayText(R.string.CommMethod));
			Toast.makeText(this, getString(R.string.comm_method_saved), Toast.LENGTH_SHORT).show();				
		}
		// Runs on both the saved and the unchanged path, so accepting always navigates back.
		onCancelAction();
	}

	@Override
	protected void onCancelAction() {

		this.finish();
		// The same three keys go into the intent, the current keys of customer_info_contact_comm
		// and filter entries in the public cache, the same way ContactList passes them when a row
		// is tapped.
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("person_id", mPersonId);
		keys.put("customer_id", mCustomerId);
		keys.put("guid", mGuid);
		
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "person_id", mPersonId);
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "customer_id", mCustomerId);
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "guid", mGuid);
		
		MetrixPublicCache.instance.addItem("person_id_Filter", "person_id");
		MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
		MetrixPublicCache.instance.addItem("guid_Filter", "guid");
		
		Intent intent = MetrixActivityHelper.createActivityIntent(this, lastActivity, MetrixTransactionTypes.UPDATE, keys);		
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
	}

	@Override
	protected void defineForm() {
		ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();
	
		mCustomerId = (String) mActivityDef.Keys.get("customer_id");		
		// The person id is taken from the "identity" key, not from a person_id key.
		mPersonId = (String) mActivityDef.Keys.get("identity");
		mGuid = (String) mActivityDef.Keys.get("guid");
		
		MetrixTableDef commMethodTableDef = null;
		if (!isNew) {
			commMethodTableDef = new MetrixTableDef("comm_method", mActivityDef.TransactionType);
			// Existing rows are selected by comm_id, identity and party_type; String.valueOf turns
			// a missing key into the text "null".
			commMethodTableDef.constraints.add(new MetrixConstraintDef("comm_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("comm_id")), String.class));
			commMethodTableDef.constraints.add(new MetrixConstraintDef("identity", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("identity")), String.class));
			commMethodTableDef.constraints.add(new MetrixConstraintDef("party_type", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys.get("party_type")), String.class));
			// The row id column is only part of the update form.
			commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__metrix_row_id, "metrix_row_id", false,
					double.class, getDisplayText(R.string.MetrixRowId)));
		} else {
			// Insert form: no constraints, so the new row takes its key values from the bound
			// views.
			commMethodTableDef = new MetrixTableDef("comm_method", MetrixTransactionTypes.INSERT);
		}
		
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__obj_id, "obj_id", false, String.class,
				getDisplayText(R.string.ObjId)));
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__obj_version, "obj_version", false, String.class,
				getDisplayText(R.string.ObjVersion)));
		
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__comm_id, "comm_id", true,
				String.class, true, ""));
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__party_type, "party_type", true,
				String.class, true, ""));
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__identity, "identity", true,
				String.class, true, ""));		
		// Spinner choices come from the CommMethodCode enumeration; the selection drives the input
		// type listener in initializeLayout.
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__method_id, "method_id", true,
				String.class, IfsEnumeration.getSpinnerList("CommMethodCode"), getDisplayText(R.string.comm_method)));
		commMethodTableDef.columns.add(new MetrixColumnDef(R.id.comm_method__value, "value", true, String.class,
				getDisplayText(R.string.Value)));
		tableDefs.add(commMethodTableDef);
		
		mFormDef = new MetrixFormDef(tableDefs);
	}
}
