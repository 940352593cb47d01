/*
 * Maps the two scale-to-fit orientations to the degree codes 0 and 90.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclScaleToFitTextOrientation
{
	_0_Degrees(0), _90_Degrees(90);
	private int degree;

	private CpclScaleToFitTextOrientation(int c)
	{
		degree = c;
	}

	public int getCode()
	{
		return degree;
	}
}
