/*
 * Runs document transfers for the CRM app as an Android started service. triggerSync records which
 * document number to handle and whether only uploads are allowed, then starts the service.
 * onStartCommand runs syncDocuments on a background thread guarded by a one-permit semaphore.
 * syncDocuments reads each row of the local mobile_document_revision table and, by its
 * doc_line_state, calls downloadDocument or uploadDocument; these stream files to or from the
 * IfsServices session and write the new state back through updateStatus. Files live under the
 * public Downloads folder, in IFSDocuments for downloads and IFS-UPLOADS for files awaiting
 * upload, and each transfer runs the service in the foreground with a notification and sends
 * broadcasts on start, completion and error.
 */
package com.draterio.crm.doc_man;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.draterio.crm.AndoridApplication;
import com.draterio.crm.R;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.services.DocumentNotificationResultHandler;
import com.draterio.fndmob.android.services.InnerTranslatableCodeRefException;
import com.draterio.fndmob.android.services.MobileDocumentRevisionInfo;
import com.draterio.fndmob.android.system.PictureUtil;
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
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Started, never bound service. Its static fields carry the request from triggerSync into the sync
 * thread, and syncDocuments reads documentNo once per row, so a trigger that arrives during a pass
 * changes the filter for the rest of that pass.
 */
public class DocumentSyncService extends Service {

	/**
	 * Document number the sync is limited to. syncDocuments processes every row when this is null.
	 * Any other value, including the initial empty string, limits the pass to rows whose doc_no
	 * equals it.
	 */
	public static String documentNo = "";
	/**
	 * Shared per-transfer record. Each transfer sets its notification id at the start, and the
	 * finally block of downloadDocument clears it with reset.
	 */
	private final ProcessingDocInfo processingDoc = new ProcessingDocInfo();
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
	 * is not alive.
	 */
	public static DocumentSyncService mInstance;
	/**
	 * Intent of the latest onStartCommand call. Its extras supply the notification id and are
	 * copied into every status broadcast and notification tap intent.
	 */
	private Intent docIntent;
	/**
	 * When true, syncDocuments skips every download branch and only uploads. Set by triggerSync.
	 */
	private static boolean uploadOnlyLocal = true;
	public static final String TAG = "com.draterio.fndmob.android.services.IfsDocumentService";
	/**
	 * Action of the status broadcasts. Receivers read EXTRA_MSG to get one of the MSG_ values
	 * below.
	 */
	public static final String BROADCAST_TAG = TAG + ".DOWNLOAD_MSG";
	/**
	 * Optional int extra of the start intent. A non-zero value is used as the notification id
	 * instead of taking one from the ring.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
	/**
	 * Subfolder of Downloads that holds files created on the device while they wait for upload.
	 */
	public static final String DOCMAN_UPLOADS = "IFS-UPLOADS";
	private static final String DOCUMENT_DOWNLOAD_TARGET = "CRMCompanion.MobileDocumentHandling";
	private static final String DOCUMENT_UPLOAD_TARGET = "CRMCompanion.MobileDocumentHandling";
	/**
	 * Subfolder of Downloads that holds downloaded documents. isInDownloadDirectory only lets
	 * deletes and downloads touch files below it.
	 */
	private static final String DOWNLOAD_DIRECTORY = "IFSDocuments";

	public static final String EXTRA_MSG = "MSG";
	public static final String MSG_DOWNLOADING = "DOWNLOADING";
	public static final String MSG_UPLOADING = "UPLOADING";
	public static final String MSG_DONE = "DONE";
	public static final String MSG_ERR = "ERROR";
	public static final String MSG_CANCEL = "CANCEL";

	/**
	 * Notification ids are handed out in a ring between these bounds by getDocmanNotificationId.
	 */
	private static int DOCMAN_NOTIFICATION_ID_LOWERBOUND = 623;
	private static int DOCMAN_NOTIFICATION_ID_UPPERBOUND = 723;
	/**
	 * Because the counter starts at the lower bound and is pre-incremented, the first id handed
	 * out is 624.
	 */
	private static int DOCMAN_CURRENT_NOTIFICATION_SERIES = DOCMAN_NOTIFICATION_ID_LOWERBOUND;
	/**
	 * Error code carried by the exception that getUploadFileSavePath throws when it cannot create
	 * the upload folder.
	 */
	public static String ERRORCODE_NOUPLOADFOLDERCREATED = "ERR_DOC_01";

	// mobile document info
	public static String DOCMAN_FOLDERNAME_ELEM_SEPARATOR = "_";

	// document status
	public static final String DOCUMENT_STATUS_REQUIRES_UPLOAD = "REQUIRES_UPLOAD";
	public static final String DOCUMENT_STATUS_UPLOADING = "UPLOADING";
	/**
	 * syncDocuments leaves rows in UPLOAD_FAILED, DOWNLOAD_FAILED or UPLOADED alone. Such a row is
	 * not retried until its doc_line_state is changed.
	 */
	public static final String DOCUMENT_STATUS_UPLOAD_FAILED = "UPLOAD_FAILED";
	public static final String DOCUMENT_STATUS_UPLOADED = "UPLOADED";
	public static final String DOCUMENT_STATUS_REQUIRES_DOWNLOAD = "REQUIRES_DOWNLOAD";
	public static final String DOCUMENT_STATUS_DOWNLOADING = "DOWNLOADING";
	public static final String DOCUMENT_STATUS_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
	public static final String DOCUMENT_STATUS_DOWNLOADED = "DOWNLOADED";

	// this will accept only a single sync thread at the time.
	private static final Semaphore mSyncLock = new Semaphore(1);
	/**
	 * Set by a start request that finds the lock taken. Both the worker thread and syncDocuments
	 * check and clear it to run one more pass. It is volatile because it is written and read on
	 * different threads.
	 */
	private volatile boolean mRequiresResync;
	/**
	 * Failed upload attempts, counted per doc_class^doc_no^doc_rev key and kept only in memory.
	 * incrementFailCount marks the row failed on the third failure and then drops the key.
	 */
	private HashMap<String, Integer> mFailCount = new HashMap<String, Integer>();

	/**
	 * Notification channel used on Android O and later. onCreate creates it, and every builder in
	 * the O branch sets it.
	 */
	public static String channelId = "CRMC";
	public static CharSequence channelName = "CRM Companion";

	/**
	 * Registers the low-importance channel before any notification is posted. Channels exist only
	 * from API 26, so older devices skip this and the helpers use NotificationCompat builders
	 * instead.
	 */
	@Override
	public void onCreate() {
		mInstance = this;
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setVibrationPattern(new long[]{ 0 });
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference keeps getInstance callers from reaching a destroyed
		// service.
		mInstance = null;
	}

	public static DocumentSyncService getInstance() {
		return mInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// we do not implement binding
		return null;
	}
	
	/**
	 * Stores the request in static fields before starting the service, because the start intent
	 * carries no request data. A call made while a sync is running overwrites these values for the
	 * rest of that pass.
	 */
	public static void triggerSync(Context ctx, String docNo, boolean uploadOnly){
		documentNo = docNo;
		uploadOnlyLocal = uploadOnly;
		// The intent has no extras, so syncs started here have an empty docIntent.
		// setOperationNotification then takes a new notification id for each transfer.
		Intent serviceIntent = new Intent(ctx, DocumentSyncService.class);
		ctx.startService(serviceIntent);
	}

