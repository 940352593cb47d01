/*
 * Provides printer-setup calls for a CPCL job. Each setter checks its value through a range holder
 * and then queues the resulting command text in printObjects, so commands appear in the order the
 * methods are called. Range holders keep the last accepted value for the getters; a value outside
 * the range is dropped and the previous value is queued again. The add overloads append
 * justification, barcode-text, magnification, graphics and other command objects to the same list,
 * mixed with raw strings.
 */
package com.dorravo.architecture.device.zebra;

import java.util.ArrayList;
import java.util.List;

public abstract class CpclCommonCommands {
	
	public PrintData printData = new PrintData();
	/**
	 * Ordered queue of everything added, holding strings and command objects side by side in call
	 * order.
	 */
	public List<Object> printObjects = new ArrayList<Object>();
	/**
	 * Named with an empty string and used only to keep the unit-of-measure index within 0..3; this
	 * class never queues its own text.
	 */
	private CpclCommandIntNumericRange unitOfMeasureCommand = new CpclCommandIntNumericRange("", 0, 3, 0);
	private CpclUnitOfMeasure cpclUnitOfMeasure = new CpclUnitOfMeasure(CpclUnitOfMeasure.In.Dots);
	/**
	 * Ranges and defaults: tone -99 to 200, contrast 0 to 3, speed 0 to 5 (default 3), wait and
	 * beep 0 to 65535 (default 1), top-of-form -200 to 200 (default 1).
	 */
	private CpclCommandIntNumericRange toneCommand = new CpclCommandIntNumericRange("TONE", -99,200,0);
	private CpclCommandIntNumericRange contrastCommand = new CpclCommandIntNumericRange("CONTRAST", 0, 3, 0);
	private CpclCommandDecimalNumericRange pageWidthCommand = new CpclCommandDecimalNumericRange("PAGE-WIDTH", 0, 65535, 576);
	private CpclCommandIntNumericRange waitCommand = new CpclCommandIntNumericRange("WAIT", 0, 65535, 1);
	private CpclCommandIntNumericRange setSpeedCommand = new CpclCommandIntNumericRange("SPEED", 0, 5, 3);
	private CpclCommandDecimalNumericRange setSpacingCommand = new CpclCommandDecimalNumericRange("SETSP", 0, 65535, 0);
	private CpclCommandDecimalNumericRange prefeedCommand = new CpclCommandDecimalNumericRange("PREFEED", 0, 65535, 0);
	private CpclCommandDecimalNumericRange postfeedCommand = new CpclCommandDecimalNumericRange("POSTFEED", 0, 65535, 0);
	private CpclCommandIntNumericRange beepCommand = new CpclCommandIntNumericRange("BEEP", 0, 65535, 1);
	private CpclCommandNoParameter journalCommand = new CpclCommandNoParameter("JOURNAL");
	private CpclCommandDecimalNumericRange topOfFormCommand = new CpclCommandDecimalNumericRange("SET-TOF", -200, 200, 1);
	/**
	 * Stays USA until CountryCodePage replaces it.
	 */
	private String sCountryCodePage = "USA";
	
	
	public CpclCommonCommands()
	{
		super();
	}
	
	public CpclUnitOfMeasure.In getUnitOfMeasure() {
		return cpclUnitOfMeasure.unitOfMeasure;
	}
	
	/**
	 * Records the unit of measure value and queues the current unit-of-measure command.
	 * @param value
	 * the unit of measure setting (0 to 3).
	 */
	public void setUnitOfMeasure(int value) {
		// An out-of-range value is ignored, so the previous index (0 at the start) is used below.
		unitOfMeasureCommand.setVal(value);
		// The range value indexes CpclUnitOfMeasure.In, so that enum needs a constant at each
		// position from 0 to 3.
		this.cpclUnitOfMeasure.unitOfMeasure = CpclUnitOfMeasure.In.values()[unitOfMeasureCommand.getVal()];
		CpclCommandString cpclCommandString = new CpclCommandString();
		// A fresh CpclUnitOfMeasure, which shadows the field, supplies the queued text for the
		// chosen unit.
		CpclUnitOfMeasure cpclUnitOfMeasure = 
			new CpclUnitOfMeasure(this.cpclUnitOfMeasure.unitOfMeasure);
		cpclCommandString.setCommand(cpclUnitOfMeasure.getCommand());
		add(cpclCommandString);
	}
	
