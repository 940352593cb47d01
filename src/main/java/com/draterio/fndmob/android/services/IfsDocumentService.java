package com.draterio.fndmob.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.touchapps.services.BinaryCloudResult;
import com.draterio.fndmob.android.touchapps.services.CloudException;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.draterio.fndmob.android.touchapps.services.URLParameters;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Runs as an IntentService, so intents are handled one at a time on a single worker thread and
 * processingDoc describes at most one document at any moment. Bound clients query that state from
 * other threads, which is why the query methods are synchronized.
 */
@Deprecated
public class IfsDocumentService extends IntentService {
	
	public static final String TAG = "com.obtanex.touchapps.services.IfsDocumentService";
	
	private static final String PARAM_DOC_CLASS = "DocClass";
	private static final String PARAM_DOC_NO = "DocNo";
	private static final String PARAM_DOC_REV = "DocRev";
	private static final String PARAM_DOC_SHEET = "DocSheet";
	private static final String PARAM_FILE_NO = "FileNo";
	private static final String PARAM_FILE_NAME = "FileName";
	private static final String PARAM_OPERATION = "Operation";
	
	public static final String EXTRA_DOC_CLASS = "DOC_CLASS";
	public static final String EXTRA_DOC_NO = "DOC_NO";
	public static final String EXTRA_DOC_REV = "DOC_REV";
	public static final String EXTRA_DOC_SHEET = "DOC_SHEET";
	public static final String EXTRA_FILE_NO = "FILE_NO";
	public static final String EXTRA_FILE_NAME = "FILE_NAME";
	public static final String EXTRA_OPERATION = "OPERATION";
	public static final String EXTRA_LU_NAME = "LU_NAME";
	public static final String EXTRA_KEY_REF = "KEY_REF";
	
	public static final String EXTRA_MSG = "MSG";
	public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
	
	public static final String OPERATION_VIEW = "VIEW";
	public static final String OPERATION_CHECKOUT = "CHECKOUT";
	public static final String OPERATION_CHECKIN = "CHECKIN";
	
	private static final String DOCMAN_TARGET = "mWorkOrder.DocmanOperations";
	
	/**
	 * Broadcast tag will be used when sending notifications from 
	 * this service
	 */
	public static final String BROADCAST_TAG = "com.obtanex.touchapps.services.IfsDocumentService.DOWNLOAD_MSG";
	public static final String MSG_DOWNLOADING = "DOWNLOADING";
	public static final String MSG_UPLOADING = "UPLOADING";
	public static final String MSG_DONE = "DONE";
	public static final String MSG_ERR = "ERROR";
	public static final String MSG_CANCEL = "CANCEL";
	
	/**
	 * For archiving operations of a particular doc sheet
	 * containing docClass, docNo, docRev, docSheet.
	 */
	private final ProcessingDocInfo processingDoc;
	
	/** Context object used when building notifications */
	private static Context context;
	
	/** Local binder to bind with activities */
	private final LocalBinder localBinder;
	
	/**
	 * The system creates the service through this no-argument constructor, so it must stay public
	 * and pass a worker name to the superclass.
	 */
	public IfsDocumentService() {
		super(TAG);
		
		localBinder = new LocalBinder();
		processingDoc = new ProcessingDocInfo();
	}
	
