/*
 * Describes a single query condition on a column, given as a column, an operand, a value and its
 * Java type, with an optional logical operator joining it to the next condition. An instance can
 * instead carry a nested list of conditions, or a control name with its own constraint text. Each
 * constructor fills only the fields for its form, leaving the rest null.
 */
package com.dorravo.architecture.metadata;

import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.lang.reflect.Type;
import java.util.List;

public class MetrixConstraintDef
{
    public String column;
    /**
     * EQUALS remains the default for the no-arg, group and control constructors. The column
     * constructors replace it with whatever operand is passed, even null.
     */
    public MetrixConstraintOperands operand = MetrixConstraintOperands.EQUALS;
    public String value;
    public Type dataType;
    public String logicalOperator;
    public List<MetrixConstraintDef> group;
    public String control;
    public String controlConstraint;

    public MetrixConstraintDef()
    {

    }

    public MetrixConstraintDef(String column, MetrixConstraintOperands operand, String value, Type dataType)
    {
        this.column = column;
        this.operand = operand;
        this.value = value;
        this.dataType = dataType;
    }

    public MetrixConstraintDef(String column, MetrixConstraintOperands operand, String value, Type dataType, String logicalOperator)
    {
        this.column = column;
        this.operand = operand;
        this.value = value;
        this.dataType = dataType;
        this.logicalOperator = logicalOperator;
    }

    /**
     * A group-only constraint leaves column, value and dataType null.
     */
    public MetrixConstraintDef(List<MetrixConstraintDef> group)
    {
        this.group = group;
    }

    public MetrixConstraintDef(String control, String controlConstraint)
    {
        this.control = control;
        this.controlConstraint = controlConstraint;
    }

    /**
     * Column, operand and value are always written, with null shown as "null". The control pair is
     * added only when control is non-empty, for example "Column: A, Operand: EQUALS, Value: 5,
     * Control: c, Control Constraint: x".
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Column: ");
        sb.append(this.column);
        sb.append(", Operand: ");
        sb.append(this.operand);
        sb.append(", Value: ");
        sb.append(this.value);

        if (!MetrixStringHelper.isNullOrEmpty(this.control))
        {
            sb.append(", Control: ");
            sb.append(this.control);
            sb.append(", Control Constraint: ");
            sb.append(this.controlConstraint);
        }

        return sb.toString();
    }
}
