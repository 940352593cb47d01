/*
 * Runs the device activation screen: it collects directory ID, password, service URL and system
 * ID, checks runtime permissions, then authenticates against the service on a background thread.
 * Tapping Activate first requests any missing permissions; the result callback reinitialises
 * logging once storage write access is granted and then either activates or shows a dialog
 * pointing to app settings, whose buttons also activate. A successful login saves the directory ID
 * and replaces this screen with the initialization activity, while failures dismiss the progress
 * dialog and show an error. The welcome dialog state and the show-password choice are kept across
 * recreation through the saved instance state.
 */
package com.draterio.fndmob.android.system;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixUIHelper;
import com.dorravo.architecture.utilities.SettingsHelper;

public class ActivateDevice extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = ActivateDevice.class.getSimpleName();

	Button activateButton;
	private ProgressDialog progressDialog;

	private ViewGroup mLayout;

	EditText mPassword;

	// Saved instance states.
	private static final String WELCOME_DISPLAYED = "WELCOME_DISPLAYED";
	private static final String SHOW_PASSWORD = "SHOW_PASSWORD";
	/**
	 * Set true only when the user presses Continue on the welcome dialog, so a recreation before
	 * that shows the dialog again.
	 */
	private boolean mWelcomeDisplayed;
	CheckBox mShowPassword;

	// Error codes received from server.
	private static final String ERROR_PASSWORD_EXPIRED = "ERROR_PASSWORD_EXPIRED:";

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult handles only the
	 * literal 1, which matches this value.
	 */
	int PERMISSION_ALL = 1;
	/**
	 * All four must be granted for hasPermissions to pass, and a single denial routes the user
	 * through the settings dialog.
	 */
	String[] PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A null bundle or one without the key means a fresh start, so the welcome dialog is still
        // due.
        mWelcomeDisplayed = (savedInstanceState != null && savedInstanceState.containsKey(WELCOME_DISPLAYED)) ? savedInstanceState.getBoolean(WELCOME_DISPLAYED) : false;

		try {
			setContentView(R.layout.activate_device);

			mLayout = (ViewGroup) this.findViewById(R.id.table_layout);

			activateButton = (Button) this.findViewById(R.id.activate);
			activateButton.setOnClickListener(this);

			// With the debug auto-logon flag set, activation starts at once from whatever the
			// fields hold and the welcome dialog is skipped.
			if (this.getResources().getBoolean(R.bool.DEBUG_AutomaticLogon)) {
				onClick(activateButton);
			} else {
	            displayWelcome();
			}
		} catch (Exception e) {
			MetrixUIHelper.showErrorDialogOnGuiThread(this, e.getMessage());
		}

		// These lookups run after the try block, so they happen even if layout setup failed; the
		// checkbox always starts unchecked.
		mPassword = (EditText) findViewById(R.id.password);
		mShowPassword = (CheckBox) findViewById(R.id.showPassword);
		mShowPassword.setOnClickListener(this);
		mShowPassword.setChecked(false);
	}

    /**
     * Returns true when the platform is below API 23 or either argument is null; otherwise it
     * stops at the first permission not granted. An empty array also returns true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                result = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED ? true : false;
                if (!result) break;
            }

        } else {
            result = true;
        }
        return result;
    }


    /**
     * Both buttons go on to activate(), so a user who declines permissions still attempts
     * activation, and the dialog cannot be dismissed any other way.
     */
    public void AlertBuilder() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PermissionAlertBuilderTitle);
        builder.setMessage(R.string.PermissionAlertBuilderMessage);

        builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details page in system settings as a new task, then activates
                // without waiting for the user to return.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", ActivateDevice.this.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                activate();
            }
        });

        builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activate();
            }
        });

        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Logging is recreated only when storage write access is now granted; its level is
				// then set from the stored setting by a case-insensitive name match, and an
				// unmatched name leaves the level unchanged.
				if (hasPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
					LogManager.getInstance().recreateInstance();
					String logLevel = SettingsHelper.getLogLevel(this);
					for (LogManager.Level level : LogManager.Level.values()) {
						if (logLevel.compareToIgnoreCase(level.toString()) == 0) {
							LogManager.getInstance(this).setLevel(level);
						}
					}
					LogManager.getInstance(this).info("Application launched.");
				}
				// The full set is checked again instead of reading grantResults, so permissions
				// granted earlier also count.
				if (! hasPermissions(this, PERMISSIONS)) {
					AlertBuilder();
				} else {
					activate();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			TextView versionInfo = (TextView) findViewById(R.id.activate_app_version);
		    // A missing resource is reported in an error dialog instead of ending start-up with an
		    // exception.
		    versionInfo.setText(this.getResources().getString(R.string.app_version, MetrixApplicationAssistant.getAppVersion(this)));
		} catch (Resources.NotFoundException e) {
			MetrixUIHelper.showErrorDialogOnGuiThread(this, IfsHelper.formatError(e.getMessage()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps an open progress dialog from outliving the activity window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(WELCOME_DISPLAYED, mWelcomeDisplayed);
		outState.putBoolean(SHOW_PASSWORD, mShowPassword.isChecked());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		boolean showPassword = false;
		boolean savedShowPassword;
		// The masking is set from the saved flag, so the field matches the checkbox choice written
		// in onSaveInstanceState; with no saved flag the password is masked.
		if (savedInstanceState != null && savedInstanceState.containsKey(SHOW_PASSWORD)) {
			savedShowPassword = savedInstanceState.getBoolean(SHOW_PASSWORD);
			showPassword = (savedShowPassword) ? true : false;
		}
			if (showPassword) {
		        mPassword.setTransformationMethod(null);
			} else {
		        mPassword.setTransformationMethod(new PasswordTransformationMethod());
			}
	}

	private void displayWelcome() {
		if (!mWelcomeDisplayed) {

			String welcomeMessage;
            // The stored init status picks the message: when set, an earlier activation did not
            // finish.
            if (SettingsHelper.getInitStatus(this)) {
                // A previous activation was not completed.
                welcomeMessage = getString(R.string.WelcomeIncompleteActivation, getText(R.string.app_name));
            } else {
                welcomeMessage = getString(R.string.Welcome, getText(R.string.app_name));
            }

			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(ActivateDevice.this)
				.setTitle(R.string.app_name)
				.setMessage(welcomeMessage)
				.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mWelcomeDisplayed = true;
					}
				});

			Dialog dialog = dialogBuilder.create();
			dialog.show();
		}
	}

	private void activate() {
		// Indeterminate and not cancelable, so the user waits until activateDevice dismisses it.
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.Activating),
				getResources().getString(R.string.ActivateInProgress),
				true, false);

		// Field values are read and trimmed here on the UI thread, before the worker thread
		// starts.
		final String directoryId = MetrixControlAssistant.getValue(R.id.directoryId, mLayout).trim();
		final String password =MetrixControlAssistant.getValue(R.id.password, mLayout).trim();
		final String serviceUrl = MetrixControlAssistant.getValue(R.id.serviceUrl, mLayout).trim();
		final String systemId = MetrixControlAssistant.getValue(R.id.systemId, mLayout).trim();


		// The network login runs off the UI thread, and activateDevice reports errors through
		// showErrorDialogOnGuiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				activateDevice(progressDialog, directoryId, password, serviceUrl, systemId);
			}
		} , "ActivationThread").start();
	}

	@Override
	public void onClick(final View v) {
		try {
			final int id = v.getId();
			// When any permission is missing, activation waits for the permission result callback;
			// otherwise it starts at once.
			if (id == R.id.activate) {

                if (!hasPermissions(this, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
                } else {
					activate();
                }
			} else if (id == R.id.cancel) {
				this.finish();
			} else if (id == R.id.showPassword) {
				// A null transformation shows the password as typed, and a new
				// PasswordTransformationMethod masks it again.
				if (mShowPassword.isChecked()) {
			        mPassword.setTransformationMethod(null);
				} else {
			        mPassword.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		} catch (Exception e) {
			MetrixUIHelper.showErrorDialogOnGuiThread(this, IfsHelper.formatError(e.getMessage()));
		}
	}

	/**
	 * Runs on the activation thread; any exception, including the invalid-credentials case thrown
	 * below, lands in the single catch, which dismisses the progress dialog, logs the error and
	 * shows the message.
	 */
	private void activateDevice(ProgressDialog progressDialog, String directoryId, String password, String serviceUrl, String systemId) {
		try {
			// Validate user.
			Authenticator.LoginResult loginResult = Authenticator.doActivate(this, serviceUrl, systemId, directoryId, password);

			// raise exception for user if password was invalid.
			if (loginResult == Authenticator.LoginResult.INVALID_USER_OR_PASSWORD) {
				throw new Exception("A116: Invalid User Name/Password pair. Please try again.");
			}

			// Store session information.
			SettingsHelper.saveRememberMe(this, directoryId);

			// Dismiss progress bar.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Start initialization.
			MetrixActivityHelper.startNewActivityAndFinish(this, SyncServiceMonitor.getInitializationIntent(this, true));
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			String errMesg = e.getMessage();

			LogManager.getInstance().error(e);

			// Messages carrying the expired-password code get an extra sentence asking the user to
			// contact the administrator; a null message skips this check.
			if (errMesg != null && errMesg.contains(ERROR_PASSWORD_EXPIRED)) {
				// Ask the user to contact the system administrator.
				errMesg += ". " + getString(R.string.ContactSysAdmin);
			}

			// Show error message to the user.
			MetrixUIHelper.showErrorDialogOnGuiThread(this, IfsHelper.formatError(errMesg));
		}
	}
}
