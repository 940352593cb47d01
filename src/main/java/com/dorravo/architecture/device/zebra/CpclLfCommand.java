/*
 * Renders a "SETLF" line from a stored height; for example, the default renders as "SETLF
 * 0.0\r\n".
 */
package com.dorravo.architecture.device.zebra;

public class CpclLfCommand
{
	private double height;
	private String command = "";
	
    public double getHeight() { return height; }
    public void setHeight(double value)
    {
        // Negative heights are ignored and the previous value is kept, while 0 is accepted.
        if (value >= 0)
        {
            height = value;
        }
    }

    public String getCommand()
    {
        command = "SETLF " + getHeight() + "\r\n";
        return command;
    }
}
