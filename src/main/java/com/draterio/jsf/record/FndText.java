/*
 * A text attribute whose storage mode (NORMAL, LONG or CLOB) decides how it is written to and read
 * from SQL. The constructor fixes the mode, newAttribute carries it into copies, and
 * toFndSqlValue, setSqlValue and getSqlType each switch on it the same way. Setting a value,
 * directly or by assign, is followed by checkRange. The condition methods wrap the superclass ones
 * with String parameters and add LIKE and case-insensitive variants.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

/**
 * Attribute used for textual values, optionally stored as LONG or CLOB.
 */
public class FndText extends FndAbstractString {
   public static final int NORMAL = 0;
   public static final int LONG = 1;
   public static final int CLOB = 2;

   /**
    * Any int other than LONG or CLOB falls to the default branch of every switch, so it acts like
    * NORMAL.
    */
   private int storage = NORMAL;

   // -----------------------------------------------------------------------------------
   // Constructors
   // -----------------------------------------------------------------------------------

   public FndText() {
      super(FndAttributeType.TEXT);
   }

   public FndText(FndAttributeMeta meta) {
      super(meta);
      setType(FndAttributeType.TEXT);
   }

   public FndText(FndAttributeMeta meta, int storage) {
      super(meta);
      setType(FndAttributeType.TEXT);
      this.storage = storage;
   }

   /**
    * Storage stays NORMAL; no constructor takes both a value and a storage mode.
    */
   public FndText(FndAttributeMeta meta, String value) {
      super(meta, value);
      setType(FndAttributeType.TEXT);
   }

   /**
    * false leaves NORMAL; the boolean forms cannot select LONG.
    */
   public FndText(FndAttributeMeta meta, boolean isClob) {
      super(meta);
      setType(FndAttributeType.TEXT);
      if (isClob) {
         storage = CLOB;
      }
   }

   public FndText(String name) {
      super(FndAttributeType.TEXT, name);
   }

   public FndText(String name, int storage) {
      super(FndAttributeType.TEXT, name);
      this.storage = storage;
   }

   public FndText(String name, String value) {
      super(FndAttributeType.TEXT, name, value);
   }

   public FndText(String name, boolean isClob) {
      super(FndAttributeType.TEXT, name);
      if (isClob) {
         storage = CLOB;
      }
   }

   // -----------------------------------------------------------------------------------
   // Implementation of abstract functions
   // -----------------------------------------------------------------------------------

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      // Passes storage along so an attribute created from this meta keeps the same SQL mapping;
      // without it a CLOB text would become NORMAL.
      return new FndText(meta, storage);
   }

   // -----------------------------------------------------------------------------------
   // "Get" methods
   // -----------------------------------------------------------------------------------

   public String getValue() {
      return (String) internalGetValue();
   }

   public String getValue(String defaultValue) {
      return !isNull() ? getValue() : defaultValue;
   }

   // -----------------------------------------------------------------------------------
   // "Set" methods
   // -----------------------------------------------------------------------------------

   public void setValue(String value) throws ApplicationException {
      // checkRange runs after internalSetValue, so the check applies to the value just passed in.
      internalSetValue(value);
      checkRange();
   }

   public void setValue(FndText field) throws ApplicationException {
      setValue(field.getValue());
   }

   // -----------------------------------------------------------------------------------
   // Compare methods
   // -----------------------------------------------------------------------------------

   public void assign(FndText from) throws SystemException, ApplicationException {
      // The range check follows the superclass copy, mirroring setValue.
      super.assign(from);
      checkRange();
   }

   /**
    * Two nulls are equal, a null sorts after any non-null value, and an attribute that is not an
    * FndText makes this compare as greater (returns 1). Two set values use String.compareTo, so
    * "abc" against "abd" is negative.
    */
   public int compareTo(FndAttribute attr) {
      if (this == attr) {
         return 0;
      }

      if (attr instanceof FndText) {
         if (isNull() && attr.isNull()) {
            return 0;
         }
         if (isNull()) {
            return 1;
         }
         if (attr.isNull()) {
            return -1;
         }
         return getValue().compareTo(((FndText) attr).getValue());
      }
      else {
         return 1;
      }
   }

   // -----------------------------------------------------------------------------------
   // Misc methods
   // -----------------------------------------------------------------------------------

   protected FndSqlValue toFndSqlValue() {
      // A null attribute gives a typed null FndSqlValue from getSqlType. Otherwise LONG uses the
      // constructor that yields LONG, CLOB passes flags true,true for LONG_TEXT, and NORMAL passes
      // true,false for TEXT, matching getSqlType.
      FndSqlValue result;
      if (isNull()) {
         result = new FndSqlValue(getName(), getSqlType());
         result.setNull();
      }
      else {
         switch (storage) {
         case LONG:
            result = new FndSqlValue(getName(), getValue(), true);
            break;
         case CLOB:
            result = new FndSqlValue(getName(), getValue(), true, true);
            break;
         default:
            result = new FndSqlValue(getName(), getValue(), true, false);
            break;
         }
      }
      return result;
   }

   /**
    * Reads the column with the getter for the storage mode: getString for LONG, getLongText for
    * CLOB, getText otherwise. Going through setValue means checkRange also runs on values read
    * from the database.
    */
   protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
      switch (storage) {
      case LONG:
         setValue(data.getString(colNr));
         break;
      case CLOB:
         setValue(data.getLongText(colNr));
         break;
      default:
         setValue(data.getText(colNr));
         break;
      }
   }
   
   /**
    * Kept in step with toFndSqlValue so a null value is typed the same as a non-null one in the
    * same mode.
    */
   protected FndSqlType getSqlType() {
      switch (storage) {
      case LONG:
         return FndSqlType.LONG;
      case CLOB:
         return FndSqlType.LONG_TEXT;
      default:
         return FndSqlType.TEXT;
      }
   }

   /**
    * True only for CLOB storage; LONG storage returns false.
    */
   public boolean isLong() {
      return storage == CLOB;
   }

   public FndSimpleCondition createBetweenCondition(String minValue, String maxValue) {
      return super.createBetweenCondition(minValue, maxValue);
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

   /**
    * LIKE and the case-insensitive operators are built here directly from the String value, while
    * the equality and range conditions above delegate to the superclass.
    */
   public FndSimpleCondition createLikeCondition(String value) {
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
    * Builds an unnamed NORMAL attribute and fills it with parseString; any ParseException from
    * parsing propagates to the caller.
    */
   public static FndText valueOf(String str) throws ParseException {
      FndText attr = new FndText();
      attr.parseString(str);
      return attr;
   }
}
