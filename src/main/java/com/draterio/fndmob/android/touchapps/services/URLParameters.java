package com.draterio.fndmob.android.touchapps.services;

import java.util.ArrayList;

/**
 * Keeps parameters in insertion order. Setting the same name twice adds a second entry rather than
 * replacing the first.
 */
public class URLParameters {
	  private ArrayList<URLParameter> urlParameters = new ArrayList<URLParameter>();

	  /**
	   * Sets a new URL Parameter to the URL query.
	   * @param name The name of the parameter
	   * @param value The value of the parameter
	   */
	  public final void setURLParameter(String name, String value) {
	    URLParameter param = new URLParameter(name, value);

	    if (urlParameters == null)
	      urlParameters = new ArrayList<URLParameter>();

	    urlParameters.add(param);
	  }
	  
	  /**
	   * Returns an ArrayList of the current url paramenters and their values
	   * @return An ArrayList for the parameters
	   */
	  public final ArrayList<URLParameter> getURLParameters() {
	    // Returns the live list, so caller changes affect this object.
	    return urlParameters;
	  }

	  public final void clearURLParameters() {
	    urlParameters.clear();
	  }

}
