package com.draterio.jsf.buffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Static methods for reading/writing length prefixes.
 */

public class BufferUtil {

	/**
	 * Each prefix unit carries 6 value bits, so n units hold values below 64^n: 64, 4096, 262144,
	 * 16777216 and 2^30. Six units cover every non-negative int.
	 */
	private static final int BYTE1_MAX = 0x40;
	private static final int BYTE2_MAX = 0x1000;
	private static final int BYTE3_MAX = 0x40000;
	private static final int BYTE4_MAX = 0x1000000;
	private static final int BYTE5_MAX = 0x40000000;

	public final static String LENGTH_PREFIXED_ALPHA = "LPA";
	public final static String LENGTH_PREFIXED_TEXT = "LPT";

	/**
	 * Writes a length in the buffer protocol's special format.
	 * 
	 * @param w
	 *            The buffer to write to.
	 * @param value
	 *            The value.
	 * @return The number of length bytes we wrote.
	 * @exception IOException
	 *                Thrown on i/o errors.
	 */
	public static int writeLengthPrefix(Writer w, int value) throws IOException {
		int prefixSize;

		// A negative value also takes this branch. Only its low 6 bits are written, so it does not
		// read back unchanged.
		if (value < BYTE1_MAX) {
			w.write((byte) (value & 0x3f));
			prefixSize = 1;
		} else if (value < BYTE2_MAX) {

			// The & 0x7f keeps only this unit's 6-bit group plus the continuation bit. It drops
			// the higher bits, which earlier units already carry.
			w.write((byte) ((((value >>> 6) | 0x40) & 0x7f)));
			w.write((byte) (value & 0x3f));
			prefixSize = 2;
		} else if (value < BYTE3_MAX) {

			w.write((byte) ((((value >>> 12) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 6) | 0x40) & 0x7f)));
			w.write((byte) (value & 0x3f));
			prefixSize = 3;
		} else if (value < BYTE4_MAX) {

			w.write((byte) ((((value >>> 18) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 12) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 6) | 0x40) & 0x7f)));
			w.write((byte) (value & 0x3f));
			prefixSize = 4;
		} else if (value < BYTE5_MAX) {

			w.write((byte) ((((value >>> 24) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 18) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 12) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 6) | 0x40) & 0x7f)));
			w.write((byte) (value & 0x3f));
			prefixSize = 5;
		} else {

			w.write((byte) ((((value >>> 30) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 24) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 18) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 12) | 0x40) & 0x7f)));
			w.write((byte) ((((value >>> 6) | 0x40) & 0x7f)));
			w.write((byte) (value & 0x3f));
			prefixSize = 6;
		}

		return prefixSize;
	}

	/**
	 * Writes a length in the buffer protocol's special format.
	 * 
	 * @param buf
	 *            The buffer to write to.
	 * @param offset
	 *            The place the to write the value in <code>buf</code>.
	 * @param value
	 *            The value.
	 * @return The number of length bytes we wrote.
	 */

	public static int writeLengthPrefix(byte[] buf, int offset, int value) {
		// The caller must leave getPrefixSize(value) bytes free at offset. Nothing is checked
		// beyond the array's own bounds.
		int prefixSize;

		if (value < BYTE1_MAX) {
			buf[offset] = (byte) (value & 0x3f);
			prefixSize = 1;
		} else if (value < BYTE2_MAX) {

			buf[offset] = (byte) ((((value >>> 6) | 0x40) & 0x7f));
			buf[offset + 1] = (byte) (value & 0x3f);
			prefixSize = 2;
		} else if (value < BYTE3_MAX) {

			buf[offset] = (byte) ((((value >>> 12) | 0x40) & 0x7f));
			buf[offset + 1] = (byte) ((((value >>> 6) | 0x40) & 0x7f));
			buf[offset + 2] = (byte) (value & 0x3f);
			prefixSize = 3;
		} else if (value < BYTE4_MAX) {

			buf[offset] = (byte) ((((value >>> 18) | 0x40) & 0x7f));
			buf[offset + 1] = (byte) ((((value >>> 12) | 0x40) & 0x7f));
			buf[offset + 2] = (byte) ((((value >>> 6) | 0x40) & 0x7f));
			buf[offset + 3] = (byte) (value & 0x3f);
			prefixSize = 4;
		} else if (value < BYTE5_MAX) {
			buf[offset] = (byte) ((((value >>> 24) | 0x40) & 0x7f));
			buf[offset + 1] = (byte) ((((value >>> 18) | 0x40) & 0x7f));
			buf[offset + 2] = (byte) ((((value >>> 12) | 0x40) & 0x7f));
			buf[offset + 3] = (byte) ((((value >>> 6) | 0x40) & 0x7f));
			buf[offset + 4] = (byte) (value & 0x3f);
			prefixSize = 5;
		} else {
			buf[offset] = (byte) ((((value >>> 30) | 0x40) & 0x7f));
			buf[offset + 1] = (byte) ((((value >>> 24) | 0x40) & 0x7f));
			buf[offset + 2] = (byte) ((((value >>> 18) | 0x40) & 0x7f));
			buf[offset + 3] = (byte) ((((value >>> 12) | 0x40) & 0x7f));
			buf[offset + 4] = (byte) ((((value >>> 6) | 0x40) & 0x7f));
			buf[offset + 5] = (byte) (value & 0x3f);
			prefixSize = 6;
		}

		return prefixSize;
	}

	/**
	 * Writes a length in the buffer protocol's special format.
	 * 
	 * @param as
	 *            The buffer to write to.
	 * @param value
	 *            The value.
	 * @return The number of length bytes we wrote.
	 */

	public static int writeLengthPrefix(AutoString as, int value) {

		int prefixSize;

		if (value < BYTE1_MAX) {
			// Each unit is appended as a char with the same values as the byte forms, so all three
			// writers produce the same sequence.
			as.append((char) (value & 0x3f));
			prefixSize = 1;
		} else if (value < BYTE2_MAX) {
			as.append((char) ((((value >>> 6) | 0x40) & 0x7f)));
			as.append((char) (value & 0x3f));
			prefixSize = 2;
		} else if (value < BYTE3_MAX) {
			as.append((char) ((((value >>> 12) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 6) | 0x40) & 0x7f)));
			as.append((char) (value & 0x3f));
			prefixSize = 3;
		} else if (value < BYTE4_MAX) {
			as.append((char) ((((value >>> 18) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 12) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 6) | 0x40) & 0x7f)));
			as.append((char) (value & 0x3f));
			prefixSize = 4;
		} else if (value < BYTE5_MAX) {
			as.append((char) ((((value >>> 24) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 18) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 12) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 6) | 0x40) & 0x7f)));
			as.append((char) (value & 0x3f));
			prefixSize = 5;
		} else {
			as.append((char) ((((value >>> 30) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 24) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 18) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 12) | 0x40) & 0x7f)));
			as.append((char) ((((value >>> 6) | 0x40) & 0x7f)));
			as.append((char) (value & 0x3f));
			prefixSize = 6;
		}

		return prefixSize;
	}

	/**
	 * Reads a length prefix in the buffer protocol's special format.
	 * 
	 * @param r
	 *            The reader to read the value from.
	 * @return The value.
	 * @exception IOException
	 *                Thrown on i/o errors.
	 */

	public static int readLengthPrefix(Reader r) throws IOException {
		int val = 0;
		byte b = readUnit(r.read());

		// Units with 0x40 set are shifted in 6 bits at a time, until the unit without it ends the
		// prefix.
		while ((b & 0x40) == 0x40) {
			val <<= 6;
			val += b & 0x3f;
			b = readUnit(r.read());
		}

		// The terminating unit supplies the low 6 bits. For example, 0x41, 0x24 gives (1 << 6) +
		// 36 = 100.
		val <<= 6;
		val += b & 0x3f;

		return val;
	}

	/**
	 * Reads a length prefix in the buffer protocol's special format.
	 * 
	 * @param is
	 *            The input stream to read the value from.
	 * @return The value.
	 * @exception IOException
	 *                Thrown on i/o errors.
	 */

	public static int readLengthPrefix(InputStream is) throws IOException {

		int val = 0;
		byte b = readUnit(is.read());

		while ((b & 0x40) == 0x40) {
			val <<= 6;
			val += b & 0x3f;
			b = readUnit(is.read());
		}

		val <<= 6;
		val += b & 0x3f;

		return val;
	}

	private static byte readUnit(int c) throws EOFException {
		if (c < 0) {
			throw new EOFException();
		}
		return (byte) c;
	}

	/**
	 * Reads a length in the buffer protocol's special format.
	 * 
	 * @param buf
	 *            The buffer to read from.
	 * @return The value.
	 */

	public static int readLengthPrefix(byte[] buf) {
		return readLengthPrefix(buf, 0);
	}

	/**
	 * Reads a length in the buffer protocol's special format.
	 * 
	 * @param buf
	 *            The buffer to read from.
	 * @param offset
	 *            The place to read the value from <code>buf</code>.
	 * @return The value.
	 */
	public static int readLengthPrefix(byte[] buf, int offset) {

		// Only the value is returned, not the number of bytes consumed. For prefixes made by
		// writeLengthPrefix, getPrefixSize(value) gives that count.
		int val = 0;

		while ((buf[offset] & 0x40) == 0x40) {
			val <<= 6;
			val += buf[offset] & 0x3f;
			offset++;
		}
		val <<= 6;
		val += buf[offset] & 0x3f;

		return val;
	}

	/**
	 * Gives the number of bytes needed to store length information for an attribute. The maximum number of bytes is
	 * 6.
	 * 
	 * @param value
	 *            The number that the length prefix should represent.
	 * @return The number of bytes needed for the prefix representing <code>value</code>.
	 */
	public static int getPrefixSize(int value) {
		// These thresholds must match the branches in writeLengthPrefix, or callers will size
		// buffers wrongly.
		return (value < BYTE1_MAX) ? 1 : (value < BYTE2_MAX) ? 2 : (value < BYTE3_MAX) ? 3 : (value < BYTE4_MAX) ? 4
				: (value < BYTE5_MAX) ? 5 : 6;
	}
}
