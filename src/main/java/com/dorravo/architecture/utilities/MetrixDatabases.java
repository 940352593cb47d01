package com.dorravo.architecture.utilities;

import com.dorravo.architecture.metadata.MetrixKeys;
import com.dorravo.architecture.metadata.MetrixTableStructure;

import java.util.HashMap;

public class MetrixDatabases {

	/** Cache key of the HashMap<String, MetrixTableStructure> of every table, by name. */
	public static final String METRIXTABLEDEFINITION = "MetrixTableDefinition";

	/** The table's primary key columns; empty keys for a table that is not cached. */
	@SuppressWarnings("unchecked")
	public static MetrixKeys getMetrixTablePrimaryKeys(String tableName) {
		HashMap<String, MetrixTableStructure> tables = (HashMap<String, MetrixTableStructure>) MetrixPublicCache.instance.getItem(METRIXTABLEDEFINITION);
		MetrixTableStructure table = tables != null ? tables.get(tableName) : null;
		if (table != null)
			return table.mMetrixPrimaryKeys;
		MetrixKeys keys = new MetrixKeys();
		keys.tableName = tableName;
		return keys;
	}
}
