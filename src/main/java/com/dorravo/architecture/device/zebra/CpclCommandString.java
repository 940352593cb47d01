/*
 * Wraps a preformatted command string that getCommand returns unchanged; the public field can also
 * be set directly.
 */
package com.dorravo.architecture.device.zebra;

public class CpclCommandString
{
	public String command= "";
	
	public String getCommand()
    {
        return this.command;
    }
	
	public void setCommand(String command)
    {
        this.command = command;
    }

}
