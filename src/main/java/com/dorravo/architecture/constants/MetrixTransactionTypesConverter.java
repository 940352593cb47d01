package com.dorravo.architecture.constants;

public class MetrixTransactionTypesConverter {

	/** The server's transaction type text, in any case; null when it names no type. */
	public static MetrixTransactionTypes toEnum(String type) {
		for (MetrixTransactionTypes value : MetrixTransactionTypes.values()) {
			if (value.name().equalsIgnoreCase(type))
				return value;
		}
		return null;
	}
}
