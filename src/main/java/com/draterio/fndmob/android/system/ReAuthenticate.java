/*
 * Screen that asks an already activated user to re-enter their password, then checks it with
 * Authenticator.changePassword. onCreate either redirects to ActivateDevice or builds the form and
 * shows any error passed in the "ERROR" extra. Sign in shows a blocking progress dialog and runs
 * the check on a worker thread. A returned result is posted back to handleLoginResult on the UI
 * thread, while an exception ends in an error dialog. The worker thread reads resetUrl, filled in
 * onCreate, and the progressDialog created in onClick.
 */
package com.draterio.fndmob.android.system;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.MobileApplicationParamAccessor;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixUIHelper;
import com.dorravo.architecture.utilities.SettingsHelper;

public class ReAuthenticate extends AppCompatActivity implements View.OnClickListener
{
	private ProgressDialog progressDialog;
	private EditText mPassword;
	private CheckBox mShowPassword;
	private Button loginButton;
	private ViewGroup mLayout;
	private TextView errorMessage;
	/**
	 * Password reset address from the PASSWORD_RESET_URL parameter. When it is null or "*", no
	 * reset link or browser option is offered.
	 */
	private String resetUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Marks initialization as unfinished each time this screen is created, even on the
		// redirect path.
		SettingsHelper.saveBooleanSetting(this, "INIT_FINISHED", false);

		errorMessage = (TextView) findViewById(R.id.error);

