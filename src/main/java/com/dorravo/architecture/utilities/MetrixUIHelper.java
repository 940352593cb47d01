/*
 * Each helper object owns at most one loading dialog for its activity. showLoadingDialog always
 * dismisses the previous dialog first. The static error dialogs post to the UI thread, so worker
 * threads can call them directly.
 */
package com.dorravo.architecture.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The loading dialog of an activity and error dialogs shown from any thread.
 */
public class MetrixUIHelper {
	private final Activity activity;
	private ProgressDialog loadingDialog;

	public MetrixUIHelper(Activity activity) {
		this.activity = activity;
	}

	public void showLoadingDialog(String message) {
		// Dismissing first keeps a second call from leaving an earlier dialog on screen with no
		// reference to close it.
		dismissLoadingDialog();
		// The dialog is indeterminate and not cancelable, so only dismissLoadingDialog closes it.
		loadingDialog = ProgressDialog.show(activity, null, message, true, false);
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		// The field is cleared even when the dialog was already hidden, so the next show starts
		// fresh.
		loadingDialog = null;
	}

	public static void showErrorDialogOnGuiThread(Activity activity, String message) {
		showErrorDialogOnGuiThread(activity, null, message);
	}

	/** When the dialog is acknowledged, the intent (if any) is started and the activity finished. */
	public static void showErrorDialogOnGuiThread(final Activity activity, final Intent intent, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity can no longer show a dialog, so the message is dropped.
				if (activity.isFinishing())
					return;
				// Not cancelable, so OK is the only way out; with no intent, OK just closes the
				// dialog.
				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (intent != null) {
									activity.startActivity(intent);
									activity.finish();
								}
							}
						}).show();
			}
		});
	}
}
