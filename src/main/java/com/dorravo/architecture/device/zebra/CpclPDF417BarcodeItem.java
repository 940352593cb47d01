/*
 * Builds a PDF-417 barcode block: an optional V prefix, then the BARCODE PDF-417 line with
 * position and optional size, column and security fields, then the text and ENDPDF on separate
 * lines. The full constructor sets all four optional fields; the shorter one sets only
 * orientation, position and text.
 */
package com.dorravo.architecture.device.zebra;

public class CpclPDF417BarcodeItem 
 {
	  public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();

      public CpclFieldOrientation fieldOrientation = new CpclFieldOrientation();

      public String text = "";

      /**
       * The tag names carry their own leading space so their rendered text can be appended
       * straight after the coordinate and after each other.
       */
      public CpclBarcodeOptionalField<Double> narrowElementWidth = new CpclBarcodeOptionalField(" XD");

      public CpclBarcodeOptionalField<Double> narrowElementHeight = new CpclBarcodeOptionalField(" YD");

      public CpclBarcodeOptionalField<Integer> columns = new CpclBarcodeOptionalField(" C");

      public CpclBarcodeOptionalField<Integer> securityLevel = new CpclBarcodeOptionalField(" S");

      public CpclPDF417BarcodeItem()
      {

      }

      /**
       * Orientation is stored as the code from CpclBarcodeOrientation; only a code of 90 changes
       * the output.
       */
      public CpclPDF417BarcodeItem(CpclBarcodeOrientation orientation, double xCoordinate, double yCoordinate, double xDimension, double yDimension, int totalColumns, int securityLevelCorrection, String textData)
      {
          fieldOrientation.orient = orientation.getCode();
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
          narrowElementWidth.setVal(xDimension);
          narrowElementHeight.setVal(yDimension);
          columns.setVal(totalColumns);
          securityLevel.setVal(securityLevelCorrection);
          text = textData;
      }

      public CpclPDF417BarcodeItem(CpclBarcodeOrientation orientation, double xCoordinate, double yCoordinate, String textData)
      {
          fieldOrientation.orient = orientation.getCode();
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
          text = textData;
      }

      private String command = "";

      public String getCommand()
      {
          command = "";

          // vertical barcodes are prefixed with "V"
          if (fieldOrientation.orient == 90)
          {
              command += "V";
          }

          command += "BARCODE PDF-417 " + coordinate.getCommand() + narrowElementWidth.getCommand() + narrowElementHeight.getCommand() +
                  columns.getCommand() + securityLevel.getCommand();
          // The text goes on its own line between the header and ENDPDF as given, so an empty text
          // leaves a blank line.
          command += "\r\n" + text + "\r\nENDPDF\r\n";
          return command;
      }
      
 }