	/**
	 * Returns straight away after starting a worker thread. Each start request spawns its own
	 * thread even while a sync is running; the semaphore decides which thread actually syncs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept for the notification and broadcast helpers, which read its extras during each
		// transfer.
		docIntent = intent;
		
		// since document sync requires network ops and it might take some time, we avoid executing it in UI thread.
		Thread bgThread= new Thread("DocumentSyncServiceThread") {
			// Only one thread can hold the permit. A thread that fails to get it sets
			// mRequiresResync so the holder runs another pass. It retries once by itself if the
			// permit was freed in between, so the request is not lost.
			@Override
			public void run() {
				
				// make sure we have only one sync running at the time.
				if (mSyncLock.tryAcquire()) {
					
					// DO NOT REMOVE TRY BLOCK
					// make sure the thread has a try finally block, otherwise the semaphore wont be released on uncaught exceptions.
					try {
						
						// perform sync
						if (canSync()) {
							syncDocuments();
						}
					} catch (Exception e) {
						// Logged and swallowed. The finally block still releases the permit, so a
						// failing pass cannot block later syncs.
						LogManager.getInstance().error(e);
					}

					finally {
						// Released before the resync check so the recursive run below can acquire
						// the permit again.
						mSyncLock.release();

					}
					if (mRequiresResync) {
						mRequiresResync = false;
						// Runs again on the same thread and competes for the lock afresh. The flag
						// is cleared first, so any number of requests made during one pass add
						// only one more pass.
						run();
					}
				} else {
					// mark sync required so it will be run after current sync finishes.
					mRequiresResync = true;
					// Covers the race where the holder released the permit after this thread's
					// tryAcquire failed. Without this the flag could stay set with no thread left
					// to act on it.
					if (mSyncLock.availablePermits() > 0)
						run();
				}
			}
		};
		bgThread.start();
		
		return super.onStartCommand(intent, flags, startId);
	}

	// quotes a value for use in a local sql filter
	private static String sqlValue(String value) {
		// String.valueOf turns null into the text null, so a null value is compared against the
		// quoted text 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Only the first row returned for the doc_no is used. With several revisions of one document,
	 * only the file of that first revision is removed.
	 */
	public static void deleteLocalCopyOfFile(String docNo){
		ArrayList<Hashtable<String, String>> dataRows;
		String docClass = "", docSheet = "", docRev = "", fileName;
		dataRows = MetrixDatabaseManager.getFieldStringValuesList("select doc_class, doc_sheet, doc_rev, file_name from mobile_document_revision where doc_no =" + sqlValue(docNo));
		docClass = MetrixStringHelper.getValueFromSqlResults(dataRows, "doc_class", 0);
		docSheet = MetrixStringHelper.getValueFromSqlResults(dataRows, "doc_sheet", 0);
		docRev = MetrixStringHelper.getValueFromSqlResults(dataRows, "doc_rev", 0);
		fileName = MetrixStringHelper.getValueFromSqlResults(dataRows, "file_name", 0);
		
		String fileNamePath = getDocumentStorageLocation(docClass, docNo, docRev, docSheet);
		
		File f = new File(fileNamePath + "/" + fileName);
		// The canonical-path check stops a stored file name that contains .. segments from
		// deleting a file outside IFSDocuments.
		if (f.exists() && isInDownloadDirectory(f))
			f.delete();
	}

