package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

/**
 * Wraps boolean values that can be toggled between true and false.
 * @see com.draterio.jsf.record.FndPersistentView
 */
public class FndBoolean extends FndAttribute {

	public FndBoolean() {
		super( FndAttributeType.BOOLEAN );
	}

	public FndBoolean(String name) {
		super(FndAttributeType.BOOLEAN, name);
	}

	public FndBoolean(String name, Boolean value) {
		super(FndAttributeType.BOOLEAN, name, value);
	}

	public FndBoolean(FndAttributeMeta meta) {
		super(meta);
		setType(FndAttributeType.BOOLEAN);
	}

	public FndBoolean(FndAttributeMeta meta, Boolean value) {
		super(meta, value);
		setType(FndAttributeType.BOOLEAN);
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		FndAttribute field = new FndBoolean(meta);
		return field;
	}

	public Boolean getValue() {
		return (Boolean) internalGetValue();
	}
	
	/**
	 * Returns the value of this field. If value is null, returns the defaultValue.
	 */
	public Boolean getValue( Boolean defaultValue ) {
		return !isNull() ? getValue() : defaultValue;
	}

	/**
	 * Returns the value of this field as a boolean type. If value is null,
	 * returns the defaultValue.
	 */
	public boolean booleanValue( boolean defaultValue ) {
		return !isNull() ? getValue().booleanValue() : defaultValue;
	}

	/**
	 * Compares this attribute to the other attribute. Only the value is compared.
	 */
	public int compareTo(FndAttribute field) {
		if (this == field) return 0;
		// Null sorts after any value, and true sorts after false. A non-FndBoolean argument always
		// gives 1. Examples: null vs false gives 1, true vs false gives 1, false vs true gives -1.
		return (field instanceof FndBoolean)
		? (isNull() && field.isNull() ? 0 : (isNull() ? 1 : field.isNull() ? -1 : 
			getValue().booleanValue() && !((FndBoolean) field).getValue().booleanValue() ? 1 : getValue().booleanValue() == ((FndBoolean) field).getValue().booleanValue() ? 0 : -1))
			: 1;
	}

	public void setValue(Boolean value) {
		internalSetValue(value);
	}

	public void setValue(boolean value) {
		internalSetValue(value);
	}

	public void setValue(FndBoolean field) {
		// Copies only the value through internalSetValue, whereas assign goes through the
		// inherited assign.
		internalSetValue(field.getValue());
	}

	/**
	 * Assigns the value of another object to this object.
	 */
	public void assign( FndBoolean field ) throws SystemException {
		super.assign( field );
	}

	public void parseString(String value) {
		if (value != null && value.length() != 0) {
			// "1" maps to true. Otherwise only "true" in any case is true, so "0", "yes" and "TRUE
			// " all become false. A null or empty string leaves the value null but still marks it
			// set and existent.
			this.value = ( "1".equals(value) ) ? Boolean.valueOf(true) : Boolean.valueOf(value);
		} else {
			this.value = null;
		}
		set();
		setExistent();
	}

	public String toString() {
		// Output is "TRUE" or "FALSE", which parseString reads back to the same value.
		return isNull() ? null : getValue().toString().toUpperCase();
	}

	protected FndSqlValue toFndSqlValue() {
		FndSqlValue param;
		if (isNull()) {
			// A null value is still sent as a typed parameter, with SQL type BOOLEAN.
			param = new FndSqlValue(getName(), getSqlType());
			param.setNull();
		} else {
			param = new FndSqlValue(getName(), getValue().booleanValue());
		}
		return param;		
	}
   
	protected void setSqlValue( FndSqlData data, int colNr ) throws IfsException {
		setValue(data.getBoolean(colNr));
	}
   
	protected FndSqlType getSqlType() {
		return FndSqlType.BOOLEAN;
	}

	/**
	 * Creates a new boolean 'equal' query condition.
	 * 
	 * @param value
	 *            a value to compare this attribute
	 * @return a new query condition
	 */
	public FndSimpleCondition createEqualCondition(Boolean value) {
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, value);
	}

	/**
	 * Creates a new boolean 'equal' query condition.
	 * 
	 * @param value
	 *            a value to compare this attribute
	 * @return a new query condition
	 */
	public FndSimpleCondition createEqualCondition(boolean value) {
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, Boolean.valueOf(value));
	}

	/**
	 * Creates a new boolean 'not equal' query condition.
	 * 
	 * @param value
	 *            a value to compare this attribute
	 * @return a new query condition
	 */
	public FndSimpleCondition createNotEqualCondition(Boolean value) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, value);
	}

	/**
	 * Creates a new boolean 'not equal' query condition.
	 * 
	 * @param value
	 *            a value to compare this attribute
	 * @return a new query condition
	 */
	public FndSimpleCondition createNotEqualCondition(boolean value) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, Boolean.valueOf(value));
	}

   public FndSimpleCondition createIsNullCondition() {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, null);
   }

   public FndSimpleCondition createIsNotNullCondition() {
	   return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, null);
   }
	
	/**
	 * Creates a new boolean 'equal' query condition.
	 * 
	 * @param attribute
	 *            a value to compare this attribute
	 * @return a new query condition
	 */
	public FndSimpleCondition createEqualCondition(FndBoolean attribute) {
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attribute, null);
	}

	/**
	 * Creates a new boolean 'not equal' query condition.
	 * 
	 * @param attribute
	 *            a value to compare this attribute
	 * @return a new query condition
	 */
	public FndSimpleCondition createNotEqualCondition(FndBoolean attribute) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attribute, null);
	}
	
	/**
	 * Returns the usage count of this field.
	 */
	public int getCount() {
	   return super.getCount();
	}

	public static FndBoolean valueOf(String value) throws ParseException {
		FndBoolean field = new FndBoolean();
		field.parseString(value);
		return field;
	}
   
}
