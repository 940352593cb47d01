package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

/**
 * An FndInteger object represents an integer data field on an record. The data field value is stored as a Long.
 */
public final class FndInteger extends FndAbstractNumber {

   /**
    * Creates a new field with the default parameters. 
    */
   public FndInteger() {
      // No meta is given, so the INTEGER type is passed straight to the base constructor.
      super(FndAttributeType.INTEGER);
   }


   /**
    * Creates a new field with the specified name.
    * 
    * @param name of the field
    */
   public FndInteger(String name) {
      super(FndAttributeType.INTEGER, name);
   }


   /**
    * Creates a new field with the specified name and value.
    * 
    * @param name of the field
    * @param value of the field
    */
   public FndInteger(String name, Long value) {
      super(FndAttributeType.INTEGER, name, value);
   }
   

   /**
    * Creates a new field with the specified attribute info.
    * 
    * @param meta attribute info
    */
   public FndInteger(FndAttributeMeta meta) {
      // The meta constructors take no type argument, so the INTEGER type is set right after the
      // base constructor runs.
      super(meta);     // Common part of all constructors
      super.setType(FndAttributeType.INTEGER);
   }


   /**
    * Creates a new field with the specified attribute info and value.
    * 
    * @param meta attribute info
    * @param value of the field
    */
   public FndInteger(FndAttributeMeta meta, Long value) {
      super(meta, value);     // Common part of all constructors
      super.setType(FndAttributeType.INTEGER);
   }


   /**
    * Returns an FndInteger rather than the base type, so a field built from this meta keeps its
    * integer behaviour.
    */
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      return new FndInteger(meta);
   }


   /**
    * Retrieves the value of the field.
    * @return	the value
    */
   public Long getValue() {
      // The stored value is cast to Long; every setter here stores a Long or null.
      return (Long)internalGetValue();
   }



   /**
    * Retrieves the value of the field. If the field is null, the default value is returned.
    * @param  defaultValue the default value
    * @return	the value or the defaultValue if the field is null
    */
   public Long getValue(Long defaultValue) {
      return !isNull() ? getValue() : defaultValue;
   }


   /**
    * Retrieves the value of the field. If the field is null, the default value is returned.
    * @param  defaultValue the default value
    * @return	the primitive value or the defaultValue if the field is null
    */
   public long longValue(long defaultValue) {
      // getValue() is non-null whenever isNull() is false, so unboxing cannot fail here.
      return !isNull() ? getValue().longValue() : defaultValue;
   }


   /**
    * Sets the value of the field.
    * @param value the value
    */
   @SuppressWarnings("cast")
   public void setValue(Long value) {
      // The cast binds the call to the Object overload of internalSetValue; the annotation
      // silences the redundant-cast warning.
      internalSetValue((Object) value);
   }


   /**
    * Sets the value of the field.
    * @param value the value
    */
   public void setValue(long value) {
      // The primitive is autoboxed to Long before it is stored.
      internalSetValue(value);
   }



   /**
    * Sets the value of the field.
    * @param value the value
    */
   public void setValue(FndInteger value) {
      // The argument must not be null itself; a null field copies as a null value.
      setValue(value.getValue());
   }


   /**
    * Updates the current object from the member variables in the specified object.
    */
   public void assign(FndInteger from) throws SystemException {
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
   public void parseString(String value) throws ParseException {
      try {
         // Null or empty input clears the value but still marks the field set and existent. "12"
         // gives 12L. " 12", "1.5" and values outside the long range throw NumberFormatException.
         if (value == null || value.length() == 0)
            this.value = null;
         else
            this.value = Long.valueOf(value);
         set();
         setExistent();
      } catch (NumberFormatException e) {
         // The message arguments are the rejected text, then the parent record name and the field
         // name.
         throw new ParseException("ILLEGALINTVALUE: Illegal integer value (&1) for attribute &2.&3", value, getParentRecord() == null ? null : getParentRecord().getName(), getName());
      }
   }


   /* (non-Javadoc)
    * @see com.draterio.jsf.record.FndAttribute#compareTo(com.draterio.jsf.record.FndAttribute)
    */
   public int compareTo(FndAttribute attr) {
      // The same instance is equal even when null.
      if (this == attr)
         return 0;

      // Only other FndInteger fields are compared by value. Any other type, or a null field
      // compared with a non-null one, falls through to 1.
      if (attr instanceof FndInteger) { 
         if (isNull() && attr.isNull())
            return 0;
         if (!isNull() && !attr.isNull()) {    // both values are non-null here
            return getValue().compareTo(((FndInteger)attr).getValue());
         }
      }

      return 1;   // not comparable
   }


   /**
    * Returns this field as a FndSqlValue object so that it can be mapped to BackOffice database fields.
    */
   protected FndSqlValue toFndSqlValue() {
      // A null value still carries the INTEGER bind type, so the column can be bound as a typed
      // null.
      if (isNull()) {
         FndSqlValue value = new FndSqlValue(getName(), getSqlType());
         value.setNull();
         return value;
      }
      return new FndSqlValue(getName(), getValue().longValue());
   }


   /**
    * Sets the value from the specified FndSqlData object. 
    */
   protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
      setValue(data.getLong(colNr));
   }


   /**
    * Returns the bind variable type for this attribute.
    * @return the bind variable type
    */
   protected FndSqlType getSqlType() {
      return FndSqlType.INTEGER;
   }


   /*
    * Methods for typed criteria creation.
    */

	public FndSimpleCondition createBetweenCondition(Long from, Long to) {
		// These typed overloads accept only Long and delegate to the generic base methods.
		return super.createBetweenCondition(from, to);
	}

	public FndSimpleCondition createEqualCondition(Long value) {
		return super.createEqualCondition(value);
	}

	public FndSimpleCondition createGreaterThanCondition(Long value) {
		return super.createGreaterThanCondition(value);
	}

	public FndSimpleCondition createGreaterThanOrEqualCondition(Long value) {
		return super.createGreaterThanOrEqualCondition(value);
	}

	public FndSimpleCondition createLessThanCondition(Long value) {
		return super.createLessThanCondition(value);
	}

	public FndSimpleCondition createLessThanOrEqualCondition(Long value) {
		return super.createLessThanOrEqualCondition(value);
	}

	public FndSimpleCondition createNotEqualCondition(Long value) {
		return super.createNotEqualCondition(value);
	}


	// ////////////////////////////////////////////////
	// Static factory methods
	// ////////////////////////////////////////////////


	/**
	 * Creates an FndInteger instance from the given string value.
	 * @param value	the value to be parsed.
	 * @return  the created FndInteger instance.
	 * @throws  ParseException  if the value cannot be parsed.
	 */
	public static FndInteger valueOf(String value) throws ParseException {
		// The new field has no name or parent record; parsing sets both value and state.
		final FndInteger attr = new FndInteger();
		attr.parseString(value);
		return attr;
	}
}
