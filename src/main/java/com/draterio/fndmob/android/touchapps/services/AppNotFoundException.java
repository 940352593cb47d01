/*
 * A CloudException subtype for an application that cannot be found; it adds no fields, and its
 * four constructors only pass their arguments up to CloudException.
 */
package com.draterio.fndmob.android.touchapps.services;

/**
 * Application not found exception
 */
public class AppNotFoundException extends CloudException {
	private static final long serialVersionUID = 6304161265131294456L;

	public AppNotFoundException() {
		super();
	}

	public AppNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public AppNotFoundException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public AppNotFoundException(Throwable cause) {
		super(cause);
	}

}
