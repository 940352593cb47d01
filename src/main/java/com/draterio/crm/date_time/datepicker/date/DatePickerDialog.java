/*
 * Wraps the platform date picker dialog in a support DialogFragment. newInstance sets the start
 * date and listener on the fields. onCreateDialog builds the platform dialog from those fields,
 * restored from saved state after recreation, and limits it to the year range. The platform dialog
 * reports its choice to this fragment, which forwards it with itself as the dialog.
 */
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

	/**
	 * The listener is not part of the saved state; after the fragment is recreated it stays null,
	 * and picks are dropped until setOnDateSetListener is called again.
	 */
	private OnDateSetListener mListener;
	private int mYear, mMonth, mDay;
	private int mMinYear = 1900, mMaxYear = 2100;
	private boolean mVibrate;
	private boolean mCloseOnSingleTapDay;

	private static final String KEY_YEAR = "year";
	private static final String KEY_MONTH = "month";
	private static final String KEY_DAY = "day";
	private static final String KEY_MIN_YEAR = "min_year";
	private static final String KEY_MAX_YEAR = "max_year";
	private static final String KEY_VIBRATE = "vibrate";
	private static final String KEY_CLOSE_ON_SINGLE_TAP_DAY = "close_on_single_tap_day";

	/**
	 * Values go onto the fields, not into arguments, so only onSaveInstanceState carries them
	 * across recreation.
	 */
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

	/**
	 * Takes effect only if called before the dialog is created, since onCreateDialog reads the
	 * range once.
	 */
	public void setYearRange(int minYear, int maxYear) {
		mMinYear = minYear;
		mMaxYear = maxYear;
	}

	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
		mCloseOnSingleTapDay = closeOnSingleTapDay;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every field that onCreateDialog reads is saved, so a rotated dialog comes back with the
		// same date and range.
		outState.putInt(KEY_YEAR, mYear);
		outState.putInt(KEY_MONTH, mMonth);
		outState.putInt(KEY_DAY, mDay);
		outState.putInt(KEY_MIN_YEAR, mMinYear);
		outState.putInt(KEY_MAX_YEAR, mMaxYear);
		outState.putBoolean(KEY_VIBRATE, mVibrate);
		outState.putBoolean(KEY_CLOSE_ON_SINGLE_TAP_DAY, mCloseOnSingleTapDay);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Each read falls back to the current field, so a bundle missing a key leaves that
			// value unchanged.
			mYear = savedInstanceState.getInt(KEY_YEAR, mYear);
			mMonth = savedInstanceState.getInt(KEY_MONTH, mMonth);
			mDay = savedInstanceState.getInt(KEY_DAY, mDay);
			mMinYear = savedInstanceState.getInt(KEY_MIN_YEAR, mMinYear);
			mMaxYear = savedInstanceState.getInt(KEY_MAX_YEAR, mMaxYear);
			mVibrate = savedInstanceState.getBoolean(KEY_VIBRATE, mVibrate);
			mCloseOnSingleTapDay = savedInstanceState.getBoolean(KEY_CLOSE_ON_SINGLE_TAP_DAY, mCloseOnSingleTapDay);
		}
		// This fragment is the platform dialog's listener, which is how the pick reaches
		// onDateSet.
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
		Calendar bound = Calendar.getInstance();
		// The range runs from the first moment of mMinYear to the last second of mMaxYear; with
		// the defaults, 1 January 1900 to 31 December 2100.
		bound.set(mMinYear, Calendar.JANUARY, 1, 0, 0, 0);
		dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
		bound.set(mMaxYear, Calendar.DECEMBER, 31, 23, 59, 59);
		dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// With no listener set, a picked date is ignored.
		if (mListener != null)
			mListener.onDateSet(this, year, month, day);
	}
}
