/*
 * A time-of-day attribute that holds a java.util.Date and converts it to and from java.sql.Time at
 * the SQL boundary. Text is parsed with the context's current time format, with the XML time
 * format tried when that fails, while toString formats with the current format only. Nulls are
 * handled consistently: null or empty strings and null columns clear the value, null attributes
 * sort last, and a null value becomes a typed TIME null for SQL. Comparison conditions come in two
 * forms, one taking java.sql.Time values and one taking another FndTime attribute as operand.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Attribute used for time values.
 */
public final class FndTime extends FndAbstractDate {

   // -----------------------------------------------------------------------------------
   // Constructors
   // -----------------------------------------------------------------------------------

   public FndTime() {
      super(FndAttributeType.TIME);
   }

   public FndTime(String name) {
      super(FndAttributeType.TIME, name);
   }

   public FndTime(String name, Date value) {
      super(FndAttributeType.TIME, name, value);
   }

   public FndTime(FndAttributeMeta meta) {
      super(meta);
      setType(FndAttributeType.TIME);
   }

   /**
    * Takes a java.sql.Time, a subclass of java.util.Date, while the name-based constructor accepts
    * any Date.
    */
   public FndTime(FndAttributeMeta meta, Time value) {
      super(meta, value);
      setType(FndAttributeType.TIME);
   }

