/*
 * Converts a typed array of string values to a delimited buffer and back, with SourceArray and
 * DestArray as the adapters on each side. format writes a begin marker, then TYPE, COUNT and
 * VALUES in that order, then two end markers. parse reads that layout and calls setElementType,
 * setSize and then parseValue with indexes from zero, so the size is known before values arrive.
 */
package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;

import java.io.UnsupportedEncodingException;

public class FndSimpleArrayParser {
	
	
	public interface SourceArray {
		public String getElementType();
		public int getSize();
		public String formatValue(int index); 
	}
	
	
	public interface DestArray {
		public void setElementType(String type) throws ParseException;
		public void setSize(int count);
		public void parseValue(int index, String value) throws ParseException;
	}
	
	
	public byte[] format(SourceArray srcArray) throws ParseException {
		int size = srcArray.getSize();
		FndTokenWriter writer = new FndTokenWriter();
		writer.write(FndSerializeConstants.BEGIN_BUFFER_MARKER);
		writer.write(FndSerializeConstants.NAME_MARKER);
		writer.write("TYPE");
		writer.write(FndSerializeConstants.VALUE_MARKER);
		writer.write(srcArray.getElementType().toString());
		writer.write(FndSerializeConstants.NAME_MARKER);
		writer.write("COUNT");
		writer.write(FndSerializeConstants.VALUE_MARKER);
		writer.write(String.valueOf(size));
		writer.write(FndSerializeConstants.NAME_MARKER);
		writer.write("VALUES");
		writer.write(FndSerializeConstants.BEGIN_BUFFER_MARKER);
		String value;
		for (int i=0; i<size; ++i) {
			value = srcArray.formatValue(i);
			// A null value is written as a NULL_VALUE_MARKER with no token after it, and parse
			// turns that back into null.
			if (value == null) {
				writer.write(FndSerializeConstants.NULL_VALUE_MARKER);
			}
			else {
				writer.write(FndSerializeConstants.VALUE_MARKER);
				writer.write(value);
			}
		}
		// The first marker closes the VALUES block, the second the whole buffer.
		writer.write(FndSerializeConstants.END_BUFFER_MARKER);
		writer.write(FndSerializeConstants.END_BUFFER_MARKER);
		return writer.getByteBuffer();
	}
	
	
	public void parse(byte[] srcData, DestArray destArray) throws ParseException {
		// A null buffer leaves destArray untouched.
		if ( srcData != null ) {
			// format writes UTF-8, so the bytes are read back as UTF-8 whatever the platform's charset.
			FndTokenReader reader;
			try {
				reader = new FndTokenReader(new String(srcData, FndSerializeConstants.BUFFER_CHARSET));
			}
			catch (UnsupportedEncodingException e) {
				throw encodingError(e);
			}
			reader.matchDelimiter(FndSerializeConstants.BEGIN_BUFFER_MARKER);
			// For a buffer built by format, the outer loop runs three times, once each for TYPE,
			// COUNT and VALUES, and stops on the final END_BUFFER_MARKER.
			char markerChar = reader.getDelimiter();
			while (markerChar != FndSerializeConstants.END_BUFFER_MARKER) {
				if (markerChar != FndSerializeConstants.NAME_MARKER) {
						throw new ParseException("Error in FndSimpleArrayParser.parse(): Expecting NAME_MARKER but found character code " + (int)markerChar);
				}
				
				// An unknown tag is not skipped: the delimiter after it must be NAME_MARKER or
				// END_BUFFER_MARKER, or the next pass throws.
				String tag = reader.getToken();
				
				if ("TYPE".equals(tag)) {
					reader.matchDelimiter(FndSerializeConstants.VALUE_MARKER);
					destArray.setElementType(reader.getToken());
				}
				
				if ("COUNT".equals(tag)) {
					reader.matchDelimiter(FndSerializeConstants.VALUE_MARKER);
					// A non-numeric count raises NumberFormatException rather than ParseException.
					destArray.setSize(Integer.parseInt(reader.getToken()));
				}
				
				if ("VALUES".equals(tag)) {
					reader.matchDelimiter(FndSerializeConstants.BEGIN_BUFFER_MARKER);
					String value;
					int idx = 0;
					// getToken keeps the delimiter that ended a value, so this call returns it and
					// no character is lost.
					markerChar = reader.getDelimiter();
					while (markerChar != FndSerializeConstants.END_BUFFER_MARKER) {
						if (markerChar == FndSerializeConstants.VALUE_MARKER) {
							value = reader.getToken();
						}
						else if (markerChar == FndSerializeConstants.NULL_VALUE_MARKER) {
							value = null;
						}
						else {
							throw new ParseException("Error in FndSimpleArrayParser.parse(): Expecting END_BUFFER_MARKER, VALUE_MARKER or NULL_VALUE_MARKER but found character code "
								+ (int)markerChar);
						}
						destArray.parseValue(idx++, value);
						markerChar = reader.getDelimiter();
					}
				}
				
				// After TYPE and COUNT this returns the delimiter held back by getToken. After
				// VALUES it reads the outer END_BUFFER_MARKER.
				markerChar = reader.getDelimiter();
			}
		}
	}


	//--------------------------------------------------------------------
	// error handlers
	//--------------------------------------------------------------------	

	private static ParseException encodingError(UnsupportedEncodingException e) throws ParseException {
		throw new ParseException(e, "SIMPLEARRENCODING:Unsupported encoding (&1)", e.getMessage());
	}
}
