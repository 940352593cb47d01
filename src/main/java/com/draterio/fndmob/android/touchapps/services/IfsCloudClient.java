/*
 * Sends JSON and binary requests to a cloud service through the Apache HttpClient and handles the
 * sign-in they need. The public get, put, binaryGet and binaryPut build a URL from the cloud
 * address, a resource path and encoded parameters, then all go through getOrPutOrPostWithRetry,
 * which checks connectivity, obtains an auth token and retries after an UnauthorizedException. The
 * internal request methods share one lazily built client in sClient, add auth, app and locale
 * headers, and pass every response to checkStatus, which maps status codes and error headers to
 * exceptions and captures a session id. Authentication fetches a system certificate without auth,
 * RSA-encrypts the password with its public key, builds a Base64 token and verifies it against a
 * dummy resource. The AuthContainer and sessionId it leaves behind are shared by all later calls,
 * so connect() or the first authenticated call sets them up before the rest reuse them.
 */
package com.draterio.fndmob.android.touchapps.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.utilities.SettingsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own credentials, session id, auth container and HTTP client, so two
 * instances authenticate and hold sessions separately.
 */
public final class IfsCloudClient {
	private static final String TAG = "IFSCloudClient";

	// resource path types
	private static final String TYPE_JSON_RESOURCE = "Downlink.svc/resource/";
	/**
	 * Resource path types placed by createFinalTarget right after the cloud address: JSON calls
	 * use TYPE_JSON_RESOURCE, binary get and put use TYPE_BINARY_RESOURCE.
	 */
	private static final String TYPE_BINARY_RESOURCE = "Downlink.svc/binaryresource/";
		
	private static final String USER_AGENT = "IFSAndroidClient/1.0";
	private static final int MAX_CONNECTIONS_PER_ROUTE = 5; // support at most 5 simultaneous connections per route
    private static final int MAX_TOTAL_CONNECTIONS = 10; // support at most 10 connections
    /**
     * createClient applies this value to the connect timeout, the socket read timeout and the wait
     * for a pooled connection alike, so each phase may take up to 90 seconds.
     */
    private static final int GENERAL_TIMEOUT = 90 * 1000;  // time in ms before giving up on a connection

    /**
     * Request kinds chosen in internalCallFinalTarget: DO_BINARY_GET and DO_BINARY_PUT go to the
     * binary methods, DO_PUT sends an HTTP PUT with a JSON body, and DO_POST, like any other
     * value, sends an HTTP POST.
     */
    private static final int DO_POST = 1;
    private static final int DO_PUT = 2;
    private static final int DO_BINARY_GET = 3;
    private static final int DO_BINARY_PUT = 4;

    /**
     * On requests this header carries either "session:<id>" or "authenticate:<token>" (see
     * addAuthHeaders); on a 200 response it may carry a new session id that checkStatus stores
     * without the "session:" prefix.
     */
    private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
    private static final String SEND_AUTHENTICATE = "authenticate:";
    private static final String SEND_SESSION = "session:";
    /**
     * Sent with every request as appName^appID^Android^osVersion^appVersion.
     */
    private static final String APP_HEADER = "X-IFSCloud-App";
    private static final String APP_PROTOCOL = "X-IFSCloud-AppProtocol";
    /**
     * For unexpected status codes checkStatus prefers CLOUD_ERROR_HEADER over
     * RESOURCE_ERROR_HEADER; CLOUD_APP_ERROR is read only on a 404 and is expected in the form
     * CODE:detail.
     */
    private static final String CLOUD_ERROR_HEADER = "X-IFSCloud-CloudError";
    private static final String RESOURCE_ERROR_HEADER = "X-IFSCloud-ResourceError";
    private static final String CLOUD_APP_ERROR = "X-IFSCloud-AppError";
    /**
     * Codes compared with the part before the first colon of the app error header on a 404; each
     * maps to its own exception type.
     */
    private static final String ERROR_APP_NOT_FOUND = "ERROR_APP_NOT_FOUND";
    private static final String ERROR_APP_CONFIG_NOT_FOUND = "ERROR_APP_CONFIG_NOT_FOUND";
    private static final String ERROR_APP_RESOURCE_NOT_FOUND = "ERROR_APP_RESOURCE_NOT_FOUND";
    private static final String ERROR_APP_VERSION = "ERROR_APP_VERSION";
    /**
     * On a 200 response its value, with "grace_period:" removed, is saved through
     * SettingsHelper.saveGracePeriod.
     */
    private static final String GRACE_HEADER = "X-IFSCloud-GracePeriod";
    private static final String LOCALE_HEADER = "X-IFSCloud-Locale";
    
    public String couldPackageName = null;
    public String appName = null;
    private String protocolVersion = null;
    /**
     * Starts false, and the only assignment in this class sets it to false again; when true,
     * CloudRecordProducer gzips request bodies, a Content-Encoding header is added and
     * createClient installs the gzip request interceptor.
     */
    private boolean mCompress = false; 
    private Context appContext = null;    
    private String appID = null;
    private String osVersion = null; // android version
    private String appVersion = null; // app version
    /**
     * Taken from FLAG_DEBUGGABLE in the constructor; it gates the debug logs, including the
     * logging of full request bodies in CloudRecordProducer.
     */
    private boolean isDebuggable;	
    /**
     * Set from the auth header of a 200 response and cleared on any other status; while it is set,
     * addAuthHeaders sends it instead of the token.
     */
    private String sessionId = null;
    private String gracePeriod = null;
    
    /**
     * A systemID equal to this makes connect() skip the cloud and build an already authenticated
     * container with a fixed token.
     */
    public static final String DEV_SCAFFOLD = "AD";
    private String cloudUrl = null;
    private String userName = null;
    private String password = null;
    private String systemID = null;
    /**
     * Null until connect() or getAuthToken authenticates; invalidateAuthToken sets it back to null
     * so the next getAuthToken authenticates again.
     */
    private AuthContainer authContainer = null;
    
    /**
     * Rebuilt only when it is null or a rebuild is forced; when it is replaced, the old client's
     * connection manager is shut down.
     */
    private DefaultHttpClient sClient; // initialized in createClient
    
