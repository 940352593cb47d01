/*
 * Builds the application settings screen, where the service address, push setting, sync interval
 * and log level are shown and any change is saved through SettingsHelper as soon as it is made.
 * onCreate fills the controls, and setControls loads the spinner items and their saved values.
 * Change listeners are attached only when the ALLOW_ADMIN_EDITS_IN_MOBILE parameter is not "N".
 * onClick sends each button to a handler: emailing the log, emailing the outgoing message queue as
 * a text file, reinitializing after a confirmation dialog, or opening the password reset page
 * while signing out. The two dialog fields are shared between the handlers and onStop.
 */
package com.draterio.fndmob.android.system;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.draterio.fndmob.android.global.IfsImportantInformation;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.touchapps.services.IfsMessageHandler;
import com.draterio.fndmob.android.touchapps.services.IfsMessageOut;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixAttachmentManager;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;
import com.dorravo.architecture.utilities.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

/**
 * Applications Settings activity
 * 
 */
public class ApplicationSettings extends IfsActivity implements View.OnClickListener {
	private static final String TAG = ApplicationSettings.class.getSimpleName();
	private Button mInitButton;
	private Button mReset;
	private Button mSendMessagesButton;
	private Button mSendLogButton;
	private EditText mServiceAddress;
	private Spinner mSyncInterval;
	private Spinner mLogLevel;
	private CheckBox mPushEnabledCheckBox;
	/**
	 * Confirmation dialog created by InitNow; onStop dismisses it if it exists.
	 */
	private AlertDialog mInitAlert;
	/**
	 * Password reset dialog created by ResetNow; the initialization path dismisses it before
	 * starting initialization.
	 */
	private AlertDialog mPaswordAlert;
	/**
	 * Read in onCreate and later opened by the reset dialog's browser intent.
	 */
	private String resetUrl = "";
	/**
	 * False only when the parameter equals "N" in any case; a null or any other value allows
	 * edits.
	 */
	private boolean updateAllowed;

