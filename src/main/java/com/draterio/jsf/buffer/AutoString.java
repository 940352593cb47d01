package com.draterio.jsf.buffer;

/**
 * A class for efficiently automating (dynamically appending to) a string.
 * 
 */
public final class AutoString implements Cloneable {
	/**
	 * Only the first length chars are content; the rest is spare capacity. clear() resets length
	 * but keeps the array.
	 */
	private char[] value;
	private int length;

	/**
	 * Creates an AutoString of the specified size.
	 */
	public AutoString(int initialSize) {
		value = new char[initialSize];
		length = 0;
	}

	/**
	 * Creates an AutoString of default size.
	 */
	public AutoString() {
		this(256);
	}

	/**
	 * Appends string. Doesn't do anything if <code>str == null</code>.
	 */
	public void append(String str) {
		if (str != null) {
			int len = str.length();
			if (length + len > value.length) {
				// The array only grows and never shrinks.
				reallocate(length + len);
			}
			str.getChars(0, len, value, length);
			length += len;
		}
	}

	/**
	 * Appends two strings.
	 */
	public void append(String text1, String text2) {
		append(text1);
		append(text2);
	}

	/**
	 * Appends three strings.
	 */
	public void append(String text1, String text2, String text3) {
		append(text1);
		append(text2);
		append(text3);
	}

	/**
	 * Appends four strings
	 */
	public void append(String text1, String text2, String text3, String text4) {
		append(text1);
		append(text2);
		append(text3);
		append(text4);
	}

	/**
	 * Appends five strings
	 */
	public void append(String text1, String text2, String text3, String text4, String text5) {
		append(text1);
		append(text2);
		append(text3);
		append(text4);
		append(text5);
	}

	/**
	 * Appends characters.
	 */
	public void append(char[] cbuf, int off, int len) {
		if (len != 0) {
			if (length + len > value.length) {
				reallocate(length + len);
			}
			System.arraycopy(cbuf, off, value, length, len);
			length += len;
		}
	}

	/**
	 * Append contents of a AutoString.
	 */
	public void append(AutoString buf) {
		// buf.value is read before any reallocation, so appending an AutoString to itself still
		// copies the old content.
		append(buf.value, 0, buf.length);
	}

	/**
	 * Appends a single character.
	 */
	public void append(char ch) {
		if (length + 1 > value.length) {
			reallocate(length + 1);
		}
		value[length++] = ch;
	}

	/**
	 * Appends a signed integer, without using String.valueOf().
	 */
	public void appendInt(int number) {

		// make room for max number of digits in a signed 32 bit decimal integer
		if (length + 12 > value.length) {
			reallocate(length + 12);
		}

		if (number < 0) {
			if (number == Integer.MIN_VALUE) {
				append("-2147483648");
				return;
			}
			value[length++] = '-';
			number = -number;
		}

		// Digits are written least significant first and then reversed in place. For example, 120
		// is written as '0','2','1' and swapped to "120".
		int first = length;

		// A do-while is used so that zero still produces the single digit "0".
		do {
			value[length++] = (char) (number % 10 + '0');
			number /= 10;
		} while (number > 0);

		int last = length - 1;

		while (first < last) {
			char tmp = value[first];
			value[first] = value[last];
			value[last] = tmp;
			first++;
			last--;
		}
	}

	/**
	 * Appends a boolean value.
	 */
	public void appendBoolean(boolean b) {
		append(b ? "true" : "false");
	}

	/**
	 * Clears the AutoString.
	 */
	public void clear() {
		this.length = 0;
	}

	/**
	 * Length of AutoString.
	 */
	public int length() {
		return this.length;
	}

	/**
	 * Reallocates the char[] buffer to be at least <code>needSize</code>&nbsp;chars long.
	 */
	private void reallocate(int needSize) {
		// Capacity doubles, or grows to needSize if that is larger. For example, 256 chars needing
		// 300 becomes 512, and 256 needing 600 becomes 600. A zero-capacity buffer therefore grows
		// straight to needSize.
		int extsize = value.length * 2; // extend by a factor 2x

		char[] newvalue = new char[needSize > extsize ? needSize : extsize];
		System.arraycopy(value, 0, newvalue, 0, value.length);
		value = newvalue;
	}

	/**
	 * Converts AutoString to a String.
	 */
	@Override
	public String toString() {
		return new String(value, 0, length);
	}

	/**
	 * Computes a hash code similar to String.hashCode().
	 */
	@Override
	public int hashCode() {

		int hash = 0;
		int offset = 0;
		char[] chars = value;
		int len = length;

		// Strings shorter than 16 chars hash every char. Longer ones sample every (len/8)-th char,
		// so length 20 gives stride 2 and 10 samples. Equal contents always give equal hashes,
		// which keeps this consistent with equals.
		if (len < 16) {
			for (int i = len; i > 0; i--) {
				hash = (hash * 37) + chars[offset++];
			}
		} else {

			// only sample some characters
			int skip = len / 8;
			for (int i = len; i > 0; i -= skip, offset += skip) {
				hash = (hash * 39) + chars[offset];
			}
		}
		return hash;
	}

	/**
	 * Compares this AutoString to another object.
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof is already false for null; the explicit null test only returns early.
		if ((obj == null) || !(obj instanceof AutoString)) {
			return false;
		}
		AutoString buf2 = (AutoString) obj;

		int len = this.length;
		if (len != buf2.length) {
			return false;
		}
		char[] chars1 = this.value;
		char[] chars2 = buf2.value;

		int offset1 = 0;
		int offset2 = 0;

		while (len-- != 0) {
			if (chars1[offset1++] != chars2[offset2++]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a new AutoString with the same content as this one.
	 */
	@Override
	public Object clone() {
		// The clone's capacity is exactly its length, so the next append to the clone reallocates.
		AutoString buf = new AutoString(this.length);
		buf.append(this.value, 0, this.length);

		return buf;
	}
}
