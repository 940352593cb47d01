package com.dorravo.architecture.metadata;

import com.dorravo.architecture.database.MetrixDatabaseManager;

/**
 * The group that the messages of one save belong to (mm_message_out.transaction_id), named by the
 * key column of its main table (transaction_key_name).
 */
public class MetrixTransaction {
	public int transactionId;
	public String keyName = "";

	public MetrixTransaction() {
	}

	public static MetrixTransaction getTransaction(String tableName, String keyName) {
		MetrixTransaction transaction = new MetrixTransaction();
		transaction.transactionId = MetrixDatabaseManager.generateTransactionId(tableName);
		transaction.keyName = keyName;
		return transaction;
	}
}
