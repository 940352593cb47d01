/*
 * Defines the fixed set of query operators as shared constants whose text is the value stored in a
 * condition's OPERATOR attribute. isLikeOperator compares by that text, so an operator read back
 * as a plain FndAlpha is recognised as well as the constants.
 */
package com.draterio.jsf.record;

/**
 * The operator of a simple query condition, stored in the condition as the attribute OPERATOR.
 */
public final class FndQueryOperator extends FndAlpha {

	/**
	 * Every operator shares this one meta, so each constant is an ALPHA attribute named OPERATOR.
	 */
	private static final FndAttributeMeta meta = new FndAttributeMeta(FndAttributeType.ALPHA, "OPERATOR");

	/**
	 * The string passed in is the operator's stored value, such as "=" or "NOT LIKE IGNORE CASE".
	 */
	public static final FndQueryOperator EQUAL = new FndQueryOperator("=");
	public static final FndQueryOperator NOT_EQUAL = new FndQueryOperator("<>");
	public static final FndQueryOperator GREATER_THAN = new FndQueryOperator(">");
	public static final FndQueryOperator GREATER_THAN_OR_EQUAL = new FndQueryOperator(">=");
	public static final FndQueryOperator LESS_THAN = new FndQueryOperator("<");
	public static final FndQueryOperator LESS_THAN_OR_EQUAL = new FndQueryOperator("<=");
	public static final FndQueryOperator BETWEEN = new FndQueryOperator("BETWEEN");
	public static final FndQueryOperator LIKE = new FndQueryOperator("LIKE");
	public static final FndQueryOperator NOT_LIKE = new FndQueryOperator("NOT LIKE");
	public static final FndQueryOperator LIKE_IGNORE_CASE = new FndQueryOperator("LIKE IGNORE CASE");
	public static final FndQueryOperator NOT_LIKE_IGNORE_CASE = new FndQueryOperator("NOT LIKE IGNORE CASE");
	public static final FndQueryOperator EQUAL_IGNORE_CASE = new FndQueryOperator("= IGNORE CASE");
	public static final FndQueryOperator NOT_EQUAL_IGNORE_CASE = new FndQueryOperator("<> IGNORE CASE");

	/**
	 * The constructor is private, so these thirteen constants are the only instances.
	 */
	private FndQueryOperator(String operator) {
		super(meta, operator);
	}

	/**
	 * True for the four LIKE forms, whose condition may carry a pattern and a mask.
	 */
	public static boolean isLikeOperator(FndAlpha operator) {
		// Comparing values rather than instances lets a parsed attribute holding "NOT LIKE" count;
		// a null value matches none of the four and gives false.
		String value = operator.getValue();
		return LIKE.getValue().equals(value) || NOT_LIKE.getValue().equals(value)
				|| LIKE_IGNORE_CASE.getValue().equals(value) || NOT_LIKE_IGNORE_CASE.getValue().equals(value);
	}
}
