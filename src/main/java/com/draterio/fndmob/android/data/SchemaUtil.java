/*
 * Builds SQLite statement strings from table, entity and view definitions. The createSchema
 * overloads return ordered lists in which drops come before creates. For an entity, the list also
 * builds a _LOG table with a cascading foreign key to the main table, an update trigger on that
 * log table, and rows in mm_keys describing the key columns. Names, key columns and default values
 * are concatenated directly into the SQL text. Column storage types come from the attribute's
 * numeric type code.
 */
package com.draterio.fndmob.android.data;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class SchemaUtil {

   /**
    * Example: a mandatory attribute NAME of type 3 with max length 50 and default "X" gives "NAME
    * VARCHAR(50) NOT NULL DEFAULT 'X'". AUTOINCREMENT is emitted only together with PRIMARY KEY.
    */
   public static String createColumnStatement(TableDefinition.TableAttributeDefinition attr) {
      StringBuilder column = new StringBuilder();
      column.append(attr.getName()).append(" ").append(attributeStorageType(attr));
      column.append(attr.isMandatory ? " NOT NULL" : "");
      column.append(attr.isPrimaryKey ? " PRIMARY KEY" : "");
      column.append(attr.isPrimaryKey && attr.autoincrement ? " AUTOINCREMENT" : "");
      column.append(!TextUtils.isEmpty(attr.defaultValue) ? " DEFAULT '"+attr.defaultValue+"'" : "");
      return column.toString();
   }


   private static String createColumnStatements(List<TableDefinition.TableAttributeDefinition> attrs) {
      StringBuilder columns = new StringBuilder();
      boolean first = true;
      for (TableDefinition.TableAttributeDefinition attr : attrs) {
         if (first)
            first = false;
         else
            columns.append(", ");
         columns.append(createColumnStatement(attr));
      }
      return columns.toString();
   }


   public static String createTableStatement(TableDefinition tableDefinition) {
      StringBuilder table = new StringBuilder();

      // Example: "CREATE TABLE T (A TEXT, B INTEGER, UNIQUE(A, B));". The UNIQUE clause is added
      // only when the constraint list is non-empty.
      table.append("CREATE TABLE ").append(tableDefinition.getObjectName()).append(" (");
      table.append(createColumnStatements(tableDefinition.getAttributes()));
      if (tableDefinition.hasUniqueConstraint()) {
         table.append(", UNIQUE(");
         table.append(collapse(tableDefinition.getUniqueConstraint()));
         table.append(")");
      }
      table.append(");");

      return table.toString();
   }


   /**
    * The log table is named with a _LOG suffix and uses the entity's log attributes. Its foreign
    * key reuses the unique constraint columns, and ON UPDATE CASCADE carries key changes in the
    * main table into the log rows.
    */
   public static String createLogTableStatement(EntityDefinition entityDefinition) {
      StringBuilder table = new StringBuilder();

      table.append("CREATE TABLE ").append(entityDefinition.getObjectName()).append("_LOG").append(" (");
      table.append(createColumnStatements(entityDefinition.getLogTableAttributes()));
      if (entityDefinition.hasUniqueConstraint()) {
         String keyColumnStmt = collapse(entityDefinition.getUniqueConstraint());
         table.append(", FOREIGN KEY(").append(keyColumnStmt).append(") REFERENCES ");
         table.append(entityDefinition.getObjectName()).append("(").append(keyColumnStmt).append(") ON UPDATE CASCADE");
      }
      table.append(");");

      return table.toString();
   }


   public static String createViewStatement(ViewDefinition viewDefinition) {
      StringBuilder view = new StringBuilder();
      view.append("CREATE VIEW ").append(viewDefinition.getObjectName()).append(" AS ");
      view.append(viewDefinition.getQuery());
      view.append(";");
      return view.toString();
   }


   /**
    * Fires when the key columns of the _LOG table change, for example through the cascade. For
    * rows with the same metrix_log_id, it moves outgoing messages of this table from WAITING to
    * READY. It needs a non-empty unique constraint, which createSchema checks before calling it.
    */
   public static String createTriggerStatement(EntityDefinition entityDefinition) {
      StringBuilder table = new StringBuilder();

      table.append("CREATE TRIGGER ").append(entityDefinition.getObjectName()).append("UpdateTrigger");
      table.append(" AFTER UPDATE OF ").append(collapse(entityDefinition.getUniqueConstraint()));
      table.append(" ON ").append(entityDefinition.getObjectName()).append("_LOG");
      table.append(" BEGIN");
      table.append(" UPDATE mm_message_out SET status = 'READY' WHERE table_name = '")
         .append(entityDefinition.getObjectName()).append("'");
      table.append(" AND status = 'WAITING' AND metrix_log_id = NEW.metrix_log_id;");
      table.append(" END;");

      return table.toString();
   }


   /**
    * Produces one mm_keys insert per unique constraint column. getAttribute must resolve each of
    * those names for the storage type lookup.
    */
   public static List<String> insertKeysStatement(EntityDefinition entityDefinition) {
      List<String> statements = new ArrayList<>();

      for (String key : entityDefinition.getUniqueConstraint()) {
         statements.add("INSERT INTO mm_keys (table_name, key, data_type) VALUES ('"
            + entityDefinition.getObjectName()
            + "', '"
            + key
            + "', '"
            + attributeStorageType(entityDefinition.getAttribute(key))
            + "');");
      }

      return statements;
   }


   /**
    * Drops the main table, log table and trigger, and deletes the old mm_keys rows, before
    * recreating them. This lets a schema be rebuilt without "already exists" errors or duplicate
    * key rows.
    */
   public static List<String> createSchema(EntityDefinition entityDefinition) {
      List<String> statements = new ArrayList<>();

      statements.add("DROP TABLE IF EXISTS " + entityDefinition.name + ";");
      statements.add("DROP TABLE IF EXISTS " + entityDefinition.name + "_LOG;");
      statements.add("DROP TRIGGER IF EXISTS " + entityDefinition.name + "UpdateTrigger;");
      statements.add("DELETE FROM mm_keys WHERE table_name = '" + entityDefinition.name + "';");
      statements.add(createTableStatement(entityDefinition));
      statements.add(createLogTableStatement(entityDefinition));
      if (entityDefinition.hasUniqueConstraint())
         statements.add(createTriggerStatement(entityDefinition));
      statements.addAll(insertKeysStatement(entityDefinition));

      return statements;
   }


   public static List<String> createSchema(TableDefinition tableDefinition) {
      List<String> statements = new ArrayList<>();

      statements.add("DROP TABLE IF EXISTS " + tableDefinition.getObjectName() + ";");
      statements.add(createTableStatement(tableDefinition));

      return statements;
   }


   public static List<String> createSchema(ViewDefinition viewDefinition) {
      List<String> statements = new ArrayList<>();

      statements.add("DROP VIEW IF EXISTS " + viewDefinition.getObjectName() + ";");
      statements.add(createViewStatement(viewDefinition));

      return statements;
   }


   /**
    * A single element is returned unchanged; an empty list yields an empty string.
    */
   private static String collapse(List<String> stringList) {
      if (stringList.size() == 1)
         return stringList.get(0);

      StringBuilder keyBuilder = new StringBuilder();
      boolean first = true;
      for (String key : stringList) {
         if (first)
            first = false;
         else
            keyBuilder.append(", ");
         keyBuilder.append(key);
      }
      return keyBuilder.toString();
   }


   @NonNull
   private static String attributeStorageType(AttributeDefinition attributeDefinition) {
      String storageType;
      // must follow sqlite storage classes
      // determine the storage class of the attribute
      switch (attributeDefinition.getType()) {
         case 1:
         case 2:
         case 3:
         case 13:
         case 14:
            if (attributeDefinition.getMaxLength() > 0)
               storageType = "VARCHAR(" + attributeDefinition.maxLength + ")";
            else
               storageType = "TEXT";
            break;
         case 8:
            storageType = "INTEGER";
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            storageType = "REAL";
            break;
         case 9:
         case 10:
         case 11:
            storageType = "DATETIME";
            break;
         case 12:
            storageType = "BLOB";
            break;
         default:
            storageType = "TEXT";
            break;
      }
      return storageType;
   }
}
