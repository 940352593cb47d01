/*
 * Prefixes "R" to the parent's coordinate line, so x set to 10 alone gives "RX 10.0" plus CR LF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclSetRelativeCoordinateCommand extends CpclSetCoordinateCommand
{
	/**
	 * The command string this class represents.
	 */
	private String command2 = "";

	@Override
	public String getCommand()
	{
		command2 = "R";
		command2 += super.getCommand();
		
		return command2;
	}
	
}
