/*
 * Composes one scalable-text line: an optional rotation line, then "ST" with the font, coordinate
 * and text, ended by CR LF. The fields are public, so they may be set directly or through the
 * constructors before getCommand is called.
 */
package com.dorravo.architecture.device.zebra;

public class CpclScalableTextItem
{
	// Rotation
	// Font
	// Scalable Font (Width Point Size, Height Point Size)
	// Coordinate
	
	public CpclScalableFont cScalableFont = new CpclScalableFont();
	public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();
	/**
	 * -1 is the only rotation value for which no ROTATE line is emitted; the constructor that
	 * takes no rotation keeps it.
	 */
	public CpclScalableTextRotation rotation = new CpclScalableTextRotation(-1);
	public String text = "";
	
	private String command = "";

	public CpclScalableTextItem()
	{
		
	}
	
	public CpclScalableTextItem(int rotation, String fontName, int widthPointSize, int heightPointSize,
			double xCoordinate, double yCoordinate, String text)
	{
		this.rotation.rotate = rotation;
		cScalableFont.setName(fontName);
		cScalableFont.setWidthPointSize(widthPointSize);
		cScalableFont.setHeightPointSize(heightPointSize);
		coordinate.setX(xCoordinate);
		coordinate.setY(yCoordinate);
		this.text = text;
	}
	
	public CpclScalableTextItem(String fontName, int widthPointSize, int heightPointSize,
			double xCoordinate, double yCoordinate, String text)
	{
		cScalableFont.setName(fontName);
		cScalableFont.setWidthPointSize(widthPointSize);
		cScalableFont.setHeightPointSize(heightPointSize);
		coordinate.setX(xCoordinate);
		coordinate.setY(yCoordinate);
		this.text = text;
	}
	
	public String getCommand()
	{
		command = "";
		// When a rotation is present its text already ends in CR LF, so with rotation 90 the
		// result starts with "ROTATE 90" on its own line, followed by "ST F 10 12 ...".
		command = rotation.getCommand() + "ST";
		command += " " + cScalableFont.getCommand() + " " + coordinate.getCommand();
		// The text is appended as given and the line is closed with CR LF.
		command += " " + text + "\r\n";
		return command;
	}	
}
