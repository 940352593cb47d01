/*
 * Stateless static helpers that turn server error text into messages for display or into
 * decisions. formatError and formatSyncErrorMessage strip known prefixes from raw error strings,
 * and isBusinessError checks for an ORA- code in a fixed negative range. getIsCommsBrokenCause
 * maps a CloudException's error type and message to a BrokenCause code, or to null. isValidUrl
 * checks that a string parses both as a URL and as a URI.
 */
package com.draterio.fndmob.android.touchapps.utilities;

import android.text.TextUtils;
import android.util.Log;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.touchapps.services.BrokenCause;
import com.draterio.fndmob.android.touchapps.services.CloudException;
import com.draterio.fndmob.android.touchapps.services.UnauthorizedException;
import com.dorravo.architecture.database.MobileApplication;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfsHelper {

	/**
	 * The range is negative because the sign comes from the "ORA-" prefix when it is parsed, as
	 * traced in isBusinessError.
	 */
	private static final int ERROR_RANGE_START 	= -20999;
	private static final int ERROR_RANGE_END 	= -20000;
	
	private static final String ERROR_PASSWORD_EXPIRED       	= "ERROR_PASSWORD_EXPIRED";
	private static final String ERROR_INVALID_CREDENTIALS    	= "ERROR_INVALID_CREDENTIALS";
	private static final String ACCOUNT_LOCKED		         	= "ACCOUNT_LOCKED";
	private static final String ERROR_SECURITY_EXCEPTION	 	= "ERROR_SECURITY_EXCEPTION";
	private static final String ERROR_SYSTEM_DOES_NOT_EXIST  	= "ERROR_SYSTEM_DOES_NOT_EXIST";
	private static final String ERROR_UNKNOWN				 	= "ERROR_UNKNOWN";
	private static final String ERROR_SSL_TLS_VERSION_MISMATCH 	= "Could not create SSL/TLS secure channel";

	/**
	 * Return a user friendly error message if there is a transport level
	 * or connectivity issue.
	 */
	public static String formatError(String message){		
		String returnValue = message;
		
		// Nothing changes unless a colon appears after the first character; null, colon-free text
		// and a leading colon are returned as is.
		if(message != null && message.indexOf(":") > 0){
			if (message.contains(ERROR_SECURITY_EXCEPTION) 
					|| message.contains(ERROR_SYSTEM_DOES_NOT_EXIST)
					|| message.contains(ERROR_UNKNOWN)){
				
				// Drops everything up to the first colon, and again if a credential code follows:
				// "ERROR_SECURITY_EXCEPTION:ERROR_INVALID_CREDENTIALS:Bad login" becomes "Bad
				// login".
				returnValue = returnValue.substring(returnValue.indexOf(":") + 1);
				
				if (returnValue.contains(ERROR_PASSWORD_EXPIRED) || 
						returnValue.contains(ERROR_INVALID_CREDENTIALS) ||
						returnValue.contains(ACCOUNT_LOCKED)){
					returnValue = returnValue.substring(returnValue.indexOf(":") + 1);
				}
			}else if (message.contains(ERROR_SSL_TLS_VERSION_MISMATCH)){
				returnValue = MobileApplication.getAppContext()
						.getString(R.string.CloudCommunicationError,
								MobileApplication.getAppContext().getString(R.string.ErrorSslTlsProtocolMismatch));
			} else {				
				// Any other colon-bearing message is wrapped in the localized communication-error
				// text, using the trimmed part after its first colon.
				returnValue = MobileApplication.getAppContext().
									getString(R.string.CloudCommunicationError, 
												message.substring(message.indexOf(":") + 1).trim());
			}
		}
		
		return returnValue;
	}

	/**
	 * Handle an IFS Business Logic error that is passed back as a string. The current
	 * implementation will determine if there is an Oracle error code extracted from
	 * the given string.
	 * @return TRUE if there is a business error number
	 */
	public static boolean isBusinessError(String rawMessage){
		
		String oracleError = "";
		// The first ORA- match only is used; a null rawMessage makes matcher throw
		// NullPointerException.
		Pattern pattern = Pattern.compile("ORA-\\d+"); // Find ORA e.g. 'ORA-20001'
		Matcher matcher = pattern.matcher(rawMessage);

		if(matcher.find()){
			oracleError = matcher.group();
		}
		
		if(!oracleError.isEmpty()){
			try{							
				// substring(3) keeps the hyphen, so "ORA-20001" parses to -20001, which lies
				// inside -20999 to -20000 and gives true, while "ORA-01403" gives -1403 and false.
				int oracleNumber = Integer.parseInt(oracleError.substring(3)); // Get numeric part of ORA-20001
				if(oracleNumber <= ERROR_RANGE_END && oracleNumber >= ERROR_RANGE_START){
					return true;
				}
			}catch(Exception ex){
				Log.d("IfsHelper", ex.getMessage());
			}	
		}
		
		return false;
	}
	
	public static BrokenCause getIsCommsBrokenCause(CloudException ex) {

		BrokenCause brokenCause = null;
		
		int errorType = ex.getErrorType();
		// The checks run in order, so error types 8, 9, 10 and 11 give 255 even for an
		// UnauthorizedException, which gives 3 only when no earlier branch matches. Anything
		// unmatched returns null.
		if(errorType == 8){
			brokenCause = new BrokenCause(255, ex);
		} else if (errorType == 2 && ex.getMessage().contains("MOBILE_DEVICE_APP_DISABLED")) {
			brokenCause = new BrokenCause(2, ex);
		} else if (errorType == 2 && ex.getMessage().contains("DEVICE_APP_NOT_ACTIVATED")) {
			brokenCause = new BrokenCause(1, ex);
		} else if (errorType == 2 && (ex.getMessage().contains("MOBILE_APP_NOT_ENABLED") ||
					ex.getMessage().contains("MOBILE_USER_DISABLED") ||
					ex.getMessage().contains("DEVICE_DISABLED"))) {
			brokenCause = new BrokenCause(255, ex);
		} else if (errorType == 10 ||
				errorType == 11 ||
				errorType == 9) {
			brokenCause = new BrokenCause(255, ex);
		} else if (ex instanceof UnauthorizedException) {
			brokenCause = new BrokenCause(3, ex);			
		}
		return brokenCause;
	}
	
	/**
	 * Formats an unformatted error message from the outside in.
	 * Used to strip away as much unwanted text as possible using
	 * Java regex.
	 */
	public static String formatSyncErrorMessage(String rawMessage)
	{
		String formattedErrorMessage = "";
		
		if (rawMessage != null)
		{
			// Every group is optional, so the match begins at the start and strips the known
			// prefixes in order: "ORA-20001: Customer.NOT_FOUND: Record missing" becomes "Record
			// missing".
			formattedErrorMessage = rawMessage.replaceFirst("([\\w ]*\\n)?([A-Z_]+:)?([\\w .]+ - )?(ORA-[\\d]+: )?(\\p{Alpha}+.[\\p{Upper}_]+: )?([\\p{Alpha}.]+Exception: )?", "");
			// Also removes each "ORA-n: at "PKG", line n" location fragment, wherever it appears.
			formattedErrorMessage = formattedErrorMessage.replaceAll("ORA-[0-9]+: at (\"[A-Z_.]+\", )?line [0-9]+", "");
			// If stripping leaves nothing, the raw message is returned untrimmed; null input
			// yields an empty string.
			if (TextUtils.isEmpty(formattedErrorMessage))
				return rawMessage; 
		}
		return formattedErrorMessage.trim();
	}
	
	public static boolean isValidUrl(String url){
		boolean urlValid = false;
		try {
			// A null string or an unknown protocol fails here, and characters a URI rejects fail
			// in toURI; either failure leaves the result false.
			URL u = new URL(url);
			u.toURI();
			urlValid = true;
		} catch (Exception e){}
		
		return urlValid;
	}
}
