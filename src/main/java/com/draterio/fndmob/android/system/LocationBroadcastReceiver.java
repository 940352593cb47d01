/*
 * Saves the device's current location when a broadcast arrives, but only while the service session
 * is authenticated and the user's gps_enabled setting reads "true" in any letter case. Any failure
 * is logged to both LogManager and the Android log instead of escaping the receiver.
 */
package com.draterio.fndmob.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.User;

public class LocationBroadcastReceiver extends BroadcastReceiver {

   private static final String TAG = LocationBroadcastReceiver.class.getSimpleName();
   public static String CHECK_LOCATION_BRODCASTER = "CHECK_LOCATION_BRODCASTER";

   @Override
   public void onReceive(Context context, Intent intent) {
      try {
         // save location if user still online
         
         if(IfsServices.getSession()!=null && IfsServices.getSession().isAuthenticated())
         {
         String gps_enabled = User.getUser().get("gps_enabled");
         LogManager.getInstance().debug("LocationBroadcastReceiver:onReceive()");

         // A missing or empty setting skips the update, as does any value other than "true".
         if (!MetrixStringHelper.isNullOrEmpty(gps_enabled)) {
            if (gps_enabled.compareToIgnoreCase("true") == 0) 
               IfsLocationUtil.updateLocation(IfsLocationProvider.getCurrentLocation(), "Location");
         }
         }
      } catch (Exception e) {
         LogManager.getInstance().error(
               "LocationBroadcastReceiver:onReceive - Cannot save location because of "
                     + e.getMessage());
         Log.e(TAG, "onReceive(): " + "Cannot save location", e);
      }
   }
}
