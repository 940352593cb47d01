/*
 * Tests customer document attachments on an activated device against the stub server. It covers
 * downloading a server document, attaching a file or a camera photo and uploading it, retrying an
 * upload that failed while the server was down, and uploading a new revision. It also covers the
 * framework's check-out and check-in service. Helpers open a customer's documents from its
 * preview, fill the attach screen with the file the pickers return, and save and sync until the
 * revision's doc_line_state is UPLOADED. Each row's action button label follows that state, and
 * the server's stored bytes are compared with the local file.
 */
package com.draterio.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.crm.crmcompanion.CustomerPreview;
import com.draterio.crm.device.ActivatedDevice;
import com.draterio.crm.doc_man.AttachDocument;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.crm.doc_man.DocumentSyncService;
import com.draterio.fndmob.android.services.DocumentNotificationResultHandler;
import com.draterio.fndmob.android.services.IfsDocumentService;
import com.draterio.fndmob.android.services.IfsDocumentServiceAssistant;
import com.draterio.fndmob.android.services.SyncManager;
import com.google.gson.JsonObject;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

public class CrmDocumentsTest extends ActivatedDevice {

	/**
	 * Opens the customer's preview with customer_id as its key, then its documents button. It
	 * settles so the list rows are laid out before they are read.
	 */
	private void openCustomersDocuments(String customerId) {
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", customerId);
		device.current().startActivity(MetrixActivityHelper.createActivityIntent(device.current(), CustomerPreview.class, MetrixTransactionTypes.SELECT, keys));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		device.click("button_documents");
		assertTrue(device.waitForActivity(DocAttachmentList.class, 5000));
		device.settle(500);
	}

	/**
	 * getChildAt indexes the laid-out child views of the ListView, so the row must already be
	 * drawn for its action button to be found.
	 */
	private Button rowButton(int position) {
		ListView list = list();
		return (Button) list.getChildAt(position).findViewById(R.id.document_att_list_item_actionbutton);
	}

