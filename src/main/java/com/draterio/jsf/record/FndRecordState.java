/*
 * Defines the four fixed record states. Each has a name used for parsing, a rank used for
 * greaterThan and lessThan, and an ordinal that indexes VALUES.
 */
package com.draterio.jsf.record;

import java.io.Serializable;

/**
 * Indicates state information for a FndAbstractRecord.
 * Values supported are:
 * <pre>
 *		NEW_RECORD
 *		MODIFIED_RECORD
 *		REMOVED_RECORD
 *		QUERY_RECORD
 * </pre> 
 */
public final class FndRecordState implements Serializable {

	/**
	 * Ranks order REMOVED (0) below NEW (1), MODIFIED (2) and QUERY (3), while ordinals follow
	 * declaration order.
	 */
	public static final FndRecordState NEW_RECORD = new FndRecordState("Create", 1, 0);
	public static final FndRecordState MODIFIED_RECORD = new FndRecordState("Modify", 2, 1);
	public static final FndRecordState REMOVED_RECORD = new FndRecordState("Remove", 0, 2);
	public static final FndRecordState QUERY_RECORD = new FndRecordState("Q", 3, 3);

	/**
	 * Each state's position here must equal its ordinal for getInstance to return the matching
	 * constant.
	 */
	private static final FndRecordState VALUES[] = {
		NEW_RECORD,
		MODIFIED_RECORD,
		REMOVED_RECORD,
		QUERY_RECORD
		};
	
	private final String name;
	private final int ordering;
	private final int ordinal;
	
	private FndRecordState(String name, int ordering, int ordinal) {
		this.name = name;
		this.ordering = ordering;
		this.ordinal = ordinal;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	int getOrdinal() {
		return ordinal;
	}
	
	public boolean greaterThan(FndRecordState s) {
		// Null counts as lowest: greaterThan(null) is true and lessThan(null) is false.
		return s == null || ordering > s.ordering;
	}
	
	public boolean lessThan(FndRecordState s) {
		return s != null && ordering < s.ordering;
	}
	
	public static FndRecordState parseString(String s) {
		for (int i = 0; i < VALUES.length; ++i) {
			// Matches names ignoring case, so "modify" gives MODIFIED_RECORD; an unknown or null
			// string gives null.
			if (VALUES[i].getName().equalsIgnoreCase(s))
				return VALUES[i];
		}
		return null;
	}
	
	static FndRecordState getInstance(int ordinal) {
		// An ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return VALUES[ordinal]; 
	}
}
