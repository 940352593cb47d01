package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;

/**
 * The <code>FndRecordArraySerialization</code> interface defines the 
 * parsing and formating of buffer arrays for the internal buffer format.
 *  
 */
public interface FndRecordArraySerialization {
	
	/**
	 * Parses buffer array from a token stream. The format is:
	 * <pre><code>
	 * BUE 
	 * 	{1'N'{1'RID' value} {1'RST' value}}
	 * 	BUE 
	 * 		{1'RCD'{1'attrname' value...}}*
	 * 	AEB
	 * AE
	 * </code></pre>
	 * In the {} brackets, NAME_MARKER characters have been omitted for clarity.
	 * If 'N', 'RCD' etc. appear, NAME_MARKERS are present in the stream.
	 * Zero, one or more RCD records may be present. All present attributes in these records 
	 * are formatted based on their data types.
	 * 
	 * @throws ParseException if the stream contains some illegal byte values.
	 */
	public void parseRecordArray(FndTokenReader reader) throws ParseException;

	/**
	 * Formats buffer array as a binary representation according to the internal buffer 
	 * format. See <code>parseRecordArray(FndTokenReader)</code> for format details.
	 * @throws ParseException if the record has an erroneous data state.
	 */
	public void formatRecordArray(FndTokenWriter writer) throws ParseException;
}
