/*
 * The three pacing choices that CpclPace turns into a command line.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclPaceSelections {
  NoPace,
  ManualPace,
  AutoPace
}
