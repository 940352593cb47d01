package com.dorravo.architecture.metadata;

/**
 * A column of a table in the table-definition cache.
 */
public class TableColumnDef {
	public String columnName;
	public int dataType;
	public String defaultValue;

	public TableColumnDef(String columnName, int dataType, String defaultValue) {
		this.columnName = columnName;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
	}
}
