package com.dorravo.architecture.device.zebra;

/**
 * Each used value starts a new line, with CRLF placed before the prefix.
 */
public class CpclBarcodeOptionalFieldLineTerminated<T> {
	private String prefix = "";
	private T val;
	private boolean used;
	
	public CpclBarcodeOptionalFieldLineTerminated(String prefix) {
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
	        // The line break comes before the value, so the caller has to end the last line
	        // itself.
	        if (used)
	        	_command = "\r\n" + prefix + " " + this.val;
	        else
	        	_command = "";  // unlike optional fields concatenated to barcode string - these need to be line terminated so we don't report anything about them if they aren't used
	    }
		catch(Exception e)
		{}
		
		return _command;
	}

}
