/*
 * Lets the user correct the stored values of a record whose outgoing message failed, then queues
 * that message again. onCreate reads the message id, log id, table name and error text from the
 * intent and uses the error as the title. generateView then builds one input row per public
 * attribute from the row in the table's "_LOG" counterpart. Each input's column, original value
 * and data view are recorded in correctErrorViewObjectList. The accept action writes changed
 * values to both the base row and the log row and sets the message status to READY; cancel just
 * closes.
 */
package com.draterio.fndmob.android.system;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DataObjectDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixLookupColumnDef;
import com.dorravo.architecture.metadata.MetrixLookupDef;
import com.dorravo.architecture.services.MessageHandler;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;

public class CorrectErrorMessage extends IfsActivity {
	
	/**
	 * Filled once by generateView in attribute order and read by onAcceptAction to collect edits.
	 */
	ArrayList<CorrectErrorViewObject> correctErrorViewObjectList;
	int messageId;
	int logId;
	String tableName;
	String errorMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.correct_error_message);
		
        // Without extras, both ids stay 0 and the table name stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            messageId = extras.getInt("MESSAGE_ID");
            logId = extras.getInt("LOG_ID");
            tableName = extras.getString("TABLE_NAME");
            errorMessage = extras.getString("ERROR_MESSAGE");
        }
        
        getSupportActionBar().setTitle(errorMessage);
        
        correctErrorViewObjectList = new ArrayList<CorrectErrorViewObject>();
        generateView();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The accept and cancel items are dispatched in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_accept_reject, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.action_accept) {
            onAcceptAction();
        } else if (item.getItemId() == R.id.action_cancel) {
            onCancelAction();
        } else {
            // Any other item, such as home, goes to the superclass, whose return value is passed
            // on.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	private void onAcceptAction() {
		
		ArrayList<DataField> dataFieldList = new ArrayList<DataField>();
		String newValue;
		
		for (CorrectErrorViewObject correctErrorViewObject : correctErrorViewObjectList) {
			// Reset for each field, so a failed read leaves "" and that field is skipped.
			newValue = "";
			try {
				newValue = MetrixControlAssistant.getValue(correctErrorViewObject.dataView);
			} catch (Exception e) {
				LogManager.getInstance(CorrectErrorMessage.this).error(e.getMessage());
			}
			// Only non-empty values that differ from the original are written. A field cleared to
			// empty, or one whose original was null, is never written. For example, original "10"
			// edited to "12" adds DataField(column, "12").
			if (!MetrixStringHelper.isNullOrEmpty(newValue) && correctErrorViewObject.originalValue != null && !correctErrorViewObject.originalValue.equals(newValue))
				dataFieldList.add(new DataField(correctErrorViewObject.column, newValue));
		}
		
		// The base-table row is found through the metrix_row_id stored on the log row.
		String rowId = MetrixDatabaseManager.getFieldStringValue(tableName + "_LOG", "metrix_row_id", "metrix_log_id = '"+ logId +"'");
		// The same changed fields go to the base row here and to the log row next, keeping the two
		// in step.
		MetrixDatabaseManager.updateRow(tableName, dataFieldList, "metrix_row_id = '" + rowId + "'");
		
		MetrixDatabaseManager.updateRow(tableName + "_LOG", dataFieldList, "metrix_log_id = '"+ logId + "'");
		
		// The message is set to READY whether or not any field changed.
		MessageHandler.updateMessageStatus("mm_message_out", messageId, Global.MessageStatus.READY);
		
		finish();
	}

	private void onCancelAction() {
    	this.finish();        
	}
	
    private void generateView(){
    
		String originalValue;
		AttributeDefinition attr;
		LinearLayout tableLayout;
		View dataView;
		
	    tableLayout = (LinearLayout) findViewById(R.id.table_layout);

		// Selects the log row by log id; its columns supply the original values shown in the form.
		Cursor logTable = MetrixDatabaseManager.getRow(tableName + "_LOG", null, "metrix_log_id ='"+ logId + "'");
		
		// The table's attribute definitions decide which inputs appear and in what order.
		DataObjectDefinition<AttributeDefinition>  dataObjectDefinition = DatabaseDefinition.getInstance().getDataObjectDefinition(tableName);
		
	    for (AttributeDefinition attrDefinition : dataObjectDefinition.getAttributes()) {
        	
	    	attr = attrDefinition;
	    	// Non-public attributes get no input, so they can never be changed here.
	    	if (!dataObjectDefinition.isAttributePublic(attrDefinition))
	    		continue;
	    	
	    	// Each value is read from the log-table column named after the attribute.
	    	originalValue = logTable.getString(logTable.getColumnIndex(attr.getName()));
	    
	    	dataView = null;
	    	// type 15 is an enumeration attribute
	    	if (attr.getType() == 15)
	    		try {
	    			// If building the spinner throws, dataView stays null and the attribute is
	    			// skipped below.
	    			dataView = this.getNewSpinnerView(originalValue, ((EntityDefinition.EnumerationAttributeDefinition)attr).getEnumerationName());
				} catch (Exception e) {
					LogManager.getInstance(CorrectErrorMessage.this).error(e.getMessage());
				}
	    	else
	    		dataView = this.getNewTextView(originalValue);
	    		
	    	if (dataView == null)
	    		continue;
	    	
            // enable or disable textView boxes
	    	dataView.findViewById(R.id.data).setEnabled(attr.isUpdateable());

            // set the texts on the labels
			TextView textView = (TextView)dataView.findViewById(R.id.label);
			textView.setText(attr.getLabel());

			// Stores the inner data view rather than the row container, since
			// MetrixControlAssistant.getValue reads it on accept.
			CorrectErrorViewObject v = new CorrectErrorViewObject(attr.getName(), originalValue, dataView.findViewById(R.id.data));
			this.correctErrorViewObjectList.add(v);

			tableLayout.addView(dataView);
		}
		
	    // Closed only after every attribute is read, because the loop reads this cursor.
	    logTable.close();
    }
    
	/**
	 * Preselects the entry whose spinnerValue equals the original. With values A, B, C, an
	 * original of "B" selects index 1. An original of "Z" runs the index to 3, which equals the
	 * size, so it resets to 0. An empty original leaves index 0.
	 */
	private View getNewSpinnerView(String originalValue, String enumeration) {
    	
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View child = vi.inflate(R.layout.spinner_view_correct_error_message, null);
        final Spinner data = (Spinner) child.findViewById(R.id.data);
    	int index = 0;
    	
    	String enumValue = originalValue;
    	
    	ArrayList<SpinnerKeyValuePair> spinnerKeyValuePairs = IfsEnumeration.getSpinnerList(enumeration);
		
    	if(!MetrixStringHelper.isNullOrEmpty(enumValue)) {
			
			for (SpinnerKeyValuePair pair : spinnerKeyValuePairs) {
				
				if(pair.spinnerValue.equals(enumValue))
					break;
				index++;
			}
			if (index == spinnerKeyValuePairs.size())
				index = 0;
		}
    	
        MetrixControlAssistant.populateSpinnerFromPair(this, data, spinnerKeyValuePairs);    	
        data.setSelection(index);
        return child;
    }

    /**
     * Builds an editable field that opens a lookup on tap, filled from the table derived from
     * luRef.
     */
    private View getNewLovView(String originalValue, final String luRef)
    {
    	
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View child = vi.inflate(R.layout.lov_view_correct_error_message, null);
    	final ViewGroup lovView = (ViewGroup) child.findViewById(R.id.lov_view);
    	final EditText data = (EditText) child.findViewById(R.id.data);
    		
        data.setText(originalValue);

        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            	// The reference is converted with toLowercaseUnderscore before it is used as both
            	// the lookup table and the entity name in the metadata query.
            	String lovTable = MetrixStringHelper.toLowercaseUnderscore(luRef);
            	
                MetrixLookupDef lookupDef = new MetrixLookupDef(lovTable);
                
                // The lookup returns the entity's primary-key attribute, as found in
                // entity_attribute_meta, into the data field.
                String primaryKey = MetrixDatabaseManager.getFieldStringValue("entity_attribute_meta", "attribute_name", "entity ='"+ lovTable +"' AND primary_key = 'true'");
                
                lookupDef.columnNames.add(new MetrixLookupColumnDef(primaryKey, R.id.data));
                invokeLookup(lookupDef, lovView);
            }
        });
        return child;
    }

    private View getNewTextView(String originalValue)
    {	
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View child = vi.inflate(R.layout.text_view_correct_error_message, null);
        final EditText data = (EditText) child.findViewById(R.id.data);
    	
        data.setText(originalValue);
        return child;
    }
    
    /**
     * The lookup definition and parent layout go through the shared public cache under fixed keys,
     * not intent extras. The result returns under request code GET_LOOKUP_RESULT.
     */
    private void invokeLookup(MetrixLookupDef lookupDef, ViewGroup lovView) {
        Intent lookupIntent = MetrixActivityHelper.createActivityIntent(this,Lookup.class);
        MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
        MetrixPublicCache.instance.addItem("lookupParentLayout", lovView);
        startActivityForResult(lookupIntent, MobileGlobal.GET_LOOKUP_RESULT);
    }
    
    /**
     * Holds one form input: the column to write, the value loaded from the log row, and the view
     * read on accept.
     */
    public class CorrectErrorViewObject { 
    	
    	public String column;
    	public String originalValue;
    	public View dataView;

    	 public CorrectErrorViewObject(String column, String originalValue, View changedField) {
    		 this.column = column;
    		 this.originalValue = originalValue;
    		 this.dataView = changedField;
    	 }
    	}
}
