/*
 * Serves as the base for CRM edit screens: onCreate builds the helper, sets the layout that a
 * subclass names, turns on the Up arrow and then lets the subclass fill the layout. Back, Up and
 * Cancel all leave through onCancelAction, but when anyOnStartValuesChanged reports true they
 * first show a confirm dialog whose OK button does the cancel. Accept goes straight to
 * onAcceptAction. Shared helpers clear every input in a row layout and mark empty mandatory fields
 * in red.
 */
package com.draterio.crm.crmcompanion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.designer.DesignerCheckBox;
import com.draterio.fndmob.android.designer.DesignerEditField;
import com.draterio.fndmob.android.designer.DesignerRow;
import com.draterio.fndmob.android.designer.DesignerSpinnerField;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixStringHelper;

public abstract class CrmObjectUpdate extends CustomizableActivity {

	protected CrmCompanionUtils crmCompanion;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
        // Created before initializeLayout runs, so subclasses can use it while building their
        // layout.
        crmCompanion = new CrmCompanionUtils();
        
		setContentView(getLayoutResourceId());
		
  		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Runs last, after setContentView, so the subclass can look up its views by id.
		initializeLayout();
	}

	protected abstract void initializeLayout();

	protected abstract int getLayoutResourceId();

	@Override
	protected boolean isDataEditable() {
		// Every screen built on this class is editable unless a subclass overrides this.
		return true;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Puts the title on the support action bar instead of the activity's own title.
		getSupportActionBar().setTitle(title);
	}
	
  	public void onCloseAction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.action_close_prompt)
				.setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
				.setNegativeButton(R.string.action_cancel_dialog, dialogClickListener)
				.show();
	}
	
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
		public void onClick(DialogInterface dialog, int which) {
            // Only OK acts, by cancelling the edit; the Cancel button just closes the dialog and
            // leaves the user on the screen.
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
            	onCancelAction();
                break;
            }
        }
    };
	
    @Override
    public void onBackPressed() {
		// In design mode the changed-values check is skipped and the normal back behaviour
		// applies.
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
	        if(anyOnStartValuesChanged()) {
	        	onCloseAction();
	        } else {
	        	onCancelAction();
	        }
		}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_accept_reject, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
			// The Up button and Cancel use the same changed-values check as the back key.
			case android.R.id.home:				
			case R.id.action_cancel:
                if(anyOnStartValuesChanged()) {
            		onCloseAction();
                } else {
                	onCancelAction();
                }
                handled = true;
                break;
			case R.id.action_accept:
				onAcceptAction();
                handled = true;
                break;
			default:
				// Any other item is handed to the base activity, whose result is returned.
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	protected abstract void onAcceptAction();
	protected abstract void onCancelAction();	
	
	/**
	 * Resets every input one level inside each row of the layout: edit fields to null text,
	 * spinners to their first entry and check boxes to unchecked, while other views are left
	 * alone. Every direct child of the layout must be a DesignerRow, since each one is cast
	 * without a check.
	 */
	public void setFieldsNull(int layoutId) 
	{
		DesignerEditField DesignerEditField;
		DesignerSpinnerField DesignerSpinnerField;
		DesignerCheckBox DesignerCheckBox;
		LinearLayout addressLayout = (LinearLayout)findViewById(layoutId);

		for(int i = 0; i < addressLayout.getChildCount(); i++) 
		{
			for(int j = 0; j < ((DesignerRow)addressLayout.getChildAt(i)).getChildCount(); j++) 
			{
				if(((DesignerRow)addressLayout.getChildAt(i)).getChildAt(j) instanceof DesignerEditField) 
				{
					DesignerEditField = (DesignerEditField)((DesignerRow)addressLayout.getChildAt(i)).getChildAt(j);
					DesignerEditField.setText(null);
				} else if(((DesignerRow)addressLayout.getChildAt(i)).getChildAt(j) instanceof DesignerSpinnerField) 
				{
					DesignerSpinnerField = (DesignerSpinnerField)((DesignerRow)addressLayout.getChildAt(i)).getChildAt(j);
					DesignerSpinnerField.setSelection(0);
				} else if(((DesignerRow)addressLayout.getChildAt(i)).getChildAt(j) instanceof DesignerCheckBox) 
				{
					DesignerCheckBox = (DesignerCheckBox)((DesignerRow)addressLayout.getChildAt(i)).getChildAt(j);
					DesignerCheckBox.setChecked(false);
				}
			}

		}
	}
	
	/**
	 * Check for mandatory fields and mark the empty ones in red.
	 * @return true if there are mandatory fields left to set, false if all mandatory fields are set
	 */
	public boolean checkRequiredFields(MetrixFormDef metrixFormDef, ViewGroup layout)  {
		boolean isRequiredFiledsLeft = false;
		View MandatoryView;
		for (MetrixTableDef tableWrapper : metrixFormDef.tables) {
	        for (MetrixColumnDef columnWrapper : tableWrapper.columns) {
	        	// Every required column is checked, not just up to the first empty one, so all
	        	// missing fields get marked in one pass.
	        	if ( columnWrapper.isEntryRequired() ) {
	        		String value = MetrixControlAssistant.getValue(columnWrapper, layout);
	        		if (MetrixStringHelper.isNullOrEmpty(value)) {// Mandatory field has no value
	        			// The view is looked up in the whole activity by the column id, not within
	        			// the layout argument.
	        			MandatoryView = findViewById(columnWrapper.id);// EditText or Spinner
	        			// For an empty EditText the hint is what shows, so the hint colour is
	        			// changed; for a Spinner the text of the selected item view is coloured
	        			// instead.
	        			if (MandatoryView instanceof EditText) {
	        				((EditText)MandatoryView).setHintTextColor(getResources().getColor(R.color.IFSRed));
	        			} else if (MandatoryView instanceof Spinner) {
	        				((TextView)((Spinner)MandatoryView).getSelectedView()).setTextColor(getResources().getColor(R.color.IFSRed));
	        			}
	        			isRequiredFiledsLeft = true;
	        		} 
	        	}
	        }
	    }
		return isRequiredFiledsLeft;
	}
	
	public void expand(View v) {
		v.setVisibility(View.VISIBLE);
	}

	public void collapse(View v) {
		// GONE is used rather than INVISIBLE, so a collapsed view takes up no space in the layout.
		v.setVisibility(View.GONE);
	}
}
