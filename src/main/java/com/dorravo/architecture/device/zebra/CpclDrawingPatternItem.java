/*
 * Wraps one CpclDrawingPattern and renders it as a "PATTERN n" line.
 */
package com.dorravo.architecture.device.zebra;

public class CpclDrawingPatternItem
{
    public CpclDrawingPattern pattern;

    public CpclDrawingPatternItem(CpclDrawingPattern Pattern)
    {
        pattern = CpclDrawingPattern.FilledSolid;

        pattern = Pattern;
    }

    public String getCommand()
    {
        // If pattern is null, getCode throws, the catch swallows it, and this "PATTERN 100"
        // default is returned.
        String cmd = "PATTERN 100\r\n";

        try
        {
            cmd = "PATTERN " + pattern.getCode() + "\r\n";
        }
        catch (Exception e)
        {
        }

        return cmd;
    }
}
