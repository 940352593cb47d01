package com.dorravo.architecture.services;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.Global;

import java.util.Hashtable;

/**
 * Changes to the queued messages (mm_message_out, mm_message_in) and their transaction log rows.
 */
public class MessageHandler {

	public static void deleteMessage(String table, long messageId) {
		MetrixDatabaseManager.executeSql("delete from " + table + " where message_id=?", new Object[] { messageId });
	}

	/** Deletes the <table>_LOG row of a queued message (table_name and metrix_log_id). */
	public static void deleteTransLog(Hashtable<String, String> messageOutFields) {
		String table = messageOutFields.get("table_name");
		String logId = messageOutFields.get("metrix_log_id");
		if (table == null || table.length() == 0 || logId == null || logId.length() == 0)
			return;
		MetrixDatabaseManager.executeSql("delete from " + table + "_LOG where metrix_log_id=?", new Object[] { logId });
	}

	public static void updateMessageStatus(String table, long messageId, Global.MessageStatus status) {
		MetrixDatabaseManager.executeSql("update " + table + " set status=? where message_id=?", new Object[] { status.toString(), messageId });
	}
}
