/*
 * Converts date values between database strings, Date objects and display text, building on the
 * inherited helper. convertDateTimeFromDBToDate chooses a format key by inspecting the time part
 * of a value and parses with it. formatDate unpacks a Date's fields into the base formatter.
 * formatDatePeriod joins two database values into one "start -- end" string. Every method is
 * static and no state is shared.
 */
package com.draterio.fndmob.android.system;

import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeHelper extends MetrixDateTimeHelper {
	
	//@TODO infers language is first and country is second - can be misleading

	private static String getLanguage(String locale) {
		// Returns the text before the first hyphen, so "en-US" yields "en"; a null value, an empty
		// value or one without a hyphen yields an empty string.
		if (MetrixStringHelper.isNullOrEmpty(locale) || !locale.contains("-"))
			return "";
		else
			return locale.split("-")[0];
	}
	
	private static String getCountry(String locale) {
		// Returns the second hyphen-separated piece, so "en-US" yields "US".
		if (MetrixStringHelper.isNullOrEmpty(locale) || !locale.contains("-"))
			return "";
		else
			return locale.split("-")[1];
	}

	public static Date convertDateTimeFromDBToDate(String value) {
		Date date = null;

		if (!MetrixStringHelper.isNullOrEmpty(value)) {
			String dateTimeType = "date_format";
			// A value with no "T" keeps the plain "date_format" key.
			String[] dtPieces = value.split("T");
			if (dtPieces != null && dtPieces.length > 1) {
				String delimiter = ":";
				String timePart = dtPieces[1];
				// split takes a regular expression, so the dot is escaped. When a dot is present,
				// the fractional part after it is dropped before the time is split on colons.
				if (dtPieces[1].contains("."))
					timePart = dtPieces[1].split("\\.")[0];
				String[] dtp = timePart.split(delimiter);
				// "10:15:30.000" is cut to "10:15:30", gives three pieces and selects the seconds
				// format, while "10:15" gives two pieces and selects "date_time_format".
				if (dtp != null && dtp.length == 3)
					dateTimeType = "date_time_format_with_seconds";
				else
					dateTimeType = "date_time_format";
			}
			DateFormat serverDateFormat = getDateTimeFormat(dateTimeType, MetrixDateTimeHelper.ISO8601.Yes);
			try {
				// If parsing fails, the message is logged and null is returned.
				date = serverDateFormat.parse(value);
			} catch (Exception ex) {
				LogManager.getInstance().error(ex.getMessage());
			}
		}
		return date;
	}

	public static String convertDateTimeFromDateToUI(Date dateValue) {
		return MetrixDateTimeHelper.convertDateTimeFromDateToUI(dateValue);
	}
	public static Date convertDateTimeFromUIToDate(String value) {
		return MetrixDateTimeHelper.convertDateTimeFromUIToDate(value);
	}

	public static String formatDate(String dateTimeFormat, Date dateValue) {
		String retVal = "";
		// getYear counts from 1900, so 1900 is added back, while the zero-based month is passed
		// unchanged; a null date yields an empty string.
		if (dateValue != null)
			return 
				MetrixDateTimeHelper.formatDate(dateTimeFormat, dateValue.getYear() + 1900, dateValue.getMonth(), dateValue.getDate(),
						dateValue.getHours(), dateValue.getMinutes(), dateValue.getSeconds());

			return retVal;
	}

	public static String formatDatePeriod(String sDbStartDate, String sDbEndDate) {
		String formattedscheduledStartDate = "";
		String formattedscheduledEndDate = "";
		String scheduledStartEndDateTime = "";

		Date schedStartDate = MetrixDateTimeHelper.convertDateTimeFromDBToDate(sDbStartDate);
		Date schedEndDate = MetrixDateTimeHelper.convertDateTimeFromDBToDate(sDbEndDate);

		if (schedStartDate != null) {
			formattedscheduledStartDate = MetrixDateTimeHelper.getDateTimeStringByRemoveSpecifiedDateTimeParts(schedStartDate, "date_time_format", 1);
		}

		if (schedEndDate != null) {
			formattedscheduledEndDate = MetrixDateTimeHelper.getDateTimeStringByRemoveSpecifiedDateTimeParts(schedEndDate, "date_time_format", 1);
		}

		// If neither date could be converted and formatted, the result stays empty.
		if (!MetrixStringHelper.isNullOrEmpty(formattedscheduledStartDate) || !MetrixStringHelper.isNullOrEmpty(formattedscheduledEndDate)) {
			int spaceLength;

			// The padding width comes from whichever side is present, so a 14-character start with
			// no end becomes the start, " -- ", then 14 spaces.
			if (!MetrixStringHelper.isNullOrEmpty(formattedscheduledStartDate))
				spaceLength = formattedscheduledStartDate.length();
			else
				spaceLength = formattedscheduledEndDate.length();

			// pad a missing date with spaces so both sides line up
			if (MetrixStringHelper.isNullOrEmpty(formattedscheduledStartDate))
				formattedscheduledStartDate = new String(new char[spaceLength]).replace('\0', ' ');

			if (MetrixStringHelper.isNullOrEmpty(formattedscheduledEndDate))
				formattedscheduledEndDate = new String(new char[spaceLength]).replace('\0', ' ');

			scheduledStartEndDateTime = formattedscheduledStartDate + " -- " + formattedscheduledEndDate;
		}
		return scheduledStartEndDateTime;
	}
	
}
