/*
 * Emits a "SETMAG" line whose width and height factors are fixed at construction, for example
 * "SETMAG 2 1".
 */
package com.dorravo.architecture.device.zebra;

public class CpclSetMag
{
	private int wMag = 1;
	private int hMag = 1;
	
	public CpclSetMag(int wMag, int hMag)
	{
		this.wMag = wMag;
		this.hMag = hMag;
	}
	
	private String command;
	public String getCommand()
	{
		command = "SETMAG " + wMag + " " + hMag + "\r\n";
		return command;
	}	
}
