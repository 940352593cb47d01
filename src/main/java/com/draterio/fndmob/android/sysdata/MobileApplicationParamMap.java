package com.draterio.fndmob.android.sysdata;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys for the map returned by getSystemParameters(). Values are always strings, so callers parse
 * any numbers themselves.
 */
public interface MobileApplicationParamMap {

	public static final String GPS_LOCATION_COMPARISON_TOLERANCE = "GPS_LOCATION_COMPARISON_TOLERANCE";
	public static final String GPS_LOCATION_COMPARISON_TOLERANCE_UOM = "GPS_LOCATION_COMPARISON_TOLERANCE_UOM";
	public static final String SYNC_TYPE_MOBILE = "SYNC_TYPE_MOBILE";

	/**
		Returns a concurrent hash map containing operating parameters for the mobile application.
	*/
	public ConcurrentHashMap<String, String> getSystemParameters();

}