    /**
     * Resource fetched without authentication to get the Base64-encoded X.509 certificate whose
     * public key encrypts the password.
     */
    static final String CERT_URI = "Ifs.Cloud.BaseResources.SystemCertificate";
	    
    /**
     * Stores the settings and derives the rest up front; a failed package lookup leaves the app
     * version as "unknown".
     */
    public IfsCloudClient(Context context,String appName,String couldPackageName, String protocolVersion,String cloudUrl,String systemID,String userName,String password)	{
    	this.appName = appName;
    	this.couldPackageName = couldPackageName;
    	this.protocolVersion = protocolVersion;
    	this.appContext = context.getApplicationContext();
    	this.cloudUrl = cloudUrl;
    	this.systemID = systemID;
    	this.userName = userName;
    	this.password = password;
    	this.isDebuggable =  (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    	// Must come after the appContext assignment, because getAppId reads app metadata and
    	// shared preferences through appContext.
    	this.appID = getAppId(userName);
    	this.osVersion = android.os.Build.VERSION.RELEASE;
    	try {
    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		this.appVersion = pinfo.versionName;
    	} 
    	catch (PackageManager.NameNotFoundException e){
    		this.appVersion = "unknown";
    	}
	}
    
    // in dev mode, use the user name as application id. 
	// otherwise generate a stable application id in shared preferences
    private String getAppId(String userName)	{
    	// Reads a boolean "DevMode" flag from the app metadata; when it is true the user name is
    	// returned as the id and nothing is stored.
    	boolean isDev = MetrixApplicationAssistant.getMetaBooleanValue(appContext, "DevMode"); 
    	String appID = null;
    	if (isDev)		
    		appID = userName;
    	else	{
    		SharedPreferences prefs = appContext.getSharedPreferences("ifsapplication.prefs", Context.MODE_PRIVATE);
    		appID = prefs.getString("appid", null);
    		// Only the first call on a device computes an id; after that the value stored under
    		// "appid" in ifsapplication.prefs is returned, so the hash inputs below matter just
    		// once.
    		if (appID == null)	{	    			
    			try {	    				
    				// use a strategy that should produce good stable app ids
    				final TelephonyManager TelephonyMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE); 
    				String imei = TelephonyMgr.getDeviceId();
    				// Thirteen single digits, each the length of a Build field modulo 10; for
    				// example, a MODEL value 7 characters long adds "7". The leading empty string
    				// makes the + operators join strings instead of adding integers.
    				String devIDShort = ("" + Build.BOARD.length() % 10) + 
    						(Build.BRAND.length() % 10) +
    						(Build.CPU_ABI.length() % 10) +
    						(Build.DEVICE.length() % 10) +
    						(Build.DISPLAY.length() % 10) +
    						(Build.HOST.length() % 10) +
    						(Build.ID.length() % 10) +
    						(Build.MANUFACTURER.length() % 10) +
    						(Build.MODEL.length() % 10) +
    						(Build.PRODUCT.length() % 10) +
    						(Build.TAGS.length() % 10) +
    						(Build.TYPE.length() % 10) +
    						(Build.USER.length() % 10); //13 digits
    				String androidID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    				// Joins the app name, device id, the 13 digits and ANDROID_ID; a null device
    				// id or ANDROID_ID is joined as the text "null" instead of failing.
    				String longID = appName + imei + devIDShort + androidID;
    				MessageDigest m;
					m = MessageDigest.getInstance("MD5");
    				m.update(longID.getBytes(),0,longID.length());
    				// MD5 yields 16 bytes, which encodeHex turns into the id string.
    				byte[] data = m.digest();
    				appID = encodeHex(data);
    			}
    			catch (Exception ex){	    				
    				// Any failure, for example a SecurityException from getDeviceId, falls back to
    				// a random UUID; the UUID is still persisted below, so it also stays the same
    				// on later calls.
    				Log.e("IfsCloudClient", "Failed to generate Application ID - Using a UUID instead", ex);
					appID = UUID.randomUUID().toString();	    				
    			}
    			
				// persist the new app id to shared preferences
				SharedPreferences.Editor e = prefs.edit();
				e.putString("appid", appID);
				// commit() writes synchronously, so the id is stored before it is returned.
				e.commit();
    		}
    	}
    	return appID;
    }

    // converts a byte array to a string of hex characters
    private String encodeHex(byte[] data)	{
    	// Each byte is masked to 0..255 before Integer.toHexString, so a byte of -1 becomes "ff"
    	// instead of "ffffffff".
    	StringBuilder sb = new StringBuilder();
    	for (byte b : data)		{
    		sb.append(Integer.toHexString((int)(b & 0x00FF)));
    	}
    	return sb.toString();
    }    
 
    /* if the system is the development scaffold, no authentication is required,
     * otherwise authenticate against the cloud
     */
    public AuthContainer connect() {
	    // Calls equals on the constant, so a null systemID goes to authenticate(); the scaffold
	    // branch needs no certificate and makes no network call.
	    if(DEV_SCAFFOLD.equals(this.systemID)) {
	    	authContainer = new AuthContainer();
	    	authContainer.setPublicKeyFromCertificate(null);
	    	authContainer.setToken("123456");
	    	authContainer.setAuthenticated(); 	    	
	    }
	    else{
	    	// authenticate() catches its failures and returns a container that holds an error
	    	// message, so callers check isAuthenticated or getAuthContainerError afterwards.
	    	authContainer=authenticate();
	    }
    	return authContainer;
    }
    
    public boolean isAuthenticated() {
    	return authContainer != null && authContainer.isAuthenticated();
    } 	
    
    /**
     * Reads authContainer without a null check, so it must only be called after connect() or an
     * authenticated call has set the container; an empty message is reported as null.
     */
    public String getAuthContainerError( ) {
		// returns the error message in case of authentication failure
		return ((authContainer.getErrorMessage() != null) && (authContainer.getErrorMessage().length() > 0)? authContainer.getErrorMessage() : null);
    }
    
