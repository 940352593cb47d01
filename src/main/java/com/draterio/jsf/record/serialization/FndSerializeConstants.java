/*
 * Shared constants for the buffer format: the charset, tag and marker strings, the body-type codes
 * compared with the current FndContext, the one-character delimiters that frame tokens, and the
 * switch for length-prefixed strings.
 */
package com.draterio.jsf.record.serialization;

/**
 * Various shared constant values for serialization.
 */
public class FndSerializeConstants {

	/**
	 * Used both by FndTokenWriter to encode and by FndSimpleArrayParser to decode, so the two stay
	 * in step.
	 */
	public static final String BUFFER_CHARSET = "UTF-8";
	public static final String SIMPLE_CONDITION_TAG = "__SIMPLE";
	public static final String COMPOUND_CONDITION_TAG = "__COMPOUND";
	public static final String DETAIL_CONDITION_TAG = "__DETAIL";
	public static final String QUERY_MARKER = "Q";
	public static final String DIRTY_MARKER = "*";
	public static final String MANDATORY_MARKER = "M";
	public static final String EXCLUDE_MARKER = "X";
	public static final String DEFAULTING_ACTION = "D";
	public static final String UPDATE_NOT_ALLOWED_MARKER = "N";
	public static final String REMOVE_NOT_ALLOWED = "R";
	public static final String DATA_TAG = "DATA";
	
	public final static int BODY_TYPE_BUF = 0;
	public final static int BODY_TYPE_XML = 1;

	/**
	 * Each delimiter code lies in 14 to 28, the range FndTokenReader accepts as a delimiter, and
	 * the fifteen codes fill that range once each. A new or changed marker outside it would be
	 * read as token text.
	 */
	public final static char BEGIN_BUFFER_MARKER = 0x1B;
	public final static char END_BUFFER_MARKER = 0x1A;
	public final static char NAME_MARKER = 0x18;
	public final static char VALUE_MARKER = 0x15;
	public final static char UNCHANGED_VALUE_MARKER = 0x0F;
	public final static char CHANGED_VALUE_MARKER = 0x10;
	public final static char IDENTITY_MARKER = 0x0E;
	public final static char STATUS_MARKER = 0x16;
	public final static char TYPE_MARKER = 0x17;
	public final static char NO_VALUE_MARKER = 0x13;
	public final static char NULL_VALUE_MARKER = 0x14;
	public final static char INVALID_VALUE_MARKER = 0x12;
	public final static char ACTION_MARKER = 0x1C;
	public final static char COUNT_MARKER = 0x11;
	public final static char HEAD_MARKER = 0x19;
	/**
	 * Not a delimiter: FndTokenWriter writes it as a raw byte before a four-byte length and the
	 * binary data.
	 */
	public final static char BINARY_INDICATOR = '!';

	// encoding types
	public final static int ENCODING_HEX = 1;
	public final static int ENCODING_B64 = 2;
	
	/**
	 * Boolean.getBoolean is true only when the named system property equals true, so length
	 * prefixes are on unless that property is set.
	 */
	public static final boolean SUPPORT_LENGTH_PREFIX = !Boolean.getBoolean("ifs.ap.no.lpt");
}
