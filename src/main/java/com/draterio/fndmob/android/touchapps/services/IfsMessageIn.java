/*
 * Turns one server message into SQL for the local database. fromJson reads the message fields into
 * an immutable message, and generateSqlStatements then takes one path by transaction type: empty
 * every app table, recreate tables and views, store a client/server key mapping, or turn each
 * table row in the payload into an insert, update or delete. Each payload row is wrapped in
 * TableRowValues, which keeps only columns known to the cached table definition and passes the
 * values to ClientKeysMapper when it is built. While generating, the instance sets three private
 * flags that callers read through shouldSaveTableCache, shouldReloadMetaCache and
 * shouldReloadClientKeys, so those getters only mean something after generateSqlStatements has
 * run.
 */
package com.draterio.fndmob.android.touchapps.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.draterio.fndmob.android.data.ClientKeysMapper;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.data.ObjPrimaryKey;
import com.draterio.fndmob.android.system.IfsSyncResult;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.constants.MetrixTransactionTypesConverter;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixKeys;
import com.dorravo.architecture.metadata.MetrixTableStructure;
import com.dorravo.architecture.metadata.TableColumnDef;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixDatabases;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.sqlcipher.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the messages from the server and generates the sql statements
 * needed to update the local database.
 * */
public class IfsMessageIn {
	/**
	 * Set when a processed payload contains the entity_attribute_meta table, even if that table
	 * has no cached definition.
	 */
	private boolean entityMetaSynched;
	/**
	 * Set by an INITDATA message once the table and view creation statements have been added.
	 */
	private boolean databaseChanged;
	/**
	 * Set when a key mapping is stored, or when a delete also removes a mapping.
	 */
	private boolean addedServerKey;
	
	public final long serverMessageId;
	public final MetrixTransactionTypes transactionType;
	/**
	 * Long.MIN_VALUE when the message had no RelatedMessageId.
	 */
	public final long relatedMessageId;
	public final boolean hasRelatedMessage;
	/**
	 * True only for OTHER messages whose first JSON key is response; generateTableDataSql applies
	 * such messages as updates.
	 */
	public final boolean isResponse;
	public final JSONObject json;
	/**
	 * Either the payload's first table or key name, or an acknowledgement text for related
	 * messages; null when neither can be found.
	 */
	public final String label;
	
	private IfsMessageIn(long server_message_id, @NonNull MetrixTransactionTypes transaction_type, long related_message_id, boolean hasRelatedMessage, @Nullable JSONObject json, @Nullable String label) {
		this.serverMessageId = server_message_id;
		this.transactionType = transaction_type;
		this.relatedMessageId = related_message_id;
		this.hasRelatedMessage = hasRelatedMessage;
		this.json = json;
		this.label = label;
		// names() returns null for an empty JSONObject, so it is checked before its first entry is
		// read.
		this.isResponse = transaction_type == MetrixTransactionTypes.OTHER && json != null && json.names() != null && "response".equals(json.names().optString(0, ""));
	}

