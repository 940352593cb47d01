/*
 * Renders a BARCODE-TEXT line that either turns barcode captions on with a font and vertical
 * offset or switches them OFF when disabled; the line ends with CRLF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclBarcodeText {
	public boolean enabled;
	public CpclFont cFont = new CpclFont();
	public double offset;
	private String command;
	
	public CpclBarcodeText()
	{}
	
	public CpclBarcodeText(boolean enable)
	{
		this.enabled = enable;
	}

	public CpclBarcodeText(boolean enable, CpclFont font, double offset) {
		this.enabled = enable;
		// The caller's font object replaces the default one, so later changes the caller makes to
		// that object appear in the output.
		this.cFont = font;
		this.offset = offset;
	}
	
	public CpclBarcodeText(boolean enable, String fontName, int fontSize, double offset) {
		this.enabled = enable;
		this.cFont.setName(fontName);
		this.cFont.setSize(fontSize);
		this.offset = offset;
	}
	
	public String getCommand() {
		
		// Rebuilt on each call from the current fields.
		command = "BARCODE-TEXT ";
		if (this.enabled)
			command += this.cFont.getCommand() + " " + this.offset;
		else
			command = command + "OFF";
		
		command += "\r\n";
		return command;
	}
}
