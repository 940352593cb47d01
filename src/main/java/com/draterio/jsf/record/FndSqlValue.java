/*
 * Holds one named, typed value to be bound to or read from an SQL statement, together with a null
 * flag and a parameter direction. Each constructor fixes the FndSqlType from the Java type of its
 * argument. The typed getters simply cast the stored object back, so a caller must use the getter
 * that matches the type chosen at construction. objectToFndSqlValue goes the other way, picking a
 * constructor from a given FndSqlType. The direction starts as in and can only be changed to one
 * of the three direction constants.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public final class FndSqlValue {
   /**
    * Set only through setNull and never cleared again; setNull does not touch the stored value.
    */
   private boolean isNull = false;
   /**
    * One of directionIn, directionOut or directionInOut, since setDirection rejects any other
    * number.
    */
   private int direction = directionIn;
   private FndSqlType type;
   private String name;
   /**
    * A boxed Long, Double or Boolean, a String, BigDecimal, SQL date or time object, or a byte
    * array, depending on the constructor; null when built from name and type only.
    */
   private Object value;

   public static final int directionIn = 0;
   public static final int directionOut = 1;
   public static final int directionInOut = 2;

   public FndSqlValue(String name, double doubleValue) {
      this.name = name;
      this.type = FndSqlType.NUMBER;
      this.value = Double.valueOf(doubleValue);
   }

   public FndSqlValue(String name, long longValue) {
      this.name = name;
      this.type = FndSqlType.INTEGER;
      this.value = Long.valueOf(longValue);
   }

   /**
    * Leaves value null; paired with setNull to describe a typed null, as FndText and FndTime do in
    * toFndSqlValue.
    */
   public FndSqlValue(String name, FndSqlType type) {
      this.name = name;
      this.type = type;
   }

   /**
    * isLong true gives LONG, false gives TEXT; FndText uses this form for its LONG storage.
    */
   public FndSqlValue(String name, String stringValue, boolean isLong) {
      this.name = name;
      if (isLong) {
         this.type = FndSqlType.LONG;
      }
      else {
         this.type = FndSqlType.TEXT;
      }
      this.value = stringValue;
   }

   /**
    * Both flags true gives LONG_TEXT, only isLongText gives TEXT, and any call with isLongText
    * false gives STRING, so isClob alone has no effect.
    */
   public FndSqlValue(String name, String stringValue, boolean isLongText, boolean isClob) {
      this.name = name;
      if (isLongText && isClob) {
         this.type = FndSqlType.LONG_TEXT;
      }
      else if (isLongText) {
         this.type = FndSqlType.TEXT;         
      }
      else {
         this.type = FndSqlType.STRING;
      }
      this.value = stringValue;
   }

   public FndSqlValue(String name, BigDecimal decimalValue) {
      this.name = name;
      this.type = FndSqlType.DECIMAL;
      this.value = decimalValue;
   }

   public FndSqlValue(String name, Date dateValue) {
      this.name = name;
      this.type = FndSqlType.DATE;
      this.value = dateValue;
   }

   public FndSqlValue(String name, Time timeValue) {
      this.name = name;
      this.type = FndSqlType.TIME;
      this.value = timeValue;
   }

   public FndSqlValue(String name, Timestamp timestampValue) {
      this.name = name;
      this.type = FndSqlType.TIMESTAMP;
      this.value = timestampValue;
   }

   public FndSqlValue(String name, boolean booleanValue) {
      this.name = name;
      this.type = FndSqlType.BOOLEAN;
      this.value = Boolean.valueOf(booleanValue);
   }

   public FndSqlValue(String name, byte[] binaryValue) {
      this.name = name;
      this.type = FndSqlType.BINARY;
      this.value = binaryValue;
   }

   /**
    * With isLongRaw false this gives the same result as the two-argument byte array constructor.
    */
   public FndSqlValue(String name, byte[] binaryValue, boolean isLongRaw) {
      if (isLongRaw) {
         this.type = FndSqlType.LONGRAW;
      }
      else {
         this.type = FndSqlType.BINARY;
      }
      this.name = name;
      this.value = binaryValue;
   }

   public boolean isNull() {
      return isNull;
   }

   public void setNull() {
      isNull = true;
   }

   public FndSqlType getType() {
      return type;
   }

   public String getName() {
      return name;
   }

   public String getStringValue() {
      return (String) value;
   }

   /**
    * Unboxing throws ClassCastException unless the value is a Long, and NullPointerException if no
    * value was stored.
    */
   public long getLongValue() {
      return ((Long) value).longValue();
   }

   public Date getDateValue() {
      return (Date) value;
   }

   public Time getTimeValue() {
      return (Time) value;
   }

   public Timestamp getTimestampValue() {
      return (Timestamp) value;
   }

   public BigDecimal getDecimalValue() {
      return (BigDecimal) value;
   }

   public double getDoubleValue() {
      return ((Double)value).doubleValue();
   }
   
   public byte[] getBinaryValue() {
      return (byte[]) value;
   }

   public boolean getBooleanValue() {
      return ((Boolean) value).booleanValue();
   }

   public Object getValue() {
      return value;
   }
   
   /**
    * Each supported type casts obj to its Java class and calls the constructor that yields that
    * same type again; for example TEXT calls the String constructor with flags true,false, which
    * maps back to TEXT. BINARY, LONGRAW and any other type reach the exception, and a null obj for
    * BOOLEAN, INTEGER or NUMBER fails on unboxing.
    */
   public static FndSqlValue objectToFndSqlValue(Object obj, String name, FndSqlType type) throws SystemException {
      if (type == FndSqlType.BOOLEAN) {
         return new FndSqlValue(name, ((Boolean) obj).booleanValue());
      }
      else if (type == FndSqlType.DATE) {
         return new FndSqlValue(name, (Date) obj);
      }
      else if (type == FndSqlType.DECIMAL) {
         return new FndSqlValue(name, (BigDecimal) obj);
      }
      else if (type == FndSqlType.INTEGER) {
         return new FndSqlValue(name, ((Long) obj).longValue());
      }
      else if (type == FndSqlType.LONG_TEXT) {
         return new FndSqlValue(name, (String) obj, true, true);
      }
      else if (type == FndSqlType.LONG) {
         return new FndSqlValue(name, (String) obj, true);
      }
      else if (type == FndSqlType.NUMBER) {
         return new FndSqlValue(name, ((Double) obj).doubleValue());
      }
      else if (type == FndSqlType.STRING) {
         return new FndSqlValue(name, (String) obj, false, false);
      }
      else if (type == FndSqlType.TEXT) {
         return new FndSqlValue(name, (String) obj, true, false);
      }
      else if (type == FndSqlType.TIME) {
         return new FndSqlValue(name, (Time) obj);
      }
      else if (type == FndSqlType.TIMESTAMP) {
         return new FndSqlValue(name, (Timestamp) obj);
      }
      else {
         throw new SystemException("OBJTOSQL:Unable to convert object to FndSqlValue (type = &1", type.getName());
      }
   }

   /**
    * The value is checked against the three constants before it is stored, so an invalid number
    * throws and keeps the previous direction.
    */
   public void setDirection(int direction) throws SystemException {
      if (direction == directionIn || direction == directionOut || direction == directionInOut) {
         this.direction = direction;
      }
      else {
         throw new SystemException("SQLVALDIR:Invalid parameter direction");
      }
   }
   
   public int getDirection() {
      return direction;
   }
}
