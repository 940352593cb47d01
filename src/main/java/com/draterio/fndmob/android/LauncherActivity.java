package com.draterio.fndmob.android;

import android.app.Activity;
import android.os.Bundle;

import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.Login;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

/**
 * The app's entry: it goes to the initial activity when a session is already signed in, and to
 * Login otherwise (Login sends a device that is not activated on to ActivateDevice).
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IfsServices session = IfsServices.getSession();
		boolean signedIn = session != null && session.isAuthenticated()
				&& (MobileApplication.DatabaseLoaded || !MobileGlobal.getEncryptDatabase(this));
		if (signedIn)
			MetrixActivityHelper.startNewActivityAndFinish(this, ((MobileApplication) getApplication()).getInitialActivityIntent(this));
		else
			MetrixActivityHelper.startNewActivityAndFinish(this, Login.class);
	}
}
