/*
 * Builds one CPCL line-drawing command from a kind, two corner points and a line width. getCommand
 * writes the kind's name, then both corners, then the width, as one CRLF-ended line.
 */
package com.dorravo.architecture.device.zebra;

public class CpclDrawingItem
{
	
	/**
	 * Indexed by CpclDrawingType.getCode(): 0 is BOX, 1 is LINE and 2 is INVERSE-LINE.
	 */
	private static String[] drawingNames = new String[]{"BOX", "LINE", "INVERSE-LINE"};
	public CpclFieldCoordinate topLeftCoordinate = new CpclFieldCoordinate();
	public CpclFieldCoordinate bottomRightCoordinate = new CpclFieldCoordinate();
	public CpclDrawingType drawingType = CpclDrawingType.Line;
	public double width;
	
	private String getsDrawingType()
	{
		// Codes at or below Box's 0, or above the table length, are replaced by Box, and this
		// changes the field itself. Line (1) keeps "LINE", InverseLine (2) keeps "INVERSE-LINE",
		// and Box (0) also meets the first test and stays Box.
		if(drawingType.getCode() <= CpclDrawingType.Box.getCode() || drawingType.getCode() > drawingNames.length)
			drawingType = CpclDrawingType.Box;
		return drawingNames[drawingType.getCode()];
	}
	
	public CpclDrawingItem()
	{
		
	}


    public CpclDrawingItem(CpclDrawingType Type, double topLeftX, double topLeftY, double bottomRightX, double bottomRightY, double Width)
    {
        this.drawingType = Type;

        // setX and setY store only values above zero, so a corner given as 0 or a negative number
        // stays at the coordinate's default of 0.
        topLeftCoordinate.setX(topLeftX);
        topLeftCoordinate.setY(topLeftY);

        bottomRightCoordinate.setX(bottomRightX);
        bottomRightCoordinate.setY(bottomRightY);

        width = Width;
    }

    public CpclDrawingItem (CpclDrawingType Type, CpclFieldCoordinate topLeft, CpclFieldCoordinate bottomRight, double Width)
    {
        this.drawingType = Type;

        this.topLeftCoordinate.setX( topLeft.getX());
        this.topLeftCoordinate.setY( topLeft.getY());

        bottomRightCoordinate.setX( bottomRight.getX());
        bottomRightCoordinate.setY( bottomRight.getY());

        width = Width;
    }

    private String command;
    public String getCommand()
    {
        command = "";

        command += getsDrawingType() + " " + topLeftCoordinate.getCommand() + " " + bottomRightCoordinate.getCommand() + " " + width + "\r\n";

        return command;
    }
}
