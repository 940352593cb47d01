package com.draterio.jsf.record;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date attribute.
 * 
 * Property values of type date are represented as <code>java.util.Date</code> objects.
 * 
 */

public final class FndDate extends FndAbstractDate {

	/**
	 * Default constructor for objects that are used as properties.
	 */
	public FndDate() {
		super(FndAttributeType.DATE);
	}

	/**
	 * Creates a date attribute with the given name.
	 */
	public FndDate(String name) {
		super(FndAttributeType.DATE, name);
	}

	/**
	 * Creates a date attribute with the given name and value.
	 */
	public FndDate(String name, Date value) {
		super(FndAttributeType.DATE, name, value);
	}

	/**
	 * Creates a date attribute from the given meta data.
	 */
	public FndDate(FndAttributeMeta meta) {
		super(meta);
		// The type is set to DATE after the superclass constructor, whatever the meta supplies.
		setType(FndAttributeType.DATE);
	}

	/**
	 * Creates a date attribute from the given meta data and value.
	 */
	public FndDate(FndAttributeMeta meta, Date value) {
		super(meta, value);
		setType(FndAttributeType.DATE);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndDate(meta);
	}

	/**
	 * Returns <code>java.util.Date</code> value of <code>this</code> FndDate
	 * attribute.
	 * 
	 * @return the value
	 */
	public Date getValue() {
		return (Date) internalGetValue();
	}

	/**
	 * Returns <code>java.util.Date</code> value of <code>this</code> FndDate
	 * attribute.
	 * 
	 * @param defaultValue
	 *            the default value to use if attribute is null
	 * 
	 * @return the value
	 */
	public Date getValue(Date defaultValue) {
		// The default applies only when the attribute is null.
		return (!isNull()) ? getValue() : defaultValue;
	}

	/**
	 * Assigns an <code>java.util.Date</code> value to <code>this</code>
	 * FndDate attribute.
	 * 
	 * @param value
	 *            the value
	 */
	public void setValue(Date value) {
		internalSetValue(value);
	}

	/**
	 * Assigns an <code>FndDate</code> value to <code>this</code> FndDate
	 * attribute.
	 * 
	 * @param field
	 *            the FndDate object
	 */
	public void setValue(FndDate field) {
		// A null field throws; a field holding null sets this attribute to null.
		setValue(field.getValue());
	}

	/**
	 * Assigns all values from some attribute to <code>this</code> attribute.
	 * 
	 * @param from
	 *            the attribute containing values to assign to <code>this</code>.
	 */
	public void assign(FndDate from) throws SystemException {
		super.assign(from);
	}

	/**
	 * Returns formatted date string for <code>this</code> FndDate attribute. If
	 * the value is <code>null</code>, then returns <code>null</code>.
	 * 
	 * @return the formatted date string or <code>null</code>
	 */
	public String toString() {
		String text;
		// The raw field is tested, and the format comes from the current context, so output
		// depends on the calling context.
		if (value != null) {
			SimpleDateFormat dateFormat = FndContext.getCurrentDateFormat();
			text = dateFormat.format((Date) getValue());
		} else {
			text = null;
		}
		return text;
	}

	/**
	 * Assigns a value of <code>FndDate</code> given as string to
	 * <code>this</code> FndDate attribute.
	 * 
	 * @param value
	 *            the date value
	 * @exception ParseException
	 *                thrown if invalid date string is given
	 */
	public void parseString(String value) throws ParseException {
		// The current context's format is used, so the same text may parse differently in
		// different contexts.
		parseString(value, FndContext.getCurrentDateFormat());
	}

	// Assigns a value of <code>java.util.Date</code> given as string to
	// <code>this</code> FndDate attribute. This method accepts date format
	// as parameter.
	private void parseString(String value, SimpleDateFormat dateFormat) throws ParseException {
		try {
			// A null or empty string clears the value but still marks the attribute set and
			// existent.
			if (value != null && value.length() != 0) {
				// DateFormat.parse(String) need not consume the whole text, so trailing characters
				// may be accepted.
				this.value = dateFormat.parse(value);
			} else {
				this.value = null;
			}
			set();
			// On a parse error neither set nor setExistent runs, and the previous value is kept.
			setExistent();
		} catch (java.text.ParseException e) {
			throw new ParseException("ILLEGALDATEVALUE: Illegal date value (&1) for attribute &2.&3", value,
							getParentRecord() != null ? getParentRecord().getName() : null, getName());
		}
	}

