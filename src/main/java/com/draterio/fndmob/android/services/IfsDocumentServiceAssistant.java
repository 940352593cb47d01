/*
 * Coordinates document transfers with IfsDocumentService and keeps their shared, process-wide
 * state. The initiate methods build an intent of document keys, may post a pending notification,
 * record the document in a pending set and then start the service. Three synchronized sets track
 * queued downloads, queued uploads and cancel requests. Cancellation is either passed to a running
 * service or recorded for later checks through isCancellationRequested and
 * acknowledgeCancellation. Path and file helpers put downloads in one folder per document revision
 * and sheet, and upload copies in a folder keyed by a client unique id.
 */
package com.draterio.fndmob.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A static class that holds all document transfer manager details and variables. 
 * Also has assisting methods to manipulate download files
 */

@Deprecated
public class IfsDocumentServiceAssistant {
	
	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private IfsDocumentServiceAssistant(){}
	
	public final static String CHECKEDIN = "CHECKEDIN";
	public static final String UPLOADPENDINGFILE = ".uplpen";
    public static final String WAITING_FOR_UPLOAD ="WaitingForUpload";

	//Used to save the queued transfers
	private static final HashSet<MobileDocumentRevisionInfo> pendingDownloadTypes = new HashSet<MobileDocumentRevisionInfo>();
	/**
	 * Uploads queued through initiateUpload, guarded by synchronizing on the set itself, the same
	 * way as the download set.
	 */
	private static final HashSet<MobileDocumentRevisionInfo> pendingUploadTypes = new HashSet<MobileDocumentRevisionInfo>();
	
	//Used when the cancel is requested after the download is started
	private static final HashSet<MobileDocumentRevisionInfo> cancelRequestedTypes = new HashSet<MobileDocumentRevisionInfo>();

	/**
	 * These bounds and the running counter feed getDocmanNotificationId, which cycles ids through
	 * this window so transfer notifications reuse a fixed range instead of growing without limit.
	 */
	private static int DOCMAN_NOTIFICATION_ID_LOWERBOUND = 623;
	private static int DOCMAN_NOTIFICATION_ID_UPPERBOUND = 723;
	private static int DOCMAN_CURRENT_NOTIFICATION_SERIES = 623;
	
	public static String ERRORCODE_NOUPLOADFOLDERCREATED = "ERR_DOC_01";
	public static String DOCMAN_EXTERNAL_DIR_ROOT = "IFS-DOCS";
	public static String DOCMAN_FOLDERNAME_ELEM_SEPARATOR = "_";
	private static String DOCMAN_UPLOADS = "IFS-UPLOADS";
	
	/**
	 * Acts as a civil service to perform a download operation
	 * Should be called in onClick events etc.
	 * @param context Used for updating notification and intent initialization
	 * @param downloadPack The intent with all download details
	 * @param showPendingNotification Should a notification be shown
	 */
	public static void initiateDownload(Context context, Intent downloadPack, boolean showPendingNotification) {
		// Downloads and uploads share one path, and the OPERATION extra in the intent decides
		// which pending set and notification are used.
		initiateServiceCallForFileOperation(context, downloadPack, showPendingNotification);
	}
	
	/**
	 * @see #initiateDownload(Context, Intent, boolean)
	 * @param context The application context
	 * @param docClass Doc Class of the doc to be downloaded
	 * @param docNo Doc No of the doc to be downloaded
	 * @param docRev Doc Rev of the doc to be downloaded
	 * @param docSheet Doc Sheet of the doc to be downloaded
	 * @param fileNo File Number of the file of the doc
	 * @param fileName Name of the file 
	 * @param operaion CheckOut/View
	 */
	public static void initiateDownload(Context context, String docClass, String docNo, String docRev, String docSheet, double fileNo, String fileName, String operaion, boolean showPendingNotification) {
		// The operation string is passed through as given, and initiateServiceCallForFileOperation
		// only treats "CHECKOUT" and "VIEW" as downloads.
		Intent downloadIntent = getServiceInputIntentForDocInfo(docClass, docNo, docRev, docSheet, fileNo, fileName, operaion, null, null);
		initiateDownload(context, downloadIntent, showPendingNotification);
	}
	
	/**
	 * @see  #initiateDownload(Context, Intent, boolean)
	 */
	public static void initiateUpload(Context context, Intent uploadPack, boolean showPendingNotification) {
		initiateServiceCallForFileOperation(context, uploadPack, showPendingNotification);
	}
	
