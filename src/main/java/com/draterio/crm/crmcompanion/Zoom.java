package com.draterio.crm.crmcompanion;

/**
 * Static fields shared across activities; keyValues holds two key values.
 */
public class Zoom {
    /*A temporary placeholder to keep the name of the last activity not to be updated */
    public static Class lastActivity = null;
    /* Key values of the current relation */
    public static String[] keyValues = new String[2];
}
