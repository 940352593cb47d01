package com.dorravo.architecture.utilities;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between the database's date texts (ISO 8601), Date and the texts the UI shows. The
 * format keys are date_format, time_format, date_time_format and date_time_format_with_seconds.
 */
public class MetrixDateTimeHelper {

	public static final String DATE_FORMAT = "date_format";
	public static final String TIME_FORMAT = "time_format";
	public static final String DATE_TIME_FORMAT = "date_time_format";
	public static final String DATE_TIME_FORMAT_WITH_SECONDS = "date_time_format_with_seconds";

	/** Yes: the database's ISO 8601 form; No: the form the UI shows. */
	public enum ISO8601 {
		Yes, No
	}

	private static String pattern(String formatKey, ISO8601 iso) {
		boolean db = iso == ISO8601.Yes;
		if (TIME_FORMAT.equals(formatKey))
			return "HH:mm";
		if (DATE_TIME_FORMAT.equals(formatKey))
			return db ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd HH:mm";
		if (DATE_TIME_FORMAT_WITH_SECONDS.equals(formatKey))
			return db ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
		return "yyyy-MM-dd";
	}

	public static DateFormat getDateTimeFormat(String formatKey) {
		return getDateTimeFormat(formatKey, ISO8601.No);
	}

	public static DateFormat getDateTimeFormat(String formatKey, ISO8601 iso) {
		SimpleDateFormat format = new SimpleDateFormat(pattern(formatKey, iso), Locale.US);
		format.setLenient(false);
		return format;
	}

	/** Now, as database text when iso is true, else as UI text. */
	public static String getCurrentDate(String formatKey, boolean iso) {
		return getDateTimeFormat(formatKey, iso ? ISO8601.Yes : ISO8601.No).format(new Date());
	}

	public static Calendar getDate(String formatKey, String value) {
		return getDate(formatKey, value, ISO8601.No);
	}

	/** null when the text does not match the format. */
	public static Calendar getDate(String formatKey, String value, ISO8601 iso) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(getDateTimeFormat(formatKey, iso).parse(value));
			return calendar;
		} catch (Exception e) {
			return null;
		}
	}

	private static String formatKeyOf(String value, boolean db) {
		String time = db ? (value.contains("T") ? value.substring(value.indexOf('T') + 1) : null)
				: (value.contains(" ") ? value.substring(value.indexOf(' ') + 1) : null);
		if (time == null)
			return value.contains(":") ? TIME_FORMAT : DATE_FORMAT;
		return time.split(":").length == 3 ? DATE_TIME_FORMAT_WITH_SECONDS : DATE_TIME_FORMAT;
	}

	private static Date parse(String value, boolean db, TimeZone zone) {
		if (MetrixStringHelper.isNullOrEmpty(value))
			return null;
		DateFormat format = getDateTimeFormat(formatKeyOf(value, db), db ? ISO8601.Yes : ISO8601.No);
		if (zone != null)
			format.setTimeZone(zone);
		try {
			return format.parse(value);
		} catch (Exception e) {
			LogManager.getInstance().error(e.getMessage());
			return null;
		}
	}

	public static Date convertDateTimeFromDBToDate(String value) {
		return parse(value, true, null);
	}

	/** The database text is read as a time in the given zone. */
	public static Date convertDateTimeFromDBToDate(String value, TimeZone zone) {
		return parse(value, true, zone);
	}

	public static Date convertDateTimeFromUIToDate(String value) {
		return parse(value, false, null);
	}

	public static String convertDateTimeFromDateToUI(Date value) {
		return convertDateTimeFromDateToUI(value, DATE_TIME_FORMAT);
	}

	public static String convertDateTimeFromDateToUI(Date value, String formatKey) {
		return value == null ? "" : getDateTimeFormat(formatKey).format(value);
	}

	/** The formatter decides the UI form; without one the value's own form is kept. */
	public static String convertDateTimeFromDBToUI(String value, Format formatter) {
		return convertDateTimeFromDBToUI(value, formatter, null);
	}

	public static String convertDateTimeFromDBToUI(String value, Format formatter, TimeZone zone) {
		Date date = parse(value, true, zone);
		if (date == null)
			return value == null ? "" : value;
		return formatter != null ? formatter.format(date)
				: getDateTimeFormat(formatKeyOf(value, true)).format(date);
	}

	/** The UI text, a local time, as database text in the given zone. */
	public static String convertDateTimeFromUIToDB(String value, TimeZone zone) {
		Date date = parse(value, false, null);
		if (date == null)
			return "";
		DateFormat format = getDateTimeFormat(formatKeyOf(value, false), ISO8601.Yes);
		if (zone != null)
			format.setTimeZone(zone);
		return format.format(date);
	}

	/** The value as UI text with the given number of trailing time fields dropped. */
	public static String getDateTimeStringByRemoveSpecifiedDateTimeParts(Date value, String formatKey, int parts) {
		String pattern = ((SimpleDateFormat) getDateTimeFormat(formatKey)).toPattern();
		for (int i = 0; i < parts && pattern.lastIndexOf(':') > 0; i++)
			pattern = pattern.substring(0, pattern.lastIndexOf(':'));
		return new SimpleDateFormat(pattern, Locale.US).format(value);
	}

	/** The fields as UI text; month is 0-based as in Calendar. */
	public static String formatDate(String formatKey, int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, second);
		return getDateTimeFormat(formatKey).format(calendar.getTime());
	}
}
