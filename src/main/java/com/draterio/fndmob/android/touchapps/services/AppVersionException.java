/*
 * A CloudException subtype for app version failures; it keeps no extra state and relies on the
 * inherited getErrorType to classify its message text.
 */
package com.draterio.fndmob.android.touchapps.services;

/**
 * App version exception
 */
public class AppVersionException extends CloudException {

	private static final long serialVersionUID = -2743690900388629737L;

	public AppVersionException() {
		super();
	}

	public AppVersionException(String detailMessage) {
		super(detailMessage);
	}

	public AppVersionException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public AppVersionException(Throwable cause) {
		super(cause);
	}

}
