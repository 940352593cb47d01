package com.draterio.fndmob.android.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A custom service connectio for apps that wants to use DocumentService
 *
 */

@Deprecated
public class DocmanServiceConnection implements ServiceConnection {
	
	private boolean internalIsBound = false;
	private IfsDocumentService serviceInstance = null;

	/**
	 * Works only with a binder returned by IfsDocumentService in the same process; any other
	 * binder fails the cast. The bound flag is set before the cast, so it stays true if the cast
	 * throws.
	 */
	public void onServiceConnected(ComponentName className, IBinder localBinder) {
		this.internalIsBound = true;
	    // This is called when the connection with the service has been
	    // established, giving us the service object we can use to
	    // interact with the service. The IBinder is cast to the
	    // service's local binder to access the service directly.
		
		//All the services that uses this service -connection  can bind itself to this services instance through this
	    serviceInstance = ((IfsDocumentService.LocalBinder)localBinder).getService();
	}

	public void onServiceDisconnected(ComponentName className) {
		serviceInstance = null;
	    // This is called when the connection with the service has been
	    // unexpectedly disconnected.
		this.internalIsBound = false;
	}
	
	public boolean isBound() {
		return this.internalIsBound;
	}
	
	/**
	 * Null until onServiceConnected has run and again after a disconnect, so callers must check
	 * for null.
	 */
	public IfsDocumentService getServiceInstance(){
		return serviceInstance;
	}
}
