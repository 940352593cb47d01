/*
 * Holds one entry of a concatenation block: its text, its offset and either a fixed font or a
 * scalable font.
 */
package com.dorravo.architecture.device.zebra;

public class CpclTextConcatItem {
	public CpclFont cFont = new CpclFont();
	public CpclScalableFont cScalableFont = new CpclScalableFont();

	public String Text = "";
	public double Offset;
	/**
	 * Selects which font object CpclTextConcat reads. Both objects always exist, and the unused
	 * one stays at its defaults. The no-argument constructor leaves this false.
	 */
	public boolean IsScalableFont;

	public CpclTextConcatItem() {
	}

	public CpclTextConcatItem(String fontName, int fontSize, double offset, String text) {
		IsScalableFont = false;
		cFont.setName(fontName);
		cFont.setSize(fontSize);
		Offset = offset;
		Text = text;
	}
	
	public CpclTextConcatItem(String fontName, int widthPointSize, int heightPointSize, double offset, String text) {
		IsScalableFont = true;
		cScalableFont.setName(fontName);
		cScalableFont.setWidthPointSize(widthPointSize);
		cScalableFont.setHeightPointSize(heightPointSize);
		Offset = offset;
		Text = text;
	}
}
