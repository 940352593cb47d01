package com.draterio.fndmob.android.widget;

import android.app.Activity;
import android.view.View;

import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;

import java.util.Date;

public class MobileUIHelper {

	/** Opens the date-time dialog for the view and writes the picked value into it as UI text. */
	public static void showDateTimeDialog(final Activity activity, final int viewId, Date initialValue) {
		new DateTimePickerDialog(activity, DateTimePickerDialog.PickerType.DateTime, null, new DateTimePickerDialog.DialogResultCallback() {
			@Override
			public void onDateSelected(Date selectedDate) {
				View view = activity.findViewById(viewId);
				if (view != null)
					MetrixControlAssistant.setValue(view, MetrixDateTimeHelper.convertDateTimeFromDateToUI(selectedDate));
			}
		}).show(initialValue);
	}
}
