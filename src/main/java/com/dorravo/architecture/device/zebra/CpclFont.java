/*
 * Font name (default "7") and size, rendered as "name size"; with no size set this is "7 0".
 */
package com.dorravo.architecture.device.zebra;

public class CpclFont
{
	private String name = "7";
	private int size;
	
	public CpclFont()
	{
	
	}

    public String getName() { return name; }
    public void setName(String value) { name = value; }

    public int getSize() { return size; }
    public void setSize(int value) { size = value; }

    public String getCommand() { return  getName() + " " + getSize(); }
}
