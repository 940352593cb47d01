package com.draterio.fndmob.android.touchapps.services;

/**
 * Class to be used to add parameters to URLQuery on GET request to server
 */
final  class URLParameter {
	  /**
	   * Package-private fields are read directly within this package. No validation or encoding
	   * happens here.
	   */
	  String name;
	  String value;

	  public URLParameter(String name, String value) {
		  this.name = name;
		  this.value = value;
	  }  
}