	public IfsDocumentService(String name) {
		super(name);
		
		localBinder = new LocalBinder();
		processingDoc = new ProcessingDocInfo();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String operation = intent.getStringExtra(EXTRA_OPERATION);
		
		// An intent without an operation is treated as a plain view, which downloads the document.
		if (operation == null) {
			operation = OPERATION_VIEW;
		}
		
		if (OPERATION_VIEW.equals(operation) || OPERATION_CHECKOUT.equals(operation)) {
			/*
			 * View and checkout operations needs to implement
			 * same download mechanism.
			 */
			downloadDocument(intent);
		}
		else if (OPERATION_CHECKIN.equals(operation)) {
			uploadDocument(intent);
		}
		else {
			// An unknown operation gets only an error notification and an error broadcast. A
			// notification id of 0 means the caller gave none, so a fresh id is allocated.
			setNotificationError(String.format(this.getString(R.string.DocumentOperationNotSupported), operation), 
					intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0),
					intent, getString(R.string.UnableToDownloadDocs));
		}
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	/**
	 * Provides facility for checking whether a particular doc sheet is been 
	 * downloaded at present. 
	 * 
	 * <br/><br/>
	 * 
	 * <i>Thread-Safe method.</i>
	 * 
	 * @param docClass Document Class
	 * @param docNo Document Number
	 * @param docRev Document Revision
	 * @param docSheet Document Sheet
	 * @return true if download in progress, else false.
	 */
	public synchronized boolean isDownloadingDocument(String docClass, String docNo, String docRev, String docSheet) {
		boolean isDownloadingResult;
		
		if (null == processingDoc) {
			isDownloadingResult = false;
		}
		else {
			// Both conditions must hold: the same four keys and the download marker. A sheet that
			// is being uploaded reports false here.
			if (isDocumentBeenProccessed(docClass, docNo, docRev, docSheet) && 
					processingDoc.getOperationMarker().equals(ProcessingDocInfo.MARK_DOWNLOAD)) {
				isDownloadingResult = true;
			}
			else {
				isDownloadingResult = false;
			}
		}
		
		return isDownloadingResult;
	}

	/**
	 * Provides facility for checking whether a particular doc sheet is being
	 * uploaded at present.
	 * 
	 * <br/><br/>
	 * 
	 * <i>Thread-Safe method.</i>
	 * 
	 * @param docClass Document Class
	 * @param docNo Document Number
	 * @param docRev Document Revision
	 * @param docSheet Document Sheet
	 * @return true if all of the above parameters matches with the internal
	 * 		{@link #processingDoc} object along with the MARK_UPLOAD marker, otherwise false.
	 */
	public synchronized boolean isUploadingDocument(String docClass, String docNo, String docRev, String docSheet) {
		boolean isUploadingResult;
		
		if (null == processingDoc) {
			isUploadingResult = false;
		}
		else {
			// Both conditions must hold: the same four keys and the upload marker. A sheet that is
			// being downloaded reports false here.
			if (isDocumentBeenProccessed(docClass, docNo, docRev, docSheet) && 
					processingDoc.getOperationMarker().equals(ProcessingDocInfo.MARK_UPLOAD)) {
				isUploadingResult = true;
			}
			else {
				isUploadingResult = false;
			}
		}
		
		return isUploadingResult;
	}
	
	/**
	 * Provides facility for checking whether a particular doc sheet is 
	 * been processed (download/upload). Any history of this check will
	 * be cleared when a download/upload is canceled or finished.
	 * 
	 * <br/><br/>
	 * 
	 * <i>Thread-Safe method.</i>
	 * 
	 * @param docClass Document Class
	 * @param docNo Document Number
	 * @param docRev Document Revision
	 * @param docSheet Document Sheet
	 * @return true if the processing document matches with the arguments, 
	 * 		otherwise false.
	 */
	public synchronized boolean isDocumentBeenProccessed(String docClass, String docNo, String docRev, String docSheet) {
		boolean isInOperation;
		
		if (null == processingDoc) {
			isInOperation = false;
		}
		else {
			/*
			 * Checking null strings so that functions will not break in
			 * unexpected conditions.
			 */
			if (null != processingDoc.getDocClass() && null != processingDoc.getDocNo() && 
					null != processingDoc.getDocRev() && null != processingDoc.getDocSheet() && 
					processingDoc.getDocClass().equals(docClass) && processingDoc.getDocNo().equals(docNo) && 
					processingDoc.getDocRev().equals(docRev) && processingDoc.getDocSheet().equals(docSheet)) {
				
				isInOperation = true;
			}
			else {
				isInOperation = false;
			}
		}
		
		return isInOperation;
	}
	
