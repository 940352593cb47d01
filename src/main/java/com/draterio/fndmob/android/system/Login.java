/*
 * Runs the sign-in screen. onCreate either sends the user to device activation or builds the form
 * and pre-fills a remembered directory id. Pressing sign-in first checks the runtime permissions
 * in PERMISSIONS; if any are missing it requests them, and onRequestPermissionsResult carries on
 * from there, showing a settings dialog when they are still denied. Each of these paths ends in
 * login(), which reads both fields, calls Authenticator.doLogin and passes the result to
 * handleLoginResult. The show-password checkbox toggles masking, and its state is kept across
 * recreation through the saved instance bundle.
 */
package com.draterio.fndmob.android.system;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.MetrixUIHelper;
import com.dorravo.architecture.utilities.SettingsHelper;

public class Login extends AppCompatActivity implements View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the checkbox state and
     * onRestoreInstanceState reads it back.
     */
    private static final String SHOW_PASSWORD = "SHOW_PASSWORD";

    CheckBox mShowPassword;
    EditText mPassword;
    CheckBox activateDeviceCheckBox;
    Button loginButton;
    Button changePasswordButton;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches the literal 1,
     * so the two values must stay equal.
     */
    int PERMISSION_ALL = 1;
    /**
     * Checked before each sign-in; hasPermissions reports false as soon as any one of these four
     * is not granted.
     */
    String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };


    /**
     * Turns an Authenticator result into a UI action, so it must run on the UI thread: login()
     * calls it directly and reAuthenticate reaches it through runOnUiThread.
     */
    private void handleLoginResult(Authenticator.LoginResult result) {

        switch (result) {
            case REQUIRES_ACTIVATION:
                Toast.makeText(getBaseContext(), getString(R.string.UserIsNotAuthorised), Toast.LENGTH_LONG).show();
                break;
            case PASSWORD_EXPIRED:
                Toast.makeText(getBaseContext(), getString(R.string.PasswordHasExpired), Toast.LENGTH_LONG).show();
                break;
            case INVALID_USER_OR_PASSWORD:
                // The password is trimmed here, the same way login() reads it, so the retry uses
                // the same value that was just rejected.
                final EditText txtPass = (EditText) findViewById(R.id.password);
                try {
                    final String password = txtPass.getText().toString().trim();
                    // Re-authentication runs off the UI thread. reAuthenticate posts its result
                    // back through runOnUiThread, and this method is then re-entered with the new
                    // result, unless that result is again an invalid user or password.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reAuthenticate(password);
                        }
                    }, "ReAuthenticationThread");

                    thread.start();

                } catch (Exception e) {
                    // If reading the field or starting the thread throws, the user sees the
                    // invalid credentials message and no retry runs.
                    Toast.makeText(getBaseContext(), getString(R.string.InvalidUserNameOrPassword), Toast.LENGTH_LONG).show();
                }
                break;
            case SUCCESS:
                final EditText txtDirectoryId = (EditText) findViewById(R.id.directoryId);

                // The directory id is stored only after a successful login, and onCreate pre-fills
                // it on later launches.
                SettingsHelper.saveRememberMe(this, txtDirectoryId.getText().toString());
                Intent intent = ((MobileApplication) getApplicationContext()).getInitialActivityIntent(this);
                MetrixActivityHelper.startNewActivityAndFinish(this, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets INIT_FINISHED and clears the security state on every creation, before the
        // activation check, so both branches start from the cleared state.
        SettingsHelper.saveBooleanSetting(this, "INIT_FINISHED", false);
        IfsMobileSecurity.getInstance().clear();
        // set up the global application - initialize anything that is required for app operation
        MobileApplication.getParameterReader();

        // When activation is needed the user is sent to ActivateDevice, and none of the form setup
        // in the else branch runs.
        if (Authenticator.requiresActivation(this)) {
            Intent intent = MetrixActivityHelper.createActivityIntent(this, ActivateDevice.class);
            MetrixActivityHelper.startNewActivityAndFinish(this, intent);
        } else {
            // set up the global application - initialize anything that is required for app operation
            MobileApplication.getParameterReader();

            try {
                setContentView(R.layout.login);
                TextView actionBarTitle = (TextView)findViewById(R.id.action_bar_title);
                if (actionBarTitle != null) {
                    actionBarTitle.setText(getString(R.string.LoginTo) + " " + getResources().getString(R.string.Ifs));
                }

                String directoryId = SettingsHelper.getRememberMe(this);
                EditText txtDirectoryId = (EditText) findViewById(R.id.directoryId);

                // With a remembered id, focus jumps to the password field, so the user only has to
                // type the password.
                if (!MetrixStringHelper.isNullOrEmpty(directoryId)) {
                    txtDirectoryId.setText(directoryId);
                    EditText logonUserId = (EditText) findViewById(R.id.password);
                    logonUserId.requestFocus();
                }

                loginButton = (Button) findViewById(R.id.signIn);
                loginButton.setOnClickListener(this);
                changePasswordButton = (Button) findViewById(R.id.changePassword);
                changePasswordButton.setOnClickListener(this);

            } catch (SQLException e) {
                // A SQLException during setup is shown in a dialog, and the password and checkbox
                // lookups below still run afterwards.
                MetrixUIHelper.showErrorDialogOnGuiThread(this, e.getMessage());
                e.printStackTrace();
            }

            mPassword = (EditText) findViewById(R.id.password);
            mShowPassword = (CheckBox) findViewById(R.id.showPassword);
            mShowPassword.setOnClickListener(this);
            mShowPassword.setChecked(false);

            // If enabled, starts the login right away with the current field values
            if (getResources().getBoolean(R.bool.DEBUG_AutomaticLogon)) {
                // Passing loginButton sends the call down the signIn branch of onClick, so the
                // permission check runs here as well.
                onClick(loginButton);
            }
        }
    }

    /**
     * Reads and trims both fields, then runs doLogin on the calling thread. A SQLException is
     * logged and shown as a toast, and handleLoginResult is not called.
     */
    private void login() {
        EditText txtDirectoryId = (EditText) findViewById(R.id.directoryId);
        EditText txtPass = (EditText) findViewById(R.id.password);

        String strDirectoryId = txtDirectoryId.getText().toString().trim();
        String strPass = txtPass.getText().toString().trim();
        try {
            Authenticator.LoginResult loginResult = Authenticator.doLogin(this, strDirectoryId, strPass, true, false);
            handleLoginResult(loginResult);
        } catch (SQLException ex) {
            Log.e("Login ", ex.getMessage() + " " + ex.getStackTrace());
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M), so older devices return true; a null context
     * or array also gives true. Otherwise the loop stops at the first permission not granted, for
     * example returning false on the fourth entry if only READ_PHONE_STATE is denied.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Both buttons end in login(), so sign-in goes ahead whether or not the permissions were
     * granted.
     */
    public void  AlertBuilder()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PermissionAlertBuilderTitle);
        builder.setMessage(R.string.PermissionAlertBuilderMessage);
        builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                // NEW_TASK opens the app details settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // login() runs right after the settings screen is launched, without waiting for
                // the user to change anything there.
                login();
            }
        });
        builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              login();
            }
        });

        // The dialog cannot be dismissed with back or an outside tap, so one of the two buttons
        // must be chosen.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1 is handled. grantResults is not read; the permissions are checked
        // again through hasPermissions.
        switch (requestCode) {
            case 1: {
                if (!hasPermissions(this, PERMISSIONS)) {
                    AlertBuilder();
                }
                else{
                    login();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back moves the whole task to the background instead of finishing, so the login screen is
        // still there when the app is reopened.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.moveTaskToBack(true);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            TextView versionInfo = (TextView) findViewById(R.id.login_app_version);
            // Fills the app_version string resource with the current version; a missing resource
            // is shown in an error dialog.
            versionInfo.setText(getResources().getString(R.string.app_version, MetrixApplicationAssistant.getAppVersion(this)));
        } catch (Resources.NotFoundException e) {
            MetrixUIHelper.showErrorDialogOnGuiThread(this, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the checkbox state is saved, which is enough to restore the masking later.
        outState.putBoolean(SHOW_PASSWORD,
                mShowPassword.isChecked());

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The password stays masked when the bundle is null or lacks the key.
        boolean showPassword = false;

        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(SHOW_PASSWORD)) {
            showPassword = savedInstanceState.getBoolean(SHOW_PASSWORD);
        }

        if (showPassword) {
            // A null transformation method shows the password as plain text;
            // PasswordTransformationMethod masks it.
            mPassword.setTransformationMethod(null);
        } else {
            mPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Re-authenticate the Metrix user.
     * @param password Re-enter password
     */
    private void reAuthenticate(String password) {
        // Runs on ReAuthenticationThread and calls Authenticator.changePassword with the
        // re-entered password. Any exception is formatted by IfsHelper and shown through the
        // GUI-thread helper, because this code is not on the UI thread.
        try {
            final Authenticator.LoginResult loginResult = Authenticator.changePassword(this, password);
            // The result shows toasts and starts activities, so it is handled on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loginResult == Authenticator.LoginResult.INVALID_USER_OR_PASSWORD) {
                        Toast.makeText(getBaseContext(), getString(R.string.InvalidUserNameOrPassword), Toast.LENGTH_LONG).show();
                    } else {
                        handleLoginResult(loginResult);
                    }
                }
            });
        } catch (Exception e) {
            MetrixUIHelper.showErrorDialogOnGuiThread(this, IfsHelper.formatError(e.getMessage()));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int viewId = v.getId();
            if (viewId == R.id.signIn) {

                if (!hasPermissions(this,  PERMISSIONS)) {
                    // The login is deferred: it runs from onRequestPermissionsResult once the user
                    // answers the permission prompt.
                    ActivityCompat.requestPermissions(this, PERMISSIONS,  PERMISSION_ALL);
                }
                else{
                    login();
                }
            } else if (viewId == R.id.changePassword) {
                Intent intent = MetrixActivityHelper.createActivityIntent(this, ChangePassword.class);
                // Passes the trimmed directory id to ChangePassword, so the user does not have to
                // type it again.
                intent.putExtra(ChangePassword.DIRECTORY_ID, ((EditText) findViewById(R.id.directoryId)).getText().toString().trim());
                MetrixActivityHelper.startNewActivity(this, intent);
            } else if (viewId == R.id.cancel) {
                finish();
            } else if (viewId == R.id.showPassword) {
                // isChecked already holds the new state when the click is delivered, so checked
                // means show the password in plain text.
                if (mShowPassword.isChecked()) {
                    mPassword.setTransformationMethod(null);
                } else {
                    mPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        } catch (Exception e) {
            MetrixUIHelper.showErrorDialogOnGuiThread(this, e.getMessage());
            e.printStackTrace();
        }
    }
}
