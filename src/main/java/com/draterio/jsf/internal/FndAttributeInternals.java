/*
 * A static facade that forwards record, array, aggregate and attribute operations to one
 * FndInternals object held in a static field. Callers must call setFndInternals before any other
 * method, because every forwarding method dereferences that field and throws NullPointerException
 * while it is null. The field is shared by all callers and replaced by each later setFndInternals
 * call, so the most recent implementation serves every subsequent call. Each method passes its
 * arguments through unchanged and returns the implementation's result, and checked exceptions such
 * as IfsException, ParseException and EncryptionException propagate from the implementation as
 * declared.
 */
package com.draterio.jsf.internal;

import com.draterio.jsf.base.EncryptionException;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.FndAbstractAggregate;
import com.draterio.jsf.record.FndAbstractArray;
import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.FndAttribute;
import com.draterio.jsf.record.FndAttributeType;
import com.draterio.jsf.record.FndCompoundReference;
import com.draterio.jsf.record.FndInternals;
import com.draterio.jsf.record.FndSqlData;
import com.draterio.jsf.record.FndSqlType;
import com.draterio.jsf.record.FndSqlValue;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.util.List;

public final class FndAttributeInternals
{
   // Internal implementation
   private static FndInternals internals;

   /**
    * Sets the internal implementation object that the methods of this class delegate to.
    * @param fndInternals Internal implementation object that implements the <link>FndInternals</link> interface.
    */
   public static void setFndInternals(FndInternals fndInternals)
   {
      // Passing null puts the class back into the unset state, in which the forwarding methods
      // below throw NullPointerException.
      internals = fndInternals;
   }

   /** Private constructor to indicate that no instances of this class is needed. */
   private FndAttributeInternals()
   {}

   // =========================================================================
   // ========= Implementation of methods delegated to FndInternals ========
   // =========================================================================
   public static void internalSetRecord(FndAbstractAggregate aggregate, FndAbstractRecord record)
   {
      // The aggregate and array methods below let framework code reach record-holding state of
      // aggregates and arrays without it being exposed on those classes.
      internals.internalSetRecord(aggregate, record);
   }

   public static FndAbstractRecord internalGetRecord(FndAbstractAggregate aggregate)
   {
      return internals.internalGetRecord(aggregate);
   }

   public static boolean internalAdd(FndAbstractArray array, FndAbstractRecord record)
   {
      return internals.internalAdd(array, record);
   }

   public static boolean internalAdd(FndAbstractArray array, FndAbstractRecord record, boolean setDirty)
   {
      // Same as the two-argument form, but the caller's setDirty flag is passed on to the
      // implementation along with the record.
      return internals.internalAdd(array, record, setDirty);
   }

   public static FndAbstractRecord internalGet(FndAbstractArray array, int rowNumber)
   {
      return internals.internalGet(array, rowNumber);
   }

   public static FndAbstractRecord internalRemove(FndAbstractArray array, int position)
   {
      return internals.internalRemove(array, position);
   }

   public static List<FndAbstractRecord> getInternalRecords(FndAbstractArray array)
   {
      return internals.getInternalRecords(array);
   }

   /**
    * Hands the whole list to the implementation in one call instead of adding each record through
    * internalAdd.
    */
   public static void load(FndAbstractArray array, List<FndAbstractRecord> records)
   {
      internals.load(array, records);
   }

   public static void internalSetValue(FndAttribute attribute, Object value)
   {
      internals.internalSetValue(attribute, value);
   }

   public static Object internalGetValue(FndAttribute attribute)
   {
      return internals.internalGetValue(attribute);
   }

   public static void setCount(FndAttribute attribute, int attributeCount)
   {
      internals.setCount(attribute, attributeCount);
   }

   /**
    * Any IfsException the implementation throws while copying between the compound references
    * reaches the caller unchanged.
    */
   public static void internalAssign(FndCompoundReference toReference, FndCompoundReference fromReference) throws IfsException
   {
      internals.internalAssign(toReference, fromReference);
   }

   public static FndSqlValue toFndSqlValue(FndAttribute attribute)
   {
      return internals.toFndSqlValue(attribute);
   }

   /**
    * columnNumber selects the column within sqlData that the implementation reads into the
    * attribute.
    */
   public static void setSqlValue(FndAttribute attribute, FndSqlData sqlData, int columnNumber) throws IfsException
   {
      internals.setSqlValue(attribute, sqlData, columnNumber);
   }

   public static FndSqlType getSqlType(FndAttribute attribute)
   {
      return internals.getSqlType(attribute);
   }

   public static FndAttribute newAttribute(String name)
   {
      return internals.newAttribute(name);
   }

   public static FndAttribute newAttribute(String type, String name)
   {
      return internals.newAttribute(type, name);
   }

   /**
    * Of the three overloads, only this one takes an initial value; the other two receive the type
    * as an FndAttributeType or a String, or not at all.
    */
   public static FndAttribute newAttribute(FndAttributeType attributeType, String name, Object value)
   {
      return internals.newAttribute(attributeType, name, value);
   }

   public static void format(FndAttribute attribute, FndTokenWriter fndTokenWriter) throws ParseException
   {
      internals.format(attribute, fndTokenWriter);
   }

   public static void parse(FndAttribute attribute, FndTokenReader fndTokenReader) throws ParseException
   {
      internals.parse(attribute, fndTokenReader);
   }

   public static String toDatabaseString(FndAttribute attribute)
   {
      return internals.toDatabaseString(attribute);
   }

   /**
    * Text form read back from the database; a ParseException from the implementation propagates to
    * the caller.
    */
   public static void parseDatabaseString(FndAttribute attribute, String valueToParse) throws ParseException
   {
      internals.parseDatabaseString(attribute, valueToParse);
   }

   public static void setNotInstalled(FndAttribute attribute)
   {
      internals.setNotInstalled(attribute);
   }

   public static FndAbstractRecord getTemplateRecord(FndAbstractAggregate aggregate)
   {
      return internals.getTemplateRecord(aggregate);
   }

   public static String encryptString(String valueToEncrypt) throws EncryptionException
   {
      return internals.encryptString(valueToEncrypt);
   }
   // =========================================================================
   // ========= End of methods delegated ==================
   // =========================================================================
}
