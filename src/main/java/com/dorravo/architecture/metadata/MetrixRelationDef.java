/*
 * Describes how a child table links to a parent table, either by a parent and child column pair or
 * by a free-form custom condition, plus the join operand.
 */
package com.dorravo.architecture.metadata;

import com.dorravo.architecture.constants.MetrixRelationOperands;

public class MetrixRelationDef {

	public String parentTable;
	public String parentColumn;
	public String childColumn;
	public String customCondition;
	public MetrixRelationOperands join;
	
	public MetrixRelationDef(String parentTable, String parentColumn, String childColumn, MetrixRelationOperands join) {
		this.parentTable = parentTable;
		this.parentColumn = parentColumn;
		this.childColumn = childColumn;
		this.join = join;
	}
	
	public MetrixRelationDef(String parentTable, String customCondition, MetrixRelationOperands join) {
		this.parentTable = parentTable;
		this.customCondition = customCondition;
		this.join = join;
	}
	
	/**
	 * Leaves out customCondition, so a relation built from a custom condition prints null for both
	 * columns.
	 */
	@Override
	public String toString() {
		return "Parent Table: " + this.parentTable + ", Parent Column: " + this.parentColumn + ", Child Column: " + this.childColumn + ", Join: " + this.join;
	}
}
