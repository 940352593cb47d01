package com.draterio.crm.date_time.datepicker.date;

/**
 * Holds the day type that DatePickerController names.
 */
public class SimpleMonthAdapter {

	public static class CalendarDay {
		public int year;
		public int month;
		public int day;
	}
}
