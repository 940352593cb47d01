/*
 * Builds the SQL text of a form's select: every column of each table as table__column, the first
 * table's metrix_row_id when no table lists it, joins from the first table through the relations,
 * and all tables' constraints as one where clause. MetrixFormManager also uses appendConstraints
 * to read single rows; constraint values are quoted with DatabaseUtils.sqlEscapeString, while
 * names and custom conditions go in as written.
 */
package com.dorravo.architecture.managers;

import android.database.DatabaseUtils;
import android.view.ViewGroup;

import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixRelationOperands;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixTableDef;

import java.util.List;

/**
 * The select of a form's tables: every column as table__column, the first table joined to the
 * others by their relations, and the tables' constraints as its where clause.
 */
public class MetrixQueryManager {

	public static String buildQuery(ViewGroup layout, MetrixFormDef formDef) {
		// A form with no tables throws IndexOutOfBoundsException here.
		MetrixTableDef main = formDef.tables.get(0);
		StringBuilder select = new StringBuilder("select ");
		boolean rowIdSelected = false;
		for (MetrixTableDef table : formDef.tables) {
			for (MetrixColumnDef column : table.columns) {
				select.append(table.tableName).append('.').append(column.columnName).append(" as ")
						.append(table.tableName).append("__").append(column.columnName).append(", ");
				rowIdSelected |= "metrix_row_id".equals(column.columnName);
			}
		}
		if (!rowIdSelected)
			select.append(main.tableName).append(".metrix_row_id as ").append(main.tableName).append("__metrix_row_id, ");
		// Drops the trailing ", " left by the loop: "select t.a as t__a, " becomes "select t.a as
		// t__a".
		select.setLength(select.length() - 2);
		select.append(" from ").append(main.tableName);

		StringBuilder where = new StringBuilder();
		for (MetrixTableDef table : formDef.tables) {
			for (MetrixRelationDef relation : table.relations) {
				// A relation joins the table it belongs to; one on the first table joins the table
				// that its qualified child column names (e.g. "edm_application.file_type").
				String joined = table != main ? table.tableName
						: relation.childColumn != null && relation.childColumn.indexOf('.') > 0 ? relation.childColumn.substring(0, relation.childColumn.indexOf('.')) : null;
				// Such a relation adds no join, though its table's constraints are still added
				// below.
				if (joined == null || joined.equals(main.tableName))
					continue;
				// For a relation on table b with child a_id and parent a.id this gives " join b on
				// b.a_id = a.id".
				select.append(relation.join == MetrixRelationOperands.LEFT_OUTER ? " left outer join " : " join ").append(joined).append(" on ");
				if (relation.customCondition != null)
					select.append(relation.customCondition);
				else
					select.append(qualified(joined, relation.childColumn)).append(" = ").append(qualified(relation.parentTable, relation.parentColumn));
			}
			appendConstraints(where, table.tableName, table.constraints);
		}
		if (where.length() > 0)
			select.append(" where ").append(where);
		return select.toString();
	}

	private static String qualified(String table, String column) {
		// A column with a dot after its first character counts as qualified and is kept as
		// written.
		return column.indexOf('.') > 0 ? column : table + "." + column;
	}

	static void appendConstraints(StringBuilder where, String tableName, List<MetrixConstraintDef> constraints) {
		for (MetrixConstraintDef constraint : constraints) {
			if (where.length() > 0)
				where.append(constraint.logicalOperator != null ? " " + constraint.logicalOperator + " " : " and ");
			if (constraint.group != null) {
				StringBuilder group = new StringBuilder();
				// A group gets its own builder, so its first entry has no connector: status = OPEN
				// followed by a group of type = A and, with "or", type = B gives "t.status =
				// 'OPEN' and (t.type = 'A' or t.type = 'B')".
				appendConstraints(group, tableName, constraint.group);
				where.append('(').append(group).append(')');
			} else {
				where.append(tableName).append('.').append(constraint.column).append(operator(constraint.operand))
						.append(DatabaseUtils.sqlEscapeString(constraint.value == null ? "" : constraint.value));
			}
		}
	}

	private static String operator(MetrixConstraintOperands operand) {
		// EQUALS and any operand not listed give " = "; a null operand throws NullPointerException
		// from the switch.
		switch (operand) {
		case NOT_EQUALS:
			return " <> ";
		case LESS_THAN:
			return " < ";
		case GREATER_THAN:
			return " > ";
		case LIKE:
			return " like ";
		default:
			return " = ";
		}
	}
}
