package com.draterio.fndmob.android.touchapps.services;

/**
 * Unauthorized exception represents the situation when login credentials are required to 
 * make new connection to IFS Cloud
 *
 */

public final class UnauthorizedException extends CloudException {

	private static final long serialVersionUID = -7113002820622985411L;

	UnauthorizedException() {
		super("Unauthorized");
	}

	/**
	 * Only this constructor is public. IfsHelper maps this type to BrokenCause 3 unless an earlier
	 * error-type rule matches first.
	 */
	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

	UnauthorizedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	UnauthorizedException(Throwable throwable) {
		super(throwable);
	}
}
