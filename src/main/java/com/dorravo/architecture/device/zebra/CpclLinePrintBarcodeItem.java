/*
 * Barcode item for line-print mode whose two constructors differ only in how the symbology is
 * given: as the enum or as a string, each routed to its own setter on CpclBarcodeItem. Both fix
 * orientation at 0 and copy width, ratio, height, position and text into inherited fields; the
 * no-argument constructor sets nothing.
 */
package com.dorravo.architecture.device.zebra;

public class CpclLinePrintBarcodeItem extends CpclBarcodeItem
 {
	  public CpclLinePrintBarcodeItem()
      {

      }

	  public CpclLinePrintBarcodeItem(CpclBarcodeItem.Symbology symbology, double width, int ratio, double height, double xCoordinate, double yCoordinate, String text)
      {
          super.setiBarcodeSymbology(symbology);
          FieldOrientation.orient = 0;
          this.width = width;
          this.ratio = ratio;
          this.height = height;
          this.Coordinate.setX(xCoordinate);
          this.Coordinate.setY(yCoordinate);
          this.text = text;
      }

	  public CpclLinePrintBarcodeItem(String symbology, double width, int ratio, double height, double xCoordinate, double yCoordinate, String text)
      {
          super.setsBarcodeSymbology(symbology);
          FieldOrientation.orient = 0;
          this.width = width;
          this.ratio = ratio;
          this.height = height;
          this.Coordinate.setX(xCoordinate);
          this.Coordinate.setY(yCoordinate);
          this.text = text;
      }
      
 }
