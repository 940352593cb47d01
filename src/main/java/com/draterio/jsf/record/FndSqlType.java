package com.draterio.jsf.record;

/**
 * Each instance is one fixed constant, named after its SQL data type.
 */
public final class FndSqlType {
	public static final FndSqlType STRING        = new FndSqlType("STRING");
	public static final FndSqlType TEXT          = new FndSqlType("TEXT");

	public static final FndSqlType NUMBER        = new FndSqlType("NUMBER");
	public static final FndSqlType DATE          = new FndSqlType("DATE");
	public static final FndSqlType TIME          = new FndSqlType("TIME");
	public static final FndSqlType TIMESTAMP     = new FndSqlType("TIMESTAMP");

	public static final FndSqlType BINARY        = new FndSqlType("BINARY");
	public static final FndSqlType LONG_TEXT     = new FndSqlType("LONG_TEXT");

	public static final FndSqlType BOOLEAN       = new FndSqlType("BOOLEAN");
	public static final FndSqlType DECIMAL       = new FndSqlType("DECIMAL");
	public static final FndSqlType INTEGER       = new FndSqlType("INTEGER");
	public static final FndSqlType LONG          = new FndSqlType("LONG");
	public static final FndSqlType LONGRAW       = new FndSqlType("LONGRAW");

	public static final FndSqlType REF_CURSOR    = new FndSqlType("REF_CURSOR");

	private final String name;

	/**
	 * The constructor is private, so the constants declared above are the only instances, and the
	 * instances can be compared by identity.
	 */
	private FndSqlType(String name) {
		this.name = name;
	}

	
	/**
	 * getName and toString both return the name given to the constructor.
	 */
	public String getName() {
		return name;
	}

	
	public String toString() {
		return name;
	}
}