    /**
     * A network that is still connecting counts as online; a missing connectivity service or no
     * active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)	{
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null)	{
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }    
    
    /**
     * throws UnauthorizedException to indicate that authentication settings are bad
     * throws CloudException for other problems
     */
    public final JSONArray put(String uri, String jsonToPut, URLParameters urlParameters) throws UnauthorizedException, OfflineException, CloudException {
    	// Requires a non-empty uri and a non-null body, unlike get, which accepts a null filter;
    	// put does not require page parameters.
    	validatePutParams(uri, jsonToPut);
    	
    	String finalTarget = createFinalTarget(getCloudAddress(), TYPE_JSON_RESOURCE,uri,urlParameters);
    	// Always authenticates; the cast holds because DO_PUT is handled by internalPutOrPost,
    	// which returns a JSONArray.
    	JSONArray response = (JSONArray)getOrPutOrPostWithRetry(DO_PUT, finalTarget, jsonToPut, true, null); 
    	return response;
    }
    
    /**
     * throws UnauthorizedException to indicate that authentication settings are bad
     * throws CloudException for other problems
     */
    public final BinaryCloudResult binaryGet(String uri, URLParameters urlParameters) throws UnauthorizedException, OfflineException, CloudException {
    	// urlParameters must not be null, because createFinalTarget calls getURLParameters on it
    	// without a check.
    	String finalTarget = createFinalTarget(getCloudAddress(), TYPE_BINARY_RESOURCE,uri,urlParameters);
    	// The entity is passed to BinaryCloudResult without being read here, so its content is
    	// left for the caller to consume.
    	return new BinaryCloudResult((HttpEntity)getOrPutOrPostWithRetry(DO_BINARY_GET, finalTarget, null, true, null));
    }
    
    /**
     * throws UnauthorizedException to indicate that authentication settings are bad
     * throws CloudException for other problems
     */
    public final BinaryCloudResult binaryPut(String uri, URLParameters urlParameters, HttpEntity removableEntity) throws UnauthorizedException, OfflineException, CloudException {
    	String finalTarget = createFinalTarget(getCloudAddress(), TYPE_BINARY_RESOURCE,uri,urlParameters);
    	
    	// The caller's entity is the PUT body; an IOException retry attaches the same entity to a
    	// new request, so it has to be repeatable for a second attempt to send it again.
    	return new BinaryCloudResult((HttpEntity)getOrPutOrPostWithRetry(DO_BINARY_PUT, finalTarget, null, true, removableEntity));
    }
    
    /**
     * throws UnauthorizedException to indicate that authentication settings are bad
     * throws CloudException for other problems
     */
    public final JSONArray get(String uri, String filterJson, URLParameters urlParameters) throws UnauthorizedException, OfflineException, CloudException {
    	// validateTarget checks the finished URL, so urlParameters must contain both pageSize and
    	// page; the filter JSON is sent as the body of a POST.
    	validateGetParams(uri, filterJson);
    	String finalTarget = createFinalTarget(getCloudAddress(), TYPE_JSON_RESOURCE,uri,urlParameters);
    	validateTarget(finalTarget);
    	
    	JSONArray response = (JSONArray)getOrPutOrPostWithRetry(DO_POST, finalTarget, filterJson, true, null);
    	return response;
    }
    
    /**
     * Calls the resource without authenticating first.
     * 
     * throws UnauthorizedException to indicate that authentication settings are bad
     * throws CloudException for other problems
     */
    public final JSONArray getNoAuthentication(String uri, String filterJson, URLParameters urlParameters) throws UnauthorizedException, OfflineException, CloudException {
    	// Used by authenticate() to fetch the certificate; passing authenticate=false keeps
    	// getOrPutOrPostWithRetry from requesting a token and so from starting a new
    	// authentication.
    	validateGetParams(uri, filterJson);
    	String finalTarget = createFinalTarget(getCloudAddress(), TYPE_JSON_RESOURCE,uri,urlParameters);
    	validateTarget(finalTarget);
    	
    	// A session id from an earlier response is still sent if one is set, because
    	// addAuthHeaders checks sessionId before the token.
    	JSONArray response = (JSONArray)getOrPutOrPostWithRetry(DO_POST, finalTarget, filterJson, false, null);
    	return response;
    }
    
    /**
     * Turns off compression and recreates the http client.
     */
    public final void disableCompression()	{
    	// Forcing the rebuild leaves out the gzip request interceptor, which is added only while
    	// mCompress is set, and shuts down the previous connection manager.
    	this.mCompress = false;
    	createClient(true);
    }
    
    /**
     * Used by put only; the empty-uri check here is the same as in validateGetParams, and it adds
     * the non-null body check.
     */
    private void validatePutParams(String uri, Object filterJson)	{
    	if (uri == null || uri.length() < 1)	{
    		throw new IllegalArgumentException("Invalid cloud target");
    	}
    	if (filterJson == null)	{
    		throw new IllegalArgumentException("Null record is not allowed");
    	}    	
    }
    
    /**
     * Only the uri is checked; a null filter is allowed and is later sent as "{}".
     */
    private void validateGetParams(String uri, Object filterJson)	{
    	if (uri == null || uri.length() < 1)	{
    		throw new IllegalArgumentException("Invalid cloud target");
    	}
    }
    
