/*
 * Maps the four text orientations to the degree codes that CpclTextCommand matches to pick its
 * suffix.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclTextOrientation
{
	_0_Degrees(0), _90_Degrees(90), _180_Degrees(180), _270_Degrees(270); 
	
	private int degree;

	private CpclTextOrientation(int c)
	{
		degree = c;
	}

	public int getCode()
	{
		return degree;
	}
}