	public int getTone() {
		return toneCommand.getVal();
	}


	/**
	 * Like every setter here, this queues the stored value; e.g. setTone(300) queues "TONE 0" when
	 * no earlier value was accepted.
	 */
	public void setTone(int value) {
		toneCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(toneCommand.getCommand());
		add(commandStr);
	}


	public int getContrast() {
		return contrastCommand.getVal();
	}


	public void setContrast(int value) {
		contrastCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(contrastCommand.getCommand());
		add(commandStr);
	}


	public double getPageWidth() {
		return pageWidthCommand.getVal();
	}


	/**
	 * Doubles print with a decimal point, so setPageWidth(576) queues "PAGE-WIDTH 576.0".
	 */
	public void setPageWidth(double value) {
		pageWidthCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(pageWidthCommand.getCommand());
		add(commandStr);
	}


	public int getWaitIn125MsIncrements() {
		return waitCommand.getVal();
	}
	
	public void setWaitIn125MsIncrements(int value) {
		waitCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(waitCommand.getCommand());
		add(commandStr);
	}


	/**
	 * Converts milliseconds to 125 ms units through CpclPrinterTimer before the range check; a
	 * converted value above 65535 is dropped, and the previous wait is queued instead.
	 */
	public void setWaitInOneMsIncrements(int value) {
		CpclPrinterTimer cpclPrinterTimer = new CpclPrinterTimer();
		cpclPrinterTimer.setTimeoutMS(value);
		waitCommand.setVal(cpclPrinterTimer.getTimeout125MS());
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(waitCommand.getCommand());
		add(commandStr);
	}


	public int getSpeed() {
		return setSpeedCommand.getVal();
	}


	/**
	 * e.g. setSpeed(9) is outside 0..5, so "SPEED 3" (the default) is queued unless an earlier
	 * call changed the stored value.
	 */
	public void setSpeed(int value) {
		setSpeedCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(setSpeedCommand.getCommand());
		add(commandStr);
	}


	public double getTextCharacterSpacing() {
		return setSpacingCommand.getVal();
	}


	public void setTextCharacterSpacing(double value) {
		setSpacingCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(setSpacingCommand.getCommand());
		add(commandStr);
	}


	public double getPrefeed() {
		return prefeedCommand.getVal();
	}


	public void setPrefeed(double value) {
		prefeedCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(prefeedCommand.getCommand());
		add(commandStr);
	}


	public double getPostfeed() {
		return postfeedCommand.getVal();
	}
	
	public void setPostfeed(double value) {
		postfeedCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(postfeedCommand.getCommand());
		add(commandStr);
	}


	public int getBeepIn125MsIncrements() {
		return beepCommand.getVal();
	}


	public void setBeepIn125MsIncrements(int value) {
		beepCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(beepCommand.getCommand());
		add(commandStr);
	}


	/**
	 * Applies the same millisecond conversion as setWaitInOneMsIncrements, here to the beep
	 * length.
	 */
	public void setBeepInOneMsIncrements(int value) {
		CpclPrinterTimer cpclPrinterTimer = new CpclPrinterTimer();
		cpclPrinterTimer.setTimeoutMS(value);
		beepCommand.setVal(cpclPrinterTimer.getTimeout125MS());
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(beepCommand.getCommand());
		add(commandStr);
	}


	public double getTopOfFormDistance() {
		return topOfFormCommand.getVal();
	}


	public void setTopOfFormDistance(double value) {
		topOfFormCommand.setVal(value);
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(topOfFormCommand.getCommand());
		add(commandStr);
	}


	private String getsCountryCodePage() {
		return sCountryCodePage;
	}

	/**
	 * Sets the justification for printing on the page.
	 * 
	 * @param justification
	 */
	public void setJustification(
			com.dorravo.architecture.device.zebra.CpclFieldJustification.To justification) {
		// Queues a justification object rather than text; SetJustification below does the same
		// with an added reference value.
		CpclFieldJustification setJustification = 
			new CpclFieldJustification(justification);
		add(setJustification);
	}

