/*
 * Checked CloudException subtype for offline failures; the no-argument constructor uses the
 * message "Offline", and only this package can construct it.
 */
package com.draterio.fndmob.android.touchapps.services;

public final class OfflineException extends CloudException {

	private static final long serialVersionUID = 561619702238428179L;

	OfflineException() {
		super("Offline");
	}

	OfflineException(String detailMessage) {
		super(detailMessage);
	}

	OfflineException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	OfflineException(Throwable throwable) {
		super(throwable);
	}

}
