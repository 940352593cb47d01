package com.draterio.crm.date_time.timepicker.time;

import android.content.Context;
import android.widget.TimePicker;

/**
 * The view a time is picked in.
 */
public class RadialPickerLayout extends TimePicker {

	public RadialPickerLayout(Context context) {
		super(context);
	}
}
