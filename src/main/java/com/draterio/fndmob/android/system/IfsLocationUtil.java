/*
 * Saves the device's current position as an insert update message named MobileDeviceLocation,
 * gated on the active user's gps_enabled setting. The string-only overload checks that setting,
 * reads the position from IfsLocationProvider.getCurrentLocation and hands it to the Location
 * overload, which fills in and saves the message. The deprecated Activity overload ignores its
 * activity and gives the same result. Every path returns false instead of throwing when the
 * setting is off, no location is available, or an exception occurs.
 */
package com.draterio.fndmob.android.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;

import com.dorravo.architecture.metadata.MetrixUpdateMessage;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.User;

import java.util.TimeZone;

/**
 * Static utility class that saves the device location as an update message.
 * 
 * The location is taken from {@link IfsLocationProvider}.
 */
@SuppressLint("ParserError")
public class IfsLocationUtil {

    /**
     * @param context
     * @param information
     */
    @Deprecated
    public static boolean updateLocation(Activity context, String information) {

    	return updateLocation(information);
    }
    
    public static boolean updateLocation(String information) {

        boolean isSuccess = false;

        // Fetch Active User & ISLocationEnable check.
        try {
        	            
            String gpsEnable = User.getUser().get("gps_enabled");
            // Only "true" in any letter case enables saving; null, empty or any other text such as
            // "1" takes the else branch and returns false.
            if ((!MetrixStringHelper.isNullOrEmpty(gpsEnable)) && (gpsEnable.compareToIgnoreCase("true") == 0)) {

                LogManager.getInstance().debug("IfsLocationUtil.updateLocation: GPS Enable = " + gpsEnable);

                // Null when the provider service is not bound or lacks location permission; the
                // Location overload then returns false.
                Location currentLocation = IfsLocationProvider.getCurrentLocation();

                isSuccess = updateLocation(currentLocation, information);

            } else {

                LogManager.getInstance().debug("IfsLocationUtil.updateLocation not success - GPS Not Enable for this app user");
            }

        } catch (Exception ex) {
            LogManager.getInstance().error(ex);
            LogManager.getInstance().debug("IfsLocationUtil.updateLocation not success - Error: " + ex.getMessage());
        }

        return isSuccess;

    }

    /**
     * This will save the location (update the DB). It will also take information, to identify any specific context where is being fired.
     * 
     * @param currentLocation
     * @param information
     * @return
     */
    public static boolean updateLocation(Location currentLocation, String information) {

        // Starts true so that only the null-location branch and the catch clear it; a save that
        // returns without throwing leaves the result true.
        boolean isSuccess = true;

        try {

            if (currentLocation != null) {

                // Create Web Service Msg.
                MetrixUpdateMessage updateMessage = new MetrixUpdateMessage("MobileDeviceLocation", "Mobile Device Location",
                        MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Insert);

                updateMessage.values.put("latitude", String.valueOf(currentLocation.getLatitude()));
                updateMessage.values.put("longitude", String.valueOf(currentLocation.getLongitude()));
                
                // Passing false asks for the standard-time short name, so the zone label does not
                // change with daylight saving.
                updateMessage.values.put("time_zone", TimeZone.getTimeZone(TimeZone.getDefault().getID()).getDisplayName(false, TimeZone.SHORT));
                // The read date is the moment of saving, not the time the fix was taken, since
                // currentLocation.getTime() is not used.
                updateMessage.values.put("read_date", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true));
                updateMessage.values.put("info", information);
 
                // Save the message to the DB
                LogManager.getInstance().debug(
                        "IfsLocationUtil.updateLocation: New Location (" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + ")");
                updateMessage.save();

                
            } else {
                isSuccess = false;
                LogManager.getInstance().debug("IfsLocationUtil.updateLocation not success - GetLastKnownLocation: Network Provider returns null");
            }

            
            
            } catch (Exception ex) {
            LogManager.getInstance().error(ex);
            LogManager.getInstance().debug("IfsLocationUtil.updateLocation not success - Error: " + ex.getMessage());
            isSuccess = false;
        }

        return isSuccess;
    }

    
}
