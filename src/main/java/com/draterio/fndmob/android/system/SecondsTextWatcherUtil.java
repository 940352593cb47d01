/*
 * Turns stored date-time values into display strings that keep seconds. A database string is
 * parsed with the ISO 8601 form of the "date_time_format_with_seconds" format and then handed to
 * the Date overload. That overload formats in the device's default time zone. Null or empty input,
 * a null Date or an unparseable string all yield "".
 */
package com.draterio.fndmob.android.system;

import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SecondsTextWatcherUtil
{

    public static String convertDateTimeFromDBToUI(String value)
    {
        // Parse string from DB and create equivalent date time value with Seconds
        String s;
        if (MetrixStringHelper.isNullOrEmpty(value))
        {
            s = "";
        } else
        {
            Date dateTime;
            // Convert to Date Time object using DB format
            DateFormat sDTFormat = MetrixDateTimeHelper.getDateTimeFormat("date_time_format_with_seconds", MetrixDateTimeHelper.ISO8601.Yes);
            // A parse failure is logged and returns "" rather than throwing, so callers cannot
            // tell bad input from empty input.
            try
            {
                dateTime = sDTFormat.parse(value);
            } catch (Exception ex)
            {
                LogManager.getInstance().error(ex.getMessage());
                return "";
            }
            // Get the UI value in right format
            s = convertDateTimeFromDateToUI(dateTime);
        }
        return s;
    }

    public static String convertDateTimeFromDateToUI(Date dateValue)
    {
        String s;
        if (dateValue == null)
        {
            s = "";
        } else
        {
            Locale currentLocale = Locale.getDefault();
            // Get DateTime format with Seconds
            DateFormat cTFormat = MetrixDateTimeHelper.getDateTimeFormat("date_time_format_with_seconds");

            // The formatter takes the time zone of a default Calendar, so the output is in the
            // device's default zone.
            Calendar cal = Calendar.getInstance(currentLocale);
            TimeZone cTZ = cal.getTimeZone();
            cTFormat.setTimeZone(cTZ);
            s = cTFormat.format(dateValue);
        }
        return s;
    }

}
