package com.draterio.fndmob.android.touchapps.services;

/**
 * Type of sync request sent to the server.
 */
public enum SyncRequestType{
	/**
	 * Passed as the InitRequestType value of the Synch request.
	 */
	Init, Batch, OnDemand, BatchAndOnDemand, Named
}
