package com.draterio.jsf.record.serialization;

/**
 * Provides functionality similar to StringBuilder.
 * <p/>
 * <p/>
 * The length of a FndAutoString is the number of characters it contains. <br/>
 * The capacity of a FndAutoString is the current size of the internal storage.
 * When adding characters, the capacity will be increased accordingly.
 *
 */
final public class FndAutoString
{
	// Attributes
	private char[] value;
	/**
	 * Number of characters in use. Entries of value beyond length are stale, for example after
	 * clear().
	 */
	private int length;
	
	/**
	 * Creates a new FndAutoString with the given capacity of characters and length zero.
	 *
	 * @param capacity the initial capacity of the FndAutoString
	 */
	public FndAutoString(int capacity)
	{
		value = new char[capacity];
		length = 0;
	}
	
	/**
	 * Creates a new FndAutoString with default capacity and length zero.
	 */
	public FndAutoString()
	{
		this(256);
	}

	/**
	 * Appends the specified String to the end of this FndAutoString. The capacity is increased as needed.
	 * This is similar to StringBuilder.append(String).
	 *
	 * @param str the String that is appended
	 * @return A reference to this FndAutoString
	 */
	public FndAutoString append(String str)
	{
		if (str != null)
		{
			int len = str.length();
			if (length + len > value.length)
				reallocate(length + len);
			str.getChars(0, len, value, length);
			length += len;
		}
		return this;
	}

	public FndAutoString append(String str1, String str2)
	{
		append(str1);
		append(str2);
		return this;
	}
	
	public FndAutoString append(String str1, String str2, String str3)
	{
		append(str1);
		append(str2);
		append(str3);
		return this;
	}
	
	public FndAutoString append(String str1, String str2, String str3, String str4)
	{
		append(str1);
		append(str2);
		append(str3);
		append(str4);
		return this;
	}
	
	public FndAutoString append(String str1, String str2, String str3, String str4, String str5)
	{
		append(str1);
		append(str2);
		append(str3);
		append(str4);
		append(str5);
		return this;
	}
	
	public FndAutoString append(String str1, String str2, String str3, String str4, String str5, String str6)
	{
		append(str1);
		append(str2);
		append(str3);
		append(str4);
		append(str5);
		append(str6);
		return this;
	}
	
	/**
	 * Appends the specified char array to the end of this FndAutoString. The capacity is increased as needed.
	 * This is similar to StringBuilder.append(char[]).
	 *
	 * @param cbuf the char array that is appended
	 * @return A reference to this FndAutoString
	 */
	public FndAutoString append(char[] cbuf, int off, int len)
	{
		if (len != 0)
		{
			if (length + len > value.length)
				reallocate(length + len);
			System.arraycopy(cbuf, off, value, length, len);
			length += len;
		}
		return this;
	}

	/**
	 * Appends the specified FndAutoString to the end of this FndAutoString. The capacity is increased as needed.
	 * This is similar to StringBuilder.append(FndAutoString).
	 *
	 * @param buf the FndAutoString that is appended
	 * @return A reference to this FndAutoString
	 */
	public FndAutoString append(FndAutoString buf)
	{
		// Copies only buf.length characters, not the unused capacity. Appending this to itself
		// works because the source array is captured before any reallocation.
		append(buf.value, 0, buf.length);
		return this;
	}

	/**
	 * Appends a single char to the the end of this FndAutoString. The capacity is increased as needed.
	 * This is similar to StringBuilder.append(char).
	 *
	 * @param ch the char to append
	 * @return A reference to this FndAutoString
	 */
	public FndAutoString append(char ch)
	{
		if (length + 1 > value.length)
			reallocate(length + 1);
		value[length++] = ch;
		return this;
	}

	/**
	 * Appends the String representation of an int value to the end of this FndAutoString.
	 * The capacity is increased as needed.
	 * This is similar to StringBuilder.append(int).
	 *
	 * @param i the int value to append
	 * @return A reference to this FndAutoString
	 */
	public FndAutoString appendInt(int i)
	{
		// Reserves 12 characters, enough for a sign and ten digits.
		if (length + 12 > value.length)
			reallocate(length + 12);
		if (i == Integer.MIN_VALUE)
			return append("-2147483648");
		if (i < 0)
		{
			value[length++] = '-';
			i = -i;
		}
		// Digits are produced least significant first and then reversed in place. For example, 123
		// is written as "321" and then swapped to "123".
		int first = length;
		do
		{
			value[length++] = (char) (i % 10 + '0');
			i /= 10;
		}
		while (i > 0);
		int last = length - 1;
		while (first < last)
		{
			char tmp = value[first];
			value[first] = value[last];
			value[last] = tmp;
			first++;
			last--;
		}
		return this;
	}

