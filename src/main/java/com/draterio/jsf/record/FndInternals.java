/*
 * Forwards calls from other packages to package-private and protected members of records,
 * aggregates, arrays, compound references and attributes in this package. The static initializer
 * creates the single instance, since the constructor is private, and registers it with
 * FndRecordInternals and FndAttributeInternals. Apart from encryptString, each method is a
 * one-line pass-through: it calls the matching member on the object given as the first argument
 * and returns that member's result unchanged.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.EncryptionException;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.internal.FndAttributeInternals;
import com.draterio.jsf.internal.FndRecordInternals;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.util.List;

/**
 * Provides package-private access to methods and constructors in minor packages of FND,
 * such as serialization or processing.
 */
public final class FndInternals {

   static {
      // The static initializer passes an instance of this class to the internals
      // classes. From then on they access package-private members exclusively
      // through this instance.
      final FndInternals fndInternals = new FndInternals();
      // Both registrations run once, when this class is initialized, and both internals classes
      // receive the same instance.
      FndRecordInternals.setFndInternals(fndInternals);
      FndAttributeInternals.setFndInternals(fndInternals);
   }

   /**
    * Only instantiated by the static initializer.
    */
   private FndInternals() {
   }


   /**
    * FndAbstractRecord
    */

   public final boolean add(FndAbstractRecord rec, FndAttribute attr) {
      // The boolean is whatever the record's own add returns.
      return rec.add(attr);
   }

   public final Object getAttributeValue(FndAbstractRecord rec, String name) {
      return rec.getAttributeValue(name);
   }

   public final int getAttributeIndex(FndAbstractRecord rec, String name) {
      return rec.getAttributeIndex(name);
   }

   public final boolean addRecord(FndAbstractRecord rec, FndAbstractRecord record) {
      return rec.addRecord(record);
   }

   public final void remove(FndAbstractRecord rec, FndAttribute attr) {
      // The names differ: remove delegates to removeAttribute on the record.
      rec.removeAttribute(attr);
   }

   public final List<FndAbstractRecord> getRecords(FndAbstractRecord rec) {
      return rec.getRecords();
   }



   /**
    * FndAbstractAggregate
    */

   public final void internalSetRecord(FndAbstractAggregate agg, FndAbstractRecord rec) {
      agg.internalSetRecord(rec);
   }

   public final FndAbstractRecord internalGetRecord(FndAbstractAggregate agg) {
      return agg.internalGetRecord();
   }



   /**
    * FndAbstractArray
    */

   public final boolean internalAdd(FndAbstractArray arr, FndAbstractRecord rec) {
      return arr.internalAdd(rec);
   }
   
   /**
    * Same as the two-argument internalAdd, but the caller's setDirty flag is passed on to the
    * array.
    */
   public final boolean internalAdd(FndAbstractArray arr, FndAbstractRecord rec, boolean setDirty) {
      return arr.internalAdd(rec, setDirty);
   }

   public final FndAbstractRecord internalGet(FndAbstractArray arr, int i) {
      return arr.internalGet(i);
   }

   public final FndAbstractRecord internalRemove(FndAbstractArray arr, int i) {
      return arr.internalRemove(i);
   }

   public final List<FndAbstractRecord> getInternalRecords(FndAbstractArray arr) {
      return arr.getInternalRecords();
   }

   public final void load(FndAbstractArray arr, List<FndAbstractRecord> records) {
      // Passes the whole list to the array in one call, unlike internalAdd, which takes one record
      // at a time.
      arr.load(records);
   }


   /**
    * FndAttribute
    */

   public final void internalSetValue(FndAttribute attr, Object value) {
      attr.internalSetValue(value);
   }


   public final Object internalGetValue(FndAttribute attr) {
      return attr.internalGetValue();
   }

   public final void setCount(FndAttribute attr, int count) {
      attr.setCount(count);
   }


   /**
    * FndCompoundReference
    */

   public final void internalAssign(FndCompoundReference ref, FndCompoundReference from) throws IfsException {
      // The public name internalAssign maps to protectedAssign; ref is the object called and from
      // is its argument.
      ref.protectedAssign(from);
   }





   /**
    * FndAttribute
    */

   public final FndSqlValue toFndSqlValue(FndAttribute attr) {
      return attr.toFndSqlValue();
   }

   public final void setSqlValue(FndAttribute attr, FndSqlData data, int colNr) throws IfsException {
      attr.setSqlValue(data, colNr);
   }

   public final FndSqlType getSqlType(FndAttribute attr) {
      return attr.getSqlType();
   }

   /**
    * Each newAttribute overload builds a base FndAttribute, not a typed subclass such as
    * FndInteger.
    */
   public final FndAttribute newAttribute(String name) {
      return new FndAttribute(name);
   }

   public final FndAttribute newAttribute(String type, String name) {
      return new FndAttribute(type, name);
   }

   public final FndAttribute newAttribute(FndAttributeType type, String name, Object value) {
      return new FndAttribute(type, name, value);
   }

   
   public final void format(FndAttribute attr, FndTokenWriter stream) throws ParseException {
      // Callers cannot choose the format options: IGNORE_CHANGED_VALUE and false are fixed for
      // every call made through this bridge.
      attr.format(stream, FndAbstractRecord.IGNORE_CHANGED_VALUE, false);
   }

   public final void parse(FndAttribute attr, FndTokenReader stream) throws ParseException {
      attr.parse(stream);
   }

   public final String getIdentity(FndAbstractRecord rec) {
      return rec.getIdentity();
   }

   public final void setIdentity(FndAbstractRecord rec, String identity) {
      rec.setIdentity(identity);
   }

   public final String toDatabaseString(FndAttribute attr) {
      return attr.toDatabaseString();
   }

   public final void parseDatabaseString(FndAttribute attr, String dbValue) throws ParseException {
      attr.parseDatabaseString(dbValue);
   }

   public final void setNotInstalled(FndAttribute attr) {
      attr.setNotInstalled();
   }

   public final FndAbstractRecord getTemplateRecord(FndAbstractAggregate agg) {
      return agg.getTemplateRecord();
   }

   /**
    * Returns the string unchanged.
    */
   public final String encryptString(String str) throws EncryptionException {
      return str;
   }

   public final void setImporting(FndAbstractRecord rec, boolean importing) {
      rec.setImporting(importing);
   }
}
