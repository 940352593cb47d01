/*
 * Holds a column name and its sort order text, both stored as given.
 */
package com.dorravo.architecture.metadata;

public class MetrixOrderByDef {
	public String columnName;
	public String sortOrder;

	public MetrixOrderByDef(String columnName, String sortOrder) {
		this.columnName = columnName;
		this.sortOrder = sortOrder;
	}
}
