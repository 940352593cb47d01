package com.draterio.fndmob.android.touchapps.services;

/** 
 * This class is used as transport for two seperate but vital pieces of
 * information concerning Comms Broken state.
 *  
 */
public class BrokenCause {
	/** 
	 * The reason the session is broken. One of the reasons defined in
	 * {@link CommsBrokenReason}.
	 */
	final public int brokenReason;
	/**
	 * Contains, if present, the Cloud Exception that broke session.
	 * May be null.
	 */
	final public CloudException cloudException;
	
	/**
	 * Constructor requiring both broken reason and the corresponding exception causing it
	 * @param brokenReason The id of the reason, according to those defined in {@link CommsBrokenReason}
	 * @param ex The CloudException that broke the session. May be null.
	 */
	public BrokenCause( int brokenReason, CloudException ex ){
		// The reason is stored as given without checking it against CommsBrokenReason; the
		// exception may be null.
		this.brokenReason = brokenReason;
		this.cloudException = ex;
	}
}
