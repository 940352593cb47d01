package com.draterio.fndmob.android.touchapps.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants related to the cloud api and related information.
 */
public interface CloudErrorType {
	/**
	 * SOURCE retention means the annotation is dropped at compile time and is only seen by
	 * source-level checks.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ErrorType {}

	/**
	 * Identifier identifying an application specific exception
	 */
	int PROPAGATED_APPLICATION_ERROR = 1;
	/**
	 * Identifier identifying a system exception that occurred in the cloud and was propagated to the client
	 */
	int PROPAGATED_SYSTEM_ERROR = 2;
	/**
	 * Identifier identifying a resource exception
	 */
	int RESOURCE_EXCEPTION = 3;
	/**
	 * Identifies a non-existant application
	 */
	int APP_NOT_FOUND = 4;
	/**
	 * Identifies a missing application resource
	 */
	int APP_RESOURCE_NOT_FOUND = 5;
	/**
	 * Identifies a version mismatch between the cloud and the client
	 */
	int APP_VERSION = 6;
	/**
	 * Identifies a missing configuration for the application
	 */
	int APP_CONFIGURATION_NOT_FOUND = 7;
	/**
	 * Identifies an incorrect authorization header toward the cloud
	 */
	int INVALID_AUTHORIZATION_HEADER = 8;
	/**
	 * Indicates that registration request has been sent success fully
	 */
	int APP_DEVICE_REGISTRATION_REQUEST_SENT = 9;
	/**
	 * Indicates that the device is in pending state
	 */
	int APP_DEVICE_PENDING_APPROVAL = 10;
	/**
	 * Indicates that the device has been rejected
	 */
	int APP_DEVICE_REJECTED = 11;
	/**
	 * Indicates that the requested system doesn't exist
	 */
	int SYSTEM_DOES_NOT_EXIST = 12;
	/**
	 * Indicates that the requested system is blocked
	 */
	int SYSTEM_BLOCKED = 13;
	/**
	 * Indicates that the session has timed out
	 */
	int SESSION_TIMEOUT = 14;
	/**
	 * Identifies some security related cloud error
	 */
	int SECURITY_ERROR = 15;
	/**
	 * Indicates that two factor authentication is required but no verification code was entered
	 */
	int TWO_FACTOR_AUTHENTICATION_REQUIRED = 16;
	/**
	 * Indicates that a review and renewal of authentication secret is required.
	 */
	int RENEW_SECRET_KEY = 17;
	/**
	 * Supplied secret is not valid!
	 */
	int INVALID_SECRET_CODE = 18;
	/**
	 * A secret code is required, but was not supplied with request.
	 */
	int SECRET_CODE_REQUIRED = 19;
	/**
	 * Unknown cloud error
	 */
	int UNKNOWN = 255;
}
