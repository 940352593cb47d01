package com.draterio.fndmob.android.data;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixKeysRelation;
import com.dorravo.architecture.metadata.MetrixTableStructure;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDatabases;
import com.dorravo.architecture.utilities.MetrixPublicCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Helper class for mapping objects that have keys that change from client to server
 */
public final class ClientKeysMapper {
	/**
	 * Singleton holding a lazily built map from server keys to client keys.
	 */
	private static final ClientKeysMapper instance = new ClientKeysMapper();
	
	/**
	 * Null means not loaded; the map is built on the next updateKeys() call.
	 */
	private HashMap<ObjPrimaryKey, ObjPrimaryKey> mKeyMap;

	public static ClientKeysMapper getInstance()
	{
		return instance;
	}
	
	public void reloadKeys() {
		// Only drops the map. The table is read again on the next updateKeys() call.
		mKeyMap = null;
	}
	
	private void loadKeyMap() {
		mKeyMap = new HashMap<ObjPrimaryKey, ObjPrimaryKey>();
		
		//load the ( server_keys, client_keys ) tuples and save them in the key map
		ArrayList<Hashtable<String, String>> clientKeys = MetrixDatabaseManager.getFieldStringValuesList("client_keys_map", new String[] { "table_name", "client_keys", "server_keys" }, null);
		// If the cache has no table definitions, every row fails inside the try and is logged,
		// leaving the map empty.
		HashMap<String, MetrixTableStructure> tablesDefinition = (HashMap<String, MetrixTableStructure>) MetrixPublicCache.instance.getItem(MetrixDatabases.METRIXTABLEDEFINITION);
		if (clientKeys != null) {
			for (Hashtable<String, String> clientKeyData : clientKeys) {
				String tableName = clientKeyData.get("table_name");
				try {
					MetrixTableStructure tableDefinition = tablesDefinition.get(tableName);
					// Rows for tables with no definition are skipped without logging.
					if (tableDefinition != null) {
						String serverKeys = clientKeyData.get("server_keys");
						String clientKeyValues = clientKeyData.get("client_keys");
						
						//map the server key to the client key
						ObjPrimaryKey serverKey = ObjPrimaryKey.fromKeySeparatedValues(tableDefinition, serverKeys);
						ObjPrimaryKey clientKey = ObjPrimaryKey.fromKeySeparatedValues(tableDefinition, clientKeyValues);
						
						if (serverKey != null && clientKey != null) {
							// If two rows have the same server key, the later row overwrites the
							// earlier one.
							mKeyMap.put(serverKey, clientKey);
						}
					}
				} catch (Exception e) {
					// log and continue
					LogManager.getInstance().error("Failed to load client key mapping for " + tableName);
					LogManager.getInstance().error(e);
				}
			}
		}
	}
	
	/**
	 * extracts the Composite primary key values using the server_key values assigned to the table and replace them with the client key values
	 */
	public void updateKeys(MetrixTableStructure dataTable, HashMap<String, String> values) {
		if (mKeyMap == null) {
			loadKeyMap();
		}
		
		// An empty map leaves values untouched. It is not read again until reloadKeys() is called.
		if (mKeyMap.size() == 0) return;
		
		//change the record values
		try {
			// Replacements are collected separately and applied at the end, so every lookup reads
			// the original values. An exception before putAll leaves values unchanged.
			HashMap<String, String> replacedValues = new HashMap<String, String>();
			ObjPrimaryKey pk = ObjPrimaryKey.fromPrimaryKey(dataTable, values);
			if (pk != null) {
				//replace keys if found in the key map
				ObjPrimaryKey replacementKey = mKeyMap.get(pk);
				if (replacementKey != null) {
					replacementKey.extractValues(replacedValues);
				}
			}

			//replace relational keys if any
			for (MetrixKeysRelation relation : dataTable.mRelations) {
				ObjPrimaryKey relationPk = ObjPrimaryKey.fromRelation(relation, values);
				if (relationPk != null) {
					//replace relationPk with values from key map
					ObjPrimaryKey replacementRelationPk = mKeyMap.get(relationPk);
					if (replacementRelationPk != null) {
						replacementRelationPk.extractValues(relation, replacedValues);
					}
				}
			}
			
			//replace the changed values
			values.putAll(replacedValues);
		} catch(Exception ex) {
			LogManager.getInstance().error(ex);
		}
		
	}
}
