/*
 * Encodes a byte stream to Base64 text and decodes it back, and offers static size estimates and a
 * command-line entry point. encode reads the input in lines of up to 57 bytes and writes each
 * 3-byte group as four characters from map, optionally ending each line with CR LF. decode maps
 * characters through the lazily built demap table, gathers four values per group and writes one to
 * three bytes depending on padding. Both directions hold the current streams in the input and
 * output fields for the length of a call.
 */
package com.draterio.jsf.record.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream based Base64 encoder and decoder.
 * <p/>
 * This class is not thread-safe.
 * <p/>
 * <b>Please <em>do not share a single instance</em> of this class across multiple threads.</b>
 */
public class Base64
{
    public void encode(InputStream in, OutputStream out) throws IOException {
    	encode(in, out, true);
    }

    public void encode(InputStream in, OutputStream out, boolean newLine)
			throws IOException {
		byte[] inbuf;
		int n;

		inbuf = new byte[bytes_per_line];
		input = in;
		output = out;

		// Each pass fills one line buffer. Example: 58 input bytes give a 57-byte line of 76
		// characters plus CR LF, then a 1-byte line that yields one padded group and its own CR
		// LF.
		while (true) {
			n = fill(inbuf);
			if (n == 0)
				break;
			for (int i = 0; i < n; i += 3)
				if (i + 3 <= n)
					encodeGroup(inbuf, i, 3);
				else
					encodeGroup(inbuf, i, n - i);
			if (newLine) {
				out.write(13);
				out.write(10);
			}
			// A full buffer may be followed by more data, so only a partial one ends the loop;
			// input that is an exact multiple of 57 bytes ends when the next fill returns 0,
			// without an empty line.
			if (n < inbuf.length)
				break;
		}
		input = null;
		output = null;
	}
    
    

	/**
	 * Splits n bytes (1 to 3) starting at js into 6-bit indexes into map. The masks after each
	 * shift drop the sign bits a promoted byte carries, so byte 0xFF still gives index 63 from b
	 * >>> 2 & 63. Short groups write the pad value 61 for each missing character.
	 */
	private void encodeGroup(byte buf[], int js, int n) throws IOException {
		if (n == 1) {
			byte b = buf[js];
			output.write(map[b >>> 2 & 63]);
			output.write(map[(b << 4 & 48) + 0]);
			output.write(61);
			output.write(61);
		} else if (n == 2) {
			byte b = buf[js];
			byte b1 = buf[js + 1];
			output.write(map[b >>> 2 & 63]);
			output.write(map[(b << 4 & 48) + (b1 >>> 4 & 15)]);
			output.write(map[(b1 << 2 & 60) + 0]);
			output.write(61);
		} else {
			byte b = buf[js];
			byte b1 = buf[js + 1];
			byte b2 = buf[js + 2];
			output.write(map[b >>> 2 & 63]);
			output.write(map[(b << 4 & 48) + (b1 >>> 4 & 15)]);
			output.write(map[(b1 << 2 & 60) + (b2 >>> 6 & 3)]);
			output.write(map[b2 & 63]);
		}
	}

	/**
	 * Reads byte by byte until buf is full or the stream ends and returns the count; 0 means
	 * nothing was left.
	 */
	private int fill(byte buf[]) throws IOException {
		int i;
		for (i = 0; i < buf.length; i++) {
			int j = input.read();
			if (j == -1)
				return i;
			buf[i] = (byte) j;
		}

		return i;
	}

	/**
	 * Builds the 128-entry reverse table once: every code starts as BAD, each alphabet code gets
	 * its 6-bit index, space, CR and LF become SKIP and 61 becomes PAD. The sentinels 100 to 102
	 * lie above 63, so they never clash with data values.
	 */
	private void initDecodeMap() {
		if (demap == null) {
			demap = new byte[128];
			int i;
			for (i = 0; i < 128; i++) {
				demap[i] = BAD;
			}

			for (i = 0; i < 64; i++) {
				demap[map[i]] = (byte) i;
			}

			demap[32] = SKIP;
			demap[13] = SKIP;
			demap[10] = SKIP;
			demap[61] = PAD;
		}
	}

	/**
	 * Decodes groups until the first read of a group meets end of input, which ends decoding
	 * normally; the finally block clears the stream fields even when an error escapes.
	 */
	public void decode(InputStream in, OutputStream out) throws IOException {
		initDecodeMap();
		input = in;
		output = out;
		try {
			do
				decodeGroup();
			while (true);
		} catch (EndOfStreamException _ex) {
			output.flush();
		} finally {
			input = null;
			output = null;
		}
	}

	public String decode(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		decode(in, bos);
		return bos.toString();
	}

	/**
	 * Returns the next 6-bit value or PAD and skips whitespace entries. A -1 from the stream
	 * raises EndOfStreamException, and codes above 127 or mapped to BAD raise IOException.
	 */
	private byte decodeByte() throws IOException {
		do {
			int i = input.read();
			if (i < 0 || i > 127)
				if (i == -1)
					throw new EndOfStreamException();
				else
					badCharacter(i);
			byte byte0 = demap[i];
			if (byte0 == SKIP)
				continue;
			if (byte0 == BAD)
				badCharacter(i);
			return byte0;
		} while (true);
	}

