/*
 * Collects text items that share one starting coordinate and renders them as a concatenation
 * block: a CONCAT or VCONCAT header, one line per item in insertion order, then ENDCONCAT. Items
 * are added through the AddTextItem overloads before getCommand reads the list.
 */
package com.dorravo.architecture.device.zebra;

import java.util.ArrayList;
import java.util.List;

public class CpclTextConcat
{
	private String _Command;

	/**
	 * Created at 0, 0 and then overwritten with the constructor's coordinates.
	 */
	public CpclFieldCoordinate Coordinate = new CpclFieldCoordinate(0, 0);
	public CpclFieldOrientation FieldOrientation = new CpclFieldOrientation();
	
	private List<CpclTextConcatItem> Concat = new ArrayList<CpclTextConcatItem>();

	public CpclTextConcat(CpclTextConcatOrientation orient, double xCoordinate, double yCoordinate)
	{
		FieldOrientation.orient = orient.getCode();
		Coordinate.setX(xCoordinate);
		Coordinate.setY(yCoordinate);
	}

	public String getCommand()
	{
		_Command = "";
		
		// An empty list yields an empty string, with no header and no ENDCONCAT.
		if (Concat.size() == 0)
		{
			
		}
		else
		{
			// Both 90 and 270 give the vertical form, although the constructor's enum offers only
			// 0 and 90.
			if(FieldOrientation.orient == 90 || FieldOrientation.orient == 270)
			{
				_Command += "VCONCAT";
			}
			else
			{
				_Command += "CONCAT";
			}
			
			_Command += " " + Coordinate.getCommand() + "\r\n";		
	
			for(CpclTextConcatItem itTemp: Concat)
			{
				// A scalable item gives a line such as "ST F 10 12 0.0 Hi". Otherwise the font
				// name and size come before the offset, which is a double and prints with ".0".
				if (itTemp.IsScalableFont)
				{
					_Command += "ST " + itTemp.cScalableFont.getName() + " " + itTemp.cScalableFont.getWidthPointSize() + " " + itTemp.cScalableFont.getHeightPointSize();
				} else
				{
					_Command += itTemp.cFont.getName() + " " + itTemp.cFont.getSize();
				}
				
				_Command += " " + itTemp.Offset + " " + itTemp.Text + "\r\n";
			}
			_Command += "ENDCONCAT" + "\r\n";
		}
		
		return _Command;

	}

	public void AddTextItem(String fontName, int fontSize, double offset, String text)
	{
		CpclTextConcatItem cpcltxtItem = new CpclTextConcatItem(fontName, fontSize, offset, text);
		Concat.add(cpcltxtItem);
	}
	
	public void AddTextItem(String fontName, int widthPointSize, int heightPointSize, double offset, String text)
	{
		CpclTextConcatItem cpcltxtItem = new CpclTextConcatItem(fontName, widthPointSize, heightPointSize, offset, text);
		Concat.add(cpcltxtItem);
	}

	public void AddTextItem(CpclTextConcatItem textConcatItem)
	{
		// The item is stored by reference and duplicates are kept, so later changes to it show up
		// in the next getCommand.
		Concat.add(textConcatItem);
	}

}
