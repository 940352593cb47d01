/*
 * Builds the CPCL text for one Aztec barcode: a BARCODE AZTEC header with the coordinate and
 * whichever optional parameters were set, then the data line, then ENDAZTEC. Constructors fill the
 * public fields, and callers may change those fields before calling getCommand. getCommand
 * rebuilds the text from scratch on each call.
 */
package com.dorravo.architecture.device.zebra;

public class CpclAztecBarcodeItem {
	public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();
	public CpclFieldOrientation fieldOrientation = new CpclFieldOrientation();
	public String text = "";
	/**
	 * Each optional field carries its keyword with a leading space and emits nothing until setVal
	 * is called, so only parameters set through a constructor or later reach the header; e.g.
	 * elementWidth set to 2.0 adds " XD 2.0".
	 */
	public CpclBarcodeOptionalField<Double> elementWidth = new CpclBarcodeOptionalField<Double>(" XD");
	public CpclBarcodeOptionalField<Integer> errorControlParameter = new CpclBarcodeOptionalField<Integer>(" ECP");
	public CpclBarcodeOptionalField<Integer> isMenuSymbol = new CpclBarcodeOptionalField<Integer>(" ME");
	public CpclBarcodeOptionalField<Integer> flags = new CpclBarcodeOptionalField<Integer>(" F");
	public CpclBarcodeOptionalField<Integer> numberOfSymbolsForMessage = new CpclBarcodeOptionalField<Integer>(" M");
	public CpclBarcodeOptionalField<String> idText = new CpclBarcodeOptionalField<String>(" ID");

	private String command = "";
	
	public CpclAztecBarcodeItem() {
		
	}

	public CpclAztecBarcodeItem(CpclBarcodeOrientation orientation, double xCoordinate, double yCoordinate, double xd, int ecp, int f, int me, int m, String id, String text) {
		this.fieldOrientation.orient = orientation.getCode();
		this.coordinate.setX(xCoordinate);
		this.coordinate.setY(yCoordinate);
		this.elementWidth.setVal(xd);
		this.errorControlParameter.setVal(ecp);
		this.flags.setVal(f);
		this.isMenuSymbol.setVal(me);
		this.numberOfSymbolsForMessage.setVal(m);
		this.idText.setVal(id);
		this.text = text;
	}
	
	/**
	 * Sets only the element width among the optional parameters; the others stay unset and are
	 * left out of the header.
	 */
	public CpclAztecBarcodeItem(CpclBarcodeOrientation orientation, double xCoordinate, double yCoordinate, double xd, String text) {
		this.fieldOrientation.orient = orientation.getCode();
		this.coordinate.setX(xCoordinate);
		this.coordinate.setY(yCoordinate);
		this.elementWidth.setVal(xd);
		this.text = text;
	}

	/**
	 * No optional parameter is set here, so the header carries just the coordinate.
	 */
	public CpclAztecBarcodeItem(CpclBarcodeOrientation orientation, double xCoordinate, double yCoordinate, String text) {
		this.fieldOrientation.orient = orientation.getCode();
		this.coordinate.setX(xCoordinate);
		this.coordinate.setY(yCoordinate);
		this.text = text;
	}
	
	
	public String getCommand() {
		
		// Reset so that repeated calls do not append to the previous result.
		command = "";
		
		// Only an orientation of exactly 90 adds the V prefix, giving VBARCODE; any other value
		// keeps the plain BARCODE keyword.
		if (this.fieldOrientation.orient == 90)
			command += "V";
		
		command += "BARCODE AZTEC " + this.coordinate.getCommand() + this.elementWidth.getCommand() + this.errorControlParameter.getCommand() + this.isMenuSymbol.getCommand() + this.flags.getCommand()
			+ this.numberOfSymbolsForMessage.getCommand() + this.idText.getCommand();
		// The data sits on its own line between the header and the ENDAZTEC terminator, and each
		// line ends with CRLF.
		command += "\r\n" + this.text + "\r\n" + "ENDAZTEC" + "\r\n";
		return command;
	}	
}
