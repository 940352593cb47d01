/*
 * Builds a coordinate line that names only the axes that were set, with each setter marking its
 * own axis.
 */
package com.dorravo.architecture.device.zebra;

public class CpclSetCoordinateCommand
{
	private double x;
	public void setX(double value)
	{
		x = value;
		xCoordinateSpecified = true;
	}
	
	private boolean xCoordinateSpecified;

	private double y;
	public void setY(double value)
	{
		y = value;
		yCoordinateSpecified = true;
	}

	private boolean yCoordinateSpecified;
	
	/**
	 * The command string this class represents.
	 */
	private String command = "";

	public String getCommand()
	{
		// Setting only y to 5.5 gives "Y 5.5"; setting x to 10 and y to 20 gives "XY 10.0 20.0".
		// Each ends in CR LF, and setting neither leaves just a space.
		command = "";
		if (xCoordinateSpecified)
			command += "X";
		if (yCoordinateSpecified)
			command += "Y";

		command += " ";

		if (xCoordinateSpecified)
			command += x;
		
		if (yCoordinateSpecified)
		{
			if (xCoordinateSpecified)
				command += " ";

			command += y;
		}

		command += "\r\n";

		return command;
	}
	
}
