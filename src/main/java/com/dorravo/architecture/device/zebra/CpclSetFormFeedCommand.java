/*
 * Builds a "SETFF" line from a maximum feed and a skip length.
 */
package com.dorravo.architecture.device.zebra;

public class CpclSetFormFeedCommand
{
	private double maxFeed;
	public double getMaxFeed()
	{
		return maxFeed;
	}

	public void setMaxFeed(double value)
	{
		// Negative values are ignored, and the previous value, 0 at first, is kept.
		if (value >= 0)
			maxFeed = value;
	}

	private double skipLength;
	public double getSkipLength()
	{
		return skipLength;
	}

	public void setSkipLength(double value)
	{
		if (value >= 0)
			skipLength = value;
	}

	public CpclSetFormFeedCommand()
	{

	}

	/**
	 * The command string this class represents.
	 */
	private String command = "";

	public String getCommand()
	{
		// The values are doubles, so 50 and 2 render as "SETFF 50.0 2.0" plus CR LF.
		command = "SETFF " + getMaxFeed() + " " + getSkipLength() + "\r\n";
		return command;
	}
}