   // -----------------------------------------------------------------------------------
   // Implementation of abstract functions
   // -----------------------------------------------------------------------------------

   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      // Passes only the meta; no value is carried into the new attribute.
      return new FndTime(meta);
   }

   // -----------------------------------------------------------------------------------
   // "Get" methods
   // -----------------------------------------------------------------------------------

   public Date getValue() {
      return (Date) internalGetValue();
   }

   public Date getValue(Date defaultValue) {
      return !isNull() ? getValue() : defaultValue;
   }

   // -----------------------------------------------------------------------------------
   // "Set" methods
   // -----------------------------------------------------------------------------------

   public void setValue(Date value) {
      // The full Date, date part included, is handed to internalSetValue; conversion to
      // java.sql.Time happens only in toFndSqlValue.
      internalSetValue(value);
   }

   public void setValue(FndTime field) {
      setValue(field.getValue());
   }

   // -----------------------------------------------------------------------------------
   // Compare methods
   // -----------------------------------------------------------------------------------

   public void assign(FndTime from) throws SystemException {
      super.assign(from);
   }

   // -----------------------------------------------------------------------------------
   // Misc methods
   // -----------------------------------------------------------------------------------

   public String toString() {
      // Reads the inherited value field directly and returns null, not an empty string, when there
      // is no value.
      if (value != null) {
         SimpleDateFormat tf = FndContext.getCurrentTimeFormat();
         return tf.format(getValue());
      }
      else {
         return null;
      }
   }

   /**
    * If both formats reject the text, the ParseException from the XML attempt is the one the
    * caller receives.
    */
   public void parseString(String str) throws ParseException {
      try {
         parseString(str, FndContext.getCurrentTimeFormat());
      }
      catch (com.draterio.jsf.base.ParseException e) {
         // Fall back to the XML time format
         parseString(str, FndContext.getCurrentXMLTimeFormat());
      }
   }

   /**
    * A null or empty string clears the value instead of failing. set and setExistent are called
    * only after value has been updated, so on a parse failure neither runs and the previous value
    * remains.
    */
   private void parseString(String str, SimpleDateFormat tf) throws com.draterio.jsf.base.ParseException {
      try {
         if (str == null || str.length() == 0) {
            value = null;
         }
         else {
            value = tf.parseObject(str);
         }
         set();
         setExistent();
      }
      catch (java.text.ParseException e) {
         // An attribute without a parent record reports an empty record name in the message.
         String parentRecordName = getParentRecord() != null ? getParentRecord().getName() : "";
         String thisName = getName();
         throw new com.draterio.jsf.base.ParseException("ILLEGALTIMEVALUE: Illegal time value (&1) for attribute &2.&3", str, parentRecordName, thisName);
      }
   }

   /**
    * Two nulls are equal, a null sorts after any non-null time, and an attribute of another class
    * makes this compare as greater. Two set values compare by Date.compareTo on their millisecond
    * counts.
    */
   public int compareTo(FndAttribute attr) {
      if (this == attr) {
         return 0;
      }

      if (attr instanceof FndTime) {
         if (isNull() && attr.isNull()) {
            return 0;
         }
         if (isNull()) {
            return 1;
         }
         if (attr.isNull()) {
            return -1;
         }
         return getValue().compareTo(((FndTime) attr).getValue());
      }
      else {
         return 1;
      }
   }

   protected FndSqlValue toFndSqlValue() {
      FndSqlValue result;
      if (isNull()) {
         result = new FndSqlValue(getName(), getSqlType());
         result.setNull();
      }
      else {
         // Converts through getTime, so the java.sql.Time carries the same millisecond count as
         // the stored Date.
         result = new FndSqlValue(getName(), new Time(getValue().getTime()));
      }
      return result;
   }

   protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
      // A null column becomes setNull rather than a Date; a non-null Time is rewrapped as a plain
      // java.util.Date with the same millisecond count.
      java.sql.Time ts = data.getTime(colNr);
      if (ts != null) {
         setValue(new java.util.Date(ts.getTime()));
      }
      else {
         setNull();
      }
   }

   protected FndSqlType getSqlType() {
      return FndSqlType.TIME;
   }

   /**
    * These java.sql.Time overloads delegate to the superclass; the FndTime overloads below compare
    * against another attribute instead.
    */
   public FndSimpleCondition createBetweenCondition(Time minValue, Time maxValue) {
      return super.createBetweenCondition(minValue, maxValue);
   }

   public FndSimpleCondition createEqualCondition(Time value) {
      return super.createEqualCondition(value);
   }

   public FndSimpleCondition createGreaterThanCondition(Time value) {
      return super.createGreaterThanCondition(value);
   }

   public FndSimpleCondition createGreaterThanOrEqualCondition(Time value) {
      return super.createGreaterThanOrEqualCondition(value);
   }

   public FndSimpleCondition createLessThanCondition(Time value) {
      return super.createLessThanCondition(value);
   }

   public FndSimpleCondition createLessThanOrEqualCondition(Time value) {
      return super.createLessThanOrEqualCondition(value);
   }

   public FndSimpleCondition createNotEqualCondition(Time value) {
      return super.createNotEqualCondition(value);
   }

   /**
    * Passes both attributes as operands; the single-operand conditions below pass null as the
    * second.
    */
   public FndSimpleCondition createBetweenCondition(FndTime minValue, FndTime maxValue) {
      return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, minValue, maxValue);
   }

   public FndSimpleCondition createEqualCondition(FndTime value) {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, value, null);
   }

   public FndSimpleCondition createGreaterThanCondition(FndTime value) {
      return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, value, null);
   }

   public FndSimpleCondition createGreaterThanOrEqualCondition(FndTime value) {
      return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, value, null);
   }

   public FndSimpleCondition createLessThanCondition(FndTime value) {
      return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, value, null);
   }

   public FndSimpleCondition createLessThanOrEqualCondition(FndTime value) {
      return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, value, null);
   }

   public FndSimpleCondition createNotEqualCondition(FndTime value) {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, value, null);
   }

   /**
    * Clones the Date so a copy does not share the mutable value; a null attribute clones to null.
    */
   protected Object cloneValue() throws CloneNotSupportedException {
      return !isNull() ? getValue().clone() : null;
   }

   /**
    * Returns an unnamed attribute; a null or empty str yields a null value rather than an error.
    */
   public static FndTime valueOf(String str) throws ParseException {
      FndTime attr = new FndTime();
      attr.parseString(str);
      return attr;
   }
}
