package com.draterio.crm.date_time.datepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a date in Android's own date picker dialog and hands it to its OnDateSetListener (the
 * month is 0-based).
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}

	public interface OnDateChangedListener {
		void onDateChanged();
	}

	private OnDateSetListener mListener;
	private int mYear, mMonth, mDay;
	private int mMinYear = 1900, mMaxYear = 2100;
	private boolean mVibrate;
	private boolean mCloseOnSingleTapDay;

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.mListener = listener;
		dialog.mYear = year;
		dialog.mMonth = month;
		dialog.mDay = day;
		dialog.mVibrate = vibrate;
		return dialog;
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		mListener = listener;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	public void setYearRange(int minYear, int maxYear) {
		mMinYear = minYear;
		mMaxYear = maxYear;
	}

	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
		mCloseOnSingleTapDay = closeOnSingleTapDay;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
		Calendar bound = Calendar.getInstance();
		bound.set(mMinYear, Calendar.JANUARY, 1, 0, 0, 0);
		dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
		bound.set(mMaxYear, Calendar.DECEMBER, 31, 23, 59, 59);
		dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (mListener != null)
			mListener.onDateSet(this, year, month, day);
	}
}