	private void decodeGroup() throws IOException {
		byte byte0 = decodeByte();
		byte byte1;
		byte byte2;
		byte byte3;
		// End of input after the first character of a group means a truncated group, so it becomes
		// a plain IOException instead of the signal decode catches.
		try {
			byte1 = decodeByte();
			byte2 = decodeByte();
			byte3 = decodeByte();
		} catch (EndOfStreamException _ex) {
			throw new IOException("Unexpected end of Base64 stream");
		}
		// byte4 counts the output bytes: two pads give 1, one trailing pad gives 2, none gives 3.
		byte byte4;
		if (byte0 == PAD || byte1 == PAD)
			throw new IOException("Invalid positioned Base64 pad character '='");
		if (byte2 == PAD) {
			if (byte3 != PAD)
				throw new IOException(
						"Base64 pad character '=' followed by non pad character");
			byte4 = 1;
		} else if (byte3 == PAD)
			byte4 = 2;
		else
			byte4 = 3;
		output.write((byte) (byte0 << 2 & 252 | byte1 >>> 4 & 3));
		if (byte4 > 1)
			output.write((byte) (byte1 << 4 & 240 | (byte) (byte2 >>> 2) & 15));
		if (byte4 > 2)
			output.write((byte) (byte2 << 6 & 192 | (byte) byte3 & 63));
	}

	private void badCharacter(int i) throws IOException {
		throw new IOException("Invalid character '" + (char) i
				+ "' in Base64 stream");
	}

    /**
     * Example: 100 bytes need ceil(100 / 3) = 34 groups, which is 136 characters; with newlines
     * ceil(136 / 76) = 2 line ends add 4, giving 140, which matches what encode writes.
     */
    public static int encodedSize(int size, boolean newLines ) {
		int enc_size = 0;
		if (size == 0) {
			enc_size = 0;
		} else {
			// Encoded size for integral number of atoms
			enc_size = (int) (Math.ceil(size / 3.0)) * 4;
			
			if ( newLines ) {
			    // add room for new lines.
			    enc_size += (int) Math.ceil(enc_size / 76.0) * 2;
			}
		}

		return enc_size;
	}
    
    /**
     * Assumes 78-byte lines (76 characters plus CR LF). Example: 140 bytes containing CR give 2
     * lines, so size is 136 and the count is 102, minus 2 for the pads at indexes 136 and 137,
     * which gives 100. Non-empty input always yields at least 1.
     */
    public static int decodedSize( byte[] encoded, boolean newLines ) {
    	int decoded_size = 0;	    	
    	
    	// size of encoded data
    	int size = encoded.length;
    	int line_separator_size = 0;
    	
    	if ( size == 0 ) {
    		decoded_size = 0;
    	} else {
    		if ( newLines ) {
    			// Get number of new lines
    			int lines = (int) Math.ceil( size/78.0 );
    			
    			// Each line ends with either RN or just N
    			// a line separator of two bytes is assumed if any R occurs in the data
    			line_separator_size = lastIndexOf( encoded, (byte) '\r') < 0 ? 1 : 2; 
    					
    			
    			// remove the lines from the encoded size
    			size -= ( line_separator_size * lines );    			
    		}
    		
    		// Calculate the integral number of atoms
    		decoded_size = (size/4) * 3;
    		
    		// Check if the last atom has a padding of =
    		int last_byte_index = encoded.length -line_separator_size- 1;
    		if ( encoded[ last_byte_index ] == '=' ) {
    			decoded_size--;
    		}
    		
    		if ( encoded[ last_byte_index - 1] == '=' ) {
    			decoded_size--;
    		}

    		// at least one char to keep it valid
    		decoded_size = decoded_size < 1 ? 1 : decoded_size;   
    	}
    	
    	return decoded_size;
    }
    
    private static int lastIndexOf( byte[] arr, byte value ) {
    	for ( int i = arr.length -1; i >= 0; i-- ) {
    		if ( arr[i] == value ) {
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
	/**
	 * Expects a mode argument starting with e or d, then the input and output file names; encoding
	 * adds line breaks.
	 */
	public static void main(final String[] args) throws Exception {
    	int bufferSize = 64000;
    	if (args.length == 3 && args[0].startsWith("e")) {
    		final BufferedInputStream in = new BufferedInputStream(new FileInputStream(args[1]), bufferSize);
    		final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(args[2]), bufferSize);
    		new Base64().encode(in, out);
    		in.close();
    		out.close();
    	} else
    	if (args.length == 3 && args[0].startsWith("d")) {
    		final BufferedInputStream in = new BufferedInputStream(new FileInputStream(args[1]), bufferSize);
    		final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(args[2]), bufferSize);
    		new Base64().decode(in, out);
    		in.close();
    		out.close();
    	} else {
    		System.out.println("Usage: java Base64 e[ncode] <in-file> <out-file>");
    		System.out.println("       java Base64 d[ecode] <in-file> <out-file>");
    	}
    }
    
    
    
    static final int bytes_per_atom = 3;
	static final int bytes_per_line = 19 * bytes_per_atom;
	
    private static final byte map[] = { 65, 66, 67, 68, 69, 70, 71, 72, 73,
            74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
            97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
            111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49,
            50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };
    private static byte demap[];
    private static byte BAD = 100;
    private static byte SKIP = 101;
    private static byte PAD = 102;
    private InputStream input;
    private OutputStream output;

}
