package com.dorravo.architecture.metadata;

import com.dorravo.architecture.constants.MetrixTransactionTypes;

import java.util.ArrayList;

/**
 * A table of a form: its columns, the constraints that select its row(s) and its relations to
 * other tables of the form.
 */
public class MetrixTableDef {
	public String tableName;
	public MetrixTransactionTypes transactionType;
	public ArrayList<MetrixColumnDef> columns = new ArrayList<MetrixColumnDef>();
	public ArrayList<MetrixConstraintDef> constraints = new ArrayList<MetrixConstraintDef>();
	public ArrayList<MetrixRelationDef> relations = new ArrayList<MetrixRelationDef>();

	public MetrixTableDef(String tableName, MetrixTransactionTypes transactionType) {
		this.tableName = tableName;
		this.transactionType = transactionType;
	}

	public MetrixTableDef(String tableName, MetrixTransactionTypes transactionType, MetrixRelationDef relation) {
		this(tableName, transactionType);
		relations.add(relation);
	}
}