	/**
	 * Used for canceling a document operation (download/upload), will only cancel 
	 * if the parameters matches with the internal {@link #processingDoc} object. 
	 * In successful cancellation of the operation, internal {@link #processingDoc}
	 * will be reset to null values.
	 * 
	 * @param docClass Document class of the document which needs to be canceled.
	 * @param docNo Document number of the document which needs to be canceled.
	 * @param docRev Document Rev of the document which needs to be canceled.
	 * @param docSheet Document sheet of the document which needs to be canceled.
	 */
	protected synchronized void cancelDocumentOperation(String docClass, String docNo, String docRev, String docSheet) {
		if (true == isDocumentBeenProccessed(docClass, docNo, docRev, docSheet)) {
			// The id is read before reset because reset clears the stored values.
			int notiKey = processingDoc.getNotificationId();
			processingDoc.reset();
			
			NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancel(notiKey);
			
			/*
			 * Broadcast about canceling the operation, the receiver will
			 * need to reset the notification keys. When notification keys
			 * are reset they can be used again when starting a new operation.
			 */
			Intent broadcastDownloadIntent = new Intent(BROADCAST_TAG);
			broadcastDownloadIntent.putExtra(IfsDocumentService.EXTRA_MSG, MSG_CANCEL);
			broadcastDownloadIntent.putExtra(EXTRA_DOC_CLASS, docClass);
			broadcastDownloadIntent.putExtra(EXTRA_DOC_NO, docNo);
			broadcastDownloadIntent.putExtra(EXTRA_DOC_REV, docRev);
			broadcastDownloadIntent.putExtra(EXTRA_DOC_SHEET, docSheet);
			sendBroadcast(broadcastDownloadIntent);
		}
	}
	
	private int setOperationNotification(String fileName, Intent serviceIntent, String processMode) {
		
		final boolean isDownloading = ProcessingDocInfo.MARK_DOWNLOAD.equals(processMode);
		final int notificationId;
		final int intentNotiKey = serviceIntent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		
		// 0 is the "no id supplied" value from getIntExtra, so a new docman id is allocated.
		// Otherwise the caller's id is reused so later updates replace the same notification.
		if (0 == intentNotiKey) {
			notificationId = IfsDocumentServiceAssistant.getDocmanNotificationId();
		}
		else {
			notificationId = intentNotiKey;
		}
		
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getAppContext())
		.setSmallIcon(isDownloading ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload)
		.setContentTitle(isDownloading ? getString(R.string.DownloadingFile) : getString(R.string.UploadingFile))
		.setContentText(fileName)
		.setProgress(0, 100, true)
		.setAutoCancel(false)
		.setOngoing(true);
		
		// The returned id is the one the done or error notification is later posted under.
		setPendingIntentOnNotification(mBuilder, serviceIntent, notificationId);
		mNotifyManager.notify(notificationId, mBuilder.build());
		
