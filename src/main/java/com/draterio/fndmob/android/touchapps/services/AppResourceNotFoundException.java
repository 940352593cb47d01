package com.draterio.fndmob.android.touchapps.services;

/**
 * Exception indicating that a resource required for the application could not
 * be found.
 */
public class AppResourceNotFoundException extends CloudException {
	private static final long serialVersionUID = 8203218743511196937L;

	/**
	 * Catchable as CloudException; getErrorType derives the type from the message text, not this
	 * class.
	 */
	public AppResourceNotFoundException() {
		super();
	}

	public AppResourceNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public AppResourceNotFoundException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public AppResourceNotFoundException(Throwable cause) {
		super(cause);
	}

}
