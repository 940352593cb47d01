/*
 * Collects the helpers the list and preview screens share: hiding the keyboard, shifting and
 * formatting dates, computing day boundaries from the current clock, opening the dialler, mail,
 * map and browser with a toast when no app handles the request, joining address parts, a
 * reversible three-digits-per-character encoding of activity numbers, sorting spinner entries and
 * checking a permission. Only hideSoftKeyboard and hasPermissions are static, so the other methods
 * need an instance, which each screen creates in onCreate. No method keeps state between calls.
 */
package com.draterio.crm.crmcompanion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.draterio.crm.R;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;

public class CrmCompanionUtils {
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // A focused view gives a window token, so the input method can close the keyboard
        // directly; with nothing focused there is no token, so the window is set to keep the soft
        // input hidden instead.
        if (activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        else
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Adds the default zone's offset at that instant, so a UTC wall time prints as the local wall
     * time; at an offset of +3600000 ms, 12:00 becomes 13:00. A null date gives null.
     */
    public Date convertUTCtoLocal(Date date) {
        if (date == null) return null;
        final TimeZone tz = TimeZone.getDefault();
        // Returns the time zone offset in milliseconds from UTC,
        // for that specific instant
        int offsetFromUTC = tz.getOffset(date.getTime());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // add the timezone offset (in milliseconds)
        cal.add(Calendar.MILLISECOND, offsetFromUTC);
        return cal.getTime();
    }

    public String formatTime(Date time, Context context) {
        // The pattern follows the device's 12 or 24 hour setting read through the context; a null
        // time gives null.
        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
        return time == null ? null : dateFormat.format(time);
    }

    //returns e.g. (01 Jan 2015)
    public String formatDate(Date fromDate) {
        // The pattern uses the default locale, so month names follow the device language, unlike
        // formatDateToCompare, which fixes English.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        return (fromDate == null ? null : dateFormat.format(fromDate));
    }

    //returns format based on device settings, comparable date e.g. (1/1/2015)
    public String formatDateToDeviceFormat(Date fromDate, Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return (fromDate == null ? null : dateFormat.format(fromDate));
    }

    //returns comparable date for dates e.g. (2015-01-01)
    public String formatDateToCompare(Date fromDate) {
        // Zero-padded year-month-day fields in a fixed locale make these strings sort in the same
        // order as the dates.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return (fromDate == null ? null : dateFormat.format(fromDate));
    }

    public Date truncateToNearest30Minutes(Date today) {
        Calendar date = Calendar.getInstance();
        date.setTime(today);

        int unroundedMinutes = date.get(Calendar.MINUTE);
        int mod = unroundedMinutes % 30;
        // Always moves forward to the next half-hour mark: 10:17 has mod 17 and gains 13 minutes
        // to reach 10:30, while 10:30 has mod 0 and gains 30 to reach 11:00. Seconds and
        // milliseconds are kept.
        date.add(Calendar.MINUTE, (30 - mod));

        return date.getTime();
    }

    public Date getStartOfDay() {
        Calendar date = Calendar.getInstance();

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);

        // Rebuilds today's date at 00:00:00, then clears milliseconds on the next line, because
        // this six-field set leaves MILLISECOND as it was.
        date.set(year, month, day, 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date.getTime();
    }

    public Date getEndOfDay() {
        Calendar date = Calendar.getInstance();
        // Stepping one day forward first makes the result midnight at the start of tomorrow, which
        // is the end of today.
        date.add(Calendar.DATE, 1);

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);

        date.set(year, month, day, 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date.getTime();
    }

    //returns after next 7 days
    public Date getEndOf7Days() {
        Calendar date = Calendar.getInstance();
        // Gives midnight seven days ahead; on the 3rd this is 00:00 on the 10th.
        date.add(Calendar.DATE, 7);

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);

        date.set(year, month, day, 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date.getTime();
    }

    public void openPhoneDialler(String phoneNo, Context context) {
        try {
            Intent my_callIntent = new Intent(Intent.ACTION_DIAL);
            //here the word 'tel' is important for making a call...
            my_callIntent.setData(Uri.parse("tel:" + phoneNo));
            context.startActivity(my_callIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "Call function not available ", Toast.LENGTH_LONG).show();
        }
    }

    public void openEmail(String mailAddress, Context context) {

        try {
            String addressTo = mailAddress;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("text/plain");

            String[] to = new String[1];
            to[0] = addressTo;
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);

            // A chooser lets the user pick the mail app. The single recipient goes into
            // EXTRA_EMAIL as a one-element array, the form that extra takes.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_chooser_title)));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    R.string.email_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void openMap(String address, Context context) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_VIEW);
            //'geo' is the prefix to use for a map location
            callIntent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    R.string.map_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

  /*
        Formats an address
  */
    public String formatAddress(String address1, String address2, String zipcode, String city, String country) {
        // Joins only the non-empty parts: address2 follows after a space and the rest after a
        // comma and space, so ("Main St 1", null, "12345", "Town", null) gives "Main St 1, 12345,
        // Town". With address1 empty and a zipcode set, the result starts with ", ".
        String address = "";

        if (!TextUtils.isEmpty(address1))
            address = address + address1;

        if (!TextUtils.isEmpty(address2))
            address = address + " " + address2;

        if (!TextUtils.isEmpty(zipcode))
            address = address + ", " + zipcode;

        if (!TextUtils.isEmpty(city))
            address = address + ", " + city;

        if (!TextUtils.isEmpty(country))
            address = address + ", " + country;
        return address;
    }

    public void openWebUrl(String url, Context context) {

        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "Unable to handle this request." +
                            "Please install a web browser", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    //This is for internal use in-between client and db. Not to be display in the ui
    public String activityNoToNumber(String act_Number) {
        //get bytes for the string
        byte[] bytes = EncodingUtils.getAsciiBytes(act_Number);
        // Each ASCII byte becomes three zero-padded decimal digits, so "A1" (65, 49) becomes
        // "065049"; NumberToActivityNo reverses this.
        String desired_no = "";

        //ensuring each value is represented in the three digit xxx format
        for (byte b : bytes) {
            if (b < 10) {
                desired_no += "00" + b;
            } else if (b < 100) {
                desired_no += "0" + b;
            } else
                desired_no += b;
        }
        return desired_no;
    }

    //This is for internal use in-between client and db. Not to be display in the ui
    public String NumberToActivityNo(String act_Number) {
        //add padding
        int check = (act_Number.length()) % 3;
        // Left-pads the string to a multiple of three, which restores leading zeros lost if it
        // passed through a number: "65049" becomes "065049" and decodes to "A1".
        if (check == 2) {
            act_Number = "0" + act_Number;
        } else if (check == 1) {
            act_Number = "00" + act_Number;
        }

        //one byte for every three digits
        byte[] my_Bytes = new byte[(act_Number.length()) / 3];

        //loop through each number
        int loop = 0;
        for (int i = 0; i < act_Number.length(); i += 3) {
            // Each triple must fit a signed byte (up to 127); otherwise parseByte throws
            // NumberFormatException out of this method.
            byte b = Byte.parseByte(act_Number.substring(i, i + 3));
            my_Bytes[loop] = b;
            loop = loop + 1;
        }
        // Decodes with the platform default charset, which gives back the original characters for
        // ASCII codes.
        String activity_no = new String(my_Bytes);

        return activity_no;
    }

    //sort dropdown alphabetically
    public ArrayList<SpinnerKeyValuePair> sortAlphabetical(ArrayList<SpinnerKeyValuePair> enumArray) {
        // Sorts the given list in place by spinnerKey, ignoring case, and returns that same list
        // object.
        Collections.sort(enumArray, new Comparator<SpinnerKeyValuePair>() {
            @Override
            public int compare(final SpinnerKeyValuePair lhs, SpinnerKeyValuePair rhs) {
                return lhs.spinnerKey.compareToIgnoreCase(rhs.spinnerKey);
            }
        });
        return enumArray;
    }

    public static boolean hasPermissions(Context ctx, String permission) {

        //check if this permission is granted or not
        int access_storage = ContextCompat.checkSelfPermission(ctx, permission);
        // CrmObjectPreview uses this for write storage before it shows the documents icon.
        return access_storage == PackageManager.PERMISSION_GRANTED;
    }
}
