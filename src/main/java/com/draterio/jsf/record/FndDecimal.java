/*
 * Decimal attribute of a record that holds its value as a BigDecimal and maps it to DECIMAL SQL
 * columns. Every constructor fixes the attribute type to DECIMAL, and all reads and writes go
 * through the base class's internalGetValue and internalSetValue. parseString and valueOf turn
 * text into the value. compareTo orders two decimals. The create...Condition methods narrow the
 * inherited query builders to BigDecimal arguments.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

import java.math.BigDecimal;

public final class FndDecimal extends FndAbstractNumber {

	public FndDecimal() {
		super(FndAttributeType.DECIMAL);
	}

	public FndDecimal(String name) {
		super(FndAttributeType.DECIMAL, name);
	}

	public FndDecimal(String name, BigDecimal value) {
		super(FndAttributeType.DECIMAL, name, value);
	}

	public FndDecimal(FndAttributeMeta meta) {
		super(meta);
		// super(meta) takes no type, so DECIMAL is set here afterwards; the two meta constructors
		// are the only ones that need this step.
		setType(FndAttributeType.DECIMAL);
	}

	public FndDecimal(FndAttributeMeta meta, BigDecimal value) {
		super(meta, value);
		setType(FndAttributeType.DECIMAL);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		// Factory the base class calls to build a new attribute from meta data, so the new
		// attribute is again an FndDecimal.
		return new FndDecimal(meta);
	}

	public BigDecimal getValue() {
		return (BigDecimal) internalGetValue();
	}

	public BigDecimal getValue(BigDecimal defaultValue) {
		// The default is returned only when the attribute is null; for example a null attribute
		// with default BigDecimal.ZERO yields ZERO.
		return !isNull() ? getValue() : defaultValue;
	}

	public void setValue(BigDecimal value) {
		internalSetValue(value);
	}

	public void setValue(FndDecimal field) {
		// Copies the other field's value as is, so a null source makes this attribute null too.
		setValue(field.getValue());
	}

	public void assign(FndDecimal from) throws SystemException {
		super.assign(from);
	}

	@Override
	public void parseString(String value) throws ParseException {
		try {
			// Both null and the empty string clear the value instead of failing.
			if (value == null || value.length() == 0) {
				this.value = null;
			} else {
				// Standard BigDecimal text is accepted and keeps its scale, so "12.50" has scale
				// 2; text such as "1,5" throws NumberFormatException before the assignment, so the
				// old value is kept.
				this.value = new BigDecimal(value);
			}
			set();
			setExistent();
		} catch (NumberFormatException e) {
			// The attribute may have no parent record, e.g. when created by valueOf
			String parentName = null;
			if (getParentRecord() != null)
				parentName = getParentRecord().getName();
			// The placeholders &1, &2 and &3 take the raw text, the parent record's name (null
			// without a parent) and this attribute's name.
			throw new ParseException("ILLEGALDECVALUE: Illegal decimal value (&1) for attribute &2.&3", value, parentName,
					getName());
		}
	}

	@Override
	public int compareTo(FndAttribute attr) {
		if (this == attr)
			return 0;

		// Order: both null gives 0; this non-null and other null gives -1; both non-null compare
		// by numeric value; anything else, including this null or another attribute class, gives
		// 1.
		if (attr instanceof FndDecimal) {
			if (isNull() && attr.isNull())
				return 0;
			if (!isNull()) {
				if (attr.isNull())
					return -1;
				BigDecimal value = getValue();
				// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare as 0.
				return value.compareTo(((FndDecimal) attr).getValue());
			}
		}

		return 1;
	}

	@Override
	protected FndSqlValue toFndSqlValue() {
		FndSqlValue value;
		if (isNull()) {
			// A null value still carries the DECIMAL SQL type, so the typed NULL can be bound to
			// the column.
			value = new FndSqlValue(getName(), getSqlType());
			value.setNull();
		} else
			value = new FndSqlValue(getName(), getValue());
		return value;
	}

	@Override
	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		// Reads column colNr as a BigDecimal and stores it through setValue, so it is handled like
		// any other assignment.
		setValue(data.getBigDecimal(colNr));
	}

	@Override
	protected FndSqlType getSqlType() {
		return FndSqlType.DECIMAL;
	}

	public FndSimpleCondition createBetweenCondition(BigDecimal value1, BigDecimal value2) {
		return super.createBetweenCondition(value1, value2);
	}

	public FndSimpleCondition createEqualCondition(BigDecimal value) {
		return super.createEqualCondition(value);
	}

	public FndSimpleCondition createGreaterThanCondition(BigDecimal value) {
		return super.createGreaterThanCondition(value);
	}

	public FndSimpleCondition createGreaterThanOrEqualCondition(BigDecimal value) {
		return super.createGreaterThanOrEqualCondition(value);
	}

	public FndSimpleCondition createLessThanCondition(BigDecimal value) {
		return super.createLessThanCondition(value);
	}

	public FndSimpleCondition createLessThanOrEqualCondition(BigDecimal value) {
		return super.createLessThanOrEqualCondition(value);
	}

	public FndSimpleCondition createNotEqualCondition(BigDecimal value) {
		return super.createNotEqualCondition(value);
	}

	public static FndDecimal valueOf(String value) throws ParseException {
		FndDecimal attr = new FndDecimal();
		attr.parseString(value);
		return attr;
	}
}
