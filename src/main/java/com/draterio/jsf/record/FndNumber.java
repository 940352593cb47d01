package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

/**
 * An FndNumber object represents an number data field on an record. The data field value is stored as a Double.
 */
public final class FndNumber extends FndAbstractNumber {

	/**
	 * Constructs a new field with the default parameters.
	 */
	public FndNumber() {
		// No meta is given, so the NUMBER type is passed straight to the base constructor.
		super(FndAttributeType.NUMBER);
	}

	/**
	 * Constructs a new field with the specified parameters.
	 * @param name	the name of the attribute
	 */
	public FndNumber(String name) {
		super(FndAttributeType.NUMBER, name);
	}

	/**
	 * Constructs a new field with the specified parameters.
	 * @param name	the name of the attribute
	 * @param value	the value of the attribute
	 */
	public FndNumber(String name, Double value) {
		super(FndAttributeType.NUMBER, name, value);
	}

	/**
	 * Constructs a new field with the specified attribute meta.
	 * @param meta attribute meta
	 */
	public FndNumber(FndAttributeMeta meta) {
		// The meta constructors take no type argument, so the NUMBER type is set right after the
		// base constructor runs.
		super(meta);
		super.setType(FndAttributeType.NUMBER);
	}

	/**
	 * Constructs a new field with the specified attribute meta.
	 * @param meta attribute meta
	 * @param value initial value
	 */
	public FndNumber(FndAttributeMeta meta, Double value) {
		super(meta, value);
		super.setType(FndAttributeType.NUMBER);
	}

	@Override
	protected FndAttribute newAttribute(final FndAttributeMeta meta) {
		// Returns an FndNumber rather than the base type, so a field built from this meta keeps
		// its numeric behaviour.
		return new FndNumber(meta);
	}

	/**
	 * Retrieves the value of the field.
	 * @return	the value
	 */
	public Double getValue() {
		// The stored value is cast to Double; every setter here stores a Double or null.
		return (Double) internalGetValue();
	}

	/**
	 * Retrieves the value of the field. If the field is null, the specified default value is returned.
	 * @param	defaultValue	the default value 
	 * @return  value or the default value if this field is null.
	 */
	public Double getValue(Double defaultValue) {
		return !isNull() ? getValue() : defaultValue;
	}

	/**
	 * Retrieves the value of the field. If the field is null, the specified default value is returned.
	 * @param	defaultValue	the default value 
	 * @return  value or the default value if this field is null.
	 */
	public double doubleValue(double defaultValue) {
		// getValue() is non-null whenever isNull() is false, so unboxing cannot fail here.
		return !isNull() ? getValue().doubleValue() : defaultValue;
	}

	/**
	 * Sets the value of this field.
	 * @param value	the value
	 */
	@SuppressWarnings("cast")
	public void setValue(Double value) {
		// The cast binds the call to the Object overload of internalSetValue; the annotation
		// silences the redundant-cast warning.
		internalSetValue((Object) value);
	}

	/**
	 * Sets the value of the field.
	 * @param value the value
	 */
	public void setValue(double value) {
		// The primitive is autoboxed to Double before it is stored.
		internalSetValue(value);
	}

	/**
	 * Sets the value of the field.
	 * @param field the field to take the value from
	 */
	public void setValue(FndNumber field) {
		// The argument must not be null itself; a null field copies as a null value.
		setValue(field.getValue());
	}

	/**
	 * Updates the current object from the member variables in the specified object.
	 */
	public void assign(FndNumber from) throws SystemException {
		super.assign(from);
	}

	/**
	 * Parses a string to set the record data in this object. The information must match
	 * the dimension and data types of the members defined for this object. If the string is
	 * not parsable, as when null or illegal values are specified, then ParseException is thrown.
	 * 
	 * @param value string with values to set on this field
	 * @throws ParseException if the string is not parsable to the field definition
	 */
	@Override
	public void parseString(String value) throws ParseException {
		try {
			// Null or empty input clears the value but still marks the field set and existent.
			// Unlike the integer field, Double.valueOf accepts surrounding whitespace, "1e3",
			// "NaN" and "Infinity".
			if ((value == null) || (value.length() == 0))
				this.value = null;
			else
				this.value = Double.valueOf(value);
			set();
			setExistent();
		} catch (NumberFormatException e) {
			throw new ParseException("ILLEGALNUMVALUE: Illegal number value (&1) for attribute &2.&3", value, getParentRecord().getName(), getName());
		}

	}

	@Override
	public int compareTo(FndAttribute attr) {
		// The same instance is equal even when null.
		if (this == attr)
			return 0;

		// Only other FndNumber fields are compared by value; any other type, or a null field
		// against a non-null one, returns 1. Double.compareTo orders NaN above every other value.
		if (attr instanceof FndNumber) {
			if (isNull() && attr.isNull())
				return 0;
			//FIXME: this does not handle nulls correctly - other value is not null
			if (!isNull()) {
				return getValue().compareTo(((FndNumber) attr).getValue());
			}
		}
		return 1;
	}

	/**
	 * Returns this field as a FndSqlValue object so that it can be mapped to BackOffice database fields.
	 */
	@Override
	protected FndSqlValue toFndSqlValue() {
		// A null value still carries the NUMBER bind type, so the column can be bound as a typed
		// null.
		if (isNull()) {
			FndSqlValue value = new FndSqlValue(getName(), getSqlType());
			value.setNull();
			return value;
		}
		return new FndSqlValue(getName(), getValue().doubleValue());
	}

	/**
	 * Sets the value from the specified FndSqlData object.
	 */
	@Override
	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		setValue(data.getDouble(colNr));
	}

	/**
	 * Returns the bind variable type for this attribute.
	 * @return the bind variable type
	 */
	@Override
	protected FndSqlType getSqlType() {
		return FndSqlType.NUMBER;
	}

	/*
	 * Methods for typed criteria creation.
	 */

	public FndSimpleCondition createBetweenCondition(Double from, Double to) {
		// These typed overloads accept only Double and delegate to the generic base methods.
		return super.createBetweenCondition(from, to);
	}

	public FndSimpleCondition createEqualCondition(Double value) {
		return super.createEqualCondition(value);
	}

	public FndSimpleCondition createGreaterThanCondition(Double value) {
		return super.createGreaterThanCondition(value);
	}

	public FndSimpleCondition createGreaterThanOrEqualCondition(Double value) {
		return super.createGreaterThanOrEqualCondition(value);
	}

	public FndSimpleCondition createLessThanCondition(Double value) {
		return super.createLessThanCondition(value);
	}

	public FndSimpleCondition createLessThanOrEqualCondition(Double value) {
		return super.createLessThanOrEqualCondition(value);
	}

	public FndSimpleCondition createNotEqualCondition(Double value) {
		return super.createNotEqualCondition(value);
	}
}
