package com.draterio.fndmob.android.system;

import android.database.Cursor;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static utility class for retrieving client values from the database <-> client value pair table.
 */
public class IfsEnumeration {

	/**
     * Gets the spinner list (key -> value)
     * 
     * @param enumeration
     * @return
     */
    public static ArrayList<SpinnerKeyValuePair> getSpinnerList(String enumeration) {

        Cursor c = null;
        ArrayList<SpinnerKeyValuePair> enumArray = new ArrayList<SpinnerKeyValuePair>();

        try {
            // There is one row per enumeration. Both columns hold '^'-separated lists that are
            // matched by position. For example, db "A^B^C" with client "Alpha^Beta" gives the
            // pairs (Alpha, A) and (Beta, B); C is dropped because it has no client value.
            c = MetrixDatabaseManager.getRow("app_enumeration_values", new String[] {"db_value", "client_value"},
                  "enumeration = '" + escapeSqlLiteral(enumeration) + "'");

            // row found
            if (c != null && c.moveToFirst()) {

                String propDbVal = c.getString(0);
                String propClientVal = c.getString(1);

                if (propDbVal != null && propClientVal != null) {

                    // The caret is escaped because split takes a regex. Split also removes
                    // trailing empty entries.
                    String[] strEnumArrayDbVal = propDbVal.split("\\^");
                    String[] strEnumArrayClientVal = propClientVal.split("\\^");

                    if (null != strEnumArrayDbVal) {
                        for (int count = 0; count < strEnumArrayDbVal.length; count++) {
                            String dbVal = strEnumArrayDbVal[count];
                            if (strEnumArrayClientVal.length > count) {
                                String clientVal = strEnumArrayClientVal[count];
                                // The client value is passed first and the database value second.
                                enumArray.add(new SpinnerKeyValuePair(clientVal, dbVal));
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Errors are only logged. The caller gets the pairs collected so far, which may be
            // none, but never null.
            LogManager.getInstance().debug("Enum Value not being fetched - Error: " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return enumArray;
    }

    /**
     * Get the client value that corresponds to the specified database value.
     * If there is no corresponding client value the same value passed into
     * databaseValue will be returned.
     *
     * @param enumeration Name of the enumeration as specified in the application metadata.
     * @param databaseValue The value stored in the database
     * @return The corresponding client value or the same value that was passed in.
     * @throws Exception
     */
    public static String getClientValue(String enumeration, String databaseValue) throws Exception {

        Cursor c = null;

        try {
            c = MetrixDatabaseManager.getRow("app_enumeration_values", new String[] {"db_value", "client_value"},
                    "enumeration = '" + escapeSqlLiteral(enumeration) + "'");

            // row found
            if (c != null && c.moveToFirst()) {

                String propDbVal = c.getString(0);
                String propClientVal = c.getString(1);

                if (propDbVal != null && propClientVal != null) {

                    String[] strEnumArrayDbVal = propDbVal.split("\\^");
                    String[] strEnumArrayClientVal = propClientVal.split("\\^");

                    if (null != strEnumArrayDbVal) {
                        for (int count = 0; count < strEnumArrayDbVal.length; count++) {
                            String dbVal = strEnumArrayDbVal[count];
                            // The first position whose database value matches wins. The match is
                            // case-sensitive.
                            if (dbVal != null && dbVal.equals(databaseValue) && strEnumArrayClientVal.length > count) {
                                return strEnumArrayClientVal[count];
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            LogManager.getInstance().debug("Get client value failed - Error: " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        // This is reached when there is no row, no match or an error. A null databaseValue always
        // ends here and returns null.
        return databaseValue;

    }
    
    public static ArrayList<SpinnerKeyValuePair> getSpinnerListAlphabetical(String enumeration) {
    	ArrayList<SpinnerKeyValuePair> enumArray = getSpinnerList(enumeration);
    	
    	Collections.sort(enumArray, new Comparator<SpinnerKeyValuePair>() {
    	    @Override
    	    public int compare(SpinnerKeyValuePair o1, SpinnerKeyValuePair o2) {
    	        // Sorts case-insensitively. Collections.sort is stable, so entries that are equal
    	        // ignoring case keep their stored order.
    	        return o1.spinnerValue.compareToIgnoreCase(o2.spinnerValue);
    	    }

    	});
    	
    	return enumArray;
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien. A null name stays null and is concatenated as the
        // text null.
        return value == null ? null : value.replace("'", "''");
    }

}
