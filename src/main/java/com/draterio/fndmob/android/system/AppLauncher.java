/*
 * Starts another application from this one, either a native app by intent action or package name,
 * or a web page through a VIEW intent. startApplication compares the type case-insensitively and
 * checks that the needed ID or URL is not blank, then hands off to one of two private launchers;
 * any other input only logs and shows a toast. Caller-supplied parameters travel as intent extras
 * for native apps and as placeholder substitutions in the URL for web pages.
 */
package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.utilities.User;

import java.util.HashMap;

public class AppLauncher {

        private static String tag = "IFSAppLauncher";
        /**
         * Compared with equalsIgnoreCase, so apk or Web also match.
         */
        public static String APP_TYPE_APK = "APK";
        public static String APP_TYPE_WEB = "WEB";
        
        private static String PARAM_APP_ID = "APP_ID"; 
        private static String PARAM_URL = "URL"; 
        private static String PARAM_USER = "USER"; 
        
        /**
         * targetTransAppId is used only for the APK type, while url is passed on for both types.
         */
        public static void startApplication (Activity caller, String type, String targetAppId, String targetTransAppId, String url, HashMap<String, String> params) throws Exception {
				
            if(APP_TYPE_APK.equalsIgnoreCase(type)) {
            	
                if(targetAppId!=null && targetAppId.trim().length()>0) {
                    startStdApplication(caller, targetAppId, targetTransAppId, url, params);
                }
                else {
                    Log.d(tag,"Start Application() Error: Application ID must be specified!");
                    Toast.makeText(caller, caller.getResources().getString(R.string.EmptyAppId), Toast.LENGTH_LONG).show();
                }
            }
            else if(APP_TYPE_WEB.equalsIgnoreCase(type)) {
                if(url!=null && url.trim().length()>0) {
                    startWebApplication(caller, url, params);
                }
                else {
                    Log.d(tag,"Start Application() Error: Web URL must be specified!");
                    Toast.makeText(caller, caller.getResources().getString(R.string.EmptyWebUrl), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Log.d(tag,"Start Application() Error: App type ["+type+"] does not support!");
                Toast.makeText(caller, caller.getResources().getString(R.string.InvalidAppType, type), Toast.LENGTH_LONG).show();
            }
        }
          
        
        private static void startWebApplication(Activity caller, String url, HashMap<String, String> params) throws Exception {
			Log.d(tag,"Start Web Application ("+url+")");
            Intent intent = new Intent(Intent.ACTION_VIEW);
        	String urlWithParams = url;
        	
            // With a null url the intent carries no data, and the resolve check below decides
            // whether anything starts.
            if(urlWithParams!=null) {

                if(params!=null) {
	                for(String paramName : params.keySet()) {
	                	// Both {name} and {NAME} are replaced literally with the URL-encoded
	                	// value. A null value throws. Example: {id=42} turns "x?i={id}" into
	                	// "x?i=42".
	                	urlWithParams = urlWithParams.replace("{"+paramName+"}", Uri.encode(params.get(paramName)));
						urlWithParams = urlWithParams.replace("{"+paramName.toUpperCase()+"}", Uri.encode(params.get(paramName)));
	            	}
                }
				Log.d(tag,"Web Application formatted params ("+urlWithParams+")");

                intent.setData(Uri.parse(urlWithParams));
				Log.d(tag,"Web Application ("+urlWithParams+") Launched!");
            }
            
            // Starting an intent with no matching activity would throw, so the lookup is done
            // first and a toast is shown instead.
            if (intent.resolveActivity(caller.getPackageManager()) != null) {
            	caller.startActivity(intent);
            }
            else {
            	Log.d(tag,"Start Web Application() Error: App [android.intent.action.VIEW] not installed!");
            	Toast.makeText(caller, caller.getResources().getString(R.string.NoAppInstalled, Intent.ACTION_VIEW), Toast.LENGTH_LONG).show();
            }
        }


        private static void startStdApplication(Activity caller, String targetAppId, String targetTransAppId,
				String url, HashMap<String, String> params) throws Exception {
            String callingAppName;
			Intent intent;
			// A non-blank transformer ID becomes the intent action and the real target travels as
			// the APP_ID extra; otherwise the target ID itself is the action.
			if(targetTransAppId!=null && targetTransAppId.trim().length()>0) {
				callingAppName = targetTransAppId.trim();
				intent = new Intent(callingAppName);
            	
				Log.d(tag,"Start Application ("+targetAppId+")  Transformer: "+targetTransAppId);
				  
				// Include targetAppId as param when Trans Config is given
				intent.putExtra(PARAM_APP_ID, targetAppId);
			  	Log.d(tag,"Sending Param - "+PARAM_APP_ID+":"+targetAppId);
            } else {
            	callingAppName = targetAppId.trim();
            	intent = new Intent(callingAppName);
            	
            	Log.d(tag,"Start Application ("+targetAppId+")");
            } 

			// If nothing handles that action, the intent is replaced by the launch intent for
			// package targetAppId, which carries none of the extras set above; a null result means
			// the package is not installed.
			if(intent.resolveActivity(caller.getPackageManager()) == null) {
				intent = caller.getPackageManager().getLaunchIntentForPackage(targetAppId) ;
			}

			if (intent != null) {
				intent.putExtra(PARAM_URL, url);
				Log.d(tag,"Sending Param - "+PARAM_URL+":"+url);

				// The signed-in user's directory ID is sent under USER on every native launch.
				intent.putExtra(PARAM_USER, User.getUser().directoryId);
				Log.d(tag,"Sending Param - "+PARAM_USER+":"+User.getUser().directoryId);

				if(params!=null) {
					// Keys become upper-cased extra names; for example the map orderNo=7 adds
					// extra ORDERNO with value 7. Null keys are skipped.
					for(Object paramName : params.keySet()) {
						if (paramName != null) {
							intent.putExtra(paramName.toString().toUpperCase(), params.get(paramName).toString());
							Log.d(tag,"Sending Param - "+paramName.toString().toUpperCase()+":"+params.get(paramName).toString());
						}
					}
				}

				// The intent is checked again before starting; if nothing resolves, no activity
				// starts and no toast is shown.
				if(intent.resolveActivity(caller.getPackageManager()) != null) {
					caller.startActivity(intent);
					Log.d(tag,"Application ("+targetAppId+")  Launched!");
				}
			} else {
				Log.d(tag,"Start Application ("+targetAppId+") Error: App not installed!");
				Toast.makeText(caller, caller.getResources().getString(R.string.NoAppInstalled, targetAppId), Toast.LENGTH_LONG).show();
			}
        } 
}
