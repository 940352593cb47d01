package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

/**
 * Represents a short alphanumeric text.
 */
public class FndAlpha extends FndAbstractString {

	/**
	 * Creates a new attribute with no name and no initial value.
	 */
	public FndAlpha() {
		super(FndAttributeType.ALPHA);
	}

	/**
	 * Creates a new attribute with the specified name and no initial value.
	 * 
	 * @param name
	 *            name of the attribute
	 */
	public FndAlpha(String name) {
		super(FndAttributeType.ALPHA, name);
	}

	/**
	 * Creates a new attribute with the specified name and the specified initial
	 * value.
	 * 
	 * @param name
	 *            name of the attribute
	 * @param value
	 *            initial value
	 */
	public FndAlpha(String name, String value) {
		super(FndAttributeType.ALPHA, name, value);
	}

	/**
	 * Creates a new attribute with the specified meta data but no initial
	 * value.
	 * 
	 * @param meta
	 *            meta-data for this attribute
	 */
	public FndAlpha(FndAttributeMeta meta) {
		// The meta data may carry no type; setType fills it in only while it is still null, so a
		// type already present is kept.
		super(meta);
		setType(FndAttributeType.ALPHA);
	}

	/**
	 * Creates a new attribute with the specified meta data and the specified
	 * initial value.
	 * 
	 * @param meta
	 *            meta data of this attribute
	 * @param value
	 *            initial value
	 */
	public FndAlpha(FndAttributeMeta meta, String value) {
		super(meta, value);
		setType(FndAttributeType.ALPHA);
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndAlpha(meta);
	}

	/**
	 * Returns the value of this attribute.
	 * 
	 * @return value of this attribute.
	 */
	public String getValue() {
		// Null when the attribute holds no value; use getValue(String) for a fallback.
		return (String) internalGetValue();
	}

	/**
	 * Returns the value of this attribute. If this attribute holds a null
	 * value, returns the specified default value.
	 * 
	 * @param defaultValue
	 *            default value to return if this attribute holds a null value
	 * @return value of this attribute or defaultValue if this attribute holds a
	 *         null value
	 */
	public String getValue(String defaultValue) {
		return !isNull() ? getValue() : defaultValue;
	}

	/**
	 * Assigns a new value to this field.
	 * 
	 * @param value
	 *            new value of field
	 * @throws ApplicationException
	 */
	public void setValue(String value) throws ApplicationException {
		internalSetValue(value);
		// Every assignment path here ends in checkRange, so a value outside the attribute's range
		// is caught on set.
		checkRange();
	}

	/**
	 * Sets the value of this attribute from the value of another attribute of
	 * the same type.
	 * 
	 * @param field
	 *            attribute to use as source of data
	 * @throws ApplicationException
	 */
	public void setValue(FndAlpha field) throws ApplicationException {
		// Goes through setValue(String), so the source value is range-checked against this
		// attribute.
		setValue(field.getValue());
	}

	/**
	 * Assigns the value of another field to this field
	 * 
	 * @param from
	 *            field to assign from
	 * @throws SystemException
	 * @throws ApplicationException
	 */
	public void assign(FndAlpha from) throws SystemException, ApplicationException {
		super.assign(from);
		// The inherited assign does no range check for this class, so it is repeated here.
		checkRange();
	}

	/**
	 * Compares this attribute with another attribute.
	 */
	public int compareTo(FndAttribute attr) {
		// Same instance, or both FndAlpha and both null, compare equal; any other case not
		// compared by value returns 1.
		if (this == attr)
			return 0;
		if (attr instanceof FndAlpha)
			if (isNull() && attr.isNull())
				return 0;
			else if (!isNull() && !attr.isNull())
				return getValue().compareTo(((FndAlpha) attr).getValue());
		return 1;
	}

	protected FndSqlValue toFndSqlValue() {
		FndSqlValue value;

		// A null value still carries the column name and STRING type so a typed null can be bound.
		if (isNull()) {
			value = new FndSqlValue(getName(), getSqlType());
			value.setNull();
		}
		else
			value = new FndSqlValue(getName(), getValue(), false, false);

		return value;
	}

	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		// A database null becomes a null attribute value through the same range-checked setter.
		setValue(data.getString(colNr));
	}

	protected FndSqlType getSqlType() {
		return FndSqlType.STRING;
	}

	/**
	 * These overrides expose the inherited condition builders for String values.
	 */
	public FndSimpleCondition createBetweenCondition(String value1, String value2) {
		return super.createBetweenCondition(value1, value2);
	}

	public FndSimpleCondition createEqualCondition(String value) {
		return super.createEqualCondition(value);
	}

	public FndSimpleCondition createGreaterThanCondition(String value) {
		return super.createGreaterThanCondition(value);
	}

	public FndSimpleCondition createGreaterThanOrEqualCondition(String value) {
		return super.createGreaterThanOrEqualCondition(value);
	}

	public FndSimpleCondition createLessThanCondition(String value) {
		return super.createLessThanCondition(value);
	}

	public FndSimpleCondition createLessThanOrEqualCondition(String value) {
		return super.createLessThanOrEqualCondition(value);
	}

	public FndSimpleCondition createNotEqualCondition(String value) {
		return super.createNotEqualCondition(value);
	}

	public FndSimpleCondition createLikeCondition(String value) {
		// Pattern matching is left to the query operator; the value is passed through unchanged.
		return new FndSimpleCondition(this, FndQueryOperator.LIKE, value);
	}

	public FndSimpleCondition createNotLikeCondition(String value) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_LIKE, value);
	}

	public FndSimpleCondition createLikeIgnoreCaseCondition(String value) {
		return new FndSimpleCondition(this, FndQueryOperator.LIKE_IGNORE_CASE, value);
	}

	public FndSimpleCondition createNotLikeIgnoreCaseCondition(String value) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_LIKE_IGNORE_CASE, value);
	}

	public FndSimpleCondition createEqualIgnoreCaseCondition(String value) {
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL_IGNORE_CASE, value);
	}

	public FndSimpleCondition createNotEqualIgnoreCaseCondition(String value) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL_IGNORE_CASE, value);
	}

	/**
	 * Parsing uses the attribute's own string format; an unparsable value raises ParseException.
	 */
	public static FndAlpha valueOf(String value) throws ParseException {
		FndAlpha attr = new FndAlpha();
		attr.parseString(value);

		return attr;
	}
}