	// checks that a document file resolves to a location below the documents download folder
	private static boolean isInDownloadDirectory(File f) {
		try {
			// The trailing separator makes the prefix test match whole folder names, so a sibling
			// such as IFSDocumentsOld does not pass. Canonical paths resolve .. segments and
			// symbolic links before the comparison.
			String base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_DIRECTORY).getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder, so callers refuse that
			// file.
			return false;
		}
	}
	/**
	 * Walks every document revision row and picks an action from doc_line_state. Failed and
	 * uploaded rows are skipped. Download-side or empty states may download. Every other state,
	 * such as REQUIRES_UPLOAD or UPLOADING, uploads when the row has an obj_id. Runs on the sync
	 * thread while the semaphore is held.
	 */
	private void syncDocuments() {
		ArrayList<Hashtable<String, String>> documentRows;
		String objId, lu, keyRef, docClass, docNo, docRev, fileName, fileStatus, filePath, docSheet, docPushToMobile;
		boolean tableExists = true;
		// Checks sqlite_master so that a database without the mobile_document_revision table is
		// skipped instead of being queried.
		if (MetrixDatabaseManager.getCount("sqlite_master", "type='table' AND name='mobile_document_revision'") > 0)
			tableExists = true;
		else
			tableExists = false;

		if(tableExists){
			Log.i("DocumentService", "syncDocuments");
			String[] columns = new String[]{"obj_id", "lu_name", "key_ref", "doc_class", "doc_no", "doc_sheet", "doc_rev", "doc_line_state", "file_name", "path"};
			// An empty filter returns all rows of the table.
			String filters = "";

			documentRows = MetrixDatabaseManager.getFieldStringValuesList("mobile_document_revision", columns, filters);

			if (documentRows != null) {
				for (Hashtable<String, String> row : documentRows) {

					objId = row.get("obj_id");
					lu = row.get("lu_name");
					keyRef = row.get("key_ref");
					docClass = row.get("doc_class");
					docNo = row.get("doc_no");
					docSheet = row.get("doc_sheet");
					docRev = row.get("doc_rev");
					fileStatus = row.get("doc_line_state");
					fileName = row.get("file_name");
					filePath = row.get("path");
					// Looked up for each row, so rows of the same class repeat the query. Only the
					// exact value TRUE enables automatic download.
					docPushToMobile = MetrixDatabaseManager.getFieldStringValue("mobile_doc_class", "push_to_mobile", "doc_class =" + sqlValue(docClass));

					if (DOCUMENT_STATUS_UPLOAD_FAILED.equals(fileStatus) || DOCUMENT_STATUS_DOWNLOAD_FAILED.equals(fileStatus) || DOCUMENT_STATUS_UPLOADED.equals(fileStatus)) {
						// do nothing
					} else if (DOCUMENT_STATUS_DOWNLOADING.equals(fileStatus) || DOCUMENT_STATUS_DOWNLOADED.equals(fileStatus) || DOCUMENT_STATUS_REQUIRES_DOWNLOAD.equals(fileStatus) || MetrixStringHelper.isNullOrEmpty(fileStatus)) {
						// download when the class is pushed to mobile or a download is requested
						if(!uploadOnlyLocal && ((!MetrixStringHelper.isNullOrEmpty(docPushToMobile) && docPushToMobile.equals("TRUE") && !DOCUMENT_STATUS_DOWNLOADED.equals(fileStatus)) || DOCUMENT_STATUS_REQUIRES_DOWNLOAD.equals(fileStatus))){
							// downloadDocument sets DOWNLOADED or DOWNLOAD_FAILED itself
							if(documentNo == null){
								// Reached when uploads-only is off and either the class has
								// push_to_mobile TRUE and the row is not DOWNLOADED, or the row is
								// REQUIRES_DOWNLOAD. For example, a DOWNLOADING row of a pushed
								// class is downloaded again from the start.
								downloadDocument(lu, keyRef, docClass, docNo, docSheet, docRev, fileName);
							}
							else if(documentNo.equals(docNo)) {
								downloadDocument(lu, keyRef, docClass, docNo, docSheet, docRev, fileName);
							}
						}
					
					} else {
						if (!MetrixStringHelper.isNullOrEmpty(objId)){
							// Rows without an obj_id are not uploaded. When a filter is set,
							// documentNo is passed as the doc_no, and it equals the row's doc_no
							// at this point.
							if(documentNo == null)
								uploadDocument(lu, keyRef, docClass, docNo, docSheet, docRev, fileName);
							else if(documentNo.equals(docNo))
								uploadDocument(lu, keyRef, docClass, documentNo, docSheet, docRev, fileName);
						}
					}

				}
			}

			// A trigger that arrived during this pass causes one more full pass inside the same
			// call, while the lock is still held.
			if (mRequiresResync) {
				mRequiresResync = false;
				syncDocuments();
			}
		}
	}
	
	// Obtains a valid message id for the upload by inserting and then deleting a placeholder row
	// in mm_message_out. Returns 0 on failure.
	private long getNextMessageId() {
		// The insert lets the database assign the next message_id, and deleting the row at once
		// keeps the id without leaving a message in the outbox. The transaction is marked
		// successful only when both steps succeed.
		long msgId = 0;
		try {
			MetrixDatabaseManager.begintransaction();
			ArrayList<DataField> dataFields = new ArrayList<DataField>();
			dataFields.add(new DataField("directory_id", User.getUser().directoryId));
			dataFields.add(new DataField("transaction_type", MetrixTransactionTypes.PERFORM.toString()));
			dataFields.add(new DataField("table_name", ""));
			dataFields.add(new DataField("message", ""));
			dataFields.add(new DataField("transaction_id", MetrixDatabaseManager.generateTransactionId("mm_message_out")));
			dataFields.add(new DataField("status", "READY"));
			dataFields.add(new DataField("created_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true)));
			dataFields.add(new DataField("modified_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true)));
	
			msgId = MetrixDatabaseManager.insertRow("mm_message_out", dataFields);
			if (msgId > 0 && MetrixDatabaseManager.deleteRow("mm_message_out", "message_id=" + msgId)){
				MetrixDatabaseManager.setTransactionSuccessful();
			}
		} catch (Exception x) {
			LogManager.getInstance().error(x);
			// Returning from the catch still runs the finally, so the transaction is ended in
			// every case.
			return 0;
		} finally {
			MetrixDatabaseManager.endTransaction();
		}
		
		return msgId;
	}

	/**
	 * Posts a foreground notification, checks the target path, writes a .downloading marker and
	 * streams the server's binary result into the file. It then records the folder path and the
	 * final state. A CloudException or IOException ends with DOWNLOAD_FAILED and an error
	 * notification; otherwise a done notification is posted.
	 */
	private void downloadDocument(String lu, String keyRef, String docClass, String docNo, String docSheet, String docRev, String fileName) {
		BinaryCloudResult cr;
		File f = null;
		FileOutputStream fos = null;
		InputStream in = null;
		byte buff[];
		boolean knownErrorExists = false;
		String msgKnownError = "";
		File downloadIndicator = null;
		//add notification for user that downloading is happening
		int notiKey = setOperationNotification(fileName,docIntent, ProcessingDocInfo.MARK_DOWNLOAD);
		// The same id is later passed to the done or error notification so it replaces this
		// running one.
		processingDoc.setNotificationId(notiKey);
		
		try {
			String fileNamePath = getDocumentStorageLocation(docClass, docNo, docRev, docSheet);

			f = new File(fileNamePath + "/" + fileName);
			// Refuses a file name that resolves outside IFSDocuments. The IOException is handled
			// below as a failed download.
			if (!isInDownloadDirectory(f)) {
				throw new IOException("Invalid document file location: " + fileName);
			}
			if (f.exists()) {
				// If the file is already downloaded then delete the file
				f.delete();
			}
			// create folder if not exists

			File dir = new File(f.getParent());
			// The result of mkdirs is not checked. A missing folder shows up as an IOException
			// when the marker file is written.
			dir.mkdirs();
			
			// create an indicator file marking that the document is being downloaded
			downloadIndicator = new File(fileNamePath + "/" + fileName + ".downloading");
			// The marker sits next to the document until the finally block deletes it.
			// documentIsDownloaded treats a folder holding any .downloading file as not
			// downloaded, so a download cut off by a closed app is not reported as complete.
			fos = new FileOutputStream(downloadIndicator);
			fos.write(1);
			fos.close();

			// DOWNLOADING is written only after the marker exists. A path or marker failure
			// therefore goes straight to DOWNLOAD_FAILED.
			updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_DOWNLOADING);
			// reset vars
			fos = null;

			URLParameters urlParams = new URLParameters();

			// __device_id comes from the logged-in user, so User.getUser must be non-null. canSync
			// checks this before a pass starts.
			urlParams.setURLParameter("__device_id", User.getUser().sequence.toString());
			urlParams.setURLParameter("lu_name", lu);
			urlParams.setURLParameter("key_ref", keyRef);
			urlParams.setURLParameter("doc_class", docClass);
			urlParams.setURLParameter("doc_no", docNo);
			urlParams.setURLParameter("doc_sheet", docSheet);
			urlParams.setURLParameter("doc_rev", docRev);
			urlParams.setURLParameter("file_name", fileName);
			// Always requests file number 1 of the ORIGINAL document type.
			urlParams.setURLParameter("doc_type", "ORIGINAL");
			urlParams.setURLParameter("file_no", "1");
			urlParams.setURLParameter("operation", "download");

			cr = IfsServices.getSession().getBinaryCloudResult(DOCUMENT_DOWNLOAD_TARGET, urlParams);
			// 10 KB copy buffer. read returns -1 at the end of the stream, which ends the loop.
			buff = new byte[10240];
			in = cr.getInputStream();
			// The document file is created only after the server has answered, so a CloudException
			// leaves no partial file behind, only the marker that the finally block removes.
			fos = new FileOutputStream(f);

			// Transfer bytes from the input stream to the output file
			int read = in.read(buff);

			while (read != -1) {
				fos.write(buff, 0, read);
				read = in.read(buff);
			}
			
			// update path
			this.updateFilePath(docClass, docNo, docSheet, docRev, fileNamePath);

			// check whether file is downloaded correctly or not
			String status = f.length() > 0 ? DOCUMENT_STATUS_DOWNLOADED : DOCUMENT_STATUS_DOWNLOAD_FAILED;
			// An empty file counts as failed. For example, a zero-byte reply leaves
			// DOWNLOAD_FAILED even though no exception was thrown.
			this.updateStatus(docClass, docNo, docSheet, docRev, status);

		} catch (CloudException e) {
			LogManager.getInstance().debug("DOCUMENT_SERVICE : Cloud Exception when getting file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			knownErrorExists = true;
			// No state is written here. The finally block writes DOWNLOAD_FAILED because
			// knownErrorExists is set, so the row does not stay in DOWNLOADING.
			msgKnownError = getString(R.string.FailedRetrievingDocsFromNetwork);
		} catch (IOException e) {
			// update status
			this.updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_DOWNLOAD_FAILED);
			LogManager.getInstance().debug("DOCUMENT_SERVICE : IO Exception when getting file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			knownErrorExists = true;
			msgKnownError = getString(R.string.CouldNotSaveToExternalStorage);
		} finally {
			// The marker is removed in every outcome, so later documentIsDownloaded checks depend
			// only on the document folder's contents.
			if (downloadIndicator != null && downloadIndicator.exists()) {
				downloadIndicator.delete();
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// A failed close also counts as an error, so the row is marked failed even
					// after a complete copy.
					knownErrorExists = true;
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					knownErrorExists = true;
					e.printStackTrace();
				}
			}
			if (knownErrorExists == false){
				setUpdateNotificationToDone(notiKey,fileName,docIntent,ProcessingDocInfo.MARK_DOWNLOAD);
			}else {
				updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_DOWNLOAD_FAILED);
				setNotificationError(msgKnownError,notiKey,docIntent, getString(R.string.UnableToDownloadDocs));
			}
			// Clears the shared record so the next transfer starts from empty values.
			processingDoc.reset();
		}
	}

	/**
	 * Resolves the keys the server knows the document by, picks the original file or a compressed
	 * copy, and streams it to the upload target with a fresh message id. IOException and
	 * CloudException count toward the three-failure limit and show an error notification. The
	 * early returns still pass through the finally block.
	 */
	private void uploadDocument(String lu, String keyRef, String docClass, String docNo, String docSheet, String docRev, String fileName) {
		File f = null;
		InputStream fileIn = null;
		boolean deleteFile = false;
		
		File originalFile;
		boolean knownErrorExists = false;
		String msgKnownError = "";
		//create a notification for user to indicate that uploading is happening on background
		int notiKey = setOperationNotification(fileName, docIntent,ProcessingDocInfo.MARK_UPLOAD);
		processingDoc.setNotificationId(notiKey);
		try {
			// Checked first because the upload folder and the compressed copy both live on
			// external storage.
			if(!isExternalStorageAvailable())
				throw new IOException(getString(R.string.ExternalStorageNotAvailable));

			// These four values identify one revision row, and each is escaped by sqlValue.
			String filter = "doc_class = " + sqlValue(docClass) + " and doc_no = " + sqlValue(docNo) + " and doc_sheet = " + sqlValue(docSheet) + " and doc_rev = "
					+ sqlValue(docRev) + " ";
			String clientUniqueId;
			String serverUniqueId, dummyDocNo, dummyDocSheet, newLu, newKeyRef, newDocNo, newDocSheet, workOrderNo;

			clientUniqueId = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "cli_uni_id", filter);
			serverUniqueId = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "obj_id", filter);
			dummyDocNo = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "old_doc_no", filter);
			dummyDocSheet = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "old_doc_sheet", filter);
			// Throws InnerTranslatableCodeRefException when the upload folder cannot be created.
			// That exception is counted as a failure further down.
			String fileNamePath = getUploadFileSavePath(clientUniqueId);
			
			// Key of the work order currently in focus. It is used later to map a locally numbered
			// work order to its server key.
			workOrderNo = MetrixCurrentKeysHelper.getKeyValue("work_order", "wo_no");
			newLu = "";
			newKeyRef = "";
			newDocNo = "";
			newDocSheet = "";
			String public_new_key_value = "";
			// The key string joins lu, key_ref, doc_class, doc_no and doc_sheet with the unit
			// separator U+001F. A doc_no containing '-' is treated as a client-generated number
			// and mapped through client_keys_map to the server's keys. Any other doc_no is used as
			// it is.
			if(!serverUniqueId.equals("DUMMY_OBJ_ID")){
				String clientUniqueKey = lu + "\u001F" + keyRef + "\u001F" + docClass + "\u001F" + docNo + "\u001F" + docSheet;
				if (docNo.indexOf('-') >= 0){
					//get the generated value
					public_new_key_value = MetrixDatabaseManager.getFieldStringValue("client_keys_map", "server_keys", "client_keys = " + DatabaseUtils.sqlEscapeString(clientUniqueKey));
				}
				else{
					public_new_key_value = lu + "\u001F" + keyRef + "\u001F" + docClass + "\u001F" + docNo + "\u001F" + docSheet;
				
				}

			}
			else if(serverUniqueId.equals("DUMMY_OBJ_ID")){
				// For a DUMMY_OBJ_ID row the lookup key uses the old doc_no and doc_sheet, while
				// the fallback string still uses the current ones.
				String clientUniqueKey = lu + "\u001F" + keyRef + "\u001F" + docClass + "\u001F" + dummyDocNo + "\u001F" + dummyDocSheet;
				if (docNo.indexOf('-') >= 0){
					//get the generated value
					public_new_key_value = MetrixDatabaseManager.getFieldStringValue("client_keys_map", "server_keys", "client_keys = " + DatabaseUtils.sqlEscapeString(clientUniqueKey));
				}
				else{
					public_new_key_value = lu + "\u001F" + keyRef + "\u001F" + docClass + "\u001F" + docNo + "\u001F" + docSheet;
				
				}
				
			}
			
			// Server keys are needed when the row has a real obj_id, or when its old doc_no was
			// client-generated. A DUMMY_OBJ_ID row with old doc_no D-5 enters here; with old
			// doc_no 5 it does not.
			if ((!serverUniqueId.equals("DUMMY_OBJ_ID")) || (!MetrixStringHelper.isNullOrEmpty(dummyDocNo) && dummyDocNo.indexOf('-') >= 0)) {
				// without server keys the document cannot be uploaded yet
				if (public_new_key_value == null)
					return;
				// Pattern.quote makes split treat the separator as a literal. With the fields LU,
				// KR, DC, 100 and 1, the new lu is LU, key_ref KR, doc_no 100 and doc_sheet 1; the
				// class at index 2 is not taken over.
				String[] s = public_new_key_value.split(Pattern.quote("\u001F"));
				// Fewer than five fields means the mapping cannot be used. The row is marked
				// UPLOAD_FAILED at once instead of counting toward the retry limit.
				if (s.length < 5)
				{
					updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOAD_FAILED);
					return;
				}
				newLu = s[0];
				newKeyRef = s[1];
				newDocNo = s[3];
				newDocSheet = s[4];
			}

			// get the original file before performing any ops
			originalFile = new File(fileNamePath + "/" + fileName);
			
			// if the file cannot be found, stop.
			if (!originalFile.exists()){
				// A missing local file fails the row straight away, without a retry count.
				updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOAD_FAILED);
				return;
			}
			
			// target path for a compressed copy of the file
			String ifsUploadPath = getDocumentStorageLocation(docClass, docNo, docRev, docSheet) + ".uploading";
			
			
			// check if image needs compressing or we need to go with original file
			if (PictureUtil.compressImageIfRequired(originalFile.getAbsolutePath(), ifsUploadPath)){
				// The copy path is the document folder path, which ends in '/', plus .uploading,
				// so the compressed copy is a file named .uploading inside that folder. deleteFile
				// tells the finally block to remove the copy after the transfer.
				f = new File(ifsUploadPath);
				deleteFile = true;
			} else {
				f = originalFile;
			}

			// update status
			updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOADING);
			// The file length is given to the entity so the request carries a known content
			// length.
			fileIn = new FileInputStream(f);
			HttpEntity fileEntity = new InputStreamEntity(fileIn, f.length());

			URLParameters urlParams = new URLParameters();
			urlParams.setURLParameter("__device_id", User.getUser().sequence.toString());
			// A message id of 0 is sent when getNextMessageId fails.
			urlParams.setURLParameter("__message_id", String.valueOf(getNextMessageId()));
			urlParams.setURLParameter("lu_name", lu);
			urlParams.setURLParameter("doc_class", docClass);
			
			// DUMMY_OBJ_ID rows whose old doc_no is empty or has no '-' are sent with the original
			// key_ref and the old doc_no and doc_sheet. Every other row uses the keys resolved
			// above.
			if (serverUniqueId.equals("DUMMY_OBJ_ID") && (MetrixStringHelper.isNullOrEmpty(dummyDocNo) || dummyDocNo.indexOf('-') < 0)){
				
				urlParams.setURLParameter("lu_name", lu);
				urlParams.setURLParameter("key_ref", keyRef);
				urlParams.setURLParameter("doc_no", dummyDocNo);
				urlParams.setURLParameter("doc_sheet", dummyDocSheet);
			}
			else{
				// use the server keys; a locally created work order is mapped to its server key
				if (!MetrixStringHelper.isNullOrEmpty(workOrderNo) && workOrderNo.indexOf('-') >= 0){
					//get the generated value
					String workOrderNumber = MetrixDatabaseManager.getFieldStringValue("client_keys_map", "server_keys", "client_keys = " + DatabaseUtils.sqlEscapeString(workOrderNo));
					// Replaces key_ref with the mapped work order key. For example, client key
					// WO-12 mapped to 1001 gives WO_NO=1001.
					newKeyRef = "WO_NO=" + workOrderNumber;
				}
				urlParams.setURLParameter("lu_name", newLu);
				urlParams.setURLParameter("key_ref", newKeyRef);
				urlParams.setURLParameter("doc_no", newDocNo);
				urlParams.setURLParameter("doc_sheet", newDocSheet);
			}
			
			urlParams.setURLParameter("doc_rev", docRev);
			urlParams.setURLParameter("file_name", fileName);
			urlParams.setURLParameter("doc_type", "ORIGINAL");
			urlParams.setURLParameter("file_no", "1");
			urlParams.setURLParameter("operation", "upload");

			IfsServices.getSession().putBinaryCloudResult(DOCUMENT_UPLOAD_TARGET, urlParams, fileEntity);
			// UPLOADED makes syncDocuments skip this row from now on.
			updateStatus(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOADED);

		} catch (IOException e) {
			LogManager.getInstance().debug("DOCUMENT_SERVICE : IO Exception when uploading file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			// An IO failure counts toward the three-attempt limit. The row keeps its state until
			// the third failure.
			incrementFailCount(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOAD_FAILED);
			knownErrorExists = true;
			msgKnownError = getString(R.string.IOErrorOnUpload);
		}
		catch (CloudException e)
		{
			e.printStackTrace();
			LogManager.getInstance().debug("DOCUMENT_SERVICE : Cloud Exception when uploading file");
			LogManager.getInstance().debug(e.getMessage());
			LogManager.getInstance().debug(e.getStackTrace().toString());
			incrementFailCount(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOAD_FAILED);
			knownErrorExists = true;
			msgKnownError = getString(R.string.UnableToUploadDocument);
		}
		catch (InnerTranslatableCodeRefException e) {
			LogManager.getInstance().error(e);
			// Comes from getUploadFileSavePath. It counts toward the limit but sets no error
			// message or flag.
			incrementFailCount(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_UPLOAD_FAILED);
		}
		finally {
			try {
				if (fileIn != null) {
					fileIn.close();
				}
				// Only the compressed copy is deleted. The original file in the upload folder
				// stays.
				if (deleteFile) {
					f.delete();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			if(knownErrorExists == false)
				setUpdateNotificationToDone(notiKey,fileName,docIntent,ProcessingDocInfo.MARK_UPLOAD);
			else
				setNotificationError(msgKnownError, notiKey, docIntent, getString(R.string.UnableToUploadDocument));
		}
	}
	

	/**
	 * Builds the folder path for a revision. The argument order is class, no, rev, sheet, which
	 * differs from updateStatus. For DC, 100, A1, 1 the result is
	 * Downloads/IFSDocuments/DC_100_A1_1/. An empty doc_no or 0 gives
	 * Downloads/IFSDocuments/Other/. The result always ends with '/'.
	 */
	public static String getDocumentStorageLocation(String docClass, String docNo, String docRev, String docSheet) {
		StringBuilder sb = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		// Adds a slash only when the Downloads path lacks one, so the joined path never gets a
		// double slash.
		if (sb.charAt(sb.length() - 1) != '/')
			sb = sb.append('/');

		if (MetrixStringHelper.isNullOrEmpty(docNo) || "0".equals(docNo)) {
			sb.append(DOWNLOAD_DIRECTORY).append('/').append("Other").append('/');
		} else {
			sb = sb.append(DOWNLOAD_DIRECTORY).append('/').append(docClass).append(DOCMAN_FOLDERNAME_ELEM_SEPARATOR).append(docNo).append(DOCMAN_FOLDERNAME_ELEM_SEPARATOR).append(docRev)
					.append(DOCMAN_FOLDERNAME_ELEM_SEPARATOR).append(docSheet).append('/');
		}
		return sb.toString();
	}

	/**
	 * Derives the upload folder from the client id and creates it when needed. For an id longer
	 * than 8 characters, the uid is the seven characters before the last one: ABCDEFGHIJ gives
	 * CDEFGHI and the folder Downloads/IFS-UPLOADS/UCDEFGHI. Shorter ids are used whole.
	 */
	public static String getUploadFileSavePath(String clientUniqueKey) throws InnerTranslatableCodeRefException {
		String uid = null;
		if (clientUniqueKey.length() > 8) {
			uid = clientUniqueKey.substring(clientUniqueKey.length() - 8, clientUniqueKey.length() - 1);
		} else {
			uid = clientUniqueKey;
		}
		String fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + DOCMAN_UPLOADS + File.separator + "U" + uid;

		// check device has the folder to upload. if not create it
		File f = new File(fPath);
		// mkdirs returns false when the folder already exists, so isDirectory tells an existing
		// folder apart from a real failure.
		if (!f.mkdirs() && !f.isDirectory()) {
			throw new InnerTranslatableCodeRefException(R.string.UploadFolderCouldNotBeCreatedInDevice, ERRORCODE_NOUPLOADFOLDERCREATED,"Upload Folder Could Not Be Created In Device");
		}
		return fPath;
	}

	/**
	 * True only when the revision's folder exists, lists at least one file and holds no
	 * .downloading marker. It does not look for a specific file name.
	 */
	public static boolean documentIsDownloaded(String docClass, String docNo, String docRev, String docSheet) {
		String location = getDocumentStorageLocation(docClass, docNo, docRev, docSheet);
		File dir = new File(location);

		boolean retVal = false;
		if(dir.exists()){
			String[]files = dir.list();
			// list returns null on an I/O error, which counts as not downloaded.
			retVal = files != null && files.length > 0? true : false;
			if (files != null) {
				for (String file : files) {
					if (file.endsWith(".downloading")) {
						// if there is indicator left out means file downloading
						// is not completed. possibly app was closed before.
						retVal = false;
						break;
					}
				}
			}
		} else {
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Prefers the downloaded copy, then a file of the same name in the upload folder derived from
	 * the client id. Returns null when neither exists.
	 */
	private static File getFileDescriptorForDocInfo(MobileDocumentRevisionInfo info) {
		File retf = null;

		// check whether we have file in downloads folder
		String fileNamePath = getDocumentStorageLocation(info.getDocClass(), info.getDocNo(), info.getDocRev(), info.getDocSheet());
		File f = new File(fileNamePath + "/" + info.getFileName());

		if (f.exists()) {
			// we have the file in downloads folder
			retf = f;
		} else {
			// check if we have it in uploads folder
			if (info.getClientUniqueId() != null) {
				File f1 = null;
				try {
					// getUploadFileSavePath also creates the upload folder as part of this lookup.
					f1 = new File(getUploadFileSavePath(info.getClientUniqueId()), info.getFileName());
				} catch (InnerTranslatableCodeRefException e) {
					f1 = null;
					e.printStackTrace();
				}

				if (f1 != null && f1.exists()) {
					retf = f1;
				}
			}
		}
		return retf;
	}
	

	/**
	 * The key leaves out doc_sheet, so sheets of one revision share a counter. Failures one and
	 * two store 1 and 2. The third writes failStatus and removes the key, so a later failure
	 * starts again at 1. Counts last only as long as this service instance.
	 */
	private void incrementFailCount(String docClass, String docNo, String docSheet, String docRev, String failStatus) {
		String key = docClass + "^" + docNo + "^" + docRev;
		Integer count = mFailCount.get(key);
		if (count == null)
			count = 0;

		// increment failure count
		++count;
		if (count >= 3) {
			// set upload failed
			this.updateStatus(docClass, docNo, docSheet, docRev, failStatus);
			mFailCount.remove(key);
		} else {
			mFailCount.put(key, count);
		}
	}

	/**
	 * Does nothing when no local copy can be found.
	 */
	public void launchFile(Context ctx, MobileDocumentRevisionInfo info) {
		File f = getFileDescriptorForDocInfo(info);

		if (f != null) {
			launchFile(ctx, f);
		}
	}
	
	/**
	 * Opens the file with an ACTION_VIEW intent through a FileProvider content URI, and the read
	 * grant lets the chosen app open it. The mime type comes from the extension, with docm looked
	 * up as docx; an unknown extension gives a null type.
	 */
	private void launchFile(Context ctx, File f){
		String fileName = f.getName();

		String ext = getFileExtension(fileName);
		if (ext == null)
			ext = "";
		Intent objIntent = new Intent(Intent.ACTION_VIEW);
		if(ext.toLowerCase().equals("docm"))
			ext = "docx";

		// The authority must match a provider declared in the manifest, and the file must lie
		// under a path that provider exposes; otherwise getUriForFile throws
		// IllegalArgumentException.
		Uri outputFileUri = FileProvider.getUriForFile(
				ctx,
				"com.draterio.crm.crmcompanion.camerafileprovider",
				f);

		objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		objIntent.setDataAndType(outputFileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()));

		try {
			ctx.startActivity(objIntent);
		} catch (ActivityNotFoundException e) {
			// When no installed app handles the type, the user gets a toast instead of a crash.
			Toast.makeText(ctx, ctx.getString(R.string.NoAppInstallSupportingFileType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the same lookup as launchFile, so true means launchFile will find a file to open.
	 */
	public static boolean isFileAvailableLocally(MobileDocumentRevisionInfo info) {
		File f = getFileDescriptorForDocInfo(info);
		return f != null;
	}

	/**
	 * Inner class, so each instance is bound to the service. It adds an operation marker to the
	 * revision info.
	 */
	public class ProcessingDocInfo extends MobileDocumentRevisionInfo {

		public static final String MARK_DOWNLOAD = "MARK_DOWNLOAD";
		public static final String MARK_UPLOAD = "MARK_UPLOAD";

		private String operationMarker;

		public void setOperationMarker(String marker) {
			this.operationMarker = marker;
		}

		public String getOperationMarker() {
			return this.operationMarker;
		}

		@Override
		public void setValues(String docClass, String docNo, String docRev, String docSheet, double fileNo, String fileName, String clientUniqueId, String docType) {

			// The docType argument becomes the operation marker, such as MARK_DOWNLOAD or
			// MARK_UPLOAD, and the base class receives null as its doc type.
			setOperationMarker(docType);
			super.setValues(docClass, docNo, docRev, docSheet, fileNo, fileName, clientUniqueId, null);
		}

		@Override
		public void reset() {
			// Clears the marker together with the base fields.
			operationMarker = null;
			super.reset();
		}
	}

	/**
	 * Returns the text after the last dot. It returns null when the name is null, has no dot, or
	 * ends with the dot: report.final.pdf gives pdf, and archive. gives null.
	 */
	public static String getFileExtension(String fileName){
		String extension = null;
		if (fileName != null){
			// get the last dot index
			int indexOfDot = fileName.lastIndexOf('.');

			// Make sure there is a dot and it is not the last char of the file name.
			if(indexOfDot != -1 && indexOfDot != (fileName.length() - 1)) {
				extension = fileName.substring(indexOfDot + 1);
			}
		}
		return extension;
	}

	/**
	 * Unlike getFileExtension, a trailing dot yields an empty string. Null or empty input, and
	 * names without a dot, yield null.
	 */
	private static String getFileExt(String strFullName) {
			String ext = null;
			if (!MetrixStringHelper.isNullOrEmpty(strFullName)) {
			int extensionLocation = strFullName.lastIndexOf(".");
			if (extensionLocation >= 0) {
				ext = strFullName.substring(extensionLocation + 1, strFullName.length());
			}
		}
		return ext;
	}

	/**
	 * Marks the row REQUIRES_UPLOAD. syncDocuments sends such a row to uploadDocument when it has
	 * an obj_id.
	 */
	public static void setUploadRequired(Context ctx, String docClass, String docNo, String docSheet, String docRev) {
		updateStatusImpl(docClass, docNo, docSheet, docRev, DOCUMENT_STATUS_REQUIRES_UPLOAD);
	}

	/**
	 * Sets old_doc_rev_rec to TRUE on the matching revision row.
	 */
	public static void updateOldRevision(Context ctx, String docClass, String docNo, String docSheet, String docRev){
		updateOldRevisionImpl(docClass, docNo, docSheet, docRev, "TRUE");
	}

	public static void updateStatus(String docClass, String docNo, String docSheet, String docRev, String status) {
		updateStatusImpl(docClass, docNo, docSheet, docRev, status);
	}

	/**
	 * Builds one UPDATE of doc_line_state and hands it to MetrixUpdateManager as a one-element
	 * list.
	 */
	private static void updateStatusImpl(String docClass, String docNo, String docSheet, String docRev, String status) {

		MetrixSqlData data = prepareDucumentStausUpdate(docClass, docNo, docSheet, docRev);
		data.dataFields.add(new DataField("doc_line_state", status));

		ArrayList<MetrixSqlData> updateDataRows = new ArrayList<MetrixSqlData>(1);
		updateDataRows.add(data);

		MetrixUpdateManager.update(updateDataRows, false, new MetrixTransaction(), "Mobile Document Revision", null, false);
	}

	private static void updateOldRevisionImpl(String docClass, String docNo, String docSheet, String docRev, String status) {

		MetrixSqlData data = prepareDucumentStausUpdate(docClass, docNo, docSheet, docRev);
		data.dataFields.add(new DataField("old_doc_rev_rec", status));

		ArrayList<MetrixSqlData> updateDataRows = new ArrayList<MetrixSqlData>(1);
		updateDataRows.add(data);

		MetrixUpdateManager.update(updateDataRows, false, new MetrixTransaction(), "Mobile Document Revision", null, false);
	}

	/**
	 * Stores the folder path, not the full file path, in the path column. downloadDocument calls
	 * it before writing the final state.
	 */
	private static void updateFilePath(String docClass, String docNo, String docSheet, String docRev, String filePath) {

		MetrixSqlData data = prepareDucumentStausUpdate(docClass, docNo, docSheet, docRev);
		data.dataFields.add(new DataField("path", filePath));

		ArrayList<MetrixSqlData> updateDataRows = new ArrayList<MetrixSqlData>(1);
		updateDataRows.add(data);

		MetrixUpdateManager.update(updateDataRows, false, new MetrixTransaction(), "Mobile Document", null, false);
	}

	/**
	 * Finds the row's metrix_row_id with the four-key filter. It puts that id in front of the
	 * filter and among the fields, and repeats the key columns as fields of the update.
	 */
	private static MetrixSqlData prepareDucumentStausUpdate(String docClass, String docNo, String docSheet, String docRev) {
		String filter = "doc_class = '" + docClass + "' and doc_no = '" + docNo + "' and doc_sheet = '" + docSheet + "' and doc_rev = '" + docRev
				+ "'";
		String rowId = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "metrix_row_id", filter);
		filter = "metrix_row_id = " + rowId + " and " + filter;
		MetrixSqlData data = new MetrixSqlData("mobile_document_revision", MetrixTransactionTypes.UPDATE, filter);
		data.dataFields.add(new DataField("metrix_row_id", rowId));
		data.dataFields.add(new DataField("doc_class", docClass));
		data.dataFields.add(new DataField("doc_sheet", docSheet));
		data.dataFields.add(new DataField("doc_no", docNo));
		data.dataFields.add(new DataField("doc_rev", docRev));

		return data;
	}

	/**
	 * Every condition must hold: initial setup finished, not a demo build, sync not paused, a
	 * logged-in user and an active network. The worker thread checks this once before calling
	 * syncDocuments.
	 */
	private boolean canSync() {
		Context ctx = getApplicationContext();
		return SettingsHelper.getBooleanSetting(ctx, "INIT_FINISHED") && !MobileGlobal.isDemoBuild(ctx) && !SettingsHelper.getSyncPause(ctx)
				&& User.getUser() != null && isNetworkAvailable();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// Only checks that an active network exists, not that it is connected or reaches the
		// server.
		return info != null;
	}

	/**
	 * Copies the file under its own name into the destination folder, creating the folder first. A
	 * file with the same name is overwritten. Failure to create the folder, open or write throws
	 * IOException, while close errors are only logged.
	 */
	public static void copyFileToDesinationFolder(String sourceFilePath, String destinationPath) throws IOException {

		File sourceFile = new File(sourceFilePath);
		File destinationDir = new File(destinationPath);
		if (!destinationDir.exists()) {
			boolean created = destinationDir.mkdirs();
			if (!created) {
				// we cannot copy file. external storage might have not available or we are running out of space.
				throw new IOException("Unable to access external storage or space issue. Cannot create IFS Upload folder");
			}
		}

		File destinationFile = new File(destinationDir, sourceFile.getName());
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(destinationFile);
			byte buff[] = new byte[2048];

			// Transfer bytes from the input stream to the output file
			for (int readBytes = fis.read(buff); readBytes != -1; readBytes = fis.read(buff)) {
				fos.write(buff, 0, readBytes);
			}

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception x) {
					LogManager.getInstance().error(x);
				}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (Exception x) {
					LogManager.getInstance().error(x);
				}
			}
		}
	}

	/**
	 * Turns a key reference into its values joined by commas; the value after each '=' must end
	 * with '^', or substring throws. Trace for A=1^B=^C=3^: values 1 and 3 are added, and B is
	 * skipped because '^' follows '=' directly. That gives 1, 3, and the delete then removes the
	 * final comma, leaving 1, 3 with a trailing space.
	 */
	public static String formatKeyRefByCommaSeparation(String keyReference) {

		int indexOfNextEq = keyReference.indexOf('=');
		StringBuilder sb = new StringBuilder("");
		while (indexOfNextEq != -1) {
			// find the value of current element by getting substring from
			// current equal operator onwards and next '^' caret operator
			int indexOfNextSep = keyReference.indexOf('^', indexOfNextEq);
			if (indexOfNextSep != indexOfNextEq + 1) {
				sb = sb.append(keyReference.substring(indexOfNextEq + 1, indexOfNextSep)).append(", ");
			}

			// Searches from just past the current '=' so the next key is found.
			indexOfNextEq = keyReference.indexOf('=', indexOfNextEq + 1);
		}

		// remove the trailing comma
		if (sb.length() > 1) {
			sb.delete(sb.length() - 2, sb.length() - 1);
		}

		return sb.toString();
	}
	
	
	/******************************************************************************
	 *
	 * Utilities to display Document Transfer Status to User via Notification
	 *   
	 ******************************************************************************/

	private void setUpdateNotificationToDone(int notificationKey,String fileName, Intent serviceIntent,String processMode){
		
		//set the notification having file name as description and notificationkey as by itself
		//we need to do this because the done notification should pop with user dismissible
		
		//set the notification category
		boolean forDownload = ProcessingDocInfo.MARK_DOWNLOAD.equals(processMode);
		
		//remove the foreground on the service map to the on going notification key
		stopForeground(false);
		
		// The stopForeground(false) call above leaves the running notification on screen. Posting
		// under the same key then replaces it with a dismissible one that shows a full progress
		// bar and has a tap action.
		Notification notiContent = null;
		NotificationManager nm = (NotificationManager) getSystemService(DocumentSyncService.this.NOTIFICATION_SERVICE);
		int highAPI;

		if (forDownload)
			highAPI = android.R.drawable.stat_sys_download_done;
		else
			highAPI = android.R.drawable.stat_sys_upload_done;
		//generate the notification 
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder runningNotiBuilder = new Notification.Builder(AndoridApplication.getAppContext())
					.setSmallIcon(highAPI)
					.setContentTitle(forDownload ? getString(R.string.DownloadedFile) : getString(R.string.FileUploaded))
					.setContentText(fileName)
					.setProgress(100,100,false)
					.setAutoCancel(true)
					.setOngoing(false)
					.setChannelId(channelId);
			// Tapping opens DocumentNotificationResultHandler with the start intent's extras.
			setPendingIntentOnNotification(runningNotiBuilder, serviceIntent,notificationKey);
			notiContent = runningNotiBuilder.build();
		} else {
			NotificationCompat.Builder runningNotiBuilder = new NotificationCompat.Builder(AndoridApplication.getAppContext())
					.setSmallIcon(highAPI)
					.setContentTitle(forDownload ? getString(R.string.DownloadedFile) : getString(R.string.FileUploaded))
					.setContentText(fileName)
					.setProgress(100,100,false)
					.setAutoCancel(true)
					.setOngoing(false);
			setPendingIntentOnNotification(runningNotiBuilder, serviceIntent,notificationKey);
			notiContent = runningNotiBuilder.build();
		}
//		set up the notification flag so user can dismiss the notification as the operation is done
		notiContent.flags |= Notification.FLAG_AUTO_CANCEL;
		
//		publish the notification
		nm.notify(notificationKey, notiContent);
		
		// broadcast that the download is done
				Intent broadcastDownloadIntent = new Intent(BROADCAST_TAG);
				// Receivers get MSG_DONE plus the start intent's extras, such as
				// EXTRA_NOTIFICATION_ID when the caller gave one.
				broadcastDownloadIntent.putExtra(EXTRA_MSG, MSG_DONE);
				broadcastDownloadIntent.putExtras(serviceIntent);
				sendBroadcast(broadcastDownloadIntent);
	}
	
	/**
	 * Shows a warning under the given id, or under a new id when it is 0, so it replaces the
	 * running notification; it has no tap action. Broadcasts MSG_ERR and returns the id used.
	 */
	private int setNotificationError(String errorMessage, int updateNotificationId, Intent serviceIntent, String contentTitle){
		
		Notification notiContent = null;
		int notificationKey = updateNotificationId;

		if (updateNotificationId == 0)	notificationKey = getDocmanNotificationId();

		NotificationManager nm = (NotificationManager) getSystemService(DocumentSyncService.this.NOTIFICATION_SERVICE);
		//generate the normal notification
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder runningNotiBuilder = new Notification.Builder(AndoridApplication.getAppContext())
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentTitle(contentTitle)
					.setContentText(errorMessage)
					.setAutoCancel(true)
					.setOngoing(false)
					.setChannelId(channelId);
			notiContent = runningNotiBuilder.build();
		} else {
			NotificationCompat.Builder runningNotiBuilder = new NotificationCompat.Builder(AndoridApplication.getAppContext())
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentTitle(contentTitle)
					.setContentText(errorMessage)
					.setAutoCancel(true)
					.setOngoing(false);
			notiContent = runningNotiBuilder.build();
		}
		//publish the notification
		nm.notify(notificationKey, notiContent);
		
		// broadcast that the download failed
		Intent broadcastDownloadIntent = new Intent(BROADCAST_TAG);
		broadcastDownloadIntent.putExtra(EXTRA_MSG, MSG_ERR);
		broadcastDownloadIntent.putExtras(serviceIntent);
		sendBroadcast(broadcastDownloadIntent);

		return notificationKey;
	}
	
	/**
	 * The request code is the notification id, so each notification keeps its own PendingIntent
	 * instead of reusing one created for another notification.
	 */
	private void setPendingIntentOnNotification(NotificationCompat.Builder builder, Intent serviceIntent,int notificationKey){
		Intent finalIntent = new Intent();
		finalIntent.setClass(DocumentSyncService.this, DocumentNotificationResultHandler.class);
		finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		//append the original intent data into result handler
		finalIntent.putExtras(serviceIntent);
		builder.setContentIntent(PendingIntent.getActivity(DocumentSyncService.this, notificationKey, finalIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Same as the NotificationCompat version, for the platform builder used on Android O and
	 * later.
	 */
	private void setPendingIntentOnNotification(Notification.Builder builder, Intent serviceIntent,int notificationKey){
		Intent finalIntent = new Intent();
		finalIntent.setClass(DocumentSyncService.this, DocumentNotificationResultHandler.class);
		finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		//append the original intent data into result handler
		finalIntent.putExtras(serviceIntent);
		builder.setContentIntent(PendingIntent.getActivity(DocumentSyncService.this, notificationKey, finalIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Synchronized because the counter is static and can be read from several threads. It returns
	 * 624 up to 723 in turn. When the counter reaches 723 it is set to 622, so the next id is 623
	 * and later cycles run from 623 to 723.
	 */
	public static synchronized int getDocmanNotificationId(){
		if (DOCMAN_CURRENT_NOTIFICATION_SERIES + 1 == DOCMAN_NOTIFICATION_ID_UPPERBOUND + 1)
			DOCMAN_CURRENT_NOTIFICATION_SERIES = DOCMAN_NOTIFICATION_ID_LOWERBOUND - 1; 
		
		return ++ DOCMAN_CURRENT_NOTIFICATION_SERIES;
	}
	
	private int setOperationNotification(String fileName, Intent serviceIntent,String processMode){
		//check the notification category 
		boolean forDownload = ProcessingDocInfo.MARK_DOWNLOAD.equals(processMode);
		
		//set the notification having file name as description and notificationkey as service id
		Notification notiContent = null;
		int notificationKey;
		
		// Reuses EXTRA_NOTIFICATION_ID from the start intent when it is non-zero, so the caller
		// knows which notification belongs to the transfer. Otherwise the next id from the ring is
		// taken.
		int intentNotiKey = serviceIntent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		if (intentNotiKey == 0)
			notificationKey = getDocmanNotificationId();
		else
			notificationKey = intentNotiKey;
		
		NotificationManager nm = (NotificationManager) getSystemService(DocumentSyncService.this.NOTIFICATION_SERVICE);
		int highAPI;
		
		//generate the normal notification
		if (forDownload) {
			highAPI = android.R.drawable.stat_sys_download;
		}
		else {
			highAPI = android.R.drawable.stat_sys_upload;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder runningNotiBuilder = new Notification.Builder(AndoridApplication.getAppContext())
					.setSmallIcon(highAPI)
					.setContentTitle(forDownload ? getString(R.string.DownloadingFile) : getString(R.string.UploadingFile))
					.setContentText(fileName)
					.setProgress(0,100,true)
					.setAutoCancel(true)
					.setOngoing(false)
					.setChannelId(channelId);
			notiContent = runningNotiBuilder.build();
		} else {
			NotificationCompat.Builder runningNotiBuilder = new NotificationCompat.Builder(AndoridApplication.getAppContext())
					.setSmallIcon(highAPI)
					.setContentTitle(forDownload ? getString(R.string.DownloadingFile) : getString(R.string.UploadingFile))
					.setContentText(fileName)
					.setProgress(0,100,true)
					.setAutoCancel(true)
					.setOngoing(false);
			notiContent = runningNotiBuilder.build();
		}
		
		//run the service as a foreground task while the transfer is running
		startForeground(notificationKey, notiContent);
		
		// broadcast that the download started
		Intent broadcastDownloadIntent = new Intent(BROADCAST_TAG);
		// MSG_DOWNLOADING or MSG_UPLOADING tells receivers which transfer started. The returned
		// key is later passed to the done or error helper so its notification replaces this one.
		broadcastDownloadIntent.putExtra(EXTRA_MSG, forDownload?MSG_DOWNLOADING:MSG_UPLOADING);
		broadcastDownloadIntent.putExtras(serviceIntent);
		sendBroadcast(broadcastDownloadIntent);
		return notificationKey;
	}

	private boolean isExternalStorageAvailable(){
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so read-only media makes the upload fail with an IOException.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * Obtain the drawable to be visualized in the document list prior to open in the external application.
	 * Make sure to pass in the file extension and not the file name or the mime type.
	 *  
	 * @param fileExtension file extension without the dot
	 * @param context
	 * @return the icon of an app that can open the file type, or a no preview icon
	 */
	public static Drawable getDrawableForExtension(String fileExtension, Context context){
		HashMap<String, Drawable> extDrawableMap = new HashMap<String, Drawable>();
		Drawable appIconDraw = null;
		// A null extension throws NullPointerException here. The map key is the upper-cased
		// extension.
		String extInUpper = fileExtension.toUpperCase();
		if(extDrawableMap.containsKey(extInUpper)){
			appIconDraw = extDrawableMap.get(extInUpper);
		}else{
			// The extension is lower-cased for MimeTypeMap. Types it does not know get the
			// no-preview icon.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
			if(!MetrixStringHelper.isNullOrEmpty(mimeType)){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType(mimeType);
				boolean result = false;
				try{
					List<ResolveInfo> lai = context.getPackageManager().queryIntentActivities(intent, 0);
					Iterator<ResolveInfo> it = lai.iterator();
					ResolveInfo rInfo;
					while(it.hasNext()){
						rInfo = it.next();
						// Activities from the package named android are skipped, and the icon of
						// the first other matching activity is used.
						if( rInfo.activityInfo.packageName.equals("android")) continue; 
						appIconDraw = rInfo.loadIcon(context.getPackageManager());
						break;
					}
					result = appIconDraw != null;
				}catch(Exception ex)
				{
					LogManager.getInstance().debug("DOCUMENT_ATTACHMENT_LIST_ACTIVITY: Failed retrieving app icon for  " + mimeType);
					LogManager.getInstance().debug(ex.getMessage());
					appIconDraw = null;
				}
				finally{
					// Covers both the exception path and a result list with no usable activity;
					// both fall back to ic_no_preview.
					if(result == false){
						appIconDraw = context.getResources().getDrawable(R.drawable.ic_no_preview);
					}
				}
			}else{
				appIconDraw = context.getResources().getDrawable(R.drawable.ic_no_preview);
			}
			extDrawableMap.put(extInUpper, appIconDraw);
		}		
		return appIconDraw;
	}
}
