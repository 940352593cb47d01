/*
 * Pairs a PCX image source with a print position. getCommand renders only "PCX ", the coordinate
 * text and a trailing space, with no line end and no image data. The bytes live in graphicsSource,
 * set from a stream or a byte array by the matching constructor. The coordinate-taking constructor
 * keeps the passed object itself, so later changes to it move this item.
 */
package com.dorravo.architecture.device.zebra;

import java.io.InputStream;

public class CpclPcxGraphicsItem 
 {
	  public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();

      public CpclPrintDataSourceItem graphicsSource = new CpclPrintDataSourceItem();

      public CpclPcxGraphicsItem()
      {

      }

      public CpclPcxGraphicsItem(double xCoordinate, double yCoordinate)
      {
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
      }

      public CpclPcxGraphicsItem(double xCoordinate, double yCoordinate, InputStream pcxImageStream)
      {
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
          graphicsSource.setStream(pcxImageStream);
      }

      public CpclPcxGraphicsItem(double xCoordinate, double yCoordinate, byte[] pcxImageBytes)
      {
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
          graphicsSource.setByteData(pcxImageBytes);
      }

      public CpclPcxGraphicsItem(CpclFieldCoordinate coordinate)
      {
          this.coordinate = coordinate;
      }

      private String command = "";

      public String getCommand()
      {
          command = "PCX " + coordinate.getCommand() + " ";

          return command;
      }
      
 }
