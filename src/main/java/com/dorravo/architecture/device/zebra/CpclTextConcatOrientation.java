/*
 * Maps the two concatenation orientations to the degree codes that choose between CONCAT and
 * VCONCAT.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclTextConcatOrientation
{
	_0_Degrees(0), _90_Degrees(90);
	
	private int degree;

	private CpclTextConcatOrientation(int c)
	{
		degree = c;
	}

	public int getCode()
	{
		return degree;
	}
}
