/*
 * Adds two values to the fields that the FndFilter constructor sets: a join where-clause string
 * and a two-dimensional array of insert columns, both kept as passed and returned as the same
 * references.
 */
package com.draterio.jsf.record;

/**
 * Class that contains information needed to generate SQL code for Stereotype attributes.  
 */
public final class FndStereotypeFilter extends FndFilter {
   private String joinWhere;
   private String[][] insertColumns;

   public FndStereotypeFilter(String packageName, String entityName, String objectName, String whereClause, String joinWhere, String[][] insertColumns) {
      super(packageName, entityName, objectName, whereClause);
      this.joinWhere = joinWhere;
      this.insertColumns = insertColumns;
   }

   public String[][] getInsertColumns() {
      return insertColumns;
   }

   public String getJoinWhere() {
      return joinWhere;
   }
}