	/**
	 * MessageId, TransactionType and MessageText are required and throw JSONException when absent;
	 * RelatedMessageId is optional.
	 */
	public static IfsMessageIn fromJson(JSONObject serverMessage) throws JSONException {
		long server_message_id = serverMessage.getLong("MessageId");
		MetrixTransactionTypes transaction_type = MetrixTransactionTypesConverter.toEnum(serverMessage.getString("TransactionType"));
		long related_message_id = serverMessage.optLong("RelatedMessageId", Long.MIN_VALUE);
		boolean hasRelatedMessage = related_message_id != Long.MIN_VALUE;
		
		String msgText = serverMessage.getString("MessageText");
		JSONObject json = null;
		// An empty MessageText or the text null leaves json as null, so the message has no payload
		// and produces no row statements.
		if (!TextUtils.isEmpty(msgText) && !msgText.equalsIgnoreCase("null")) json = new JSONObject(msgText);
		
		
		/**get the main object key
		 * example of message:
		 * {"table_to_sync":{
		 * 		"activity": [
		 * 			{"activity_seq": 0,
		 * 		  	"activity_no": null,
		 * 			...
		 * 		}], ...
		 * }}
		 * key will be table_to_sync
		 * */
		String label = null;
		// Related messages are labelled by the related id, whatever their payload holds.
		if (!hasRelatedMessage) {
			if(json != null) {
				//get table sync name
				JSONObject dataObject = json.optJSONObject("sync");
				// With a sync wrapper the label is the first name inside it, e.g.
				// {"sync":{"activity":[...]}} gives activity; without one it is the first
				// top-level key.
				if(dataObject != null) {
					JSONArray names = dataObject.names();
					if(names != null && names.length() > 0)
						label = names.optString(0);
				} else {
					JSONArray names = json.names();
					if(names != null && names.length() > 0)
						label = names.optString(0);
				}
			}
		} else {
			label = "Acknowledge: " + related_message_id;
		}
		
		return new IfsMessageIn(server_message_id, transaction_type, related_message_id, hasRelatedMessage, json, label);
	}
	
	/**
	 * Creates a receipt in database
	 * @return true if created, false otherwise.
	 * */
	public boolean createReceipt() {
		ArrayList<DataField> dataFields = new ArrayList<DataField>();
		dataFields.add(new DataField("message_id", serverMessageId));
		dataFields.add(new DataField("directory_id", User.getUser().directoryId));
		// Uses Date.toGMTString, a GMT text form of the current time.
		dataFields.add(new DataField("created_dttm", new Date().toGMTString()));
		
		// Any result of zero or less is reported as not created.
		long result = MetrixDatabaseManager.insertRow("mm_message_receipt", dataFields);
		return result > 0;
	}
	
	/**
	 * Analyzes the transaction type and generate SQL statements for the type received
	 * @param syncResult: Keep track of modifications
	 * @return An ArrayList of sql statements to be executed.
	 * */
	public ArrayList<String> generateSqlStatements(IfsSyncResult syncResult) throws JSONException
	{
		// Statements are only collected here and are returned in the order they were added.
		ArrayList<String> sqlStatements = new ArrayList<String>();
		
		// Data messages, OTHER responses included, carry table rows; if extraction finds none, an
		// empty list is returned.
		if(transactionType == MetrixTransactionTypes.INSERT || transactionType == MetrixTransactionTypes.UPDATE || transactionType == MetrixTransactionTypes.DELETE || transactionType == MetrixTransactionTypes.OTHER)
		{
			ArrayList<TableRowValues> tableRows = extractTableData();
			if(tableRows.size() > 0)
				generateTableDataSql(tableRows, sqlStatements, syncResult);
		}
		else if(transactionType == MetrixTransactionTypes.INITSTARTED || transactionType == MetrixTransactionTypes.INITFAILED)
		{
			//trunc all tables data
			HashMap<String, MetrixTableStructure> tableList = 
					(HashMap<String, MetrixTableStructure>)MetrixPublicCache.instance.getItem(MetrixDatabases.METRIXTABLEDEFINITION);
			
			// Every table in the cached definitions and its matching _log table is emptied, then
			// the three message tables.
			for(String tableName : tableList.keySet())
			{
				//mobile_user_info is kept
				if(!"mobile_user_info".equals(tableName)) 
				{
					sqlStatements.add("delete from " + tableName);
					sqlStatements.add("delete from " + tableName + "_log");
				}
			}
			
			sqlStatements.add("delete from mm_message_in");
			sqlStatements.add("delete from mm_message_out");
			sqlStatements.add("delete from mm_message_receipt");
		}
		else if(transactionType == MetrixTransactionTypes.INITDATA)
		{
		 	// Creation statements come from DatabaseDefinition, and the flag tells the caller to
		 	// refresh its cached table definitions.
		 	sqlStatements.addAll(DatabaseDefinition.getInstance().getCreateAppTableStatements());
			sqlStatements.addAll(DatabaseDefinition.getInstance().getCreateAppViewStatements());

			//reload definitions
			databaseChanged = true;
		}
		else if(transactionType == MetrixTransactionTypes.PRIMARY_KEY_UPDATE) {
			// The payload must hold table_name, client_keys and server_keys; a missing one throws
			// JSONException and no statement is added.
			String sql = generateClientKeysSql();
			sqlStatements.add(sql);

			//notify that server keys changed in order to re-load them
			addedServerKey = true;
		}
		else if(transactionType == MetrixTransactionTypes.TRUNC)
		{

		}
		
		return sqlStatements;
	}
	
