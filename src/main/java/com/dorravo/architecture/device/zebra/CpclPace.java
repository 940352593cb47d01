/*
 * Maps a pace selection to one command line: ManualPace gives PACE, AutoPace gives AUTO-PACE, and
 * NoPace or a null selection falls through to NO-PACE.
 */
package com.dorravo.architecture.device.zebra;

public class CpclPace
 {
	  private CpclPaceSelections paceMode;

      public String getCommand()
      {
          String result;
          if (paceMode == CpclPaceSelections.ManualPace)
          {
              result = "PACE\r\n";
          }
          else if (paceMode == CpclPaceSelections.AutoPace)
          {
              result = "AUTO-PACE\r\n";
          }
          else
          {
              result = "NO-PACE\r\n";
          }

          return result;
      }

      public CpclPace(CpclPaceSelections paceMode)
      {
          this.paceMode = paceMode;
      }
      
 }
