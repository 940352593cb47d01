/*
 * Builds a one-line CPCL BARCODE command for linear symbologies: the keyword (V-prefixed when the
 * orientation is 90), the symbology name, width, ratio, height, coordinate and data, then an
 * optional COUNT line. The symbology comes either from the Symbology enum, translated through the
 * name table, or from a raw string passed through unchanged.
 */
package com.dorravo.architecture.device.zebra;

public class CpclBarcodeItem{
	
	
	/**
	 * Printer names indexed by Symbology ordinal; both lists have 27 entries in the same order, so
	 * C39 maps to "39" and C128 maps to "128". Any new enum constant needs a matching name at the
	 * same position here.
	 */
	private static String[] barcodeNames ={"UPCA","UPCA2","UPCA5","EAN13","EAN132","EAN135","EAN8","EAN82","EAN85","39","39C","F39","F39C","93","I2OF5","I2OF5C","I2OF5G","128"
			,"UCCEAN128","CODABAR","CODABAR16","MSI","MSI10","MSI1010","MSI1110","POSTNET","FIM"};
	
	public enum Symbology {		 
		UPCA, UPCA2, UPCA5, EAN13, EAN132, EAN135, EAN8, EAN82, EAN85, C39, C39C, F39, F39C, C93, I2OF5, I2OF5C, I2OF5G, C128, UCCEAN128, CODABAR, CODABAR16, MSI, MSI10, MSI1010, MSI1110, POSTNET, FIM
	}		
	
	private Symbology iBarcodeSymbology;
	public CpclFieldCoordinate Coordinate = new CpclFieldCoordinate();
	public CpclFieldOrientation FieldOrientation = new CpclFieldOrientation();
	public String text = "";
	private String _command = "";
	public CpclCountField count = new CpclCountField();
    public double width = 1;
    public int ratio = 1;
    public double height = 100;
    private String sBarcodeSymbology = "";
	
    public CpclBarcodeItem() {
		
	}
    
	public CpclBarcodeItem(CpclBarcodeOrientation orientation, Symbology barcodeSymbology, double width, int ratio, double height, double x, double y, String text) {
		this.setiBarcodeSymbology(barcodeSymbology);
		FieldOrientation.orient = orientation.getCode();
		this.width = width;
		this.ratio = ratio;
		this.height = height;
		Coordinate.setX(x);
		Coordinate.setY(y);
		this.text = text;
	}
	
	/**
	 * Takes the symbology name verbatim and leaves iBarcodeSymbology null.
	 */
	public CpclBarcodeItem(CpclBarcodeOrientation orientation, String barcodeSymbology, double width, int ratio, double height, double x, double y, String text) {
		this.setsBarcodeSymbology(barcodeSymbology);
		FieldOrientation.orient = orientation.getCode();
		this.width = width;
		this.ratio = ratio;
		this.height = height;
		Coordinate.setX(x);
		Coordinate.setY(y);
		this.text = text;
	}
	
	public Symbology getiBarcodeSymbology() {
		return iBarcodeSymbology;
	}
	
	public void setiBarcodeSymbology(Symbology value) {
		// Stores both the enum and its printer name so the two stay in step.
		if (value.ordinal() >= Symbology.UPCA.ordinal() && value.ordinal() <= barcodeNames.length){
			this.iBarcodeSymbology = value;
			this.sBarcodeSymbology = barcodeNames[value.ordinal()];
		}
	}

	public String getsBarcodeSymbology() {
		return sBarcodeSymbology;
	}

	/**
	 * Changes only the printed name; iBarcodeSymbology keeps its old value, so the two can
	 * disagree.
	 */
	public void setsBarcodeSymbology(String value) {
		this.sBarcodeSymbology = value;
	}
	
	public String getCommand() {
		
		_command = "";
		
		if (this.FieldOrientation.orient == 90)
			_command += "V";
		
		// Fields are separated by single spaces, and doubles print with a decimal point; e.g. C128
		// with width 1, ratio 1, height 100 and text "123" gives "BARCODE 128 1.0 1 100.0 ", then
		// the coordinate, " 123" and CRLF.
		_command += "BARCODE " + this.getsBarcodeSymbology() + " "
				+ this.width + " " + this.ratio + " "
				+ this.height + " "	+ this.Coordinate.getCommand() + " "
				+ this.text + "\r\n"
				+ this.count.getCommand();
		
		return _command;
	}	
	
}