	/**
	 * Reads the JSON package (expecting format sync:{Table_name:[{prop1:value1},...{}]}
	 * @return An ArrayList of TableRowValues.
	 * */
	private ArrayList<TableRowValues> extractTableData() throws JSONException
	{
		/**
		 * Final table row data collection (contains the full table information to generate the sql statement
		 * */
		ArrayList<TableRowValues> tableRowDataCollection = new ArrayList<TableRowValues>();
		
		//get table sync name
		if(json != null)
		{
			// Only the first top-level key decides whether the payload holds table data; any other
			// first key leaves the result empty.
			String messageToTest = json.names().getString(0);
			if(messageToTest.equals("sync") || messageToTest.equals("response"))
			{
				JSONObject dataObject = json.optJSONObject(messageToTest);
				if(dataObject != null)
				{
					HashMap<String, MetrixTableStructure> tablesDefinition = 
							(HashMap<String, MetrixTableStructure>)MetrixPublicCache.instance.getItem(MetrixDatabases.METRIXTABLEDEFINITION);
					
					JSONArray tableNamesArr = dataObject.names();
					// Each key under sync or response is a table name; tables with no cached
					// definition are skipped, after the entity_attribute_meta check has run.
					for(int m = 0; m < tableNamesArr.length(); m++)
					{
						String tableName = tableNamesArr.getString(m);
						
						/**
						 * notify if entity_attribute_meta is synched
						 * */
						if("entity_attribute_meta".equalsIgnoreCase(tableName))
							entityMetaSynched = true;
						
						Log.d("MWORK_MESSAGE", tableName);
						
						MetrixTableStructure tableDefinition = tablesDefinition.get(tableName);
						if(tableDefinition != null)
						{
							//get the json sub-object to read the properties and values
							JSONObject tableRowsObj = dataObject.optJSONObject(tableName);
							// A table's value may be one row object or an array of row objects;
							// array entries that are not objects are ignored.
							if(tableRowsObj != null)
							{
								TableRowValues rowValues = new TableRowValues(tableDefinition, tableRowsObj);
								tableRowDataCollection.add(rowValues);
							}
							else
							{
								JSONArray tableRowsArr = dataObject.optJSONArray(tableName);
								if(tableRowsArr != null)
								{
									//from one message but there are several row objects...
									for(int n = 0; n < tableRowsArr.length(); n++)
									{
										tableRowsObj = tableRowsArr.optJSONObject(n);
										if(tableRowsObj != null)
										{
											TableRowValues rowValues = new TableRowValues(tableDefinition, tableRowsObj);
											tableRowDataCollection.add(rowValues);
										}
									}
								}
							}
						} //endif tableDefinition
					} //end for
					
				} //end if data object

			}
		}
		
		return tableRowDataCollection;
	}
	

