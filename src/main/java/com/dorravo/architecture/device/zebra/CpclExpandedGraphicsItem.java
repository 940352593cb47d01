/*
 * A graphics command fixed to the Expanded type. Each constructor sets orientation, size and
 * position through the inherited SetGraphicsParams, then stores the image data in GraphicsSource
 * as either bytes or a string. CpclLabel.add queues this header, then GraphicsSource, then "\r\n",
 * so convertToBytes writes the EG header immediately followed by the raw data.
 */
package com.dorravo.architecture.device.zebra;

public class CpclExpandedGraphicsItem
    extends CpclGraphicsCommand
{
    public CpclExpandedGraphicsItem()
    {
    }

    public CpclExpandedGraphicsItem(CpclGraphicsOrientation fieldOrientation, double width, double height, CpclFieldCoordinate coordinate, byte[] source)
    {
        // This overload stores the passed coordinate object itself, so later changes to that
        // object move this item.
        SetGraphicsParams(fieldOrientation, CpclGraphicsType.Expanded, width, height, coordinate);
        this.GraphicsSource.setByteData(source);
    }
    
    public CpclExpandedGraphicsItem(CpclGraphicsOrientation fieldOrientation, double width, double height, double xCoord, double yCoord, byte[] source)
    {
        // This overload copies through setX and setY, so values not above zero leave the position
        // at 0.
        SetGraphicsParams(fieldOrientation, CpclGraphicsType.Expanded, width, height, xCoord, yCoord);
        this.GraphicsSource.setByteData(source);
    }
    
    public CpclExpandedGraphicsItem(CpclGraphicsOrientation fieldOrientation, double width, double height, CpclFieldCoordinate coordinate, String source)
    {
        SetGraphicsParams(fieldOrientation, CpclGraphicsType.Expanded, width, height, coordinate);
        // When a string is set, CpclLabel.convertToBytes sends it rather than the byte data,
        // because it checks getStr first.
        this.GraphicsSource.setStr(source);
    }
    
    public CpclExpandedGraphicsItem(CpclGraphicsOrientation fieldOrientation, double width, double height, double xCoord, double yCoord, String source)
    {
        SetGraphicsParams(fieldOrientation, CpclGraphicsType.Expanded, width, height, xCoord, yCoord);
        this.GraphicsSource.setStr(source);
    }

}
