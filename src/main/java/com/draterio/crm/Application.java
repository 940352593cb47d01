/*
 * Provides the same sync callback, app name, protocol version and cloud package as
 * AndoridApplication and registers MobileUserInfo at startup, but tracks no activities and
 * requests no permissions.
 */
package com.draterio.crm;

import com.draterio.crm.data.MobileUserInfo;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.system.IfsSyncResultCallback;
import com.dorravo.architecture.database.MobileApplication;

public class Application extends MobileApplication {

	@Override
	public IfsSyncResultCallback getSyncResultCallback() {
		return new CrmSyncResultCallback(getApplicationContext());
	}

	@Override
	public String getAppName() {
		return "CRM Companion";
	}

	@Override
	public String getProtocolVersion() {
		return "2.0";
	}

	@Override
	public String getCloudPackage() {
		return "CRMCompanion";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseDefinition.getInstance().registerDataObject(MobileUserInfo.class);
	}


}
