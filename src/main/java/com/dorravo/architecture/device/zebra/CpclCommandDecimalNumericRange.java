/*
 * Holds a decimal command parameter within a fixed range, starting at the default. It renders as
 * the name, a space, the value and CRLF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclCommandDecimalNumericRange
{
	private String command = "";
	private String name;
	private double lowestValue;
	private double highestValue;
	private double defaultValue;
	private double val;
	
	public CpclCommandDecimalNumericRange(String name, double lowestValue, double higestValue, double defaultValue)	    
	{
		this.name = name;
		this.lowestValue = lowestValue;
		this.highestValue = higestValue;
		this.defaultValue = defaultValue;
		this.val = this.defaultValue;
	}
	public double getVal() {
		return val;
	}
	public void setVal(double val) {
		// Out-of-range input is ignored and the old value kept; e.g. PAGE-WIDTH (0..65535, default
		// 576) given -5 stays 576 and prints "PAGE-WIDTH 576.0" plus CRLF.
		if (val >= lowestValue && val <= highestValue)
			this.val = val;
	}

	
	public String getCommand()
    {
        command = this.name + " " + this.getVal() + "\r\n";
        return command;
    }

}
