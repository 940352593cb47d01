/*
 * Caches, per activity name, whether the mobile client is granted access, read from the
 * mobile_client_security table and reused until cleared. Callers get the single instance through
 * getInstance; isActivityAuthorized or getSecurityList then triggers a lazy load on first use.
 * clear only drops the loaded flag, so the next query reloads the table.
 */
package com.draterio.fndmob.android.system;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.LogManager;

import java.util.TreeMap;

public class IfsMobileSecurity {
   
   private static String tag = "MobileClientSecurity";
   private static String systemActivity = "ManageDeviceApp";
   
   private static String table = "mobile_client_security";
   
   private static String app = "app_name";
   private static String activity = "activity";
   private static String granted ="granted";
   private static String required = "required";
   
	@SuppressLint("ParserError")
	private static IfsMobileSecurity mobileSecurity = null; 

   /**
    * Keys compare case-insensitively, so "Home" and "home" share one entry.
    */
   private TreeMap<String, Boolean> actSecurityData = new TreeMap<String,Boolean>(String.CASE_INSENSITIVE_ORDER);
   private boolean initialized = false;
   
   private IfsMobileSecurity() {}

   private void load() { 
   
      if (!initialized) {
         Cursor cursor = null;
         try {            
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(activity).append(",");
               sql.append(granted).append(" ");;
            sql.append("from").append(" ");
               sql.append(table).append(" ");
            // The ManageDeviceApp row is left out of the cache, so it never appears in the list or
            // counts as authorized here.
            sql.append("where ").append(activity).append(" <> '").append(systemActivity).append("' ");
            sql.append("order by ").append(activity);
            
            
            cursor = MetrixDatabaseManager.rawQuery(sql.toString(), null);
               actSecurityData.clear();

               if ((cursor != null) && cursor.moveToFirst()) {
                  while(!cursor.isAfterLast()) {
                     String activity = cursor.getString(0);
                     // Only the text "true", in any letter case, gives true; any other value maps
                     // to false.
                     Boolean isGranted = Boolean.valueOf(cursor.getString(1).toLowerCase());
                      // Rows arrive ordered by activity, so when several rows map to the same
                      // case-insensitive name, only the first one read is kept.
                      if (!actSecurityData.containsKey(activity)) {
                        actSecurityData.put(activity, isGranted);
                     } 
                     cursor.moveToNext();
                  }
               }
            
            spool();
            initialized = true;
            
         } catch (Exception e) {
            LogManager.getInstance().error(e);
            // Leaving the flag false makes the next call run the query again; entries read before
            // the failure stay in the map until then.
            initialized = false;
         } finally {
            if (cursor != null)
               cursor.close();
         }
     }
   }
   
   
   private void spool() {
      LogManager.getInstance().debug("List Ifs Application Security:");
      for (String actKey : actSecurityData.keySet()) {
         LogManager.getInstance().debug("      Activity : " + actKey + " Granted: "+ actSecurityData.get(actKey));
      }
   }
   
   
   public static IfsMobileSecurity getInstance() {
	  if (mobileSecurity == null)
		  mobileSecurity = new IfsMobileSecurity();
      return mobileSecurity;
   }
   

   /**
    * Names absent from the cache, including the excluded system activity, return false.
    */
   public boolean isActivityAuthorized (String ifsActivityName) {
	   mobileSecurity.load();
      Boolean returnValue = false;
      
      if (actSecurityData.containsKey(ifsActivityName))  
    	  returnValue = actSecurityData.get(ifsActivityName);
      
      return returnValue;
   }
   
   /**
    * Returns the cache map itself, not a copy, so a reload after clear changes what the caller
    * already holds.
    */
   public TreeMap<String, Boolean>  getSecurityList(){
	   mobileSecurity.load();
       return actSecurityData;
   }

   /**
    * Keeps the cached entries; they are cleared and refilled on the next load.
    */
   public void clear() {
      initialized = false;
   }

}