	public static void initiateUpload(Context context, String docClass, String docNo, String docRev, String docSheet, double fileNo, String fileName, String luName, String keyRef, boolean showPendingNotification) {
		// The fixed "CHECKIN" operation sends this request down the upload branch, because it is
		// neither "CHECKOUT" nor "VIEW".
		Intent uploadIntent = getServiceInputIntentForDocInfo(docClass, docNo, docRev, docSheet, fileNo, fileName, "CHECKIN", luName, keyRef);
		initiateUpload(context, uploadIntent, showPendingNotification);
	}
	
	private static void initiateServiceCallForFileOperation(Context context, Intent inputIntent, boolean showPendingNotification)
	{
		// Any operation other than "CHECKOUT" or "VIEW", including a missing one, is handled as an
		// upload.
		String op = inputIntent.getStringExtra("OPERATION");
		boolean isForDownload = false;
		if("CHECKOUT".equals(op) || "VIEW".equals(op))
		{
			isForDownload = true;
		}
		
		// Only the four document keys and, when a notification is shown, its id are copied into
		// the pending entry, and later lookups compare entries with equals.
		MobileDocumentRevisionInfo revInfo = new MobileDocumentRevisionInfo();
		revInfo.setDocClass(inputIntent.getStringExtra("DOC_CLASS"));
		revInfo.setDocNo(inputIntent.getStringExtra("DOC_NO"));
		revInfo.setDocRev(inputIntent.getStringExtra("DOC_REV"));
		revInfo.setDocSheet(inputIntent.getStringExtra("DOC_SHEET"));

		if (showPendingNotification) {
			int notiId;
			if(isForDownload)
			{
				notiId = createPendingDownloadNotification(context, inputIntent.getStringExtra("FILE_NAME"));
			}
			else
			{
				notiId = createPendingUploadNotification(context, inputIntent.getStringExtra("FILE_NAME"));
			}
			
			// The id goes into the input intent before its extras are copied into launchIntent, so
			// the service receives it and can update or clear that same notification.
			inputIntent.putExtra("NOTIFICATION_ID", notiId);
			
			revInfo.setNotificationId(notiId);
		}

		Intent launchIntent = new Intent(context, IfsDocumentService.class);
		launchIntent.putExtras(inputIntent);
		
		// The document is registered as pending before startService, so isPendingDownload or
		// isPendingUpload already reports it while the service has not yet picked up the intent.
		if(isForDownload)
		{
			addToDownloadPending(revInfo);
		}
		else
		{
			addToUploadPending(revInfo);
		}

		context.startService(launchIntent);
	}
	
	/**
	 * LU_NAME and KEY_REF are added only when non-null, so a download intent built with nulls
	 * carries neither extra.
	 */
	private static Intent getServiceInputIntentForDocInfo(String docClass, String docNo, String docRev, String docSheet, double fileNo, String fileName, String operaion, String luName, String keyRef) {
		Intent downloadIntent = new Intent();
		
		downloadIntent.putExtra("DOC_CLASS", docClass);
		downloadIntent.putExtra("DOC_NO", docNo);
		downloadIntent.putExtra("DOC_REV", docRev);
		downloadIntent.putExtra("DOC_SHEET", docSheet);
		downloadIntent.putExtra("FILE_NO", fileNo);
		downloadIntent.putExtra("FILE_NAME", fileName);
		downloadIntent.putExtra("OPERATION", operaion);
		
		if(luName != null)
		{
			downloadIntent.putExtra("LU_NAME", luName);
		}
		
		if(keyRef != null)
		{
			downloadIntent.putExtra("KEY_REF", keyRef);
		}
		
		return downloadIntent;
	}
	
	private static int createPendingDownloadNotification(Context context, String fileName) {
		return createPendingNotification(context, fileName, context.getString(R.string.FilePendingDownload), android.R.drawable.stat_sys_download);
	}
	
	private static int createPendingUploadNotification(Context context, String fileName) {
		return createPendingNotification(context, fileName, context.getString(R.string.PendingUpload), android.R.drawable.stat_sys_upload);
	}
	
