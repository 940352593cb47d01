/*
 * Groups a form's table definitions; findTableDefForColumn returns the first table whose column
 * list holds that same MetrixColumnDef object, since that class keeps Object's equals.
 */
package com.dorravo.architecture.metadata;

import java.util.ArrayList;
import java.util.List;

public class MetrixFormDef {
	public List<MetrixTableDef> tables;

	public MetrixFormDef(MetrixTableDef table) {
		tables = new ArrayList<MetrixTableDef>();
		tables.add(table);
	}

	public MetrixFormDef(ArrayList<MetrixTableDef> tables) {
		this.tables = tables;
	}

	/** The table that holds the column, or null. */
	public MetrixTableDef findTableDefForColumn(MetrixColumnDef column) {
		for (MetrixTableDef table : tables) {
			if (table.columns.contains(column))
				return table;
		}
		return null;
	}
}
