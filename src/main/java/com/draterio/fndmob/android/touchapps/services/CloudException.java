/*
 * Base checked exception for cloud errors whose getErrorType turns the message text into a
 * CloudErrorType constant. It looks for the first run of capital letters and underscores that ends
 * in a colon and maps that code to a constant. The four constructors only forward to Exception,
 * and subclasses inherit the parsing unchanged.
 */
package com.draterio.fndmob.android.touchapps.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for all cloud related exceptions. Includes methods to determine the error type.
 */
public class CloudException extends Exception {

	private static final long serialVersionUID = 3286603210129787085L;

	public CloudException() {
		super();
	}

	public CloudException(String detailMessage) {
		super(detailMessage);
	}

	public CloudException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public CloudException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Returns the type of the error.
	 * 
	 * @return the type id of the error as specified in {@link CloudErrorType}
	 */
	public int getErrorType() {
		// check for a defined error type in the message string
		int errorType = CloudErrorType.PROPAGATED_SYSTEM_ERROR;
		String message = getMessage();
		
		// A null message, a message with no colon, or one whose first colon is at index 0 all
		// yield UNKNOWN; the pattern is tried only when a colon follows some text.
		if ((message != null) && (message.indexOf(":") > 0)) {
			// check if the error string matches a defined error code
			Pattern pattern = Pattern.compile("([A-Z_]+):");
			Matcher matcher = pattern.matcher(message);
			// find() takes the earliest match anywhere in the text, so "Failed ERROR_APP_VERSION:
			// bad" gives group ERROR_APP_VERSION and returns APP_VERSION.
			if (matcher.find()) {
				String errorTypeText = matcher.group(1);
				// search for an error type that matches the found error code
				switch (errorTypeText) {
				case "ERROR_PROPAGATED_APPLICATION_EXCEPTION":
					errorType = CloudErrorType.PROPAGATED_APPLICATION_ERROR;
					break;
				case "ERROR_PROPAGATED_SYSTEM_EXCEPTION":
					errorType = CloudErrorType.PROPAGATED_SYSTEM_ERROR;
					break;
				case "ERROR_RESOURCE_EXCEPTION":
					errorType = CloudErrorType.RESOURCE_EXCEPTION;
					break;
				case "ERROR_APP_NOT_FOUND":
					errorType = CloudErrorType.APP_NOT_FOUND;
					break;
				case "ERROR_APP_RESOURCE_NOT_FOUND":
					errorType = CloudErrorType.APP_RESOURCE_NOT_FOUND;
					break;
				case "ERROR_APP_VERSION":
					errorType = CloudErrorType.APP_VERSION;
					break;
				case "ERROR_APP_CONFIG_NOT_FOUND":
					errorType = CloudErrorType.APP_CONFIGURATION_NOT_FOUND;
					break;
				case "ERROR_INVALID_AUTHORIZATION_HEADER":
					errorType = CloudErrorType.INVALID_AUTHORIZATION_HEADER;
					break;
				// These two device registration codes are matched without the ERROR_ prefix that
				// the other codes carry.
				case "APP_DEVICE_REGISTRATION_REQUEST_SENT":
					errorType = CloudErrorType.APP_DEVICE_REGISTRATION_REQUEST_SENT;
					break;
				case "APP_DEVICE_PENDING_APPROVAL":
					errorType = CloudErrorType.APP_DEVICE_PENDING_APPROVAL;
					break;
				case "ERROR_APP_DEVICE_REJECTED":
					errorType = CloudErrorType.APP_DEVICE_REJECTED;
					break;
				case "ERROR_SYSTEM_DOES_NOT_EXIST":
					errorType = CloudErrorType.SYSTEM_DOES_NOT_EXIST;
					break;
				case "ERROR_SYSTEM_BLOCKED":
					errorType = CloudErrorType.SYSTEM_BLOCKED;
					break;
				case "ERROR_SESSION_TIMEOUT":
					errorType = CloudErrorType.SESSION_TIMEOUT;
					break;
				case "ERROR_SECURITY_EXCEPTION":
					errorType = CloudErrorType.SECURITY_ERROR;
					break;
				case "ERROR_TFA_REQUIRED":
					errorType = CloudErrorType.TWO_FACTOR_AUTHENTICATION_REQUIRED;
					break;
				case "ERROR_RENEW_SECRET":
					errorType = CloudErrorType.RENEW_SECRET_KEY;
					break;
				case "ERROR_INVALID_CODE":
					errorType = CloudErrorType.INVALID_SECRET_CODE;
					break;
				case "ERROR_CODE_REQUIRED":
					errorType = CloudErrorType.SECRET_CODE_REQUIRED;
					break;
				// A well-formed but unlisted code such as "ERROR_FOO:" also maps to UNKNOWN.
				default:
					errorType = CloudErrorType.UNKNOWN;
					break;
				}
			} else {
				// For example, "Timeout: x" has a colon but no capitalised run ending at it, so
				// the result is UNKNOWN.
				errorType = CloudErrorType.UNKNOWN;
			}
		} else {
			errorType = CloudErrorType.UNKNOWN;
		}
		return errorType;
	}

}
