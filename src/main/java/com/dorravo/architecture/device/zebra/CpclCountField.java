/*
 * Emits a COUNT line only when enabled and nothing otherwise; e.g. enabled with "5" gives "COUNT
 * 5" plus CRLF.
 */
package com.dorravo.architecture.device.zebra;

public class CpclCountField {
	public boolean enabled;
	public String incrementsOf = "0";

	public String getCommand()
    {
        String result = "";
        if (enabled)
            result = "COUNT " + incrementsOf + "\r\n";
        return result;
    }
}