		return notificationId;
	}
	
	private int setNotificationError(String errorMessage, int updateNotificationId, Intent serviceIntent, String contentTitle) {

		final int notificationId;
		// 0 again means no id was given, so a new one is allocated.
		if (0 == updateNotificationId) {
			notificationId = IfsDocumentServiceAssistant.getDocmanNotificationId();
		}
		else {
			notificationId = updateNotificationId;
		}
		
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getAppContext())
		.setSmallIcon(android.R.drawable.stat_sys_warning)
		.setContentTitle(contentTitle)
		.setContentText(errorMessage)
		.setAutoCancel(true)
		.setOngoing(false);
		
		Notification notiContent = mBuilder.build();
		mNotifyManager.notify(notificationId, notiContent);
		
		// Broadcasting method executing error.
		Intent broadcastDownloadIntent = new Intent(IfsDocumentService.BROADCAST_TAG);
		broadcastDownloadIntent.putExtra(IfsDocumentService.EXTRA_MSG, IfsDocumentService.MSG_ERR);
		// All of the request's extras are copied, so receivers can tell which document failed from
		// the doc keys.
		broadcastDownloadIntent.putExtras(serviceIntent);
		sendBroadcast(broadcastDownloadIntent);
		
		return notificationId;
	}
	
	public static Context getAppContext() {
        return IfsDocumentService.context;
    }
	
	private void setUpdateNotificationToDone(int notificationId, String fileName, Intent serviceIntent, String processMode) {
		
		final boolean downloadMode = ProcessingDocInfo.MARK_DOWNLOAD.equals(processMode);
		
		// The argument false leaves the notification in place. The done notification below then
		// replaces it under the same id.
		stopForeground(false);
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getAppContext())
		.setSmallIcon(downloadMode ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_upload_done)
		.setContentTitle(downloadMode ? getString(R.string.DownloadedFile) : getString(R.string.FileUploaded))
		.setContentText(fileName)
		.setProgress(100, 100, false)
		.setAutoCancel(true)
		.setOngoing(true);
		
		setPendingIntentOnNotification(mBuilder, serviceIntent, notificationId);

		Notification notiContent = mBuilder.build();
		// FLAG_NO_CLEAR stops "clear all" from removing the result. Auto-cancel still dismisses it
		// when tapped.
		notiContent.flags |= Notification.FLAG_NO_CLEAR;
		mNotifyManager.notify(notificationId, notiContent);
		
		// Broadcasting method executing completed.
		Intent broadcastDownloadIntent = new Intent(IfsDocumentService.BROADCAST_TAG);
		broadcastDownloadIntent.putExtra(IfsDocumentService.EXTRA_MSG, IfsDocumentService.MSG_DONE);
		// Copies the request extras so receivers can match the finished document and operation.
		broadcastDownloadIntent.putExtras(serviceIntent);
		sendBroadcast(broadcastDownloadIntent);
	}
	
	private void setPendingIntentOnNotification(NotificationCompat.Builder notiBuilder, Intent serviceIntent, int notificationId) {
		Intent resultIntent = new Intent();
		resultIntent.setClass(this, DocumentNotificationResultHandler.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtras(serviceIntent);
		// Using the notification id as the request code keeps a separate PendingIntent for each
		// notification. FLAG_CANCEL_CURRENT replaces an older one with the same id, so its stale
		// extras are never delivered.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notiBuilder.setContentIntent(resultPendingIntent);
	}
	
	private boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts. Read-only media report MEDIA_MOUNTED_READ_ONLY and give
	    // false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        return true;
	    } else {
	        return false;
	    }
	}
	
	private URLParameters getParametersFromIntent(Intent serviceIntent) {
		final URLParameters parameters = new URLParameters();
		
		parameters.setURLParameter(PARAM_DOC_CLASS, serviceIntent.getStringExtra(EXTRA_DOC_CLASS));
		parameters.setURLParameter(PARAM_DOC_NO, serviceIntent.getStringExtra(EXTRA_DOC_NO));
		parameters.setURLParameter(PARAM_DOC_REV, serviceIntent.getStringExtra(EXTRA_DOC_REV));
		parameters.setURLParameter(PARAM_DOC_SHEET, serviceIntent.getStringExtra(EXTRA_DOC_SHEET));
		
		// -1 marks a missing file number, and then no FileNo parameter is sent. The value is sent
		// as a double's text, so 3 becomes "3.0".
		double fileNo = serviceIntent.getDoubleExtra(EXTRA_FILE_NO, -1);
		if (-1 != fileNo) {
			parameters.setURLParameter(PARAM_FILE_NO, String.valueOf(serviceIntent.getDoubleExtra(EXTRA_FILE_NO, -1)));
		}
		parameters.setURLParameter(PARAM_FILE_NAME, serviceIntent.getStringExtra(EXTRA_FILE_NAME));
		parameters.setURLParameter(PARAM_OPERATION, serviceIntent.getStringExtra(EXTRA_OPERATION));
		
		return parameters;
	}
	
	private void setProcessingDoc(final Intent serviceIntent, String processingMark) {
		
		if (null != processingDoc) {
			/*
			 * Populate the processing download or upload document info.
			 * clientUniqueId is passed as null, since this #processingDoc
			 * is only used for checking existence of a particular doc sheet
			 * or canceling an operation.
			 */
			processingDoc.setValues(
					serviceIntent.getStringExtra(EXTRA_DOC_CLASS), 
					serviceIntent.getStringExtra(EXTRA_DOC_NO), 
					serviceIntent.getStringExtra(EXTRA_DOC_REV), 
					serviceIntent.getStringExtra(EXTRA_DOC_SHEET), 
					serviceIntent.getDoubleExtra(EXTRA_FILE_NO, 1.0), 
					serviceIntent.getStringExtra(EXTRA_FILE_NAME), 
					null, processingMark);
			
			/*
			 * Remove current processing document from pending list.
			 */
			if (processingMark.equals(ProcessingDocInfo.MARK_DOWNLOAD)) {
				// Runs after setValues, so the pending entry is removed using the document just
				// filled in.
				IfsDocumentServiceAssistant.removeFromDownloadPending(processingDoc);
			}
			else {
				IfsDocumentServiceAssistant.removeFromUploadPending(processingDoc);
			}
		}
	}
	
	private void downloadDocument(Intent serviceIntent) {
		boolean downloadError = false;
		boolean cancelled = false;
		String errorMsgToPrint = "";
		int notificationId;
		FileOutputStream fos = null;
		InputStream is = null;
		File markerFile = null;
		URLParameters parameters = getParametersFromIntent(serviceIntent);
		
		// An unauthenticated session ends the request silently: no notification, no broadcast, and
		// processingDoc is left unchanged.
		if (!IfsServices.getSession().isAuthenticated()) {
			return;
		}
		
		String fileName = serviceIntent.getStringExtra(EXTRA_FILE_NAME);
		
		notificationId = setOperationNotification(fileName, serviceIntent, ProcessingDocInfo.MARK_DOWNLOAD);
		// Set before the transfer starts so isDownloadingDocument reports true for the whole
		// transfer.
		setProcessingDoc(serviceIntent, ProcessingDocInfo.MARK_DOWNLOAD);
		processingDoc.setNotificationId(notificationId);
		
		try {
			if (!isExternalStorageAvailable()) {
				throw new IOException(getString(R.string.ExternalStorageNotAvailable));
			}
			
			String path = IfsDocumentServiceAssistant.getDocPathForDocInfo(
								serviceIntent.getStringExtra(EXTRA_DOC_CLASS), 
								serviceIntent.getStringExtra(EXTRA_DOC_NO), 
								serviceIntent.getStringExtra(EXTRA_DOC_REV), 
								serviceIntent.getStringExtra(EXTRA_DOC_SHEET));
			
			// Checked before any directory or file is created, so a name that leaves the document
			// directory fails as an IOException.
			File file = resolveDocumentFile(path, fileName);
			
			File myDir = new File(path);
			myDir.mkdirs();
			// The ".downloading" marker exists only while the transfer runs. The finally block
			// deletes it whether the download succeeded or failed.
			markerFile = new File(path, ".downloading");
			
			fos = new FileOutputStream(markerFile);
			fos.write(1);
			// The marker stream is closed here and fos is reused below. The finally block closes
			// whichever stream fos holds last.
			fos.close();
			
			BinaryCloudResult binaryResponse = IfsServices.getSession().getBinaryCloudResult(DOCMAN_TARGET, parameters);
			
			// Save the file in external storage.
			byte[] buff = new byte[1024 * 10];
			is = binaryResponse.getInputStream();
			fos = new FileOutputStream(file);
			
			int byteCount = is.read(buff);
			while (byteCount != -1 && !cancelled) {
				fos.write(buff, 0, byteCount);
				byteCount = is.read(buff);
				// A cancel through the binder resets processingDoc; the part written so far goes.
				synchronized (this) {
					cancelled = processingDoc.getOperationMarker() == null;
				}
			}
			if (cancelled) {
				file.delete();
			}
		}
		catch (CloudException e) {
			LogManager.getInstance().debug("IFS_DOCUMENT_SERVICE : Cloud Exception when getting file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			downloadError = true;
			errorMsgToPrint = getString(R.string.FailedRetrievingDocsFromNetwork);
		}
		catch (IOException e) {
			LogManager.getInstance().debug("IFS_DOCUMENT_SERVICE : IO Exception when getting file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			downloadError = true;
			errorMsgToPrint = getString(R.string.CouldNotSaveToExternalStorage);
		}
		finally {
			// Runs before the notification update, so no marker is left behind after a failed or
			// finished download.
			if (markerFile != null && markerFile.exists()) {
				markerFile.delete();
			}
			
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// A cancelled download has had its notification withdrawn and its cancel broadcast.
			if (!downloadError && !cancelled) {
				setUpdateNotificationToDone(notificationId, fileName, serviceIntent, ProcessingDocInfo.MARK_DOWNLOAD);
			}
			else if (!cancelled) {
				setNotificationError(errorMsgToPrint, notificationId, serviceIntent, getString(R.string.UnableToDownloadDocs));
			}
		}
		
		// Clears the current document after the result is reported, so later queries for this
		// sheet return false.
		synchronized (this) {
			processingDoc.reset();
		}
	}
	
	/**
	 * Uploads a binary document to IFS Cloud. If the upload process is
	 * about to cancel, see #Cancellation block for exiting the upload 
	 * process.
	 * 
	 * @param serviceIntent Intent for triggering and handling upload
	 */
	private void uploadDocument(Intent serviceIntent) {
		boolean downloadError = false;
		String errorMsgToPrint = "";
		int notificationId;
		InputStream is = null;
		URLParameters parameters = getParametersFromIntent(serviceIntent);
		
		if (!IfsServices.getSession().isAuthenticated()) {
			return;
		}

		String fileName = serviceIntent.getStringExtra(EXTRA_FILE_NAME);
		
		notificationId = setOperationNotification(fileName, serviceIntent, ProcessingDocInfo.MARK_UPLOAD);
		setProcessingDoc(serviceIntent, ProcessingDocInfo.MARK_UPLOAD);
		// Stored so cancelDocumentOperation can remove this upload's notification by its id.
		processingDoc.setNotificationId(notificationId);
		
		// Cancellation.
		if (IfsDocumentServiceAssistant.isCancellationRequested(processingDoc)) {
			IfsDocumentServiceAssistant.acknowledgeCancellation(processingDoc);
			cancelDocumentOperation(
					processingDoc.getDocClass(), 
					processingDoc.getDocNo(), 
					processingDoc.getDocRev(), 
					processingDoc.getDocSheet());
			processingDoc.reset();
			
			return;
		}
		// ~Cancellation.
		
		try {
			if (!isExternalStorageAvailable()) {
				throw new IOException(getString(R.string.ExternalStorageNotAvailable));
			}
			
			String path = IfsDocumentServiceAssistant.getDocPathForDocInfo(
					processingDoc.getDocClass(), 
					processingDoc.getDocNo(), 
					processingDoc.getDocRev(), 
					processingDoc.getDocSheet());
			
			File fileToUpload = resolveDocumentFile(path, fileName);
			
			// Written before the network call and deleted only after putBinaryCloudResult returns,
			// so the marker stays on disk when the upload fails.
			IfsDocumentServiceAssistant.writeUploadMarker(path);
			
			HttpEntity httpEntity;
			is = new FileInputStream(fileToUpload);
			// The entity length is the file's size on disk, read once when the entity is built.
			httpEntity = new InputStreamEntity(is, fileToUpload.length());
			
			IfsServices.getSession().putBinaryCloudResult(
					DOCMAN_TARGET, parameters, httpEntity);
			
			IfsDocumentServiceAssistant.deleteUploadMarker(path);
			
			// Values are quoted with escapeSqlValue, so a key such as O'Neil is written as O''Neil
			// inside the literal.
			String whereConditions = "doc_class = '" + escapeSqlValue(processingDoc.getDocClass()) + 
					"' and doc_no = '" + escapeSqlValue(processingDoc.getDocNo()) + 
					"' and doc_rev = '" + escapeSqlValue(processingDoc.getDocRev()) + 
					"' and doc_sheet = '" + escapeSqlValue(processingDoc.getDocSheet()) + 
					"' and lu_name = '" + escapeSqlValue(serviceIntent.getStringExtra(EXTRA_LU_NAME)) +
					"' and key_ref = '" + escapeSqlValue(serviceIntent.getStringExtra(EXTRA_KEY_REF)) + "'";
			
			String docRowId = MetrixDatabaseManager.getFieldStringValue(
					"mobile_document_revision", 
					"metrix_row_id", 
					whereConditions);
			
			// The row id found above is added in front of the original conditions, so the update
			// is limited to that one row.
			whereConditions = "metrix_row_id = " + docRowId + " and " + whereConditions;
			
			MetrixSqlData data = new MetrixSqlData(
					"mobile_document_revision", 
					MetrixTransactionTypes.UPDATE, 
					whereConditions);
			
			data.dataFields.add(new DataField("metrix_row_id", docRowId));
			data.dataFields.add(new DataField("doc_class", processingDoc.getDocClass()));
			data.dataFields.add(new DataField("doc_no", processingDoc.getDocNo()));
			data.dataFields.add(new DataField("doc_rev", processingDoc.getDocRev()));
			data.dataFields.add(new DataField("doc_sheet", processingDoc.getDocSheet()));
			data.dataFields.add(new DataField("lu_name", serviceIntent.getStringExtra(EXTRA_LU_NAME)));
			data.dataFields.add(new DataField("key_ref", serviceIntent.getStringExtra(EXTRA_KEY_REF)));
			// The local row is marked FileSent only after the server has accepted the upload.
			data.dataFields.add(new DataField("doc_line_state", "FileSent"));
			
			ArrayList<MetrixSqlData> updateDataRows = new ArrayList<MetrixSqlData>(1);
			updateDataRows.add(data);
			
			MetrixUpdateManager.update(updateDataRows, false, new MetrixTransaction(), "Mobile Document Revision", null, false);
		}
		catch (CloudException e) {
			e.printStackTrace();
			LogManager.getInstance().debug("IFS_DOCUMENT_SERVICE : Cloud Exception when uploading file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			downloadError = true;
			errorMsgToPrint = getString(R.string.UnableToUploadDocument);
		}
		catch (IOException e) {
			LogManager.getInstance().debug("IFS_DOCUMENT_SERVICE : IO Exception when uploading file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			downloadError = true;
			errorMsgToPrint = getString(R.string.IOErrorOnUpload);
		}
		finally {
			
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (!downloadError) {
				setUpdateNotificationToDone(notificationId, fileName, serviceIntent, ProcessingDocInfo.MARK_UPLOAD);
			}
			else {
				setNotificationError(errorMsgToPrint, notificationId, serviceIntent, getString(R.string.UnableToUploadDocument));
			}
		}
		
		processingDoc.reset();
	}
	
	/** Resolves a file name against the document directory and requires it to stay inside that directory. */
	private static File resolveDocumentFile(String path, String fileName) throws IOException {
		// Both paths are made canonical so that ".." and symbolic links are resolved before the
		// comparison.
		File base = new File(path).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		String basePath = base.getPath();
		// A trailing separator is added so that base /docs/A does not accept /docs/AB/x as lying
		// inside it. A name such as "../B/x" resolves outside the base and is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("File name outside document directory: " + fileName);
		}
		// The returned file is built from the path as given, not from its canonical form.
		return new File(path, fileName);
	}
	
	/** Doubles single quotes so a value can be placed inside a quoted SQL literal. */
	private static String escapeSqlValue(String value) {
		// null is returned unchanged. "a'b" becomes "a''b".
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Internal processing document class to be used by the
	 * IfsDocumentService. This contains operational marker to
	 * identify download or upload operation.
	 */
	public class ProcessingDocInfo extends MobileDocumentRevisionInfo {
		
		public static final String MARK_DOWNLOAD = "MARK_DOWNLOAD";
		public static final String MARK_UPLOAD = "MARK_UPLOAD";
		
		private String operationMarker;
		
		public void setOperationMarker(String operationMarker) {
			this.operationMarker = operationMarker;
		}

		public String getOperationMarker() {
			return operationMarker;
		}
		
		@Override
		public void setValues(String docClass, String docNo, String docRev,
				String docSheet, double fileNo, String fileName,
				String clientUniqueId, String operationMarker) {
			// The marker is kept in this subclass, so the superclass receives null in its place.
			this.setOperationMarker(operationMarker);
			super.setValues(docClass, docNo, docRev, docSheet, fileNo, fileName, clientUniqueId, null);
		}
		
		@Override
		public void reset() {
			// Clears the marker together with the inherited fields, so neither marker check can
			// match after reset.
			operationMarker = null;
			super.reset();
		}
		
	}
	
	public class LocalBinder extends Binder {
		
		/**
		 * Provides a way to get the service from an activity. Bind with
		 * this service as follows and you will get IfsDocumentService object.
		 * 
		 * Intent intent = new Intent(context, IfsDocumentService.class);
		 * bindService(intent, connection, Context.BIND_AUTO_CREATE);
		 * 
		 * @return instance of IfsDocumentService
		 */
		public IfsDocumentService getService() {
            // Hands bound clients this service instance so they can call the synchronized query
            // methods and cancelDocumentOperation.
            return IfsDocumentService.this;
        }
	}
}
