/*
 * Collects line-print commands into the inherited printObjects list and later flattens them into
 * printData. Numeric settings are tracked in range-command fields. Each of their setters records
 * the value and queues a new CpclCommandString. Font, line-feed, coordinate and barcode commands
 * are queued as their own objects. convertToBytes walks the queue in order, prefixing every
 * recognised command with the utilities header and passing plain strings through unchanged. Raw
 * bytes from a CpclPrintDataSourceItem are appended right after that item's empty text.
 */
package com.dorravo.architecture.device.zebra;

public class CpclLinePrint extends CpclCommonCommands
 {
	     
	 /**
	  * Prefix put before every non-String command in convertToBytes; plain strings such as form
	  * feeds and backspaces are sent without it.
	  */
	 private String utilitiesHeader = "! U1 ";
	           
	 /**
	  * Each range command keeps the current value and supplies its own command text; the getters
	  * below read these values, not what has already been queued.
	  */
	 private CpclCommandDecimalNumericRange setTextBoldnessCommand = new CpclCommandDecimalNumericRange("SETBOLD", 0, 5, 0);
	 private CpclCommandDecimalNumericRange leftMarginCommand = new CpclCommandDecimalNumericRange("LMARGIN", 0, 839, 0);

	 private CpclCommandDecimalNumericRange pageHeightCommand = new CpclCommandDecimalNumericRange("PAGE-HEIGHT", 0, 65535, 400);

	 private CpclCommandIntNumericRange lpTimeoutCommand = new CpclCommandIntNumericRange("SETLP-TIMEOUT", 0, 255, 1);

	 public double getTextBoldness()
	 {
	     return setTextBoldnessCommand.getVal();
	     
	 }

	 /**
	  * Every call queues another command, even when the value is unchanged, so calling it twice
	  * sends the setting twice.
	  */
	 public void setTextBoldness(double value)
	 {
	     setTextBoldnessCommand.setVal(value);
	     CpclCommandString commandStr = new CpclCommandString();
	     commandStr.command = setTextBoldnessCommand.getCommand();
	     super.add(commandStr);
	 }

	 public double getLeftMargin()
	 {
	     return leftMarginCommand.getVal();
	 }

	 public void setLeftMargin(double value)
	 {
	     leftMarginCommand.setVal(value);
	     CpclCommandString commandStr =new CpclCommandString();
	     commandStr.command = leftMarginCommand.getCommand();
	     super.add(commandStr);
	 }

	 public double getPageHeight()
	 {
	     return pageHeightCommand.getVal();
	 }

	 public void setPageHeight(double value)
	 {
	     pageHeightCommand.setVal(value);
	     CpclCommandString commandStr = new CpclCommandString();
	     commandStr.command = pageHeightCommand.getCommand();
	     super.add(commandStr);
	 }

	 public int getLpTimeoutIn125MsIncrements()
	 {
	     return lpTimeoutCommand.getVal();
	 }

	 /**
	  * Value is in 125 ms units, matching the getter; the one-millisecond variant below converts
	  * before storing into the same field.
	  */
	 public void setLpTimeoutIn125MsIncrements(int value)
	 {
	     lpTimeoutCommand.setVal(value);
	     CpclCommandString commandStr = new CpclCommandString();
	     commandStr.command = lpTimeoutCommand.getCommand();
	     super.add(commandStr);
	 }

	 /**
	  * Hands the millisecond value to a CpclPrinterTimer and stores its 125 ms reading, so the
	  * getter afterwards reports the converted units, not the milliseconds passed in.
	  */
	 public void setLpTimeoutInOneMsIncrements(int value)
	 {
	     CpclPrinterTimer cpclPrinterTimer = new CpclPrinterTimer();
	     cpclPrinterTimer.setTimeoutMS(value);
	     lpTimeoutCommand.setVal(cpclPrinterTimer.getTimeout125MS());

	     CpclCommandString commandStr = new CpclCommandString();
	     commandStr.command = lpTimeoutCommand.getCommand();
	     super.add(commandStr);
	 }

	 /**
	  * A negative lineHeight is ignored by CpclLpCommand.setHeight, leaving the line height at
	  * 0.0.
	  */
	 public void setLinePrintFont(String fontName, int fontSize, double lineHeight)
	 {
	     CpclLpCommand linePrintFont = new CpclLpCommand();
	     linePrintFont.setHeight(lineHeight);
	     linePrintFont.cFont.setName(fontName);
	     linePrintFont.cFont.setSize(fontSize);
	     add(linePrintFont);
	 }

	 public void setLineFeedHeight(double lineFeedHeight)
	 {
	     CpclLfCommand commandStr = new CpclLfCommand();
	     commandStr.setHeight(lineFeedHeight);
	     add(commandStr);
	 }

	 /**
	  * Only X is set here; Y keeps the coordinate command's default, whereas setXYCoordinate sets
	  * both in one command.
	  */
	 public void setXCoordinate(double x)
	 {
	     CpclSetCoordinateCommand commandStr = new CpclSetCoordinateCommand();
	     commandStr.setX(x);
	     add(commandStr);
	 }

	 public void setYCoordinate(double y)
	 {
	     CpclSetCoordinateCommand commandStr =  new CpclSetCoordinateCommand();
	     commandStr.setY(y);
	     add(commandStr);
	 }

	 public void setXYCoordinate(double x, double y) 
	 {
	     CpclSetCoordinateCommand commandStr = new CpclSetCoordinateCommand();
	     commandStr.setX(x);
	     commandStr.setY(y);
	     add(commandStr);
	 }

	 /**
	  * Offsets from the current position, unlike the absolute coordinate commands above.
	  */
	 public void setXYRelativeCoordinate(double x, double y)
	 {
	     CpclSetRelativeCoordinateCommand commandStr =  new CpclSetRelativeCoordinateCommand();
	     commandStr.setX(x);
	     commandStr.setY(y);
	     add(commandStr);
	 }

	 /**
	  * Queued as a bare String, so convertToBytes sends the form-feed character without the
	  * utilities header.
	  */
	 public void formFeed()
	 {
	     String s;
	     char FormFeedCharacter = '\f';
	     s = String.valueOf(FormFeedCharacter);
	     super.add(s);
	 }

	 /**
	  * Builds one '\b' per count, so 3 gives three backspace characters; zero or a negative count
	  * queues an empty string.
	  */
	 public void backSpace(int backSpaceCount)
	 {
	     String text = "";
	     for (int i = 0; i < backSpaceCount; i++)
	     {
	         text = text + '\b';
	     }
	     super.add(text);
	 }

	 /**
	  * These overloads queue the object itself, and its getCommand is only called at conversion
	  * time, so changes made to the object before convertToBytes show up in the output.
	  */
	 public void add(CpclLpCommand setLpCommand)
	 {
	     printObjects.add(setLpCommand);
	 }

	 public void add(CpclLfCommand setLfCommand)
	 {
	     printObjects.add(setLfCommand);
	 }

	 public void add(CpclSetCoordinateCommand setCoordinateCommand)
	 {
	     printObjects.add(setCoordinateCommand);
	 }

	 public void add(CpclSetRelativeCoordinateCommand setCoordinateCommand)
	 {
	     printObjects.add(setCoordinateCommand);
	 }

	 public void add(CpclLinePrintBarcodeItem barcodeItem)
	 {
	     printObjects.add(barcodeItem);

	 }

	 /**
	  * Restarts the byte count at zero, then converts each queued object in insertion order. The
	  * instanceof chain picks the first matching type, and an object of none of these types yields
	  * empty text.
	  */
	 public void convertToBytes()
	 {

	     printData.printByteDataCount = 0;

	     for (Object current : printObjects)
	     {
	         String text = "";
	         if (current instanceof String)
	         {
	             text += (String)current;
	         }
	         else if (current instanceof CpclCommandString)
	         {
	             text = utilitiesHeader + ((CpclCommandString)current).command;
	         }
	         else if (current instanceof CpclOnOutOfPaper)
	         {
	             text = utilitiesHeader + ((CpclOnOutOfPaper)current).getCommand();
	         }
	         else if (current instanceof CpclUnitOfMeasure)
	         {
	             text = utilitiesHeader + ((CpclUnitOfMeasure)current).getCommand();
	         }
	         else if (current instanceof CpclLpCommand)
	         {
	             text = utilitiesHeader + ((CpclLpCommand)current).getCommand();
	         }
	         else if (current instanceof CpclLfCommand)
	         {
	             text = utilitiesHeader + ((CpclLfCommand)current).getCommand();
	         }
	         else if (current instanceof CpclSetCoordinateCommand)
	         {
	             text = utilitiesHeader + ((CpclSetCoordinateCommand)current).getCommand();
	         }
	         else if (current instanceof CpclSetRelativeCoordinateCommand)
	         {
	             text = utilitiesHeader + ((CpclSetRelativeCoordinateCommand)current).getCommand();
	         }
	         else if (current instanceof CpclSetFormFeedCommand)
	         {
	             text = utilitiesHeader + ((CpclSetFormFeedCommand)current).getCommand();
	         }
	         else if (current instanceof CpclFieldJustification)
	         {
	             text = utilitiesHeader + ((CpclFieldJustification)current).getCommand();
	         }
	         else if (current instanceof CpclLinePrintBarcodeItem)
	         {
	             text = utilitiesHeader + ((CpclLinePrintBarcodeItem)current).getCommand();
	         }
	         else if (current instanceof CpclPcxGraphicsItem)
	         {
	             text = utilitiesHeader + ((CpclPcxGraphicsItem)current).getCommand();
	         }
	         else if (current instanceof CpclBarcodeText)
	         {
	             text = utilitiesHeader + ((CpclBarcodeText)current).getCommand();
	         }
	         else if (current instanceof CpclSetMag)
	         {
	             text = utilitiesHeader + ((CpclSetMag)current).getCommand();
	         }
	         // Text is added for every object, including the empty text of unmatched types.
	         printData.addByteData(text);
	         // Raw bytes are appended only when the source has neither a string nor a stream, so a
	         // source holding a string never reaches this branch even though getByteData could
	         // encode it.
	         if ((current instanceof CpclPrintDataSourceItem)
	                 && ((CpclPrintDataSourceItem)current).getStr() == null
	                 && ((CpclPrintDataSourceItem)current).getStream() == null
	                 && ((CpclPrintDataSourceItem)current).getByteData() != null)
	         {
	             printData.addByteData(((CpclPrintDataSourceItem)current).getByteData(), 0, ((CpclPrintDataSourceItem) current).getByteData().length);
	         }
	     }
	 }
	 
 }
