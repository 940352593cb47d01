/*
 * Holds one shared string constant for use across the manager classes.
 */
package com.dorravo.architecture.managers;

public class MetrixManagerConstants
{ 
	public static final String METRIX_LAYOUT_ORIGINAL_VALUES = "MetrixLayoutOriginalValues";
}
