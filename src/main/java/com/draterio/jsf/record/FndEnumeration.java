package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;

import java.lang.reflect.Method;

/**
 * Implicitly maps enumeration type of the EPM. Methods inherited by this class is used both internally and by implementing each
 * enum.
 * 
 */
public class FndEnumeration extends FndAbstractText {

	public FndEnumeration() {
		super(FndAttributeType.ENUMERATION);
	}

	public FndEnumeration(String name) {
		super(FndAttributeType.ENUMERATION, name);
	}

	public FndEnumeration(FndAttributeMeta meta) {
		super(meta);
		setType(FndAttributeType.ENUMERATION);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndEnumeration(meta);
	}

	/**
	 * Parse string value.
	 */
	@Override
	public void parseString(String value) throws ParseException {
		// Any non-empty text is taken as it is, with no check against allowed values. Null and
		// empty text both give a null value.
		if (value == null || value.length() == 0)
			this.value = null;
		else
			this.value = value;

		set();
		setExistent();
	}

	/**
	 * Report an illegal value.
	 * 
	 * @throws ParseException taking description, value, parentName and name as parameters.
	 */
	protected void throwIllegalValueException(String value) throws ParseException {
		// The parent name is null when the attribute has no parent record.
		String parentName = null;
		if (getParentRecord() != null)
			parentName = getParentRecord().getName();
		throw new ParseException("ILLEGALENUMVALUE: Illegal enumeration value (&1) for attribute &2.&3", value, parentName,
				getName());
	}

	/**
	 * Called when a database value cannot be mapped. Clears the value and marks the attribute as set and existent.
	 */
	protected void throwIllegalDatabaseValueException(String dbValue) throws ParseException {
		value = null;
		set();
		setExistent();
	}

	@Override
	protected FndSqlValue toFndSqlValue() {
		FndSqlValue value;
		if (isNull()) {
			value = new FndSqlValue(getName(), getSqlType());
			value.setNull();
		} else
			value = new FndSqlValue(getName(), toDatabaseString(), false, false);
		return value;
	}

	@Override
	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		// The value field is read only after parseDatabaseString has run, so these two calls must
		// stay in this order.
		parseDatabaseString(data.getString(colNr));
		internalSetValue(value);
	}

	/**
	 * Enumeration values are handled as strings in SQL.
	 */
	@Override
	protected FndSqlType getSqlType() {
		return FndSqlType.STRING;
	}

	/**
	 * Compares against another string attribute rather than a constant.
	 */
	protected FndSimpleCondition createEqualCondition(final FndAbstractString attr) {
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
	}

	protected FndSimpleCondition createNotEqualCondition(final FndAbstractString attr) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
	}

	/**
	 * Return the enumeration specific equal query operator.
	 * 
	 * @return FndQueryOperator
	 */
	protected FndQueryOperator getEqualQueryOperator() {
		return FndQueryOperator.EQUAL;
	}

	/**
	 * Return the enumeration specific not equal query operator.
	 * 
	 * @return FndQueryOperator
	 */
	protected FndQueryOperator getNotEqualQueryOperator() {
		return FndQueryOperator.NOT_EQUAL;
	}

	/**
	 * Compare this enumeration value with another attribute by reflectively calling a compareTo method declared for the concrete
	 * enumeration class.
	 * 
	 * @param attr the attribute to compare with.
	 * @return int the comparison value.
	 */
	@Override
	public int compareTo(FndAttribute attr) {

		try {

			@SuppressWarnings("unchecked")
			Class<? extends FndEnumeration> c = (Class<? extends FndEnumeration>) getClass();
			@SuppressWarnings("unchecked")
			Class[] classParams = new Class[] { c };

			// getMethod finds only a public compareTo whose parameter is exactly the runtime
			// class. FndEnumeration itself declares none, so a plain FndEnumeration uses the
			// generic comparison.
			Method method = c.getMethod("compareTo", classParams);

			if (method != null) {
				Object[] args = new Object[] { attr };
				// An attr of another type makes invoke fail, which also leads to the generic
				// comparison.
				Object ret = method.invoke(this, args);
				// The result is converted to int through its string form.
				return Integer.valueOf(ret.toString());
			}
		} catch (Exception e) {
		}

		// No usable class specific compareTo; fall back to the generic comparison
		return super.compareTo(attr);
	}
}
