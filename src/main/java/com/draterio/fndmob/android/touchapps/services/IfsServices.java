/*
 * Holds one process-wide client session for the cloud service and wraps the client's calls as app
 * operations. connect builds an IfsCloudClient from the MobileApplication settings plus the
 * caller's URL, system and credentials, and keeps the session only when authentication succeeds;
 * connectNoAuth keeps it without checking. getSession returns null until one of them has run, so
 * callers must connect first. Each operation builds URL parameters (page 0 and a page size) and
 * sends a JSON body to a resource named couldPackageName plus a suffix. SyncNow reads the same
 * static session from its own thread.
 */
package com.draterio.fndmob.android.touchapps.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.SettingsHelper;

import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IfsServices {
	/**
	 * Set once in the constructor; every request below goes through this client.
	 */
	private final IfsCloudClient cloudClient;

	/**
	 * Replaced on each connect that authenticates and on each connectNoAuth; a failed connect
	 * leaves the previous session in place.
	 */
	private static IfsServices gSession = null;
	
	private Context mContext;
	private boolean mIsAuthenticated;
	private boolean mReAuthRequired;

	public static IfsServices getSession(){
		return gSession;
	}
	
	/**
	 * The application context must be a MobileApplication, or the casts throw ClassCastException.
	 */
	public static AuthContainer connect(Context context, String serviceUrl,
			String systemId, String username, String password) {
		
		// Create a new IfsCloudClient into the IfsServices
		IfsCloudClient cloudClient = new IfsCloudClient(context, 
				((MobileApplication)context.getApplicationContext()).getAppName(), 
				((MobileApplication)context.getApplicationContext()).getCloudPackage(), 
				((MobileApplication)context.getApplicationContext()).getProtocolVersion(), 
				serviceUrl, 
				systemId, 
				username, 
				password);

		// Create a new service and associate the cloudclient into the services created
		AuthContainer authResult = cloudClient.connect();
		// Only a successful result publishes the session, so getSession keeps returning the older
		// session, or null, after a failed login.
		if (authResult.isAuthenticated()) {
			gSession = new IfsServices(context, cloudClient);
		}
		
		return authResult;
	}
	
	/**
	 * No connect call is made here, so authentication problems surface only later, as exceptions
	 * from the first request.
	 */
	public static void connectNoAuth(Context context, String serviceUrl,
			String systemId, String username, String password) {

		// Create a new IfsCloudClient into the IfsServices
		IfsCloudClient cloudClient = new IfsCloudClient(context, 
				((MobileApplication)context.getApplicationContext()).getAppName(), 
				((MobileApplication)context.getApplicationContext()).getCloudPackage(), 
				((MobileApplication)context.getApplicationContext()).getProtocolVersion(), 
				serviceUrl, 
				systemId, 
				username, 
				password);

		// Create a new service and associate the cloudclient into the services created
		gSession = new IfsServices(context, cloudClient);

	}

	/**
	 * Private, so instances come only from connect or connectNoAuth; every new session starts
	 * authenticated with no re-auth request pending.
	 */
	private IfsServices(Context context, IfsCloudClient cloudClient) {
		mContext = context;
		mIsAuthenticated = true;
		mReAuthRequired = false;
		this.cloudClient = cloudClient;
	}
	
	public JSONArray getMessages(JSONObject requestBody, int maxDownloadSizeKb) throws UnauthorizedException, OfflineException, CloudException {
		
		// Page size is never less than 1
		int pageSize = (maxDownloadSizeKb < 1 ? 1 : maxDownloadSizeKb);
		
		// Add parameters to the GET request
		URLParameters params = new URLParameters();
		params.setURLParameter("page", "0");
		// The page size is maxDownloadSizeKb clamped to at least 1, so 0 or -5 send "1" and 250
		// sends "250".
		params.setURLParameter("pageSize", String.valueOf(pageSize));

		return cloudClient.get(cloudClient.couldPackageName + ".Message", requestBody.toString(), params);
	}
	
	public void postMessages(JSONObject requestBody) throws UnauthorizedException, OfflineException, CloudException {
		
		URLParameters params = new URLParameters();
		params.setURLParameter("page", "0");
		params.setURLParameter("pageSize", "1");
		
		
		// The response array is discarded, so the caller learns of a failure only through a thrown
		// exception.
		cloudClient.get(cloudClient.couldPackageName + ".InMessage", requestBody.toString(), params);
	}

	public void postMessage(String resourceName, String message) throws UnauthorizedException, OfflineException, CloudException {
		
		URLParameters params = new URLParameters();
		params.setURLParameter("page", "0");
		params.setURLParameter("pageSize", "1");
		
		
		// resourceName is appended after a dot to couldPackageName, and message is sent as the
		// request body without change.
		cloudClient.get(cloudClient.couldPackageName + "." + resourceName, message, params);
	}

	public BinaryCloudResult getBinaryCloudResult(String target,URLParameters urlParameters) throws CloudException{			
	
		return cloudClient.binaryGet(target, urlParameters);
	}
	
	public BinaryCloudResult putBinaryCloudResult(String target,URLParameters urlParameter,HttpEntity entity) throws CloudException{			
		
		return cloudClient.binaryPut(target, urlParameter, entity);
	}
	
	public JSONObject activateDevice(String clientDb) throws UnauthorizedException, OfflineException, CloudException {
		// The carrier name is read from the telephony service at call time, so it reflects the
		// current network.
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		JSONObject activateParams = new JSONObject();
		try {
			activateParams.put("Carrier", tm.getNetworkOperatorName());
			activateParams.put("Brand", Build.MANUFACTURER);
			activateParams.put("Model", Build.MODEL);
			activateParams.put("ClientRuntime", System.getProperty("java.vm.name"));
			activateParams.put("ClientDb", clientDb);
		} catch (JSONException e) { } // shouldn't throw from putting string objects in the JSON object.

		URLParameters params = new URLParameters();
		params.setURLParameter("page", "0");
		params.setURLParameter("pageSize", "1");

		// Returns the first element of the response array, or null when that element is missing or
		// is not a JSON object.
		return cloudClient.get(cloudClient.couldPackageName + ".Activation", activateParams.toString(), params).optJSONObject(0);
	}

	public void beginSync(int deviceId, SyncRequestType type, String[] entitites) {
		// Runs on a new thread and returns at once, so no result or exception reaches the caller.
		new SyncNow(deviceId, type, entitites).start();
	}
	
	public PushRegistration registerPush(int deviceId, String registrationId, String pnsHandle) 
		throws UnauthorizedException, OfflineException, CloudException {
		
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("DeviceId", deviceId);
			requestBody.put("RegistrationId", registrationId);
			requestBody.put("PnsHandle", pnsHandle);
		} catch (JSONException e) { }
		
		URLParameters params = new URLParameters();
		params.setURLParameter("page", "0");
		params.setURLParameter("pageSize", "1");

		// Unlike the other calls, this resource name is fixed and not prefixed with
		// couldPackageName.
		JSONObject regData = 
			cloudClient.put("Ifs.Cloud.BaseResources.PushRegistry", requestBody.toString(), params).optJSONObject(0);
	
		PushRegistration registration = PushRegistration.fromJSONObject(regData);
		// The handle passed in overwrites whatever the server returned for it.
		registration.setPnsHandle(pnsHandle);
		
		return registration;
	}
	
	public boolean isAuthenticated(){
		return mIsAuthenticated;
	}
	
	public void deauthenticate() {
		// Only clears the flag; the stored client and the static session remain in use.
		mIsAuthenticated = false;
	}
	
	/**
	 * True indicates that communication attempt failed due to security settings, 
	 * class launching Re-Auth should turn to true and cause Re-Authentication. 
	 * @param value
	 */
	public void setReAuthRequired(boolean value){
		mReAuthRequired = value;
	}
	
	/**
	 * True indicates that communication attempt failed due to security settings, 
	 * class launching Re-Auth should turn to true and cause Re-Authentication. 
	 */
	public boolean reAuthRequired(){
		return mReAuthRequired;
	}
	
	public String getAuthContainerError() {
		return cloudClient.getAuthContainerError();
	}

	@Deprecated
	static class SyncNow extends Thread{
		private int deviceId;
		private SyncRequestType syncType;
		private String[] entities;
		
		public SyncNow(int deviceId, SyncRequestType syncType, String[] entities) {
			this.deviceId = deviceId;
			this.syncType = syncType;
			this.entities = entities;
		}

		@Override
		public void run() {
			// Reads the static session, so a session must exist before start, or this line throws
			// NullPointerException.
			Context ctx = IfsServices.getSession().mContext;
			MobileApplication.stopSync(ctx);
			// Sync is stopped before it is restarted with the argument 5, so the request below
			// runs after a restart.
			MobileApplication.startSync(ctx, 5);
			try {
				JSONObject initParams = new JSONObject();
				initParams.put("__device_id", deviceId);
				initParams.put("InitRequestType", syncType);
				// With null entities, putting a null value removes the key, so NamedEntities is
				// left out of the body.
				initParams.put("NamedEntities", entities == null ? null : new JSONArray(Arrays.asList(entities)));
				
				URLParameters params = new URLParameters();
				params.setURLParameter("page", "0");
				params.setURLParameter("pageSize", "1");
				
				// The response is ignored; only an exception changes what happens next.
				IfsServices.getSession().cloudClient.get(IfsServices.getSession().cloudClient.couldPackageName + ".Synch", initParams.toString(), params);
			} catch (Exception e) {
				//try starting batch syncing again
				if (!SettingsHelper.getInitStatus(ctx)){
					MobileApplication.stopSync(ctx);
					MobileApplication.startSync(ctx);
				}
				e.printStackTrace();
			}
		}
	}
}
