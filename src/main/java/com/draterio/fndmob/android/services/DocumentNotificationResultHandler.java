package com.draterio.fndmob.android.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.draterio.fndmob.android.R;

/**
 * This is the handler for document download click on the notification
 */

@Deprecated
public class DocumentNotificationResultHandler extends Activity {
	
	/**
	 * This resolves to the nested DocmanServiceConnection declared below, not to the package-level
	 * class of the same name.
	 */
	private DocmanServiceConnection docmanServiceConnection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//This activity doesnt set a view as it just needs to start another activity depending on what is clicked on notification bar
		this.docmanServiceConnection = new DocmanServiceConnection();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(this,IfsDocumentService.class), this.docmanServiceConnection, Context.BIND_AUTO_CREATE);
	}
		
	/**
	 * The bind requested in onStart completes asynchronously, so the service instance can still be
	 * null here. The static pending set is checked first so that a queued download is still
	 * recognised without the service.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		String docClass = getIntent().getStringExtra("DOC_CLASS");
		String docNo = getIntent().getStringExtra("DOC_NO");
		String docRev = getIntent().getStringExtra("DOC_REV");
		String docSheet = getIntent().getStringExtra("DOC_SHEET");
		String fileName = getIntent().getStringExtra("FILE_NAME");
		
		// Only the pending-set lookup and launchFile use this object. The file number 1.0 and the
		// two nulls are fixed here rather than read from the intent, so a match depends on which
		// fields MobileDocumentRevisionInfo.equals compares.
		MobileDocumentRevisionInfo documentRevisionInfo = new MobileDocumentRevisionInfo(docClass, docNo, docRev, docSheet, 1.0, fileName, null, null);
		
		//Check if the document is currently being downloaded
		if (IfsDocumentServiceAssistant.isPendingDownload(documentRevisionInfo) 
				|| (this.docmanServiceConnection.getServiceInstance() != null && this.docmanServiceConnection.getServiceInstance().isDownloadingDocument(docClass, docNo, docRev, docSheet))) {
			
			// Reads FILE_NAME again rather than using fileName. If the extra is missing, the toast
			// shows "null".
			Toast.makeText(this, getString(R.string.DownloadingFile) + " [" + getIntent().getStringExtra("FILE_NAME") + "]", Toast.LENGTH_SHORT).show();
		}
		else if (IfsDocumentServiceAssistant.documentIsDownloaded(docClass, docNo, docRev, docSheet)) {
			//Document is already downloaded and available
			IfsDocumentServiceAssistant.launchFile(this, documentRevisionInfo);
		}
		// Always finishes, whatever the outcome. If the document is neither pending nor
		// downloaded, the click has no visible effect.
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bindService call in onStart, so each start/stop cycle binds once and
		// unbinds once.
		unbindService(this.docmanServiceConnection);
	}
	
	/**
	 * A custom service connectio for this Activity that can use DocumentService
	 *
	 */

	class DocmanServiceConnection implements ServiceConnection {
		
		private boolean internalIsBound = false;
		private IfsDocumentService serviceInstance = null;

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
		
		public IfsDocumentService getServiceInstance(){
			return this.serviceInstance;
		}
	}
}
