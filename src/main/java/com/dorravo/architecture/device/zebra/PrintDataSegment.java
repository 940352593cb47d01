package com.dorravo.architecture.device.zebra;

public class PrintDataSegment
{
	public int atPrintByteDataOffset; // Offset in the final print buffer where this segment is to be copied
	/**
	 * Holds a String, byte array or InputStream, as passed to the matching AddSegment overload.
	 */
	public Object source;
	public int sourceOffset; // Offset in the source where to start copying from
	public int count; // Number of bytes to copy to print buffer
}
