package com.draterio.jsf.record;

/**
 * The category of a detail condition, stored as text in the condition's CATEGORY attribute.
 */
public final class FndQueryReferenceCategory {

	private final String category;

	private FndQueryReferenceCategory(String category) {
		this.category = category;
	}

	public static FndQueryReferenceCategory toQueryReferenceCategory(String category) {
		return category == null ? null : new FndQueryReferenceCategory(category);
	}

	@Override
	public String toString() {
		return category;
	}
}
