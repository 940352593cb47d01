/*
 * Describes a compressed graphics command. Both value constructors pass the orientation, size and
 * position to the superclass with type Compressed, then store the image bytes in the inherited
 * GraphicsSource. The no-argument constructor sets nothing and leaves configuration to the caller.
 */
package com.dorravo.architecture.device.zebra;

public class CpclCompressedGraphicsItem extends CpclGraphicsCommand {
	

	public CpclCompressedGraphicsItem(){}

	public CpclCompressedGraphicsItem(CpclGraphicsOrientation orientation, double width, double height, CpclFieldCoordinate coordinate, byte[] graphics) {
		super.SetGraphicsParams(orientation, CpclGraphicsType.Compressed, width, height, coordinate);
		
		GraphicsSource.setByteData(graphics);
	}
	
	public CpclCompressedGraphicsItem(CpclGraphicsOrientation orientation, double width, double height, double xCoordinate, double yCoordinate, byte[] graphics) {		
		super.SetGraphicsParams(orientation, CpclGraphicsType.Compressed, width, height, xCoordinate, yCoordinate);
		
		GraphicsSource.setByteData(graphics);
	}


}
