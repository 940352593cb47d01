/*
 * Builds the head of a TEXT line: the keyword with a 90, 180 or 270 suffix, then the font and
 * coordinate commands.
 */
package com.dorravo.architecture.device.zebra;

public class CpclTextCommand
{
	public CpclFont cFont = new CpclFont();
	public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();
	public CpclFieldOrientation fieldOrientation = new CpclFieldOrientation();
	public String text = "";
	public CpclCountField count = new CpclCountField();

	private String command = "";

	public String getCommand()
	{
		command = "TEXT";
		// Any orientation code other than these three, including 0, leaves plain "TEXT".
		if (fieldOrientation.orient == 90)
			command += "90";
		else if (fieldOrientation.orient == 180)
			command += "180";
		else if (fieldOrientation.orient == 270)
			command += "270";
		// Neither the text, CR LF nor the count field is added here; CpclTextItem appends them.
		command += " " + cFont.getCommand() + " " + coordinate.getCommand() ;
		
		return command;
	}
}
