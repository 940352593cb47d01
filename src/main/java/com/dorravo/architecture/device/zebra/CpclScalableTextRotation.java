/*
 * Renders an optional rotation line, where -1 means none.
 */
package com.dorravo.architecture.device.zebra;

public class CpclScalableTextRotation
{
	public int rotate = -1;
	
	/**
	 * The command string this class represents.
	 */
	private String command;

	public CpclScalableTextRotation()
	{
	}
	
	public CpclScalableTextRotation(int rotation)
	{
		this.rotate = rotation ;
	}
	
	public String getCommand()
	{
		// Only -1 counts as unset; 0 still emits "ROTATE 0" with CR LF.
		if (rotate == -1)
		{
			command = "";
		}
		else
		{
			command = "ROTATE " + rotate + "\r\n";
		}
		return command;
	}
}
