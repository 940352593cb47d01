package com.draterio.jsf.record;

/**
 * Sort field that indicates the descending sort direction. Descending sort direction can be requested for all sort fields using
 * {@link FndSortField#descending()} method.
 * 
 */
public class FndDescendingSortField implements FndSortField {

	/**
	 * Sort field whose direction is made descending.
	 */
	private FndSortField sortField;

	/**
	 * Create new descending sort field. This is a wrapper around another {@link FndSortField} to indicate sort fields descending
	 * direction.
	 * 
	 * @param sortField the wrapped sort field
	 */
	public FndDescendingSortField(FndSortField sortField) {
		this.sortField = sortField;
	}

	/**
	 * The sort attributes come unchanged from the wrapped field.
	 */
	public FndAttribute.Iterator sortFieldIterator() {
		return sortField.sortFieldIterator();
	}

	/**
	 * Calling descending again keeps the direction descending, without adding another wrapper.
	 */
	public FndSortField descending() {
		return this;
	}

	public FndSort.Direction getSortDirection() {
		return FndSort.DESCENDING;
	}
}
