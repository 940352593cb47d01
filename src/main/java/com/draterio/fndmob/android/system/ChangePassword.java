/*
 * Shows a change-password form and submits it. onCreate makes this activity the click listener for
 * the save and cancel buttons and keeps the directory id passed by the caller. On save, onClick
 * checks the three fields in order and shows a toast for the first one that fails. When all checks
 * pass, it calls Authenticator.doLoginAndChangePassword and passes the outcome to
 * handleLoginResult. That method either shows a message or starts the application's initial
 * activity and closes this one.
 */
package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

public class ChangePassword extends Activity implements View.OnClickListener {
	
    /**
     * Intent extra key under which callers pass the directory id that onCreate reads.
     */
    public static final String DIRECTORY_ID = "DIRECTORY_ID";
	
	EditText oldPasswordEditText;
	EditText newPasswordEditText;
	EditText confirmPasswordEditText;
	Button saveButton;
	Button cancelButton;
	EditText directoryIdEditText;
		
	private String directoryId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

		saveButton = (Button)findViewById(R.id.save);
		cancelButton = (Button)findViewById(R.id.cancel);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Null when the launching intent lacks the extra; the value is passed unchanged to the
		// authenticator on save.
		directoryId = getIntent().getStringExtra(DIRECTORY_ID);
    }

	@Override
	public void onClick(View v) {
		
		// The three fields are looked up on every click, not in onCreate, so these members stay
		// null until the first click.
		oldPasswordEditText = (EditText) findViewById(R.id.oldPassword);
		newPasswordEditText = (EditText) findViewById(R.id.newPassword);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmPassword);

		int id = v.getId();
		
		if (id == R.id.save) {
			
			// Checks run in order: old, new, confirm, then match, and only the first failure is
			// reported. For example, with old filled, new "abc" and confirm "abd", only "New
			// passwords do not match." appears.
			if (MetrixStringHelper.isNullOrEmpty(oldPasswordEditText.getText().toString()))
			{
				Toast.makeText( 
	    				getBaseContext(), 
	    				"Please enter the old password.", 
	    				Toast.LENGTH_LONG).show();				
			}
			else if (MetrixStringHelper.isNullOrEmpty(newPasswordEditText.getText().toString()))
			{
				Toast.makeText( 
	    				getBaseContext(), 
	    				"Please enter the new password.", 
	    				Toast.LENGTH_LONG).show();				
			}
			else if (MetrixStringHelper.isNullOrEmpty(confirmPasswordEditText.getText().toString()))
			{
				Toast.makeText( 
	    				getBaseContext(), 
	    				"Please confirm the new password.", 
	    				Toast.LENGTH_LONG).show();				
			}
			else if (!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString()))
			{
				Toast.makeText( 
	    				getBaseContext(), 
	    				"New passwords do not match.", 
	    				Toast.LENGTH_LONG).show();
			}
			else
			{
				try {

		    		// Runs synchronously inside the click handler; any exception lands in the
		    		// catch below, which shows its message as a toast.
		    		Authenticator.LoginResult result = Authenticator.doLoginAndChangePassword(this, directoryId, oldPasswordEditText.getText().toString(), newPasswordEditText.getText().toString());
		    		handleLoginResult(result);
				} 
				catch (Exception ex) {
					
					Log.e("ChangePassword ", ex.getMessage() + " " + ex.getStackTrace());
					
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.cancel) {
			finish();
		}
	}
	
    private void handleLoginResult(Authenticator.LoginResult result) {
        
		// A result other than the three cases below falls through with no feedback and leaves the
		// activity open.
		switch (result) {
		
		case REQUIRES_ACTIVATION:
			Toast.makeText( 
					getBaseContext(), 
    				"This user is not authorized for this device. If you wish to authorize this user, please re-activate Metrix Mobile Android.", 
    				Toast.LENGTH_LONG).show();
			break;
			
		case INVALID_USER_OR_PASSWORD:
			Toast.makeText( 
		    		getBaseContext(), 
		    		"The user name or password you entered is incorrect.", 
		    		Toast.LENGTH_LONG).show();
			break;
			
		case SUCCESS:
    		// Relies on the application context being a MobileApplication; any other type makes
    		// this cast throw.
    		Intent intent = ((MobileApplication) getApplicationContext()).getInitialActivityIntent(this);
    		MetrixActivityHelper.startNewActivityAndFinish(this, intent);
			break;
		}
    }	
	
}
