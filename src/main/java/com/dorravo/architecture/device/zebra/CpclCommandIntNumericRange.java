/*
 * Holds an integer command parameter within a fixed range, starting at the default. It renders as
 * the name, a space, the value and CRLF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclCommandIntNumericRange
{
	private String command = "";
	private String name;
	private int lowestValue;
	private int highestValue;
	private int defaultValue;
	private int val;
	
	public CpclCommandIntNumericRange(String name, int lowestValue, int higestValue, int defaultValue)	    
	{
		this.name = name;
		this.lowestValue = lowestValue;
		this.highestValue = higestValue;
		this.defaultValue = defaultValue;
		this.val = this.defaultValue;
	}
	public int getVal() {
		return val;
	}
	public void setVal(int val) {
		// Out-of-range input is ignored and the old value kept; e.g. SPEED (0..5, default 3) given
		// 9 stays 3 and prints "SPEED 3" plus CRLF.
		if (val >= lowestValue && val <= highestValue)
			this.val = val;
	}

	
	public String getCommand()
    {
        command = this.name + " " + this.getVal() + "\r\n";
        return command;
    }

}
