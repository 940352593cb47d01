/*
 * Emits a command keyword alone on a line ending in CRLF, e.g. "JOURNAL" followed by CRLF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclCommandNoParameter
{
	private String command = "";
	private String name;
	
	public CpclCommandNoParameter(String name)	    
	{
		this.name = name;
	}

	public String getCommand()
    {
        command = this.name + "\r\n";
        return command;
    }

}