	public void SetJustification(
			com.dorravo.architecture.device.zebra.CpclFieldJustification.To justification, double reference) {
		CpclFieldJustification setJustification = 
			new CpclFieldJustification(justification, reference);
		add(setJustification);
	}

	/**
	 * Sets the printer to print the barcode text underneath the barcode
	 * @param fontName
	 * @param fontSize
	 * @param verticalOffsetFromBarcode
	 */
	public void EnableBarcodeText(String fontName, int fontSize, double verticalOffsetFromBarcode) {
		// Builds the object field by field; CpclBarcodeText renders it as BARCODE-TEXT with this
		// font and offset.
		CpclBarcodeText barcodeText = new CpclBarcodeText();
		barcodeText.offset = verticalOffsetFromBarcode;
		barcodeText.cFont.setName(fontName);
		barcodeText.cFont.setSize(fontSize);
		barcodeText.enabled = true;
		add(barcodeText);
	}
	
	/**
	 * Queues a "BARCODE-TEXT OFF" line.
	 */
	public void disableBarcodeText() {
		CpclBarcodeText barcodeText = new CpclBarcodeText();
		barcodeText.enabled = false;
		add(barcodeText);
	}

	public void SetMag(int wMag, int hMag) {
		CpclSetMag setMag = new CpclSetMag(wMag, hMag);
		add(setMag);
	}
	
	public void add(CpclSetMag setMag)
	{
		printObjects.add(setMag);
	}
	
	public void add(CpclBarcodeText barcodeText)
	{
		printObjects.add(barcodeText);
	}	
	
	public void add(CpclPcxGraphicsItem cPcxGraphicsItem)
	{
		// The graphics item, its data source and a closing CRLF go in as three entries, which
		// keeps the data directly after its header.
		printObjects.add(cPcxGraphicsItem);
		printObjects.add(cPcxGraphicsItem.graphicsSource);
		printObjects.add("\r\n");
	}	

	/**
	 * Queued as given, with no line ending; addLine appends CRLF instead.
	 */
	public void add(String printString)
	{
		printObjects.add(printString);
	}
	
	public void addLine(String printString)
	{
		printObjects.add(printString + "\r\n");
	}
	
	public void add(CpclCommandString commandStr)
	{
		printObjects.add(commandStr);
	}
	
	public void add(CpclFieldJustification fieldJustification)
	{
		printObjects.add(fieldJustification);
	}	
	
	public void add(CpclOnOutOfPaper onOutOfPaper)
	{
		printObjects.add(onOutOfPaper);
	}	
	
	public void add(CpclSetFormFeedCommand setFormFeed)
	{
		printObjects.add(setFormFeed);
	}
	
	/**
	 * Queues a form-feed object with both values set on it.
	 */
	public void SetFormFeed(double maxFeed, double skipLength) {
		CpclSetFormFeedCommand commandStr = new CpclSetFormFeedCommand();
		commandStr.setMaxFeed(maxFeed);
		commandStr.setSkipLength(skipLength);
		add(commandStr);
	}
	
	public void add(CpclPrintDataSourceItem printDataSource)
	{
		printObjects.add(printDataSource);
	}
		
	/**
	 * Queues "JOURNAL" followed by CRLF.
	 */
	public void JournalMode() {
		CpclCommandString commandStr = new CpclCommandString();
		commandStr.setCommand(journalCommand.getCommand());
		add(commandStr);
	}
		
	public void OnOutOfPaper(CpclOnOutOfPaper.Actions onOutOfPaperAction,
			int maxRetryCount) {
		CpclOnOutOfPaper onOutOfPaperCommand = new CpclOnOutOfPaper(onOutOfPaperAction, maxRetryCount);
		add(onOutOfPaperCommand);
	}

	public void CountryCodePage(String countryCodePage) {
		sCountryCodePage = countryCodePage;
		CpclCommandString cpclCommandString = new CpclCommandString();
		// The code page is not checked; e.g. "USA" queues "COUNTRY USA" plus CRLF, and the value
		// is kept in sCountryCodePage.
		String command = "COUNTRY " + this.getsCountryCodePage() + "\r\n";
		cpclCommandString.setCommand(command);
		add(cpclCommandString);
	}
}