	/**
	 * Posts an ongoing notification with indeterminate progress that is not auto-cancelled, so it
	 * stays until it is cancelled by id, and returns that id to the caller.
	 */
	private static int createPendingNotification(Context context, String fileName, String title, int drawableResourceId){
		Notification notiContent = null;
		
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The builder uses the application context from MobileApplication, while the notification
		// manager comes from the caller's context.
		NotificationCompat.Builder notiBuilder = (NotificationCompat.Builder)new NotificationCompat.Builder(MobileApplication.getAppContext())
		.setSmallIcon(drawableResourceId)
		.setContentTitle(title)
		.setContentText(fileName)
		.setProgress(0, 100, true)
		.setAutoCancel(false)
		.setOngoing(true);
		
		notiContent = notiBuilder.build();
		
		// Each call takes the next id in the rotating window, so a new pending transfer does not
		// replace another notification in that range.
		int notiId = getDocmanNotificationId();
		notiManager.notify(notiId, notiContent);
		
		return notiId;
	}
	   
	/**
	 * Membership is checked by a linear scan with equals, inside a lock on the set, so the result
	 * matches the comparison that the remove methods use.
	 */
	public static boolean isPendingDownload(MobileDocumentRevisionInfo docRev) {
		synchronized (pendingDownloadTypes) {
			Iterator<MobileDocumentRevisionInfo> pendingDownloadIterator = pendingDownloadTypes.iterator();
			boolean ispendingdown = false;
			while(pendingDownloadIterator.hasNext()) {
				MobileDocumentRevisionInfo mobileDocumentRevisionInfo = (MobileDocumentRevisionInfo) pendingDownloadIterator.next();
				if(mobileDocumentRevisionInfo.equals(docRev)) {
					ispendingdown = true;
					break;
				}
			}
			return ispendingdown;
		}		
	}
	/**
	 * Same scan as isPendingDownload, but over the upload set and its own lock.
	 */
	public static boolean isPendingUpload(MobileDocumentRevisionInfo documentRevisionInfo) {
		synchronized (pendingUploadTypes) {
			Iterator<MobileDocumentRevisionInfo> pendingUploadIterator = pendingUploadTypes.iterator();
			boolean ispendingup = false;
			while(pendingUploadIterator.hasNext()) {
				MobileDocumentRevisionInfo mobileDocumentRevisionInfo = (MobileDocumentRevisionInfo) pendingUploadIterator.next();
				if(mobileDocumentRevisionInfo.equals(documentRevisionInfo)) {
					ispendingup = true;
					break;
				}
			}
			return ispendingup;
		}		
	}
	
