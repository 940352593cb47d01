package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads tokens and delimiters from a token stream.
 */
public class FndTokenReader {
	/**
	 * Char 0 is never a delimiter (those are codes 14 to 28), so it marks that no delimiter is
	 * pushed back.
	 */
	private static final char null_char = 0;
	private Reader input;
	private char[] buffer;
	private int count;
	private char delimiter;


	public FndTokenReader(InputStream input, String charsetName) throws IOException {
		this.input = new BufferedReader(new InputStreamReader(input, charsetName));
		this.buffer = new char[1024];
		this.count = 0;
	}


	/**
	 * Decodes with the platform default charset, unlike the charsetName constructor.
	 */
	public FndTokenReader(InputStream input) {
		this.input = new BufferedReader(new InputStreamReader(input));
		this.buffer = new char[1024];
		this.count = 0;
	}


	public FndTokenReader(Reader input) {
		this.input = input;
		this.buffer = new char[1024];
		this.count = 0;
	}


	public FndTokenReader(String data) {
		this.input = new BufferedReader(new StringReader(data));
		this.buffer = new char[1024];
		this.count = 0;
	}


	// Reads the next delimiter in the stream. If a delimiter has been
	// previously unread, it is returned.
	public char getDelimiter() throws ParseException {
		// A delimiter left by getToken is returned first and then cleared, without reading the
		// stream.
		if (delimiter == null_char) {
			int ch;
			try {
				ch = input.read();
			}
			catch (IOException e) {
				throw new ParseException(e.toString());
			}
			switch (ch) {
				case  -1: throw new ParseException("EOS: Expecting delimiter but found end-of-stream");
				case  14: case 15: case 16: case 17:
				case  18: case 19: case 20: case 21:
				case  22: case 23: case 24: case 25:
				case  26: case 27: case 28:
					return (char)ch;
				default:
					throw new ParseException("NODELIM: Expecting delimiter but found character code " + ch);
			}
		}
		char ch = delimiter;
		delimiter = null_char;
		return ch;
	}


	// Reads the next token in the stream. End of stream or any delimiter
	// characters have a meaning of end of token. The delimiter that ends
	// the token is kept for the next call to getDelimiter().
	// If end of stream is encountered in the middle of a token, the
	// available token is returned even if it is partial.
	public String getToken() throws ParseException {
		// A pending delimiter means the token would be empty. Calling getToken twice without
		// getDelimiter in between therefore fails.
		if (delimiter != null_char) {
			throw new ParseException("NOTOKEN: Expecting token but found delimiter code " + (int)delimiter);
		}
		count = 0;
		int ch;
		while (true) {
			try {
				ch = input.read();
			}
			catch (Exception e) {
				throw new ParseException(e.toString());
			}
			switch (ch) {
				case -1:
					// An empty token at end of stream is an error, but a partial one is returned.
					if (count == 0) { throw new ParseException("ENDSTR: Unexpected end of stream"); }
					return new String(buffer, 0, count);
				case  14: case 15: case 16: case 17:
				case  18: case 19: case 20: case 21:
				case  22: case 23: case 24: case 25:
				case  26: case 27: case 28:
					delimiter = (char)ch;
					return new String(buffer, 0, count);
				default:
					// The buffer doubles when full, for example from 1024 to 2048 chars, and keeps
					// its grown size for later tokens.
					if (count == buffer.length) {
						char[] newbuf = new char[count*2];
						System.arraycopy(buffer, 0, newbuf, 0, count);
						buffer = newbuf;
					}
					buffer[count++] = (char)ch;
			}
		}
	}


	// Reads one delimiter and expects it to match the given value.
	public void matchDelimiter(char expected) throws ParseException {
		char ch = getDelimiter();
		if (ch != expected) {
			throw new ParseException("WRONGDELIM: Expecting delimiter code " + (int)expected +" but found code " + (int)ch);
		}
	}


	// dummy implementation
	public String getLPStringToken() throws ParseException {
		throw new ParseException("implementation required");
	}


	// dummy implementation
	public byte[] getBinaryToken() throws ParseException {
		throw new ParseException("implementation required");
	}
}
