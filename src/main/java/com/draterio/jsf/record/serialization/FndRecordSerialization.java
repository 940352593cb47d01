package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;

/**
 * The <code>FndRecordSerialization</code> interface defines the 
 * parsing and formating of buffer records for the internal buffer format.
 *  
 */
public interface FndRecordSerialization {
	
	/**
	 * Parses buffers from a token stream of the format: <code>{1'T'valFor(T)}</code> or
	 * <pre><code>BUE 
	 * {1'N'{1'RCD' value} {1'RST' value}}*
	 * 	{1'T'valFor(T)}*
	 * AE
	 * </code></pre>
	 * In the {} brackets, NAME_MARKER characters have been omitted for clarity.
	 * If 'N', 'RCD' etc. appear, NAME_MARKERS are present in the stream. 
	 * Vertical array records are structured per line: all values for a column are on the same line.
	 * Zero, one or more values are present. All present attributes are formatted based on their data types.
	 * <p>
	 * <code>parseItem()</code> expects the <code>{1'T'valFor(T)}</code> format. 
	 * </p>
	 *  
	 * @throws ParseException if the stream contains some illegal byte values.
	 */
	public void parse(FndTokenReader reader) throws ParseException;

	/**
	 * Formats buffers as a binary representation. See <code>parse(FndTokenReader)</code>
	 * for format description.
	 * 
	 * @throws ParseException if the record cannot be formatted.
	 */
	public void format(FndTokenWriter writer) throws ParseException;

	/**
	 * Parses buffer parameters and values. Format is <code>{1'T'valFor(T)}
	 * </code>. 
	 * 
	 * @throws ParseException if the stream contains some illegal byte values.
	 */
	void parseItem(FndTokenReader reader) throws ParseException;

	/**
	 * Formats buffer array. Format is <code>{1'T'valFor(T)}
	 * </code>.
	 * 
	 * @throws ParseException if the record cannot be formatted.
	 */
	void formatItem(FndTokenWriter writer) throws ParseException;
	
	/**
	 * Parses a buffer. Format is 
	 * <code>{itemFor(EachCol)}*
	 * </code>. 
	 * 
	 * @throws ParseException if the stream contains some illegal byte values.
	 */
	public void parseBuffer(FndTokenReader reader) throws ParseException;

	/**
	 * Formats a buffer. Format is <code>{itemFor(EachCol)}*
	 * </code>. 
	 * 
	 * @throws ParseException if the record cannot be formatted.
	 */
	void formatBuffer(FndTokenWriter writer) throws ParseException;
}
