package com.draterio.jsf.record;

/**
 * Whether a queried attribute is included in or excluded from the result. It is kept in an
 * attribute's state after "Q": "" for INCLUDE, "X" for EXCLUDE.
 */
public final class FndQueryResultCategory {

	public static final FndQueryResultCategory INCLUDE = new FndQueryResultCategory(0, "");
	public static final FndQueryResultCategory EXCLUDE = new FndQueryResultCategory(1, "X");

	private final int ordinal;
	private final String code;

	private FndQueryResultCategory(int ordinal, String code) {
		this.ordinal = ordinal;
		this.code = code;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public static FndQueryResultCategory getInstance(int ordinal) {
		return ordinal == EXCLUDE.ordinal ? EXCLUDE : INCLUDE;
	}

	/**
	 * Reads the category out of an attribute state such as "QXM".
	 */
	public static FndQueryResultCategory getInstance(String state) {
		return state != null && state.indexOf(EXCLUDE.code) >= 0 ? EXCLUDE : INCLUDE;
	}

	@Override
	public String toString() {
		return code;
	}
}