    /**
     * The order of checks matters: offline fails first, then a container flagged for
     * re-authentication fails at once without a request. With authenticate true, a token is
     * obtained and any error left on the container is thrown before the first call. An
     * UnauthorizedException from a call leads to one plain retry with the same token, then to
     * dropping the container, authenticating again and a last try, so there are at most three
     * requests.
     */
    private Object getOrPutOrPostWithRetry(int putOrPost, final String uriIn, String filterJson, boolean authenticate, HttpEntity removableEntity) throws UnauthorizedException, OfflineException, CloudException	{
    	if (!isOnline())	{
    		throw new OfflineException();
    	}
    	
    	String token = null;    	
        if (authContainer != null && authContainer.reAuthRequired()){
        	throw new UnauthorizedException(authContainer.getErrorMessage());
        }	else {
                // Authentication may have already been done through connect()
		        if (authContainer == null && !TextUtils.isEmpty(userName) && authenticate) {
		            // No container exists yet, so this authenticates and stores one; the block
		            // below then sees a non-null container and calls getAuthToken again, which
		            // returns the cached token on success or runs authenticate() once more if the
		            // first attempt did not succeed.
		            token = getAuthToken();
		        }
		        try {
		        	if (authContainer != null &&  authenticate) {
		            	token = getAuthToken();
				 			if(authContainer != null){
				 				// An error message left by authentication stops the call: a
				 				// message starting with ERROR_SECURITY_EXCEPTION, or a container
				 				// flagged for re-authentication, gives UnauthorizedException, and
				 				// anything else gives CloudException. These throws are inside the
				 				// try, so an UnauthorizedException from here also reaches the
				 				// handler below, which rethrows it when there is no token.
				 				if((authContainer.getErrorMessage() != null) && (authContainer.getErrorMessage().length() > 0)){
				 					if(authContainer.getErrorMessage().startsWith("ERROR_SECURITY_EXCEPTION")){ 
				 					   throw new UnauthorizedException(authContainer.getErrorMessage());
				 					} else if (authContainer.reAuthRequired())	{
		        		        		throw new UnauthorizedException(authContainer.getErrorMessage());
					        	    } else {
					        	        throw new CloudException(authContainer.getErrorMessage());
					        	    }
				 				}
				 		    }
		            }
		            if (isDebuggable) {
		                Log.d(TAG, "putOrPostWithRetry: First attempt.");
		            }
		            // First attempt; when authenticate is false, token stays null and only a
		            // session id, if one is set, authorises the request.
		            return internalCallFinalTarget(putOrPost, uriIn, filterJson, token, removableEntity);
		        } catch (UnauthorizedException e) {
		            if (isDebuggable) {
		                Log.d(TAG, "putOrPostWithRetry: Unauthorized.");
		            }
		            // Without a container or a token there is nothing to retry with, so the
		            // original exception is rethrown; calls from getNoAuthentication always end
		            // here.
		            if (authContainer == null || token == null) {
		                if (isDebuggable) {
		                    Log.d(TAG, "putOrPostWithRetry: Bad credentials.");
		                }
		                throw e;
		            }
		            try {
		                if (isDebuggable) {
		                    Log.d(TAG, "putOrPostWithRetry: Session may have expired. Retrying.");
		                }
		                // Second attempt with the same token: checkStatus cleared sessionId on the
		                // 401, so this request sends the token instead of the old session.
		                return internalCallFinalTarget(putOrPost, uriIn, filterJson, token, removableEntity);
		            } catch (UnauthorizedException e2) {
		                // the auth token may have expired, let's get a new one.
		                if (isDebuggable) {
		                    Log.d(TAG, "putOrPostWithRetry: Unauthorized. Auth token may have expired. Invalidating.");
		                }
		                // Clears authContainer so that getAuthToken runs a full authenticate()
		                // again.
		                invalidateAuthToken(token);		                
		                token = getAuthToken();
		                // If authenticating again yields no token, the second failure is rethrown
		                // and no third request is made.
		                if (token == null) {
		                    if (isDebuggable) {
		                        Log.d(TAG, "putOrPostWithRetry: Unauthorized.");
		                    }
		                    throw e2;
		                } 
		                try {		                    
		                    if (isDebuggable) {
		                        Log.d(TAG, "putOrPostWithRetry: Trying again with new auth token.");
		                    }
		                    return internalCallFinalTarget(putOrPost, uriIn, filterJson, token, removableEntity);
		                } catch (UnauthorizedException u) {
		                    if (isDebuggable) {
		                    	Log.d(TAG, "putOrPostWithRetry: Unexpectedly unauthorized.");
		                    }
		                    throw u;
		                }
		            }
		        }
        }
    }
    
    private Object internalCallFinalTarget(int putOrPost, String uriIn, String filterJson, String token, HttpEntity removableEntity) throws UnauthorizedException, OfflineException, CloudException	{
    	// Returns an HttpEntity for the binary kinds and a JSONArray otherwise; the public callers
    	// cast the result to match.
    	return (putOrPost==DO_BINARY_GET ? internalBinaryGet(uriIn, token)	: 
    		(putOrPost==DO_BINARY_PUT ? internalBinaryPut(uriIn, token, removableEntity) : internalPutOrPost(putOrPost, uriIn, filterJson, token)));
    }
        
