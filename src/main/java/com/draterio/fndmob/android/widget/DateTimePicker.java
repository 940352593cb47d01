/*
 * Finds its DatePicker, TimePicker, ViewSwitcher and button bar once the layout is inflated, and
 * wires the bar's buttons to switch pages. Callers then set and read the date and time through it;
 * the set and get calls need onFinishInflate to have run, since the pickers are null before that.
 */
package com.draterio.fndmob.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import java.util.Calendar;

/**
 * The date and time picking view of date_time_dialog: it reads and sets the DatePicker and the
 * TimePicker its layout holds.
 */
public class DateTimePicker extends LinearLayout {

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private ViewSwitcher mSwitcher;
	private ViewGroup mSwitchButtons;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Walks the tree depth first. The button bar is the first ViewGroup met that is neither this
	 * view, a picker nor the switcher, and the walk also enters the pickers' own children.
	 */
	private void findPickers(View view) {
		if (view instanceof DatePicker)
			mDatePicker = (DatePicker) view;
		else if (view instanceof TimePicker)
			mTimePicker = (TimePicker) view;
		else if (view instanceof ViewSwitcher)
			mSwitcher = (ViewSwitcher) view;
		else if (view instanceof ViewGroup && mSwitchButtons == null && view != this)
			mSwitchButtons = (ViewGroup) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findPickers(((ViewGroup) view).getChildAt(i));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The walk must wait for inflation: before it, the view has no children to find.
		findPickers(this);
		// The n-th button of the switch bar shows the n-th picker: the date, then the time.
		for (int i = 0; mSwitchButtons != null && i < mSwitchButtons.getChildCount(); i++) {
			// The index is copied into a final local so each listener keeps its own button's
			// number.
			final int child = i;
			mSwitchButtons.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Button 0 shows page 0 (the date) and button 1 page 1 (the time).
					mSwitcher.setDisplayedChild(child);
				}
			});
		}
	}

	public void setIs24HourView(boolean is24HourView) {
		mTimePicker.setIs24HourView(is24HourView);
	}

	public void updateDate(int year, int month, int day) {
		mDatePicker.updateDate(year, month, day);
	}

	public void updateTime(int hourOfDay, int minute) {
		// TimePicker's setHour and setMinute need API level 23 or later.
		mTimePicker.setHour(hourOfDay);
		mTimePicker.setMinute(minute);
	}

	/** YEAR, MONTH, DATE, HOUR_OF_DAY or MINUTE of the picked value. */
	public int get(int field) {
		switch (field) {
		case Calendar.YEAR:
			return mDatePicker.getYear();
		case Calendar.MONTH:
			// The month is zero-based, as in Calendar: January is 0.
			return mDatePicker.getMonth();
		case Calendar.DATE:
			return mDatePicker.getDayOfMonth();
		case Calendar.HOUR_OF_DAY:
			return mTimePicker.getHour();
		case Calendar.MINUTE:
			return mTimePicker.getMinute();
		default:
			// Any other field, such as SECOND, throws instead of returning a wrong value.
			throw new IllegalArgumentException("Unsupported field " + field);
		}
	}

	/** Back to now. */
	public void reset() {
		Calendar now = Calendar.getInstance();
		// DAY_OF_MONTH is the same field as DATE, and the month stays zero-based on both sides.
		updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}
}
