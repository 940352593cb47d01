package com.dorravo.architecture.utilities;

/**
 * A column name and its value, held as text.
 */
public class DataField {
	public String name;
	public String value;

	public DataField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public DataField(String name, int value) {
		this(name, String.valueOf(value));
	}

	public DataField(String name, double value) {
		this(name, String.valueOf(value));
	}

	/** definition and type describe the column; only name and value are stored. */
	public DataField(String name, String value, String definition, String type) {
		this(name, value);
	}
}