	/**
	 * Appends the String representation of a boolean value to the end of this FndAutoString.
	 * The capacity is increased as needed.
	 * This is similar to StringBuilder.append(boolean).
	 *
	 * @param b the boolean value to append
	 * @return A reference to this FndAutoString
	 */
	public FndAutoString appendBoolean(boolean b)
	{
		append(b ? "true" : "false");
		return this;
	}

	/**
	 * Sets the length of the FndAutoString to zero. The capacity is not decreased so that it can be
	 * reused. This works similar to StringBuilder.setLength(0).
	 */
	public void clear()
	{
		// The capacity is kept, so old characters remain in value but are ignored.
		length = 0;
	}

	/**
	 * Returns the length of the FndAutoString.
	 * This works similar to StringBuilder.length().
	 * <p/>
	 * The capacity is not affected.
	 *
	 * @return the length of the FndAutoString
	 */
	public int length()
	{
		return length;
	}

	/**
	 * Adjust the capacity of the internal storage.
	 *
	 * @param needSize the required capacity
	 */
	private void reallocate(int needSize)
	{
		// Grows to double the capacity or to exactly needSize, whichever is larger. For example,
		// capacity 256 needing 300 grows to 512. Capacity 0 grows straight to needSize.
		int extsize = value.length * 2;
		char[] newvalue = new char[needSize > extsize ? needSize : extsize];
		System.arraycopy(value, 0, newvalue, 0, value.length);
		value = newvalue;
	}

	/*
	** ADVANCED PUBLIC OPERATIONS
	** ------------------------------------------------------------------------
    */

	/**
	 * Returns the contents of this FndAutoString as a new String.
	 *
	 * @return the contents of this <tt>FndAutoString</tt>
	 */
	public String toString()
	{
		return new String(value, 0, length);
	}

	/**
	 * Returns the hash code value for this FndAutoString.
	 *
	 * @return the hash code value for this FndAutoString
	 */
	public int hashCode()
	{
		// Strings under 16 characters hash every character. Longer ones sample every len/8-th
		// character, for example len 20 gives a step of 2 and 10 samples. Only the first length
		// characters count, so capacity never affects the hash.
		int h = 0;
		int off = 0;
		char val[] = value;
		int len = length;

		if (len < 16)
		{
			for (int i = len; i > 0; i--)
			{
				h = (h * 37) + val[off++];
			}
		}
		else
		{
			// only sample some characters
			int skip = len / 8;
			for (int i = len; i > 0; i -= skip, off += skip)
			{
				h = (h * 39) + val[off];
			}
		}
		return h;
	}

	/**
	 * Compares this object to the specified object.
	 * The result is true if and only if the argument is not null and is a FndAutoString
	 * object that represents the same sequence of characters as this object.
	 *
	 * @param obj The object to compare this String against
	 * @return <tt>true</tt> if the given object represents a FndAutoString equivalent to this FndAutoString, <tt>false</tt> otherwise
	 */
	public boolean equals(Object obj)
	{
		// Compares only the used characters, so buffers of different capacity can be equal.
		if ((obj == null) || (!(obj instanceof FndAutoString)))
		{
			return false;
		}
		FndAutoString another = (FndAutoString) obj;
		int n = length;
		if (n != another.length)
		{
			return false;
		}
		char v1[] = value;
		char v2[] = another.value;
		int i = 0;
		int j = 0;
		while (n-- != 0)
		{
			if (v1[i++] != v2[j++])
				return false;
		}
		return true;
	}

	/**
	 * Creates a clone of this FndAutoString.
	 * The clone will contain as many characters as this FndAutoString.
	 *
	 * @return a clone of this FndAutoString.
	 */
	public Object clone()
	{
		// The clone's capacity equals the current length; a length of 0 still works because
		// reallocate grows to needSize.
		FndAutoString buf = new FndAutoString(length);
		buf.append(value, 0, length);
		return buf;
	}

}
