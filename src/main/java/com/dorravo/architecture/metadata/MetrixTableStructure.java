package com.dorravo.architecture.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of the local database as sync sees it: its columns, its primary key (from mm_keys) and
 * its relations to other tables (from mobile_entity_dependency).
 */
public class MetrixTableStructure {
	public String mTableName;
	public Map<String, TableColumnDef> mColumns = new LinkedHashMap<String, TableColumnDef>();
	public MetrixKeys mMetrixPrimaryKeys = new MetrixKeys();
	public ArrayList<MetrixKeysRelation> mRelations = new ArrayList<MetrixKeysRelation>();

	public MetrixTableStructure(String tableName) {
		mTableName = tableName;
		mMetrixPrimaryKeys.tableName = tableName;
	}

	public boolean isPrimaryKey(String columnName) {
		for (String key : mMetrixPrimaryKeys.keyInfo) {
			if (key.equalsIgnoreCase(columnName))
				return true;
		}
		return false;
	}
}
