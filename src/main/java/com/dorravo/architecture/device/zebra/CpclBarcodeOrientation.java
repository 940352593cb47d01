/*
 * Lists the two barcode rotations, each carrying the degree value that getCode returns.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclBarcodeOrientation {
	_0_Degrees (0), _90_Degrees (90);
	
	private int degree;
	
	private CpclBarcodeOrientation(int c)
	{
		degree = c;
	}
	
	public int getCode()
	{
		return degree;
	}
}
