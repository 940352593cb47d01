/*
 * Renders the ON-OUT-OF-PAPER line from an action and a retry count that defaults to 2. Any action
 * other than Wait, including a null action, gives PURGE; Wait with 3 retries renders
 * "ON-OUT-OF-PAPER WAIT 3\r\n". The setter drops negative counts, while the two-argument
 * constructor stores its count as given.
 */
package com.dorravo.architecture.device.zebra;

public class CpclOnOutOfPaper
 {
	 private int maxRetryCount = 2;

     public Actions onOutOfPaperAction;
     
	  public CpclOnOutOfPaper()
      {

      }

	  public  CpclOnOutOfPaper(Actions action)
      {
          onOutOfPaperAction = action;
      }

	  public CpclOnOutOfPaper(Actions action, int maxRetries)
      {
          onOutOfPaperAction = action;
          maxRetryCount = maxRetries;
      }

	  public int getMaxRetryCount()
      {
          return maxRetryCount;
      }

	  public void setMaxRetryCount(int value)
      {
          if (value >= 0)
          {
              maxRetryCount = value;
          }
      }

      
	  public String getCommand()
      {
          String text = "ON-OUT-OF-PAPER ";
          if (onOutOfPaperAction == Actions.Wait)
          {
              text += "WAIT ";
          }
          else
          {
              text += "PURGE ";
          }

          text += maxRetryCount + "\r\n";

          return text;
      }
	  
	  
	  public enum Actions {
   	    Purge,
   	     Wait
   	  };
	  
	  
 }
