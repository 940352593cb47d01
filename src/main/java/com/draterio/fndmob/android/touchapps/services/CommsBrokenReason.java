package com.draterio.fndmob.android.touchapps.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Reasons that might break the communication with the cloud.
	If a session is broken it should notify the listeners about this fact, along with one of these reasons why.
 */
public interface CommsBrokenReason {
	/**
	 * SOURCE retention means the annotation is dropped at compile time and is unavailable at
	 * runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface BrokenReason {}

	/**
	 * Broken due to the fact that the device needs to be activated.
	 */
	int REQUIRES_ACTIVATION = 1;
	
	/**
	 * Broken due to the fact that local data storage needs to be initialized.
	 */
	int REQUIRES_INITIALIZATION = 2;
	
	/**
	 * Broken due to invalid credentials.
	 */
	int INVALID_CREDENTIALS = 3;
	
	/**
	 * Broken due to any other reason.
	 */
	int OTHER = 255;
}