	/**
	 * Creates Application Settings
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.application_settings);

		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		mServiceAddress = (EditText) findViewById(R.id.appsetting__service_address);
		mSyncInterval = (Spinner) findViewById(R.id.appsetting__sync_interval);
		mLogLevel = (Spinner) findViewById(R.id.appsetting__logLevel);
		mPushEnabledCheckBox = (CheckBox) findViewById(R.id.pushEnabled);
		mSendLogButton = (Button) findViewById(R.id.sendLog);
		mSendMessagesButton = (Button) findViewById(R.id.sendOutMessages);
		mReset = (Button) findViewById(R.id.Reset);
		mInitButton = (Button) findViewById(R.id.Init);
		resetUrl = MobileApplication.getParameterReader().getStringParamValue("PASSWORD_RESET_URL");

        // The Reset button is hidden for a null, empty, "*" or invalid URL, so ResetNow can only
        // be reached with a URL that passed these checks.
        if (resetUrl == null || resetUrl.isEmpty() || resetUrl.equals("*") || !IfsHelper.isValidUrl(resetUrl)) {
            mReset.setVisibility(View.GONE);
        }

		String updateAllowedString = MobileApplication.getParameterReader().getStringParamValue("ALLOW_ADMIN_EDITS_IN_MOBILE");

		// For example "n" gives false, while null gives true because "N".equalsIgnoreCase(null) is
		// false.
		updateAllowed = !"N".equalsIgnoreCase(updateAllowedString);

		if (SettingsHelper.getPushEnabled(this)) {
			// The box is checked before its listener is attached at the line below, so showing the
			// saved state neither saves it again nor re-registers for push.
			mPushEnabledCheckBox.setChecked(true);
		}

		mServiceAddress.setText(SettingsHelper.getServiceAddress(this));

		// The spinner adapters and saved selections are set before any selection listener is
		// attached below.
		setControls();
		// Without edit rights the log level spinner stays enabled, but it gets no listener, so
		// choices made in it are not saved.
		if (!updateAllowed) {
			// If Admin Edits are not allowed, the following should be disabled
			Toast.makeText(this, getString(R.string.ChangesNotAllowed), Toast.LENGTH_LONG).show();
			mPushEnabledCheckBox.setEnabled(false);
			mSyncInterval.setEnabled(false);
			mServiceAddress.setEnabled(false);
		} else {
			mPushEnabledCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SettingsHelper.savePushEnabled(ApplicationSettings.this, isChecked);
					// Registration is called for both checking and unchecking, after the new value
					// is saved.
					Notifications.registerForPushNotifications(ApplicationSettings.this, getString(R.string.push_sender_id));
				}
			});

			mSyncInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Starts from the saved interval so that a value that does not parse keeps the
					// current setting.
					int seconds = SettingsHelper.getSyncInterval(ApplicationSettings.this);
					try {
						seconds = Integer.parseInt(((SpinnerKeyValuePair) parent.getSelectedItem()).spinnerValue);
					} catch (NumberFormatException e) {
					}
					// Check sync interval times
					IfsImportantInformation.reset((ViewGroup) findViewById(android.R.id.content));
					// The values are seconds, so 300 (five minutes) shows the warning and 600 does
					// not.
					if (seconds < 600) {
						IfsImportantInformation.add((ViewGroup) findViewById(android.R.id.content), getString(R.string.SynclevelWarning));
					}

					SettingsHelper.saveSyncInterval(ApplicationSettings.this, seconds);
					// Scheduled sync is started again only after the new interval has been saved.
					SyncManager.startScheduledSync(ApplicationSettings.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			mLogLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The value is a LogManager.Level name (INFO or DEBUG) from setControls, so
					// valueOf succeeds for these items.
					String logLevel = ((SpinnerKeyValuePair) parent.getSelectedItem()).spinnerValue;
					SettingsHelper.saveLogLevel(ApplicationSettings.this, logLevel);
					LogManager.getInstance(ApplicationSettings.this).setLevel(LogManager.Level.valueOf(logLevel));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		// The buttons are wired whether or not admin edits are allowed.
		mSendLogButton.setOnClickListener(this);
		mSendMessagesButton.setOnClickListener(this);
		mInitButton.setOnClickListener(this);
        mReset.setOnClickListener(this);
		helpText = getResources().getString(R.string.ScreenDescriptionApplicationSettings);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.sendLog) {
			// Failures are only logged, so a failing send leaves the screen open with no further
			// handling.
			try {
				LogManager.getInstance(this).sendEmail(this);
			} catch (Exception ex) {
				LogManager.getInstance(this).error((ex.getMessage()));
			}
		} else if (id == R.id.sendOutMessages) {
			try {
				sendMessagesAsEmail();
			} catch (Exception ex) {
				LogManager.getInstance(this).error((ex.getMessage()));
			}
		} else if (id == R.id.Reset) {
            ResetNow();
		} else if (id == R.id.Init) {
			InitNow();
		}
	}

	/**
	 * Start initialization Activity
	 */
	private void InitNow() {
		// The dialog is kept in a field so that onStop can dismiss it.
		mInitAlert = new AlertDialog.Builder(ApplicationSettings.this).create();
		mInitAlert.setTitle(getString(R.string.Initialization));
		mInitAlert.setMessage(getString(R.string.InitializationWillDelete));
		mInitAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The cleanup and the navigation run on the UI thread.
				ApplicationSettings.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//When User clicks OK on the confirmation message, Stop the service
						SyncManager.stopScheduledSync(ApplicationSettings.this);

						//Delete all downloaded attachment files including overwritten attachment files
						String directory = MetrixAttachmentManager.getInstance().getAttachmentPath();
						// Scheduled sync is stopped first, so no sync runs while attachment files
						// are deleted and initialization starts.
						MetrixAttachmentManager.getInstance().deleteAttachmentFiles(directory);

						if (mPaswordAlert != null)
							mPaswordAlert.dismiss();

						// The current activity is finished and replaced by the initialization
						// flow; the true argument is passed to SyncServiceMonitor.
						MetrixActivityHelper.startNewActivityAndFinish(mCurrentActivity, SyncServiceMonitor.getInitializationIntent(ApplicationSettings.this, true));
					}
				});
			}
		});
		mInitAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choosing No only closes the dialog.
				return;
			}
		});

		mInitAlert.show();
	}

	private void ResetNow() {
		// Kept in a field so that the initialization path can dismiss it.
		mPaswordAlert = new AlertDialog.Builder(ApplicationSettings.this).create();
		mPaswordAlert.setTitle(getString(R.string.ChangePassword));
		mPaswordAlert.setMessage(getString(R.string.PasswordResetMesssage));
		mPaswordAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resetUrl));
                Intent intent = MetrixActivityHelper.createActivityIntent(mCurrentActivity, Login.class);
                // The SIGN_OUT extra asks Login to sign the user out.
                intent.putExtra("SIGN_OUT", true);
                MetrixActivityHelper.startNewActivity(mCurrentActivity, intent);
                // Login is started first and the browser second, so the reset page opens on top
                // with Login behind it, and this activity is finished.
                MetrixActivityHelper.startNewActivityAndFinish(mCurrentActivity, browserIntent);
			}
		});
		mPaswordAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		mPaswordAlert.show();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Only the initialization dialog is dismissed here.
		if (mInitAlert != null) {
			mInitAlert.dismiss();
		}
	}

	/**
	 * Set up the drop down controls.
	 */
	private void setControls() {
		// Configure Log Level spinner
		Spinner sLog = (Spinner) findViewById(R.id.appsetting__logLevel);
		// Each item pairs a display string with an enum name as its value; the order puts INFO
		// first.
		SpinnerKeyValuePair[] items = { new SpinnerKeyValuePair(getString(R.string.LogLevelBasic), LogManager.Level.INFO.name()), new SpinnerKeyValuePair(getString(R.string.LoglevelDebug), LogManager.Level.DEBUG.name()), };
		ArrayAdapter<SpinnerKeyValuePair> adapter = new ArrayAdapter<SpinnerKeyValuePair>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sLog.setAdapter(adapter);

		// Set the Log Level value
		String logLevel = SettingsHelper.getLogLevel(this);
		// The saved level is applied only when it is non-empty. An error is printed, and the
		// spinner then keeps its first item.
		if (!MetrixStringHelper.isNullOrEmpty(logLevel)) {
			try {
				MetrixControlAssistant.setValue(sLog, logLevel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Configure sync interval spinner
		items = new SpinnerKeyValuePair[] { new SpinnerKeyValuePair(getString(R.string.SyncInterval1Min), String.valueOf(60)), new SpinnerKeyValuePair(getString(R.string.SyncInterval2Min), String.valueOf(120)),
				new SpinnerKeyValuePair(getString(R.string.SyncInterval5Min), String.valueOf(300)), new SpinnerKeyValuePair(getString(R.string.SyncInterval10Min), String.valueOf(600)),
				new SpinnerKeyValuePair(getString(R.string.SyncInterval30Min), String.valueOf(1800)), new SpinnerKeyValuePair(getString(R.string.SyncInterval1Hour), String.valueOf(3600)),
				new SpinnerKeyValuePair(getString(R.string.SyncInterval2Hour), String.valueOf(7200)), new SpinnerKeyValuePair(getString(R.string.SyncInterval6Hour), String.valueOf(21600)),
				new SpinnerKeyValuePair(getString(R.string.SyncInterval12Hour), String.valueOf(43200)), new SpinnerKeyValuePair(getString(R.string.SyncInterval24Hour), String.valueOf(86400)) };
		// Interval values are in seconds and range from 60 (one minute) to 86400 (24 hours).
		adapter = new ArrayAdapter<SpinnerKeyValuePair>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSyncInterval.setAdapter(adapter);

		// Set the sync interval value
		int syncInterval = SettingsHelper.getSyncInterval(ApplicationSettings.this);
		// A saved interval of 0 skips preselection, so the first item (60) stays shown.
		if (syncInterval != 0) {
			try {
				MetrixControlAssistant.setValue(mSyncInterval, String.valueOf(syncInterval));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Check sync interval times
		if (syncInterval < 600) {
			// A saved interval below 600 seconds shows the warning, including 0 when nothing is
			// saved.
			IfsImportantInformation.add((ViewGroup) findViewById(android.R.id.content), getString(R.string.SynclevelWarning));
		}
	}

	/**
	 * Reads every row of mm_message_out, writes the rows as text to a file, and offers the file to
	 * a send chooser. Errors show a toast and are rethrown to onClick.
	 */
	private void sendMessagesAsEmail() throws Exception {
		Cursor messageOutCursor = null;
		try {
			// The recipient list holds this single empty address.
			final String emailAddress = "";

			final String[] selectCols = new String[] { "message_id", "transaction_type", "table_name",
					"metrix_log_id", "message", "status" };

			// A null selection reads all rows, ordered by message_id.
			messageOutCursor = MetrixDatabaseManager.getRows("mm_message_out",
					selectCols, null, "message_id");
			// A null or empty cursor gives the NoMessagesFound toast instead of a file.
			if (messageOutCursor != null && messageOutCursor.moveToFirst()) {
				StringBuffer data = new StringBuffer();
				while (!messageOutCursor.isAfterLast()) {
					new HashMap<String, Object>();
					IfsMessageOut message_out = new IfsMessageOut();
					// Columns are read by position, in the order of selectCols; the message column
					// is read by name in prepareMessageOutContents.
					message_out.message_id = messageOutCursor.getInt(0);
					message_out.transaction_type = messageOutCursor.getString(1);
					message_out.table_name = messageOutCursor.getString(2);
					message_out.metrix_log_id = messageOutCursor.getInt(3);

					// Fills message_out.message, either rebuilt or taken as stored.
					prepareMessageOutContents(message_out, messageOutCursor);

					// Each row becomes a MessageId, a TableName and a Body line, and the rows
					// follow one another in message_id order.
					data.append("MessageId: ").append(message_out.message_id).append("\n").append(
							"TableName: ").append(message_out.table_name).append("\nBody: ")
							.append(message_out.message).append("\n");

					messageOutCursor.moveToNext();
				}

				File file = createMessageFile("messages.txt", data.toString());

				// createMessageFile returns null on failure, and in that case nothing is sent.
				if (file != null) {
					// The authority string must match a FileProvider declared for the app, or
					// getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(this, "com.draterio.fndmob.android.provider", file);
					String[] mailto = { emailAddress };
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("application/zip");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailMessageDetailSubject));
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailMessageDetailText));
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					// setType is called again here, so the intent's final type is text/plain.
					sendIntent.setType("text/plain");

					//Grant permissions required to send the email, as some need 
					//explicit access if the FLAG_GRANT... has not been specified
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						// Before Lollipop, read and write access to the URI is granted to each
						// package whose activity can handle the intent.
						List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(sendIntent,PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}else{
						// From Lollipop on, the grant flags are set on the intent itself.
						sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					
					startActivity(Intent.createChooser(sendIntent, getString(R.string.EmailMessageDetailResult)));
				}
			} else {

				Toast.makeText(this, getString(R.string.NoMessagesFound), Toast.LENGTH_LONG).show();
			}

		} catch (Exception ex) {
			// The error is shown to the user and then rethrown, so onClick also logs it.
			Toast.makeText(this, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
			throw ex;
		} finally {
			if (messageOutCursor != null) {
				// The cursor is closed on every path, including an exception.
				messageOutCursor.close();
			}
		}
	}

	/**
	 * Create message file and save it to the log directory. 
	 */
	private File createMessageFile(String fileName, String data) {
		try {
			String state = Environment.getExternalStorageState();
			// Writes only when external storage is mounted; otherwise it shows a toast with the
			// storage state and returns null.
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				File root = new File(Environment.getExternalStorageDirectory(), MetrixApplicationAssistant.getApplicationLogsDirectory());
				if (!root.exists()) {
					// mkdir creates only the last directory level and its result is not checked,
					// so a failure shows up as an IOException when the stream opens.
					root.mkdir();
				}
				File zip = new File(root, fileName);

				// Passing false overwrites any earlier file of the same name.
				FileOutputStream fos = new FileOutputStream(zip.getPath(), false);
				Writer out = null;
				try {
					out = new OutputStreamWriter(fos, "UTF-8");
					out.write(data.toString());
					out.flush();
				} finally {
					// Closing the writer also closes the stream; if the writer was never created,
					// the stream is closed directly.
					if (out != null) {
						out.close();
					} else {
						fos.close();
					}
				}

				return zip;
			} else {

				Toast.makeText(this, getString(R.string.LogFileCreateError, state), Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {

			// An IOException shows a toast, and the method returns null.
			Toast.makeText(this, getString(R.string.ErrorCreateMessageFile), Toast.LENGTH_LONG).show();
		}
		return null;
	}

	private void prepareMessageOutContents(IfsMessageOut message, Cursor messageOutCursor) {

		// A PERFORM message is rebuilt from its stored JSON by adding __device_id and
		// __message_id. Other types are rebuilt from the transaction log.
		if (MetrixTransactionTypes.PERFORM.toString().equalsIgnoreCase(message.transaction_type)) {

			int messageIndex = messageOutCursor.getColumnIndex("message");
			JsonParser parser = new JsonParser();
			// The parsed value is cast to JsonObject, so stored text that is not a JSON object
			// throws. The exception reaches sendMessagesAsEmail, which shows it and rethrows it.
			JsonObject obj = (JsonObject) parser.parse(messageOutCursor.getString(messageIndex));
			obj.addProperty("__device_id", User.getUser().sequence);
			obj.addProperty("__message_id", Integer.valueOf(message.message_id));

			message.message = obj.toString();

		} else {

			// Try to recreate the message from TRANS_LOG table
			JsonObject obj = IfsMessageHandler.getMessageFromTransLogTable(message.message_id, message.transaction_type, message.table_name, message.metrix_log_id);

			// When the transaction log cannot rebuild the message, the raw message column is used
			// as the body.
			if (obj == null) {
				// use the MESSAGE column for the message body
				int messageIndex = messageOutCursor.getColumnIndex("message");
				message.message = messageOutCursor.getString(messageIndex);

			} else {
				message.message = obj.toString();

			}

		}

	}

}
