/*
 * Represents a table's primary key as column/value pairs, sorted by column name, and converts it
 * between three forms: a string of values joined by KEY_SEPARATOR, a row map keyed by column name,
 * and the columns of a relation read from or written to a row map. Sorting in the constructor
 * makes equals and hashCode independent of the order in which columns were supplied. The factory
 * methods return null when key metadata is missing, a needed column is absent or a count does not
 * match. Written-back values go into a caller-supplied map, so the caller owns the resulting row
 * data.
 */
package com.draterio.fndmob.android.data;

import com.dorravo.architecture.metadata.MetrixKeys;
import com.dorravo.architecture.metadata.MetrixKeysRelation;
import com.dorravo.architecture.metadata.MetrixTableStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ObjPrimaryKey {

   public static final String KEY_SEPARATOR = "\u001F";  // ascii unit separator

   /**
    * Kept sorted by column name from the constructor onward; equals and hashCode compare entries
    * by position and rely on that order.
    */
   private final ArrayList<ColumnValue> _values;
   private final MetrixTableStructure _table;


   /**
    * Values are matched to key columns by position in keyInfo, so the string must list them in
    * keyInfo order. Example: "A" + KEY_SEPARATOR + "B" with keys [ORDER_NO, LINE_NO] gives
    * ORDER_NO=A, LINE_NO=B.
    */
   public static ObjPrimaryKey fromKeySeparatedValues(MetrixTableStructure table, String keyVals) {
      MetrixKeys primaryKeys = table.mMetrixPrimaryKeys;
      if (primaryKeys == null)
         return null;

      // Pattern.quote is needed because split takes a regex. split drops trailing empty strings,
      // so a trailing empty value shortens the array and fails the count check below.
      String[] keyValues = keyVals.split(Pattern.quote(KEY_SEPARATOR));
      if (keyValues.length != primaryKeys.keyInfo.size())
         return null;

      ArrayList<ColumnValue> values = new ArrayList<ColumnValue>(keyValues.length);
      for (int index=0; index<keyValues.length; index++) {
         values.add(new ColumnValue(primaryKeys.keyInfo.get(index), keyValues[index]));
      }

      return new ObjPrimaryKey(table, values);
   }


   /**
    * Every key column must be present as a map key; a present key mapped to null is accepted and
    * stored as null. If any key column is absent, the result is null.
    */
   public static ObjPrimaryKey fromPrimaryKey(MetrixTableStructure table, Map<String, String> data) {
      MetrixKeys primaryKey = table.mMetrixPrimaryKeys;
      if (primaryKey == null)
         return null;

      ArrayList<ColumnValue> values = new ArrayList<ColumnValue>(primaryKey.keyInfo.size());
      for (String keyColumn : primaryKey.keyInfo) {
         if (data.containsKey(keyColumn)) {
            String value = data.get(keyColumn);
            values.add(new ColumnValue(keyColumn, value));
         }
         else
            return null;
      }

      return new ObjPrimaryKey(table, values);
   }


   public static ObjPrimaryKey fromRelation(MetrixKeysRelation relation, Map<String, String> data) {
      ObjPrimaryKey result = null;
      switch (relation.type) {
         case Reference:
         case ParentReference:
            result = fromRelationReference(relation, data);
            break;
         case ObjectConnection:
            result = fromRelationObjectConnection(relation, data);
            break;
      }
      return result;
   }


   /**
    * columns and referencedColumns are paired by index: the row's value in local column i is
    * stored under referenced column i. The result is a key of referencedTable, not of the row's
    * own table.
    */
   private static ObjPrimaryKey fromRelationReference(MetrixKeysRelation relation, Map<String, String> data) {
      ArrayList<ColumnValue> values = new ArrayList<ColumnValue>(relation.referencedColumns.size());
      for (int index = 0; index<relation.referencedColumns.size(); index++) {
         String columnName = relation.columns.get(index);
         if (data.containsKey(columnName)) {
            String value = data.get(columnName);
            values.add(new ColumnValue(relation.referencedColumns.get(index), value));
         }
         else
            return null;
      }
      return new ObjPrimaryKey(relation.referencedTable, values);
   }


   /**
    * The first relation column must hold a value equal to referencedLuName, and the second must
    * hold a non-null key ref string. Otherwise no key is built.
    */
   private static ObjPrimaryKey fromRelationObjectConnection(MetrixKeysRelation relation, Map<String, String> data) {
      String luColumnName = relation.columns.get(0);
      if (!data.containsKey(luColumnName))
         return null;

      String lu = data.get(luColumnName);
      if (relation.referencedLuName == null || !relation.referencedLuName.equals(lu))
         return null;

      String keyRefColumnName = relation.columns.get(1);
      if (!data.containsKey(keyRefColumnName))
         return null;

      String keyRef = data.get(keyRefColumnName);
      if (keyRef == null)
         return null;

      return fromRelationKeyRef(relation, keyRef);
   }


   /**
    * keyRefColumnNames[i] names the entry in the parsed key ref that supplies the value for
    * referencedColumns[i]. If any entry is absent, the whole result is null.
    */
   private static ObjPrimaryKey fromRelationKeyRef(MetrixKeysRelation relation, String keyRef) {
      Map<String, String> keyRefDict = keyRefToDictionary(keyRef);
      if (keyRefDict == null)
         return null;

      ArrayList<ColumnValue> values = new ArrayList<ColumnValue>(relation.referencedColumns.size());
      for (int index = 0; index<relation.referencedColumns.size(); index++) {
         String referencedColumnName = relation.referencedColumns.get(index);
         String keyRefColumnName = relation.keyRefColumnNames.get(index);
         if (keyRefDict.containsKey(keyRefColumnName)) {
            String value = keyRefDict.get(keyRefColumnName);
            values.add(new ColumnValue(referencedColumnName, value));
         }
         else
            return null;
      }

      return new ObjPrimaryKey(relation.referencedTable, values);
   }


   /**
    * Example: "ORDER_NO=10^LINE_NO=2^" splits into two parts (split drops the trailing empty part)
    * and gives {ORDER_NO=10, LINE_NO=2}. Only the first '=' divides a part, and a repeated name
    * keeps its last value.
    */
   private static Map<String, String> keyRefToDictionary(String keyRef) {
      Map<String, String> dict = new HashMap<String, String>();
      String[] keyRefParts = keyRef.split(Pattern.quote("^"));
      for (String keyRefPart : keyRefParts) {
         int eqPos = keyRefPart.indexOf('=');
         // A part without '=' rejects the whole string. This includes an empty keyRef, which
         // splits into a single empty part.
         if (eqPos < 0)
            return null;

         String key = keyRefPart.substring(0, eqPos);
         String value = keyRefPart.substring(eqPos + 1);
         dict.put(key, value);
      }
      return dict;
   }


   /**
    * The list passed in is sorted in place and kept as is, so callers must not reuse or change it
    * afterwards.
    */
   private ObjPrimaryKey(MetrixTableStructure table, ArrayList<ColumnValue> values) {
      _table = table;

      Comparator<ColumnValue> comparer = new Comparator<ColumnValue>() {
         @Override
         public int compare(ColumnValue x, ColumnValue y) {
            return x.columnName.compareTo(y.columnName);
         }
      };
      Collections.sort(values, comparer);
      _values = values;
   }


   /**
    * Writes under the key's own column names and overwrites any existing entries with those names.
    */
   public void extractValues(Map<String, String> values) {
      for (ColumnValue item : _values) {
         values.put(item.columnName, item.value);
      }
   }


   public void extractValues(MetrixKeysRelation relation, Map<String, String> values) {
      switch (relation.type) {
         case Reference:
         case ParentReference:
            extractValuesReference(relation, values);
            break;
         case ObjectConnection:
            extractValuesObjectConnection(relation, values);
            break;
      }
   }


   /**
    * Inverse of fromRelationReference: each referenced column is mapped back by index to the local
    * column. The key must belong to the relation's referenced table so that every column is found
    * in referencedColumns.
    */
   private void extractValuesReference(MetrixKeysRelation relation, Map<String, String> values) {
      for (ColumnValue item : _values) {
         int index = relation.referencedColumns.indexOf(item.columnName);
         String columnName = relation.columns.get(index);
         values.put(columnName, item.value);
      }
   }


   /**
    * Builds the inverse of keyRefToDictionary, appending "name=value^" for each referenced column,
    * e.g. "ORDER_NO=10^LINE_NO=2^". A null or unmatched value leaves the value empty. Only the key
    * ref column is written; the first relation column is not set.
    */
   private void extractValuesObjectConnection(MetrixKeysRelation relation, Map<String, String> values) {
      StringBuilder keyRef = new StringBuilder();
      for (int index = 0; index < relation.referencedColumns.size(); index++) {
         keyRef.append(relation.keyRefColumnNames.get(index));
         keyRef.append('=');
         for (ColumnValue item : _values) {
            if (relation.referencedColumns.get(index).equals(item.columnName)) {
               if (item.value != null)
                  keyRef.append(item.value);
               break;
            }
         }
         keyRef.append('^');
      }

      String keyRefColumnName = relation.columns.get(1);
      values.put(keyRefColumnName, keyRef.toString());
   }


   /**
    * Emits values in the table's keyInfo order rather than the sorted order, so the output parses
    * back through fromKeySeparatedValues. Key columns with no stored value are skipped without a
    * separator, and a null value is appended as the text "null".
    */
   public String toKeySeparatedValues() {
      MetrixKeys primaryKeys = _table.mMetrixPrimaryKeys;
      if (primaryKeys == null)
         return null;

      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (String keyColumnName : primaryKeys.keyInfo) {
         for (ColumnValue item : _values) {
            if (keyColumnName.equals(item.columnName)) {
               if (!first)
                  sb.append(KEY_SEPARATOR);
               first = false;
               sb.append(item.value);
               break;
            }
         }
      }
      return sb.toString();
   }


   @Override
   public boolean equals(Object other) {
      if (other == null)
         return false;

      if (other == this)
         return true;

      if (!(other instanceof ObjPrimaryKey))
         return false;

      ObjPrimaryKey op = (ObjPrimaryKey)other;
      // Tables are compared by reference, so keys for two distinct structure objects are never
      // equal.
      if (_table != op._table)
         return false;
      if (_values.size() != op._values.size())
         return false;

      // Comparing by position is valid because both lists were sorted by column name in the
      // constructor.
      for (int index=0; index<_values.size(); index++) {
         if (!_values.get(index).equals(op._values.get(index)))
            return false;
      }

      return true;
   }


   @Override
   public int hashCode() {
      // Combines the same parts that equals compares (table, size, each pair in sorted order), so
      // equal keys get equal hashes.
      int hc = _table.hashCode();
      hc = combineHashCodes(hc, Integer.valueOf(_values.size()).hashCode());
      for (int index=0; index<_values.size(); index++) {
         hc = combineHashCodes(hc, _values.get(index).hashCode());
      }
      return hc;
   }


   private static int combineHashCodes(int h1, int h2) {
      // (h1 << 5) + h1 equals h1 * 33, which is then XORed with h2; overflow simply wraps.
      return ((h1 << 5) + h1) ^ h2;
   }


   @Override
   public String toString() {
      // Example output: "ORDERS(LINE_NO,2),(ORDER_NO,10),", with the table name directly followed
      // by the pairs and a trailing comma.
      StringBuilder sb = new StringBuilder();
      sb.append(_table.mTableName);
      for (ColumnValue columnValue : _values) {
         sb.append(columnValue.toString());
         sb.append(",");
      }
      return sb.toString();
   }


   /**
    * A single column/value pair whose equality and hash treat null names and values as ordinary
    * values.
    */
   private static class ColumnValue {

      public final String columnName;
      public final String value;

      public ColumnValue(String columnName, String value) {
         this.columnName = columnName;
         this.value = value;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("(").append(columnName).append(",").append(value).append(")");
         return sb.toString();
      }

      @Override
      public boolean equals(Object other) {
         if (other == null)
            return false;

         if (other == this)
            return true;

         if (!(other instanceof ColumnValue))
            return false;

         ColumnValue cv = (ColumnValue)other;
         if (!stringEquals(cv.columnName, this.columnName) || !stringEquals(cv.value, this.value))
            return false;

         return true;
      }

      private boolean stringEquals(String x, String y) {
         return (x != null) ? x.equals(y) : (y == null);
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((columnName == null) ? 0 : columnName.hashCode());
         result = prime * result + ((value == null) ? 0 : value.hashCode());
         return result;
      }
   }
}
