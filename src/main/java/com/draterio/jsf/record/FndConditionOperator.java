/*
 * Fixed set of condition operator constants, AND and OR, each keeping its name for toString.
 */
package com.draterio.jsf.record;

/**
 * The class describing a condition operator as enum.
 */

public final class FndConditionOperator {

	public static final FndConditionOperator AND = new FndConditionOperator("AND");
	public static final FndConditionOperator OR = new FndConditionOperator("OR");

	private String name;

	/**
	 * Private, so AND and OR are the only instances and can be compared with ==.
	 */
	private FndConditionOperator(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
