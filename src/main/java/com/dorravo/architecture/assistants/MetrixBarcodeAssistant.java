package com.dorravo.architecture.assistants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.dorravo.architecture.utilities.MetrixBarcodeScanResult;

/**
 * Scans a barcode through a barcode-scanner app's SCAN intent.
 */
public class MetrixBarcodeAssistant {
	public static final int REQUEST_CODE = 0xC0DE;

	private final Activity activity;

	public MetrixBarcodeAssistant(Activity activity) {
		this.activity = activity;
	}

	public void initiateScan() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** The scan's result, or null when the result is not a scan or nothing was scanned. */
	public static MetrixBarcodeScanResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null)
			return null;
		String contents = intent.getStringExtra("SCAN_RESULT");
		return contents == null ? null : new MetrixBarcodeScanResult(contents);
	}
}
