/*
 * Builds a scale-to-fit text line: "STF", or "VSTF" when the orientation is 90, then the font
 * name, the window width and height, the coordinate and the text, ended by CR LF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclScaleToFitTextItem
{
	// Orientation
	// Font
	// Size
	// Coordinate
	
	public CpclScalableFont cScalableFont = new CpclScalableFont();
	public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();
	public CpclFieldOrientation fieldOrientation = new CpclFieldOrientation();
	public double windowWidth;
	public double windowHeight;
	public String text = "";
	
	private String command = "";

	public CpclScaleToFitTextItem()
	{
		
	}
	
	public CpclScaleToFitTextItem(CpclScaleToFitTextOrientation orient, String fontName, double windowWidth, double windowHeight,
			double xCoordinate, double yCoordinate, String text)
	{
		// Stores the enum's degree code, 0 or 90, which getCommand compares against 90.
		fieldOrientation.orient = orient.getCode();
		cScalableFont.setName(fontName);
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
		coordinate.setX(xCoordinate);
		coordinate.setY(yCoordinate);
		this.text = text;
	}
	
	public String getCommand()
	{
		command = "";
		if (fieldOrientation.orient == 90)
			command += "V";
		command += "STF";
		// Only the font name is used here, not its point sizes; the window sizes are doubles, so
		// 200 prints as "200.0".
		command += " " + cScalableFont.getName() + " " + windowWidth + " " + windowHeight
				+ " " + coordinate.getCommand();
		command += " " + text + "\r\n";
		return command;
	}
	
}
