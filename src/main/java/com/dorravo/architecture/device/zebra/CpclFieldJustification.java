/*
 * Renders a CENTER, RIGHT or LEFT justification line, with an optional reference value after the
 * keyword.
 */
package com.dorravo.architecture.device.zebra;

public class CpclFieldJustification
{
	private To to;

    public enum To {Left, Center ,Right};

    /**
     * The value -1 means no reference, and getCommand then omits the number.
     */
    private double reference = -1;
    
    public CpclFieldJustification()
    {
        reference = -1;
    }
    
    public CpclFieldJustification(To justification)
    {
        to = justification;
        reference = -1;
    }

    public CpclFieldJustification(To justification, double reference)
    {
        to = justification;
        this.reference = reference;
    }

    public String getCommand()
    {
        String cmd = "";

        // A null alignment, as left by the no-argument constructor, falls through to LEFT.
        if (to == To.Center)
            cmd = "CENTER";
        else if (to == To.Right)
            cmd = "RIGHT";
        else 
            cmd = "LEFT";

        // Justification To.Center with reference 200 gives "CENTER 200.0\r\n", and with no
        // reference it gives "CENTER\r\n".
        if (reference != -1)
        {
            cmd += " " + reference;
        }

        cmd += "\r\n";

        return cmd;
    }
}
