/*
 * Describes where a drop-down gets its entries: a table, the column shown to the user and the
 * column used as the value. It can also hold a filter column and value, an ordering definition and
 * the id of the control it belongs to. The constructors cover combinations of these, and any field
 * a constructor does not receive stays at its default.
 */
package com.dorravo.architecture.metadata;

public class MetrixDropDownDef
{
    /**
     * This stays 0 whenever a constructor without a controlId parameter is used.
     */
    public int controlId;
    public String tableName;
    public String displayColumn;
    public String valueColumn;
    /**
     * The filter column and value are always set together, and only by the constructors that take
     * five or more arguments.
     */
    public String filterColumn;
    public String filterValue;
    /**
     * Only the two constructors that end with a MetrixOrderByDef set this; with every other
     * constructor it is null.
     */
    public MetrixOrderByDef orderBy;

    public MetrixDropDownDef()
    {
    }

    public MetrixDropDownDef(String tableName, String displayColumn, String valueColumn)
    {
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.valueColumn = valueColumn;
    }

    public MetrixDropDownDef(int controlId, String tableName, String displayColumn, String valueColumn)
    {
        this.controlId = controlId;
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.valueColumn = valueColumn;
    }

    public MetrixDropDownDef(String tableName, String displayColumn, String valueColumn, String filterColumn, String filterValue)
    {
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.valueColumn = valueColumn;
        this.filterColumn = filterColumn;
        this.filterValue = filterValue;
    }

    public MetrixDropDownDef(String tableName, String displayColumn, String valueColumn, String filterColumn, String filterValue, MetrixOrderByDef orderBy)
    {
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.valueColumn = valueColumn;
        this.filterColumn = filterColumn;
        this.filterValue = filterValue;
        this.orderBy = orderBy;
    }

    public MetrixDropDownDef(int controlId, String tableName, String displayColumn, String valueColumn, String filterColumn, String filterValue)
    {
        this.controlId = controlId;
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.valueColumn = valueColumn;
        this.filterColumn = filterColumn;
        this.filterValue = filterValue;
    }

    public MetrixDropDownDef(int controlId, String tableName, String displayColumn, String valueColumn, String filterColumn, String filterValue, MetrixOrderByDef orderBy)
    {
        this.controlId = controlId;
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.valueColumn = valueColumn;
        this.filterColumn = filterColumn;
        this.filterValue = filterValue;
        this.orderBy = orderBy;
    }

    /**
     * Only the table, display and value columns are written, and no separator follows the table
     * name. Table "T", display "D" and value "V" produce "Table Name: TDisplay Column: D, Value
     * Column: V".
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Table Name: ");
        sb.append(this.tableName);
        sb.append("Display Column: ");
        sb.append(this.displayColumn);
        sb.append(", Value Column: ");
        sb.append(this.valueColumn);

        return sb.toString();
    }
}
