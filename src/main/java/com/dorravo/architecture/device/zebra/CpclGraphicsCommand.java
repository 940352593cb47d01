/*
 * Base for graphics commands, which renders the command header from orientation, type, size and
 * position. SetGraphicsParams fills these fields and must be called before getCommand. The image
 * bytes are not part of this header: CpclLabel writes GraphicsSource directly after it.
 */
package com.dorravo.architecture.device.zebra;

public class CpclGraphicsCommand
{
	public CpclFieldCoordinate Coordinate = new CpclFieldCoordinate();

    public CpclFieldOrientation FieldOrientation = new CpclFieldOrientation();

    public CpclGraphicsType GraphicsType;

    public CpclPrintDataSourceItem GraphicsSource = new CpclPrintDataSourceItem();

    public double Width;
    public double Height;

    public CpclGraphicsCommand()
    {
    	
    }

    private String _Command = "";
    public String getCommand()
    {
        _Command = "";

        // A 90-degree orientation prefixes "V", giving "VEG" or "VCG", and any other value adds no
        // prefix.
        if (FieldOrientation.orient == (int)CpclGraphicsOrientation._90_Degrees.getCode())            _Command += "V";

        // Any type other than Compressed, including a null type, produces "EG".
        if (GraphicsType == CpclGraphicsType.Compressed)
            _Command += "CG";
        else
            _Command += "EG";

        // The trailing space lets the data follow on the same line. For example, width 10, height
        // 20 at (30,40), unrotated and expanded, gives "EG 10.0 20.0 30.0 40.0 ".
        _Command += " " + Width + " " + Height + " " + Coordinate.getCommand() + " ";

        return _Command;

    }

    public void SetGraphicsParams(CpclGraphicsOrientation orientation, CpclGraphicsType graphicsType, double width, double height, CpclFieldCoordinate coordinate)
    {
        FieldOrientation.orient = (int)orientation.getCode();

        GraphicsType = graphicsType;

        Width = width;
        Height = height;

        // Replaces the default coordinate with the caller's object, so the two share state.
        Coordinate = coordinate;

    }
    
    public void SetGraphicsParams(CpclGraphicsOrientation orientation, CpclGraphicsType graphicsType, double width, double height, double xCoord, double yCoord)
    {
        FieldOrientation.orient = (int)orientation.getCode();

        GraphicsType = graphicsType;

        Width = width;
        Height = height;

        // setX and setY ignore values of 0 or below, so those keep the previous coordinate.
        Coordinate.setX(xCoord);
        Coordinate.setY(yCoord);

    }

}
