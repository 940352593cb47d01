/*
 * Wraps the platform time picker dialog in a support DialogFragment. newInstance stores the start
 * time and mode both on the fields and in arguments. onCreateDialog rebuilds them from the
 * arguments, finds a listener, and builds the platform dialog. The platform dialog reports back to
 * this fragment, which forwards the hour and minute.
 */
package com.draterio.crm.date_time.timepicker.time;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

/**
 * Picks a time in Android's own time picker dialog and hands it to its OnTimeSetListener.
 */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private OnTimeSetListener mListener;
	private int mHourOfDay, mMinute;
	private boolean mIs24HourMode;
	private boolean mVibrate;
	private boolean mCloseOnSingleTapMinute;

	public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode, boolean vibrate) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.mListener = listener;
		dialog.mHourOfDay = hourOfDay;
		dialog.mMinute = minute;
		dialog.mIs24HourMode = is24HourMode;
		dialog.mVibrate = vibrate;
		// Arguments outlive recreation of the fragment, so the start time and mode come back
		// without saved state.
		Bundle args = new Bundle();
		args.putInt("hour_of_day", hourOfDay);
		args.putInt("minute", minute);
		args.putBoolean("is_24_hour_mode", is24HourMode);
		args.putBoolean("vibrate", vibrate);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnTimeSetListener(OnTimeSetListener listener) {
		mListener = listener;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	public void setCloseOnSingleTapMinute(boolean closeOnSingleTapMinute) {
		mCloseOnSingleTapMinute = closeOnSingleTapMinute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// Each value falls back to the current field if its key is missing.
			mHourOfDay = args.getInt("hour_of_day", mHourOfDay);
			mMinute = args.getInt("minute", mMinute);
			mIs24HourMode = args.getBoolean("is_24_hour_mode", mIs24HourMode);
			mVibrate = args.getBoolean("vibrate", mVibrate);
		}
		// After recreation the listener field is null; a host activity that implements
		// OnTimeSetListener then takes its place.
		if (mListener == null && getActivity() instanceof OnTimeSetListener)
			mListener = (OnTimeSetListener) getActivity();
		return new android.app.TimePickerDialog(getActivity(), this, mHourOfDay, mMinute, mIs24HourMode);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The listener gets null as the view, so it must use only the hour and minute.
		if (mListener != null)
			mListener.onTimeSet(null, hourOfDay, minute);
	}
}
