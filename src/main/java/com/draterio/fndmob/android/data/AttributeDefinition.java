/*
 * Holds metadata for one attribute: its name and data type id, plus label, limits, key status and
 * flag bits kept in package-private fields that code in this package sets. The nested DataType and
 * FieldTypeHint classes map names to int ids case-insensitively, falling back to TEXT and DEFAULT
 * respectively. getObjectType maps the type id to a Java class, and getLabel derives a readable
 * label from the name when no label was set.
 */
package com.draterio.fndmob.android.data;

import android.support.annotation.IntDef;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class AttributeDefinition {
	String label;
	/**
	 * Left at 0 when unset; getFieldTypeHint reports any value of 0 or below as DEFAULT.
	 */
	int fieldTypeHint;
	boolean isInsertable = false;
	boolean isUpdateable = false;
	boolean isMandatory = false;
	int maxLength = 0;
	int precision = 0;
	int scale = 0;
	boolean isPrimaryKey = false;
	/**
	 * Bitmask built from the FLAG_ constants below, tested with hasFlags.
	 */
	int flags = 0;

	/**
	 * Attribute data types
	 * <p>
	 * Note: If datatype is added also remember to add the respective entry in the <c>fromName</c> mapping.
	 * </p>
	 */
	public static final class DataType {
		public static final int LOWERCASE_TEXT = 1;
		public static final int UPPERCASE_TEXT = 2;
		public static final int TEXT = 3;
		/**
		 * Ids run from 1 to 18 with no repeats; LONGTEXT takes 18 even though it is grouped with
		 * the text types.
		 */
		public static final int LONGTEXT = 18;

		public static final int NUMBER = 4;
		public static final int DECIMAL = 5;
		public static final int PERCENTAGE = 6;
		public static final int CURRENCY = 7;
		public static final int INTEGER = 8;

		public static final int DATE = 9;
		public static final int TIMESTAMP = 10;
		public static final int TIME = 11;

		public static final int BINARY = 12;
		public static final int OBJID = 13;
		public static final int OBJVERSION = 14;
		public static final int ENUMERATION = 15;
		public static final int ENUMERATION_LOOKUP = 16;

		public static final int BOOLEAN = 17;

		private static final String TAG = DataType.class.getSimpleName();

		/**
		 * set of public Data types that AttributeDefinition supports
		 */
		@Retention(RetentionPolicy.SOURCE)
		@IntDef({DataType.LOWERCASE_TEXT, DataType.UPPERCASE_TEXT, DataType.TEXT, DataType.LONGTEXT, DataType.NUMBER, DataType.DECIMAL, DataType.PERCENTAGE, DataType.CURRENCY, DataType.INTEGER, DataType.DATE, DataType.TIMESTAMP, DataType.TIME, DataType.BINARY, DataType.OBJID, DataType.OBJVERSION, DataType.ENUMERATION, DataType.ENUMERATION_LOOKUP, DataType.BOOLEAN})
		public @interface TypeId { }

		/**
		 * Returns the datatype id for the given datatype name.
		 * Returns {@code DataType.TEXT} if the data type cannot be identified.
		 */
		public static @TypeId int fromName(final String dataType) {
			// A null or unknown name matches no branch, so it is logged and treated as TEXT.
			if ("LowercaseText".equalsIgnoreCase(dataType)) {
				return LOWERCASE_TEXT;
			} else if ("UppercaseText".equalsIgnoreCase(dataType)) {
				return UPPERCASE_TEXT;
			} else if ("Text".equalsIgnoreCase(dataType)) {
				return TEXT;
			} else if ("LongText".equalsIgnoreCase(dataType)) {
				return LONGTEXT;
			} else if ("Number".equalsIgnoreCase(dataType)) {
				return NUMBER;
			} else if ("Decimal".equalsIgnoreCase(dataType)) {
				return DECIMAL;
			} else if ("Percentage".equalsIgnoreCase(dataType)) {
				return PERCENTAGE;
			} else if ("Currency".equalsIgnoreCase(dataType)) {
				return CURRENCY;
			} else if ("Integer".equalsIgnoreCase(dataType)) {
				return INTEGER;
			} else if ("Date".equalsIgnoreCase(dataType)) {
				return DATE;
			} else if ("Timestamp".equalsIgnoreCase(dataType)) {
				return TIMESTAMP;
			} else if ("Time".equalsIgnoreCase(dataType)) {
				return TIME;
			} else if ("Binary".equalsIgnoreCase(dataType)) {
				return BINARY;
			} else if ("Objid".equalsIgnoreCase(dataType)) {
				return OBJID;
			} else if ("Objversion".equalsIgnoreCase(dataType)) {
				return OBJVERSION;
			} else if ("Enumeration".equalsIgnoreCase(dataType)) {
				return ENUMERATION;
			} else if ("EnumerationLookup".equalsIgnoreCase(dataType)) {
				return ENUMERATION_LOOKUP;
			} else if ("Boolean".equalsIgnoreCase(dataType)) {
				return BOOLEAN;
			}

			Log.w(TAG, "fromName(): Unknown datatype " + dataType + ". Defaulting to text");
			return TEXT;
		}
	}

	/**
	 * Value object representing additional metadata in relation to an attribute rather than the data type itself
	 */
	public static final class FieldTypeHint {
		public static final int DEFAULT = 1;
		public static final int COMBO_BOX = 2;
		public static final int CHECK_BOX = 3;
		public static final int CHECK_BOX_REVERSE = 4;
		public static final int LONG_TEXT = 5;
		public static final int MULTI_SELECTION = 6;
		public static final int LINK_FIELD = 7;

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({FieldTypeHint.DEFAULT, FieldTypeHint.COMBO_BOX, FieldTypeHint.CHECK_BOX, FieldTypeHint.CHECK_BOX_REVERSE, FieldTypeHint.LONG_TEXT, FieldTypeHint.MULTI_SELECTION, FieldTypeHint.LINK_FIELD})
		public @interface TypeId { }

		public static @TypeId int fromName(final String name) {
			// Accepted names differ from the constant names, e.g. "MULTILINE" gives LONG_TEXT and
			// "CHECKBOX_REVERSED" gives CHECK_BOX_REVERSE; null or unknown names fall back to
			// DEFAULT without a log entry.
			if ("DEFAULT".equalsIgnoreCase(name)) {
				return DEFAULT;
			} else if ("COMBOBOX".equalsIgnoreCase(name)) {
				return COMBO_BOX;
			} else if ("CHECKBOX".equalsIgnoreCase(name)) {
				return CHECK_BOX;
			} else if ("CHECKBOX_REVERSED".equalsIgnoreCase(name)) {
				return CHECK_BOX_REVERSE;
			} else if ("MULTILINE".equalsIgnoreCase(name)) {
				return LONG_TEXT;
			} else if ("MULTISELECTION".equalsIgnoreCase(name)) {
				return MULTI_SELECTION;
			} else if ("LINK_FIELD".equalsIgnoreCase(name)) {
				return LINK_FIELD;
			}

			return DEFAULT;
		}
	}

	/**
	 * Bitmasks to configure each attribute flags attribute
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag = true, value = {AttributeDefinition.FLAG_HIDDEN, FLAG_PASSWORD, FLAG_INSERT_ALLOWED, FLAG_UPDATE_ALLOWED, FLAG_READ_ONLY})
	public @interface AttributeFlags {
	}

	/**
	 * Each flag occupies its own bit, so flags can be combined with | and tested together.
	 */
	public static final int FLAG_HIDDEN = 0x01;
	public static final int FLAG_PASSWORD = 0x02;
	public static final int FLAG_INSERT_ALLOWED = 0x04;
	public static final int FLAG_UPDATE_ALLOWED = 0x08;
	public static final int FLAG_READ_ONLY = 0x10;

	private String name;
	private @DataType.TypeId int type;

	public AttributeDefinition(final String name, final @DataType.TypeId int type) {
		this.name = name;
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	
	public @DataType.TypeId int getType() {
		return type;
	}
	
	/**
	 * INTEGER gives int, the date and time types give Date, BINARY gives byte[], and the numeric
	 * types give double; BOOLEAN, the text, id and enumeration types and any unlisted id all give
	 * String.
	 */
	public Type getObjectType() {
		Class<?> objectType;
		
		switch (type) {
			case DataType.INTEGER:
				objectType = int.class;
				break;
			case DataType.DATE:
			case DataType.TIMESTAMP:
			case DataType.TIME:
				objectType = Date.class;
				break;
			case DataType.BINARY:
				objectType = byte[].class;
				break;
			case DataType.CURRENCY:
			case DataType.DECIMAL:
			case DataType.PERCENTAGE:
			case DataType.NUMBER:
				objectType = double.class;
				break;
			case DataType.BOOLEAN:
			case DataType.ENUMERATION:
			case DataType.ENUMERATION_LOOKUP:
			case DataType.LOWERCASE_TEXT:
			case DataType.OBJID:
			case DataType.TEXT:
			case DataType.UPPERCASE_TEXT:
			case DataType.LONGTEXT:
			case DataType.OBJVERSION:
			default:
				objectType = String.class;
				break;
		}
		
		return objectType;
	}

	public boolean isInsertable() {
		return isInsertable;
	}

	public boolean isUpdateable() {
		return isUpdateable;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	/** The maximum length of viable input strings, if text
	 */
	public int getMaxLength() {
		return maxLength;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}
	
	@FieldTypeHint.TypeId
	public int getFieldTypeHint() {
		return fieldTypeHint <= 0 ? FieldTypeHint.DEFAULT : fieldTypeHint;
	}

	public String getLabel() {
		if (label == null || label.length() == 0) {
			// Derived label example: "order_no" becomes "Order no"; an empty name is returned as
			// is.
			return name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1).replace('_', ' ') : name;
		}
		return label;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public int getFlags() {
		return flags;
	}
	
	public boolean hasFlags(final int mask) {
		// All bits in mask must be set, e.g. flags 0x05 with mask 0x0C gives 0x04 ≠ 0x0C, so
		// false; a mask of 0 is always true.
		return (flags & mask) == mask;
	}
}
