/*
 * Holds one optional barcode parameter and its keyword prefix. getCommand returns the prefix, a
 * space and the value once setVal has been called, and an empty string before that.
 */
package com.dorravo.architecture.device.zebra;

public class CpclBarcodeOptionalField<T> {
	private String prefix = "";
	private T val;
	private boolean used;
	
	public CpclBarcodeOptionalField(String prefix) {
		this.prefix = prefix;
	}

	public T getVal() {
		return val;
	}

	public void setVal(T val) {
		this.val = val;
		this.used = true;
	}

	public String getCommand() {
		String _command = "";
		
		try
	    {
	        if (used)
	            _command = prefix + " " + this.val;
	    }
		catch(Exception e)
		{}
		
		return _command;
	}

}
