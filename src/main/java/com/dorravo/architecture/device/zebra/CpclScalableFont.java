/*
 * Holds a scalable font's name and its width and height point sizes, and renders them as the
 * space-separated font part of a text command.
 */
package com.dorravo.architecture.device.zebra;

public class CpclScalableFont
{
	private String name = "";
	public String getName()
	{
		return name;
	}
	public void setName(String value)
	{
		name = value;
	}
	
	private int widthPointSize;
	public int getWidthPointSize()
	{
		return widthPointSize;
	}
	public void setWidthPointSize(int value)
	{
		widthPointSize = value;
	}
	
	private int heightPointSize;
	public int getHeightPointSize()
	{
		return heightPointSize;
	}
	public void setHeightPointSize(int value)
	{
		heightPointSize = value;
	}
	
	public String getCommand()
	{	
		// Name "F" with sizes 20 and 30 gives "F 20 30"; an unset font gives " 0 0", since the
		// name starts empty.
		return getName() + " " + getWidthPointSize() + " " + getHeightPointSize();
	}
}
