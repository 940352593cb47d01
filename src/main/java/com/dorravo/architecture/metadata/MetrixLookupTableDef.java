package com.dorravo.architecture.metadata;

import java.util.ArrayList;

/**
 * A table of a lookup; without a parent it is the FROM table, otherwise it is left-joined to its
 * parent on the key columns.
 */
public class MetrixLookupTableDef {
	public String tableName;
	public String parentTableName;
	public ArrayList<String> parentKeyColumns = new ArrayList<String>();
	public ArrayList<String> childKeyColumns = new ArrayList<String>();

	public MetrixLookupTableDef(String tableName) {
		this.tableName = tableName;
	}
}