		// Unactivated devices go to ActivateDevice and this activity finishes, so none of the
		// fields below are set on that path.
		if (Authenticator.requiresActivation(this))
		{
			// if not yet activated take user to activation screen
			Intent intent = MetrixActivityHelper.createActivityIntent(this, ActivateDevice.class);
			MetrixActivityHelper.startNewActivityAndFinish(this, intent);
		}
		else
		{
			try
			{
				setContentView(R.layout.re_authenticate);
				mLayout = (ViewGroup)findViewById(R.id.table_layout);

				MobileApplicationParamAccessor sysParams = MobileApplication.getParameterReader();
				resetUrl = sysParams.getStringParamValue("PASSWORD_RESET_URL");

				// set title
				TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
				if (actionBarTitle != null)
					actionBarTitle.setText(getResources().getString(R.string.ReAuthenticateTitle));

				// Reading the extras has its own guard. Any exception here, including an intent
				// with no extras, is printed and the form still loads.
				try {
					Bundle extras = getIntent().getExtras();
					String error = extras.getString("ERROR");
					if (error != null) {
						// Expired passwords get an HTML message: the formatted error, then a
						// contact line and then a reset link, each added only when its parameter
						// is set and not "*". The link text is clickable only because
						// LinkMovementMethod is set.
						if (error.contains("ERROR_PASSWORD_EXPIRED")) {
							String contact = sysParams.getStringParamValue("PASSWORD_RESET_CONTACT");
							String errorMesg = IfsHelper.formatError(error);
							String finalError = errorMesg;
							errorMessage = (TextView) findViewById(R.id.error);
							if (contact != null && !contact.equals("*")) {
								finalError += "<br> " + getResources().getString(R.string.PleaseContact) + " " + contact;
							}

							if (resetUrl != null && !resetUrl.equals("*")) {
								finalError += "<br> " + getResources().getString(R.string.ResetHere) + " " + "<a href='" + resetUrl + "'>" + getResources().getString(R.string.Here) + " </a> ";
								errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
							}
							errorMessage.setText(Html.fromHtml(finalError));
						} else {
							TextView errorMessage = (TextView) findViewById(R.id.error);
							errorMessage.setText(IfsHelper.formatError(error));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// set focus on password field
				EditText password = (EditText) findViewById(R.id.password);
				password.requestFocus();

				loginButton = (Button) findViewById(R.id.signIn);
				loginButton.setOnClickListener(this);

			}
			catch (SQLException sqlE)
			{
				MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, sqlE.getMessage());
				sqlE.printStackTrace();
			}

			mPassword = (EditText) findViewById(R.id.password);
			mShowPassword = (CheckBox) findViewById(R.id.showPassword);
			mShowPassword.setOnClickListener(this);
			mShowPassword.setChecked(false);

			// auto logon
			if ( getResources().getBoolean(R.bool.DEBUG_AutomaticLogon))
				onClick(loginButton);			
		}		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never returns to earlier screens. The whole task goes to the background, and
		// returning true stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// move task to back so back behaves like the home button.
			moveTaskToBack(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		try
		{
			// Fills the version line on every start. A missing resource is reported in a dialog
			// instead of crashing.
			TextView versionInfo = (TextView) findViewById(R.id.re_authenticate_app_version);
			versionInfo.setText(getResources().getString(R.string.app_version, MetrixApplicationAssistant.getAppVersion(this)));
		}
		catch (Resources.NotFoundException resE)
		{
			MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, resE.getMessage());
			resE.printStackTrace();
		}

	}	
	@Override
	public void onClick(View v)
	{
		try
		{
			int id = v.getId();
			if (id == R.id.signIn)
			{
				// show progress dialog
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.ReAuthenticateProgress), true, false);
                // Trimmed, so leading and trailing spaces are never sent. It is captured as a
                // final local for the Runnable.
                final String password = MetrixControlAssistant.getValue(R.id.password, mLayout).trim();
                // The check runs on a named worker thread so the UI thread is not blocked while it
                // runs.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reAuthenticate(progressDialog, password);
                    }
                }, "ReAuthenticationThread").start();
			}
			else if (id == R.id.cancel)
			{
				this.finish();
			}
			else if (id == R.id.showPassword)
			{
				if(mShowPassword.isChecked()) {
					// A null transformation shows the text plainly, and unchecking the box
					// restores masking.
					mPassword.setTransformationMethod(null);
				} else {
					mPassword.setTransformationMethod(new PasswordTransformationMethod());
				}				
			}
		}
		catch (Exception e)
		{
			MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, e.getMessage());
			e.printStackTrace();
		}
	}	
	
	private void reAuthenticate(ProgressDialog progressDialog, String password)
	{
		try
		{
            // handleLoginResult is posted to the UI thread because it shows toasts and starts
            // activities. The dialog is dismissed on both the normal and the exception path.
            final Authenticator.LoginResult loginResult = Authenticator.changePassword(ReAuthenticate.this, password);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleLoginResult(loginResult);
				}
			});
            if(progressDialog != null)
			{
                progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
            if(progressDialog != null)
			{
                progressDialog.dismiss();
			}
			MobileApplicationParamAccessor sysParams = MobileApplication.getParameterReader();
			String contact = sysParams.getStringParamValue("PASSWORD_RESET_CONTACT");
			// The "ERROR_PASSWORD_EXPIRED:" prefix is stripped before formatting, and a configured
			// contact takes priority over the reset URL. For example, with a contact set,
			// "ERROR_PASSWORD_EXPIRED:Expired" becomes formatted "Expired" plus ", " and the
			// PleaseContact text with the contact.
			if(e.getMessage() != null && e.getMessage().contains("ERROR_PASSWORD_EXPIRED"))
			{
                String errorMesg = IfsHelper.formatError(e.getMessage().replace("ERROR_PASSWORD_EXPIRED:",""));
				if(contact != null && !contact.equals("*"))
				{
                    errorMesg += ", " + getResources().getString(R.string.PleaseContact) + " " + contact;
					MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, errorMesg);
				}
				else if(resetUrl != null && !resetUrl.equals("*"))
				{
					// With no usable contact but a reset URL, the dialog is given an ACTION_VIEW
					// intent so the address can be opened in a browser.
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resetUrl));
					errorMesg += ", " + getResources().getString(R.string.PleaseReset);
					MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, browserIntent, errorMesg);
				}
				else
				{
					MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, errorMesg);
				}
			}
			else
			{
                MetrixUIHelper.showErrorDialogOnGuiThread(ReAuthenticate.this, IfsHelper.formatError(e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}
	}
	private void handleLoginResult(Authenticator.LoginResult loginResult)
	{
		// Only SUCCESS leaves this screen, replacing it with the application's initial activity.
		// The listed failures show a toast and keep the form open, and any result not listed does
		// nothing.
		switch (loginResult)
		{
			case REQUIRES_ACTIVATION:			
				Toast.makeText(this.getBaseContext(), "This user is not authorized for this device. If you wish to authorize this user, please re-activate.", Toast.LENGTH_LONG).show();
				break;				
			case PASSWORD_EXPIRED:
				Toast.makeText(this.getBaseContext(), "Your password is expired. Please update it.", Toast.LENGTH_LONG).show();
				break;

			case INVALID_USER_OR_PASSWORD:
				Toast.makeText(this.getBaseContext(), "The password you entered is incorrect.", Toast.LENGTH_LONG).show();
				break;

			case SUCCESS:
				Intent intent = ((MobileApplication)getApplicationContext()).getInitialActivityIntent(this);
				MetrixActivityHelper.startNewActivityAndFinish(this, intent);
				break;
		}

	}
}