	/**
	 * Builds one statement per row and registers each row's key values in syncResult as NEW,
	 * MODIFIED or REMOVED. When the server answers a client INSERT, it also copies the
	 * server-assigned keys into local data and into the outgoing message row.
	 */
	private void generateTableDataSql(ArrayList<TableRowValues> tableRowDatatable, ArrayList<String> sqlStatements, IfsSyncResult syncResult)
	{
		MetrixTransactionTypes originalMessageTransactionType = null;		
		MetrixTransactionTypes transactionTypeToExecute = this.transactionType;
		
		// The original type is kept so a later step can tell answered inserts apart; related
		// messages of any other type, DELETE included, produce nothing.
		if(hasRelatedMessage)
		{
			//related messages are applied as updates
			if(this.transactionType == MetrixTransactionTypes.UPDATE || this.transactionType == MetrixTransactionTypes.INSERT || this.transactionType == MetrixTransactionTypes.OTHER)
			{
				originalMessageTransactionType = this.transactionType;
				transactionTypeToExecute = MetrixTransactionTypes.UPDATE;
			}
			else
			{
				return;
			}	
		}
		else if(isResponse) {
			//responses are applied as updates
			originalMessageTransactionType = this.transactionType;
			transactionTypeToExecute = MetrixTransactionTypes.UPDATE;
		}
		
		for(TableRowValues tableRowData : tableRowDatatable)
		{
			String metrixRowId = null;
			// The local row id is found through the outgoing message's metrix_log_id and the
			// table's _LOG row; if either lookup finds nothing, metrixRowId stays null and the row
			// is matched by its key columns.
			if(hasRelatedMessage)
			{
				//get metrix_row_id in related message out
					String metrixLogId = MetrixDatabaseManager.getFieldStringValue("mm_message_out", "metrix_log_id", "message_id=" + relatedMessageId);
					if(!MetrixStringHelper.isNullOrEmpty(metrixLogId))
						metrixRowId = MetrixDatabaseManager.getFieldStringValue(tableRowData.table.mTableName + "_LOG", "metrix_row_id", "metrix_log_id=" + metrixLogId);
			}
			
			String sqlToExecute = null;
			
			if(transactionTypeToExecute == MetrixTransactionTypes.INSERT)
			{
				// An INSERT of mobile_user_info updates that table's existing row instead of
				// adding one.
				if(tableRowData.table.mTableName.equalsIgnoreCase("mobile_user_info"))
				{
					sqlToExecute = tableRowData.toUpdateMobileUserSql(metrixRowId);
					syncResult.registerSyncedItem(tableRowData.table.mTableName, IfsSyncResult.SyncedItemState.MODIFIED, tableRowData.getKeyValues());
				}
				else
				{
					// insert or ignore skips the row when it conflicts with an existing one, so
					// existing data is kept.
					sqlToExecute = tableRowData.toInsertSql(metrixRowId);
					syncResult.registerSyncedItem(tableRowData.table.mTableName, IfsSyncResult.SyncedItemState.NEW, tableRowData.getKeyValues());
				}
			}
			else if(transactionTypeToExecute == MetrixTransactionTypes.UPDATE)
			{
				sqlToExecute = tableRowData.toUpdateSql(metrixRowId);
				syncResult.registerSyncedItem(tableRowData.table.mTableName, IfsSyncResult.SyncedItemState.MODIFIED, tableRowData.getKeyValues());
			}
			else if(transactionTypeToExecute == MetrixTransactionTypes.DELETE)
			{
				sqlToExecute = tableRowData.toDeleteSql(metrixRowId);
				syncResult.registerSyncedItem(tableRowData.table.mTableName, IfsSyncResult.SyncedItemState.REMOVED, tableRowData.getKeyValues());
			}
			
			// A null statement (e.g. an update with only key columns) is dropped, but the row was
			// already registered in syncResult above.
			if(sqlToExecute != null)
			{
				sqlStatements.add(sqlToExecute);
				Log.d("MWORK_SQL", sqlToExecute);


				// A delete also removes the row's client/server key mapping, then reloads the
				// mapper and sets the reload flag.
				if(transactionTypeToExecute == MetrixTransactionTypes.DELETE) {
					String deleteClientMapSql = tableRowData.toDeleteClientMapSql();
					if(deleteClientMapSql != null) {
						sqlStatements.add(deleteClientMapSql);
						addedServerKey = true;
						ClientKeysMapper mapper = ClientKeysMapper.getInstance();
						mapper.reloadKeys();
					}
				}
			}
			
			// Only server answers to client inserts reach here; their rows carry the server key
			// values that replace the client values.
			if(transactionTypeToExecute == MetrixTransactionTypes.UPDATE && originalMessageTransactionType == MetrixTransactionTypes.INSERT)
			{
				//set key values from server to client side
				ArrayList<String> keyNames = MetrixCurrentKeysHelper.getKeyNames(tableRowData.table.mTableName);
				if(keyNames != null)
				{
					String transaction_key_name = MetrixDatabaseManager.getFieldStringValue("mm_message_out","transaction_key_name","message_id=" + relatedMessageId);
					for(String keyName : keyNames)
					{
						String keyValue = tableRowData.nameValues.get(keyName);

						// containsKey is checked because a key sent as null or empty is stored
						// with a null value and is still passed on.
						if(tableRowData.nameValues.containsKey(keyName))
						{
							Hashtable<String, String> fields = MetrixDatabaseManager.getFieldStringValues("mm_message_out", new String[]{"table_name", "metrix_log_id"}, "message_id=" + relatedMessageId);
							String oldTableName = fields.get("table_name");
							String log_id = fields.get("metrix_log_id");

							//get old value from table log
							String oldValue = MetrixDatabaseManager.getFieldStringValue(oldTableName + "_LOG", keyName, "metrix_log_id=" + log_id);

							//set the new server value to all other tables
							MetrixCurrentKeysHelper.setKeyValueFromSync(tableRowData.table.mTableName, keyName, keyValue, oldValue);
						}

						// For the key named in the outgoing message, its transaction_key_id is
						// updated, but only with a non-empty server value.
						if(keyName.compareToIgnoreCase(transaction_key_name) == 0)
						{
							//replace transaction_key_id in mm_message_out
							if(!MetrixStringHelper.isNullOrEmpty(keyValue))
							{
								ArrayList<DataField> dataFields = new ArrayList<DataField>();
								dataFields.add(new DataField("transaction_key_id", keyValue));
								MetrixDatabaseManager.updateRow("mm_message_out", dataFields, "message_id=" + relatedMessageId);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * True once an INITDATA message has been processed by generateSqlStatements.
	 */
	public boolean shouldSaveTableCache() {
		return databaseChanged;
	}
	
	/**
	 * True once a processed payload included entity_attribute_meta.
	 */
	public boolean shouldReloadMetaCache() {
		return entityMetaSynched;
	}
	
	/**
	 * True once a key mapping was stored or removed, or a PRIMARY_KEY_UPDATE was handled.
	 */
	public boolean shouldReloadClientKeys() {
		return addedServerKey;
	}

	/**
	 * Builds the statement that stores the client/server keys mapping of the message.
	 * */
	private String generateClientKeysSql() throws JSONException {
		// Each value is quoted and escaped by sqlEscapeString, and insert or replace replaces any
		// row it conflicts with.
		String tableName = json.getString("table_name");
		String clientKeys = json.getString("client_keys");
		String serverKeys = json.getString("server_keys");

		StringBuilder sql = new StringBuilder();
		sql.append("insert or replace into client_keys_map");
		sql.append(" (table_name, client_keys, server_keys)");
		sql.append(" values (");
		sql.append(DatabaseUtils.sqlEscapeString(tableName));
		sql.append(", ");
		sql.append(DatabaseUtils.sqlEscapeString(clientKeys));
		sql.append(", ");
		sql.append(DatabaseUtils.sqlEscapeString(serverKeys));
		sql.append(")");

		return sql.toString();
	}

	/**
	 * Internal class that contains complete information of the table information. 
	 * It includes table definition (with primary keys) and values received on the message.
	 * */
	class TableRowValues
	{
		/**
		 * Column name to text value; a column sent as null or empty maps to null, while a column
		 * missing from the payload has no entry, so updates leave it untouched.
		 */
		public HashMap<String, String> nameValues = new HashMap<String, String>();
		public MetrixTableStructure table = null;
		
		public TableRowValues(MetrixTableStructure tableDefinition, JSONObject tableJObject)
		{
			table = tableDefinition;
			for(Map.Entry<String, TableColumnDef> columnNameDefinition : tableDefinition.mColumns.entrySet())
			{
				String columnName = columnNameDefinition.getKey();
				// metrix_row_num is never copied from the payload.
				if(columnName.equalsIgnoreCase("metrix_row_num"))
					continue;
				
				if(tableJObject.has(columnName) ) {
					String value = tableJObject.optString(columnName);
					// Empty strings are stored as null, so an empty server value clears the
					// column.
					if(!tableJObject.isNull(columnName) && !MetrixStringHelper.isNullOrEmpty(value)) {
						nameValues.put(columnName, value);
					} else {
						nameValues.put(columnName, null);
					}
				}
			}

			// Runs after the loop so the mapper gets the filled nameValues.
			convertServerKeysToClientKeys();
		}
		
		/**
		 * The Global.MetrixRowId column gets null and every payload column follows. Both loops
		 * walk the same unchanged map, so columns and values line up; e.g. {a=1, b=null} gives
		 * (metrix_row_id, a, b) values (null, '1', null).
		 */
		public String toInsertSql(String metrixRowId)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("insert or ignore into ");
			sql.append(table.mTableName);
			sql.append("(");
			sql.append(Global.MetrixRowId);
			for(Map.Entry<String, String> item : nameValues.entrySet())
			{
				sql.append(", ");
				sql.append(item.getKey());
			}
			sql.append(") values (");
			sql.append("null");
			for(Map.Entry<String, String> item : nameValues.entrySet())
			{
				String value = item.getValue();
				sql.append(", ");
				if(value == null)
					sql.append("null");
				else
					sql.append(DatabaseUtils.sqlEscapeString(value));
			}
			sql.append(")");
			
			return sql.toString();
		}
		
		/**
		 * Sets every non-key column and matches the row by metrix_row_id when it is known, else by
		 * its primary key columns. Returns null when only key columns are present, or when a key
		 * is missing for any table except mobile_user_info.
		 */
		public String toUpdateSql(String metrixRowId)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("update or ignore ");
			sql.append(table.mTableName);
			sql.append(" set ");
			
			boolean hasData = false;
			for(Map.Entry<String, String> item : nameValues.entrySet())
			{
				String value = item.getValue();
				String columnName = item.getKey();
				if(!table.isPrimaryKey(columnName))
				{
					if(hasData)
						sql.append(", ");
					
					sql.append(columnName);
					sql.append("=");
					if(value == null)
						sql.append("null");
					else
						sql.append(DatabaseUtils.sqlEscapeString(value));
					
					hasData = true;
				}
			}
			
			if(!hasData)
				return null;
			
			sql.append(" where ");
			boolean hasKeyData = false;
			
			if(metrixRowId == null)
			{
				MetrixKeys localPrimaryKey = table.mMetrixPrimaryKeys;
				for(String key : localPrimaryKey.keyInfo)
				{
					if(nameValues.containsKey(key))
					{
						if(hasKeyData)
							sql.append(" and ");
						
						sql.append(key);
						sql.append("=");
						sql.append(DatabaseUtils.sqlEscapeString(nameValues.get(key)));
						
						hasKeyData = true;
					}
					else if(!table.mTableName.equalsIgnoreCase("mobile_user_info") )
					{
						return null;
					}
				}
			}
			else
			{
				sql.append("metrix_row_id=");
				sql.append(metrixRowId);
			}
				
			// If no condition followed the where (mobile_user_info without key values, or a table
			// with no key columns), the where is cut off and the update applies to every row.
			if(sql.toString().trim().endsWith("where"))
			{
				int whereIdx = sql.lastIndexOf("where");
				sql.replace(whereIdx, sql.length(), "");
			}
			
			return sql.toString();
		}
		
		/**
		 * Matches by metrix_row_id when it is given, else by the primary key columns present; keys
		 * absent from the payload are left out of the condition, and null is returned when no
		 * condition can be built.
		 */
		public String toDeleteSql(String metrixRowId)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(table.mTableName);
			sql.append(" where ");
			
			boolean hasData = false;
			
			if(metrixRowId == null)
			{
				MetrixKeys localPrimaryKey = table.mMetrixPrimaryKeys;
				for(String key : localPrimaryKey.keyInfo)
				{
					if(nameValues.containsKey(key))
					{
						if(hasData)
							sql.append(" and ");
						
						sql.append(key);
						sql.append("=");
						sql.append(DatabaseUtils.sqlEscapeString(nameValues.get(key)));
						
						hasData = true;
					}
				}
			}
			else
			{
				sql.append("metrix_row_id=");
				sql.append(metrixRowId);
			}
			
			if(!hasData && metrixRowId == null)
				return null;
			return sql.toString();
		}
		
		/**
		 * Same set clause as toUpdateSql, but the target is always metrix_row_id=1, so
		 * mobile_user_info is treated as a one-row table.
		 */
		public String toUpdateMobileUserSql(String metrixRowId)
		{
			StringBuilder sql = new StringBuilder();
			
			sql.append("update or ignore ");
			sql.append(table.mTableName);
			sql.append(" set ");
			
			boolean hasData = false;
			for(Map.Entry<String, String> item : nameValues.entrySet())
			{
				String value = item.getValue();
				String columnName = item.getKey();
				if(!table.isPrimaryKey(columnName))
				{
					if(hasData)
						sql.append(", ");
					
					sql.append(columnName);
					sql.append("=");
					if(value == null)
						sql.append("null");
					else
						sql.append(DatabaseUtils.sqlEscapeString(value));
					
					hasData = true;
				}
			}
			
			if(!hasData)
				return null;
			
			sql.append(" where metrix_row_id=1");
			
			return sql.toString();
		}

		/**
		 * Deletes the mapping whose server side or client side equals this row's key values joined
		 * by ObjPrimaryKey; returns null when no key string can be built.
		 */
		public String toDeleteClientMapSql() {
			String sql = null;
			ObjPrimaryKey key = ObjPrimaryKey.fromPrimaryKey(table, nameValues);
			if(key != null) {
				String mappingKey = key.toKeySeparatedValues();
				if(mappingKey != null) {
					sql = "DELETE FROM client_keys_map"
							+ " WHERE (server_keys=" + android.database.DatabaseUtils.sqlEscapeString(mappingKey)
							+ " OR client_keys=" + android.database.DatabaseUtils.sqlEscapeString(mappingKey)
							+ ")"
							+ " AND table_name=" + android.database.DatabaseUtils.sqlEscapeString(table.mTableName);
				}
			}

			return sql;
		}
		
		/**
		 * Returns name/value pairs in primary key order, e.g. {{"activity_seq","12"}}; a key
		 * missing from the payload gets a null value.
		 */
		public String[][] getKeyValues()
		{
			String[][] keyValues = new String[table.mMetrixPrimaryKeys.keyInfo.size()][2];
		
			int i = 0;
			for(String columnKey : table.mMetrixPrimaryKeys.keyInfo)
			{
				keyValues[i][0] = columnKey;
				keyValues[i][1] = nameValues.get(columnKey);
				i++;
			}
			
			return keyValues;
		}

		private void convertServerKeysToClientKeys() {
			ClientKeysMapper mapper = ClientKeysMapper.getInstance();
			mapper.updateKeys(table, nameValues);
		}
	}


}
