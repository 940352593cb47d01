/*
 * Holds one lookup filter condition as plain public strings: a left operand, an operator, an
 * optional right operand and a logical operator. Each constructor fills a longer prefix of these
 * fields, and any field not passed stays null.
 */
package com.dorravo.architecture.metadata;

public class MetrixLookupFilterDef {

	public String leftOperand;
	public String operator;
	public String rightOperand;
	public String logicalOperator;
	
	public MetrixLookupFilterDef() {
		
	}
	
	public MetrixLookupFilterDef(String leftOperand, String filterOperator) {
		this.leftOperand = leftOperand;
		this.operator = filterOperator;
	}
	
	public MetrixLookupFilterDef(String leftOperand, String filterOperator, String rightOperand) {
		this.leftOperand = leftOperand;
		this.operator = filterOperator;
		this.rightOperand = rightOperand;
	}
	
	public MetrixLookupFilterDef(String leftOperand, String filterOperator, String rightOperand, String logicalOperator) {
		this.leftOperand = leftOperand;
		this.operator = filterOperator;
		this.rightOperand = rightOperand;
		this.logicalOperator = logicalOperator;
	}
}