    private HttpEntity internalBinaryGet(String uri, String token) throws UnauthorizedException, OfflineException, CloudException	{
    	// An IOException is retried once: the counter goes from 1 to 2 and the loop repeats, then
    	// to 3, which is over 2 and is thrown as CloudException, so at most two requests are sent.
    	// Protocol errors and exceptions from checkStatus are not retried.
    	int reties = 1;
    	createClient(false);    	
    	while (true)	{    	
	    	HttpGet get = new HttpGet(uri);
	    	try	{
	    		// Asking for gzip is safe for the caller because the response interceptor replaces
	    		// a gzip-encoded entity with a decompressing one.
	    		get.setHeader("Accept-Encoding", "gzip"); 
	    		get.setHeader("Connection", "Keep-Alive");  
	        	if (mCompress) {
	        		get.setHeader("Content-Encoding", "gzip"); 
	            }
	            if (isDebuggable) {
	                Log.d(TAG, "internalBinaryGet: Calling " + uri);
	            }
	            addAuthHeaders(get, token);
	            addLocaleHeader(get);
	            // Connectivity is checked again right before each execute, because a pass of the
	            // loop may follow a failed attempt.
	            if (!isOnline())	{
	        		throw new OfflineException();
	        	}
	            Log.i(TAG,"URL ==== "+get.toString());
	            HttpResponse response = sClient.execute(get);
	            // extractContent is null, so a 401 keeps the generic message and the body is not
	            // read as text.
	            response = checkStatus(uri, response, null);
	    		// Returned without being consumed so the caller can stream it; for a gzip response
	    		// this is the decompressing wrapper.
	    		return response.getEntity();	    		
	    	}
	    	catch (ClientProtocolException cpe)	{
	    		Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + uri, cpe);
	    		throw new CloudException(cpe);
	    	}
	    	catch (IOException e)	{
	    		Log.e(TAG, "internalBinaryGet: IOException calling " + uri, e);
	    		if (++reties > 2)	{
	    			throw new CloudException(e);
	    		}				
	    	}   	
    	}
    }
    
    private HttpEntity internalBinaryPut(String uri, String token, HttpEntity removableEntity) throws UnauthorizedException, OfflineException, CloudException	{
    	int reties = 1;
    	createClient(false);    	
    	while (true)	{
	    	HttpPut put = new HttpPut(uri);
	    	// Each pass creates a new HttpPut but attaches the same caller entity.
	    	put.setEntity(removableEntity);
	    	try	{
	    		put.setHeader("Accept-Encoding", "gzip"); 
	    		put.setHeader("Connection", "Keep-Alive");  
	        	if (mCompress) {
	        		put.setHeader("Content-Encoding", "gzip"); 
	            }
	            if (isDebuggable) {
	                Log.d(TAG, "internalBinaryPut: Calling " + uri);
	            }
	            addAuthHeaders(put, token);
	            addLocaleHeader(put);
	            if (!isOnline())	{
	        		throw new OfflineException();
	        	}
	            Log.i(TAG,"URL ==== "+put.toString());
	            HttpResponse response = sClient.execute(put);
	            response = checkStatus(uri, response, null);
	    		return response.getEntity();	    		
	    	}
	    	catch (ClientProtocolException cpe)	{
	    		Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + uri, cpe);
	    		throw new CloudException(cpe);
	    	}
	    	catch (IOException e)	{
	    		Log.e(TAG, "internalBinaryGet: IOException calling " + uri, e);
	    		if (++reties > 2)	{
	    			throw new CloudException(e);
	    		}				
	    	}  
    	}
    }
    
    /**
     * Uses the same two-attempt rule for IOException as the binary methods; invalid JSON in a
     * response becomes an IOException in createResultJSON and is therefore retried as well.
     */
    private JSONArray internalPutOrPost(int putOrPost, String uri, String filterJson, String token) throws UnauthorizedException, OfflineException, CloudException	{
    	createClient(false);    	
    	int reties = 1;    	    	    	
    	boolean doWhile = true;
    	JSONArray result = null;
    	while (doWhile)	{
	    	HttpEntityEnclosingRequestBase postRequest = null;
	    	if(putOrPost == DO_PUT) {
	    	    postRequest = new HttpPut(uri);
	    	} else	{
	    	    postRequest = new HttpPost(uri);
	    	}
			HttpEntity entity = null;
			try	{
	    		try {
	    			// A new EntityTemplate is built on each pass, so a retry writes the JSON body
	    			// again from the stored string; a null filter is written as "{}".
	    			entity = new EntityTemplate(new CloudRecordProducer(filterJson));
			    	postRequest.setEntity(entity);
			    	postRequest.setHeader("Accept-Encoding", "gzip"); 
			    	postRequest.setHeader("Connection", "Keep-Alive");  
		        	if (mCompress) {
		            	postRequest.setHeader("Content-Encoding", "gzip"); 
		            }
		            if (isDebuggable) {
		                Log.d(TAG, "internalPutOrPost: Calling " + uri);
		            }
		            addAuthHeaders(postRequest, token);
		            addLocaleHeader(postRequest);
		            if (!isOnline())	{
		        		throw new OfflineException();
		        	}
		            HttpResponse response; 
		            try	{
		            	response = sClient.execute(postRequest);
		            }
		            catch (NullPointerException jpe)	{
		            	// A NullPointerException from inside the HTTP client is wrapped as an
		            	// IOException so that it gets the same one-retry handling.
		            	throw new IOException("Null pointer exception while calling http client.", jpe);
		            }
		            // extractContent true makes a 401 use the response body text as the
		            // UnauthorizedException message.
		            response = checkStatus(uri, response, true);
		    		// Ends the loop only after the body has been read and parsed; an
		    		// UnauthorizedException or CloudException from checkStatus leaves the loop
		    		// without a retry.
		    		result = createResultJSON(response);
					doWhile = false;						
				}
				catch (ClientProtocolException cpe)	{
					Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + uri, cpe);
					throw new CloudException(cpe);
				} 
				catch (IOException e)	{
					Log.e(TAG, "internalPutOrPost: IOException calling " + uri, e);
					if (++reties > 2)	{
						throw new CloudException(e);
					}
				} 
			}  
			finally {
				// Runs after success and failure alike; an IOException from consumeContent on the
				// request entity is only logged, so it cannot hide the result or the original
				// exception.
				if (entity != null)	{
					try {
						entity.consumeContent();
					}
					catch (IOException e)	{
						Log.e(TAG, "", e);
					}
				}
			}
		}
		return result;
	}
	
    /**
     * Used by checkStatus to turn a 401 body into the error message.
     */
    private String createResultString(HttpResponse response) throws IOException	{
    	HttpEntity entity = response.getEntity();
    	return EntityUtils.toString(entity, "UTF-8");
    }
    
    private JSONArray createResultJSON(HttpResponse response) throws IOException	{
    	HttpEntity entity = response.getEntity();
    	try	{
	    	String stringData = EntityUtils.toString(entity, "UTF-8");
	    	// The whole body must be a JSON array, such as [{"Status":"ok"}] as checkCredentials
	    	// expects; a JSON object at the top level fails here and becomes an IOException.
	    	JSONArray tmp = new JSONArray(stringData);	    	
	    	return tmp;
	    }
	    catch (JSONException je)	{
	    	throw new IOException("Cloud resource returned invalid JSON.", je);
	    }
    }
    
    /**
     * Exactly one slash joins the address and the type, and every leading slash is removed from
     * the target, so "//X" becomes "X". With parameters page=0 and pageSize=10 in that list order,
     * the result ends in "Downlink.svc/resource/X?page=0&pageSize=10". Names and values are
     * URL-encoded but the target is not.
     */
    private String createFinalTarget(String serviceAddress, String type, String targetIn, URLParameters urlParams) {
    	StringBuilder b = new StringBuilder(serviceAddress);
    	if (!serviceAddress.endsWith("/"))	{
    		b.append("/");
    	}
    	String target = targetIn;
    	while (target.startsWith("/"))	{
    		target = target.substring(1);
    	}

		b.append(type);
		b.append(target);		
		ArrayList<URLParameter> params = urlParams.getURLParameters();
		// No "?" is added when the list is null or empty, which lets checkCredentials put its own
		// query in the target string.
		if (params != null && params.size() > 0) {			
			b.append("?");
			int size = params.size();
			for (int i = 0; i < size; i++) {				
				URLParameter p = params.get(i);
				if (i > 0) {
					b.append("&");
				} 
				b.append(urlEncode(p.name));
				b.append("=");
				b.append(urlEncode(p.value));
			}			
		}
		
		String out = b.toString();
		return out;	 		
    } 

    /**
     * URLEncoder turns spaces into "+" and encodes "&" and "=", so values cannot break the query;
     * if UTF-8 were not supported the raw string would be returned.
     */
    private String urlEncode(String in)	{
    	String out = in;
		try	{
			out = URLEncoder.encode(out, "UTF-8");
		}
		catch (UnsupportedEncodingException e)	{
			Log.wtf(TAG, "Invalid character set", e);
		}
		return out;
    }

    /**
     * Plain substring checks on the whole URL; "pageSize=" alone does not pass the "page=" check,
     * because there "page" is followed by "S".
     */
    private void validateTarget(final String uri)	{
    	if (uri.indexOf("pageSize=") < 0)	{
    		throw new IllegalStateException("URL parameter pageSize is mandatory.");
    	}
    	if (uri.indexOf("page=") < 0)	{
    		throw new IllegalStateException("URL parameter page is mandatory.");
    	}
    }
    
    /**
     * A session id takes priority over the token; with neither set no auth header is sent, while
     * the app and protocol headers are always added.
     */
    private void addAuthHeaders(HttpRequest request, String token) {
        if (sessionId != null) {
            request.addHeader(AUTH_HEADER, SEND_SESSION + sessionId);
        } else if (token != null) {
            request.addHeader(AUTH_HEADER, SEND_AUTHENTICATE + token);
        }
        // app info
        request.addHeader(APP_HEADER, appName + "^" + appID + "^Android^" + osVersion + "^" + appVersion);
        request.addHeader(APP_PROTOCOL, protocolVersion);
    }
    
    /**
     * A default locale with language "de" and country "AT" gives "de-AT", and without a country
     * just "de"; setHeader replaces any locale header already on the request.
     */
    private void addLocaleHeader(HttpRequest request)	{
		Locale loc = Locale.getDefault();
		StringBuilder locale = new StringBuilder(loc.getLanguage());
		String country = loc.getCountry();
		if (!TextUtils.isEmpty(country))	{
			locale.append("-");
			locale.append(country);
		}
		request.setHeader(LOCALE_HEADER, locale.toString());
    }
    
	/**
	 * Returns the response only for 200; every other status clears sessionId, releases the body
	 * and throws, so callers can treat a returned response as success.
	 */
	private HttpResponse checkStatus(String target, HttpResponse response, Boolean extractContent) throws UnauthorizedException, CloudException {
		final int status = response.getStatusLine().getStatusCode();
		switch (status) {
			case HttpStatus.SC_OK: 
				if (response.containsHeader(AUTH_HEADER))	{
					sessionId = response.getFirstHeader(AUTH_HEADER).getValue();
					// Removes the "session:" prefix wherever it occurs, so "session:abc" is stored
					// as "abc" and sent back by addAuthHeaders as "session:abc".
					if (sessionId.contains(SEND_SESSION)) {
						sessionId = sessionId.replace(SEND_SESSION, "");
						}
					}
				if(response.containsHeader(GRACE_HEADER))  {
					gracePeriod = response.getFirstHeader(GRACE_HEADER).getValue();
					// For a value "grace_period:7", the string "7" is saved.
					String days = gracePeriod.replace("grace_period:", "");
					SettingsHelper.saveGracePeriod(appContext,days);
				}
				return response; 
			case HttpStatus.SC_UNAUTHORIZED: {
				sessionId = null;					
				String msg = "Unexpected authentication error";
				// Only internalPutOrPost passes true; the body is read as the message before the
				// response is released, and a read failure becomes a CloudException instead.
				if (Boolean.TRUE.equals(extractContent))	{
					try {
						msg = createResultString(response);
					} catch (IOException e) {
						throw new CloudException("Unexpected cloud response.");
					}
				}
				consumeResponse(response);
				throw new UnauthorizedException(msg);
				}
			// The app error header is split on ":", so "ERROR_APP_VERSION:detail" throws
			// AppVersionException with the message "detail"; any text after a second colon is
			// dropped. An unknown code, a header without a colon or no header at all ends in the
			// generic AppResourceNotFoundException below.
			case 404:
				sessionId = null;
				
				if (response.containsHeader(CLOUD_APP_ERROR))	{
					String headerText= response.getFirstHeader(CLOUD_APP_ERROR).getValue();					
					if (!TextUtils.isEmpty(headerText))	{
						String[] headerParts = headerText.split(":");
						if (headerParts.length >= 2)	{
							if (ERROR_APP_RESOURCE_NOT_FOUND.equals(headerParts[0]))	{
								throw new AppResourceNotFoundException(headerParts[1]);
							}
							else if (ERROR_APP_CONFIG_NOT_FOUND.equals(headerParts[0]))	{
								throw new AppConfigException(headerParts[1]);
							}	
							else if (ERROR_APP_NOT_FOUND.equals(headerParts[0]))	{
								throw new AppNotFoundException(headerParts[1]);
							}	
							else if (ERROR_APP_VERSION.equals(headerParts[0]))	{
								throw new AppVersionException(headerParts[1]);
							}	
						}
					}
				}
				consumeResponse(response);
				throw new AppResourceNotFoundException("Cloud resource not found");
			default:
				sessionId = null;
				// try to extract error from headers
				String cloudError = null;
				// CLOUD_ERROR_HEADER wins when both headers are present; the text is added after a
				// newline, so a 500 with cloud error "E" gives "Unexpected http status code
				// 500\nE".
				if (response.containsHeader(CLOUD_ERROR_HEADER))	{
					cloudError = response.getFirstHeader(CLOUD_ERROR_HEADER).getValue();
					Log.d(TAG, cloudError);
				}
				else if (response.containsHeader(RESOURCE_ERROR_HEADER))	{
					cloudError = response.getFirstHeader(RESOURCE_ERROR_HEADER).getValue();
					Log.d(TAG, cloudError);
				}
				consumeResponse(response);
				throw new CloudException("Unexpected http status code " + status + (TextUtils.isEmpty(cloudError) ? "" : "\n" + cloudError));
		}
	}
	
	/**
	 * Closing the content stream of a streaming entity lets the pooled connection be reused before
	 * an exception is thrown; IO errors during the close are ignored.
	 */
	private static void consumeResponse(HttpResponse response)	{
		try {			
			HttpEntity entity = response.getEntity();
			if (entity != null && entity.isStreaming())	{
				InputStream instream = entity.getContent();
				if (instream != null)	{
					instream.close();
				}
			}
		} catch (IOException e) { 
		}
	}

    /**
     * synchronized so that concurrent callers build at most one client; portNumber is used only as
     * the proxy port when the DEBUG_ProxyPort resource is empty.
     */
    private synchronized void createClient(boolean forceCreation) {
    	int portNumber= 80;
        if (sClient == null || forceCreation) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpProtocolParams.setUserAgent(params, USER_AGENT);
            
            // A non-empty DEBUG_ProxyHost string resource sends every request through that proxy;
            // DEBUG_ProxyPort must then be empty or a number, or parseInt throws.
            if (!TextUtils.isEmpty(appContext.getText(R.string.DEBUG_ProxyHost)))	{
            	HttpHost proxy = new HttpHost(appContext.getText(R.string.DEBUG_ProxyHost).toString(),
                    !TextUtils.isEmpty(appContext.getText(R.string.DEBUG_ProxyPort))? Integer
                            .parseInt(appContext.getText(R.string.DEBUG_ProxyPort).toString()) : portNumber);
            	
            	params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            
            HttpConnectionParams.setConnectionTimeout(params, GENERAL_TIMEOUT);  
            HttpConnectionParams.setSoTimeout(params, GENERAL_TIMEOUT);
            ConnManagerParams.setTimeout(params, GENERAL_TIMEOUT);
            ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Default ports for each scheme; https uses the platform's default SSLSocketFactory.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The thread-safe manager lets the one shared client serve parallel calls within 10
            // connections in total and 5 per route.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            // create client
            DefaultHttpClient client = new DefaultHttpClient(cm, params);
            
            if (mCompress) {
                client.addRequestInterceptor(new GzipHttpRequestInterceptor());
            }
            // The response interceptor is always installed, so gzip responses are decompressed
            // whether or not request compression is on.
            client.addResponseInterceptor(new GzipHttpResponseInterceptor());
            // The old client's pool is shut down only after the new client has been built.
            if (sClient != null) {
                sClient.getConnectionManager().shutdown();
            }
            sClient = client;
        }
    }
    
    /**
     * Steps: fetch the certificate for systemID with getNoAuthentication (one row, page 0), take
     * its public key, encrypt the UTF-8 password with RSA-OAEP and Base64 it, join
     * systemID^userName^secret and Base64 the whole as the token, then prove it with
     * checkCredentials before marking the container authenticated. Every failure is caught and
     * stored as an error message instead of being thrown.
     */
    private AuthContainer authenticate(){
        AuthContainer ac = new AuthContainer();
        String uri =  getCloudAddress();
        // A cloud address that contains "48080" is marked authenticated with no certificate and no
        // token set.
        if(uri.contains("48080")){
            ac.setAuthenticated();
        }else{
        	
        	try {
	            // get certificate and corresponding public key
	        	JSONObject options = new JSONObject();
	        	options.put("SystemID", systemID);	        	
	        	URLParameters params = new URLParameters();
	        	params.setURLParameter("pageSize", "1");
	        	params.setURLParameter("page", "0");
	        	JSONArray resultArr = getNoAuthentication(CERT_URI, options.toString(), params);
	            // An empty result or an empty Certificate field leaves the container neither
	            // authenticated nor carrying an error message, so getOrPutOrPostWithRetry goes on
	            // without any error from authentication.
	            if (resultArr != null && resultArr.length() > 0) {
	                JSONObject jsonObject = resultArr.getJSONObject(0);
	                String certificateData = jsonObject.getString("Certificate");
	
	                if (!TextUtils.isEmpty(certificateData)) {
	                	byte[] encodedCert = Base64.decode(certificateData, Base64.DEFAULT);
	                    ByteArrayInputStream bais = new ByteArrayInputStream(encodedCert);
	
	                    CertificateFactory cf = CertificateFactory.getInstance("X509");
	                    X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
	
	                    PublicKey key = cert.getPublicKey();
	
	                    Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
	                    byte[] userUTF8 = password.getBytes("UTF-8");
	                    cipher.init(Cipher.ENCRYPT_MODE, key);
	                    // OAEP padding limits the plaintext to the key size minus the padding
	                    // overhead; a password longer than that throws IllegalBlockSizeException,
	                    // which is stored as an error below.
	                    byte[] encrypted = cipher.doFinal(userUTF8);
	                    String secret = Base64.encodeToString(encrypted, Base64.NO_WRAP);
	
	                    // For example, systemID "S", user "u" and secret "x" give "S^u^x" before
	                    // the outer Base64 encoding.
	                    String internalToken = systemID + "^" + userName + "^" + secret;
	                    internalToken = Base64.encodeToString(internalToken.getBytes("UTF-8"), Base64.NO_WRAP);
	                    // Checks the token against cloudUrl; an UnauthorizedException here is
	                    // caught below and marks the container for re-authentication.
	                    checkCredentials(cloudUrl, internalToken);
	
	                    ac.setPublicKeyFromCertificate(cert);
	                    ac.setToken(internalToken);
	                    ac.setAuthenticated();
	                    ac.setReAuthRequired(false);
	                }
	            }
        	}
        	catch (UnsupportedEncodingException e) {
	            Log.wtf(TAG, "Unsupported encoding", e);
	            ac.setErrorMessage("Exception: Unsupported encoding");
	        } catch(UnauthorizedException ue){
	        	Log.e(TAG, "Unauthorized", ue);
	        	ac.setErrorMessage(ue.getMessage());
	        	// Only this failure sets reAuthRequired, which makes every later
	        	// getOrPutOrPostWithRetry call fail at once, without contacting the server, until
	        	// connect() replaces the container.
	        	ac.setReAuthRequired(true);
	        } catch (CertificateException e) {
	            Log.e(TAG, "Error generating certificate", e);
	            ac.setErrorMessage("Exception: Error generating certificate");
	        } catch (NoSuchAlgorithmException e) {
	            Log.e(TAG, "RSA not recognized as cipher", e);
	            ac.setErrorMessage("Exception: RSA not recognized as cipher");
	        } catch (NoSuchPaddingException e) {
	            Log.e(TAG, "Unrecognized RSA padding", e);
	            ac.setErrorMessage("Exception: Unrecognized RSA padding");
	        } catch (InvalidKeyException e) {
	            Log.e(TAG, "Invalid cipher key", e);
	            ac.setErrorMessage("Exception: Invalid cipher key");
	        } catch (IllegalBlockSizeException e) {
	            Log.e(TAG, "Illegal block size", e);
	            ac.setErrorMessage("Exception: Illegal block size");
	        } catch (BadPaddingException e) {
	            Log.e(TAG, "Bad padding", e);
	            ac.setErrorMessage("Exception: Bad padding");
	        } catch (CloudException e) {
	            Log.e(TAG, "Cloud Error", e);
	            ac.setErrorMessage("Exception: Service down or not accessible?");
	        } catch (IllegalArgumentException pe) {
	            Log.e(TAG, "Illegal Argument", pe);
	            ac.setErrorMessage("Exception: Invalid service URL?");
	        } catch (IllegalStateException pe) {
	            Log.e(TAG, "Illegal State", pe);
	            ac.setErrorMessage("Exception: Invalid or empty service URL?");
	        } catch (Exception e) {
	            // Catches everything else, such as a JSONException when the result row has no
	            // Certificate field, and keeps the exception's own message.
	            Log.e(TAG, "Exception when authenticating", e);
	            ac.setErrorMessage("Exception: " + e.getMessage());
	        }
        }
        return ac;
    }

    /**
     * Posts a "{}" body with the token straight to internalPutOrPost, without the retry wrapper;
     * success needs the Status of the first row to equal "ok" ignoring case. Any other array,
     * including an empty one, is treated as unauthorized, and a row without Status becomes a
     * CloudException.
     */
    private void checkCredentials(String uri, String token) throws OfflineException, UnauthorizedException, CloudException {
        // The query is written into the target and the parameter list is empty, so
        // createFinalTarget adds no second "?".
        String finalTarget = createFinalTarget(uri, TYPE_JSON_RESOURCE,"Ifs.Cloud.BaseResources.AuthenticationDummy?pageSize=1&page=0", new URLParameters());

        JSONArray arr = internalPutOrPost(DO_POST, finalTarget, null, token);
        if (arr != null) {
            try {
                if (arr.length() > 0) {
                    if (arr.getJSONObject(0).getString("Status").equalsIgnoreCase("ok")) {
                        return;
                    }
                }
            } catch (JSONException e) {
                throw new CloudException("Unable to read Authentication JSON response.", e);
            }
        }
        throw new UnauthorizedException("Unknown authentication error.");
    }

    /**
     * Drops the whole container, not just the token, so getAuthToken has to authenticate again.
     */
    private void invalidateAuthToken(String token) {        
    	authContainer = null;
	}	
	
    private String getCloudAddress() {
	    return this.cloudUrl;
    }  
    
    /**
     * Runs authenticate() again whenever the container is missing or not authenticated, so a
     * failed attempt is repeated on the next call; it returns whatever token the container holds.
     */
    private String getAuthToken() {
        if (authContainer == null || !authContainer.isAuthenticated()) {
            authContainer = authenticate();
        }
        return authContainer.getToken();
    }
	
	/**
	 * Wraps the entity when any Content-Encoding element is gzip, and stops at the first match so
	 * the entity is wrapped only once.
	 */
	private static final class GzipHttpResponseInterceptor implements HttpResponseInterceptor {
		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			Header ceheader = entity.getContentEncoding();

			if (ceheader != null) {			    
				HeaderElement[] codecs = ceheader.getElements();
				for (HeaderElement codec : codecs) {
					if (codec.getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						return;
					}
				}
			}
		}
	}

	/**
	 * Each getContent call puts a new GZIPInputStream on the wrapped stream.
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// Reports -1 because the decompressed size is not known from the compressed length.
			return -1;
		}
	}

	/**
	 * Adds Accept-Encoding only when it is missing; the request methods in this class always set
	 * it themselves.
	 */
	private static final class GzipHttpRequestInterceptor implements HttpRequestInterceptor {
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}
	}	
	
	/**
	 * Writes the stored JSON string as UTF-8, gzipped when mCompress is set; a null input becomes
	 * "{}", so POST and PUT always carry a JSON object.
	 */
	private final class CloudRecordProducer implements ContentProducer	{
		String record = null;
		
		public CloudRecordProducer(String str)	{
			if (str == null)	{
				record = "{}";
			}
			else	{
				record = str;
			}
		}
		
		@Override
		public void writeTo(OutputStream stream) throws IOException	{
			Writer writer = null; 
			if(mCompress)	{
				GZIPOutputStream gzos = new GZIPOutputStream(stream);
				writer = new OutputStreamWriter(gzos, "UTF-8"); 
			}
			else	{
				writer = new OutputStreamWriter(stream, "UTF-8");
			}
			
            // In debuggable builds the full record text is logged before it is written.
            if (isDebuggable) {            	
                String output = this.record;
                Log.d(TAG, "CloudRecordProducer.writeTo: output " + output);
                writer.write(output);
            }
            else	{
                writer.write(this.record);
            }
			
			// flush pushes the writer's buffered characters into the entity stream; the stream
			// itself is left for the HTTP client to close.
			writer.flush();
		}
	}
    
}
