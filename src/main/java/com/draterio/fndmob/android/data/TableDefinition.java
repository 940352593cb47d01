/*
 * Base for table definitions that collects column attributes, allows at most one primary key
 * column and holds an optional list of unique constraint columns. SchemaUtil reads that list to
 * build UNIQUE clauses, log table foreign keys, triggers and key rows. The nested column classes
 * set attribute properties through chainable setters whose generic return type lets a chain keep
 * the caller's subclass type.
 */
package com.draterio.fndmob.android.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableDefinition extends DataObjectDefinition<TableDefinition.TableAttributeDefinition> {

   private TableAttributeDefinition primaryKey;
   private List<String> uniqueColumns;

   /**
    * A second primary key column throws before super.addAttribute runs, so the definition stays
    * unchanged.
    */
   @Override
   public void addAttribute(TableAttributeDefinition attributeDefinition) {
      if (attributeDefinition.isPrimaryKey) {
         if (primaryKey != null) {
            throw new IllegalArgumentException("Only a single column can be primary key, if you need multiple you should set a unique constraint instead");
         }
         this.primaryKey = attributeDefinition;
      }
      super.addAttribute(attributeDefinition);
   }

   /**
    * Each call replaces the previous constraint entirely. The names are not checked against the
    * added attributes.
    */
   protected void setUniqueConstraint(String ...attributeNames) {
      if (this.uniqueColumns == null) {
         this.uniqueColumns = new ArrayList<>();
      }
      else {
         this.uniqueColumns.clear();
      }
      uniqueColumns.addAll(Arrays.asList(attributeNames));
   }

   /**
    * Returns the live list rather than a copy when set, and a new empty list when unset.
    */
   public List<String> getUniqueConstraint() {
      return this.uniqueColumns != null ? this.uniqueColumns : new ArrayList<String>();
   }

   public boolean hasUniqueConstraint() {
      return this.uniqueColumns != null && this.uniqueColumns.size() > 0;
   }

   public TableAttributeDefinition getPrimaryKey() {
      return primaryKey;
   }

   protected static class TableAttributeDefinition extends AttributeDefinition {

      boolean autoincrement = false;
      String defaultValue;

      public TableAttributeDefinition(String name, int type) {
         super(name, type);
      }

      public String getDefaultValue() {
         return defaultValue;
      }
   }

   /**
    * An inner (non-static) class, so it can be created only through an enclosing TableDefinition
    * instance.
    */
   protected class ColumnDefinition extends TableColumnDefinition {
      public ColumnDefinition(String name, int type) {
         super(name, type);
      }
   }

   /**
    * Primary key columns are always mandatory, and addAttribute records them as this definition's
    * single primary key.
    */
   protected static class PrimaryKeyColumnDefinition extends TableAttributeDefinition {
      public PrimaryKeyColumnDefinition(String name, int type) {
         super(name, type);
         this.isPrimaryKey = true;
         this.isMandatory = true;
      }

      /**
       * The unchecked cast means the caller's target type must match the runtime class, or a
       * ClassCastException occurs at the assignment.
       */
      public <T extends PrimaryKeyColumnDefinition> T setMaxLength(int maxLength) {
         this.maxLength = maxLength;
         return (T)this;
      }

      /**
       * The type is fixed at construction, so this check sees the final type.
       */
      public <T extends PrimaryKeyColumnDefinition> T setAutoincrement() {
         // only integer columns (type 8) can autoincrement
         if (getType() != 8)
            throw new IllegalArgumentException("You can not set autoincrement on non integer columns");

         this.autoincrement = true;
         return (T)this;
      }
   }

   protected static class TableColumnDefinition extends TableAttributeDefinition {

      public TableColumnDefinition(String name, int type) {
         super(name, type);
      }

      public <T extends TableColumnDefinition> T setMandatory() {
         this.isMandatory = true;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setInsertable() {
         this.isInsertable = true;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setUpdateable() {
         this.isUpdateable = true;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setMaxLength(int maxLength) {
         this.maxLength = maxLength;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setPrecision(int precision) {
         this.precision = precision;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setScale(int scale) {
         this.scale = scale;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setFlags(int flags) {
         this.flags = flags;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setDefault(String defaultValue) {
         this.defaultValue = defaultValue;
         return (T)this;
      }

      public <T extends TableColumnDefinition> T setFieldTypeHint(int fieldTypeHint) {
         this.fieldTypeHint = fieldTypeHint;
         return (T)this;
      }
   }
}