	/**
	 * Compares <code>this</code> FndDate attribute to another FndDate
	 * attribute.
	 * <p>
	 * Date values are compared according to their physical time values, i.e.
	 * milliseconds.
	 * 
	 * @param attr
	 *            attribute to be compared
	 * @return zero if values are the same, non zero otherwise.
	 */
	public int compareTo(FndAttribute attr) {
		int result = 0;
		// The same instance always compares as 0.
		if (this != attr) {
			if (attr instanceof FndDate) {
				// Null on either side, or a non-date argument, gives 1 rather than an ordering.
				// Only 0 versus non-zero is reliable in those cases.
				if (isNull() && attr.isNull()) {
					result = 0;
				} else if (!isNull()) {
					// a null value on the other side counts as different
					result = attr.isNull() ? 1 : getValue().compareTo(((FndDate) attr).getValue());
				} else {
					result = 1;
				}
			} else {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Converts to correctly setup <code>FndSqlValue</code> object for use when
	 * calling procedures.
	 */
	protected FndSqlValue toFndSqlValue() {
		FndSqlValue value;
		if (isNull()) {
			// A null is still given its SQL type so it can be bound as a typed null.
			value = new FndSqlValue(getName(), getSqlType());
			value.setNull();
		} else {
			// The conversion goes through the millisecond value of the date.
			value = new FndSqlValue(getName(), new java.sql.Date(getValue()
							.getTime()));
		}
		return value;
	}

	/**
	 * Assigns attribute value from SQL result set.
	 */
	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		setValue(data.getDate(colNr));
	}

	/**
	 * Returns the SQL data type for the attribute.
	 */
	protected FndSqlType getSqlType() {
		return FndSqlType.DATE;
	}

	/**
	 * The created condition compares to the interval specified by value1 and value2.
	 * 
	 * @param value1 the first limit
	 * @param value2 the second limit
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createBetweenCondition(Date value1, Date value2) {
		return super.createBetweenCondition(value1, value2);
	}

	/**
	 * Creates a condition between <code>this</code> and the given value using the = (equal) operator.
	 * 
	 * @param value the value
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createEqualCondition(Date value) {
		return super.createEqualCondition(value);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given value using the > operator.
	 * 
	 * @param value the value
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createGreaterThanCondition(Date value) {
		return super.createGreaterThanCondition(value);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given value using the >= operator.
	 * 
	 * @param value the value
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createGreaterThanOrEqualCondition(Date value) {
		return super.createGreaterThanOrEqualCondition(value);
	}

	/**
	 * Creates a condition between <code>this</code> and the given value using the < operator.
	 * 
	 * @param value the value
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createLessThanCondition(Date value) {
		return super.createLessThanCondition(value);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given value using the <= operator.
	 * 
	 * @param value the value
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createLessThanOrEqualCondition(Date value) {
		return super.createLessThanOrEqualCondition(value);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given value using the <> (not equal) operator.
	 * 
	 * @param value the value
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createNotEqualCondition(Date value) {
		return super.createNotEqualCondition(value);
	}
	
	/**
	 * The created condition tests if <code>this</code> is within the range specified by attr1 and attr2.
	 * 
	 * @param attr1 the first attribute
	 * @param attr2 the second attribute
	 * @return {@link FndSimpleCondition} object made from the condition 
	 */
	public FndSimpleCondition createBetweenCondition(FndDate attr1, FndDate attr2) {
		return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, attr1, attr2);
	}

	/**
	 * Creates a condition between <code>this</code> and the given attribute using the = (equal) operator.
	 * 
	 * @param attr the attribute
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createEqualCondition(FndDate attr) {
		// Single-operand operators pass null as the second value.
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given attribute using the > operator.
	 * 
	 * @param attr the attribute
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createGreaterThanCondition(FndDate attr) {
		return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, attr, null);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given attribute using the >= operator.
	 * 
	 * @param attr the attribute
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createGreaterThanOrEqualCondition(FndDate attr) {
		return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given attribute using the < operator.
	 * 
	 * @param attr the attribute
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createLessThanCondition(FndDate attr) {
		return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, attr, null);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given attribute using the <= operator.
	 * 
	 * @param attr the attribute
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createLessThanOrEqualCondition(FndDate attr) {
		return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null);
	}
	
	/**
	 * Creates a condition between <code>this</code> and the given attribute using the <> (not equal) operator.
	 * 
	 * @param attr the attribute
	 * @return {@link FndSimpleCondition} object made from the condition
	 */
	public FndSimpleCondition createNotEqualCondition(FndDate attr) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
	}
	
	/**
	 * Clones the date value of <code>this</code> FndDate attribute.
	 */
	protected Object cloneValue() throws CloneNotSupportedException {
		// Date is mutable, so the clone keeps copies from sharing one instance.
		return !isNull() ? (Date) getValue().clone() : null;
	}

	/**
	 * Creates a FndDate object out of parameter <code>value</code>
	 * 
	 * @param value
	 *            the value to convert to FndDate
	 * @return a FndDate object
	 * @throws ParseException
	 *             forwarded from FndDate's parseString method
	 */
	public static FndDate valueOf(String value) throws ParseException {
		// The attribute has no name or meta of its own, and parsing uses the current context
		// format.
		FndDate attr = new FndDate();
		attr.parseString(value);
		return attr;
	}
}
