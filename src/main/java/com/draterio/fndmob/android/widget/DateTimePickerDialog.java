/*
 * Builds and shows a dialog for picking a date, a time or both, then hands the chosen value to a
 * callback. The constructor creates one untitled Dialog, and every show() reuses it. Each show()
 * inflates a fresh layout, seeds the picker from the given date, wires the set, cancel and reset
 * buttons, and installs the layout as the dialog's content. For Date or Time only, the switch
 * buttons are hidden and the switcher stays on one child, and the set handler copies only the
 * matching calendar fields.
 */
package com.draterio.fndmob.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draterio.fndmob.android.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog {
	
	public static enum PickerType {DateTime, Date, Time};
	public interface DialogResultCallback {
		public void onDateSelected(Date selectedDate);
	}
	
	private final Context mContext;
	private final PickerType mType;
	private final String mTitle;
	private final DialogResultCallback mCallback;
	private final Dialog mDateTimeDialog;
	
	public DateTimePickerDialog(Context context, PickerType pickerType, String title, DialogResultCallback callback) {
		mContext = context;
		mTitle = title;
		mType = pickerType;
		mCallback = callback;
		mDateTimeDialog = new Dialog(context);
		// Window features must be requested before any content is set, so it is done once here
		// for every later show().
		mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public void show(Date initialValue) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final ViewGroup dateTimeDialogView = (ViewGroup) inflater.inflate(R.layout.date_time_dialog, null);
		if (mTitle != null) {
			TextView tv = ((TextView) dateTimeDialogView.findViewById(R.id.contentLabel));
			tv.setText(mTitle);
			tv.setVisibility(View.VISIBLE);
		}
		
		DateTimePicker picker = (DateTimePicker) dateTimeDialogView.findViewById(R.id.DateTimePicker);
		
		picker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		
		if (mType != PickerType.DateTime) {
			dateTimeDialogView.findViewById(R.id.ViewSwitchButtons).setVisibility(View.GONE);
			ViewSwitcher viewSwitcher = (ViewSwitcher) dateTimeDialogView.findViewById(R.id.DateTimePickerVS); 
			// Index 0 is used for Date and 1 for Time; reordering the switcher's children in the
			// layout would show the wrong picker.
			viewSwitcher.setDisplayedChild(mType == PickerType.Date ? 0 : 1);
		}

		Date date = initialValue == null ? new Date() : initialValue;
		
		// The date is split into fields in the default time zone, because the picker takes year,
		// zero-based month, day, hour and minute separately; seconds are not carried over.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		
		
		Button btnSetDateTime = ((Button) dateTimeDialogView.findViewById(R.id.SetDateTime));
		btnSetDateTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, 0, 1, 0, 0, 0); /* default date, changed if we also have a date picked */
				
				// The picker is found through the dialog, which works because setContentView has
				// run before any click can arrive.
				DateTimePicker picker = (DateTimePicker) mDateTimeDialog.findViewById(R.id.DateTimePicker);
				if (mType == PickerType.Date || mType == PickerType.DateTime) {
					c.set(Calendar.YEAR, picker.get(Calendar.YEAR));
					c.set(Calendar.MONTH, picker.get(Calendar.MONTH));
					c.set(Calendar.DATE, picker.get(Calendar.DATE));
				}
				// Example: for Time with 14:30 picked, only hour 14 and minute 30 are copied, and
				// the date fields keep the defaults set above.
				if (mType == PickerType.Time || mType == PickerType.DateTime) {
					c.set(Calendar.HOUR_OF_DAY, picker.get(Calendar.HOUR_OF_DAY));
					c.set(Calendar.MINUTE, picker.get(Calendar.MINUTE));
				}
				
				// The callback is called without a null check, so a non-null callback is needed
				// whenever the set button can be pressed.
				mCallback.onDateSelected(c.getTime());
				mDateTimeDialog.dismiss();
			}
		});
		
		dateTimeDialogView.findViewById(R.id.CancelDialog).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// cancel() closes the dialog without calling the result callback.
				mDateTimeDialog.cancel();
			}
		});
		
		dateTimeDialogView.findViewById(R.id.ResetDateTime).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DateTimePicker picker = (DateTimePicker) mDateTimeDialog.findViewById(R.id.DateTimePicker);
				picker.reset();
			}
		});
		
		mDateTimeDialog.setContentView(dateTimeDialogView);
		mDateTimeDialog.show();
		
		// Only in landscape is the window widened to full width; this is done after show() so the
		// size applies to the displayed window.
		if (this.mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mDateTimeDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
			        LayoutParams.WRAP_CONTENT);
		}

	}
	
}
