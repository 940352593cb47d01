/*
 * Wraps a text command in a multiline block: "ML" with the height, then the inherited text command
 * line, then the accumulated lines and ENDML. AddTextLine appends each line with CRLF to the
 * inherited text. With height 30 and lines A and B, the block starts "ML 30.0" and ends
 * "A\r\nB\r\nENDML\r\n".
 */
package com.dorravo.architecture.device.zebra;

public class CpclMultilineTextItem extends CpclTextCommand 
 {
	  private String command = "";

      public double height;
      
      public CpclMultilineTextItem()
      {

      }

      public CpclMultilineTextItem(double height, CpclTextOrientation orientation,
              String sFontName, int iFontSize, double xCoordinate, double yCoordinate)
      {
          this.height = height;
          fieldOrientation.orient = orientation.getCode();
          cFont.setName(sFontName);
          cFont.setSize(iFontSize);
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
          super.text = "";
      }

      @Override
      public String getCommand()
      {
          command = "";
          command = "ML " + height + "\r\n";
          command += super.getCommand() + "\r\n";
          command += super.text + "ENDML\r\n";

          return command;
      }

      public void AddTextLine(String text)
      {
          super.text += text + "\r\n";
      }
      
 }
