/*
 * Stores a boolean attribute in a string database column, writing one configured string for true
 * and another for false, with TRUE and FALSE as defaults. SQL binding, SQL reading and the
 * database-string methods all translate through the same pair. newAttribute passes the pair on, so
 * derived attributes map values the same way. Text parsing inherited from the boolean base does
 * not use the pair.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;

/**
 * Boolean attribute stored in the database as one of two string values.
 */
public final class FndBooleanString extends FndBoolean {

	private static final String defaultTrue = "TRUE";
	private static final String defaultFalse = "FALSE";
	
	/**
	 * The no-argument and meta-only constructors keep these defaults.
	 */
	private String trueValue = defaultTrue;
	private String falseValue = defaultFalse;

	/**
	 * Constructor.
	 *
	 */
	public FndBooleanString() {
	}

	/**
	 * Constructor.
	 * @param trueValue
	 * @param falseValue
	 */
	public FndBooleanString(String trueValue, String falseValue) {
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}

	/**
	 * @param name
	 */
	public FndBooleanString(String name, String trueValue, String falseValue) {
		super(name);
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}

	public FndBooleanString(String name, Boolean value, String trueValue, String falseValue) {
		super(name, value);
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}
	
	public FndBooleanString(FndAttributeMeta meta, String trueValue, String falseValue) {
		super(meta);
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}

	public FndBooleanString(FndAttributeMeta meta) {
		super(meta);
	}

	public FndBooleanString(FndAttributeMeta meta, Boolean value, String trueValue, String falseValue) {
		super(meta, value);
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		FndAttribute field = new FndBooleanString(meta, this.trueValue, this.falseValue);
		return field;
	}

	protected FndSqlValue toFndSqlValue() {
		FndSqlValue param;
		if (isNull()) {
			// A null value is bound as a typed null of the string SQL type rather than as either
			// configured string.
			param = new FndSqlValue(getName(), getSqlType());
			param.setNull();
		} else {
			param = getValue() ? new FndSqlValue(getName(), trueValue, false, false) : new FndSqlValue(getName(), falseValue, false, false);
		}
		return param;		
	}
   
	protected void setSqlValue( FndSqlData data, int colNr ) throws IfsException {
		String value = data.getString(colNr);
		// Matching is exact and case-sensitive: with "Y"/"N" configured, a column value "y" or any
		// other unlisted string leaves the attribute null.
		if (value==null) {
			setNull();
		} else if (value.equals(trueValue)) {
			setValue(true);
		} else if (value.equals(falseValue)) {
			setValue(false);
		} else {
			setNull();
		}
	}
   
	protected FndSqlType getSqlType() {
		return FndSqlType.STRING;
	}

	/**
	 * Initializes the attribute from the specified string representation.
	 */
	public void parseDatabaseString( String value) {
		if (value != null && value.length() != 0) {
			// Unlike setSqlValue, any non-empty string other than trueValue becomes false, so "y"
			// with "Y"/"N" configured reads as false; the value is also marked changed.
			this.value = ( trueValue.equals(value) ) ? Boolean.valueOf(true) : Boolean.valueOf(false);
		} else {
			this.value = null;
		}
		set();
		setExistent();
		setChangedValue();
	}

	/**
	 * Returns a string representation of this field suitable for database usage.
	 */
	public String toDatabaseString() {
		Boolean val = getValue();
		return (val==null) ? null : val.booleanValue() ? trueValue : falseValue;
	}
	
	/**
	 * Returns a string representation suitable for usage in the database.
	 * @param value - the value to represent as a string.
	 * @return - a string representation of the specified boolean parameter.
	 */
	public String toDatabaseString(boolean value) {
		return value ? trueValue : falseValue;
	}
	
	/**
	 * Hides the inherited static factory so it builds this type with the default strings, while
	 * parsing still follows the inherited rules, where "1" or "true" in any case gives true.
	 */
	public static FndBoolean valueOf(String value) throws ParseException {
		FndBooleanString field = new FndBooleanString();
		field.parseString(value);
		return field;
	}   	

	public static FndBooleanString valueOf(String value, String trueValue, String falseValue) throws ParseException {
		FndBooleanString field = new FndBooleanString(trueValue, falseValue);
		field.parseString(value);
		return field;
	}   	

	public int getMaxLength() {
		// Longest stored string: 5 for the defaults, 1 for "Y"/"N".
		return Math.max( trueValue.length(), falseValue.length() );
	}
}
