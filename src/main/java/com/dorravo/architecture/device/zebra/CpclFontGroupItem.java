/*
 * Wraps a new CpclFont set to the given name and size, replacing the default name.
 */
package com.dorravo.architecture.device.zebra;

public class CpclFontGroupItem
{
	 public CpclFont cFont;

	 
    public CpclFontGroupItem(String name, int size)
    {
    	cFont = new CpclFont();
    	
        cFont.setName(name);
        cFont.setSize(size);

    }
}
