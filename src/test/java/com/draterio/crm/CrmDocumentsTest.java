package com.draterio.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.draterio.crm.crmcompanion.CustomerPreview;
import com.draterio.crm.device.ActivatedDevice;
import com.draterio.crm.doc_man.AttachDocument;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.fndmob.android.services.SyncManager;
import com.google.gson.JsonObject;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class CrmDocumentsTest extends ActivatedDevice {

	private void openCustomersDocuments(String customerId) {
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("customer_id", customerId);
		device.current().startActivity(MetrixActivityHelper.createActivityIntent(device.current(), CustomerPreview.class, MetrixTransactionTypes.SELECT, keys));
		assertTrue(device.waitForActivity(CustomerPreview.class, 5000));
		device.click("button_documents");
		assertTrue(device.waitForActivity(DocAttachmentList.class, 5000));
		device.settle(500);
	}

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
		assertEquals(device.current().getString(R.string.Download), action.getText().toString());
		action.performClick();
		assertTrue(device.waitFor(() -> "DOWNLOADED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state", "doc_no='1000'")), 20000));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IFSDocuments/CRM_1000_A1_1/pricelist.txt");
		assertArrayEquals(server.documentFile("CRM", "1000", "1", "A1", "pricelist.txt"), Files.readAllBytes(file.toPath()));

		device.settle(500);
		action = rowButton(0);
		assertEquals(device.current().getString(R.string.View), action.getText().toString());
		action.performClick();
		Intent view = shadowOf(device.current()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void aFileAttachedToACustomerIsUploadedToTheServer() throws Exception {
		File quote = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quote.txt");
		quote.getParentFile().mkdirs();
		Files.write(quote.toPath(), "Quote: 40 metres of belt\n".getBytes("UTF-8"));
		device.answerPickersWith(quote);
		activateAndInitialize();
		openCustomersDocuments("C1001");
		device.menu("action_new");
		assertTrue(device.waitForActivity(AttachDocument.class, 5000));
		device.click("attach_document_btn_file");
		device.type("attach_document__doc_title", "Quote");
		device.menu("action_accept");
		assertTrue(device.waitForActivity(DocAttachmentList.class, 5000));
		assertEquals(1, MetrixDatabaseManager.getCount("mobile_document_revision", "title='Quote' and doc_line_state='REQUIRES_UPLOAD'"));
		SyncManager.syncNow(device.current());
		assertTrue(device.waitFor(() -> "UPLOADED".equals(MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "doc_line_state", "title='Quote'")), 30000));
		// the server numbered the new document
		JsonObject stored = server.rows("mobile_document_revision").stream().filter(row -> row.get("title").getAsString().equals("Quote")).findFirst().get();
		assertArrayEquals(Files.readAllBytes(quote.toPath()),
				server.documentFile("CRM", stored.get("doc_no").getAsString(), stored.get("doc_sheet").getAsString(), "A1", "quote.txt"));
	}
}
