/*
 * Accumulates printer output in a fixed 32000-byte buffer filled from the front, with
 * printByteDataCount marking the used length. A segment only records a source, a range and the
 * buffer offset current when it was added; nothing here copies segment data into the buffer. Clear
 * resets the count and the segment list but leaves the old bytes in the array.
 */
package com.dorravo.architecture.device.zebra;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintData
{
	public String encoding = "Cp1252";
	
	public List<PrintDataSegment> printDataSegments = new ArrayList<PrintDataSegment>();

	private static final int MaxDataBufferSize = 32000;
	public int printByteDataCount;
	public byte[] printByteData = new byte[MaxDataBufferSize];

	public PrintData()
	{
		
	}
	
	public PrintData(String enc)
	{
		encoding = enc;
	}
	
	public void AddSegment(String source)
	{
		PrintDataSegment printDataSegment = new PrintDataSegment();
		printDataSegment.atPrintByteDataOffset = printByteDataCount;
		printDataSegment.source = source;
		printDataSegment.sourceOffset = 0;
		// The count is the string's character count, not an encoded byte count.
		printDataSegment.count = source.length();
		
		printDataSegments.add(printDataSegment);
	}
	
	public void AddSegment(byte[] source, int sourceOffset, int count)
	{
		PrintDataSegment printDataSegment = new PrintDataSegment();
		printDataSegment.atPrintByteDataOffset = printByteDataCount;
		printDataSegment.source = source;
		printDataSegment.sourceOffset = sourceOffset;
		printDataSegment.count = count;
		
		printDataSegments.add(printDataSegment);
	}

	public void AddSegment(InputStream source, int sourceOffset, int count)
	{
		PrintDataSegment printDataSegment = new PrintDataSegment();
		printDataSegment.atPrintByteDataOffset = printByteDataCount;
		printDataSegment.source = source;
		printDataSegment.sourceOffset = sourceOffset;
		printDataSegment.count = count;
		
		printDataSegments.add(printDataSegment);
	}
	
	public void Clear()
	{
		printDataSegments.clear();
		printByteDataCount = 0;
	}
	
	public void addByteData(byte[] source, int sourceIndex, int len)
	{
		// Any exception, such as from a null source or a bad index, is swallowed, and the count
		// stays unchanged.
		try
		{
			// Data that would not fit is dropped whole: with 31990 bytes used, 10 more bytes fit
			// and 11 do not.
			if(len <= (MaxDataBufferSize - printByteDataCount))
			{
				System.arraycopy(source, sourceIndex, printByteData, printByteDataCount, len);
				printByteDataCount += len;
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public void addByteData(String source)
	{
		try
		{
			// This check counts characters, but the byte overload checks the encoded length again,
			// so multi-byte text that would overflow is still dropped.
			if(source.length() <= (MaxDataBufferSize - printByteDataCount))
			{
				// An unknown encoding name throws here and is swallowed, so nothing is added.
				byte [] sourceBytes = source.getBytes(encoding);
				addByteData(sourceBytes, 0, sourceBytes.length);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	private byte [] crLf = {'\r','\n'};
	public void addCrLfToByteData()
	{
		// Appends CR LF, under the same capacity rule.
		addByteData(crLf, 0, 2);
	}
}
