/*
 * Builds and at once shows, on the given activity, a dialog with a title, a message and two
 * buttons; each listener runs when its button is pressed.
 */
package com.dorravo.architecture.assistants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MetrixDialogAssistant {

	public static void showAlertDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positive,
			String negativeText, DialogInterface.OnClickListener negative, Activity activity) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(positiveText, positive)
				.setNegativeButton(negativeText, negative).show();
	}
}
