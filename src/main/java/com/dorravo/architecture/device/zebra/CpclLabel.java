package com.dorravo.architecture.device.zebra;

/** Represents a label explicitly set up using the CPCL format.
 * It inherits the address command functionality of CpclCommonCommands
 * and adds in the high level label calls.  See CPCL Reference Guide
 * notes and examples for correct usage.*/
public class CpclLabel
    extends CpclCommonCommands
{
    /**
     * xOffset, xResolution, yResolution, height and quantity fill the "!" header line in that
     * order.
     */
    public int xResolution = 200;

    public int yResolution = 200;

    public double xOffset;

    public double height = 100;

    public int quantity = 1;

    private String header = "";

    public boolean formFeed = true;

    private boolean defineFormat;

    private String trailer = "";

    private String formatFileName = "";

    private boolean useFormat;

    /**
     * Rebuilt on every call from the current fields, so settings made after adding items still
     * apply.
     */
    private String getHeader()
    {
        try
        {
            header = "";

            // UseFormat takes precedence: when it is set, neither the DF line nor the "!"
            // parameter line is written, even if SetAsFormat was also called.
            if (useFormat)
            {
                header += "! UF " + formatFileName + "\r\n";
            }
            else
            {
                if (defineFormat)
                {
                    header += "! DF " + formatFileName + "\r\n";
                }

                // e.g. the defaults with xOffset 0 give "! 0.0 200 200 100.0 1\r\n".
                header += "! " + xOffset + " " + xResolution + " " + yResolution + " " + height + " " + quantity + "\r\n";
            }
        }
        catch (Exception e)
        {
            // If building the header throws, this fixed header is sent instead.
            header = "! 0 200 200 200 1\r\n";
        }

        return header;
    }

    private String getTrailer()
    {
        trailer = "";

        // A label that uses a stored format gets neither FORM nor PRINT.
        if (!useFormat)
        {
            if (formFeed)
            {
                // When formFeed is set, FORM is written before PRINT.
                trailer += "FORM\r\n";
            }

            trailer += "PRINT\r\n";
        }

        return trailer;
    }
    
    public CpclLabel()
    {

    
    	// Cp1252 is Java's name for the windows-1252 character set.
    	printData.encoding = "Cp1252";
    }

    /** Adds a text item to the label.
 * @param orientation - number of degrees to rotate the text
 * @param name - name of the font
 * @param size - size of the font
 * @param xCoord - x axis field coordinate (in dots)
 * @param yCoord - y axis field coordinate (in dots)
 * @param text - string to print
 */
    public void addTextItem(CpclTextOrientation orientation, String name, int size, double xCoord, double yCoord, String text)
    {
        CpclTextItem item = new CpclTextItem(orientation, name, size, xCoord, yCoord, text);
        add(item);
    }

    /** Adds a nominal linear barcode to the label.
 * @param symbology - barcode type to print
 * @param orientation - number of degrees to rotate the code
 * @param narrow - size of narrow element in dots
 * @param wide - size of wide element in dots
 * @param height - size of barcode height in dots
 * @param xCoord - x axis field coordinate (in dots)
 * @param yCoord - y axis field coordinate (in dots)
 * @param text - string to encode
 * */
    public void addBarcodeItem(CpclBarcodeItem.Symbology symbology, CpclBarcodeOrientation orientation, double narrow, int wide, double height, double xCoord, double yCoord, String text)
    {
        CpclBarcodeItem item = new CpclBarcodeItem(orientation, symbology, narrow, wide, height, xCoord, yCoord, text);
        add(item);
    }

    /** Adds a nominal linear barcode to the label.
 * @param symbology - string for barcode type to print
 * @param orientation - number of degrees to rotate the code
 * @param narrow - size of narrow element in dots
 * @param wide - size of wide element in dots
 * @param height - size of barcode height in dots
 * @param xCoord - x axis field coordinate (in dots)
 * @param yCoord - y axis field coordinate (in dots)  
 * @param text - string to encode
 */
    public void addBarcodeItem(String symbology, CpclBarcodeOrientation orientation, double narrow, int wide, double height, double xCoord, double yCoord, String text)
    {
        CpclBarcodeItem item = new CpclBarcodeItem(orientation, symbology, narrow, wide, height, xCoord, yCoord, text);
        add(item);
    }

    /** Sets the rotation value to be applied to all scalable text until changed again.
 * @param rotation - the degree to rotate subsequent scalable text*/
    public void SetScalableTextRotation(int rotation)
    {
        CpclScalableTextRotation item = new CpclScalableTextRotation(rotation);
        add(item);
    }

    /** Sets the label's pace information which includes backing feeding.
 * @param mode - pace selection mode*/
    public void SetPace(CpclPaceSelections mode)
    {
        CpclPace item = new CpclPace(mode);
        add(item);
    }

    /** Sets a drawing pattern. 
     * @param pattern - the type of drawing pattern*/
    public void SetDrawingPattern(CpclDrawingPattern pattern)
    {
        CpclDrawingPatternItem item = new CpclDrawingPatternItem(pattern);
        add(item);
    }

    /** Defines this label as a format, saving it into flash with the defined name. 
 * @param formatName - the format name*/
    public void SetAsFormat(String formatName)
    {
        // No method clears this flag, and UseFormat overrides it in getHeader.
        defineFormat = true;
        formatFileName = formatName;
    }

    /** Uses a format, which had been previously saved to flash, loading it from flash and using it in this label this time only using the defined name. 
 * @param formatName - the format name*/
    public void UseFormat(String formatName)
    {
        // getHeader checks this before defineFormat, so it wins over SetAsFormat. No method clears
        // it.
        useFormat = true;
        this.formatFileName = formatName;
    }

    /** Adds the item to the label.
 * @param item - the CpclTextItem to add*/
    public void add(CpclTextItem item) { printObjects.add(item); }
    
    /** Adds the item to the label.
    * @param item - the CpclFontGroup to add*/
    public void add(CpclFontGroup item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclTextConcat to add*/
    public void add(CpclTextConcat item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclMultilineTextItem to add*/
    public void add(CpclMultilineTextItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclScalableTextRotation to add*/
    public void add(CpclScalableTextRotation item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclScalableTextItem to add*/
    public void add(CpclScalableTextItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclScaleToFitTextItem to add*/
    public void add(CpclScaleToFitTextItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclPace to add*/
    public void add(CpclPace item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclBarcodeItem to add*/
    public void add(CpclBarcodeItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclPDF417BarcodeItem to add*/
    public void add(CpclPDF417BarcodeItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclMaxicodeBarcodeItem to add*/
    public void add(CpclMaxicodeBarcodeItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclAztecBarcodeItem to add*/
    public void add(CpclAztecBarcodeItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclDrawingItem to add*/
    public void add(CpclDrawingItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclDrawingPatternItem to add*/
    public void add(CpclDrawingPatternItem item) { printObjects.add(item); }

    /** Adds the item to the label.
 * @param item - the CpclPresentAt to add*/
    public void add(CpclPresentAt item) { printObjects.add(item); }

    /** Sets the present at command and adds it to the label.
 * @param cmLength - PRESENTAT length in centimeters
 * @param retractDelayIn125MsIncrements - PRESENTAT retract delay (enter 0 to omit)*/
    public void SetPresetAt(double cmLength, int retractDelayIn125MsIncrements)
    {
        CpclPresentAt item = new CpclPresentAt(cmLength, retractDelayIn125MsIncrements);
        add(item);
    }

    /** Adds the item to the label.
 * @param item - the CpclExpandedGraphicsItem to add*/
    public void add(CpclExpandedGraphicsItem item)
    {
        // The order matters. The command ends with a space, the raw data follows, and the line end
        // closes the field. convertToBytes writes them in this list order.
        printObjects.add(item);
        printObjects.add(item.GraphicsSource);
        printObjects.add("\r\n");
    }

    /** Adds the item to the label.
 * @param item - the CpclCompressedGraphicsItem to add*/
    public void add(CpclCompressedGraphicsItem item)
    {
        // Same three-part order as for expanded graphics: command, raw data, line end.
        printObjects.add(item);
        printObjects.add(item.GraphicsSource);
        printObjects.add("\r\n");
    }

    /**
     * Builds the whole job into printData: the header, then every object in insertion order, then
     * the trailer.
     */
    public void convertToBytes()
    {
        // The count and buffer are reset first, so calling this again rebuilds the job and does
        // not append to it.
        printData.printByteDataCount = 0;

        printData.Clear();

        String data = "";

        data = getHeader();

        printData.addByteData(data);

        data = "";

        for (Object printObject : printObjects)
        {

            // Reset for each object, so an object whose type matches no branch below writes an
            // empty string.
            data = "";
            // Plain strings go out verbatim. One example is the line end added after graphics.
            if (printObject instanceof String)
                data += (String)printObject;
            else
            if (printObject instanceof CpclTextItem)
                data = ((CpclTextItem)printObject).getCommand();
            else
            if (printObject instanceof CpclFontGroup)
                data = ((CpclFontGroup)printObject).getCommand();
            else
            if (printObject instanceof CpclTextConcat)
                data = ((CpclTextConcat)printObject).getCommand();
            else
            if (printObject instanceof CpclMultilineTextItem)
                data = ((CpclMultilineTextItem)printObject).getCommand();
            else
            if (printObject instanceof CpclScalableTextItem)
                data = ((CpclScalableTextItem)printObject).getCommand();
            else
            if (printObject instanceof CpclScaleToFitTextItem)
                data = ((CpclScaleToFitTextItem)printObject).getCommand();
            else
            if (printObject instanceof CpclUnitOfMeasure)
                data = ((CpclUnitOfMeasure)printObject).getCommand();
            else
            if (printObject instanceof CpclPace)
                data = ((CpclPace)printObject).getCommand();
            else
            if (printObject instanceof CpclScalableTextRotation)
                data = ((CpclScalableTextRotation)printObject).getCommand();
            else
            if (printObject instanceof CpclFieldJustification)
                data = ((CpclFieldJustification)printObject).getCommand();
            else
            if (printObject instanceof CpclBarcodeItem)
                data = ((CpclBarcodeItem)printObject).getCommand();
            else
            if (printObject instanceof CpclPDF417BarcodeItem)
                data = ((CpclPDF417BarcodeItem)printObject).getCommand();
            else
            if (printObject instanceof CpclMaxicodeBarcodeItem)
                data = ((CpclMaxicodeBarcodeItem)printObject).getCommand();
            else
            if (printObject instanceof CpclAztecBarcodeItem)
                data = ((CpclAztecBarcodeItem)printObject).getCommand();
            else
            if (printObject instanceof CpclDrawingItem)
                data = ((CpclDrawingItem)printObject).getCommand();
            else
            if (printObject instanceof CpclDrawingPatternItem)
                data = ((CpclDrawingPatternItem)printObject).getCommand();
            else
            if (printObject instanceof CpclExpandedGraphicsItem)
                data = ((CpclExpandedGraphicsItem)printObject).getCommand();
            else
            if (printObject instanceof CpclCompressedGraphicsItem)
                data = ((CpclCompressedGraphicsItem)printObject).getCommand();
            else
            if (printObject instanceof CpclPcxGraphicsItem)
               data = ((CpclPcxGraphicsItem)printObject).getCommand();
            else
            if (printObject instanceof CpclCommandString)
               data = ((CpclCommandString)printObject).command;
            else
            if(printObject instanceof CpclOnOutOfPaper)
            	data = ((CpclOnOutOfPaper)printObject).getCommand();
            else
            if (printObject instanceof CpclPresentAt)
               data = ((CpclPresentAt)printObject).getCommand();
            else
            if (printObject instanceof CpclSetFormFeedCommand)
               data = ((CpclSetFormFeedCommand)printObject).getCommand();
            else
            if (printObject instanceof CpclBarcodeText)
                data = ((CpclBarcodeText)printObject).getCommand();
            else
            if (printObject instanceof CpclSetMag)
            	data = ((CpclSetMag)printObject).getCommand();

            // Runs for every object, even when data is empty.
            printData.addByteData(data);

            // Raw graphics data is sent through AddSegment rather than as command text. A source
            // string takes precedence over byte data, and a source with neither adds nothing.
            if(printObject instanceof CpclPrintDataSourceItem)
            {
				if ((((CpclPrintDataSourceItem) printObject).getStr() != null)) {
					printData
							.AddSegment((((CpclPrintDataSourceItem) printObject)
									.getStr()));
				} else if ((((CpclPrintDataSourceItem) printObject)
						.getByteData() != null)) {
					// Sends the whole byte array, starting at offset 0.
					printData.AddSegment((((CpclPrintDataSourceItem) printObject)
							.getByteData()), 0,
							(((CpclPrintDataSourceItem) printObject)
									.getByteData().length));
				}
			}
        }

        // The trailer goes last, after all objects and their raw data.
        data = getTrailer();

        printData.addByteData(data);

    }
}