	/**
	 * Returns the location to store uploads
	 * @param uniqueId
	 * @return
	 * @throws InnerTranslatableCodeRefException
	 */
	public static String getUploadFileSavePath(String uniqueId) throws InnerTranslatableCodeRefException {
		// Ids of eight characters or fewer are used whole, while longer ids use seven characters:
		// for "abcdefghij" (length 10), substring(2, 9) gives "cdefghi", so the folder is
		// "Ucdefghi".
		String s = uniqueId;
		if(uniqueId.length() > 8) {
			s = uniqueId.substring(uniqueId.length()-8, uniqueId.length()-1);
		}
		String fPath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)  + File.separator + DOCMAN_UPLOADS + File.separator + "U" + s ;
		File f = new File(fPath);
		// mkdirs returns false both when creation fails and when the folder already exists, so
		// only a path that is still not a directory raises the error.
		if(!f.mkdirs()) {
			if (!f.isDirectory()) {
				throw new InnerTranslatableCodeRefException(R.string.UploadFolderCouldNotBeCreatedInDevice, ERRORCODE_NOUPLOADFOLDERCREATED, "Upload Folder Could Not Be Created In Device" );
			}
		}
		return fPath;
	}
	
	/**
	 * The copy keeps the source file name inside destinationPath and creates the folder first if
	 * needed, and an existing file of that name is overwritten.
	 */
	public static void copyFileToDesinationFolder(String sourceFilePath, String destinationPath) throws IOException {
		File sourceFile = new File(sourceFilePath);
		File destinationDir = new File(destinationPath);
		if(!destinationDir.exists()) {
			if(!destinationDir.mkdirs()){
				throw new IOException("Unable to access external storage or space issue. Cannot create IFS Upload folder");
			}
		}
		File destinationFile = new File(destinationDir, sourceFile.getName());
		// The input stream is opened before the try, so a missing source file throws
		// FileNotFoundException with nothing yet to close.
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destinationFile);
			byte[] buff = new byte[2048];
			// Copies in 2048-byte chunks until read returns -1, and writes only the number of
			// bytes actually read in each pass.
			for(int readBytes = fis.read(buff); readBytes != -1; readBytes = fis.read(buff)) {
				fos.write(buff, 0, readBytes);
			}
		} finally {
			// Each stream is closed in its own try, so a failed close is logged and does not stop
			// the other stream from closing or replace an earlier exception.
			if (fos != null) {
				try{
					fos.close();
				} catch (Exception ex) {
					LogManager.getInstance().error(ex);
				}	
			}
			if (fis != null) {
				try {
					fis.close();					
				} catch (Exception ex) {
					LogManager.getInstance().error(ex);
				}
			}
		}
	}
	
	private  static void addToDownloadPending(MobileDocumentRevisionInfo docInfo){
		synchronized(pendingDownloadTypes){			
			pendingDownloadTypes.add(docInfo);
		}
	}
	
	private static void addToUploadPending(MobileDocumentRevisionInfo docInfo) {
		synchronized (pendingUploadTypes) {
			pendingUploadTypes.add(docInfo);
		}
	}
	
	/**
	 * This removes the doc from the pending download list
	 * @param docInfo
	 */
	protected static void removeFromDownloadPending(MobileDocumentRevisionInfo docInfo) {
		// The matching stored instance is found with equals and then removed itself, and when
		// nothing matches, remove(null) leaves the set unchanged.
		synchronized (pendingDownloadTypes) {
			Iterator<MobileDocumentRevisionInfo> downloadListIterator = pendingDownloadTypes.iterator();
			MobileDocumentRevisionInfo removingItem = null;
			while (downloadListIterator.hasNext()) {
				MobileDocumentRevisionInfo mobileDocumentRevisionInfo = (MobileDocumentRevisionInfo) downloadListIterator.next();
				if(docInfo.equals(mobileDocumentRevisionInfo)) {
					removingItem = mobileDocumentRevisionInfo;
					break;
				}
			}
			pendingDownloadTypes.remove(removingItem);
		}
	}
	
	/**
	 * Same find-then-remove steps as removeFromDownloadPending, applied to the upload set.
	 */
	protected static void removeFromUploadPending(MobileDocumentRevisionInfo docInfo) {
		synchronized (pendingUploadTypes) {
			Iterator<MobileDocumentRevisionInfo> uploadListIterator = pendingUploadTypes.iterator();
			MobileDocumentRevisionInfo removingItem = null;
			while (uploadListIterator.hasNext()) {
				MobileDocumentRevisionInfo mobileDocumentRevisionInfo = (MobileDocumentRevisionInfo) uploadListIterator.next();
				if (docInfo.equals(mobileDocumentRevisionInfo)) {
					removingItem = mobileDocumentRevisionInfo;
					break;
				}
			}
			pendingUploadTypes.remove(removingItem);
		}
	}
	
	/**
	 * This method will do the following according to the need
	 * 		1. Remove from queue if cancel is clicked 
	 * 		2. Remove the current downloading doc if in progress
	 * @param context
	 * @param serviceInstance the downloading service instance OR upload service instance
	 * @param docInfo
	 */
	public static void setAsCancel(Context context, IfsDocumentService serviceInstance, MobileDocumentRevisionInfo docInfo) {
		//If the doc is not started, remove it from list
		if (isPendingDownload(docInfo)) {
			removeFromDownloadPending(docInfo);
		}
		// If the service is already working on this document, cancellation is left to the service,
		// otherwise the request is recorded and the notification is removed here.
		if (serviceInstance!= null && serviceInstance.isDocumentBeenProccessed(docInfo.getDocClass(), docInfo.getDocNo(), docInfo.getDocRev(), docInfo.getDocSheet())) {
			serviceInstance.cancelDocumentOperation(docInfo.getDocClass(), docInfo.getDocNo(), docInfo.getDocRev(), docInfo.getDocSheet());
		} else {
			//Add this to set of canceled doc/upload sets
			synchronized (cancelRequestedTypes) {
				// The recorded request stays in the set until acknowledgeCancellation removes it,
				// so isCancellationRequested keeps reporting true until then.
				cancelRequestedTypes.add(docInfo);
			}
			
			//Cancel Notification
			NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses the id stored in the entry at initiation, so it only matches a notification
			// when one was created with showPendingNotification.
			notiManager.cancel(docInfo.getNotificationId());
		}
	}
	
	/**
	 * Clears a request recorded by setAsCancel, using the same find-then-remove steps as the
	 * pending sets.
	 */
	protected static void acknowledgeCancellation(MobileDocumentRevisionInfo docInfo) {
		synchronized (cancelRequestedTypes) {
			Iterator<MobileDocumentRevisionInfo> cancelListIterator = cancelRequestedTypes.iterator();
			MobileDocumentRevisionInfo removingItem = null;
			while (cancelListIterator.hasNext()) {
				MobileDocumentRevisionInfo mobileDocumentRevisionInfo = (MobileDocumentRevisionInfo) cancelListIterator.next();
				if (docInfo.equals(mobileDocumentRevisionInfo)) {
					removingItem = mobileDocumentRevisionInfo;
					break;
				}
			}
			cancelRequestedTypes.remove(removingItem);
		}
	}
	
	/**
	 * Reports whether setAsCancel recorded a cancel for an equal entry that
	 * acknowledgeCancellation has not cleared yet.
	 */
	protected static boolean isCancellationRequested(MobileDocumentRevisionInfo docInfo) {
		synchronized (cancelRequestedTypes) {
			Iterator<MobileDocumentRevisionInfo> cancelListIterator = cancelRequestedTypes.iterator();
			boolean isCancelRequested = false;
			while (cancelListIterator.hasNext()) {
				MobileDocumentRevisionInfo mobileDocumentRevisionInfo = (MobileDocumentRevisionInfo) cancelListIterator.next();
				if (mobileDocumentRevisionInfo.equals(docInfo)) {
					isCancelRequested = true;
					break;
				}
			}
			return isCancelRequested;
		}
	}
	
	/**
	 * Marks a document folder as having an upload pending by writing a one-byte ".uplpen" file,
	 * and does nothing if the marker already exists, so repeated calls are harmless.
	 */
	protected static void writeUploadMarker(String docDirPath) {
		File f = new File(docDirPath, UPLOADPENDINGFILE);
		if(!f.exists()) {
			try {
				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(1);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				// A write failure is only printed, so the caller cannot tell whether the marker
				// was created.
				e.printStackTrace();
			}				
		}
	}
	
	protected static void deleteUploadMarker(String docDirPath) {
		File f = new File(docDirPath, UPLOADPENDINGFILE);
		if (f.exists()) {
			try {
				 // The boolean returned by delete is ignored, so a marker that could not be
				 // deleted goes unreported.
				 f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected static boolean doesUploadMarkerExists(String docDirPath) {
		File f = new File(docDirPath, UPLOADPENDINGFILE);
		return f.exists();
	}
	
	
	/**
	 * When no local file is found, this returns without any message to the user.
	 */
	public static void launchFile(Context ctx, MobileDocumentRevisionInfo info){
		File f = getFileDescriptorForDocInfo(info);
		if (f != null) {
			launchFile(ctx, f);
		}
	}
	
	private static void launchFile(Context ctx, File f) {
		String fileName = f.getName();
		String extension = getFileExtension(fileName);
		Intent launchIntent = new Intent(Intent.ACTION_VIEW);
		// The MIME type is looked up from the lower-cased extension, so "REPORT.PDF" uses "pdf",
		// and a file without an extension is opened with a null type.
		String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
		launchIntent.setDataAndType(Uri.fromFile(f), mimeType);
		try {
			ctx.startActivity(launchIntent);
		} catch (ActivityNotFoundException e) {
			// Shows a message when no installed app handles the view intent, instead of letting
			// the exception escape.
			Toast.makeText(ctx, ctx.getString(R.string.NoAppInstallSupportingFileType), Toast.LENGTH_LONG).show();
		}
	}
	
	public static boolean isFileAvailableLocally(MobileDocumentRevisionInfo info) {
		return (getFileDescriptorForDocInfo(info) != null);
	}
	
	/**
	 * Returns the file object for the file represented by the doc info
	 * @param info
	 * @return
	 */
	private static File getFileDescriptorForDocInfo(MobileDocumentRevisionInfo info) {
		// The download folder for the document revision and sheet is checked first, and the upload
		// folder for the client unique id is checked only when that file is absent.
		File f = new File(getDocPathForDocInfo(info.getDocClass(), info.getDocNo(), info.getDocRev(), info.getDocSheet()), info.getFileName()) ;
		File retf = null;
		if (f.exists()) {
			retf = f;
		} else {
			File uploadFile = null;
			if (info.getClientUniqueId() != null) {
				try {
					// getUploadFileSavePath creates the upload folder as a side effect, so this
					// lookup can create an empty directory even when the file is not found.
					uploadFile = new File(getUploadFileSavePath(info.getClientUniqueId()), info.getFileName()) ;
				} catch(InnerTranslatableCodeRefException e) {
					uploadFile = null;
					e.printStackTrace();
				}
			}
			if (uploadFile != null && uploadFile.exists()) {
				retf = uploadFile;
			}
		}
		
		return retf;
	}
	
	/**
	 * Returns the extension of given file name
	 * @param fileName
	 * @return
	 */
	public static String getFileExtension(String fileName) {
		String extension = null;
		if (fileName != null) {
			// A dot that is absent or last yields null: "report.PDF" gives "PDF", "archive." and
			// "notes" give null, and ".hidden" gives "hidden".
			int indexOfDot = fileName.lastIndexOf('.');
			if (!(indexOfDot == -1 || indexOfDot == fileName.length()-1)) {
				extension = fileName.substring((indexOfDot+1));
			}
		}
		
		return extension;
	}
	
	public static boolean documentIsDownloaded(String docClass, String docNo, String docRev, String docSheet) {
		File dir = new File(getDocPathForDocInfo(docClass, docNo, docRev, docSheet));
		if(dir.exists()) {
			String[] files = dir.list();
			// A folder counts as downloaded only if it holds at least one entry and none of its
			// entries end in ".downloading".
			boolean docExists = files != null && files.length > 0;
			for (String fName : files) {
				if (fName.endsWith(".downloading")) {
					return false;
				}
			}
			return docExists;
		}
		return false;
	}
	
	public static String formatKeyRefByCommaSeparation(String keyRefString)
	{
		int lastSeparatorIndex = 0;
		StringBuilder builder = new StringBuilder("");
		// Each value runs from just after an '=' up to the next '^', and empty values are skipped:
		// "A=1^B=^C=3^" collects "1, 3, ".
		for(int nextEqualIndex = keyRefString.indexOf('=') ; nextEqualIndex != -1 ; nextEqualIndex = keyRefString.indexOf('=', nextEqualIndex + 1 ))
		{
			lastSeparatorIndex = keyRefString.indexOf('^', nextEqualIndex);
			if(lastSeparatorIndex != nextEqualIndex + 1)
			{
				builder = builder.append(keyRefString.substring(nextEqualIndex + 1, lastSeparatorIndex)).append(", ");
			}
		}
		
		if(builder.length() > 1)
		{
			// Deletes only the character just before the final one, so "1, 3, " becomes "1, 3 "
			// with the last space kept.
			builder.delete(builder.length() - 2, builder.length() - 1);
		}
		
		return builder.toString();
	}
	
	/**
	 * Synchronized on the class so concurrent callers never get the same id. The counter starts at
	 * 623, so the first call returns 624, and after 723 is returned the next call resets it to 622
	 * and returns 623.
	 */
	public static synchronized int getDocmanNotificationId() {
		if((DOCMAN_CURRENT_NOTIFICATION_SERIES  + 1) == (DOCMAN_NOTIFICATION_ID_UPPERBOUND + 1)) {
			DOCMAN_CURRENT_NOTIFICATION_SERIES = DOCMAN_NOTIFICATION_ID_LOWERBOUND - 1; 
		}
		return ++DOCMAN_CURRENT_NOTIFICATION_SERIES;
	}
	
	/**
	 * Builds "<downloads>/IFS-DOCS/<class>_<no>_<rev>_<sheet>/", for example class "A", no "1",
	 * rev "2" and sheet "3" give "<downloads>/IFS-DOCS/A_1_2_3/", with a trailing slash.
	 */
	public static synchronized String getDocPathForDocInfo(String docClass, String docNo, String docRev, String docSheet) {
		StringBuilder sb = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		
		//Append a '/' if not already appended
		if(sb.charAt(sb.length() -1) != '/')
		{
			sb = sb.append('/');
		}
		
		return sb.append(DOCMAN_EXTERNAL_DIR_ROOT).append('/').append(docClass).append(DOCMAN_FOLDERNAME_ELEM_SEPARATOR).append(docNo).append(DOCMAN_FOLDERNAME_ELEM_SEPARATOR).append(docRev).append(DOCMAN_FOLDERNAME_ELEM_SEPARATOR).append(docSheet).append('/').toString();
	}
}
