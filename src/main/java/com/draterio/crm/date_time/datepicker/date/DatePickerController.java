/*
 * Interface for date picker parts to report year and day picks, read the current selection, year
 * limits and first weekday, register for date changes and request vibration feedback.
 */
package com.draterio.crm.date_time.datepicker.date;

interface DatePickerController {

    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    SimpleMonthAdapter.CalendarDay getSelectedDay();

    int getMinYear();

    int getMaxYear();

    int getFirstDayOfWeek();

    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    void tryVibrate();
}
