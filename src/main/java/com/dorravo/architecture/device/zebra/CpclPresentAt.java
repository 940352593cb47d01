/*
 * Renders "PRESENT-AT", the length and the retract delay in 125 ms units, ending in CRLF. Length
 * must be positive: zero or negative values are ignored, leaving 0.0 when given to the
 * constructor.
 */
package com.dorravo.architecture.device.zebra;

public class CpclPresentAt
 {
	  private double presentAtLength;

      private CpclPrinterTimer retractDelay = new CpclPrinterTimer();
      

      public CpclPresentAt(double length, int retractDelayIn125MsIncrements)
      {
          setPresentAtLength(length);
          retractDelay.setTimeout125MS(retractDelayIn125MsIncrements);
      }

	  private double getPresentAtLength()
      {
          return presentAtLength;
          
      }

	  public void setPresentAtLength(double value)
      {
          if (value > 0)
          {
              presentAtLength = value;
          }
      }

	  public String getCommand()
      {
          return "PRESENT-AT " + getPresentAtLength() + " " + retractDelay.getTimeout125MS() + "\r\n";
      }
	  
 }