	@Test
	public void aDocumentTheServerHoldsIsListedDownloadedAndViewed() throws Exception {
		activateAndInitialize();
		openCustomersDocuments("C1000");
		assertEquals(1, list().getAdapter().getCount());
		Button action = rowButton(0);
		// Before the download, the row offers Download. Afterwards the file sits under
		// IFSDocuments in the folder CRM_1000_A1_1, built from system, document, revision and
		// sheet, and it matches the server's bytes.
		assertEquals(device.current().getString(R.string.Download), action.getText().toString());
		action.performClick();
		assertTrue(device.waitFor(() -> "DOWNLOADED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state", "doc_no='1000'")), 20000));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IFSDocuments/CRM_1000_A1_1/pricelist.txt");
		assertArrayEquals(server.documentFile("CRM", "1000", "1", "A1", "pricelist.txt"), Files.readAllBytes(file.toPath()));

		device.settle(500);
		// The button is fetched again because the row is redrawn with the View label; clicking it
		// starts an ACTION_VIEW intent of type text/plain.
		action = rowButton(0);
		assertEquals(device.current().getString(R.string.View), action.getText().toString());
		action.performClick();
		Intent view = shadowOf(device.current()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	/** Writes a file to the download folder and attaches it to customer C1001 under the title, up to saving. */
	private File attachToTheSecondCustomer(String fileName, String text, String title) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		// The pickers' answer is set before the screens open, so the attach screen's file button
		// receives this file.
		device.answerPickersWith(file);
		activateAndInitialize();
		openCustomersDocuments("C1001");
		device.menu("action_new");
		assertTrue(device.waitForActivity(AttachDocument.class, 5000));
		device.click("attach_document_btn_file");
		device.type("attach_document__doc_title", title);
		return file;
	}

	@Test
	public void aFileAttachedToACustomerIsUploadedToTheServer() throws Exception {
		File quote = attachToTheSecondCustomer("quote.txt", "Quote: 40 metres of belt\n", "Quote");
		// The server's copy must equal the local bytes, and the next sync must give the local
		// revision a positive file_no.
		assertArrayEquals(Files.readAllBytes(quote.toPath()), saveAndUpload("Quote", "A1", "quote.txt"));
		SyncManager.syncNow(device.current());
		assertTrue(device.waitFor(() -> MetrixDatabaseManager.getCount("mobile_document_revision", "title='Quote' and file_no>0") == 1, 20000));
	}

	/** Saves the attachment screen and syncs, until the revision with the title is uploaded; the server's copy of its file. */
	private byte[] saveAndUpload(String title, String docRev, String fileName) {
		device.menu("action_accept");
		assertTrue(device.waitForActivity(DocAttachmentList.class, 5000));
		SyncManager.syncNow(device.current());
		// Title and revision are quoted with sqlEscapeString, so a title holding a quote still
		// forms a valid filter.
		assertTrue(device.waitFor(() -> "UPLOADED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state",
				"title=" + DatabaseUtils.sqlEscapeString(title) + " and doc_rev=" + DatabaseUtils.sqlEscapeString(docRev))), 30000));
		return serverCopy(title, docRev, fileName);
	}

	/** The server's copy of the file of the revision with the title. */
	private byte[] serverCopy(String title, String docRev, String fileName) {
		// Takes the first server row with this title and revision, and get() fails the test if
		// there is none. Its doc_no and doc_sheet locate the stored file.
		JsonObject stored = server.rows("mobile_document_revision").stream()
				.filter(row -> row.get("title").getAsString().equals(title) && row.get("doc_rev").getAsString().equals(docRev)).findFirst().get();
		return server.documentFile("CRM", stored.get("doc_no").getAsString(), stored.get("doc_sheet").getAsString(), docRev, fileName);
	}

	@Test
	public void anUploadFailsWhileTheServerIsStoppedAndIsRetriedOnceItRuns() throws Exception {
		File notes = attachToTheSecondCustomer("notes.txt", "Visit notes\n", "Notes");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(DocAttachmentList.class, 5000));
		device.settle(500);
		// Before any sync, the saved row is listed as pending upload.
		assertTrue(device.describe(), device.describe().contains(device.current().getString(R.string.PendingUpload)));
		// The port is kept so the server can restart at the address the device was activated with.
		int port = server.port();
		// the server stops after the sync that takes the row and before the upload it starts
		device.beforeStarting(DocumentSyncService.class, server::stop);
		SyncManager.syncNow(device.current());
		String notesRow = "title='Notes'";
		// Leaves and reopens the document list up to five times, until the revision shows
		// UPLOAD_FAILED, and then allows 5 more seconds.
		for (int opened = 0; opened < 5 && !"UPLOAD_FAILED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state", notesRow)); opened++) {
			device.settle(1500);
			device.back();
			device.click("button_documents");
			assertTrue(device.waitForActivity(DocAttachmentList.class, 5000));
		}
		assertTrue(device.waitFor(() -> "UPLOAD_FAILED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state", notesRow)), 5000));

		server.start(port);
		device.settle(500);
		// After the restart, the failed row offers Upload; clicking it retries, and the server's
		// copy then matches the file.
		Button upload = rowButton(0);
		assertEquals(device.current().getString(R.string.Upload), upload.getText().toString());
		upload.performClick();
		assertTrue(device.waitFor(() -> "UPLOADED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state", notesRow)), 20000));
		assertArrayEquals(Files.readAllBytes(notes.toPath()), serverCopy("Notes", "A1", "notes.txt"));
	}

	@Test
	public void aNewRevisionIsUploadedAsItsOwnRevisionAndReplacesTheOldOne() throws Exception {
		// The replacement file has the server document's name, so revision A2 is stored beside A1
		// under document 1000, sheet 1.
		File list = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pricelist.txt");
		list.getParentFile().mkdirs();
		Files.write(list.toPath(), "Conveyor belts: 125 EUR a metre\n".getBytes("UTF-8"));
		device.answerPickersWith(list);
		activateAndInitialize();
		openCustomersDocuments("C1000");
		// The first row's new-revision button opens the attach screen for the existing document,
		// so only the revision text and the file are filled in.
		list().getChildAt(0).findViewById(R.id.document_att_list_item_new_rev_button).performClick();
		assertTrue(device.waitForActivity(AttachDocument.class, 5000));
		device.click("attach_document_btn_file");
		device.type("attach_document__doc_rev_text", "New prices");
		saveAndUpload("Price list", "A2", "pricelist.txt");
		assertArrayEquals(Files.readAllBytes(list.toPath()), server.documentFile("CRM", "1000", "1", "A2", "pricelist.txt"));
		// Locally, A1 is marked TRUE in old_doc_rev_rec, while the server's A1 file keeps its
		// earlier price.
		assertEquals("TRUE", MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "old_doc_rev_rec", "doc_no='1000' and doc_rev='A1'"));
		assertEquals("Conveyor belts: 120 EUR a metre\n", new String(server.documentFile("CRM", "1000", "1", "A1", "pricelist.txt"), "UTF-8"));
	}

	@Test
	public void aPhotoFromTheCameraIsAttachedAndUploaded() throws Exception {
		// A solid blue 8 by 8 JPEG is written to a temporary file and handed to the camera picker.
		File photo = File.createTempFile("photo", ".jpg");
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		device.answerPickersWith(photo);
		activateAndInitialize();
		openCustomersDocuments("C1001");
		device.menu("action_new");
		assertTrue(device.waitForActivity(AttachDocument.class, 5000));
		device.click("attach_document_btn_camera");
		// The camera file is named IMG_…jpg, and that name locates the server's copy.
		String fileName = new File(((TextView) device.view("attach_document__file_path")).getText().toString()).getName();
		assertTrue(fileName, fileName.startsWith("IMG_") && fileName.endsWith(".jpg"));
		device.type("attach_document__doc_title", "Stand photo");
		// the server gets the photo compressed again as a JPEG
		byte[] uploaded = saveAndUpload("Stand photo", "A1", fileName);
		// Since a recompressed copy need not match byte for byte, it is decoded and checked by
		// width and by its centre pixel: blue above 240, and red and green below 16.
		Bitmap copy = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		assertEquals(8, copy.getWidth());
		int pixel = copy.getPixel(4, 4);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
	}

	@Test
	public void theFrameworksDocumentServiceChecksOutAFileThatItsNotificationOpensAndChecksItIn() throws Exception {
		activateAndInitialize();
		// OPERATION_CHECKOUT stores the file in the folder given by getDocPathForDocInfo. The file
		// is polled until it is non-empty, then compared with the server's file.
		IfsDocumentServiceAssistant.initiateDownload(device.current(), "CRM", "1000", "A1", "1", 1, "pricelist.txt", IfsDocumentService.OPERATION_CHECKOUT, false);
		File checkedOut = new File(IfsDocumentServiceAssistant.getDocPathForDocInfo("CRM", "1000", "A1", "1"), "pricelist.txt");
		assertTrue(device.waitFor(() -> checkedOut.length() > 0, 10000));
		assertArrayEquals(server.documentFile("CRM", "1000", "1", "A1", "pricelist.txt"), Files.readAllBytes(checkedOut.toPath()));
		// tapping the download's notification opens the file through DocumentNotificationResultHandler
		Notification done = shadowOf((NotificationManager) device.current().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.filter(n -> n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().equals(DocumentNotificationResultHandler.class.getName()))
				.findFirst().get();
		// The notification's PendingIntent is sent as a tap would. The handler must start an
		// outside ACTION_VIEW intent for the checked-out file, with both paths compared in
		// canonical form.
		done.contentIntent.send();
		assertTrue(device.waitFor(() -> !device.startedOutside().isEmpty(), 5000));
		Intent view = device.startedOutside().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(checkedOut.getCanonicalFile(), new File(view.getData().getPath()).getCanonicalFile());

		// The checked-out file is edited and checked in with the customer key
		// "CUSTOMER_ID=C1000^". The server's copy is then polled until it holds the new price.
		Files.write(checkedOut.toPath(), "Conveyor belts: 130 EUR a metre\n".getBytes("UTF-8"));
		IfsDocumentServiceAssistant.initiateUpload(device.current(), "CRM", "1000", "A1", "1", 1, "pricelist.txt", "CustomerInfo", "CUSTOMER_ID=C1000^", false);
		assertTrue(device.waitFor(() -> new String(server.documentFile("CRM", "1000", "1", "A1", "pricelist.txt")).contains("130 EUR"), 10000));
	}
}
