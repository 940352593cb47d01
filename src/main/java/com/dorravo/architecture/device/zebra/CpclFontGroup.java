/*
 * Collects fonts under a group number and renders them as one "FG" line. Fonts are added through
 * AddFont, and each one wraps a new CpclFont.
 */
package com.dorravo.architecture.device.zebra;

import java.util.ArrayList;
import java.util.List;

public class CpclFontGroup
{
	private String _Command;
	public int GroupNumber;
	
	 private List<CpclFontGroupItem> FontGroup = new ArrayList<CpclFontGroupItem>();
	 
    public CpclFontGroup()
    {
    	
    }
    public CpclFontGroup(int number)
    {
        GroupNumber = number;
    }

    public String getCommand()
    {
        _Command = "" ;

        // An empty group returns an empty string, so nothing is written for it.
        if(FontGroup.size() > 0)
        {
            _Command += "FG " + GroupNumber;

            for (CpclFontGroupItem cpclFontGroupItem : FontGroup) {
            	// Fonts follow insertion order and duplicates are kept: group 1 with ("0",2) and
            	// ("7",0) gives "FG 1 0 2 7 0\r\n".
            	_Command += " "+ cpclFontGroupItem.cFont.getName() + " " + cpclFontGroupItem.cFont.getSize();
            }

            _Command += "\r\n";
        }

        return _Command;
    }

    public void AddFont(String name, int size)
    {
        CpclFontGroupItem fontGroupItem = new CpclFontGroupItem(name, size);
        FontGroup.add(fontGroupItem);
    }
}
