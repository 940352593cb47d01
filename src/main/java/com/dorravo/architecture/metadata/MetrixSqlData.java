package com.dorravo.architecture.metadata;

import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.utilities.DataField;

import java.util.ArrayList;

/**
 * One change to a table: its type, the fields it writes and, for an update or delete, the where
 * clause of the rows it changes.
 */
public class MetrixSqlData {
	public String tableName;
	public MetrixTransactionTypes transactionType;
	public String filter;
	/** The values of the filter's parameters. */
	public String[] filterArgs;
	public ArrayList<DataField> dataFields = new ArrayList<DataField>();

	public MetrixSqlData(String tableName, MetrixTransactionTypes transactionType) {
		this.tableName = tableName;
		this.transactionType = transactionType;
	}

	public MetrixSqlData(String tableName, MetrixTransactionTypes transactionType, String filter, String... filterArgs) {
		this(tableName, transactionType);
		this.filter = filter;
		this.filterArgs = filterArgs;
	}
}
