/*
 * Renders a SETLP line from the font's command text and the line height; setHeight ignores
 * negative values, and getCommand rebuilds the string on every call.
 */
package com.dorravo.architecture.device.zebra;

public class CpclLpCommand 
 {

	 public double getHeight() {
	     return height;
	 }

	 public void setHeight(double value) {
	     if (value >= 0) {
	         height = value;
	     }
	 }

	 private double height;

	 public CpclFont cFont = new CpclFont();

	 private String command = "";

	 public String getCommand() {
	     command = "SETLP " + cFont.getCommand() + " " + getHeight() + "\r\n";
	     return command;
	 }
	 
 }
