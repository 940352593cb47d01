/*
 * Every lookup starts with one table, given to the constructor and without a parent, so that table
 * is the FROM table. Further tables, columns, filters and sort orders are appended to lists that
 * start empty, never null.
 */
package com.dorravo.architecture.metadata;

import com.dorravo.architecture.constants.MetrixLookupFormat;

import java.util.ArrayList;

/**
 * What the Lookup screen searches and which controls of the calling form its columns fill.
 */
public class MetrixLookupDef {
	public String title;
	public MetrixLookupFormat format;
	public boolean allowValueNotInList;
	public String initialSearchCriteria;
	public ArrayList<MetrixLookupTableDef> tableNames = new ArrayList<MetrixLookupTableDef>();
	public ArrayList<MetrixLookupColumnDef> columnNames = new ArrayList<MetrixLookupColumnDef>();
	public ArrayList<MetrixLookupFilterDef> filters = new ArrayList<MetrixLookupFilterDef>();
	public ArrayList<MetrixOrderByDef> orderBys = new ArrayList<MetrixOrderByDef>();

	public MetrixLookupDef(String tableName) {
		tableNames.add(new MetrixLookupTableDef(tableName));
	}
}
