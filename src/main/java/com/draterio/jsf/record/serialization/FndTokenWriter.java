/*
 * Builds the encoded form of a buffer. Character tokens and delimiters pass through a UTF-8
 * OutputStreamWriter into an FndByteBufferOutputStream, while base64 and binary tokens go straight
 * to that stream as bytes. Because the writer buffers characters, the byte methods flush it first
 * so output keeps the order of the calls. The Writer constructor sets no byte stream, so methods
 * needing one throw BYTEBUFNOTUSED.
 */
package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.buffer.BufferUtil;
import com.draterio.jsf.buffer.UTF8ByteCounter;
import com.draterio.jsf.record.FndAttributeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Writes tokens, delimiters and binary data to a token stream.
 */
public class FndTokenWriter {

	private FndByteBufferOutputStream out;
	private Writer writer;
	/**
	 * Counts chars passed to write, not encoded bytes, so a character taking two UTF-8 bytes
	 * counts once.
	 */
	private int count;


	public FndTokenWriter(int initialLength) throws ParseException {
		out = new FndByteBufferOutputStream(initialLength);
		try {
			writer = new OutputStreamWriter(out, FndSerializeConstants.BUFFER_CHARSET);
		}
		catch (UnsupportedEncodingException e) {
			throw new ParseException(e, "CREATETOKENWRITTER:Cannot create FndTokenWriter: &1", e.getMessage());
		}
	}


	public FndTokenWriter(Writer writer) {
		this.writer = writer;
	}


	public FndTokenWriter() throws ParseException {
		this(1024);
	}


	public void writeStringToken(String value) throws ParseException {
		if (FndSerializeConstants.SUPPORT_LENGTH_PREFIX) {
			try {
				// The prefix holds the UTF-8 byte length, which can exceed value.length() for
				// non-ASCII text.
				int byteCount = UTF8ByteCounter.count(value, UTF8ByteCounter.Type.STRING_TO_UTF8);
				BufferUtil.writeLengthPrefix(writer, byteCount);
				writer.write(value);
			}
			catch (IOException ex) {
				throw new ParseException(ex, ex.getMessage());
			}
		}
		else {
			write(value);
		}
	}


	public void writeStringType(String type) throws ParseException {
		if (FndSerializeConstants.SUPPORT_LENGTH_PREFIX) {
			// With prefixes on, only the ALPHA and TEXT type markers are accepted, written as LPA
			// and LPT; any other type throws.
			if (type.equals(FndAttributeType.ALPHA.getTypeMarker())) {
				write("LPA");
			}
			else if (type.equals(FndAttributeType.TEXT.getTypeMarker())) {
				write("LPT");
			}
			else {
				throw new ParseException("typeString should be \"T\" or \"A\"");
			}
		}
		else {
			write(type);
		}
	}


	public void write(String s) throws ParseException {
		try {
			writer.write(s);
			count += s.length();
		}
		catch (IOException e) {
			throw new ParseException(e.toString());
		}
	}


	public void write(char ch) throws ParseException {
		try {
			writer.write(ch);
			++count;
		}
		catch (IOException e) {
			throw new ParseException(e.toString());
		}
	}


	public void writeBase64(byte[] data) throws ParseException {
		checkByteBuffer();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		try {
			writer.flush();
			new Base64().encode(in, out);
		}
		catch (IOException e) {
			throw new ParseException(e,"BASE64ENCODE:IO error during BASE64 encoding: &1", e.getMessage());
		}
	}


	public void writeBinaryToken(byte[] data) throws ParseException {
		checkByteBuffer();
		try {
			writer.flush();
			// Layout for three bytes: the indicator, then 0, 0, 0, 3, then the three bytes.
			out.write(FndSerializeConstants.BINARY_INDICATOR);
			writeInt(data.length, out);
			out.write(data);
		}
		catch (IOException e) {
			throw new ParseException(e,"WRITEBINARY:IO error when writing binary data: &1", e.getMessage());
		}
	}


	public String getBuffer() throws ParseException {
		try {
			return new String(getByteBuffer(), FndSerializeConstants.BUFFER_CHARSET);
		}
		catch (UnsupportedEncodingException e) {
			throw new ParseException(e, "STRBUFFERGET:Cannot create string form of buffer: &1", e.getMessage());
		}
	}


	public byte[] getByteBuffer() throws ParseException {
		checkByteBuffer();
		try {
			writer.flush();
		}
		catch (IOException e) {
			throw new ParseException(e, "BYTEBUFFERGET:IO error during fetching byte data: &1", e.getMessage());
		}
		// getBytes merges the chunks into one array and keeps it as the content, so later writes
		// append and the next call returns everything so far.
		return out.getBytes();
	}


	public int getCount() {
		return count;
	}


	public int countUnusedBytes() throws ParseException {
		checkByteBuffer();
		// Set only by getByteBuffer, so this is zero before the first call; it is the free room
		// left in the last chunk at that call.
		return out.unusedSize();
	}


	private void checkByteBuffer() throws ParseException {
		if (out == null) {
			throw new ParseException("BYTEBUFNOTUSED: The byte buffer is not used by this instance of FndTokenWriter.");
		}
	}


	// writes the value as four bytes, most significant byte first
	private void writeInt(int value, OutputStream out) throws IOException {
			// Big-endian: 300 is written as 0, 0, 1, 44.
			out.write(value >>> 24 & 0xff);
			out.write(value >>> 16 & 0xff);
			out.write(value >>> 8 & 0xff);
			out.write(value & 0xff);
	}

}
