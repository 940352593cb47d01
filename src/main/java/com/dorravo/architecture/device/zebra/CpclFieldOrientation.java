/*
 * Holds a numeric orientation, which defaults to 0. CpclGraphicsCommand compares it with 90.
 */
package com.dorravo.architecture.device.zebra;

public class CpclFieldOrientation 
{
	 public int orient;

    public CpclFieldOrientation()
    {

    }

    public CpclFieldOrientation(int o)
    {
        orient = o;
    }
}
