/*
 * A CloudException subtype for app configuration failures that adds no state; each constructor
 * forwards to its matching superclass constructor, so getErrorType still reads the type from the
 * message.
 */
package com.draterio.fndmob.android.touchapps.services;

/**
 * App configuration exception
 */
public class AppConfigException extends CloudException {

	private static final long serialVersionUID = 7081202963570368717L;

	public AppConfigException() {
		super();
	}

	public AppConfigException(String detailMessage) {
		super(detailMessage);
	}

	public AppConfigException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public AppConfigException(Throwable cause) {
		super(cause);
	}

}
