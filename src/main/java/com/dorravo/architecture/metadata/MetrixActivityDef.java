package com.dorravo.architecture.metadata;

import com.dorravo.architecture.constants.MetrixTransactionTypes;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What an activity was started for: the transaction and the keys of its record. It travels in the
 * intent extra "MetrixActivityDef".
 */
public class MetrixActivityDef implements Serializable {
	public MetrixTransactionTypes TransactionType;
	public HashMap<String, String> Keys;

	public MetrixActivityDef(MetrixTransactionTypes transactionType, HashMap<String, String> keys) {
		TransactionType = transactionType;
		Keys = keys;
	}
}
