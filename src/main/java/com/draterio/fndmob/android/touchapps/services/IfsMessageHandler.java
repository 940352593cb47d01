package com.draterio.fndmob.android.touchapps.services;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DynamicEntityDefinitionCache;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.metadata.MetrixKeys;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.MetrixDatabases;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public class IfsMessageHandler {

	/**
	 * Creates a list of outgoing messages.  The method that decides how to return the list is based on the Sync method selected
	 * in the application settings.
	 * 
	 * @return	Map of IfsMessageOut lists, each list being a group of messages to send together, with the message
	 * 			property already prepared.
	 */
	public static Map<Integer, ArrayList<IfsMessageOut>> getMessagesToSend() {
		// In some cases, different types of messages need to be sent in different groups.  This variable contains a list of 
		// array lists of messages that need to be sent.  Each array list should be sent together.  If there is no need for 
		// multiple groupings, then all messages will be sent in a single group, which would simply be element 0 in the map.
		Map<Integer, ArrayList<IfsMessageOut>> transactionMessages = new TreeMap<Integer, ArrayList<IfsMessageOut>>();
		
		// The sync method is based on the setting in the application.  Currently it will be one of the following:
		// * relationship_key:  all "ready" messages will be sent in a single array.  
		// * transaction_independent:  messages are grouped per transaction, one array for each transaction.  
		// * message_sequence:  messages are sent in a single array in message_id order, up to the first message
		//   that is not "ready" (a leading "waiting on previous" message is sent on its own).
		String uploadType = SettingsHelper.getSyncType(MobileApplication.getAppContext());
		
		if (uploadType.compareToIgnoreCase(Global.UploadType.RELATIONSHIP_KEY.toString()) == 0) {
			ArrayList<IfsMessageOut> transactionArray = new ArrayList<IfsMessageOut>();
			getMessagesUnordered(transactionArray);
			if (transactionArray.size() > 0) {
				transactionMessages.put(0, transactionArray);
			}
		} else if (uploadType.compareToIgnoreCase(Global.UploadType.TRANSACTION_INDEPENDENT.toString()) == 0) {
			// To implement transaction_independent, we need to obtain a list of any valid transaction IDs.  Then, for every
			// valid transaction, we will create an array list of messages.  Finally, if there is a transaction with no valid
			// messages then it will not be added to the list of message groups.
			ArrayList<Hashtable<String, String>> transactionIds = MetrixDatabaseManager.getFieldStringValuesList("mm_message_out", 
					new String[] {"transaction_id"}, 
					"status in ('" + Global.MessageStatus.READY.toString() +"', '" + Global.MessageStatus.WAITING_PREVIOUS.toString() + "')", 
					null, null, "message_id", null);

			if (transactionIds != null) {
				for (Hashtable<String, String> transaction : transactionIds) {
					// Integer.parseInt throws if the id is null or not numeric. A transaction id
					// listed more than once is fetched again, and its group replaces the earlier
					// one under the same key.
					Integer transId = Integer.parseInt(transaction.get("transaction_id"));
					ArrayList<IfsMessageOut> transactionArray = new ArrayList<IfsMessageOut>();				
					getMessages(transactionArray, transId);
					if (transactionArray.size() > 0) {
						transactionMessages.put(transId, transactionArray);
					}
				}
			}
		} else if (uploadType.compareToIgnoreCase(Global.UploadType.MESSAGE_SEQUENCE.toString()) == 0) {
			ArrayList<IfsMessageOut> transactionArray = new ArrayList<IfsMessageOut>();				
			getMessages(transactionArray, null);
			if (transactionArray.size() > 0) {
				transactionMessages.put(0, transactionArray);
			}
		}
		
		// If the sync type matches none of the three branches, or nothing is ready, the map is
		// empty.
		return transactionMessages;
	}
	
	/**
	 * Queries the mm_message_out table in the database for any messages that have a status of "ready" and adds them to the list of messages to send.
	 * @param messagesToSend	array list to populate with outgoing messages
	 */
	private static void getMessagesUnordered(ArrayList<IfsMessageOut> messagesToSend) {
		Cursor messageCursor = null;
		
		try {
			// There is no ordering here and the status match is the literal 'READY', unlike the
			// case-insensitive checks in getMessages.
			messageCursor = MetrixDatabaseManager.getRows("mm_message_out", new String[] { "message_id", "transaction_type", "table_name", "metrix_log_id", 
					"message"}, "status='READY'");
			
            if (messageCursor != null) {
    			if (messageCursor.moveToFirst()) {
    				while (!messageCursor.isAfterLast()) {
	    				IfsMessageOut message_out = new IfsMessageOut();
	    				message_out.message_id = messageCursor.getInt(0);
	    				message_out.transaction_type = messageCursor.getString(1);
	    				message_out.table_name = messageCursor.getString(2);
	    				message_out.metrix_log_id = messageCursor.getInt(3);
	    				            			
	    				prepareMessageOutContents(message_out, messageCursor);
	    				
	    				messagesToSend.add(message_out);
	    				
	    				messageCursor.moveToNext();
	    			}
    			}
            }    			 				
		} finally {
			if (messageCursor != null)
				messageCursor.close();
		}
	}
	
	/**
	 * Queries the mm_message_out table in the database for any messages that are related to the transaction ID provided
	 * in the parameters.
	 * @param messagesToSend		array list to populate with outgoing messages
	 * @param transId	a specific transaction to find messages for, or null for all messages
	 */
	private static void getMessages(ArrayList<IfsMessageOut> messagesToSend, Integer transId) {
		Cursor messageCursor = null;
		
		String where = null;
		if (transId != null)
			where = "transaction_id=" + Integer.toString(transId);
		
		try {
			messageCursor = MetrixDatabaseManager.getRows("mm_message_out", new String[] { "message_id", "transaction_type", "table_name", "metrix_log_id", 
					"message", "status"}, where, "message_id");
			
            if (messageCursor != null) {
	    		if (messageCursor.moveToFirst()) {
	    			boolean firstMessage = true;
	    			while (!messageCursor.isAfterLast()) {
	    				String resultStatus = messageCursor.getString(5);
	    				IfsMessageOut message_out = new IfsMessageOut();
	    				
	    				// Special case that should only ever happen the first time through the loop....
	    				if (firstMessage && resultStatus.equalsIgnoreCase(Global.MessageStatus.WAITING_PREVIOUS.toString())) {
		    				message_out.message_id = messageCursor.getInt(0);
		    				message_out.transaction_type = messageCursor.getString(1);
		    				// Only this branch turns a null table name into "", so the label falls
		    				// back to the transaction type either way.
		    				message_out.table_name = messageCursor.getString(2) == null ? "" : messageCursor.getString(2);
		    				message_out.metrix_log_id = messageCursor.getInt(3);
		    				            			
		    				prepareMessageOutContents(message_out, messageCursor);
		    				// The cursor is advanced before the break for symmetry only. The loop
		    				// ends here and the cursor is closed in the finally block.
		    				messageCursor.moveToNext();
		    				messagesToSend.add(message_out);    				
		    				break;
	    				} else if (!resultStatus.equalsIgnoreCase(Global.MessageStatus.READY.toString()))
	    					break;
		    				
	    				message_out.message_id = messageCursor.getInt(0);
	    				message_out.transaction_type = messageCursor.getString(1);
	    				message_out.table_name = messageCursor.getString(2);
	    				message_out.metrix_log_id = messageCursor.getInt(3);
	    				
	    				prepareMessageOutContents(message_out, messageCursor);
	    				
	    				messagesToSend.add(message_out);
	    				
	    				messageCursor.moveToNext();
	    				firstMessage = false;
	    			}
	    		}
            }    			 				
		} finally {
			if (messageCursor != null)
				messageCursor.close();
		}
	}
	
	/**
	 * Performs all of the data manipulation required to get values from the message out record into the message out object before
	 * it is returned from other public methods.
	 * @param newMessage  Last record in the list of MessageOut objects that has been created and not yet initialized.
	 * @param messageCursor  The result set containing records that are being added to the list of MessageOut objects.
	 */
	private static void prepareMessageOutContents(IfsMessageOut newMessage, Cursor messageCursor) {
		// Perform transactions take their JSON from the message column in the message_out table.
		if (MetrixTransactionTypes.PERFORM.toString().equalsIgnoreCase(newMessage.transaction_type)) {
			// Perform messages always use the stored JSON, even when a log row exists. The cast
			// throws if the stored text is not a JSON object.
			int messageIndex = messageCursor.getColumnIndex("message");
			
			JsonParser parser = new JsonParser();
			JsonObject messageOutJson = (JsonObject) parser.parse(messageCursor.getString(messageIndex));
			
			messageOutJson.addProperty("__crud_operation", newMessage.transaction_type);
			messageOutJson.addProperty("__device_id", User.getUser().sequence);
			messageOutJson.addProperty("__message_id", newMessage.message_id);
			newMessage.message = messageOutJson.toString();
		} else {
	   		// Other types prefer the log table row and fall back to the stored JSON only when that
	   		// gives null, meaning no table, no log id, no row or nothing to send.
	   		JsonObject transMessage = getMessageFromTransLogTable(newMessage.message_id, newMessage.transaction_type, 
	    			newMessage.table_name, newMessage.metrix_log_id);
	    	
	    	if (transMessage == null) {
		    	int messageIndex = messageCursor.getColumnIndex("message");
				
				JsonParser parser = new JsonParser();
				JsonObject messageOutJson = (JsonObject) parser.parse(messageCursor.getString(messageIndex));
				
				// Unlike the log table path, the transaction type is sent here in its stored case,
				// not lowercased.
				messageOutJson.addProperty("__crud_operation", newMessage.transaction_type);
				messageOutJson.addProperty("__device_id", User.getUser().sequence);
				messageOutJson.addProperty("__message_id", newMessage.message_id);
				newMessage.message = messageOutJson.toString();
	    	} else {
	    		newMessage.message = transMessage.toString();
	    	}    				
		}
		
		// For example, message 42 on table person gets the label "42: person".
		if (!MetrixStringHelper.isNullOrEmpty(newMessage.table_name)) {
			newMessage.label = newMessage.message_id + ": " + newMessage.table_name; 
		} else {
			newMessage.label = newMessage.message_id + ": " + newMessage.transaction_type;
		}
	}

	/**
	 * Builds a json message from the row of the table's log table that matches the given log id.
	 * 
	 * @param message_id  id of the outgoing message
	 * @param transaction_type  transaction type of the message
	 * @param table_name  table whose log table holds the data
	 * @param metrix_log_id  id of the row in the log table
	 * @return JSON object, or null if no row or no value to send was found
	 */
	public static JsonObject getMessageFromTransLogTable(int message_id, String transaction_type, String table_name, int metrix_log_id) {
		JsonObject message = null;
		
		// A log id of 0 is treated as "no log row", and null is returned without a query.
		if (!MetrixStringHelper.isNullOrEmpty(table_name) && metrix_log_id != 0) {
			Cursor dataCursor = null;
			try
			{
				// The log table is the table name with "_log" appended, e.g. person_log.
				dataCursor = MetrixDatabaseManager.rawQuery("select * from " + table_name + "_log where metrix_log_id=" + metrix_log_id, null);
				
				if (dataCursor != null) {
					if (dataCursor.moveToFirst()) {
						// This stays true only if no data column is added to the message. The
						// three "__" properties alone do not count, so a row with nothing to send
						// gives null and the caller falls back to the message column.
						boolean setMessageToNull = true;
						
						User localUser = User.getUser();					
						message = new JsonObject();
						// Locale.US keeps the lowercasing the same whatever the device locale.
						message.addProperty("__crud_operation", transaction_type.toLowerCase(Locale.US));
						message.addProperty("__device_id", localUser.sequence); 
						message.addProperty("__message_id", message_id);
						
						boolean transTypeIsInsert = transaction_type.equalsIgnoreCase("insert");
						
						DynamicEntityDefinitionCache entityDefinitionCache = DynamicEntityDefinitionCache.getInstance();
						
						// If more than one row matches, a column added by a later row replaces the
						// earlier value, because addProperty overwrites by name.
						while (!dataCursor.isAfterLast())
						{							
							String[] colNames = dataCursor.getColumnNames();
							for (String columnName : colNames) {
								
								// Since this is convention in metrix, do not copy these columns to the message out JSON.
								if (!(columnName.equalsIgnoreCase("metrix_log_id") || columnName.equalsIgnoreCase("metrix_row_id"))) {
								
									int columnIndex = dataCursor.getColumnIndex(columnName);
									// A null column is left out of the JSON entirely. This differs
									// from an empty value on an update, which is sent as an
									// explicit JSON null.
									if (MetrixDatabaseManager.isNullValue(dataCursor, columnIndex)) {
										// Do not send any columns in the JSON fragment if they are null.
										continue;
									} else {
										
										String value = dataCursor.getString(columnIndex);
										
										// Blank DateTime fields show up as '=' in the log, so treat them like empty values.
										if ("".equals(value) || "=".equals(value)) {
											value = null;
										}										
										
										// If this is an insert, do not send any empty strings, only send values.  But if it is an update,
										// go ahead and send all values, including empty strings.
										if (!transTypeIsInsert || !MetrixStringHelper.isNullOrEmpty(value)) {									
											setMessageToNull = false;
											
											if (value == null) {
												message.addProperty(columnName, (String) null);
											} else {
												// Handle data type formatting directly inside the message.
												switch(MetrixDatabaseManager.getType(dataCursor, columnIndex)) {
													case 0:
														message.addProperty(columnName, dataCursor.getString(columnIndex));
														break;
													case 1:
														message.addProperty(columnName, dataCursor.getLong(columnIndex));
														break;
													case 2:
														message.addProperty(columnName, dataCursor.getDouble(columnIndex));
														break;
													case 3: {
														// Columns defined as boolean (attribute type 17) are sent as true/false values.
														String charValue = dataCursor.getString(columnIndex);										
														
														AttributeDefinition tempDef = entityDefinitionCache.getAttributeDefinition(table_name, columnName);
														
														// Only the text true or false, in any case, becomes
														// a JSON boolean. Any other text in such a column is
														// sent as a string.
														if (tempDef != null && tempDef.getType() == 17) {
															if (charValue != null && charValue.equalsIgnoreCase("true")) {
																message.addProperty(columnName, true);
																break;
															} else if (charValue != null && charValue.equalsIgnoreCase("false")) {
																message.addProperty(columnName, false);
																break;
															}
														}
														
														message.addProperty(columnName, charValue);
														break;
													}
													case 4:
														message.addProperty(columnName, dataCursor.getString(columnIndex));
														break;
													// A value whose type matches no case is left out of
													// the message. It still counts as sent, because
													// setMessageToNull was already cleared.
													default:
														break;
												}
											}
										}
									}
								
								}
								
							}
							
							dataCursor.moveToNext();
						}
						
						if (setMessageToNull) {
							message = null;
						}
					}					
				}
				
			} finally
			{
				if (dataCursor != null) {
					dataCursor.close();
				}
			}			
		}

		return message;
	}

	/**
	 * Helper method to determine whether a column is part of the primary key for a table.
	 * @param tableName  table to check
	 * @param columnName  column to look for
	 * @return True if the column is part of the primary key for the table.
	 */
	private static boolean isMetrixTablePrimaryKey(String tableName, String columnName) {
		boolean returnValue = false;
		
		MetrixKeys keys = MetrixDatabases.getMetrixTablePrimaryKeys(tableName);
		for (String keyInfo : keys.keyInfo) {
			// The comparison ignores case, so "ID" matches "id".
			if (keyInfo.compareToIgnoreCase(columnName) == 0) {
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Collects the ids of the messages in the mm_message_receipt table, to be sent to the server as receipts.
	 * @return JSONArray of the message_id's to be sent to the server.
	 */
	public static JSONArray getReceiptsToSend() {
		JSONArray receipts = new JSONArray();
		
		Cursor messageCursor = null;
		try {
			// Every row in mm_message_receipt is included, with no filter. If there are none, an
			// empty array is returned, never null.
			messageCursor = MetrixDatabaseManager.getRows("mm_message_receipt", new String[] { "message_id" }, null);
			
            if (messageCursor != null) {
    			if (messageCursor.moveToFirst()) {
    				while (!messageCursor.isAfterLast()) {
	    				int message_id = messageCursor.getInt(0);
	    				            			
	    				receipts.put(message_id);
	    				
    					messageCursor.moveToNext();
    				}    						        			
    			}
            }    			 				
		} finally {
			if (messageCursor != null)
				messageCursor.close();
		}
		
		return receipts;
	}
	
}
